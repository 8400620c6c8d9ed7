/*
 * Splash screen that makes the status bar translucent. After one second it opens LanguageActivity
 * and finishes itself, so Back cannot return to it.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.os.Handler

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.util.StatusBarUtil

import org.jetbrains.anko.startActivity

class LauncherActivity : BaseActivity() {

    override fun getLayout(): Int = R.layout.activity_launcher

    override fun initUiDataEvent() {
        StatusBarUtil.setBarTranslucent(context)

        Handler().postDelayed({
            startActivity<LanguageActivity>()
            finish()
        },1000)
    }


}
