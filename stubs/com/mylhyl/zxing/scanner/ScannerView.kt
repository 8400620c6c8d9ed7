// Stand-in for the zxing scanner library's ScannerView: camera preview whose frames are decoded with zxing core.
package com.mylhyl.zxing.scanner

import android.content.Context
import android.graphics.Bitmap
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.client.result.ResultParser
import com.google.zxing.common.HybridBinarizer
import java.util.concurrent.Executors

@Suppress("DEPRECATION")
class ScannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FrameLayout(context, attrs), SurfaceHolder.Callback, Camera.PreviewCallback {

    private val surface = SurfaceView(context)
    private val decoder = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    private var listener: OnScannerCompletionListener? = null
    private var camera: Camera? = null
    private var busy = false

    /**
     * Only the camera preview is shown; unlike the library's ScannerView, no viewfinder frame or
     * scan line is drawn over it.
     */
    init {
        addView(surface)
        surface.holder.addCallback(this)
    }

    fun setOnScannerCompletionListener(listener: OnScannerCompletionListener?) {
        this.listener = listener
    }

    fun onResume() {
        camera = try { Camera.open() } catch (e: RuntimeException) { null }
        camera?.setPreviewCallback(this)
        busy = false
        if (surface.holder.surface?.isValid == true) startPreview()
    }

    fun onPause() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    private fun startPreview() {
        camera?.apply {
            setDisplayOrientation(90)
            setPreviewDisplay(surface.holder)
            startPreview()
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) = startPreview()

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    /** NV21 frames; one is decoded at a time and the first code found ends the scan. */
    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        if (busy || data == null || camera == null) return
        busy = true
        val size = camera.parameters.previewSize
        decoder.execute {
            val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
            val result = try {
                MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)))
            } catch (e: ReaderException) {
                null
            }
            main.post {
                if (result == null) {
                    busy = false
                } else {
                    val barcode = Bitmap.createBitmap(source.renderThumbnail(), source.thumbnailWidth,
                            source.thumbnailHeight, Bitmap.Config.ARGB_8888)
                    listener?.onScannerCompletion(result, ResultParser.parseResult(result), barcode)
                }
            }
        }
    }
}
