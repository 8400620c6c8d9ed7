/*
 * Follows clicks from the home carousel into PanoramaActivity, and through ExhibitionActivity and
 * the exhibit page into ImageActivity, all against the local server. home() waits for the four
 * carousel pages before any click. TestSupport.follow yields the activity that the given one
 * started, so each step depends on the click before it having started something.
 */
package com.calvonex.smart.anyang.m.jobs

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.TestSupport
import com.calvonex.smart.anyang.m.TestSupport.follow
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import com.calvonex.smart.anyang.m.bean.ExhibitBean
import com.calvonex.smart.anyang.m.ui.act.ExhibitionActivity
import com.calvonex.smart.anyang.m.ui.act.ImageActivity
import com.calvonex.smart.anyang.m.ui.act.MainActivity
import com.calvonex.smart.anyang.m.ui.act.PanoramaActivity
import com.github.chrisbanes.photoview.PhotoView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The exhibit image viewer and the 360 page of the current exhibition. */
@RunWith(RobolectricTestRunner::class)
class ImageViewerTest {

    @Before
    fun setUp() = TestSupport.pointAtLocalServer()

    private fun home(): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Four pages means the exhibition list has arrived; the idle afterwards lets the pager lay
        // out its children.
        assertTrue(waitUntil { main.findViewById<ViewPager>(R.id.vpExhibition).adapter?.count == 4 })
        TestSupport.idleFor(300)
        return main
    }

    @Test
    fun panoramaShowsTheCurrentExhibition() {
        val main = home()
        // Jumps to the third page without animation; the floor label and the 360 button follow the
        // current page.
        main.findViewById<ViewPager>(R.id.vpExhibition).setCurrentItem(2, false)
        TestSupport.idleFor(10)
        assertEquals("3F 4", main.findViewById<TextView>(R.id.tvFloorName).text)
        main.findViewById<View>(R.id.iv360).performClick()
        val pano = follow(main) as PanoramaActivity
        assertEquals(pano.getString(R.string.title_panorama), pano.findViewById<TextView>(R.id.tvTitle).text)
        val url = shadowOf(pano.mWebView).lastLoadedUrl
        // The panorama web view loads the panorama action for the third exhibition, whose id ends
        // the URL.
        assertTrue(url, url.contains("a=panorama") && url.endsWith("id=3"))
    }

    @Test
    fun imageViewerPagesTheExhibitImages() {
        val main = home()
        val carousel = main.findViewById<ViewPager>(R.id.vpExhibition)
        (0 until carousel.childCount).map { carousel.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvTitle).text == "青铜器馆" }.performClick()
        val exhibition = follow(main) as ExhibitionActivity
        // The exhibits must have loaded before the detail pager has pages to click.
        assertTrue(waitUntil { exhibition.mExhibits.size == 4 })
        val details = exhibition.findViewById<ViewPager>(R.id.vpDetail)
        (0 until details.childCount).map { details.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvName).text == "方鼎" }.performClick()
        // The click may not start the exhibit page at once, so the test polls the queue before
        // following it.
        assertTrue(waitUntil { shadowOf(exhibition).peekNextStartedActivity() != null })
        val exhibitAct = follow(exhibition)
        // The exhibit travels as a Serializable extra under Exhibit; its image list sets how many
        // pages the viewer has.
        val exhibit = exhibitAct.intent.getSerializableExtra("Exhibit") as ExhibitBean
        exhibitAct.findViewById<View>(R.id.ivImage).performClick()
        val viewer = follow(exhibitAct) as ImageActivity
        val pager = viewer.findViewById<ViewPager>(R.id.vpImage)
        assertEquals(exhibit.img.size, pager.adapter.count)
        assertTrue(pager.getChildAt(0) is PhotoView)
        // The indicator is visible for this exhibit's image list.
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.circleIndicator).visibility)
        viewer.findViewById<View>(R.id.ivClose).performClick()
        assertTrue(viewer.isFinishing)
    }
}
