// Stand-in for AgentWeb: builds a real WebView (with a top progress bar) into the given parent and loads the URL.
package com.just.library

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

class AgentWeb private constructor(val webCreator: WebCreator) {

    val webLifeCycle = WebLifeCycle(webCreator.get())

    companion object {
        @JvmStatic
        fun with(activity: Activity) = AgentBuilder(activity)
    }

    class AgentBuilder(private val activity: Activity) {
        private lateinit var parent: ViewGroup
        private lateinit var params: ViewGroup.LayoutParams
        private var color = 0xFF1AAD19.toInt()
        private var heightDp = 2

        fun setAgentWebParent(parent: ViewGroup, params: ViewGroup.LayoutParams) = apply {
            this.parent = parent
            this.params = params
        }

        /**
         * Does nothing here: go always adds the progress bar, while in AgentWeb this call is what
         * selects the built-in indicator.
         */
        fun useDefaultIndicator() = this

        fun setIndicatorColorWithHeight(color: Int, heightDp: Int) = apply {
            this.color = color
            this.heightDp = heightDp
        }

        fun createAgentWeb() = this

        fun ready() = this

        fun go(url: String?): AgentWeb {
            val creator = WebCreator(activity, color, heightDp)
            parent.addView(creator.group, params)
            if (url != null) creator.get().loadUrl(url)
            return AgentWeb(creator)
        }
    }

    class WebCreator(context: Context, color: Int, heightDp: Int) {
        val group = FrameLayout(context)
        private val webView = WebView(context)

        init {
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.webViewClient = WebViewClient()
            group.addView(webView, FrameLayout.LayoutParams(-1, -1))
            val bar = View(context).apply {
                setBackgroundColor(color)
                pivotX = 0f
                scaleX = 0f
            }
            group.addView(bar, FrameLayout.LayoutParams(-1, (heightDp * context.resources.displayMetrics.density).toInt()))
            webView.webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    bar.scaleX = newProgress / 100f
                    bar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                }
            }
        }

        fun create() = this

        fun get(): WebView = webView
    }

    class WebLifeCycle(private val webView: WebView) {
        fun onResume() {
            webView.onResume()
            webView.resumeTimers()
        }

        fun onPause() {
            webView.onPause()
            webView.pauseTimers()
        }

        fun onDestroy() {
            webView.destroy()
        }
    }
}
