/*
 * Loads the page given in the "Url" extra under the panorama title, with a back button that
 * finishes the activity.
 */
package com.calvonex.smart.anyang.m.ui.act

import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.ui.base.BaseWebActivity

import kotlinx.android.synthetic.main.activity_panorama.*

class PanoramaActivity : BaseWebActivity() {

    override fun getLayout(): Int {
        return R.layout.activity_panorama
    }

    override fun initUiDataEvent() {
        setupStatusBar(rlTop)
        tvTitle.text = getString(R.string.title_panorama)
        ivBack.setOnClickListener {
            finish()
        }
        // The cast throws if the "Url" extra is missing or not a String.
        mAgentWeb = initAgentWeb(webContainer, intent.extras.get("Url") as String)
    }

}
