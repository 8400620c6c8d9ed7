/*
 * Covers the feedback screen: a picture chosen through the system picker, validation of content
 * and phone, and submission to the stub server. Each outcome is checked through the toast, the
 * completed view and the feedback rows the server has stored. pickPicture and serverState are
 * internal top-level helpers, so other tests in the module can call them. setUp prepares native
 * graphics, the server address and the language before it builds the activity.
 */
package com.calvonex.smart.anyang.m.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewAnimator
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.TestSupport
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.ui.act.FeedbackActivity
import com.calvonex.smart.anyang.m.ui.act.FetchPictureActivity
import java.io.File
import java.net.URL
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/** Taps the picture view and answers the system picker with a photo (or a file that is no image) under Pictures, named as the file provider names it. */
internal fun pickPicture(activity: FetchPictureActivity, tap: Int, image: Boolean = true) {
    // Grants every permission the activity lists, so the tap leads straight to the picker instead
    // of a permission request.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*activity.perms)
    activity.findViewById<View>(tap).performClick()
    // The tap must have started an activity for result, and the assert below confirms it is a
    // pick.
    val pick = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_PICK, pick.intent.action)
    // The nanoTime suffix gives each call its own file, so two picks in one test do not overwrite
    // each other.
    val file = File(Environment.getExternalStorageDirectory(), "Pictures/p${System.nanoTime()}.jpg")
    file.parentFile!!.mkdirs()
    // With image false the file holds plain text, which native decoding cannot read.
    if (!image) file.writeText("no image")
    else file.outputStream().use { Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    // The URI is built by hand in the file provider's form, pointing at the file just written
    // under Pictures.
    val uri = Uri.parse("content://com.calvonex.smart.anyang.m.fileprovider/pictures/${file.name}")
    // Answers the pick with RESULT_OK and the URI as data, as the system would after a selection.
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** The server's stored state (the stub server's admin hook). */
internal fun serverState(): JSONObject = JSONObject(URL("http://127.0.0.1:${TestSupport.HTTP_PORT}/admin/state").readText()).getJSONObject("data")

/** Feedback text, phone and an optional picture reach the server; the completed view follows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "zh-rCN")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes images for real, so a file that is no image fails to compress
class FeedbackTest {

    private lateinit var act: FeedbackActivity

    @Before
    fun setUp() {
        // Native graphics must be ready before the activity compresses any picked image.
        TestSupport.initNativeGraphics()
        TestSupport.pointAtLocalServer()
        // Set before the activity is built, together with the zh-rCN qualifier on the class.
        AppConfig.defaultLanguage = "CHINESE"
        act = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
    }

    private fun submit(content: String, phone: String) {
        act.findViewById<EditText>(R.id.etContent).setText(content)
        act.findViewById<EditText>(R.id.etPhone).setText(phone)
        act.findViewById<View>(R.id.btnSubmit).performClick()
    }

    // Returns the stored row whose msg equals the text, or null. Each test adds nanoTime to its
    // text, so rows from earlier runs cannot match.
    private fun stored(msg: String) = serverState().getJSONArray("feedback").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.firstOrNull { it.getString("msg") == msg } }

    // Child 1 of the feedback animator is the completed view.
    private fun completed() = act.findViewById<ViewAnimator>(R.id.vaFeedback).displayedChild == 1

    @Test
    fun feedbackWithPictureIsStoredAndCompletes() {
        // This pick fails, so the imgPath checked below can only come from the second pick.
        pickPicture(act, R.id.ivAddImg, image = false) // can't be compressed: nothing to show or upload
        pickPicture(act, R.id.ivAddImg)
        // imgPath is filled asynchronously once the second picture has been processed.
        assertTrue(waitUntil { act.imgPath.isNotEmpty() })
        val msg = "讲解很清楚，希望增加休息座椅 ${System.nanoTime()}"
        // A ten-digit phone is rejected with the correct-phone hint, and the screen does not
        // complete.
        submit(msg, "1380013800")
        assertEquals(act.getString(R.string.hint_input_correct_phone), ShadowToast.getTextOfLatestToast())
        submit(msg, "13800138000")
        assertTrue(waitUntil { completed() })
        assertEquals(act.getString(R.string.tip_on_completed_feedback), act.findViewById<TextView>(R.id.tvComplete).text.toString())
        val row = stored(msg)!!
        assertEquals("13800138000", row.getString("mobile"))
        // The image value the server stored must equal the screen's imgPath.
        assertEquals(act.imgPath, row.getString("img"))
    }

    @Test
    fun lengthAndPhoneRules() {
        // With both fields empty the feedback hint wins, so content is checked before the phone.
        submit("", "")
        assertEquals(act.getString(R.string.hint_feedback), ShadowToast.getTextOfLatestToast())
        submit("意见", "")
        assertEquals(act.getString(R.string.hint_phone), ShadowToast.getTextOfLatestToast())
        // the field keeps at most 200 characters, which the server accepts
        val long = "长" + System.nanoTime() + "字".repeat(200)
        submit(long, "13800138000")
        assertTrue(waitUntil { completed() })
        // Only the first 200 characters reach the server.
        assertTrue(stored(long.take(200)) != null)
    }
}
