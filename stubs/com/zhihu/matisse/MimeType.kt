// Stand-in for Matisse's MimeType.
package com.zhihu.matisse

import java.util.EnumSet

/**
 * Matisse defines many more image and video types; this stub has only JPEG and PNG.
 */
enum class MimeType(val mimeTypeName: String) {
    JPEG("image/jpeg"),
    PNG("image/png");

    companion object {
        @JvmStatic
        fun of(type: MimeType, vararg rest: MimeType): Set<MimeType> = EnumSet.of(type, *rest)
    }
}
