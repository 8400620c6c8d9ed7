/*
 * Covers positioning from raw signals to the screen. HDNumService turns ranged beacons or Wi-Fi
 * scans into numbers announced through NumManager. NoUtil ranks beacons by mean signal and decodes
 * Wi-Fi SSIDs. LocationService uploads beacon lists over TCP and posts its replies on EventBus as
 * ReceiveLocationEvent, and GuideActivity moves its marker from those. BleNoService announces
 * numbers on RxBus and reports positions to the local server. Services are built by hand from the
 * intents the app started, and the tests destroy the services they build.
 */
package com.calvonex.smart.anyang.m.jobs

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import com.calvonex.frame.numreceiver.HDNumService
import com.calvonex.frame.numreceiver.comparator.ComparatorBeacon
import com.calvonex.frame.numreceiver.listener.NumManager
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.TestSupport
import com.calvonex.smart.anyang.m.TestSupport.follow
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.bean.AutoNoEvent
import com.calvonex.smart.anyang.m.bean.AutoNoTestEvent
import com.calvonex.smart.anyang.m.continuous.Config
import com.calvonex.smart.anyang.m.continuous.tcp.LocationService
import com.calvonex.smart.anyang.m.continuous.tcp.bean.ReceiveLocationEvent
import com.calvonex.smart.anyang.m.continuous.tcp.bean.UpdateBean
import com.calvonex.smart.anyang.m.service.BleNoService
import com.calvonex.smart.anyang.m.ui.act.GuideActivity
import com.calvonex.smart.anyang.m.ui.act.MainActivity
import com.calvonex.smart.anyang.m.util.RxBus
import com.calvonex.zwf.autonolibrary.util.NoUtil
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.Collections
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESKeySpec
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.Region
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import com.calvonex.zwf.autonolibrary.beacon.Beacon as Ble

/** Beacons and Wi-Fi into numbers, beacon lists over TCP into the location marker, BleNoService's numbers. */
@RunWith(RobolectricTestRunner::class)
class PositioningTest {
    /**
     * A getter, so each use asks Robolectric for the current application instead of caching one.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestSupport.pointAtLocalServer()
        // Reports BLE support so that code checking for it takes the scanning path.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
    }

    /** Builds the service the app last asked to start, as the system would. */
    private fun <T : Service> started(cls: Class<T>): ServiceController<T> {
        var i = shadowOf(app).nextStartedService
        // Consumes queued start intents of other classes until it finds the first one for cls; if
        // none is found the next line fails with the class name.
        while (i != null && i.component?.className != cls.name) i = shadowOf(app).nextStartedService
        return Robolectric.buildService(cls, i ?: error("${cls.simpleName} not started")).create().startCommand(0, 1)
    }

    /**
     * Beacons differ only in id2; id1 is fixed, id3 is 1, and txPower defaults to -59.
     */
    private fun beacon(id2: Int, rssi: Int, txPower: Int = -59) = Beacon.Builder().setId1("fda50693-a4e2-4fb1-afcf-c6eb07647825")
            .setId2("$id2").setId3("1").setRssi(rssi).setTxPower(txPower).build()

    /** One ranging as AltBeacon reports it to the service's RangeNotifier. */
    private fun range(hd: HDNumService, vararg b: Beacon) =
            hd.beaconManager.rangingNotifiers.forEach { it.didRangeBeaconsInRegion(b.toList(), Region("UniqueId", null, null, null)) }

    /**
     * Repeats ranging rounds for up to 30 s, giving each round 400 ms for done to hold; returns
     * whether it ever did.
     */
    private fun rangeUntil(hd: HDNumService, vararg b: Beacon, done: () -> Boolean) =
            waitUntil(30000) { range(hd, *b); waitUntil(400) { done() } }

    private fun state() = JSONObject(URL("http://127.0.0.1:${TestSupport.HTTP_PORT}/admin/state").readText()).getJSONObject("data")

    /**
     * Registers a NumManager listener that appends each announced number; it is never
     * unregistered.
     */
    private fun numbers(): MutableList<Int> = mutableListOf<Int>().also { got ->
        NumManager.registerNumChangeListener(object : NumManager.OnNumChangeListener {
            override fun onNumChange(num: Int) { got.add(num) }
            override fun onBeaconListChange(beacons: List<Beacon>?) {}
        })
    }

    /** An SSID as the Wi-Fi number protocol makes it: "HD" + Base64 (pad dropped) of the DES-encrypted number. */
    private fun scan(num: Int?, bssid: String, level: Int) = ScanResult().apply {
        val c = Cipher.getInstance("DES/ECB/PKCS5Padding")
        // The DES key is the last 8 characters of the BSSID with colons removed, so the same
        // number under another BSSID does not decode.
        c.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(DESKeySpec(bssid.replace(":", "").takeLast(8).toByteArray())))
        // A null num gives a plain network name without the HD prefix.
        SSID = if (num == null) "Museum" else "HD" + java.util.Base64.getEncoder().encodeToString(c.doFinal("$num".toByteArray())).removeSuffix("=")
        BSSID = bssid
        this.level = level
    }

    @Test
    fun guideUploadsBeaconsAndMovesLocationMarker() {
        val terminal = "guide" + System.nanoTime()
        // A unique ANDROID_ID names this run's terminal in the server's state.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, terminal)
        // the system's side of GuideActivity's bindService
        val locCtl = Robolectric.buildService(LocationService::class.java).create()
        // bindService calls for LocationService get this binder as if the system had bound it.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationService::class.java),
                locCtl.get().onBind(Intent().putExtra("ip", Config.ip)))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.tvGuide).performClick()
        val guideCtl = Robolectric.buildActivity(GuideActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val guide = guideCtl.get()
        // The markers are the exhibit positions loaded for the map.
        assertTrue(waitUntil { guide.markers.isNotEmpty() })
        guide.findViewById<View>(R.id.ivMyLoc).performClick()
        // Before any position exists, the my-location button only shows a toast.
        assertEquals(guide.getString(R.string.no_location), ShadowToast.getTextOfLatestToast())

        val hdCtl = started(HDNumService::class.java)
        val hd = hdCtl.get()
        // -90 is under the rssi threshold; the first location only brings the map info
        assertTrue(rangeUntil(hd, beacon(101, -60), beacon(102, -62), beacon(999, -90)) { guide.mLocationMarker != null })
        TestSupport.idleFor(100)
        // The position the server recorded for this terminal.
        val fix = state().getJSONObject("terminals").getJSONObject(terminal)
        val scale = guide.mTileView!!.scale
        val marker = guide.mLocationMarker!!
        assertEquals(2, fix.getInt("floor"))
        // The marker's centre must sit within 2 pixels of the server's x scaled by the tile view.
        assertEquals((fix.getInt("x") * scale).toDouble(), marker.left + marker.width / 2.0, 2.0)
        assertEquals(2, guide.mCurrentLocation!!.floor)

        // walking to the exhibit of beacon 201: the marker is animated there through the cached positions
        val to = guide.markers.first { it.blueteeth == 201 }
        // Each round idles 200 ms so the marker animation runs; done compares the marker's centre
        // plus its translation with the exhibit's scaled position.
        assertTrue(rangeUntil(hd, beacon(201, -58)) {
            TestSupport.idleFor(200)
            Math.abs(marker.left + marker.width / 2f + marker.translationX - to.axis_x * scale) < 2 &&
                    Math.abs(marker.top + marker.height / 2f + marker.translationY - to.axis_y * scale) < 2
        })
        val last = state().getJSONObject("terminals").getJSONObject(terminal)
        // The last upload lands on the exhibit's own coordinates.
        assertEquals(to.axis_x.toInt(), last.getInt("x"))
        assertEquals(to.axis_y.toInt(), last.getInt("y"))
        // nothing of this guide may keep uploading into later tests
        guideCtl.destroy()
        hdCtl.destroy()
        locCtl.destroy()
    }

    @Test
    fun beaconWindowsScoreRanksAndReplayRulesFilter() {
        // the nearest beacon first, whichever way round they come, also when its signal is the weaker (lower power)
        val calculator = Beacon.getDistanceCalculator()
        // Distance is 10^((txPower - rssi)/20): near gives 10^0.25 ≈ 1.78 and far gives 10^0.75 ≈
        // 5.62, so near sorts first although its rssi is lower.
        Beacon.setDistanceCalculator { txPower, rssi -> Math.pow(10.0, (txPower - rssi) / 20.0) }
        val near = beacon(1, -70, -65)
        val far = beacon(2, -60, -45)
        for (order in listOf(listOf(near, far), listOf(far, near))) assertEquals(listOf(near, far), order.sortedWith(ComparatorBeacon()))
        // The global calculator is restored so that later beacons use the default.
        Beacon.setDistanceCalculator(calculator)

        val got = numbers()
        // The second argument is the replay type, 2 here.
        HDNumService.startService(app, 1, 2)
        val ctl = started(HDNumService::class.java)
        val hd = ctl.get()
        // Runs n ranging rounds, then idles the main looper so the window's number is announced.
        fun window(n: Int, ranking: (Int) -> Array<Beacon>) {
            for (k in 0 until n) range(hd, *ranking(k))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // first window: 8 rangings; 5 nearest six times: 5 scores 30, 7 scores 26
        window(8) { if (it < 6) arrayOf(beacon(5, -60), beacon(7, -70)) else arrayOf(beacon(7, -60), beacon(5, -70)) }
        // next windows: 9 rangings; 4 is never nearest but always second: 27 beats 20 and 16
        window(9) { if (it < 5) arrayOf(beacon(3, -60), beacon(4, -65)) else arrayOf(beacon(8, -60), beacon(4, -65)) }
        // The scores above fit 4 points per ranging as nearest and 3 as second: 6×4+2×3=30 for 5,
        // 2×4+6×3=26 for 7, and 9×3=27 for 4 against 5×4=20 for 3 and 4×4=16 for 8.
        assertEquals(listOf(5, 4), got)
        // replay type 2: a number equal to either of the last two is dropped
        for (n in listOf(5, 4, 9, 5)) window(9) { arrayOf(beacon(n, -60)) }
        assertEquals(listOf(5, 4, 9, 5), got)
        ctl.destroy()

        got.clear()
        HDNumService.startService(app, 1, 1)
        val ctl1 = started(HDNumService::class.java)
        // replay type 1: 0 and a repeat of the last number are dropped
        for ((i, n) in listOf(0, 6, 6, 7, 6).withIndex()) {
            for (k in 0 until if (i == 0) 8 else 9) range(ctl1.get(), beacon(n, -60))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // 0 is dropped, the second 6 repeats the last number and is dropped, 7 passes, and 6
        // passes again after 7.
        assertEquals(listOf(6, 7, 6), got)
        ctl1.destroy()
    }

    @Test
    fun noUtilOrdersByMeanSignalAndWifiNumbersDecode() {
        val no = NoUtil.getInstance()
        for ((major, rssi) in listOf(1 to -60, 2 to -65, 3 to -72, 1 to -80, 3 to -70)) no.addBeacon(Ble(major, rssi))
        // Mean signal: 1 is (-60 + -80)/2 = -70, 2 is -65 and 3 is (-72 + -70)/2 = -71, so the
        // strongest mean comes first.
        assertEquals(listOf(2, 1, 3), no.getBestBleNums())
        // Taking the best numbers clears the collected beacons, so a second call is empty.
        assertEquals(emptyList<Int>(), no.getBestBleNums())
        for ((major, rssi) in listOf(6 to -66, 4 to -60, 4 to -71)) no.addBeacon(Ble(major, rssi))
        val best = no.getBestBeacons()
        assertEquals(listOf(4, 6), best.map { it.major })
        // 4 averages -65.5 and comes back as -65, which puts it ahead of 6 at -66.
        assertEquals(-65, best[0].rssi)

        val a = "aa:bb:cc:dd:ee:01"
        val b = "aa:bb:cc:dd:ee:02"
        assertEquals(1203, no.scanResultToNum(scan(1203, a, -60)))
        // The wrong BSSID means the wrong key, so the number decodes to 0.
        assertEquals(0, no.scanResultToNum(scan(1203, a, -60).apply { BSSID = b }))
        // An SSID of bare HD also gives 0.
        assertEquals(0, no.scanResultToNum(scan(null, a, -60).apply { SSID = "HD" }))
        for (s in listOf(scan(1203, a, -60), scan(2201, b, -62), scan(1203, a, -70), scan(null, a, -40))) no.addScanResult(s)
        // The non-HD network at -40 counts as 0 and comes first; 1203's two readings average -65,
        // so 2201 at -62 comes before it.
        assertEquals(listOf(0, 2201, 1203), no.getBestWifiNums())

        // HDNumService in Wi-Fi mode: the strongest "HD" network above -70 dBm, replay type 1
        val got = numbers()
        HDNumService.startService(app, 2, 1)
        val ctl = started(HDNumService::class.java)
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        for (results in listOf(listOf(scan(null, a, -40), scan(301, a, -65), scan(302, b, -60)), listOf(scan(302, b, -60)),
                listOf(scan(301, a, -75)), listOf(scan(301, a, -69), scan(302, b, -72)))) {
            // the shadow radio rescans at once while it has results: one delivery, then no more results
            wifi.setScanResults(results.toMutableList())
            // runOneTask delivers this one broadcast; emptying the results afterwards stops the
            // shadow's immediate rescans.
            app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            shadowOf(Looper.getMainLooper()).runOneTask()
            wifi.setScanResults(emptyList())
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Rounds give 302 as the strongest, then 302 again (a repeat, dropped), then nothing (301
        // at -75 is below -70), then 301 at -69 ahead of 302 at -72.
        assertEquals(listOf(302, 301), got)
        ctl.destroy()
    }

    @Test
    fun locationRepliesAreReadWholeAndLostConnectionsReopen() {
        val got = Collections.synchronizedList(mutableListOf<ReceiveLocationEvent>())
        // An anonymous subscriber for EventBus, registered only for this test and unregistered at
        // its end.
        val listener = object { @Subscribe fun on(e: ReceiveLocationEvent) { got.add(e) } }
        EventBus.getDefault().register(listener)
        // a positioning server of the test's own, on another loopback address
        ServerSocket(50006, 5, InetAddress.getByName("127.0.0.2")).use { server ->
            server.soTimeout = 10000
            val ctl = Robolectric.buildService(LocationService::class.java).create()
            val loc = ctl.get()
            // The bind hands the service the address it connects to; the test's socket listens
            // there on port 50006.
            loc.onBind(Intent().putExtra("ip", "127.0.0.2"))
            val first = server.accept().apply { soTimeout = 10000 }
            val reply = { x: Int -> """{"type":"2","mapId":1,"locX":$x,"locY":5}""" }
            // one reply split over two reads, then two replies in one read
            first.getOutputStream().write(reply(10).take(20).toByteArray())
            // The pause lets the first 20 characters arrive as a read of their own.
            Thread.sleep(200)
            first.getOutputStream().write((reply(10).drop(20) + reply(20) + reply(30)).toByteArray())
            assertTrue(waitUntil { got.size >= 3 })
            // The split reply was joined and the batched replies separated, all in order.
            assertEquals(listOf(10.0, 20.0, 30.0), got.map { it.bean.locX })

            // a new address (the same here) closes the old connection
            loc.modifyIP("127.0.0.2")
            val second = server.accept()
            // Changing the address closes the old connection, so its peer reads end of stream.
            assertEquals(-1, first.getInputStream().read())
            // the server replies and closes the connection: an upload opens a new one
            second.getOutputStream().write(reply(40).toByteArray())
            // The server closes the connection right after replying, so the service holds a dead
            // socket.
            second.close()
            // A short accept timeout lets each of up to 30 uploads try to bring a new connection.
            server.soTimeout = 300
            val third = (1..30).asSequence().mapNotNull {
                loc.sendBleList(listOf(beacon(101, -60)))
                try { server.accept() } catch (e: SocketTimeoutException) { null }
            }.first().apply { soTimeout = 10000 }
            // destroyed: the connection ends after any uploads
            ctl.destroy()
            // Every line written on the new connection starts with the uploaded pair before the
            // stream ends on destroy.
            assertTrue(third.getInputStream().bufferedReader().readLines().all { it.startsWith("101,-60;") })
        }
        EventBus.getDefault().unregister(listener)
    }

    @Test
    fun upLoadLineListsMinorRssiPairsThenTerminal() {
        val pairs = listOf(UpdateBean.UpdateBleBean(101, -60), UpdateBean.UpdateBleBean(102, -71))
        // Each minor,rssi pair is followed by a semicolon, and the terminal comes last.
        assertEquals("101,-60;102,-71;T1", UpdateBean(pairs, "T1").transform())
    }

    @Test
    fun bleNoServiceAnnouncesStrongestNumberAndUploadsPosition() {
        // A unique device number, so the server's positions table holds this run's entry alone.
        AppConfig.deviceNo = "AND" + System.nanoTime() % 10000000000
        // Setting up MainActivity starts BleNoService, which started() builds below.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val announced = mutableListOf<Int>()
        var ticks = 0
        val subs = listOf(RxBus.mBus.ofType(AutoNoEvent::class.java).subscribe { announced.add(it.autoNo) },
                RxBus.mBus.ofType(AutoNoTestEvent::class.java).subscribe { ticks++ })
        val ctl = started(BleNoService::class.java)
        // The LE scan callback the service registered with the adapter.
        val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter()).singleLeScanCallback
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF")
        // Only the major, written high byte first, and the rssi change between calls.
        fun advertise(major: Int, rssi: Int) = scanner.onLeScan(device, rssi, byteArrayOf(2, 1, 6, 26, -1, 0x4C, 0, 2, 0x15) +
                ByteArray(16) { 0x11 } + byteArrayOf((major shr 8).toByte(), major.toByte(), 0, 1, -59))
        // 10001 is too high a number; 104's -90 reading is under the threshold, leaving it the best mean
        for ((major, rssi) in listOf(10001 to -40, 201 to -60, 201 to -63, 104 to -61, 104 to -90)) advertise(major, rssi)
        // 201 averages (-60 + -63)/2 = -61.5, while 104 keeps only its -61 reading, so 104 has the
        // best mean.
        assertTrue(waitUntil(6000) { announced.isNotEmpty() })
        val pos = { state().getJSONObject("positions").optJSONObject(AppConfig.deviceNo) }
        assertTrue(waitUntil { pos()?.optInt("auto_num") == 104 })
        // The server stores floor 2 for number 104.
        assertEquals(2, pos()!!.getInt("floor"))

        advertise(104, -60)
        // Advertising 104 again while two AutoNoTestEvent ticks pass keeps it current before the
        // switch.
        assertTrue(waitUntil(8000) { ticks >= 2 })
        advertise(301, -60)
        assertTrue(waitUntil(8000) { announced.size >= 2 })
        // 104 is not announced twice; the next announcement is 301.
        assertEquals(listOf(104, 301), announced)
        assertTrue(waitUntil { pos()?.optInt("auto_num") == 301 })
        // Number 301 moves the stored floor to 3.
        assertEquals(3, pos()!!.getInt("floor"))
        ctl.destroy()
        // The bus subscriptions are disposed so that later tests don't collect into these lists.
        subs.forEach { it.dispose() }
    }
}
