/*
 * Exercises the exhibit search screen as the home screen's search icon opens it, against the local
 * test server. openSearch waits for the recommended tags, search types a key and presses Enter,
 * and shown reads which child of the search ViewAnimator is displayed: 0 before a search, 1 for
 * results and 2 for no data, as the tests show. Search records are checked in memory in
 * AppConfig.eSearchRecord at once, while the copy in the default shared preferences under
 * ESearchRecord is awaited. The scan test builds a camera frame that holds a QR code and hands it
 * to ScanActivity's camera preview callback.
 */
package com.calvonex.smart.anyang.m.jobs

import android.Manifest
import android.app.Activity
import android.content.Context
import android.hardware.Camera
import android.net.ConnectivityManager
import android.preference.PreferenceManager
import android.support.v7.widget.RecyclerView
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewAnimator
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.TestSupport
import com.calvonex.smart.anyang.m.TestSupport.follow
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.ui.act.ExhibitActivity
import com.calvonex.smart.anyang.m.ui.act.ExhibitSearchActivity
import com.calvonex.smart.anyang.m.ui.act.MainActivity
import com.calvonex.zwf.hdscanner.ScanActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.zhy.view.flowlayout.TagFlowLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Exhibit search from the home screen (tags, results, no-data, records) and the QR scan. */
@RunWith(RobolectricTestRunner::class)
class ExhibitSearchTest {

    @Before
    fun setUp() = TestSupport.pointAtLocalServer()

    private fun openSearch(): Activity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.ivSearch).performClick()
        val search = follow(main)
        assertTrue(search is ExhibitSearchActivity)
        // More than one tag child means the recommendations have loaded, so no test acts on a
        // half-built screen.
        assertTrue(waitUntil { search.findViewById<TagFlowLayout>(R.id.tflRecommend).childCount > 1 })
        return search
    }

    private fun search(a: Activity, key: String) {
        val et = a.findViewById<EditText>(R.id.etSearchInput)
        et.setText(key)
        // Only the ACTION_DOWN of Enter is sent; every search in these tests starts from that
        // single event.
        et.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
    }

    private fun shown(a: Activity) = a.findViewById<ViewAnimator>(R.id.vaSearch).displayedChild

    /**
     * Returns an empty string when nothing has been saved; the tests only check whether an exhibit
     * title appears in it.
     */
    private fun storedRecord() = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("ESearchRecord", "")!!

    @Test
    fun searchShowsResultsKeepsRecordsAndClearsThem() {
        val search = openSearch()
        // Clears any records left by earlier tests, which also hides the delete icon. The one
        // exhibit opened below then becomes the only record.
        search.findViewById<View>(R.id.ivDelete).performClick()
        assertEquals(View.GONE, search.findViewById<View>(R.id.ivDelete).visibility)

        search(search, "Jade")
        assertTrue(waitUntil { shown(search) == 1 })
        val rv = search.findViewById<RecyclerView>(R.id.rvSearch)
        assertTrue(waitUntil { rv.childCount >= 4 })
        // The first result's title is kept so the detail screen and the saved record can both be
        // matched to the tapped exhibit.
        val title = rv.getChildAt(0).findViewById<TextView>(R.id.tvName).text.toString()
        rv.getChildAt(0).performClick()
        assertTrue(waitUntil { shadowOf(search).peekNextStartedActivity() != null })
        assertEquals(title, (follow(search) as ExhibitActivity).mExhibit.title)
        // Opening a result records its title in memory at once, while the preference copy is
        // awaited on the next line.
        assertEquals(listOf(title), AppConfig.eSearchRecord.list.map { it.title })
        assertTrue(waitUntil { storedRecord().contains(title) })

        search(search, "zzzz-none")
        assertTrue(waitUntil { shown(search) == 2 })
        assertEquals(search.getString(R.string.no_data), search.findViewById<TextView>(R.id.tvNoData).text.toString())

        // A new search screen shows the saved title as its first record tag. Its delete icon
        // empties the tags, the in-memory list and the stored preference.
        Robolectric.buildActivity(ExhibitSearchActivity::class.java).setup().get().let { again ->
            val records = again.findViewById<TagFlowLayout>(R.id.tflRecord)
            assertEquals(title, (records.getChildAt(0) as TextView).text.toString())
            again.findViewById<View>(R.id.ivDelete).performClick()
            assertEquals(0, records.childCount)
        }
        assertTrue(AppConfig.eSearchRecord.list.isEmpty())
        assertTrue(waitUntil { !storedRecord().contains(title) })
    }

    @Test
    fun emptyKeyShowsHintAndOfflineShowsNetworkMessage() {
        val search = openSearch()
        val hint = search.getString(R.string.hint_search_exhibit)
        search(search, "")
        assertEquals(hint, ShadowToast.getTextOfLatestToast())
        assertEquals(0, shown(search))

        // With no active network info, the search is refused on the device with a network message,
        // and the screen stays on child 0.
        shadowOf(search.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        search(search, "Bronze")
        assertEquals(search.getString(R.string.network_invalid), ShadowToast.getTextOfLatestToast())
        // A predicate that never holds makes waitUntil idle for the full second, giving any late
        // reply time to change the screen before it is checked.
        waitUntil(1000) { false }
        assertEquals(0, shown(search))
    }

    private fun scan(text: String): Activity {
        // Reaches the scanner's private view, and then its camera, by reflection so that a frame
        // can be passed to the camera's preview callback.
        val scanner = ScanActivity.sInstance!!
        val view = ScanActivity::class.java.getDeclaredField("mScannerView").apply { isAccessible = true }.get(scanner)
        val camera = view.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(view) as Camera
        val size = camera.parameters.previewSize
        // The frame has width*height*3/2 bytes. The first width*height bytes get one value and the
        // rest another, and the QR's dark modules are then written as 0.
        val frame = ByteArray(size.width * size.height * 3 / 2) { if (it < size.width * size.height) -1 else -128 }
        val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)
        // Each dark module of the 300x300 code goes to row y+90 and column x+170 of the first
        // plane. The preview must therefore be at least 470 wide and 390 high for the code to fit
        // without wrapping.
        for (y in 0 until 300) for (x in 0 until 300) if (qr[x, y]) frame[(y + 90) * size.width + x + 170] = 0
        shadowOf(camera).invokePreviewCallback(frame)
        return scanner
    }

    @Test
    fun scanAfterPermissionOpensNumberedExhibitOnly() {
        val search = openSearch()
        search.findViewById<View>(R.id.ivScan).performClick()
        // Tapping scan first asks for the camera permission, and the drained list of started
        // activities must not contain ScanActivity before the grant.
        assertEquals(ExhibitSearchActivity.PERMISSION_ACCESS_CAMERA, shadowOf(search).lastRequestedPermission.requestCode)
        assertTrue(generateSequence { shadowOf(search).nextStartedActivity }.none { it.component?.className == ScanActivity::class.java.name })
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED, and the application shadow is
        // granted CAMERA as well.
        search.onRequestPermissionsResult(ExhibitSearchActivity.PERMISSION_ACCESS_CAMERA, arrayOf(Manifest.permission.CAMERA), intArrayOf(0))

        follow(search)
        // A non-numeric code closes the scanner but must not open any exhibit, even after one more
        // second.
        val other = scan("A42")
        assertTrue(waitUntil { other.isFinishing })
        waitUntil(1000) { false }
        assertNull(shadowOf(search).peekNextStartedActivity())

        search.findViewById<View>(R.id.ivScan).performClick()
        follow(search)
        // A numeric code opens the exhibit with that id.
        val scanner = scan("7")
        assertTrue(waitUntil { scanner.isFinishing && shadowOf(search).peekNextStartedActivity() != null })
        assertEquals(7, (follow(search) as ExhibitActivity).mExhibit.id)
    }
}
