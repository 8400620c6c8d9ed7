// Stand-in for flowlayout's TagFlowLayout: a FlowLayout filled with the views of its TagAdapter.
package com.zhy.view.flowlayout

import android.content.Context
import android.util.AttributeSet

class TagFlowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FlowLayout(context, attrs) {

    var adapter: TagAdapter<*>? = null
        set(value) {
            field = value
            removeAllViews()
            if (value != null) for (i in 0 until value.count) addView(value.viewAt(this, i))
        }
}
