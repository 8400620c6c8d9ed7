/*
 * Drives the service menu, reached from the main screen's tvService button, against the local test
 * server. Each menu row is clicked and the started activity followed. The intro and traffic pages
 * are fetched over HTTP to check their titles, and the survey form's action address is passed to
 * the web view client to mark the survey done. Each tour guide tab is checked for the article URL
 * it loads, and the feedback row must start FeedbackActivity. The expected titles are Chinese,
 * matching the zh-rCN qualifier and the language set in setUp.
 */
package com.calvonex.smart.anyang.m.jobs

import android.app.Activity
import android.support.design.widget.TabLayout
import android.support.v4.view.ViewPager
import android.view.View
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.TestSupport
import com.calvonex.smart.anyang.m.TestSupport.follow
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.ui.act.FeedbackActivity
import com.calvonex.smart.anyang.m.ui.act.MainActivity
import com.calvonex.smart.anyang.m.ui.act.TourGuideActivity
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.smart.anyang.m.ui.base.BaseWebActivity
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The service menu opens the server's intro, traffic and survey pages, the tour guide tabs and feedback. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN")
class ServiceTest {

    @Before
    fun setUp() {
        TestSupport.pointAtLocalServer()
        AppConfig.defaultLanguage = "CHINESE"
    }

    /**
     * Clicks view [id] on [from] and waits until a start request is queued, then returns the
     * activity that follow gives for it; the assert fails the test if waitUntil gives up before
     * anything is started.
     */
    private fun open(from: Activity, id: Int): Activity {
        from.findViewById<View>(id).performClick()
        assertTrue(waitUntil { shadowOf(from).peekNextStartedActivity() != null })
        return follow(from)
    }

    /**
     * Reads the page body straight from the server over HTTP, so the title check runs on what the
     * loaded URL serves, not on what the web view shows.
     */
    private fun page(url: String) = URL(url).readText()

    @Test
    fun serviceMenuOpensPagesTourGuideAndFeedback() {
        AppConfig.isMainTipDone = true
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val service = open(main, R.id.tvService)

        for ((id, title) in listOf(R.id.llMuseumIntro to "博物馆简介", R.id.llTraffic to "交通信息")) {
            val web = open(service, id) as BaseWebActivity
            assertTrue(page(shadowOf(web.mWebView).lastLoadedUrl).contains(title))
        }
        // The service screen's progress dialog must not still be showing after it has started both
        // web pages.
        assertFalse((service as BaseActivity).prgDialog!!.isShowing)

        // the survey counts as done once the page's form lands on its end address
        val survey = open(service, R.id.llSurvey) as BaseWebActivity
        val form = page(shadowOf(survey.mWebView).lastLoadedUrl)
        // Takes the first action attribute in the form's HTML as the end address; if the form has
        // none, find returns null and the !! fails the test.
        val end = Regex("action=\"([^\"]+)\"").find(form)!!.groupValues[1]
        AppConfig.isSurveyDone = false
        // Calls onPageFinished directly with that address instead of submitting the form, so
        // isSurveyDone must change from the false set just above to true.
        shadowOf(survey.mWebView).webViewClient.onPageFinished(survey.mWebView, end)
        assertTrue(AppConfig.isSurveyDone)

        // each tour guide tab loads the article of its own index
        val guide = open(service, R.id.llTourGuide) as TourGuideActivity
        val tabs = guide.findViewById<TabLayout>(R.id.tlTourGuide)
        assertEquals(3, tabs.tabCount)
        for (i in 0 until 3) {
            guide.findViewById<ViewPager>(R.id.vpTourGuide).currentItem = i
            // Lets queued work run so the newly selected tab's fragment can load its URL before it
            // is read.
            TestSupport.idleFor(10)
            val url = shadowOf(guide.fragments[i].mAgentWeb.webCreator.get()).lastLoadedUrl
            // Tab i must load the article with id i + 2, so tab 0 ends with &id=2 and tab 2 with
            // &id=4; the URL itself is the failure message.
            assertTrue(url, url.endsWith("&id=${i + 2}"))
        }

        assertTrue(open(service, R.id.llFeedback) is FeedbackActivity)
    }
}
