/*
 * Exercises the guide map and the screens around it: map markers, tap to locate and then open,
 * floor switching, the visited-hall overlay, the hall list and beacon numbers from RxBus. It also
 * covers the route selector and editor, facility routes on one or two floors, an exhibit's
 * location screen, and the plain transforms for routes, map points and trace lists. setUp points
 * at the stub server and registers a LocationService binder, because the guide binds to that
 * service. The helpers find markers by their MapMarker tag, send finger taps in screen
 * coordinates, drain started intents and walk the view tree for marker images and path views. Most
 * checks poll with await, which also advances the clock so delayed work can run.
 */
package com.calvonex.smart.anyang.m.jobs

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Canvas
import android.os.SystemClock
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import com.calvonex.frame.tileview.HDTileView
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.TestSupport
import com.calvonex.smart.anyang.m.TestSupport.follow
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import com.calvonex.smart.anyang.m.adapter.NavigationRoadEditAdapter
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.bean.*
import com.calvonex.smart.anyang.m.continuous.Config
import com.calvonex.smart.anyang.m.continuous.tcp.LocationService
import com.calvonex.smart.anyang.m.dialog.TextDialog
import com.calvonex.smart.anyang.m.ui.act.*
import com.calvonex.smart.anyang.m.util.RxBus
import com.qozix.tileview.markers.MarkerLayout
import com.qozix.tileview.paths.CompositePathView
import io.reactivex.disposables.Disposable
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Guide map, routes, facility route, exhibit location; and the transforms they rest on. */
@RunWith(RobolectricTestRunner::class)
class GuideTest {

    @Before
    fun setUp() {
        TestSupport.pointAtLocalServer()
        // the system would create LocationService for GuideActivity's bindService; Robolectric needs its binder
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, LocationService::class.java).putExtra("ip", Config.ip)
        // Creates the service directly and takes its binder, which Robolectric then hands to any
        // matching bindService.
        val binder = Robolectric.buildService(LocationService::class.java, intent).create().get().onBind(intent)
        // Without this registration Robolectric has no binder to give GuideActivity's bindService
        // for this component.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationService::class.java), binder)
    }

    // also moves the clock: Picasso delivers its images through delayed messages
    private fun await(ms: Long = 10000, done: () -> Boolean) = waitUntil(ms) { TestSupport.idleFor(20); done() }

    private fun openGuide(): GuideActivity {
        // Enters through the home screen, as a user would.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tvGuide).performClick()
        val guide = follow(main) as GuideActivity
        // Eight markers is the full 2F set, so the guide is returned only after its map and marker
        // images have loaded.
        assertTrue(await { shown(guide).size == 8 })
        return guide
    }

    /**
     * A marker counts as shown only once its image has arrived and it has been laid out; if there
     * is no tile view the list is empty.
     */
    private fun markerViews(guide: GuideActivity) = (guide.mTileView?.markers ?: emptyList()).map { it.markerView }.filter { it.drawable != null && it.width > 0 }

    /**
     * Identifies each shown marker by the sid of the MapMarker stored in its tag.
     */
    private fun shown(guide: GuideActivity) = markerViews(guide).map { (it.tag as MapMarker).sid }.toSet()

    /** A finger tap on the map over marker [sid], then the time the map takes to confirm it and slide. */
    private fun tap(guide: GuideActivity, sid: Int) {
        val tile = guide.mTileView!!
        val v = markerViews(guide).first { (it.tag as MapMarker).sid == sid }
        // Marker bounds are in map content coordinates, so the tile view's scroll is subtracted to
        // get the touch point. For example, left 500, width 40 and scrollX 300 give x = 500 + 20 -
        // 300 = 220.
        val x = v.left + v.width / 2f - tile.scrollX
        val y = v.top + v.height / 2f - tile.scrollY
        val t = SystemClock.uptimeMillis()
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // An up event 50 ms after the down event, at the same point, reads as a single tap.
        tile.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        // Lets the map confirm the single tap and finish sliding before the next action.
        TestSupport.idleFor(1000)
    }

    private fun started(from: Activity, cls: Class<*>, ms: Long = 10000): Intent? {
        var found: Intent? = null
        // Pulls started intents until one targets cls, or until the queue is empty on each poll;
        // other intents taken along the way are discarded. Returns null if none appears within ms.
        await(ms) { found = generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == cls.name }; found != null }
        return found
    }

    /**
     * Gives the sid of the ExhibitBean in the "Exhibit" extra of the next exhibit screen, or null
     * if none was started.
     */
    private fun exhibitOpened(from: Activity) = (started(from, ExhibitActivity::class.java)?.extras?.get("Exhibit") as ExhibitBean?)?.sid

    private fun row(rv: RecyclerView, i: Int): View {
        // Rows exist only after the RecyclerView lays them out, so the helper waits for the holder
        // before returning its view.
        await { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Depth-first search for views of type cls; a view that matches is not searched further.
     */
    private fun <T : View> all(v: View, cls: Class<T>): List<T> = if (cls.isInstance(v)) listOf(cls.cast(v)) else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it), cls) } } ?: emptyList()

    /**
     * Lists, in view-tree order, the resource id each marker image was created from, so a test can
     * compare them with the start and end icons.
     */
    private fun markerRes(a: Activity) = all(a.window.decorView, MarkerLayout::class.java).flatMap { all(it, ImageView::class.java) }
            .map { shadowOf(it.drawable).createdFromResId }

    private fun pathDrawn(a: Activity): Boolean {
        val canvas = Canvas()
        // single() requires exactly one path view in the window. Drawing it onto a bare Canvas
        // lets the shadow record path paints.
        all(a.window.decorView, CompositePathView::class.java).single().draw(canvas)
        // Zero path paints means no route segment is drawn on the floor shown.
        return shadowOf(canvas).pathPaintHistoryCount > 0
    }

    @Test
    fun guideMapLocatesOpensSwitchesFloorsAndFollowsBeacons() {
        val guide = openGuide()
        assertEquals(listOf(2, 3), guide.floors.map { it.floor })
        assertEquals((1..8).toSet(), shown(guide))
        guide.findViewById<View>(R.id.ivMyLoc).performClick()
        // With no position fix, the locate button only shows the no-location toast.
        assertEquals(guide.getString(R.string.no_location), ShadowToast.getTextOfLatestToast())

        // first tap locates and names the exhibit, the second opens it
        tap(guide, 1)
        // The first tap selects exhibit 1, and the tip text must show its title.
        assertEquals(guide.markers.first { it.sid == 1 }.title, guide.tipsTx.text.toString())
        // Only 500 ms are given, so the first tap must not open the exhibit.
        assertNull(started(guide, ExhibitActivity::class.java, 500))
        tap(guide, 1)
        assertEquals(1, exhibitOpened(guide))
        // exhibits 2 and 3 share a beacon number: the second tap offers both
        tap(guide, 2); tap(guide, 2)
        // Exhibits 2 and 3 share a beacon number, so the second tap shows the multi-exhibit dialog
        // instead of opening one exhibit.
        assertTrue(await { guide.mMultiExhibitDialog?.dialog?.isShowing == true })
        val choices = guide.mMultiExhibitDialog!!.dialog.findViewById<RecyclerView>(R.id.rvExhibit)
        assertEquals(2, choices.adapter!!.itemCount)
        // Row 1 of the choices is exhibit 3.
        row(choices, 1).performClick()
        assertEquals(3, exhibitOpened(guide))

        guide.findViewById<View>(R.id.rbFloor3).performClick()
        // The 3F markers have sids 9 to 16.
        assertTrue(await { shown(guide) == (9..16).toSet() })
        assertEquals(3, guide.currentFloor)

        guide.findViewById<View>(R.id.ivHallVisited).performClick()
        // The visited overlay is an image view added inside the tile view; the second click must
        // detach it again.
        assertTrue(await { guide.mShadowIv?.drawable != null && guide.mShadowIv?.parent == guide.mTileView })
        guide.findViewById<View>(R.id.ivHallVisited).performClick()
        assertNull(guide.mShadowIv?.parent)

        // a hall on the other floor switches the map back
        guide.findViewById<View>(R.id.ivHallList).performClick()
        // The hall list is filled asynchronously, so the test waits for its adapter.
        assertTrue(await { guide.exhibitionDialog.dialog?.findViewById<RecyclerView>(R.id.rvExhibition)?.adapter != null })
        // Row 0 is a 2F hall, so picking it while 3F is shown switches the map back.
        row(guide.exhibitionDialog.dialog.findViewById(R.id.rvExhibition), 0).performClick()
        assertTrue(await { shown(guide) == (1..8).toSet() })

        // a beacon of the other floor asks to switch; one of this floor locates its exhibit
        RxBus.post(AutoNoEvent(301))
        // Number 301 belongs to 3F, so with 2F shown the guide asks to switch, and the dialog text
        // mentions floor 3.
        assertTrue(await { guide.mChangeFloorDialog?.dialog?.isShowing == true })
        assertTrue(guide.mChangeFloorDialog!!.dialog.findViewById<TextView>(R.id.tv_content).text.contains("3"))
        guide.mChangeFloorDialog!!.dialog.findViewById<View>(R.id.tv_confirm).performClick()
        assertTrue(await { shown(guide) == (9..16).toSet() })
        // Number 304 is on 3F, which is now shown, so it locates exhibit 12 without a dialog.
        RxBus.post(AutoNoEvent(304))
        assertTrue(await { guide.isLocated })
        assertEquals(12, guide.mLocatedMapMarker!!.sid)
        assertEquals(guide.mLocatedMapMarker!!.title, guide.tipsTx.text.toString())
    }

    @Test
    fun restartClosesTheMapDialogsKeepsTheTipAndDestroyReleasesNumbersAndTimers() {
        // Built directly so the controller can recreate and destroy it.
        val ctl = Robolectric.buildActivity(GuideActivity::class.java).setup()
        var guide = ctl.get()
        assertTrue(await { shown(guide).size == 8 && guide.mAllExhibits.isNotEmpty() })
        RxBus.post(AutoNoEvent(301))
        // A 3F number and a double tap on a shared marker open both dialogs at once.
        tap(guide, 2); tap(guide, 2)
        assertTrue(await { guide.mChangeFloorDialog?.dialog?.isShowing == true && guide.mMultiExhibitDialog?.dialog?.isShowing == true })
        // turned or restored: the rebuilt dialogs have lost their callbacks and close
        guide = ctl.recreate().get()
        // No dialog fragment may survive recreation, because the rebuilt dialogs have no
        // callbacks.
        assertTrue(await { guide.supportFragmentManager.fragments.none { it is DialogFragment } })
        // A facility screen is built with one route point on each floor, which makes it show its
        // cross-floor tip dialog.
        val fac = Robolectric.buildActivity(ServiceFacilitiesActivity::class.java, Intent(guide, ServiceFacilitiesActivity::class.java)
                .putExtra(ServiceFacilitiesActivity.FLOOR_ID, 2).putParcelableArrayListExtra(ServiceFacilitiesActivity.MAP_INFO, ArrayList(guide.floors))
                .putExtra(ServiceFacilitiesActivity.ROUTE_LIST_2, arrayListOf("700#2000")).putExtra(ServiceFacilitiesActivity.ROUTE_LIST_3, arrayListOf("3400#2400"))).setup()
        val tip = (fac.get().supportFragmentManager.findFragmentByTag("FacilityDialog") as TextDialog).text
        // Unlike the guide's dialogs, the restored tip must keep its text after recreation.
        val restored = fac.recreate().get().supportFragmentManager.fragments.filterIsInstance<TextDialog>()
        assertTrue(restored.isNotEmpty() && restored.all { it.text == tip })

        // The recreated guide must reload its markers and exhibits before it is destroyed.
        assertTrue(await { shown(guide).size == 8 && guide.mAllExhibits.isNotEmpty() })
        ctl.pause().stop().destroy()
        // mBleDisposable is private, so it is read by reflection.
        val ble = GuideActivity::class.java.getDeclaredField("mBleDisposable").apply { isAccessible = true }.get(guide) as Disposable
        assertTrue(ble.isDisposed && guide.animDisposable!!.isDisposed)
        RxBus.post(AutoNoEvent(301))
        TestSupport.idleFor(500)
        // After destroy no bus number may create the change-floor dialog.
        assertNull(guide.mChangeFloorDialog)
    }

    @Test
    fun routesListedPerTypeCustomRouteSavedAndDrawn() {
        // nanoTime modulo 9000000000 plus 1000000000 always gives ten digits, so the custom route
        // saved on the server belongs to this run's device only.
        AppConfig.deviceNo = "AND" + (System.nanoTime() % 9000000000L + 1000000000L)
        val guide = openGuide()
        fun select(): RouteSelectActivity {
            guide.findViewById<View>(R.id.ivRoute).performClick()
            return follow(guide) as RouteSelectActivity
        }
        fun list(sel: RouteSelectActivity, tab: Int) = sel.fragments[tab].view!!.findViewById<ExpandableListView>(R.id.evRoute)
        // Selecting the tab and tapping start must finish the selector. Its result is then passed
        // to the guide by hand, because Robolectric does not deliver it between these activities.
        fun start(sel: RouteSelectActivity, tab: Int) {
            sel.findViewById<ViewPager>(R.id.viewPager).currentItem = tab
            sel.fragments[tab].view!!.findViewById<View>(R.id.btnStart).performClick()
            assertTrue(sel.isFinishing)
            shadowOf(guide).receiveResult(Intent(guide, RouteSelectActivity::class.java), shadowOf(sel).resultCode, shadowOf(sel).resultIntent)
        }

        var sel = select()
        // The fixed route lists on tabs 0 and 1 load asynchronously.
        assertTrue(await { list(sel, 0).adapter != null && list(sel, 1).adapter != null })
        // Counts the children of each group in a tab's list, giving one number per hall.
        val children = { tab: Int -> list(sel, tab).expandableListAdapter.let { a -> (0 until a.groupCount).map { a.getChildrenCount(it) } } }
        assertEquals(listOf(3, 2, 2, 2), children(0))
        assertEquals(listOf(1, 1, 1, 1), children(1))
        assertEquals(0, list(sel, 2).adapter?.count ?: 0) // no custom route yet: the list stays empty

        // the editor toggles the third exhibit of the first two halls (3 and 7), saves and returns
        fun editRoute(ids: String) {
            // Opens the editor from the custom tab's edit button.
            sel.fragments[2].view!!.findViewById<View>(R.id.btnEdit).performClick()
            val edit = follow(sel) as RouteEditActivity
            val el = edit.findViewById<ExpandableListView>(R.id.evRoute)
            // The editor lists four halls once its data has loaded.
            assertTrue(await { el.expandableListAdapter?.groupCount == 4 })
            for (g in 0..1) {
                el.expandGroup(g)
                // Lets the list lay out the expanded children before one of them is looked up.
                TestSupport.idleFor(50)
                // Converts child 2 of group g to a flat list position, then subtracts the first
                // visible position to get the index among the list's child views.
                el.getChildAt(el.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 2)) - el.firstVisiblePosition)
                        .findViewById<View>(R.id.statusIv).performClick()
                // Collapsing the group keeps the flat positions of the next group as simple as for
                // the first.
                el.collapseGroup(g)
            }
            // transformData must list the selected exhibit ids, "3,7" after both are turned on and
            // "" after both are turned off again.
            assertEquals(ids, edit.transformData(edit.adapter.data))
            edit.findViewById<View>(R.id.ivSave).performClick()
            assertTrue(await { edit.isFinishing })
            assertEquals(edit.getString(R.string.route_edit_succeed), ShadowToast.getTextOfLatestToast())
            // The selector gets RESULT_OK by hand so that it reloads its custom tab.
            shadowOf(sel).receiveResult(Intent(sel, RouteEditActivity::class.java), Activity.RESULT_OK, null)
        }
        editRoute("3,7")
        val state = JSONObject(URL("http://127.0.0.1:${TestSupport.HTTP_PORT}/admin/state").readText()).getJSONObject("data")
        // The server keeps the saved route under this device number as the array [3,7].
        assertEquals("[3,7]", state.getJSONObject("routes").getJSONArray(AppConfig.deviceNo).toString())
        assertTrue(await { list(sel, 2).adapter?.count == 2 })
        assertEquals(listOf(1, 1), children(2))
        start(sel, 2)
        // Starting the custom route draws a path and shows only its stops, 3 and 7.
        assertTrue(await { guide.mPath != null && shown(guide) == setOf(3, 7) })
        assertTrue(guide.isNavigation)
        // The route list on the guide has one group for each of the route's two halls.
        assertEquals(2, guide.expandableListView.expandableListAdapter.groupCount)
        assertFalse(guide.mPath!!.path.isEmpty)

        // closing ends the route; the next one shows only its own stops on every floor
        guide.findViewById<View>(R.id.close).performClick()
        // Closing the route brings back all of the 2F markers.
        assertTrue(await { shown(guide) == (1..8).toSet() })
        assertFalse(guide.isNavigation)
        sel = select()
        // both stops deleted in the editor: the custom tab is empty on return
        assertTrue(await { list(sel, 2).adapter?.count == 2 })
        // Toggling the same two children again deselects them, so an empty route is saved.
        editRoute("")
        assertTrue(await { list(sel, 2).adapter?.count == 0 })
        // Tab 1 is a fixed route with one stop per hall: 1 and 5 on 2F, 9 and 13 on 3F.
        start(sel, 1)
        assertTrue(await { shown(guide) == setOf(1, 5) })
        guide.findViewById<View>(R.id.rbFloor3).performClick()
        assertTrue(await { shown(guide) == setOf(9, 13) })
        guide.findViewById<View>(R.id.rbFloor2).performClick()
        assertTrue(await { shown(guide) == setOf(1, 5) })
    }

    @Test
    fun facilityRouteNeedsMyLocationAndIsDrawnOnOneOrTwoFloors() {
        val guide = openGuide()
        fun pick(row: Int) {
            // Opens the facility dialog and taps the given row once the list is filled.
            guide.findViewById<View>(R.id.ivFacility).performClick()
            assertTrue(await { guide.facilityDialog.dialog?.findViewById<RecyclerView>(R.id.rvFacility)?.adapter != null })
            row(guide.facilityDialog.dialog.findViewById(R.id.rvFacility), row).performClick()
        }
        // Sets the stub server's location, then waits up to 500 ms for the guide to report that
        // floor and x. The outer await repeats the request if the inner wait runs out.
        fun fix(floor: Int, x: Int, y: Int) = assertTrue(await {
            URL("http://127.0.0.1:${TestSupport.HTTP_PORT}/admin/location?floor=$floor&x=$x&y=$y").readText()
            await(500) { guide.mCurrentLocation?.let { it.floor == floor && it.axis_x == x.toDouble() } == true }
        })
        val start = R.mipmap.ic_marker_start
        val end = R.mipmap.ic_marker_end

        // Before any fix, picking a facility only shows the no-location toast and starts nothing.
        pick(4) // the cafe, before any fix
        assertEquals(guide.getString(R.string.no_location), ShadowToast.getTextOfLatestToast())
        assertNull(started(guide, ServiceFacilitiesActivity::class.java, 500))

        fix(2, 700, 2000)
        pick(4) // the cafe is on 3F: the route leaves 2F by the stairs
        var intent = started(guide, ServiceFacilitiesActivity::class.java)!!
        // The 2F part of the route starts at the fix (700#2000), and the 3F part ends at
        // 3400#2400.
        assertEquals("700#2000", intent.getStringArrayListExtra(ServiceFacilitiesActivity.ROUTE_LIST_2)!!.first())
        assertEquals("3400#2400", intent.getStringArrayListExtra(ServiceFacilitiesActivity.ROUTE_LIST_3)!!.last())
        var fac = Robolectric.buildActivity(ServiceFacilitiesActivity::class.java, intent).setup().get()
        TestSupport.idleFor(100)
        // A route that crosses floors shows a tip dialog, and its text names 3F.
        val tip = fac.supportFragmentManager.findFragmentByTag("FacilityDialog") as TextDialog
        assertTrue(tip.text.contains("3F"))
        // On 2F only the start marker is drawn, together with a path.
        assertEquals(listOf(start), markerRes(fac))
        assertTrue(pathDrawn(fac))
        fac.findViewById<View>(R.id.rb3).performClick()
        TestSupport.idleFor(100)
        // Switching to 3F shows only the end marker, and the path continues.
        assertEquals(listOf(end), markerRes(fac))
        assertTrue(pathDrawn(fac))

        fix(3, 900, 2200)
        // With the fix on 3F and the facility on 3F, the guide turns to 3F and the 2F route list
        // is empty.
        pick(3) // the toilet on 3F, where I am: the map turns to 3F and the route stays there
        intent = started(guide, ServiceFacilitiesActivity::class.java)!!
        assertEquals(3, guide.currentFloor)
        assertTrue(intent.getStringArrayListExtra(ServiceFacilitiesActivity.ROUTE_LIST_2)!!.isEmpty())
        fac = Robolectric.buildActivity(ServiceFacilitiesActivity::class.java, intent).setup().get()
        TestSupport.idleFor(100)
        // A route on one floor shows no tip dialog.
        assertNull(fac.supportFragmentManager.findFragmentByTag("FacilityDialog"))
        assertEquals(listOf(start, end), markerRes(fac))
        assertTrue(pathDrawn(fac))
        fac.findViewById<View>(R.id.rb2).performClick()
        TestSupport.idleFor(100)
        // 2F has neither markers nor path for this route.
        assertEquals(emptyList<Int>(), markerRes(fac))
        assertFalse(pathDrawn(fac))
    }

    @Test
    fun exhibitLocationShowsItsFloorAndMarker() {
        val guide = openGuide()
        guide.findViewById<View>(R.id.rbFloor3).performClick()
        assertTrue(await { shown(guide) == (9..16).toSet() })
        // The first tap locates exhibit 12 and the second opens it.
        tap(guide, 12); tap(guide, 12)
        // The intent that opened exhibit 12 is reused to build the exhibit screen.
        val exhibit = Robolectric.buildActivity(ExhibitActivity::class.java, started(guide, ExhibitActivity::class.java)).setup().get()
        exhibit.findViewById<View>(R.id.tvLocation).performClick()
        val location = follow(exhibit) as LocationActivity
        val tile = location.findViewById<HDTileView>(R.id.tile_view)
        // The location screen shows a single marker once its image has loaded.
        assertTrue(await { tile.markers.size == 1 && tile.markers[0].markerView.drawable != null })
        assertEquals("3F", location.findViewById<TextView>(R.id.tvTitle).text.toString())
        // Exhibit 12's marker must sit at x 1580 and y 850 on the 3F map.
        assertEquals(1580.0, tile.markers[0].x, 0.0)
        assertEquals(850.0, tile.markers[0].y, 0.0)
    }

    @Test
    fun routeFacilityAndTraceTransforms() {
        // Builds a child with the given id and selection status; status 1 marks it as selected.
        val child = { id: Int, status: Int -> NavigationChild(id, "", 0, 0, "", status, "0") }
        // Built without setup, only to call transformData.
        val edit = Robolectric.buildActivity(RouteEditActivity::class.java).get()
        val parents = listOf(NavigationParent(0, "a", 2, listOf(child(3, 1), child(5, 0))), NavigationParent(0, "b", 2, null),
                NavigationParent(0, "c", 3, listOf(child(7, 1))))
        // Ids with status 1 are collected across groups in order, and a group with a null list is
        // skipped, which gives "3,7".
        assertEquals("3,7", edit.transformData(parents))
        // When no child is selected the result is an empty string.
        assertEquals("", edit.transformData(listOf(NavigationParent(0, "a", 2, listOf(child(5, 0))))))
        // a group without children bound into another group's row: its icon toggles nothing
        val adapter = NavigationRoadEditAdapter(RuntimeEnvironment.getApplication(), parents)
        val row = adapter.getGroupView(0, false, null, null)
        // Group 1 has no children and is bound into the row first built for group 0. Its status
        // icon must not toggle group 0's children, so their statuses stay 1 and 0.
        adapter.getGroupView(1, false, row, null).findViewById<View>(R.id.statusIv).performClick()
        assertEquals(listOf(1, 0), parents[0].list!!.map { it.status })
        // save tapped after the routes failed to load: nothing is sent and the screen stays
        val failed = TestSupport.serverDown { Robolectric.buildActivity(RouteEditActivity::class.java).setup().get() }
        // The load has ended once the progress dialog is no longer showing.
        assertTrue(waitUntil { failed.prgDialog?.isShowing == false })
        failed.findViewById<View>(R.id.ivSave).performClick()
        // Save sends nothing and the editor does not finish.
        assertFalse(failed.isFinishing)

        val points = listOf(MapPoint(3, 7), MapPoint(120, 88))
        // Each point becomes an "x#y" string, and transform gives x and y as doubles, both in the
        // list's order.
        assertEquals(listOf("3#7", "120#88"), MapPoint.transformString(points))
        assertEquals(listOf(listOf(3.0, 7.0), listOf(120.0, 88.0)), MapPoint.transform(points).map { it.toList() })
        val fac = Robolectric.buildActivity(ServiceFacilitiesActivity::class.java).get()
        // Parses "x#y" strings back into coordinate pairs in the list's order, and decimals are
        // accepted.
        assertEquals(listOf(listOf(120.5, 88.0), listOf(3.0, 7.0)), fac.transform(arrayListOf("120.5#88", "3#7")).map { it.toList() })
        // A string without '#' gives an IndexOutOfBoundsException, and a part that is not a number
        // gives a NumberFormatException.
        assertThrows(IndexOutOfBoundsException::class.java) { fac.transform(arrayListOf("12")) }
        assertThrows(NumberFormatException::class.java) { fac.transform(arrayListOf("x#1")) }

        val traces = ExhibitTraceTO.transform(listOf(
                ExhibitTraceTO("2024-05-02", listOf(ExhibitTraceItemTO("i1", "Ding", 1, "10:05"), ExhibitTraceItemTO("i4", null, 4, "10:20"))),
                ExhibitTraceTO("2024-05-01", emptyList()),
                ExhibitTraceTO("2024-04-30", listOf(ExhibitTraceItemTO("i9", "Bi", 9, "15:00")))))
        // The day groups are flattened into one list in order. Each entry carries its day and
        // keeps a null name, and a day with no items contributes nothing.
        assertEquals(listOf(ExhibitTrace(1, "Ding", "2024-05-02", "10:05", "i1"), ExhibitTrace(4, null, "2024-05-02", "10:20", "i4"),
                ExhibitTrace(9, "Bi", "2024-04-30", "15:00", "i9")), traces)
    }
}
