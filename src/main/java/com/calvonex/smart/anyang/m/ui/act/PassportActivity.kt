/*
 * Loads the page from the "Url" extra and adds two overlay dialogs: PassportDialog from the
 * passport icon and ShareDialog from the share icon. The url is kept in a field because share(),
 * called back by ShareDialog, shares that same page.
 */
package com.calvonex.smart.anyang.m.ui.act

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.dialog.PassportDialog
import com.calvonex.smart.anyang.m.dialog.ShareDialog
import com.calvonex.smart.anyang.m.ui.base.BaseWebActivity
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

import kotlinx.android.synthetic.main.activity_passport.*

class PassportActivity : BaseWebActivity(), ShareDialog.OnShareListener {

    // Assigned in initUiDataEvent before share() can be triggered.
    lateinit var url: String

    override fun getLayout(): Int {
        return R.layout.activity_passport
    }

    override fun initUiDataEvent() {
        setupStatusBar(rlTop)
        ivBack.setOnClickListener {
            finish()
        }

        url = intent.extras.get("Url") as String
        mAgentWeb = initAgentWeb(webContainer, url)

        ivPassportSm.setOnClickListener {
            showPassportDialog()
        }

        ivShare.setOnClickListener {
            val ft = supportFragmentManager.beginTransaction()
            val dialog = ShareDialog.newInstance()
            ft.add(dialog, "ShareDialog")
            ft.commitAllowingStateLoss()
        }
    }

    // Committed with state loss allowed, like the share dialog, so a click after state saving
    // still shows it.
    private fun showPassportDialog() {
        val ft = supportFragmentManager.beginTransaction()
        val dialog = PassportDialog.newInstance()
        ft.add(dialog, "PassportDialog")
        ft.commitAllowingStateLoss()
    }

    // Unlike the page content, the thumbnail, title and description come from fixed app resources;
    // only the link varies with the loaded url.
    override fun share(platform: SHARE_MEDIA) {
        val web = UMWeb(url)
        web.setThumb(UMImage(context, R.mipmap.ic_launcher))
        web.setTitle(getString(R.string.passport_share_title))
        web.setDescription(getString(R.string.passport_share_desc))
        ShareAction(context).withMedia(web).setPlatform(platform).share()
    }
}
