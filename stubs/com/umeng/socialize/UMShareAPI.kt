// Plain stand-in for Umeng's share and third-party sign-in service (not rebuilt): it signs in with the
// accounts set up in [UMShareAPI.accounts] and keeps what was shared in [UMShareAPI.shared].
package com.umeng.socialize

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMWeb

class UMShareAPI private constructor() {

    /** Completes with the platform's set-up account (uid, name, profile_image_url), else fails with 2008 (no client). */
    fun getPlatformInfo(activity: Activity, platform: SHARE_MEDIA, listener: UMAuthListener) {
        listener.onStart(platform)
        val account = accounts[platform]
        if (account != null) listener.onComplete(platform, ACTION_GET_PROFILE, HashMap(account))
        else listener.onError(platform, ACTION_GET_PROFILE, Throwable("错误码：2008 错误信息：没有安装应用"))
    }

    /** Nothing is pending across activities here: every call above completes at once. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    fun release() {}

    companion object {
        const val ACTION_GET_PROFILE = 2
        private val instance = UMShareAPI()

        /** Sign-in accounts per platform; empty by default. */
        @JvmField
        val accounts = HashMap<SHARE_MEDIA, Map<String, String>>()

        /** Every share made, in order. */
        @JvmField
        val shared = ArrayList<Pair<SHARE_MEDIA, UMWeb>>()

        @JvmStatic
        fun get(context: Context) = instance
    }
}
