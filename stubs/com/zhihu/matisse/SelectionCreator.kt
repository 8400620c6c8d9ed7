// Stand-in for Matisse's SelectionCreator: the picker settings; the system picker honours the types and the count.
package com.zhihu.matisse

import android.app.Activity
import android.content.Intent
import android.provider.MediaStore
import com.zhihu.matisse.engine.ImageEngine
import com.zhihu.matisse.internal.entity.CaptureStrategy

class SelectionCreator internal constructor(private val activity: Activity, private val mimeTypes: Set<MimeType>) {
    private var maxSelectable = 1

    /**
     * These settings (capture, grid size, orientation, thumbnail scale, theme, counting and image
     * engine) are ignored here. Matisse applies them in its own picker screen.
     */
    fun capture(enable: Boolean) = this
    fun captureStrategy(strategy: CaptureStrategy) = this
    fun gridExpectedSize(size: Int) = this
    fun restrictOrientation(orientation: Int) = this
    fun thumbnailScale(scale: Float) = this
    fun theme(themeId: Int) = this
    fun countable(countable: Boolean) = this
    fun maxSelectable(max: Int) = apply { maxSelectable = max }
    fun imageEngine(engine: ImageEngine) = this

    fun forResult(requestCode: Int) {
        val intent = Intent(Intent.ACTION_PICK)
                .setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.map { it.mimeTypeName }.toTypedArray())
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1)
        activity.startActivityForResult(intent, requestCode)
    }
}
