// Plain stand-in for Umeng's ShareAction: hands the web page to the share service stand-in (UMShareAPI.shared).
package com.umeng.socialize

import android.app.Activity
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb

class ShareAction(activity: Activity) {
    private lateinit var media: UMWeb
    private lateinit var platform: SHARE_MEDIA

    fun withMedia(media: UMWeb) = apply { this.media = media }

    fun setPlatform(platform: SHARE_MEDIA) = apply { this.platform = platform }

    fun share() {
        UMShareAPI.shared.add(platform to media)
    }
}
