package com.calvonex.smart.anyang.m

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.http.RequestApis
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.orhanobut.hawk.Hawk
import io.reactivex.plugins.RxJavaPlugins
import java.io.File
import java.net.Socket
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/** Shared by the tests: the stub server on this machine, waiting on the app's threads, following its screens. */
object TestSupport {
    const val HTTP_PORT = 65510

    /** Starts stubs/server once per JVM unless something already listens on its port. */
    fun startServer() {
        if (portOpen()) return
        synchronized(System.getProperties()) {
            if (portOpen()) return
            val data = File("target/stub-data").apply { mkdirs() }
            val proc = ProcessBuilder("python3", "stubs/server/museum_server.py", "--data-dir", data.path)
                    .redirectErrorStream(true).redirectOutput(File(data, "server.log")).start()
            Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
            val end = System.currentTimeMillis() + 15000
            while (!portOpen() && System.currentTimeMillis() < end) Thread.sleep(100)
        }
    }

    /**
     * Robolectric's native graphics fill their table of JNI classes on the first decode, and two threads
     * doing that at once abort the JVM ("Class not found: java/nio/FloatBuffer"). One decode here, on the
     * test thread, fills it before the app's background threads (Glide, Tiny) decode images.
     */
    fun initNativeGraphics() {
        val file = File.createTempFile("init", ".jpg")
        file.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        BitmapFactory.decodeFile(file.path)
        file.delete()
    }

    private fun portOpen() = try { Socket("127.0.0.1", HTTP_PORT).close(); true } catch (e: Exception) { false }

    /** AppConfig (one object for the whole run) forgets the values its binders cached, as after a restart. */
    fun forgetCachedValues() {
        for (f in AppConfig.javaClass.declaredFields.filter { it.name.endsWith("\$delegate") }) {
            f.isAccessible = true
            val binder = f.get(AppConfig)
            for (c in binder.javaClass.declaredFields.filter { it.name == "field" || it.name == "read" }) {
                c.isAccessible = true
                c.set(binder, if (c.type == java.lang.Boolean.TYPE) false else null)
            }
        }
    }

    /**
     * Points the address settings (Config) at the stub server on this machine. Needs App to have set up Hawk.
     * Each test is a fresh install: Robolectric gives it new preferences, and AppConfig forgets earlier tests' values.
     */
    fun pointAtLocalServer() {
        forgetCachedValues()
        crashes.clear()
        RxJavaPlugins.setErrorHandler { crashes.add(it) }
        startServer()
        Hawk.put("IP", "127.0.0.1")
        Hawk.put("RES_IP", "127.0.0.1")
        Hawk.put("UPDATE_IP", "127.0.0.1:65514")
    }

    /** Runs the main looper until [done] holds (network replies arrive on other threads). */
    fun waitUntil(timeoutMs: Long = 10000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Errors that no subscriber took (RxJava hands them to the plugins' handler): on a device each ends the app. */
    val crashes = mutableListOf<Throwable>()

    /** Runs [block] while the museum server can't be reached: the app's requests go to a closed port. */
    fun <T> serverDown(block: () -> T): T {
        val apis = RetrofitHelper.requestApis
        RetrofitHelper.requestApis = Retrofit.Builder().baseUrl("http://127.0.0.1:9/").addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create()).build().create(RequestApis::class.java)
        try { return block() } finally { RetrofitHelper.requestApis = apis }
    }

    fun idleFor(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)

    /** The next activity started, passing over the system's permission dialogs (EasyPermissions' requests). */
    fun nextScreen(from: Activity): Intent? = generateSequence { shadowOf(from).nextStartedActivity }
            .firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    /** Builds the activity that [from] starts next (waiting for it), as the system would. */
    fun follow(from: Activity): Activity {
        var started: Intent? = null
        waitUntil { started = nextScreen(from); started != null }
        val intent: Intent = started ?: error("${from.javaClass.simpleName} started nothing")
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName((intent.component ?: error("not an activity of the app: $intent")).className) as Class<Activity>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
}
