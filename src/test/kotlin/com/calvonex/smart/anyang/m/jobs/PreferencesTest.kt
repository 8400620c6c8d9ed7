package com.calvonex.smart.anyang.m.jobs

import android.preference.PreferenceManager
import com.calvonex.smart.anyang.m.TestSupport
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.app.DEFAULT_DEVICE_NO
import com.calvonex.smart.anyang.m.bean.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.reflect.KProperty0

/** AppConfig values survive a restart through okpreference (plain values as themselves, objects as JSON). */
@RunWith(RobolectricTestRunner::class)
class PreferencesTest {

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    /** What the app reads for [p] after a restart: AppConfig's property, with nothing cached. */
    private fun reread(p: KProperty0<*>): Any? {
        TestSupport.forgetCachedValues()
        return p.get()
    }

    /** AppConfig outlives a test: give later tests the values of a fresh install back. */
    @After
    fun freshInstall() {
        AppConfig.autoGuide = true
        AppConfig.userInfo = null
        AppConfig.mHasVisitList = ArrayList()
    }

    @Test
    fun appConfigValuesSurviveARestart() {
        assertEquals(DEFAULT_DEVICE_NO, reread(AppConfig::deviceNo))
        val n = (System.nanoTime() % 100000).toInt()
        val user = UserInfo("青铜迷$n", "AND00000$n", "http://h/a.png", "", "13912345678", "hi", 2)
        val guide = !AppConfig.autoGuide
        AppConfig.deviceNo = "AND00000$n"
        AppConfig.autoGuide = guide
        AppConfig.lastAutoNo = n
        AppConfig.userInfo = user
        AppConfig.mHasVisitList = listOf(3, n)
        // the binder writes on a background thread
        assertTrue(waitUntil { listOf("DeviceNo", "AutoGuide", "LastAutoNo", "mHasVisitList").all { prefs.contains(it) } })

        assertEquals(listOf("AND00000$n", guide, n, user, listOf(3, n)),
                listOf(reread(AppConfig::deviceNo), reread(AppConfig::autoGuide), reread(AppConfig::lastAutoNo),
                        reread(AppConfig::userInfo), reread(AppConfig::mHasVisitList)))
        // plain values as themselves, objects as JSON
        assertEquals(guide, prefs.getBoolean("AutoGuide", !guide))
        assertEquals(n, prefs.getInt("LastAutoNo", -1))
        assertEquals("[3,$n]", prefs.getString("mHasVisitList", null))
        assertTrue(prefs.getString("UserInfo", null)!!.contains("\"user_nicename\":\"青铜迷$n\""))
        // quick writes of one key leave the last value stored
        repeat(20) { r ->
            (1..5).forEach { AppConfig.lastAutoNo = n + r * 10 + it }
            assertTrue(waitUntil { prefs.getInt("LastAutoNo", -1) == n + r * 10 + 5 })
        }
    }

    @Test
    fun nullRemovesTheValue() {
        AppConfig.userName = "someone"
        AppConfig.userInfo = UserInfo("a", "b", "", "", "", "", 1)
        assertTrue(prefs.contains("UserName") && prefs.contains("UserInfo"))
        AppConfig.userName = null
        AppConfig.userInfo = null
        assertTrue(!prefs.contains("UserName") && !prefs.contains("UserInfo"))
        assertNull(reread(AppConfig::userName))
        assertNull(reread(AppConfig::userInfo))
    }
}
