/*
 * Loads the products of one type and shows them as a clickable list, or a no-data status view when
 * none come back. The type index travels from newInstance through the "Index" argument to
 * initUiDataEvent, which starts fetchProductByType. renderProduct fills the list, and a tap opens
 * ProductDetailActivity with that product as an extra.
 */
package com.calvonex.smart.anyang.m.ui.frg

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.bean.Product
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.act.ProductDetailActivity
import com.calvonex.smart.anyang.m.ui.base.BaseFragment
import com.calvonex.zwf.commonadapter.RCommonAdapter
import com.calvonex.zwf.commonadapter.ViewHolder

import kotlinx.android.synthetic.main.fragment_product.*

class ProductFragment : BaseFragment() {
    // Type index sent to fetchProductByType; it is 0 until initUiDataEvent reads the argument.
    var index: Int = 0

    companion object {
        fun newInstance(index: Int) = ProductFragment().apply {
            val bundle = Bundle()
            bundle.putInt("Index", index)
            arguments = bundle
        }
    }

    override fun getLayoutId() = R.layout.fragment_product

    override fun initUiDataEvent() {
        // This requires creation through newInstance; without an "Index" entry the Int cast cannot
        // succeed.
        index = arguments["Index"] as Int
        fetchProduct()
    }

    private fun fetchProduct() {
        // Errors go to the base class's onError, so renderProduct runs only with a received list.
        RetrofitHelper.fetchProductByType(index)
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    renderProduct(it)
                }, onError)
    }

    private fun renderProduct(list: List<Product>) {
        if (list.isNotEmpty()) {
            // Index 0 shows the product list, and index 1 in the else branch shows the empty
            // state.
            vaContainer.displayedChild = 0

            rvProduct.layoutManager = LinearLayoutManager(context)

            rvProduct.adapter = object : RCommonAdapter<Product>(context, R.layout.item_product, list) {
                override fun convert(holder: ViewHolder, product: Product) {
                    val ivImage = holder.getView<ImageView>(R.id.ivImage)
                    Glide.with(context)
                            .load(product.img)
                            .placeholder(R.mipmap.default_product_image)
                            .into(ivImage)

                    holder.setText(R.id.tvName, product.name)
                    holder.setText(R.id.tvDesc, product.desc)
                    // A price of 12.5 is shown as "￥12.5", using the value's default string form
                    // with no rounding.
                    holder.setText(R.id.tvPrice, "￥${product.price}")

                    holder.convertView.setOnClickListener {
                        val intent = Intent(context, ProductDetailActivity::class.java)
                        // The detail screen reads the product back under the "Product" key.
                        intent.putExtra("Product", product)
                        startActivity(intent)
                    }
                }
            }
        } else {
            vaContainer.displayedChild = 1
            setupStatusView(tvNoData, getString(R.string.no_data), R.mipmap.bg_no_data, R.color.grey)
        }
    }

}
