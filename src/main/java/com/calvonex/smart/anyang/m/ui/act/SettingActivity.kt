/*
 * Settings screen that inherits the update check from CheckUpdateActivity. It reads AppConfig to
 * show the logout button only when logged in, and to set the auto-guide switch and its label.
 * Toggling the switch writes the new value back to AppConfig. The other rows open the language
 * screen, clear the cache or check for a new version.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.ui.base.CheckUpdateActivity
import com.calvonex.zwf.commonutil.DataUtil
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.toast

class SettingActivity : CheckUpdateActivity() {


    override fun getLayout(): Int {

        return R.layout.activity_setting
    }

    override fun initUiDataEvent() {
        setupStatusBar(findViewById<RelativeLayout>(R.id.rlTop))

        findViewById<TextView>(R.id.tvTitle).text = getString(R.string.settings)
        findViewById<Button>(R.id.btnLogout).visibility = if (AppConfig.isLogin) View.VISIBLE else View.GONE

        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            finish()
        }
        // The switch state is set before the listener is attached, so the initial value does not
        // trigger a write back to AppConfig.
        findViewById<Switch>(R.id.autoGuideSwitch).isChecked = AppConfig.autoGuide
        findViewById<TextView>(R.id.tvAutoGuide).text =if ( AppConfig.autoGuide) getString(R.string.switch_open)else getString(R.string.switch_closed)
        findViewById<Switch>(R.id.autoGuideSwitch).setOnCheckedChangeListener { _, isChecked ->
            findViewById<TextView>(R.id.tvAutoGuide).text =if (isChecked) getString(R.string.switch_open)else getString(R.string.switch_closed)
            AppConfig.autoGuide=isChecked}
        findViewById<LinearLayout>(R.id.llSetLang).setOnClickListener {
            startActivity(intentFor<LanguageActivity>())
        }
        findViewById<LinearLayout>(R.id.llSetClear).setOnClickListener {
            DataUtil.clearAllCache(context)
            // The success toast is shown right after the call returns, with no check of the
            // result.
            toast(getString(R.string.clear_cache_succeed))
        }
        findViewById<LinearLayout>(R.id.llVersion).setOnClickListener {
            checkApp(true)
        }
        findViewById<Button>(R.id.btnLogout).setOnClickListener {
            // Logout only clears the flag and opens MainActivity; this activity is not finished
            // here.
            AppConfig.isLogin = false
            startActivity(intentFor<MainActivity>())
        }
    }
}
