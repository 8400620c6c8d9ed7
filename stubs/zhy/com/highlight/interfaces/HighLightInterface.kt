// Stand-in for HighLight's callback interfaces.
package zhy.com.highlight.interfaces

interface HighLightInterface {
    fun interface OnClickCallback {
        fun onClick()
    }

    fun interface OnRemoveCallback {
        fun onRemove()
    }
}
