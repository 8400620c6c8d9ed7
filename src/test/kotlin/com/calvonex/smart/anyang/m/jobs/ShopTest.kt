/*
 * Walks the shop, reached from the main screen's tvShop button, through product lists, the detail
 * page, the share dialog and search, all against the local server. One test waits for the per-type
 * lists to fill and checks that the first and third types share no names and show prices as ￥ and
 * digits. It then opens a product and shares it twice: with the needed package absent the share is
 * refused with a toast, and once the package is installed it is recorded in UMShareAPI.shared. The
 * other test searches by keyword, opens a hit, checks the record AppConfig keeps, and clears it
 * from a fresh search screen.
 */
package com.calvonex.smart.anyang.m.jobs

import android.app.Activity
import android.content.pm.PackageInfo
import android.support.design.widget.TabLayout
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewAnimator
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.TestSupport
import com.calvonex.smart.anyang.m.TestSupport.follow
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.ui.act.MainActivity
import com.calvonex.smart.anyang.m.ui.act.ProductActivity
import com.calvonex.smart.anyang.m.ui.act.ProductDetailActivity
import com.calvonex.smart.anyang.m.ui.act.ProductSearchActivity
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.zhy.view.flowlayout.TagFlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The shop from the home screen: products per type, detail page and share, search with records. */
@RunWith(RobolectricTestRunner::class)
class ShopTest {

    @Before
    fun setUp() = TestSupport.pointAtLocalServer()

    /**
     * Builds MainActivity, taps the shop entry and returns what it started as a ProductActivity;
     * the cast fails the test if another activity was started.
     */
    private fun openShop(): ProductActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tvShop).performClick()
        return follow(main) as ProductActivity
    }

    /**
     * Reads tvName only from rows the RecyclerView has laid out as children, not from every
     * adapter item.
     */
    private fun names(rv: RecyclerView) = (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }

    /**
     * Finds the share dialog by the tag ShareDialog; the cast throws if no fragment carries that
     * tag yet, which is why the callers idle after tapping ivShare.
     */
    private fun shareDialog(a: Activity) = (a as FragmentActivity).supportFragmentManager.findFragmentByTag("ShareDialog") as DialogFragment

    @Test
    fun productsPerTypeOpenDetailPageAndShare() {
        val shop = openShop()
        // Each entry is a lambda rather than a view, because a fragment may have no view yet when
        // this runs; calling the lambda later returns the RecyclerView, or null while the view is
        // missing.
        val lists = shop.fragments.map { f -> { f.view?.findViewById<RecyclerView>(R.id.rvProduct) } }
        // More than one child is required because row 1 is read and clicked below.
        assertTrue(waitUntil { (lists[0]()?.childCount ?: 0) > 1 })
        shop.findViewById<TabLayout>(R.id.tlShop).getTabAt(2)!!.select()
        assertTrue(waitUntil { (lists[2]()?.childCount ?: 0) > 1 })
        val first = names(lists[0]()!!)
        // The two types must not share a product name; one name in both lists fails this.
        assertTrue(first.intersect(names(lists[2]()!!)).isEmpty())
        // The price must be ￥ followed only by digits, so a price such as ￥12.5 would fail.
        assertTrue(lists[0]()!!.getChildAt(1).findViewById<TextView>(R.id.tvPrice).text.matches(Regex("￥\\d+")))

        lists[0]()!!.getChildAt(1).performClick()
        val detail = follow(shop) as ProductDetailActivity
        assertEquals(first[1], detail.product.name)
        // The detail page's web view must load exactly the product's url.
        assertEquals(detail.product.url, shadowOf(detail.mWebView).lastLoadedUrl)

        detail.findViewById<View>(R.id.ivShare).performClick()
        TestSupport.idleFor(10)
        // Counts the shares recorded so far; after the ibQQ tap the count must stay the same, and
        // the latest toast must be the no_qq text.
        val before = UMShareAPI.shared.size
        shareDialog(detail).dialog!!.findViewById<View>(R.id.ibQQ).performClick()
        assertEquals(detail.getString(R.string.no_qq), ShadowToast.getTextOfLatestToast())
        assertEquals(before, UMShareAPI.shared.size)

        // Installs a package of this name through the shadow package manager, after which the
        // ibWechatFv tap must record a share rather than refuse it.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        detail.findViewById<View>(R.id.ivShare).performClick()
        TestSupport.idleFor(10)
        shareDialog(detail).dialog!!.findViewById<View>(R.id.ibWechatFv).performClick()
        // The last recorded share is split into its platform and its web content, whose url and
        // title must match the product on screen.
        val (platform, web) = UMShareAPI.shared.last()
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, platform)
        assertEquals(detail.product.url, web.url)
        assertEquals(first[1], web.title)
    }

    @Test
    fun searchOpensProductKeepsRecordAndClearsIt() {
        val shop = openShop()
        shop.findViewById<View>(R.id.tvSearch).performClick()
        val search = follow(shop) as ProductSearchActivity
        // Waits until tflRecommend holds more than one tag before its first tag is tapped.
        assertTrue(waitUntil { search.findViewById<TagFlowLayout>(R.id.tflRecommend).childCount > 1 })
        // a recommendation tapped while its product can't be fetched: the wait dialog goes away
        TestSupport.serverDown { search.findViewById<TagFlowLayout>(R.id.tflRecommend).getChildAt(0).performClick() }
        // isShowing == false is false while prgDialog is null, so this waits for a dialog that
        // exists and has been dismissed.
        assertTrue(waitUntil { search.prgDialog?.isShowing == false })
        // Tapping ivDelete clears any stored search records, so the record check below can expect
        // exactly one name.
        search.findViewById<View>(R.id.ivDelete).performClick()
        val et = search.findViewById<EditText>(R.id.etSearchInput)
        val va = search.findViewById<ViewAnimator>(R.id.vaSearch)

        et.setText("Bronze")
        // Only an ACTION_DOWN Enter key event is dispatched, and that alone must start the search.
        et.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        val rv = search.findViewById<RecyclerView>(R.id.rvSearch)
        // vaSearch child 1 holds the result list; child 2, checked below for a keyword with no
        // hits, is the one shown when nothing matches.
        assertTrue(waitUntil { va.displayedChild == 1 && rv.childCount > 1 })
        val name = names(rv)[1]
        rv.getChildAt(1).performClick()
        assertEquals(name, (follow(search) as ProductDetailActivity).product.name)
        // Tapping the same row a second time must not add a second record, so the list holds the
        // name once.
        rv.getChildAt(1).performClick()
        assertEquals(listOf(name), AppConfig.pSearchRecord.list.map { it.name })

        et.setText("zzzz-none")
        et.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        assertTrue(waitUntil { va.displayedChild == 2 })

        // A fresh search screen must show the name kept in AppConfig as the first tag of
        // tflRecord, and that tag must open the same product.
        val again = Robolectric.buildActivity(ProductSearchActivity::class.java).setup().get()
        val record = again.findViewById<TagFlowLayout>(R.id.tflRecord)
        assertEquals(name, (record.getChildAt(0) as TextView).text.toString())
        record.getChildAt(0).performClick()
        assertEquals(name, (follow(again) as ProductDetailActivity).product.name)
        again.findViewById<View>(R.id.ivDelete).performClick()
        assertEquals(0, record.childCount)
        // After clearing, ivDelete is no longer visible, and AppConfig's record list is empty as
        // well.
        assertNotEquals(View.VISIBLE, again.findViewById<View>(R.id.ivDelete).visibility)
        assertTrue(AppConfig.pSearchRecord.list.isEmpty())
    }
}
