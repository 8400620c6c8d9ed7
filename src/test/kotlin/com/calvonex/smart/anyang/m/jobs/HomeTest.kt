/*
 * Drives MainActivity under Robolectric against the local server that
 * TestSupport.pointAtLocalServer sets up. The tests cover the exhibition carousel, the entry
 * buttons, the one-time tip overlay, double-back exit and the update check. Each test builds its
 * own activity, either with home() or with a staged ActivityController, and then waits with
 * waitUntil and idleFor for network replies and main-looper work before asserting.
 * AppConfig.isMainTipDone, the shadow application's queues of started activities and services, and
 * the OkHttp log are read across steps, so the order of steps inside a test matters.
 */
package com.calvonex.smart.anyang.m.jobs

import android.Manifest
import android.content.Intent
import android.os.Environment
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.TestSupport
import com.calvonex.smart.anyang.m.TestSupport.idleFor
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.dialog.VersionDialog
import com.calvonex.smart.anyang.m.service.BleNoService
import com.calvonex.smart.anyang.m.service.PlayService
import com.calvonex.smart.anyang.m.service.PushService
import com.calvonex.smart.anyang.m.ui.act.ExhibitSearchActivity
import com.calvonex.smart.anyang.m.ui.act.ExhibitionActivity
import com.calvonex.smart.anyang.m.ui.act.GuideActivity
import com.calvonex.smart.anyang.m.ui.act.LoginActivity
import com.calvonex.smart.anyang.m.ui.act.MainActivity
import com.calvonex.smart.anyang.m.ui.act.MessageActivity
import com.calvonex.smart.anyang.m.ui.act.PanoramaActivity
import com.calvonex.smart.anyang.m.ui.act.ProductActivity
import com.calvonex.smart.anyang.m.ui.act.ServiceActivity
import com.calvonex.smart.anyang.m.ui.base.CheckUpdateActivity
import com.calvonex.smart.wusu.m.util.CommonDialog
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The home screen - exhibitions carousel, entries, first-run tips, services, double back, update check. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    /**
     * The Robolectric application. Its shadow holds the queues of started activities and services
     * and the permission grants that these tests read and change.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Storage is granted up front so that the update check run by MainActivity does not stop
        // at a permission request; the last test denies it again to cover that path.
        TestSupport.pointAtLocalServer()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Runs MainActivity through its whole lifecycle with setup(); any network work it starts is
     * still pending when this returns, so callers wait afterwards.
     */
    private fun home() = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).setup().get()

    /**
     * Clicks the view and returns the next intent the shadow recorded as started; the non-null
     * return type makes a click that starts nothing fail here.
     */
    private fun opened(main: MainActivity, id: Int): Intent {
        main.findViewById<View>(id).performClick()
        return shadowOf(main).nextStartedActivity
    }

    @Test
    fun homeShowsExhibitionsOpensEntriesAndShowsTipsOnce() {
        // Only created, not started, so the click below runs before any exhibitions have loaded.
        val ctl = Robolectric.buildActivity(MainActivity::class.java, Intent(app, MainActivity::class.java)).create()
        // the 360 button waits for the exhibitions
        ctl.get().findViewById<View>(R.id.iv360).performClick()
        // Nothing was started, so the 360 button does nothing while there are no exhibitions.
        assertNull(shadowOf(ctl.get()).nextStartedActivity)
        val main = ctl.start().postCreate(null).resume().visible().get()
        // Drains every started service; the list must match exactly these three in this order, so
        // adding or reordering a start in MainActivity breaks this line.
        val services = generateSequence { shadowOf(app).nextStartedService }.map { it.component!!.className }.toList()
        assertEquals(listOf(BleNoService::class, PlayService::class, PushService::class).map { it.java.name }, services)

        val vp = main.findViewById<ViewPager>(R.id.vpExhibition)
        // The server's exhibition list gives four pages; idleFor then lets the pager lay out its
        // child views before they are searched.
        assertTrue(waitUntil { vp.adapter?.count == 4 })
        idleFor(300)
        // The page is matched by its title, not by its position among the pager's children.
        val page = (0 until vp.childCount).map { vp.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvTitle).text == "青铜器馆" }
        assertEquals("商代青铜礼器与兵器。", page.findViewById<TextView>(R.id.tvIntro).text)
        assertEquals("2F 4", main.findViewById<TextView>(R.id.tvFloorName).text)

        // first run: the tip overlay, once
        val tips = main.findViewById<View>(R.id.ll_guide)
        assertEquals(View.VISIBLE, tips.visibility)
        // The flag is already set while the overlay still shows, which is what hides it for the
        // next MainActivity.
        assertTrue(AppConfig.isMainTipDone)
        main.findViewById<View>(R.id.btn_close).performClick()
        assertEquals(View.GONE, tips.visibility)

        page.performClick()
        val exhibition = shadowOf(main).nextStartedActivity
        assertEquals(ExhibitionActivity::class.java.name, exhibition.component!!.className)
        // 0 is the default here, so a missing ID or FLOOR extra fails these checks.
        assertEquals(1, exhibition.getIntExtra(ExhibitionActivity.ID, 0))
        assertEquals(2, exhibition.getIntExtra(ExhibitionActivity.FLOOR, 0))
        assertEquals("青铜器馆", exhibition.getStringExtra(ExhibitionActivity.NAME))

        val entries = mapOf(R.id.ivSearch to ExhibitSearchActivity::class, R.id.tvGuide to GuideActivity::class,
                R.id.tvService to ServiceActivity::class, R.id.tvShop to ProductActivity::class,
                R.id.tvMsg to MessageActivity::class, R.id.tvUser to LoginActivity::class, R.id.iv360 to PanoramaActivity::class)
        // opened() takes one started intent per click, so every entry must start exactly its
        // mapped activity and nothing else.
        entries.forEach { (id, cls) -> assertEquals(cls.java.name, opened(main, id).component!!.className) }

        val again = home()
        idleFor(400)
        // A second MainActivity, built after the flag was set, keeps the overlay hidden.
        assertEquals(View.GONE, again.findViewById<View>(R.id.ll_guide).visibility)
    }

    @Test
    fun doubleBackWithinTwoSecondsExits() {
        val main = home()
        // Only ACTION_DOWN is sent; the back handling reacts to that alone.
        val back = { main.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)) }
        back()
        assertEquals(main.getString(R.string.double_click_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(main.isFinishing)
        // The condition never holds, so this waits the full 2.1 s, past the two-second window.
        waitUntil(2100) { false }
        back()
        // After the pause the press counts as a first press again: a second toast and no finish.
        assertEquals(2, ShadowToast.shownToastCount())
        assertFalse(main.isFinishing)
        back()
        // A press within two seconds of the previous one finishes the activity.
        assertTrue(main.isFinishing)
    }

    /**
     * Waits until OkHttp logged a reply body with the given status, which tells which reply the
     * server gave without going through the UI.
     */
    private fun replied(status: String) = waitUntil { ShadowLog.getLogsForTag("OkHttp").any { it.msg.contains("\"status\": \"$status\"") } }

    /**
     * The fragment tagged DLG_COMMON, or null; the nullable cast gives null when no fragment has
     * that tag.
     */
    private fun dialog(main: MainActivity) = main.supportFragmentManager.findFragmentByTag("DLG_COMMON") as DialogFragment?

    @Test
    fun updateCheckAnswersLatestNewVersionAndError() {
        // A mutable view of the app's own package info; changing versionCode here changes what the
        // update check reports to the server.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        val main = home()
        // latest: nothing at start, the version dialog when asked
        assertTrue(replied("2001"))
        idleFor(100)
        assertNull(dialog(main))
        main.checkApp(true)
        assertTrue(waitUntil { dialog(main) is VersionDialog })
        // The dialog text is the app name followed directly by V1.0, with no space.
        assertEquals("${main.getString(R.string.app_name)}V1.0", dialog(main)!!.view!!.findViewById<TextView>(R.id.tvVersionInfo).text)
        dialog(main)!!.view!!.findViewById<View>(R.id.ivClose).performClick()
        idleFor(10)

        // error reply: logged, no dialog
        info.versionCode = -1
        // With versionCode -1 the reply is an error: MainActivity logs it as bad request and adds
        // no dialog.
        main.checkApp(true)
        assertTrue(waitUntil { ShadowLog.getLogsForTag("MainActivity").any { it.msg.startsWith("bad request") } })
        assertNull(dialog(main))

        // new version: asked, downloaded, installed
        info.versionCode = 0
        // With versionCode 0 the reply announces a new version, and checkApp(false) asks first in
        // a CommonDialog.
        main.checkApp(false)
        assertTrue(waitUntil { dialog(main) is CommonDialog })
        val ask = dialog(main)!!.view!!
        assertEquals("检测到新版本，是否更新？", ask.findViewById<TextView>(R.id.tvMessage).text)
        ask.findViewById<View>(R.id.btnSure).performClick()
        // Confirming switches the same CommonDialog to the download-progress type instead of
        // adding another fragment.
        assertEquals(CommonDialog.DLG_DOWNLOAD_PRG, main.commonDialog.type)
        var install: Intent? = null
        // Polls the started-activity queue, because the install intent is started only after the
        // download has finished.
        assertTrue(waitUntil { install = shadowOf(app).nextStartedActivity; install != null })
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertTrue(install!!.data.toString().endsWith("/Update/museum-1.apk"))
        // By the time the install starts, no progress dialog remains under its own tag.
        assertNull(main.supportFragmentManager.findFragmentByTag("DLG_DOWNLOAD_PRG"))
        assertTrue(File(Environment.getExternalStorageDirectory(), "Update/museum-1.apk").length() > 0)
        // a download that fails leaves the app running
        CheckUpdateActivity::class.java.getDeclaredMethod("loadApp", String::class.java).apply { isAccessible = true }
                .invoke(main, "http://127.0.0.1:${TestSupport.HTTP_PORT}/none.apk")
        // loadApp is private in CheckUpdateActivity, so it was invoked by reflection just above;
        // this full second lets the failed download end before the crash list is checked.
        waitUntil(1000) { false }
        // TestSupport must have recorded no crashes from the failed download.
        assertEquals(emptyList<Throwable>(), TestSupport.crashes)
    }

    @Test
    fun updateCheckRunsAgainWithItsFlagOnceStorageIsGranted() {
        val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(app).denyPermissions(*storage)
        val main = home()
        main.checkApp(true)
        // With storage denied, checkApp only requests the permission, using
        // PERMISSION_ACCESS_STORAGE as the request code.
        assertEquals(CheckUpdateActivity.PERMISSION_ACCESS_STORAGE, shadowOf(main).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(*storage)
        // 0 is PackageManager.PERMISSION_GRANTED; the result handler reruns the check with the
        // same true flag, so VersionDialog appears just as for an explicit check.
        main.onRequestPermissionsResult(CheckUpdateActivity.PERMISSION_ACCESS_STORAGE, storage, intArrayOf(0, 0))
        assertTrue(waitUntil { dialog(main) is VersionDialog })
    }
}
