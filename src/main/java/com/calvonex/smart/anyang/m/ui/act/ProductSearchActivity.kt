/*
 * Runs the product search screen. On start it loads recommended products into one tag flow and
 * builds the search history from AppConfig.pSearchRecord in another. Pressing Enter in the input
 * starts a network search, and the results fill a RecyclerView. vaSearch switches between three
 * panes: child 0 when the input is blank or cleared, child 1 for results, and child 2 for the
 * no-data status. Tapping a result adds it to the history if its id is not already there, then
 * opens ProductDetailActivity. Each request shows the progress dialog before it subscribes.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.bean.Product
import com.calvonex.smart.anyang.m.bean.PSearchRecord
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.util.CommonUtil
import com.calvonex.zwf.commonadapter.RCommonAdapter
import com.calvonex.zwf.commonadapter.ViewHolder
import com.calvonex.zwf.commonutil.KeyboardUtil
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

import io.reactivex.functions.Consumer

import kotlinx.android.synthetic.main.activity_search_product.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

/**
 * 展品搜索界面
 */
class ProductSearchActivity : BaseActivity() {
    override fun getLayout(): Int {
        return R.layout.activity_search_product
    }

    override fun initUiDataEvent() {
        setupStatusBar(rlTop)
        tvTitle.text = getString(R.string.search)
        ivBack.setOnClickListener { finish() }
        ivDelete.setOnClickListener {
            // The record list is replaced and saved, and the tag view is then rebuilt because
            // nothing else tells its adapter.
            AppConfig.pSearchRecord = PSearchRecord(ArrayList())
            showSearchRecord()
        }

        initSearchComponent()
        fetchRecdProduct()
        // The history is built here at setup and built again in onResume, which also runs when the
        // screen first starts.
        showSearchRecord()
    }

    override fun onResume() {
        super.onResume()
        // A result tap adds to the history before opening the detail screen, so rebuilding here
        // shows the new tag on return.
        showSearchRecord()
    }

    /**
     * 初始化搜索栏
     */
    private fun initSearchComponent() {
        // Only ACTION_DOWN is acted on, so the matching key-up does not run a second search.
        etSearchInput.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER
                    && event.action == KeyEvent.ACTION_DOWN) {
                KeyboardUtil.closeKeyboard(etSearchInput, context)
                doSearch(etSearchInput.text.toString())
            }
            // Returning false leaves the key event unconsumed, so the EditText still gets its
            // normal Enter handling.
            false
        }
        etSearchInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // The clear icon follows raw length, so an input of only spaces still shows it.
                ivSearchDelete.visibility = if (charSequence.isNotEmpty()) View.VISIBLE else View.GONE
            }

            override fun afterTextChanged(editable: Editable) {
                val content = editable.toString()
                // The text is trimmed before the check, so spaces-only input also goes back to
                // pane 0, while the last result adapter stays set on rvSearch.
                if (content.trim().isEmpty()) {
                    vaSearch.displayedChild = 0
                }
            }
        })
        ivSearchDelete.setOnClickListener {
            etSearchInput.text.clear()
            vaSearch.displayedChild = 0
        }
    }

    /**
     * 搜索
     */
    private fun doSearch(key: String) {
        // The network check comes first, so no progress dialog is shown when offline.
        if (!CommonUtil.isNetworkConnected()) {
            toast(R.string.network_invalid)
            return
        }
        // Only an empty string is refused; a key made of spaces is sent as it is.
        if (TextUtils.isEmpty(key)) {
            // The input's hint text is reused as the prompt for an empty key.
            toast(etSearchInput.hint)
            return
        }

        // The dialog is shown before subscribing; showSearchResult hides it when results arrive.
        showPrgDialog(getString(R.string.waiting))
        RetrofitHelper
                .searchProduct(key)
                .doOnSubscribe(onSubscribe)
                .subscribe({ result -> showSearchResult(result) }, onError)
    }

    /**
     * 获取推荐展品
     */
    private fun fetchRecdProduct() {
        showPrgDialog(getString(R.string.waiting))
        RetrofitHelper
                .fetchRecdProduct()
                .doOnSubscribe(onSubscribe)
                .subscribe({ result -> showRecommend(result) }, onError)
    }

    /**
     * 显示推荐列表
     */
    fun showRecommend(list: List<Product>) {
        hidePrgDialog()
        // A new adapter is made for each list. A tag tap fetches the full product by id instead of
        // passing the list item on.
        tflRecommend.adapter = object : TagAdapter<Product>(list) {
            override fun getView(parent: FlowLayout, position: Int, product: Product): View {
                val tv = LayoutInflater.from(context).inflate(R.layout.item_recommend,
                        tflRecommend, false) as TextView
                tv.text = product.name
                tv.setOnClickListener { getProductDetail(product.id) }
                return tv
            }
        }
    }

    /**
     * 显示搜索历史
     */
    fun showSearchRecord() {
        val products = AppConfig.pSearchRecord.list
        // The clear-history icon is shown only when at least one record exists.
        ivDelete.visibility = if (products.isEmpty()) View.GONE else View.VISIBLE

        tflRecord.adapter = object : TagAdapter<Product>(products) {
            override fun getView(parent: FlowLayout, position: Int, product: Product): View {
                val tv = LayoutInflater.from(context).inflate(R.layout.item_recommend,
                        tflRecord, false) as TextView
                tv.text = product.name
                tv.setOnClickListener {
                    // History tags pass the stored product straight to the detail screen, with no
                    // fetch by id.
                    startActivity<ProductDetailActivity>("Product" to product)
                }
                return tv
            }
        }

    }

    /**
     * 展品列表展示
     */
    fun showSearchResult(list: List<Product>) {
        hidePrgDialog()
        // An empty result list goes to pane 2 with the no-data status; a non-empty list goes to
        // pane 1.
        if (list.isNotEmpty()) {
            vaSearch.displayedChild = 1
            // The layout manager and adapter are replaced on every search that returns items.
            rvSearch.layoutManager = LinearLayoutManager(context)
            rvSearch.adapter = object : RCommonAdapter<Product>(context, R.layout.item_product_search, list) {

                override fun convert(holder: ViewHolder, product: Product) {
                    val ivImage = holder.getView<ImageView>(R.id.ivImage)
                    Glide.with(context).load(product.img)
                            .placeholder(R.mipmap.default_product_image).into(ivImage)
                    holder.setText(R.id.tvName, product.name)
                    holder.setText(R.id.tvDesc, product.desc)
                    holder.convertView.setOnClickListener {
                        // A new list is built from the old one plus the product and assigned
                        // whole, so new items go at the end. For example, with ids [3, 7], tapping
                        // 7 leaves it unchanged and tapping 9 gives [3, 7, 9].
                        if (!isItemInRecord(product)) {
                            AppConfig.pSearchRecord = PSearchRecord((AppConfig.pSearchRecord.list + product).toMutableList())
                        }
                        startActivity<ProductDetailActivity>("Product" to product)
                    }
                }
            }
        } else {
            vaSearch.displayedChild = 2
            setupStatusView(tvNoData, getString(R.string.no_data), R.mipmap.bg_no_data,
                    R.color.grey)
        }
    }

    /**
     * 通过展品id获取展品详细信息
     * @param id 展品id
     */
    internal fun getProductDetail(id: Int) {
        // The success handler is built before the request so it can hide the dialog and open the
        // detail screen with the fetched product.
        val onNext = Consumer<Product> {
            // The progress dialog is hidden once the product arrives, just before the detail screen
            // opens; onError hides it when the lookup fails.
            hidePrgDialog()
            startActivity<ProductDetailActivity>("Product" to it)
        }
        showPrgDialog(getString(R.string.waiting))
        RetrofitHelper.fetchProductById(id)
                .doOnSubscribe(onSubscribe)
                .subscribe(onNext, onError)
    }

    /**
     * 已存在该展品则返回true
     */
    internal fun isItemInRecord(product: Product): Boolean {
        // Matches by id, not by object equality, so a copy of a saved product counts as present;
        // an empty history returns false.
        for (item in AppConfig.pSearchRecord.list) {
            if (item.id == product.id) return true
        }
        return false
    }
}
