// Stand-in for HighLight's OnLeftPosCallback: tip left of the target, tops aligned.
package zhy.com.highlight.position

import android.graphics.RectF
import zhy.com.highlight.HighLight

class OnLeftPosCallback(offset: Float) : OnBaseCallback(offset) {
    override fun getPosition(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
        marginInfo.rightMargin = rightMargin + rectF.width() + offset
        marginInfo.topMargin = rectF.top
    }
}
