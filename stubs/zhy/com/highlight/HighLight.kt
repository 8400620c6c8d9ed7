// Stand-in for the HighLight tip library: a mask over the anchor with a hole at each target view and its tip layout, one tip at a time.
package zhy.com.highlight

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import zhy.com.highlight.interfaces.HighLightInterface
import zhy.com.highlight.position.OnBaseCallback
import zhy.com.highlight.shape.LightShape

class HighLight(private val host: Context) {

    class MarginInfo {
        var topMargin = 0f
        var leftMargin = 0f
        var rightMargin = 0f
        var bottomMargin = 0f
    }

    private class Tip(val viewId: Int, val layoutId: Int, val pos: OnBaseCallback, val shape: LightShape)

    /**
     * The library defaults the anchor to the activity's content view. This stub has no default, so
     * anchor() must be called before show() or next(), or reading the lateinit field throws.
     */
    private lateinit var anchor: ViewGroup
    private val tips = ArrayList<Tip>()
    private var index = -1
    private var autoRemove = true
    private var mask: Mask? = null
    private var clickCallback: HighLightInterface.OnClickCallback? = null
    private var removeCallback: HighLightInterface.OnRemoveCallback? = null

    fun anchor(view: View): HighLight = apply { anchor = view as ViewGroup }

    fun addHighLight(viewId: Int, layoutId: Int, pos: OnBaseCallback, shape: LightShape): HighLight =
            apply { tips.add(Tip(viewId, layoutId, pos, shape)) }

    fun autoRemove(autoRemove: Boolean): HighLight = apply { this.autoRemove = autoRemove }

    /** Tips are shown one at a time, each next() moving on; this stand-in has only that mode. */
    fun enableNext(): HighLight = this

    fun setClickCallback(callback: HighLightInterface.OnClickCallback): HighLight = apply { clickCallback = callback }

    fun setOnRemoveCallback(callback: HighLightInterface.OnRemoveCallback): HighLight = apply { removeCallback = callback }

    fun show(): HighLight {
        if (mask != null) return this
        mask = Mask().apply {
            setOnClickListener {
                clickCallback?.onClick()
                if (autoRemove) remove()
            }
        }
        anchor.addView(mask, ViewGroup.LayoutParams(-1, -1))
        index = -1
        return next()
    }

    fun next(): HighLight {
        val mask = mask ?: return this
        if (++index >= tips.size) return remove()
        val tip = tips[index]
        val target = anchor.findViewById<View>(tip.viewId)
        val r = Rect()
        target.getDrawingRect(r)
        anchor.offsetDescendantRectToMyCoords(target, r)
        val rect = RectF(r)
        val info = MarginInfo()
        tip.pos.getPosition(anchor.width - rect.right, anchor.height - rect.bottom, rect, info)
        mask.hole = Path().apply {
            fillType = Path.FillType.EVEN_ODD
            addRect(0f, 0f, anchor.width.toFloat(), anchor.height.toFloat(), Path.Direction.CW)
            tip.shape.addTo(this, rect)
        }
        mask.removeAllViews()
        val view = LayoutInflater.from(host).inflate(tip.layoutId, mask, false)
        val lp = FrameLayout.LayoutParams(view.layoutParams.width, view.layoutParams.height)
        lp.leftMargin = info.leftMargin.toInt()
        lp.topMargin = info.topMargin.toInt()
        lp.rightMargin = info.rightMargin.toInt()
        lp.bottomMargin = info.bottomMargin.toInt()
        lp.gravity = (if (lp.rightMargin != 0) Gravity.RIGHT else Gravity.LEFT) or
                (if (lp.bottomMargin != 0) Gravity.BOTTOM else Gravity.TOP)
        mask.addView(view, lp)
        mask.invalidate()
        return this
    }

    fun remove(): HighLight {
        val mask = mask ?: return this
        anchor.removeView(mask)
        this.mask = null
        removeCallback?.onRemove()
        return this
    }

    private inner class Mask : FrameLayout(host) {
        var hole: Path? = null
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xCC000000.toInt() }

        init {
            setWillNotDraw(false)
        }

        override fun onDraw(canvas: Canvas) {
            hole?.let { canvas.drawPath(it, paint) }
        }
    }
}
