/*
 * Drives the user center and the screens reached from it against the local server, logging in
 * through the UI as a newly registered user whose name carries a nanoTime suffix, so each test
 * starts with an account of its own. Server data is created with RetrofitHelper calls made
 * blocking by await, and the user center started by LoginActivity is then checked: the trace by
 * date, comments with deletes, collections with a cancel that reloads the list, and the passport
 * page with its rule dialog. Other tests change avatar, sex and nickname and read them back from
 * the server, check input rules on the modify screen, and run the settings screen through to
 * logout.
 */
package com.calvonex.smart.anyang.m.jobs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.app.DialogFragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.ViewAnimator
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.TestSupport
import com.calvonex.smart.anyang.m.TestSupport.follow
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.app.LANG_CHINESE
import com.calvonex.smart.anyang.m.dialog.VersionDialog
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.act.ExhibitActivity
import com.calvonex.smart.anyang.m.ui.act.LanguageActivity
import com.calvonex.smart.anyang.m.ui.act.LoginActivity
import com.calvonex.smart.anyang.m.ui.act.MainActivity
import com.calvonex.smart.anyang.m.ui.act.PassportActivity
import com.calvonex.smart.anyang.m.ui.act.SettingActivity
import com.calvonex.smart.anyang.m.ui.act.UserCenterActivity
import com.calvonex.smart.anyang.m.ui.act.UserInfoActivity
import com.calvonex.smart.anyang.m.ui.act.UserInfoModifyActivity
import com.calvonex.smart.anyang.m.ui.frg.UserCenterFragment
import com.calvonex.zwf.commonutil.SDCardUtil
import io.reactivex.Observable
import java.io.File
import java.io.FileOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** User center (trace by date, comments, collections, passport), user info and settings. */
@RunWith(RobolectricTestRunner::class)
class UserCenterTest {

    @Before
    fun setUp() {
        TestSupport.pointAtLocalServer()
        // The expected exhibit names and strings below are Chinese, so the Chinese language is set
        // first.
        AppConfig.defaultLanguage = LANG_CHINESE
    }

    /** AppConfig (its binders' cache) outlives a test: leave no login or auto guide off behind. */
    @After
    fun loggedOut() {
        AppConfig.isLogin = false
        AppConfig.userInfo = null
        AppConfig.autoGuide = true
    }

    @Test
    fun userCenterListsTraceCommentsAndCollectsThenDeletesAndCancels() {
        // The nanoTime suffix gives a name not yet registered, so this account's server lists hold
        // only what is created below.
        val name = "uc" + System.nanoTime()
        val login = login(name)
        // Two view records, two comments and two collects are stored before the user center is
        // opened; each await blocks until the call emits, so the screens find the data already on
        // the server.
        RetrofitHelper.uploadViewRecord(1, 30).await()
        RetrofitHelper.uploadViewRecord(6, 12).await()
        RetrofitHelper.sendExhibitComment(2, 0, "纹饰精美").await()
        RetrofitHelper.sendExhibitComment(3, 0, "very old").await()
        RetrofitHelper.doCollect(5).await()
        RetrofitHelper.doCollect(9).await()

        val uc = follow(login) as UserCenterActivity
        assertEquals(name, uc.findViewById<TextView>(R.id.tvNickname).text.toString())
        assertEquals(uc.getString(R.string.user_hint_no_signature), uc.findViewById<TextView>(R.id.tvSignature).text.toString())

        // tab 1: trace, one section per date
        val trace = shown(uc, 0, 3).filter { !it.contains(":") }
        // Page 0 waits for 3 items, a date header plus two exhibits; texts containing ':' are
        // dropped, leaving the date first and then the exhibit names in order.
        assertTrue(trace[0].matches(Regex("\\d{4}-\\d\\d-\\d\\d")))
        assertEquals(listOf("卜骨", "方鼎"), trace.drop(1))

        // tab 2: comments, delete one, then the last one leaves the empty view
        assertTrue(shown(uc, 1, 2).containsAll(listOf("青铜觚", "very old", "青铜爵", "纹饰精美")))
        // Deleting row 0 must leave one item, and the server must then hold only 纹饰精美, so row 0 is
        // the very old comment.
        val comments = list(uc, 1)!!
        comments.getChildAt(0).findViewById<View>(R.id.tvDelete).performClick()
        assertTrue(waitUntil { comments.adapter.itemCount == 1 })
        assertEquals(listOf("纹饰精美"), RetrofitHelper.getMyCommentList().await().map { it.content })
        comments.getChildAt(0).findViewById<View>(R.id.tvDelete).performClick()
        // With the last comment gone, the list's ViewAnimator parent switches to child 1 and the
        // server reports zero comments.
        assertTrue(waitUntil { (comments.parent as ViewAnimator).displayedChild == 1 })
        assertEquals(0, RetrofitHelper.getMyCommentList().await().size)

        // tab 3: collects; a row opens the exhibit, cancelling there reloads the list
        uc.findViewById<ViewPager>(R.id.vpUserCt).currentItem = 2
        assertTrue(shown(uc, 2, 2).containsAll(listOf("玉璧", "卜甲")))
        // Row 1 is opened; since only id 9 is left after the cancel, row 1 is the collect of id 5.
        list(uc, 2)!!.getChildAt(1).performClick()
        assertTrue(waitUntil { shadowOf(uc).peekNextStartedActivity() != null })
        val started = shadowOf(uc).nextStartedActivity
        // ExhibitActivity is built from the exact intent that was started, so it shows the same
        // exhibit.
        val exhibit = Robolectric.buildActivity(ExhibitActivity::class.java, started).setup().get()
        exhibit.findViewById<View>(R.id.ivCollect).performClick()
        // Tapping ivCollect on a collected exhibit cancels it and must set
        // RESULT_CODE_NEED_REFRESH as the activity result.
        assertTrue(waitUntil { shadowOf(exhibit).resultCode == UserCenterFragment.RESULT_CODE_NEED_REFRESH })
        // The result is handed back by hand through receiveResult, and the user center must then
        // reload the collect list down to one item.
        shadowOf(uc).receiveResult(started, shadowOf(exhibit).resultCode, null)
        assertTrue(waitUntil { list(uc, 2)!!.adapter.itemCount == 1 })
        assertEquals(listOf(9), RetrofitHelper.getMyCollectList().await().map { it.id })

        // passport page of this device, and its rule dialog
        uc.findViewById<View>(R.id.ivPassport).performClick()
        assertTrue(waitUntil { shadowOf(uc).peekNextStartedActivity() != null })
        val passport = follow(uc) as PassportActivity
        // The passport URL must contain passport_page and this device's deviceNo.
        assertTrue(passport.url.contains("passport_page") && passport.url.contains(AppConfig.deviceNo))
        passport.findViewById<View>(R.id.ivPassportSm).performClick()
        TestSupport.idleFor(10)
        // The rule dialog is found by the tag PassportDialog after idling and must show the
        // passport_rule string.
        val dialog = passport.supportFragmentManager.findFragmentByTag("PassportDialog") as DialogFragment
        assertEquals(passport.getString(R.string.passport_rule), dialog.dialog.findViewById<TextView>(R.id.tv_content).text.toString())
    }

    @Test
    fun userInfoChangesAvatarSexAndNicknameOnTheServer() {
        // Tapping the nickname on the user center starts UserInfoActivity, whose controller is
        // kept so the screen can be paused and resumed later.
        val uc = follow(login("ui" + System.nanoTime())) as UserCenterActivity
        uc.findViewById<View>(R.id.tvNickname).performClick()
        val ctl = Robolectric.buildActivity(UserInfoActivity::class.java, shadowOf(uc).nextStartedActivity).setup()
        val info = ctl.get()

        info.findViewById<View>(R.id.llSex).performClick()
        TestSupport.idleFor(10)
        // Choosing rbFemale in the common dialog must change tvSex to the female text and make the
        // server store sex 2.
        info.commonDialog.dialog.findViewById<View>(R.id.rbFemale).performClick()
        assertTrue(waitUntil { info.findViewById<TextView>(R.id.tvSex).text == info.getString(R.string.sex_female) })
        assertEquals(2, RetrofitHelper.reqUserInfo().await().sex)

        info.findViewById<View>(R.id.llNickname).performClick()
        val modify = follow(info)
        modify.findViewById<EditText>(R.id.etInput).setText("青铜迷")
        modify.findViewById<View>(R.id.tvSave).performClick()
        assertTrue(waitUntil { modify.isFinishing })
        // The nickname is checked after a pause and resume of the info screen, once the modify
        // screen has finished saving.
        ctl.pause().resume()
        assertEquals("青铜迷", info.findViewById<TextView>(R.id.tvNickname).text.toString())
        assertEquals("青铜迷", RetrofitHelper.reqUserInfo().await().user_nicename)

        // Storage and camera permissions are granted, and a 64x64 PNG is written to Pictures on
        // the SD card to serve as the picked image.
        shadowOf(info.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
        File(SDCardUtil.getSDCardPath(), "Pictures").mkdirs()
        FileOutputStream(SDCardUtil.getSDCardPath() + "/Pictures/me.png").use {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        info.findViewById<View>(R.id.ivAvator).performClick()
        val pick = shadowOf(info).nextStartedActivityForResult
        // The pick request is answered by hand with RESULT_OK and a file URI for me.png; the
        // upload must then show on the server as an avatar path containing /uploads/, the same
        // value AppConfig.userInfo holds.
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("file:///Pictures/me.png")))
        assertTrue(waitUntil { RetrofitHelper.reqUserInfo().await().avatar.contains("/uploads/") })
        assertEquals(RetrofitHelper.reqUserInfo().await().avatar, AppConfig.userInfo!!.avatar)
    }

    @Test
    fun modifyChecksEmptyInputIdCardAndPhone() {
        login("um" + System.nanoTime())
        // Builds UserInfoModifyActivity for one UserInfoType, types the input and taps save,
        // returning the activity so its toast or its finish can be checked.
        fun modify(type: Int, input: String): Activity {
            val act = Robolectric.buildActivity(UserInfoModifyActivity::class.java, Intent().putExtra("UserInfoType", type)).setup().get()
            act.findViewById<EditText>(R.id.etInput).setText(input)
            act.findViewById<View>(R.id.tvSave).performClick()
            return act
        }
        // Type 5 with empty input must toast the input field's own hint.
        val empty = modify(5, "")
        assertEquals(empty.findViewById<EditText>(R.id.etInput).hint.toString(), ShadowToast.getTextOfLatestToast())
        // A 17-character card number is refused with hint_input_correct_id_card, while the
        // 18-character form ending in x is accepted below.
        val badCard = modify(3, "41050219900101123")
        assertEquals(badCard.getString(R.string.hint_input_correct_id_card), ShadowToast.getTextOfLatestToast())
        // A 10-digit number starting with 2 is refused as a phone, while the 11-digit 13700001111
        // is accepted below.
        val badPhone = modify(4, "2391234567")
        assertEquals(badPhone.getString(R.string.hint_input_correct_phone), ShadowToast.getTextOfLatestToast())
        // The three valid edits are saved and each screen must finish; the server then holds the
        // new card_no, mobile and signature, and AppConfig.userInfo holds the new mobile.
        val sent = listOf(modify(3, "41050219900101123x"), modify(4, "13700001111"), modify(5, "爱看青铜器"))
        assertTrue(waitUntil { sent.all { it.isFinishing } })
        val server = RetrofitHelper.reqUserInfo().await()
        assertEquals(listOf("41050219900101123x", "13700001111", "爱看青铜器"), listOf(server.card_no, server.mobile, server.signature))
        assertEquals("13700001111", AppConfig.userInfo!!.mobile)
    }

    @Test
    fun settingsToggleAutoGuideClearCacheCheckVersionAndLogOut() {
        val uc = follow(login("st" + System.nanoTime())) as UserCenterActivity
        // Auto guide is switched on first so the switch starts checked; one click must turn it off
        // in AppConfig and set tvAutoGuide to switch_closed.
        AppConfig.autoGuide = true
        uc.findViewById<View>(R.id.ivSettings).performClick()
        val set = follow(uc) as SettingActivity
        val switch = set.findViewById<Switch>(R.id.autoGuideSwitch)
        assertTrue(switch.isChecked)
        switch.performClick()
        assertEquals(false, AppConfig.autoGuide)
        assertEquals(set.getString(R.string.switch_closed), set.findViewById<TextView>(R.id.tvAutoGuide).text.toString())

        set.findViewById<View>(R.id.llSetLang).performClick()
        assertEquals(LanguageActivity::class.java.name, shadowOf(set).nextStartedActivity.component!!.className)

        // A file is written under cacheDir/img; clearing must delete it but keep cacheDir itself,
        // then toast clear_cache_succeed.
        val cached = File(set.cacheDir, "img/a.png").apply { parentFile.mkdirs(); writeText("x") }
        set.findViewById<View>(R.id.llSetClear).performClick()
        assertTrue(!cached.exists() && set.cacheDir.exists())
        assertEquals(set.getString(R.string.clear_cache_succeed), ShadowToast.getTextOfLatestToast())

        // Storage permissions are granted before the version check, which must show a
        // VersionDialog under the tag DLG_COMMON.
        shadowOf(set.application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        set.findViewById<View>(R.id.llVersion).performClick()
        assertTrue(waitUntil { set.supportFragmentManager.findFragmentByTag("DLG_COMMON") is VersionDialog })

        val logout = set.findViewById<View>(R.id.btnLogout)
        assertEquals(View.VISIBLE, logout.visibility)
        // Logging out must clear isLogin and start MainActivity, and a settings screen built
        // afterwards must have btnLogout GONE.
        logout.performClick()
        assertEquals(false, AppConfig.isLogin)
        assertEquals(MainActivity::class.java.name, shadowOf(set).nextStartedActivity.component!!.className)
        assertEquals(View.GONE, Robolectric.buildActivity(SettingActivity::class.java).setup().get().findViewById<View>(R.id.btnLogout).visibility)
    }

    /**
     * Returns the page's rvUserCt, or null while that page's fragment has no view yet.
     */
    private fun list(uc: UserCenterActivity, page: Int): RecyclerView? = uc.fragments[page].view?.findViewById(R.id.rvUserCt)

    /** Waits for [count] rows on the page and returns the texts its rows show. */
    private fun shown(uc: UserCenterActivity, page: Int, count: Int): List<String> {
        // Waits on the adapter's item count, then reads only the rows laid out as children, so
        // rows not yet attached add no text.
        assertTrue(waitUntil { list(uc, page)?.adapter?.itemCount == count })
        val rv = list(uc, page)!!
        return (0 until rv.childCount).flatMap { texts(rv.getChildAt(it)) }
    }

    /**
     * Collects TextView texts depth first through nested ViewGroups; any other view adds nothing,
     * so a row holding only images gives an empty list.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}

/** Registers [name] on the server and logs in through LoginActivity, which then starts the user center. */
private fun login(name: String): Activity {
    // Registers with a fixed password and phone, then logs in with the same name and password
    // through the UI; callers pass the finished LoginActivity to follow in order to reach the
    // activity it started.
    RetrofitHelper.register(name, "secret1", "13912345678", "").await()
    val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
    login.findViewById<EditText>(R.id.etAccount).setText(name)
    login.findViewById<EditText>(R.id.etPwd).setText("secret1")
    login.findViewById<View>(R.id.btnLogin).performClick()
    assertTrue(waitUntil { login.isFinishing })
    return login
}

/**
 * Subscribes, then polls with waitUntil until a value or an error has arrived; an Observable that
 * completes without a value leaves both null, so the assert fails the test.
 */
private fun <T> Observable<T>.await(): T {
    var result: T? = null
    var error: Throwable? = null
    subscribe({ result = it }, { error = it })
    assertTrue(waitUntil { result != null || error != null })
    // An error from the call is rethrown on the test thread, so the test fails with that cause;
    // otherwise the value held when the wait ended is returned.
    error?.let { throw it }
    return result!!
}
