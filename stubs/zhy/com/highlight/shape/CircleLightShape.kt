// Stand-in for HighLight's CircleLightShape: a round hole around the target.
package zhy.com.highlight.shape

import android.graphics.Path
import android.graphics.RectF

class CircleLightShape : LightShape() {
    override fun addTo(path: Path, rect: RectF) =
            path.addCircle(rect.centerX(), rect.centerY(), maxOf(rect.width(), rect.height()) / 2, Path.Direction.CW)
}
