/*
 * Checks messages three ways. The per-category lists in MessageActivity open a detail page. A push
 * sent through the local server's admin calls reaches a running PushService, and MainActivity
 * shows it as a MessageDialog. The raw push socket protocol runs against a ServerSocket the test
 * owns. RxBus carries PushEvent and SurveyEvent to MainActivity, so events posted while it is
 * subscribed show dialogs on it. Tests that change AppConfig.deviceNo or subscribe to the bus undo
 * that at the end, because both are shared state.
 */
package com.calvonex.smart.anyang.m.jobs

import android.content.Intent
import android.support.design.widget.TabLayout
import android.support.v4.app.DialogFragment
import android.support.v4.app.FragmentActivity
import android.support.v4.content.LocalBroadcastManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.TestSupport
import com.calvonex.smart.anyang.m.TestSupport.follow
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.bean.PushEvent
import com.calvonex.smart.anyang.m.bean.SurveyEvent
import com.calvonex.smart.anyang.m.service.PushService
import com.calvonex.smart.anyang.m.ui.act.MainActivity
import com.calvonex.smart.anyang.m.ui.act.MessageActivity
import com.calvonex.smart.anyang.m.ui.act.MessageDetailActivity
import com.calvonex.smart.anyang.m.ui.act.SurveyActivity
import com.calvonex.smart.anyang.m.util.RxBus
import java.net.ServerSocket
import java.net.URL
import java.util.Collections
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Messages per category and their page; a push from the push server shows the message; the survey tip. */
@RunWith(RobolectricTestRunner::class)
class MessagePushTest {

    @Before
    fun setUp() = TestSupport.pointAtLocalServer()

    /**
     * Reads a control endpoint of the local server, used here to see which devices are connected
     * and to make the server push.
     */
    private fun admin(call: String) = URL("http://127.0.0.1:${TestSupport.HTTP_PORT}/admin/$call").readText()

    /**
     * Returns null when no fragment has the tag.
     */
    private fun dialog(a: FragmentActivity, tag: String) = a.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?

    @Test
    fun messagesPerCategoryOpenTheirPage() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tvMsg).performClick()
        val messages = follow(main) as MessageActivity
        // Each entry is a lookup lambda, not a view: a fragment has no view until its tab is
        // shown, so the lookup is repeated on every poll.
        val lists = messages.fragments.map { f -> { f.view?.findViewById<RecyclerView>(R.id.rvMessage) } }
        // Waits for more than one row because the row clicked below is the second one.
        assertTrue(waitUntil { (lists[0]()?.childCount ?: 0) > 1 })
        messages.findViewById<TabLayout>(R.id.tlMessage).getTabAt(2)!!.select()
        assertTrue(waitUntil { (lists[2]()?.childCount ?: 0) > 1 })
        val item = lists[2]()!!.getChildAt(1)
        val title = item.findViewById<TextView>(R.id.tvTitle).text.toString()
        // The time row is a label, then a start date and an end date joined by a double dash.
        assertTrue(item.findViewById<TextView>(R.id.tvTime).text.matches(Regex(".+：\\d{4}-\\d\\d-\\d\\d——\\d{4}-\\d\\d-\\d\\d")))

        item.performClick()
        val detail = follow(messages) as MessageDetailActivity
        assertEquals(title, detail.message.title)
        // Messages listed under the third tab carry type 3.
        assertEquals(3, detail.message.type)
        assertEquals(detail.message.url, shadowOf(detail.mWebView).lastLoadedUrl)
    }

    @Test
    fun pushFromServerShowsMessageDialogAndSurveyEventShowsSurvey() {
        val deviceNo = AppConfig.deviceNo
        // A number unique to this run, so the push server can tell this device apart from others.
        AppConfig.deviceNo = "AND" + System.nanoTime() % 10000000000L
        val ctl = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = ctl.get()
        val started = shadowOf(main).allStartedServices.first { it.component!!.className == PushService::class.java.name }
        // The service is built from the intent MainActivity started, so it keeps that intent's
        // extras.
        val service = Robolectric.buildService(PushService::class.java, started).create().startCommand(0, 1)
        try {
            // The device appears in the server's state only once the service has connected, so a
            // push sent earlier would find no one.
            assertTrue(waitUntil { admin("state").contains("\"${AppConfig.deviceNo}\"") })
            assertTrue(admin("push?msg_id=4&deviceno=${AppConfig.deviceNo}").contains("\"pushed\""))
            assertTrue(waitUntil { dialog(main, "MessageDialog")?.dialog?.isShowing == true })
            val shown = dialog(main, "MessageDialog")!!.dialog!!
            assertEquals("活动", shown.findViewById<TextView>(R.id.tvType).text.toString())
            assertTrue(shown.findViewById<TextView>(R.id.tvTitle).text.isNotEmpty())
            shown.findViewById<View>(R.id.btnSure).performClick()
            val detail = follow(main) as MessageDetailActivity
            // The detail opened from the dialog is the pushed message, id 4.
            assertEquals(4, detail.message.id)
            assertEquals(shown.findViewById<TextView>(R.id.tvTitle).text.toString(), detail.message.title)
        } finally {
            // Destroying the service and restoring the number keep this connection and this number
            // from reaching later tests.
            service.destroy()
            AppConfig.deviceNo = deviceNo
        }

        // paused and resumed without stopping (a dialog-style screen on top): still one listener
        ctl.pause().resume()
        waitUntil(300) { false }
        RxBus.post(SurveyEvent())
        assertTrue(waitUntil { dialog(main, "SurveyDialog")?.dialog?.isShowing == true })
        // Exactly one SurveyDialog fragment; a second bus listener added on resume would show two.
        assertEquals(1, main.supportFragmentManager.fragments.count { it.tag == "SurveyDialog" })
        dialog(main, "SurveyDialog")!!.dialog!!.findViewById<View>(R.id.btnSure).performClick()
        val survey = follow(main) as SurveyActivity
        assertTrue(survey.intent.getStringExtra("Url")!!.contains("m=interactive&a=papers"))
    }

    /**
     * Counts live threads whose class is a nested PushThread, so the test can see a connection's
     * thread end.
     */
    private fun pushThreads() = Thread.getAllStackTraces().keys.count { it.javaClass.name.endsWith("\$PushThread") }

    @Test
    fun severalPushObjectsInOneReadAreAllHandled() {
        // Synchronized because the service posts events from its own thread while the test reads
        // the list.
        val events = Collections.synchronizedList(ArrayList<PushEvent>())
        val sub = RxBus.mBus.ofType(PushEvent::class.java).subscribe { events.add(it) }
        // without its extras the service only says so, and stops cleanly
        Robolectric.buildService(PushService::class.java, Intent()).create().startCommand(0, 1).destroy()
        assertEquals("请传入设备号及推送服务器IP", ShadowToast.getTextOfLatestToast())

        // The thread count before this test opens any connection.
        val threads = pushThreads()
        ServerSocket(0).use { server ->
            server.soTimeout = 10000
            // The extras point the service at the test's own socket instead of the push server.
            val service = Robolectric.buildService(PushService::class.java, Intent()
                    .putExtra("com.calvonex.zwf.hdpush.DEVICE_NO", "AND0000000077")
                    .putExtra("com.calvonex.zwf.hdpush.SERVER_IP", "127.0.0.1")
                    .putExtra("com.calvonex.zwf.hdpush.SERVER_PORT", server.localPort.toString())).create().startCommand(0, 1)
            server.accept().use { s ->
                s.soTimeout = 10000
                val obj = { type: String, content: String -> """{"type":"$type","client_id":"c1","send_type":"1","send_content":"$content"}""" }
                // Three objects in one write with no separator, encoded as gb2312; the service has
                // to split them itself.
                s.getOutputStream().write((obj("heart", "") + obj("send_msg", "2") + obj("send_msg", "5")).toByteArray(charset("gb2312")))
                val reader = s.getInputStream().bufferedReader()
                // The first line the service writes back is on_line.
                assertEquals("on_line", reader.readLine())
                assertTrue(waitUntil { events.size >= 2 })
                // Only the two send_msg objects become events, each built from send_type and
                // send_content; the heart object yields none.
                assertEquals(listOf(PushEvent("1", "2"), PushEvent("1", "5")), events.toList())
                // started again: the new connection replaces the old one, which is closed
                service.startCommand(0, 2)
                server.accept().close()
                // The old connection is closed, so its reader sees end of stream.
                assertEquals(-1, reader.read())
            }
            // the server closed the new connection at once: its thread ends too
            assertTrue(waitUntil { pushThreads() <= threads })

            // a new port from within the app; destroyed, the service closes that connection
            ServerSocket(0).use { other ->
                other.soTimeout = 10000
                // sendBroadcastSync delivers the new port before returning, so the service is
                // already connecting when accept runs below.
                LocalBroadcastManager.getInstance(service.get()).sendBroadcastSync(Intent("com.calvonex.zwf.hdpush.CHANGE_SERVER_PORT")
                        .putExtra("com.calvonex.zwf.hdpush.SERVER_PORT", other.localPort.toString()))
                other.accept().use { s ->
                    s.soTimeout = 10000
                    service.destroy()
                    // Destroying the service closes this socket, so the peer reads end of stream.
                    assertEquals(-1, s.getInputStream().read())
                }
            }
        }
        // The bus subscription is disposed so that later tests don't collect into this list.
        sub.dispose()
    }
}
