/*
 * Shows a survey web page from the address in the launching intent's "Url" extra, and sets
 * AppConfig.isSurveyDone once any page finishes loading whose address contains the end-of-survey
 * marker.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.webkit.WebView
import android.webkit.WebViewClient

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.ui.base.BaseWebActivity

import kotlinx.android.synthetic.main.activity_survey.*

class SurveyActivity : BaseWebActivity() {

    override fun getLayout(): Int {
        return R.layout.activity_survey
    }

    override fun initUiDataEvent() {
        setupStatusBar(rlTop)
        tvTitle.text = getString(R.string.service_survey)

        ivBack.setOnClickListener {
            finish()
        }

        // The intent must carry a "Url" string extra: with no extras the !! throws, and any other
        // type fails the cast.
        mAgentWeb = initAgentWeb(this.webContainer, intent.extras!!.get("Url") as String)

        mWebView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String) {
                super.onPageFinished(view, url)
                // This is a plain substring test, so the marker may sit anywhere in the address.
                // The flag is only ever set to true here.
                if (url.contains("interactive&a=papers&end=1")) {
                    AppConfig.isSurveyDone=true
                }
            }
        }
    }
}
