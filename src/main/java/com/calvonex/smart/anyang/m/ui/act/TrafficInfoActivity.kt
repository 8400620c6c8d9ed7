/*
 * Shows traffic information as a web page, loading the address from the intent's "Url" extra. That
 * extra must be present as a string, or the !! or the cast throws.
 */
package com.calvonex.smart.anyang.m.ui.act

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.ui.base.BaseWebActivity

import kotlinx.android.synthetic.main.activity_traffic.*

class TrafficInfoActivity : BaseWebActivity() {

    override fun getLayout(): Int {
        return R.layout.activity_traffic
    }

    override fun initUiDataEvent() {
        setupStatusBar(rlTop)
        tvTitle.text = getString(R.string.service_traffic_info)

        ivBack.setOnClickListener {
            finish()
        }

        mAgentWeb = initAgentWeb(this.webContainer, intent.extras!!.get("Url") as String)
    }

}
