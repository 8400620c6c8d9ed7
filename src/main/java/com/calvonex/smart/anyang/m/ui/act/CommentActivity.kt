/*
 * Shows the comments for one exhibit and lets the user post a new one. initUiDataEvent reads the
 * exhibit id, sets up the list, the send button and the keyboard handling. onStart then loads the
 * comments each time the screen becomes visible. Loaded comments fill mRecyclerView, or vaComment
 * switches to an empty-state view. Both requests use the shared id field with type 0.
 */
package com.calvonex.smart.anyang.m.ui.act

import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.bean.ExhibitComment
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.base.BaseActivity
import com.calvonex.zwf.commonadapter.RCommonAdapter
import com.calvonex.zwf.commonadapter.ViewHolder
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration

import kotlinx.android.synthetic.main.activity_comment.*

import org.jetbrains.anko.toast

class CommentActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra key under which the caller must put the exhibit id as an Int.
         */
        val ID = "CommentActivity:ID"
    }

    /**
     * Stays 0 until initUiDataEvent reads the extra.
     */
    var id: Int = 0

    override fun getLayout() = R.layout.activity_comment

    override fun initUiDataEvent() {
        setupStatusBar(include)

        // The `as Int` cast throws if the extra is missing or holds another type.
        id = intent.extras[ID] as Int

        tvTitle.text = getString(R.string.all_comment)
        ivBack.setOnClickListener { finish() }

        mRecyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        mRecyclerView.addItemDecoration(HorizontalDividerItemDecoration.Builder(this)
                .color(resources.getColor(R.color.line))
                .sizeResId(R.dimen.divider_height)
                .build())

        send.setOnClickListener {
            // Trimming makes whitespace-only input count as empty, so it is rejected with a toast.
            val content = input.text.toString().trim()
            if (content.isEmpty()) {
                toast(getString(R.string.comment_can_not_null))
            } else {
                sendExhibitComment(content)
            }
        }

        adjustView()
    }

    override fun onStart() {
        super.onStart()
        // The list reloads on every onStart, so returning to this screen refreshes it.
        requestExhibitComments()
    }

    fun adjustView() {
        // The listener runs on every layout pass, including each time the soft keyboard opens or
        // closes.
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()
            rootView.getWindowVisibleDisplayFrame(r)
            val screenHeight = rootView.rootView.height
            // Height of the window hidden below the visible frame, mostly by the keyboard.
            val heightDifference = screenHeight - r.bottom
            // More than 200 px hidden is treated as an open keyboard. Smaller gaps, such as a
            // navigation bar, reset the scroll.
            if (heightDifference > 200) {
                // 上移距离 = editPanel 在窗口中的底部位置 - 可见区域（键盘弹出后）的底部
                val locationInWindow = IntArray(2)
                editPanel.getLocationInWindow(locationInWindow)
                // Example: panel top 1700, height 120, visible bottom 1100 gives a 720 px scroll,
                // so the panel's bottom sits just above the keyboard. The location moves with
                // rootView's scroll, so the scroll already made is added back.
                val distance = locationInWindow[1] + rootView.scrollY + editPanel.height - r.bottom
                rootView.scrollTo(0, distance)
            } else {
                // When the keyboard closes, the content scrolls back to its original position.
                rootView.scrollTo(0, 0)
            }
        }
    }

    fun requestExhibitComments() {
        showPrgDialog(getString(R.string.waiting))
        // The id is sent as a String here, while sendExhibitComment passes it as an Int.
        RetrofitHelper.requestExhibitComments(id.toString(), type = 0)
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    // Success hides the dialog here. Failures go to the shared onError handler.
                    hidePrgDialog()
                    if (it.isNotEmpty()) {
                        vaComment.displayedChild = 0
                        // Each load builds a new adapter, so the previous list is replaced rather
                        // than appended to.
                        mRecyclerView.adapter = object : RCommonAdapter<ExhibitComment>(context, R.layout.item_exhibit_comment, it) {
                            override fun convert(holder: ViewHolder, t: ExhibitComment) {
                                val ivImage = holder.getView<ImageView>(R.id.avatar)
                                Glide
                                        .with(context)
                                        .load(t.avatar)
                                        .placeholder(R.mipmap.default_avator)
                                        .into(ivImage)
                                // A null or empty name falls back to the visitor label.
                                holder.setText(R.id.name, if (t.name.isNullOrEmpty()) getString(R.string.visitor) else t.name)
                                holder.setText(R.id.datatime, t.createtime)
                                holder.setText(R.id.content, t.content)
                            }
                        }

                    } else {
                        // An empty result shows child 1 with the no-data message and image.
                        vaComment.displayedChild = 1
                        setupStatusView(tvNoData, getString(R.string.no_comment), R.mipmap.bg_no_data, R.color.grey)
                    }
                }, onError)

    }

    fun sendExhibitComment(content: String) {
        showPrgDialog(getString(R.string.waiting))

        RetrofitHelper.sendExhibitComment(id, type = 0, content = content)
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    hidePrgDialog()
                    // Clearing the input leaves the list unchanged. The new comment appears only
                    // after the next requestExhibitComments.
                    input.setText("")
                    toast(getString(R.string.comment_show_tip))
                }, onError)
    }
}
