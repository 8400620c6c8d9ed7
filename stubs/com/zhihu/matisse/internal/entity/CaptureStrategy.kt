// Stand-in for Matisse's CaptureStrategy (plain holder).
package com.zhihu.matisse.internal.entity

class CaptureStrategy(val isPublic: Boolean, val authority: String)
