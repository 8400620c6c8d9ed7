/*
 * Loads the detail page of one item into an embedded web view that fills the fragment's web
 * container. The item id comes from the "Index" argument. The page URL joins the configured server
 * address, the language code from CommonUtil.lang2Int() and that id. The resume, pause and destroy
 * overrides pass the fragment's lifecycle on to the AgentWeb instance. They rely on
 * initUiDataEvent having assigned mAgentWeb, since reading a lateinit property before it is set
 * throws.
 */
package com.calvonex.smart.anyang.m.ui.frg

import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.continuous.Config
import com.calvonex.smart.anyang.m.ui.base.BaseFragment
import com.calvonex.smart.anyang.m.util.CommonUtil
import com.just.library.AgentWeb

class TourGuideFragment : BaseFragment() {

    lateinit var mAgentWeb: AgentWeb
    /**
     * Item id placed in the page URL; it stays 0 until the argument is read.
     */
    var index = 0

    companion object {
        fun newInstance(index: Int): TourGuideFragment {
            val fragment = TourGuideFragment()
            val bundle = Bundle()
            bundle.putInt("Index", index)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId() = R.layout.fragment_tour_guide

    override fun initUiDataEvent() {
        index = arguments!!["Index"] as Int

        val url = "http://${Config.resIp}:65510/index.php?g=mapi&m=Index&a=detail&language=${CommonUtil.lang2Int()}&id=$index"

        mAgentWeb = AgentWeb.with(activity)
                .setAgentWebParent(view!!.findViewById<LinearLayout>(R.id.webContainer), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
                .useDefaultIndicator()
                .setIndicatorColorWithHeight(ContextCompat.getColor(context!!, R.color.colorAccent), 2)
                .createAgentWeb()
                .ready()
                .go(url)

        // Gets the web view that AgentWeb created, so its look can be changed after loading has
        // started.
        val webView = mAgentWeb.webCreator.create().get()
        // Transparent, so the fragment's background shows through the page and its container.
        webView.setBackgroundColor(Color.TRANSPARENT)
        // Disables the over-scroll effect at the edges of the page.
        webView.overScrollMode = View.OVER_SCROLL_NEVER
        mAgentWeb.webCreator.group.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun onResume() {
        mAgentWeb.webLifeCycle.onResume()
        super.onResume()
    }

    override fun onPause() {
        mAgentWeb.webLifeCycle.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The web view is built with the fragment's view, so it goes with it.
        mAgentWeb.webLifeCycle.onDestroy()
        super.onDestroyView()
    }
}
