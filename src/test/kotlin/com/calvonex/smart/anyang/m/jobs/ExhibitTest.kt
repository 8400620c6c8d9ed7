/*
 * Runs the exhibit detail screen, its audio through PlayService, collecting, comments, sharing and
 * the lock-screen player against the local test server. The shadow media player is given a
 * duration for each exhibit's mp3. Every test opens hall 1 through ExhibitionActivity, taps one
 * exhibit page and builds the ExhibitActivity that the tap starts, so the detail screen always
 * gets the intent the hall made. Playback is advanced with idleFor and read back through the seek
 * bar, the time labels and the lyric drawn at the LrcView's centre. Server effects are read from
 * the admin state endpoint, filtered by a device number that setUp makes fresh for each test.
 */
package com.calvonex.smart.anyang.m.jobs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Canvas
import android.media.AudioManager
import android.support.v4.app.DialogFragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.TestSupport
import com.calvonex.smart.anyang.m.TestSupport.follow
import com.calvonex.smart.anyang.m.TestSupport.idleFor
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.bean.AutoNoEvent
import com.calvonex.smart.anyang.m.service.PlayService
import com.calvonex.smart.anyang.m.ui.act.CommentActivity
import com.calvonex.smart.anyang.m.ui.act.ExhibitActivity
import com.calvonex.smart.anyang.m.ui.act.ExhibitionActivity
import com.calvonex.smart.anyang.m.ui.act.LoginActivity
import com.calvonex.smart.anyang.m.ui.act.ScreenLockActivity
import com.calvonex.smart.anyang.m.util.RxBus
import com.calvonex.zwf.okpreference.PreferenceFieldBinder
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import java.net.URL
import me.wcy.lrcview.LrcView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Exhibit detail and audio; collect, comment and share; the lock-screen player. Exhibits 1-4 form hall 1 (pre/next 0 at its ends). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
class ExhibitTest {
    /**
     * A getter, so each use returns the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The base shared by the mp3 and lyric URLs the media info is keyed on and by the admin
     * endpoints the tests call directly.
     */
    private val server = "http://127.0.0.1:${TestSupport.HTTP_PORT}"

    @Before
    fun setUp() {
        TestSupport.pointAtLocalServer()
        AppConfig.defaultLanguage = "CHINESE"
        AppConfig.isLogin = false
        AppConfig.autoGuide = false
        AppConfig.isPlaying = false
        AppConfig.mHasVisitList = ArrayList()
        // A new device number per test keeps one test's records, favourites and comments from
        // matching in another; takeLast(10) keeps the last ten digits of nanoTime.
        AppConfig.deviceNo = "AND" + System.nanoTime().toString().takeLast(10)
        // the device's media player: each exhibit's mp3 lasts as long as the server made it
        for (i in 1..4) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("$server/resource/mp3/$i.mp3"), MediaInfo(dur(i), 0))
        Robolectric.setupService(PlayService::class.java)
    }

    /**
     * Every lock screen a test opens is kept here so tearDown can take each one through pause,
     * stop and destroy.
     */
    private val locks = ArrayList<ActivityController<ScreenLockActivity>>()

    @After
    fun tearDown() {
        locks.forEach { it.pause().stop().destroy() }   // stops their shimmer animation
        // Subscriptions are disposed under the exhibit screen's class name, so an AutoNoEvent
        // posted in a later test does not reach this test's screen.
        RxBus.dispose(ExhibitActivity::class.java.name)
        UMShareAPI.accounts.remove(SHARE_MEDIA.QQ)
        AppConfig.isLogin = false
    }

    /**
     * Gives 20 plus (i*7) mod 25 seconds: exhibit 1 lasts 27 s, 2 lasts 34 s, 3 lasts 41 s and 4
     * lasts 23 s. These match the 00:27 and 00:34 totals the tests read.
     */
    private fun dur(i: Int) = (20 + i * 7 % 25) * 1000

    /** Hall 1 as the home screen opens it; taps the page of exhibit [index] and opens the detail screen it starts. */
    private fun openExhibit(index: Int): ActivityController<ExhibitActivity> {
        val hall = Robolectric.buildActivity(ExhibitionActivity::class.java, Intent(app, ExhibitionActivity::class.java)
                .putExtra(ExhibitionActivity.ID, 1).putExtra(ExhibitionActivity.FLOOR, 2).putExtra(ExhibitionActivity.NAME, "hall")).setup().get()
        val pages = hall.findViewById<ViewGroup>(R.id.vpDetail)
        assertTrue(waitUntil { pages.childCount == 4 })
        // The page is picked by matching its title, not by child position, so the tap always hits
        // mExhibits[index] whatever order the pager keeps its children in.
        val title = hall.mExhibits[index].title
        (0 until 4).map { pages.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvName).text == title }.performClick()
        assertTrue(waitUntil { shadowOf(hall).peekNextStartedActivity() != null })
        // The detail screen is built from the intent the hall started, so it gets exactly the
        // extras the hall passes.
        val ctl = Robolectric.buildActivity(ExhibitActivity::class.java, shadowOf(hall).nextStartedActivity).setup()
        assertEquals(title, text(ctl.get(), R.id.tvTitle))
        return ctl
    }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun click(a: Activity, id: Int) = a.findViewById<View>(id).performClick()

    /** The lyric line the view shows in its centre, read from what it draws. */
    private fun lyric(v: LrcView): String? {
        val c = Canvas()
        v.draw(c)
        val s = shadowOf(c)
        // Every drawn text is a candidate, and the one whose y is nearest half the view's height
        // wins. The result is null when nothing was drawn.
        return (0 until s.textHistoryCount).map { s.getDrawnTextEvent(it) }.minByOrNull { Math.abs(it.y - v.height / 2) }?.text
    }

    /** Whether the server keeps, in [list], an entry of this device for exhibit [id]. */
    private fun has(list: String, id: Int, and: (JSONObject) -> Boolean = { true }) = JSONObject(URL("$server/admin/state").readText()).getJSONObject("data").getJSONArray(list).let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.any { it.getString("dev") == AppConfig.deviceNo && it.getInt("id") == id && and(it) }
    }

    /**
     * Only the latest toast is returned, so an earlier message cannot satisfy a later check.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun exhibitShowsLyricsPlaysAndUploadsOnLeaving() {
        val ctl = openExhibit(0)
        val ex = ctl.get()
        // recommended product
        assertTrue(waitUntil { ex.supportFragmentManager.findFragmentByTag("ProductDialog") != null })
        val product = ex.supportFragmentManager.findFragmentByTag("ProductDialog") as DialogFragment
        assertTrue(product.dialog.findViewById<TextView>(R.id.tvName).text.isNotBlank())
        product.dismiss()
        // images go to the viewer
        click(ex, R.id.ivImage)
        // The image tap starts the viewer with the exhibit's three image paths under ImgPaths.
        assertEquals(3, (shadowOf(ex).nextStartedActivity.getSerializableExtra("ImgPaths") as List<*>).size)
        // PlayService plays the exhibit's mp3
        assertTrue(waitUntil { text(ex, R.id.tvTotalTime) == "00:27" })
        assertTrue(AppConfig.isPlaying)
        val lrc = ex.findViewById<LrcView>(R.id.lrcView)
        click(ex, R.id.tvLrc)
        assertTrue(waitUntil { lyric(lrc) == "方鼎，藏于青铜器馆。" })
        val bar = ex.findViewById<SeekBar>(R.id.seekBarPrg)
        val p0 = bar.progress
        // Seven seconds of idle time move the bar by exactly 7000 ms and the label by the same
        // whole seconds, and the lyric moves to the line for that time.
        idleFor(7000)
        assertEquals(p0 + 7000, bar.progress)
        assertEquals(String.format("00:%02d", (p0 + 7000) / 1000), text(ex, R.id.tvPlayTime))
        assertEquals("这件方鼎是本馆的重要藏品。", lyric(lrc))
        // pause holds the position
        click(ex, R.id.ivPlayCtrl)
        idleFor(2000)
        assertFalse(AppConfig.isPlaying)
        assertEquals(p0 + 7000, bar.progress)
        // a drag seeks, play goes on from there
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 14000, true)
        click(ex, R.id.ivPlayCtrl)
        idleFor(1200)
        assertTrue(AppConfig.isPlaying)
        assertEquals("00:15", text(ex, R.id.tvPlayTime))
        assertEquals("请留意方鼎的纹饰与工艺。", lyric(lrc))
        // visited list, also as read after a restart
        assertTrue(AppConfig.mHasVisitList.contains(1))
        // The binder behind the delegated mHasVisitList property is reached by reflection through
        // the mHasVisitList$delegate field.
        val binder = AppConfig::class.java.getDeclaredField("mHasVisitList\$delegate").apply { isAccessible = true }.get(AppConfig) as PreferenceFieldBinder<*>
        // Clearing the binder's field before each read makes every retry read the list again, so
        // the check passes only once the visit shows up there.
        assertTrue(waitUntil { binder.field = null; AppConfig.mHasVisitList.contains(1) })
        // leaving uploads the listening time
        click(ex, R.id.ivBack)
        assertTrue(ex.isFinishing)
        // The controller is destroyed after the back tap, and the server's record for exhibit 1
        // must then hold times 15, matching the 00:15 position.
        ctl.pause().stop().destroy()
        assertTrue(waitUntil { has("records", 1) { it.getInt("times") == 15 } })
    }

    @Test
    fun beaconNumbersShowNearbyExhibitsOnlyWhenNew() {
        val ex = openExhibit(0).get()   // beacon 101; 102 is exhibits 2 and 3, 104 exhibit 4
        val nearby = ex.findViewById<View>(R.id.llNearBy)
        val list = ex.findViewById<RecyclerView>(R.id.rvNearby)
        // The current exhibit's own beacon must not raise the panel; 1.5 s of waiting shows that
        // it stays hidden.
        RxBus.post(AutoNoEvent(101))
        waitUntil(1500) { nearby.visibility == View.VISIBLE }
        assertEquals(View.GONE, nearby.visibility)
        RxBus.post(AutoNoEvent(102))
        // Beacon 102 lists two nearby exhibits without changing the exhibit on screen, since
        // autoGuide is off.
        assertTrue(waitUntil { nearby.visibility == View.VISIBLE && list.adapter?.itemCount == 2 })
        assertEquals("方鼎", text(ex, R.id.tvTitle))
        click(ex, R.id.ivClose)
        // The same beacon after closing the panel is not new, so nothing is shown.
        RxBus.post(AutoNoEvent(102))
        waitUntil(1500) { nearby.visibility == View.VISIBLE }
        assertEquals(View.GONE, nearby.visibility)
        RxBus.post(AutoNoEvent(104))
        assertTrue(waitUntil { nearby.visibility == View.VISIBLE && list.adapter?.itemCount == 1 && list.childCount == 1 })
        // the switch uploads the time listened to under the exhibit that played
        idleFor(8000)
        list.getChildAt(0).performClick()
        assertTrue(waitUntil { text(ex, R.id.tvTitle) == "铜钺" })
        assertTrue(waitUntil { has("records", 1) { it.getInt("times") >= 7 } })
        assertFalse(has("records", 4))
        // auto guide opens the first nearby exhibit and plays it
        AppConfig.autoGuide = true
        // With autoGuide on, beacon 102 opens and plays the first nearby exhibit, exhibit 2, whose
        // 00:34 total is dur(2).
        RxBus.post(AutoNoEvent(102))
        assertTrue(waitUntil { text(ex, R.id.tvTitle) == "青铜爵" && text(ex, R.id.tvTotalTime) == "00:34" })
        // Exhibits 1, 2 and 4 were each shown in this test, and only those are required in the
        // visited list.
        assertTrue(AppConfig.mHasVisitList.containsAll(listOf(1, 2, 4)))
    }

    @Test
    fun collectNeedsLoginThenCommentAndShare() {
        val ex = openExhibit(1).get()
        // Collecting while logged out sends the visitor to the login screen instead.
        click(ex, R.id.ivCollect)
        val login = follow(ex)
        assertTrue(login is LoginActivity)
        // logs in through the QQ stand-in with an account of its own
        UMShareAPI.accounts[SHARE_MEDIA.QQ] = mapOf("uid" to AppConfig.deviceNo, "name" to "visitor", "profile_image_url" to "")
        // Using deviceNo as the uid gives this test a third-party user of its own on the server.
        click(login, R.id.tvQQ)
        assertTrue(waitUntil { AppConfig.isLogin })
        click(ex, R.id.ivCollect)
        // The flag changes only after the server replies, so it is awaited.
        assertTrue(waitUntil { ex.mExhibit.islike == 1 })
        assertEquals(ex.getString(R.string.collect_succeed), toast())
        assertTrue(has("favs", 2))
        // comments: blank refused, text sent and listed back
        click(ex, R.id.tvComment)
        val commentIntent = shadowOf(ex).peekNextStartedActivity()
        val comments = follow(ex) as CommentActivity
        // Input made only of spaces counts as empty.
        comments.findViewById<EditText>(R.id.input).setText("  ")
        click(comments, R.id.send)
        assertEquals(ex.getString(R.string.comment_can_not_null), toast())
        // Appending the device number makes the text unique, so the listed item can be matched to
        // this send.
        val words = "纹饰精美 " + AppConfig.deviceNo
        comments.findViewById<EditText>(R.id.input).setText(words)
        click(comments, R.id.send)
        assertTrue(waitUntil { toast() == ex.getString(R.string.comment_show_tip) })
        assertEquals("", comments.findViewById<EditText>(R.id.input).text.toString())
        // A second comment screen built from the same intent loads the list from the server, where
        // the new comment comes first.
        val again = Robolectric.buildActivity(CommentActivity::class.java, commentIntent).setup().get()
        val rv = again.findViewById<RecyclerView>(R.id.mRecyclerView)
        assertTrue(waitUntil { rv.childCount > 0 })
        assertEquals(words, rv.getChildAt(0).findViewById<TextView>(R.id.content).text.toString())
        // share: a missing client is told, an installed one gets the exhibit's page
        UMShareAPI.shared.clear()
        fun shareTo(id: Int) {
            click(ex, R.id.ivShare)
            waitUntil { ex.supportFragmentManager.findFragmentByTag("ShareDialog") != null }
            (ex.supportFragmentManager.findFragmentByTag("ShareDialog") as DialogFragment).dialog.findViewById<View>(id).performClick()
            // Gives the dialog's click time to produce its toast or share before the caller
            // checks.
            waitUntil(200) { false }
        }
        shareTo(R.id.ibQQ)
        assertEquals(ex.getString(R.string.no_qq), toast())
        // Once the client package is installed, the tap shares instead of warning. Exactly one
        // share goes out, carrying the exhibit's url and title.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mobileqq" })
        shareTo(R.id.ibQQ)
        assertEquals(listOf(SHARE_MEDIA.QQ to ex.mExhibit.url), UMShareAPI.shared.map { it.first to it.second.url })
        assertEquals("青铜爵", UMShareAPI.shared[0].second.title)
    }

    @Test
    fun commentsClosedWhileSendingTellNothingAfterwards() {
        val ctl = Robolectric.buildActivity(CommentActivity::class.java, Intent(app, CommentActivity::class.java).putExtra(CommentActivity.ID, 2)).setup()
        ctl.get().findViewById<EditText>(R.id.input).setText("造型古朴")
        click(ctl.get(), R.id.send)
        // The screen is destroyed while the send is in flight, and no toast may appear within the
        // next second.
        ctl.pause().stop().destroy()
        assertFalse(waitUntil(1000) { toast() != null })
    }

    @Test
    fun collectFlagChangesOnlyWhenTheServerAgrees() {
        // Set directly, without a login screen, so requests go out for this device number.
        AppConfig.isLogin = true
        val ex = openExhibit(2).get()
        assertEquals(0, ex.mExhibit.islike)
        // another client of this user collected it already: the server refuses, the flag stays
        URL("$server/index.php?g=mapi&m=User&a=dofavorite&device_id=${AppConfig.deviceNo}&id=3").readText()
        click(ex, R.id.ivCollect)
        // The progress dialog closing marks the end of the request, and the flag must then be
        // unchanged.
        assertTrue(waitUntil { ex.prgDialog?.isShowing == false })
        assertEquals(0, ex.mExhibit.islike)
        // reopened it shows collected; cancel then collect again
        val ex2 = openExhibit(2).get()
        assertEquals(1, ex2.mExhibit.islike)
        click(ex2, R.id.ivCollect)
        assertTrue(waitUntil { ex2.mExhibit.islike == 0 })
        assertFalse(has("favs", 3))
        click(ex2, R.id.ivCollect)
        assertTrue(waitUntil { ex2.mExhibit.islike == 1 })
        assertTrue(has("favs", 3))
        // removed elsewhere: cancelling fails and the flag stays
        URL("$server/index.php?g=mapi&m=User&a=delete_favorite&device_id=${AppConfig.deviceNo}&id=3").readText()
        click(ex2, R.id.ivCollect)
        assertTrue(waitUntil { ex2.prgDialog?.isShowing == false })
        assertEquals(1, ex2.mExhibit.islike)
    }

    @Test
    fun exhibitScreensOutliveFailedRequestsAndEmptyResults() {
        val ctl = openExhibit(0)
        val ex = ctl.get()
        // nearby lookup, recommended product and lyrics fail: the screen stays
        TestSupport.serverDown {
            RxBus.post(AutoNoEvent(102))
            // newIntent hands the running screen the same exhibit again, now pointing at a lyric
            // file the server does not have.
            ctl.newIntent(Intent(app, ExhibitActivity::class.java).putExtra("Exhibit", ex.mExhibit.copy(lrc = "$server/resource/lrc/none.lrc")))
            waitUntil(1500) { false }
        }
        // a share that comes back with nothing
        shadowOf(ex).callOnActivityResult(10103, Activity.RESULT_CANCELED, null)
        // the lock screen's view record can't be uploaded
        val lock = lockScreen(1).second
        TestSupport.serverDown {
            // Next still moves the lock screen on to exhibit 2, although its view record cannot be
            // sent.
            click(lock, R.id.ivNext)
            waitUntil(1500) { false }
        }
        assertEquals("青铜爵", text(lock, R.id.tvTitle))
        // Nothing may have been recorded in TestSupport.crashes through any of the failures above.
        assertEquals(emptyList<Throwable>(), TestSupport.crashes)
    }

    /** Plays exhibit [index], turns the screen on and opens the lock screen the exhibit screen starts. */
    private fun lockScreen(index: Int): Pair<ActivityController<ExhibitActivity>, ScreenLockActivity> {
        val ctl = openExhibit(index)
        // Playback is awaited first; the screen-on broadcast then makes the exhibit screen start
        // the lock screen.
        assertTrue(waitUntil { AppConfig.isPlaying })
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        assertTrue(waitUntil { shadowOf(ctl.get()).peekNextStartedActivity() != null })
        // Kept in locks so that tearDown destroys this lock screen.
        locks.add(Robolectric.buildActivity(ScreenLockActivity::class.java, shadowOf(ctl.get()).nextStartedActivity).setup())
        return ctl to locks.last().get()
    }

    @Test
    fun lockScreenPlaysMovesOnAndUnlocksToTheExhibit() {
        val (ctl, lock) = lockScreen(0)
        assertEquals("方鼎", text(lock, R.id.tvTitle))
        assertEquals("00:27", text(lock, R.id.tvTotalTime))
        val lrc = lock.findViewById<LrcView>(R.id.lrcView)
        assertTrue(waitUntil { lyric(lrc) == "方鼎，藏于青铜器馆。" })
        // pause, drag, play: progress and lyrics follow the player
        val bar = lock.findViewById<SeekBar>(R.id.seekBarPrg)
        click(lock, R.id.ivPlayCtrl)
        // Pause changes the shared playing flag at once, with no waiting.
        assertFalse(AppConfig.isPlaying)
        shadowOf(bar).onSeekBarChangeListener.onProgressChanged(bar, 14000, true)
        click(lock, R.id.ivPlayCtrl)
        idleFor(1200)
        // The bar reads 15000 rather than 15200, so after a seek it moves in whole seconds.
        assertEquals(15000, bar.progress)
        assertEquals("00:15", text(lock, R.id.tvPlayTime))
        assertEquals("请留意方鼎的纹饰与工艺。", lyric(lrc))
        // volume
        val audio = lock.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val voice = lock.findViewById<SeekBar>(R.id.seekBarVoice)
        // The volume bar's range is the music stream's maximum, and a drag to 3 sets that stream
        // to 3.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), voice.max)
        shadowOf(voice).onSeekBarChangeListener.onProgressChanged(voice, 3, true)
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // next exhibit plays
        click(lock, R.id.ivNext)
        // Next opens exhibit 2 and plays it, showing its 34 s total.
        assertTrue(waitUntil { text(lock, R.id.tvTitle) == "青铜爵" && text(lock, R.id.tvTotalTime) == "00:34" })
        // unlock returns to the (single-task) exhibit screen, now on exhibit 2
        click(lock, R.id.tvUnlock)
        assertTrue(lock.isFinishing)
        val back = shadowOf(lock).nextStartedActivity
        assertEquals(ExhibitActivity::class.java.name, back.component!!.className)
        // The unlock intent goes to the existing controller rather than a new one, and that screen
        // then shows exhibit 2.
        ctl.newIntent(back)
        assertEquals("青铜爵", text(ctl.get(), R.id.tvTitle))
    }

    @Test
    fun lockScreenNextAndPreviousStopAtZero() {
        val first = lockScreen(0).second
        // Exhibit 1 has no previous exhibit, so the tap only shows a toast and the title stays.
        click(first, R.id.ivLast)
        assertEquals(first.getString(R.string.no_exhibit_anymore), toast())
        assertEquals("方鼎", text(first, R.id.tvTitle))
        val last = lockScreen(3).second
        click(last, R.id.ivNext)
        assertEquals(last.getString(R.string.no_exhibit_anymore), toast())
        // Waits a second so that any late switch after the refusal at exhibit 4 would show.
        waitUntil(1000) { false }
        assertEquals("铜钺", text(last, R.id.tvTitle))
        click(last, R.id.ivLast)
        // Previous from exhibit 4 goes to exhibit 3.
        assertTrue(waitUntil { text(last, R.id.tvTitle) == "青铜觚" })
    }
}
