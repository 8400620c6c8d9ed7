/*
 * Starts the app from the activity the manifest names as launcher and follows it to
 * LanguageActivity. It then checks the permission request, the device number the local server
 * hands out, the Chinese choice and the rssi dialog. The device number and the rssi threshold live
 * in AppConfig and Config, so a value set by one test is what the next code path reads.
 */
package com.calvonex.smart.anyang.m.jobs

import android.Manifest
import android.app.Activity
import android.widget.Button
import android.widget.EditText
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.TestSupport
import com.calvonex.smart.anyang.m.TestSupport.follow
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.continuous.Config
import com.calvonex.smart.anyang.m.ui.act.LanguageActivity
import com.calvonex.smart.anyang.m.ui.act.MainActivity
import java.util.Locale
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

/** Launch from the manifest's launcher, permissions, device number, language choice, rssi dialog. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    @Before
    fun setUp() = TestSupport.pointAtLocalServer()

    private fun launchToLanguage(): Activity {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The launcher class is loaded by name from the launch intent, so the launcher's class
        // name is not hard-coded here.
        @Suppress("UNCHECKED_CAST")
        val launcher = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        // After 1.1 s of looper time the launcher must have started the next screen and finished
        // itself.
        TestSupport.idleFor(1100)
        assertTrue(launcher.isFinishing)
        return follow(launcher)
    }

    @Test
    fun launcherReachesLanguageThenChineseOpensHome() {
        val language = launchToLanguage()
        assertTrue(language is LanguageActivity)
        val asked = shadowOf(language).lastRequestedPermission
        // The permission request made on LanguageActivity includes the camera.
        assertTrue(asked.requestedPermissions.contains(Manifest.permission.CAMERA))
        // the default device number is replaced by one the server hands out
        assertTrue(waitUntil { AppConfig.deviceNo != "AND0000000001" })
        // The number handed out keeps the AND prefix of the default.
        assertTrue(AppConfig.deviceNo.startsWith("AND"))

        language.findViewById<android.view.View>(R.id.tvLangCh).performClick()
        assertEquals("CHINESE", AppConfig.defaultLanguage)
        // The resources' locale switches to simplified Chinese before home opens.
        assertEquals(Locale.SIMPLIFIED_CHINESE, language.resources.configuration.locale)
        assertTrue(follow(language) is MainActivity)
    }

    @Test
    fun deviceNumberIsNotFetchedAgainOnceSet() {
        AppConfig.deviceNo = "AND0000000042"
        launchToLanguage()
        waitUntil(1500) { false }
        // With a number already set that differs from the default, 1.5 s of waiting brings no
        // replacement.
        assertEquals("AND0000000042", AppConfig.deviceNo)
    }

    @Test
    fun rssiDialogSetsConfigAndEmptyOrNoNumberKeepsIt() {
        val language = Robolectric.buildActivity(LanguageActivity::class.java).setup().get() as LanguageActivity
        val before = Config.rssi
        language.findViewById<android.view.View>(R.id.tvLangSle).performClick()
        TestSupport.idleFor(10)
        // The text goes into the EditText of the common dialog, and the edit button then reads it;
        // empty text leaves the threshold as it was.
        language.commonDialog.dialog.findViewById<EditText>(R.id.etRssI).setText("")
        language.commonDialog.dialog.findViewById<Button>(R.id.btnEdit).performClick()
        assertEquals(before, Config.rssi)

        language.findViewById<android.view.View>(R.id.tvLangSle).performClick()
        TestSupport.idleFor(10)
        language.commonDialog.dialog.findViewById<EditText>(R.id.etRssI).setText("-65")
        language.commonDialog.dialog.findViewById<Button>(R.id.btnEdit).performClick()
        assertEquals(-65, Config.rssi)
        // Guards the check above against Config.rssi having held -65 already.
        assertNotEquals(before, Config.rssi)

        language.findViewById<android.view.View>(R.id.tvLangSle).performClick()
        TestSupport.idleFor(10)
        language.commonDialog.dialog.findViewById<EditText>(R.id.etRssI).setText("-")
        language.commonDialog.dialog.findViewById<Button>(R.id.btnEdit).performClick()
        // A lone minus sign is not a number, so the -65 set before stays.
        assertEquals(-65, Config.rssi)
    }
}
