/*
 * Base activity that shows an AgentWeb browser filling a given LinearLayout and passes activity
 * resume and pause on to that browser's lifecycle. Subclasses call initAgentWeb and must store its
 * result in mAgentWeb before onResume runs.
 */
package com.calvonex.smart.anyang.m.ui.base

import android.graphics.Color
import android.support.v4.content.ContextCompat
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout

import com.calvonex.smart.anyang.m.R
import com.just.library.AgentWeb

abstract class BaseWebActivity : BaseActivity()
{
    /**
     * initAgentWeb does not set this; onResume and onPause read it, so reading it before it is
     * assigned throws.
     */
    lateinit var mAgentWeb: AgentWeb
    lateinit var mWebView: WebView

    fun initAgentWeb(layout: LinearLayout, url: String): AgentWeb
    {
        val agentWeb = AgentWeb.with(context).setAgentWebParent(layout, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)).useDefaultIndicator().setIndicatorColorWithHeight(ContextCompat.getColor(context, R.color.colorAccent), 2).createAgentWeb().ready().go(url)
        // Gets the WebView the chain above created, so its look can be changed after loading
        // starts.
        mWebView = agentWeb.webCreator.create().get()
        mWebView.setBackgroundColor(Color.TRANSPARENT);// 设置背景色
        mWebView.overScrollMode = View.OVER_SCROLL_NEVER;// 滚动超限后阴影去除
        agentWeb.webCreator.group.setBackgroundColor(Color.TRANSPARENT)//webview加载的容器

        return agentWeb
    }

    override fun onResume()
    {
        mAgentWeb.webLifeCycle.onResume()
        super.onResume()
    }

    override fun onPause()
    {
        mAgentWeb.webLifeCycle.onPause()
        super.onPause()
    }
}
