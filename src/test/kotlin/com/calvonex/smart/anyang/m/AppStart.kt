/*
 * Drives the app as a user would under Robolectric. It builds the manifest's launcher activity,
 * follows each activity it starts, taps the language screen's tvLangCh view and waits for the next
 * screen to show text. It saves every screen as a PNG and prints that screen's visible texts.
 * Native graphics are initialised and the local server addresses set before any activity exists.
 */
package com.calvonex.smart.anyang.m

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calvonex.smart.anyang.m.TestSupport.follow
import com.calvonex.smart.anyang.m.TestSupport.waitUntil
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app as a user starts it, from the manifest's launcher activity through the
 * language choice to the home screen, saving a screenshot of each screen in target/screens.
 * Run with `mvn -B test -Dtest=AppStart` (the README's start command); not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        TestSupport.initNativeGraphics()
        TestSupport.pointAtLocalServer()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(launch.component!!.className) as Class<Activity>
        val launcher = Robolectric.buildActivity(cls, launch).setup().get()
        show(launcher)
        // Advances the main looper's clock by 1.1 s, so messages the launcher posted with up to
        // that much delay run.
        TestSupport.idleFor(1100)
        val language = follow(launcher)
        // The condition never holds, so this always idles the looper for the full 3 s and lets
        // background work land before the screenshot.
        waitUntil(3000) { false }
        show(language)
        language.findViewById<View>(R.id.tvLangCh).performClick()
        val main = follow(language)
        waitUntil(15000) { texts(main.window.decorView).any { it.isNotBlank() } }
        waitUntil(3000) { false }
        show(main)
    }

    private fun show(activity: Activity) {
        val root = activity.window.decorView
        val dir = File("target/screens").apply { mkdirs() }
        val file = File(dir, activity.javaClass.simpleName + ".png")
        // createBitmap rejects a zero width or height, which a view that is not yet laid out has.
        val bmp = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The file is named by class, so a second show of the same activity overwrites its file.
        println("== ${activity.javaClass.simpleName} (${file.path}): " + texts(root).filter { it.isNotBlank() }.joinToString(" | "))
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
