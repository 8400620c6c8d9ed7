// Stand-in for flowlayout's TagAdapter: makes one tag view per item of the list.
package com.zhy.view.flowlayout

import android.view.View

abstract class TagAdapter<T>(private val datas: List<T>) {

    val count: Int get() = datas.size

    abstract fun getView(parent: FlowLayout, position: Int, t: T): View

    internal fun viewAt(parent: FlowLayout, position: Int) = getView(parent, position, datas[position])
}
