// Stand-in for HighLight's position callback base: sets the tip's margins from the target's rect.
package zhy.com.highlight.position

import android.graphics.RectF
import zhy.com.highlight.HighLight

abstract class OnBaseCallback(protected val offset: Float) {
    /** rightMargin/bottomMargin: distance from the target's right/bottom edge to the anchor's. */
    abstract fun getPosition(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo)
}
