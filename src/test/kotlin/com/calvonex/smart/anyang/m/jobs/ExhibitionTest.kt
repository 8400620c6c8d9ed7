/*
 * Drives the exhibition screen through Robolectric against the local stub server, which setUp
 * selects before any activity is built. The first test enters from the home carousel. It checks
 * that the icon and detail pagers move together and that the counter shows position plus one over
 * the total. It also checks that beacon numbers posted on RxBus move both pagers, and that a
 * tapped page opens its exhibit. The second test checks that a stop and restart refetches like
 * counts, and that a destroyed screen ignores later numbers. The third test checks the no-data
 * view for an exhibition id the server does not know.
 */
package com.calvonex.smart.anyang.m.jobs

import android.content.Intent
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.TextView
import android.widget.ViewAnimator
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.TestSupport
import com.calvonex.smart.anyang.m.TestSupport.follow
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import com.calvonex.smart.anyang.m.bean.AutoNoEvent
import com.calvonex.smart.anyang.m.bean.ExhibitBean
import com.calvonex.smart.anyang.m.ui.act.ExhibitActivity
import com.calvonex.smart.anyang.m.ui.act.ExhibitionActivity
import com.calvonex.smart.anyang.m.ui.act.MainActivity
import com.calvonex.smart.anyang.m.util.RxBus
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** One exhibition's exhibits in two linked pagers, the counter, beacon numbers, the no-data view. */
@RunWith(RobolectricTestRunner::class)
class ExhibitionTest {

    @Before
    fun setUp() = TestSupport.pointAtLocalServer()

    /**
     * Reads the counter as plain text so it can be compared with the formatted exhibit_count
     * string, for example "3/4" when index 2 is selected.
     */
    private fun ExhibitionActivity.count() = findViewById<TextView>(R.id.tvExhibitCount).text.toString()

    @Test
    fun exhibitionFromHomeShowsExhibitsFollowsBeaconsAndOpensExhibit() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val carousel = main.findViewById<ViewPager>(R.id.vpExhibition)
        // The carousel is filled asynchronously from the server, so the test polls until all four
        // halls are in the adapter before it searches for a page to tap.
        assertTrue(waitUntil { carousel.adapter?.count == 4 })
        // Gives the pager time to create and lay out its child pages, which the title search below
        // walks.
        TestSupport.idleFor(300)
        (0 until carousel.childCount).map { carousel.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvTitle).text == "青铜器馆" }.performClick()
        val act = follow(main) as ExhibitionActivity
        assertEquals("青铜器馆", act.findViewById<TextView>(R.id.tvExhibitionName).text)
        assertEquals("2F", act.findViewById<TextView>(R.id.tvFloor).text)
        // The counter reads "1/4" only after the four exhibits have loaded with the first one
        // selected, so this wait covers both.
        assertTrue(waitUntil { act.count() == act.getString(R.string.exhibit_count, "1/4") })
        val icons = act.findViewById<ViewPager>(R.id.vpIcon)
        val details = act.findViewById<ViewPager>(R.id.vpDetail)
        assertEquals(4, details.adapter.count)

        // the two pagers follow each other and the counter follows both
        icons.currentItem = 2
        // Setting the icon pager alone must update the counter (index 2 gives "3/4") and move the
        // detail pager to the same index.
        assertEquals(act.getString(R.string.exhibit_count, "3/4"), act.count())
        assertEquals(2, details.currentItem)
        details.currentItem = 1
        assertEquals(1, icons.currentItem)
        assertEquals(act.getString(R.string.exhibit_count, "2/4"), act.count())

        // beacon numbers: 104 is the hall's fourth exhibit, 102 is shared by the second and third (the first wins)
        for ((no, at) in listOf(104 to 3, 102 to 1)) {
            // Numbers are handled asynchronously, so the loop waits for the pager instead of
            // reading it at once. Number 104 must land on index 3 and show "4/4". Number 102
            // matches two exhibits and must land on index 1, "2/4".
            RxBus.post(AutoNoEvent(no))
            assertTrue(waitUntil { icons.currentItem == at })
            assertEquals(act.getString(R.string.exhibit_count, "${at + 1}/4"), act.count())
        }
        // after the user swipes on, a repeated number and an unknown one move nothing
        icons.currentItem = 3
        // Number 102 was already followed in the loop, so after the manual move to index 3 this
        // repeat must not pull the pager back.
        RxBus.post(AutoNoEvent(102))
        RxBus.post(AutoNoEvent(999))
        // autoNo holds the last number received, so waiting for 999 proves both posts were handled
        // before the position is checked.
        assertTrue(waitUntil { act.autoNo == 999 })
        assertEquals(3, icons.currentItem)

        // Only pages the pager has created are its children, so the page is found by its visible
        // name, not by index.
        val page = (0 until details.childCount).map { details.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvName).text == "铜钺" }
        page.performClick()
        var open: Intent? = null
        // The exhibit screen may start after asynchronous work, so the next started intent is
        // polled; the assignment inside the lambda keeps it for the checks below.
        assertTrue(waitUntil { open = TestSupport.nextScreen(act); open != null })
        assertEquals(ExhibitActivity::class.java.name, open!!.component!!.className)
        // The ExhibitBean passed in the "Exhibit" extra must be the clicked exhibit, id 4.
        assertEquals(4, (open!!.extras!!.get("Exhibit") as ExhibitBean).id)
    }

    @Test
    fun returningShowsNewLikesAndAClosedScreenHearsNoNumbers() {
        // Builds the screen directly from its id, floor and name extras, without going through the
        // home screen.
        val intent = Intent(RuntimeEnvironment.getApplication(), ExhibitionActivity::class.java)
                .putExtra(ExhibitionActivity.ID, 1).putExtra(ExhibitionActivity.FLOOR, 2).putExtra(ExhibitionActivity.NAME, "青铜器馆")
        val ctl = Robolectric.buildActivity(ExhibitionActivity::class.java, intent).setup()
        val act = ctl.get()
        val details = act.findViewById<ViewPager>(R.id.vpDetail)
        // Waits until all four detail pages exist, so the likes lookup can find the page it reads.
        assertTrue(waitUntil { details.childCount == 4 })
        // Runs the search on each call, so it reads the count from whichever page view is current
        // after the refresh.
        val likes = { (0 until details.childCount).map { details.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvName).text == "方鼎" }
                .findViewById<TextView>(R.id.tvCollect).text.toString().toInt() }
        val before = likes()
        // another visitor collects the exhibit shown while this screen is away
        ctl.pause().stop()
        // Calls the stub server's favourite endpoint directly, using a clock-based device id so
        // this request counts as a new visitor's like on exhibit 1.
        URL("http://127.0.0.1:${TestSupport.HTTP_PORT}/index.php?g=mapi&m=User&a=dofavorite&device_id=AND${System.nanoTime() % 10000000000}&id=1").readText()
        ctl.restart().resume()
        // Exactly one more like than before shows that the restart fetched the exhibits again.
        assertTrue(waitUntil { details.childCount == 4 && likes() == before + 1 })

        ctl.pause().stop().destroy()
        RxBus.post(AutoNoEvent(104))
        // A 500 ms wait that never succeeds, used only to let any late handler run.
        waitUntil(500) { false }
        // autoNo is still 0, its value before any number arrived, so the destroyed screen did not
        // handle 104.
        assertEquals(0, act.autoNo)
    }

    @Test
    fun exhibitionTheServerDoesNotKnowShowsNoData() {
        val intent = Intent(RuntimeEnvironment.getApplication(), ExhibitionActivity::class.java)
                .putExtra(ExhibitionActivity.ID, 99).putExtra(ExhibitionActivity.FLOOR, 2).putExtra(ExhibitionActivity.NAME, "?")
        // The stub server has no exhibition with id 99.
        val act = Robolectric.buildActivity(ExhibitionActivity::class.java, intent).setup().get()
        val container = act.findViewById<ViewAnimator>(R.id.vaContainer)
        // Switching the container to child 1 is how this screen shows its no-data state.
        assertTrue(waitUntil { container.displayedChild == 1 })
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.tvNoData).visibility)
        assertEquals(act.getString(R.string.no_data), act.findViewById<TextView>(R.id.tvNoData).text)
        // The detail adapter still exists but holds no exhibits.
        assertEquals(0, act.findViewById<ViewPager>(R.id.vpDetail).adapter.count)
    }
}
