// Stand-in for LrcView: shows "[mm:ss.xx]text" lyrics with the line of the current play time highlighted.
package me.wcy.lrcview

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import java.io.File

class LrcView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val lines = ArrayList<Pair<Long, String>>()
    private var current = 0
    private var shift = 0f
    private var animator: ValueAnimator? = null
    /**
     * Text size and both colours are fixed here. The library reads them from attributes such as
     * lrcTextSize, lrcNormalTextColor and lrcCurrentTextColor.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = 16 * resources.displayMetrics.scaledDensity
    }
    private val lineHeight = paint.textSize * 2

    fun loadLrc(file: File) {
        lines.clear()
        current = 0
        if (file.isFile) {
            val tag = Regex("\\[(\\d+):(\\d+)(?:[.:](\\d+))?]")
            for (line in file.readLines()) {
                val text = line.replace(tag, "").trim()
                for (m in tag.findAll(line)) {
                    val frac = m.groupValues[3]
                    val ms = if (frac.isEmpty()) 0L else frac.padEnd(3, '0').take(3).toLong()
                    lines.add(m.groupValues[1].toLong() * 60000 + m.groupValues[2].toLong() * 1000 + ms to text)
                }
            }
            lines.sortBy { it.first }
        }
        invalidate()
    }

    /** Moves to the line of [time] (ms) with a short scroll. */
    fun updateTime(time: Long) {
        val line = lineAt(time)
        if (line == current) return
        current = line
        animator?.cancel()
        animator = ValueAnimator.ofFloat(lineHeight, 0f).setDuration(100).apply {
            addUpdateListener {
                shift = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /** Jumps straight to the line of [time] (ms), as after a seek. */
    fun onDrag(time: Long) {
        animator?.cancel()
        shift = 0f
        current = lineAt(time)
        invalidate()
    }

    private fun lineAt(time: Long): Int = (lines.indexOfLast { it.first <= time }).coerceAtLeast(0)

    override fun onDraw(canvas: Canvas) {
        val centerY = height / 2f - (paint.descent() + paint.ascent()) / 2
        for ((i, line) in lines.withIndex()) {
            val y = centerY + (i - current) * lineHeight + shift
            if (y < -lineHeight || y > height + lineHeight) continue
            paint.color = if (i == current) 0xFFFF4081.toInt() else 0xFFFFFFFF.toInt()
            canvas.drawText(line.second, width / 2f, y, paint)
        }
    }
}
