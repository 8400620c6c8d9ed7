/*
 * Drives the login and register screens under Robolectric against the local test server, and
 * checks both the toasts the screens show and the users the server stores. Each test starts from a
 * freshly built LoginActivity with login state cleared and no third-party accounts. The helpers
 * fill EditTexts by view id and then press a button. Replies that pass through the server are
 * awaited with waitUntil, while checks the screen makes before any request are asserted at once.
 * Static AppConfig and UMShareAPI state outlives each activity, so it is reset both before and
 * after every test.
 */
package com.calvonex.smart.anyang.m.jobs

import android.view.View
import android.widget.EditText
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.TestSupport
import com.calvonex.smart.anyang.m.TestSupport.follow
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.ui.act.LoginActivity
import com.calvonex.smart.anyang.m.ui.act.RegisterActivity
import com.calvonex.smart.anyang.m.ui.act.UserCenterActivity
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Register (checks in order, avatar upload), login by account and by a third-party account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN")
class AccountTest {

    /**
     * Built anew in each setUp, so every test sees the login screen as it first appears, and the
     * register helpers start from it.
     */
    private lateinit var login: LoginActivity

    @Before
    fun setUp() {
        TestSupport.pointAtLocalServer()
        // AppConfig is static and carries over between tests, so the login state and the language
        // are set again here.
        AppConfig.isLogin = false
        AppConfig.defaultLanguage = "CHINESE"
        // An empty accounts map is what makes the third-party buttons report a missing client,
        // which the third-party test checks first.
        UMShareAPI.accounts.clear()
        login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        AppConfig.isLogin = false
        UMShareAPI.accounts.clear()
    }

    /**
     * Sets each (view id, text) pair on that activity's EditText. A field that is left out keeps
     * its earlier text, which is how the second login attempt reuses the account name.
     */
    private fun fill(act: android.app.Activity, vararg fields: Pair<Int, String>) =
            fields.forEach { (id, text) -> act.findViewById<EditText>(id).setText(text) }

    /**
     * Only the most recent toast is read, so a check made before a new toast appears still sees
     * the previous message; server replies are therefore awaited rather than asserted at once.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun toRegister(): RegisterActivity {
        login.findViewById<View>(R.id.tvToRegist).performClick()
        return follow(login) as RegisterActivity
    }

    /**
     * Fills all four fields on every call, so each attempt fully replaces the previous one before
     * register is pressed.
     */
    private fun register(reg: RegisterActivity, name: String, pwd: String, again: String, phone: String) {
        fill(reg, R.id.etAccount to name, R.id.etPwd to pwd, R.id.etPwdAgain to again, R.id.etPhone to phone)
        reg.findViewById<View>(R.id.btnRegister).performClick()
    }

    @Test
    fun registerWithAvatarThenLogin() {
        val reg = toRegister()
        pickPicture(reg, R.id.ivAvator)
        assertTrue(waitUntil { reg.avatorPath.isNotEmpty() })
        // nanoTime makes the name unique on a server that keeps users from earlier runs, so
        // registration succeeds instead of being refused as taken.
        val name = "visitor${System.nanoTime()}"
        register(reg, name, "secret1", "secret1", "13900139000")
        assertTrue(waitUntil { reg.isFinishing })
        assertEquals(reg.getString(R.string.register_succeed), toast())
        // The server's stored user must carry the uploaded avatar path and the phone number
        // exactly as they were sent.
        val user = serverState().getJSONObject("users").getJSONObject(name)
        assertEquals(reg.avatorPath, user.getString("avatar"))
        assertEquals("13900139000", user.getString("mobile"))

        fill(login, R.id.etAccount to name, R.id.etPwd to "")
        login.findViewById<View>(R.id.btnLogin).performClick()
        // An empty password is refused on the device, so the toast is already there without
        // waiting.
        assertEquals(login.getString(R.string.hint_pwd), toast())
        fill(login, R.id.etPwd to "secret2")
        login.findViewById<View>(R.id.btnLogin).performClick()
        assertTrue(waitUntil { toast() == "密码错误" })
        assertFalse(AppConfig.isLogin)

        fill(login, R.id.etPwd to "secret1")
        login.findViewById<View>(R.id.btnLogin).performClick()
        assertTrue(waitUntil { login.isFinishing })
        assertTrue(AppConfig.isLogin)
        assertEquals(name, AppConfig.userName)
        // The device id comes from the server's user record, and the same value is also copied
        // into userInfo.
        assertEquals(user.getString("device_id"), AppConfig.deviceNo)
        assertEquals(AppConfig.deviceNo, AppConfig.userInfo!!.device_id)
        assertEquals(reg.avatorPath, AppConfig.userInfo!!.avatar)
        assertEquals(UserCenterActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        // the password never reaches the device log
        assertTrue(ShadowLog.getLogs().none { it.msg.contains("secret1") })
    }

    @Test
    fun registerChecksRunInOrderAndTakenNameIsRefused() {
        val reg = toRegister()
        // Each call fixes only the field the previous toast named. The password "12345" is refused
        // while "123456" gets past that check.
        register(reg, "", "", "", "")
        assertEquals(reg.getString(R.string.hint_account), toast())
        register(reg, "someone", "12345", "", "")
        assertEquals(reg.getString(R.string.hint_pwd_new), toast())
        register(reg, "someone", "123456", "", "")
        assertEquals(reg.getString(R.string.hint_pwd_again), toast())
        register(reg, "someone", "123456", "654321", "")
        assertEquals(reg.getString(R.string.hint_phone), toast())
        // An empty phone was reported before the mismatch, but a present yet malformed "139"
        // yields the mismatch message. The order is therefore phone presence, then password match,
        // then phone format.
        register(reg, "someone", "123456", "654321", "139")
        assertEquals(reg.getString(R.string.confirm_pwd_failed), toast())
        register(reg, "someone", "123456", "123456", "23900139000")
        assertEquals(reg.getString(R.string.hint_input_correct_phone), toast())

        val name = "taken${System.nanoTime()}"
        register(reg, name, "123456", "123456", "13900139000")
        assertTrue(waitUntil { reg.isFinishing })
        // A second register screen, opened from the same login screen, tries the name just
        // registered; the server's refusal is shown and the screen stays open.
        val again = toRegister()
        register(again, name, "abcdef", "abcdef", "13900139001")
        assertTrue(waitUntil { toast() == "用户名已存在" })
        assertFalse(again.isFinishing)
    }

    @Test
    fun thirdPartyLoginNeedsTheClientThenSignsIn() {
        // There is no WEIXIN entry in accounts yet, so the tap only reports the missing client and
        // the app stays logged out.
        login.findViewById<View>(R.id.tvWeixin).performClick()
        assertEquals(login.getString(R.string.no_weixin), toast())
        assertFalse(AppConfig.isLogin)

        val uid = "wx${System.nanoTime()}"
        UMShareAPI.accounts[SHARE_MEDIA.WEIXIN] = mapOf("uid" to uid, "name" to "微信游客", "profile_image_url" to "http://127.0.0.1/a.png")
        login.findViewById<View>(R.id.tvWeixin).performClick()
        assertTrue(waitUntil { login.isFinishing })
        assertTrue(AppConfig.isLogin)
        assertEquals("微信游客", AppConfig.userInfo!!.user_nicename)
        assertEquals(AppConfig.deviceNo, AppConfig.userInfo!!.device_id)
        // Third-party users are stored on the server under the "wx:" prefix plus the uid, and they
        // take this device's id.
        val user = serverState().getJSONObject("users").getJSONObject("wx:$uid")
        assertEquals(AppConfig.deviceNo, user.getString("device_id"))
        assertEquals(UserCenterActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }
}
