/*
 * Displays a Message passed in the "Message" extra: its url loads in the web container, and the
 * share button opens ShareDialog. When the dialog calls share(), a web share is built from the
 * message's url, image, title and description. onActivityResult hands results to UMShareAPI so
 * platform share flows can finish.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.content.Intent

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.bean.Message
import com.calvonex.smart.anyang.m.dialog.ShareDialog
import com.calvonex.smart.anyang.m.ui.base.BaseWebActivity
import com.umeng.socialize.ShareAction
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb

import kotlinx.android.synthetic.main.activity_message_detail.*

class MessageDetailActivity : BaseWebActivity(), ShareDialog.OnShareListener {

    // Set in initUiDataEvent; share() reads it, so it must run only after initUiDataEvent.
    lateinit var message: Message

    override fun getLayout(): Int {
        return R.layout.activity_message_detail
    }

    override fun initUiDataEvent() {
        setupStatusBar(rlTop)

        ivBack.setOnClickListener {
            finish()
        }

        ivShare.setOnClickListener {
            val ft = supportFragmentManager.beginTransaction()
            val dialog = ShareDialog.newInstance()
            ft.add(dialog, "ShareDialog")
            // Allowing state loss lets the dialog be added even after the activity's state was
            // saved.
            ft.commitAllowingStateLoss()
        }

        // Throws if the extra is missing or holds something other than a Message.
        message = intent.extras.get("Message") as Message

        mAgentWeb = initAgentWeb(webContainer, message.url)
    }

    override fun share(platform: SHARE_MEDIA) {
        val web = UMWeb(message.url)
        web.setThumb(UMImage(context, message.img))
        web.setTitle(message.title)
        web.setDescription(message.desc)
        ShareAction(context).withMedia(web).setPlatform(platform).share()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Without this forwarding, shares that return through an activity result would not
        // complete.
        UMShareAPI.get(context).onActivityResult(requestCode, resultCode, data)
    }

}
