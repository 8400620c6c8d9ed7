/*
 * Opens a Product's url in the web container and shares it through UMeng. The product must arrive
 * in the intent extras under "Product". The share icon adds a ShareDialog, which calls back
 * share() with the chosen platform. share() builds a web link from the product's url, img, name
 * and desc, and onActivityResult passes platform results to UMShareAPI.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.content.Intent

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.bean.Product
import com.calvonex.smart.anyang.m.dialog.ShareDialog
import com.calvonex.smart.anyang.m.ui.base.BaseWebActivity
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

import kotlinx.android.synthetic.main.activity_product_detail.*

class ProductDetailActivity : BaseWebActivity(), ShareDialog.OnShareListener {

    override fun getLayout(): Int = R.layout.activity_product_detail

    lateinit var product: Product

    override fun initUiDataEvent() {
        setupStatusBar(rlTop)

        ivBack.setOnClickListener { finish() }
        ivShare.setOnClickListener {
            val ft = supportFragmentManager.beginTransaction()
            ft.add(ShareDialog.newInstance(), "ShareDialog")
            // Allowing state loss avoids an IllegalStateException on a click after the state is
            // saved, but the dialog may then be dropped.
            ft.commitAllowingStateLoss()
        }

        // Throws if the extra is missing or not a Product, which leaves the lateinit product
        // unset.
        product = intent.extras["Product"] as Product

        mAgentWeb = initAgentWeb(webContainer, product.url)
    }

    // ShareDialog callback; it relies on product having been set in initUiDataEvent.
    override fun share(platform: SHARE_MEDIA) {
        val umWeb = UMWeb(product.url).apply {
            setThumb(UMImage(context, product.img))//缩略图
            title = product.name//标题
            description = product.desc//描述
        }
        com.umeng.socialize.ShareAction(context).withMedia(umWeb).setPlatform(platform).share()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Passes results from the platform apps back to the UMeng SDK so it can complete the
        // share.
        UMShareAPI.get(context).onActivityResult(requestCode, resultCode, data)
    }

}
