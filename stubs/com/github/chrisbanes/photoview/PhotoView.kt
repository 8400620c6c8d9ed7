// Stand-in for PhotoView: an ImageView whose picture zooms with a pinch (1x to 3x) and pans while zoomed.
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.widget.ImageView

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    private val zoom = Matrix()
    private val values = FloatArray(9)

    private val pinch = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val f = (scale() * detector.scaleFactor).coerceIn(1f, 3f) / scale()
            zoom.postScale(f, f, detector.focusX, detector.focusY)
            keepInside()
            return true
        }
    })

    /**
     * Unlike PhotoView, double taps do not zoom and flings do not coast here.
     */
    private val pan = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            zoom.postTranslate(-distanceX, -distanceY)
            keepInside()
            return true
        }
    })

    private fun scale(): Float = values.also { zoom.getValues(it) }[Matrix.MSCALE_X]

    /** The zoomed picture keeps covering the view; while zoomed the pager leaves the drags to it. */
    private fun keepInside() {
        zoom.getValues(values)
        val s = values[Matrix.MSCALE_X]
        values[Matrix.MTRANS_X] = values[Matrix.MTRANS_X].coerceIn(width * (1 - s), 0f)
        values[Matrix.MTRANS_Y] = values[Matrix.MTRANS_Y].coerceIn(height * (1 - s), 0f)
        zoom.setValues(values)
        // Unlike PhotoView, which lets the parent take a drag at an edge, this keeps all drags
        // while zoomed.
        parent?.requestDisallowInterceptTouchEvent(s > 1f)
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        pinch.onTouchEvent(event)
        if (!pinch.isInProgress) pan.onTouchEvent(event)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        canvas.save()
        canvas.concat(zoom)
        super.onDraw(canvas)
        canvas.restore()
    }
}
