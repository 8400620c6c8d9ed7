// Stand-in for Tiny: scales images down (long side at most 1280 px) and writes JPEG files, off the main thread, calling back on it.
package com.zxy.tiny

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import com.zxy.tiny.callback.BitmapCallback
import com.zxy.tiny.callback.FileCallback
import java.io.File

class Tiny private constructor() {

    open class BitmapCompressOptions

    class FileCompressOptions : BitmapCompressOptions() {
        @JvmField
        var quality = 76
    }

    fun source(bitmap: Bitmap) = Source { fit(bitmap) }

    fun source(path: String) = Source {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })?.let { fit(it) }
    }

    class Source internal constructor(private val load: () -> Bitmap?) {
        fun asBitmap() = BitmapJob(load)
        fun asFile() = FileJob(load)
    }

    class BitmapJob internal constructor(private val load: () -> Bitmap?) {
        /**
         * The options are ignored here, so a bitmap job always fits the long side to 1280 px. Tiny
         * applies the width, height and config of the BitmapCompressOptions it is given.
         */
        fun withOptions(options: BitmapCompressOptions) = this

        fun compress(callback: BitmapCallback) = async(load) { callback.callback(it != null, it) }
    }

    class FileJob internal constructor(private val load: () -> Bitmap?) {
        private var options = FileCompressOptions()

        fun withOptions(options: FileCompressOptions) = apply { this.options = options }

        fun compress(callback: FileCallback) = async({
            load()?.let { bitmap ->
                val out = File.createTempFile("tiny", ".jpg")
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, options.quality, it) }
                out.absolutePath
            }
        }) { callback.callback(it != null, it) }
    }

    companion object {
        private const val MAX_SIDE = 1280
        private val instance = Tiny()

        @JvmStatic
        fun getInstance() = instance

        private fun fit(bitmap: Bitmap): Bitmap {
            val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
            if (scale >= 1) return bitmap
            return Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1),
                    (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        }

        private fun <R> async(work: () -> R?, done: (R?) -> Unit) {
            val main = Handler(Looper.getMainLooper())
            Thread {
                val result = try { work() } catch (e: Exception) { null }
                main.post { done(result) }
            }.start()
        }
    }
}
