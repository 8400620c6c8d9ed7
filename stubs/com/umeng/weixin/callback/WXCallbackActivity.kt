// Plain stand-in for Umeng's WeChat callback activity: no WeChat reply to handle here, so it just closes.
package com.umeng.weixin.callback

import android.app.Activity
import android.os.Bundle

open class WXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
