/*
 * Lets the user find exhibits by typed keyword or by a scanned QR code, and then opens their
 * detail screen. On start it loads recommended exhibits into a tag flow. A search fills a list
 * inside the view animator, whose child 1 shows results and child 2 shows no data. Tapping a
 * result appends it to the search record held in AppConfig, and onResume redraws that record as
 * tags. Every way into a detail goes through getExhibitDetail, and camera access for scanning goes
 * through EasyPermissions.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.Manifest
import android.support.v4.content.ContextCompat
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
import com.google.zxing.client.result.ParsedResultType
import com.google.zxing.client.result.TextParsedResult
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.bean.ExhibitBean
import com.calvonex.smart.anyang.m.bean.ExhibitBeanSearch
import com.calvonex.smart.anyang.m.bean.ESearchRecord
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.util.CommonUtil
import com.calvonex.zwf.commonadapter.RCommonAdapter
import com.calvonex.zwf.commonadapter.ViewHolder
import com.calvonex.zwf.commonutil.KeyboardUtil
import com.calvonex.zwf.hdscanner.ScanActivity
import com.calvonex.zwf.hdscanner.ScanConfigBuilder
import com.mylhyl.zxing.scanner.OnScannerCompletionListener
import com.zhy.view.flowlayout.FlowLayout
import com.zhy.view.flowlayout.TagAdapter

import kotlinx.android.synthetic.main.activity_search_exhibit.*

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class ExhibitSearchActivity : BaseActivity(), EasyPermissions.PermissionCallbacks {
    override fun getLayout(): Int = R.layout.activity_search_exhibit

    /**
     * Wires the fixed buttons, then the input box, and only then starts the recommendation
     * request, which shows a progress dialog.
     */
    override fun initUiDataEvent() {
        setupStatusBar(rlTop)
        tvTitle.text = getString(R.string.search)
        ivBack.setOnClickListener { finish() }
        ivDelete.setOnClickListener {
            // The list lives in AppConfig. Rebuilding the tags afterwards also hides
            // the delete icon, because the list is now empty.
            AppConfig.eSearchRecord = ESearchRecord(ArrayList())
            showSearchRecord()
        }
        ivScan.setOnClickListener { startScanner() }

        initSearchComponent()
        fetchRecdExhibit()
    }

    /**
     * Redraws the record tags on each resume, so a result tapped before its detail screen opened
     * already shows as a tag on return.
     */
    override fun onResume() {
        super.onResume()
        showSearchRecord()
    }

    private fun initSearchComponent() {
        // Handles only ACTION_DOWN of Enter. It returns false, so the event is never consumed and
        // the EditText still gets its normal key handling.
        etSearchInput.setOnKeyListener { _, keyCode, event ->
            //修改回车键功能
            // 先判断键盘按下的状态，.ACTION_DOWN，否则避免回车键触发两次（一次DOWN，一次UP）
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN) {
                //弹出键盘后，回车键被点击后应该执行的逻辑
                //关闭软键盘
                KeyboardUtil.closeKeyboard(etSearchInput, context)
                //根据输入框输入值查找
                val value = etSearchInput.text.toString()
                // The text is passed untrimmed, so a key of only spaces is not empty and is sent
                // as it stands.
                doSearch(value)
            }
            false
        }

        etSearchInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                val str = s.toString()
                // Whitespace-only text sends the animator back to child 0. Typing does not switch
                // to results; only a finished search does that.
                if (str.trim().isEmpty()) {//删除字符
                    vaSearch.displayedChild = 0
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The clear icon follows the raw length, so a single space already shows it.
                ivSearchDelete.visibility = if (s.isNotEmpty()) View.VISIBLE else View.GONE
            }
        })

        // Clearing the text also fires afterTextChanged with empty text, which sets child 0 as
        // well.
        ivSearchDelete.setOnClickListener {
            etSearchInput.text.clear()
            vaSearch.displayedChild = 0
        }
    }

    /**
     * showRecommend hides the dialog when the request succeeds.
     */
    private fun fetchRecdExhibit() {
        showPrgDialog(getString(R.string.waiting))
        RetrofitHelper.fetchRecdExhibit()
                .doOnSubscribe(onSubscribe)
                .subscribe({ showRecommend(it) }, onError)
    }

    /**
     * Connectivity is checked before the key. With no network, even an empty key shows the network
     * toast instead of the hint.
     */
    private fun doSearch(key: String) {
        if (CommonUtil.isNetworkConnected()) {//联网状态
            if (TextUtils.isEmpty(key)) {
                toast(etSearchInput.hint)
            } else {
                showPrgDialog(getString(R.string.waiting))
                RetrofitHelper.searchExhibit(key)
                        .doOnSubscribe(onSubscribe)
                        .subscribe({ showSearchResult(it) }, onError)

            }
        } else {
            //没网
            toast(R.string.network_invalid)
        }
    }

    /**
     * Tapping a recommended tag opens the detail by id but does not add it to the search record.
     */
    fun showRecommend(list: List<ExhibitBean>) {
        hidePrgDialog()
        tflRecommend.adapter = object : TagAdapter<ExhibitBean>(list) {
            override fun getView(parent: FlowLayout, position: Int, exhibit: ExhibitBean): View {
                val tvTag = LayoutInflater.from(context).inflate(R.layout.item_recommend, tflRecommend, false) as TextView
                tvTag.text = exhibit.title
                tvTag.setOnClickListener { getExhibitDetail(exhibit.id) }
                return tvTag
            }
        }
    }

    /**
     * The layout manager and adapter are rebuilt on each search, so the list always shows only the
     * latest results. An empty list shows child 2 with the no-data status view.
     */
    fun showSearchResult(list: List<ExhibitBeanSearch>) {
        hidePrgDialog()
        if (list.isNotEmpty()) {
            vaSearch.displayedChild = 1
            rvSearch.layoutManager = LinearLayoutManager(context)
            rvSearch.adapter = object : RCommonAdapter<ExhibitBeanSearch>(context, R.layout.item_exhibit_search, list) {
                override fun convert(holder: ViewHolder, exhibit: ExhibitBeanSearch) {
                    val ivImage = holder.getView<ImageView>(R.id.ivImage)
                    Glide.with(context).load(exhibit.img)
                            .placeholder(R.mipmap.default_exhibit_icon)
                            .into(ivImage)
                    holder.setText(R.id.tvName, exhibit.title)
                    holder.setText(R.id.tvDesc, exhibit.desc)
                    holder.convertView.setOnClickListener {
                        //item未存，就追加进去
                        if (!isItemInRecord(exhibit)) {
                            // list + exhibit builds a new list with the item at the end, and the
                            // whole ESearchRecord is reassigned. For example, a record holding id
                            // 3 stays the same after tapping id 3 again and becomes ids 3, 5 after
                            // tapping id 5.
                            AppConfig.eSearchRecord = ESearchRecord((AppConfig.eSearchRecord.list + exhibit).toMutableList())
                        }
                        // Runs whether or not the item was already recorded.
                        getExhibitDetail(exhibit.id)
                    }
                }
            }
        } else {
            vaSearch.displayedChild = 2
            setupStatusView(tvNoData, getString(R.string.no_data), R.mipmap.bg_no_data, R.color.grey)
        }
    }

    /**
     * Rebuilds the tag adapter from the current record list and hides the clear-all icon when that
     * list is empty.
     */
    fun showSearchRecord() {
        val list = AppConfig.eSearchRecord.list
        ivDelete.visibility = if (list.isEmpty()) View.GONE else View.VISIBLE
        tflRecord.adapter = object : TagAdapter<ExhibitBeanSearch>(list) {
            override fun getView(parent: FlowLayout, position: Int, exhibit: ExhibitBeanSearch): View {
                val tvTag = LayoutInflater.from(context).inflate(R.layout.item_recommend, tflRecord, false) as TextView
                tvTag.text = exhibit.title
                tvTag.setOnClickListener { getExhibitDetail(exhibit.id) }
                return tvTag
            }
        }
    }

    //item是否存在record里
    internal fun isItemInRecord(exhibit: ExhibitBeanSearch): Boolean {
        // Matches by id alone, so an entry whose title or image changed still counts as recorded.
        return AppConfig.eSearchRecord.list.any { it.id == exhibit.id }
    }

    /**
     * Shared by the recommend tags, record tags, result rows and the scanner. The dialog shown
     * here is hidden in toDetailActivity on success.
     */
    internal fun getExhibitDetail(id: Int) {
        showPrgDialog(getString(R.string.waiting))
        RetrofitHelper.getExhibitDetail(id)
                .doOnSubscribe(onSubscribe)
                .subscribe({ toDetailActivity(it) }, onError)
    }

    private fun toDetailActivity(item: ExhibitBean) {
        hidePrgDialog()
        // The fetched bean goes to ExhibitActivity under the extra key "Exhibit".
        startActivity<ExhibitActivity>("Exhibit" to item)
    }

    // 实现二维码扫描功能
    @AfterPermissionGranted(PERMISSION_ACCESS_CAMERA)
    private fun startScanner() {
        // With @AfterPermissionGranted, EasyPermissions calls this method again once request
        // PERMISSION_ACCESS_CAMERA is granted, so the scanner opens straight after the user allows
        // the camera.
        val perms = Manifest.permission.CAMERA
        if (EasyPermissions.hasPermissions(this, perms)) {
            // 配置属性
            val scanConfig = ScanConfigBuilder()
                    .setToolbarColor(ContextCompat.getColor(context, R.color.blackLight))
                    .setTitleColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .setLaserColor(ContextCompat.getColor(context, R.color.colorAccent))
                    .setTitle(R.string.qr_title)
                    .setScanTip(R.string.qr_scan_tip)
                    .create()

            // Only TEXT results are handled, and the scan screen is closed through its static
            // instance before the detail request starts. Other result types leave the scanner
            // open.
            ScanActivity.gotoActivity(context, scanConfig, OnScannerCompletionListener { _, parsedResult, _ ->
                when (parsedResult.type) {
                    ParsedResultType.TEXT -> {//字符串
                        ScanActivity.sInstance.finish()
                        // The text must parse fully as an Int. "12" opens exhibit 12, while "12a",
                        // or a number beyond the Int range, yields null and is ignored.
                        val textParsedResult = parsedResult as TextParsedResult
                        // 非数字内容不是展品编号，忽略
                        textParsedResult.text.toIntOrNull()?.let { getExhibitDetail(it) }
                    }
                    else -> {//其它类型
                    }
                }
            })
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, getString(R.string.ask_permission), PERMISSION_ACCESS_CAMERA, perms)
        }
    }

    /**
     * A dialog pointing to the app settings appears only when a permission was denied permanently.
     * An ordinary denial does nothing, and scanning can be asked for again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        // (Optional) Check whether the user denied any permissions and checked "<NEVER ASK AGAIN>."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(context, perms)) {
            AppSettingsDialog.Builder(this)
                    .setNegativeButton(getString(R.string.cancel))
                    .setPositiveButton(getString(R.string.sure))
                    .setRationale(getString(R.string.ask_permission))
                    .setTitle(getString(R.string.warm_tip))
                    .build().show()
        }
    }

    /**
     * Forwarding the result lets EasyPermissions call the granted or denied callbacks and re-run
     * the annotated startScanner.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions handles the request result.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Left empty, because the annotated startScanner already resumes the scan after a grant.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>?) {}

    companion object {
        const val PERMISSION_ACCESS_CAMERA = 666
    }
}
