// Stand-in for HighLight's LightShape: the hole cut into the mask around a target.
package zhy.com.highlight.shape

import android.graphics.Path
import android.graphics.RectF

abstract class LightShape {
    abstract fun addTo(path: Path, rect: RectF)
}
