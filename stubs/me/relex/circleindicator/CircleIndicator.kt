// Stand-in for me.relex:circleindicator (not served by any registry): one dot per ViewPager page,
// the current page's dot filled.
package me.relex.circleindicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View

class CircleIndicator @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var pager: ViewPager? = null

    fun setViewPager(viewPager: ViewPager) {
        pager = viewPager
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = invalidate()
        })
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val count = pager?.adapter?.count ?: return
        // Dot size here follows the view's height, with a radius of a quarter of it. The library
        // sizes its dots from its ci_width and ci_height attributes.
        val r = height / 4f
        val step = r * 4
        var x = (width - step * (count - 1)) / 2
        for (i in 0 until count) {
            paint.color = if (i == pager!!.currentItem) Color.WHITE else Color.GRAY
            canvas.drawCircle(x, height / 2f, r, paint)
            x += step
        }
    }
}
