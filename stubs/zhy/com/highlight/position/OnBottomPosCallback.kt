// Stand-in for HighLight's OnBottomPosCallback: tip below the target, right edges aligned.
package zhy.com.highlight.position

import android.graphics.RectF
import zhy.com.highlight.HighLight

class OnBottomPosCallback(offset: Float) : OnBaseCallback(offset) {
    override fun getPosition(rightMargin: Float, bottomMargin: Float, rectF: RectF, marginInfo: HighLight.MarginInfo) {
        marginInfo.rightMargin = rightMargin
        marginInfo.topMargin = rectF.bottom + offset
    }
}
