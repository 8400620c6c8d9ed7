/*
 * Shows one of three per-user lists (browsing trace, comments or collected exhibits), chosen by
 * the integer stored in the fragment's arguments. Each list is fetched through RetrofitHelper and
 * drawn into the shared RecyclerView rvUserCt. vaContainer switches between that list (child 0)
 * and an empty-data view (child 1). Tapping a row fetches the full exhibit and opens
 * ExhibitActivity for a result. A need-refresh result reloads the trace or collect list that
 * started it, and deleting a comment edits the comment list in place.
 */
package com.calvonex.smart.anyang.m.ui.frg

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.bean.ExhibitBean
import com.calvonex.smart.anyang.m.bean.ExhibitTrace
import com.calvonex.smart.anyang.m.bean.ExhibitTraceTO
import com.calvonex.smart.anyang.m.bean.MyCollect
import com.calvonex.smart.anyang.m.bean.MyComment
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.act.ExhibitActivity
import com.calvonex.smart.anyang.m.ui.base.BaseFragment
import com.calvonex.smart.anyang.m.util.CircleTransform
import com.calvonex.zwf.commonadapter.RCommonAdapter
import com.calvonex.zwf.commonadapter.RSectionAdapter
import com.calvonex.zwf.commonadapter.RSectionSupport
import com.calvonex.zwf.commonadapter.ViewHolder

import kotlinx.android.synthetic.main.fragment_user_center.*

/**
 *  Index 1: 我的足迹
 *  Index 2: 我的评论
 *  Index 3: 我的收藏
 */
class UserCenterFragment : BaseFragment() {
    companion object {
        //Bundle key
        private const val INDEX = "Index"

        //RequestCode
        val REQUEST_CODE_TRACE = 601
        val REQUEST_CODE_COLLECT = 602
        /**
         * Result code that makes onActivityResult reload the list; a result with any other code
         * leaves the list as it is.
         */
        val RESULT_CODE_NEED_REFRESH = 600

        /**
         * Keeps the index in the arguments Bundle, which Android restores when the fragment is
         * recreated, so initUiDataEvent can read it back each time.
         */
        fun newInstance(index: Int): UserCenterFragment {
            val fragment = UserCenterFragment()
            val bundle = Bundle()
            bundle.putInt(INDEX, index)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun getLayoutId(): Int = R.layout.fragment_user_center

    // Stays 0 until initUiDataEvent reads the index; only the values 1, 2 and 3 load a list.
    var index = 0
    // Set only by renderComment, so deleteComment depends on the comment list having loaded first.
    lateinit var mDataList: MutableList<MyComment>
    // Sent with startActivityForResult. For index 2 it stays 0, so no branch in onActivityResult
    // matches and comments are never reloaded from there.
    var requestCode = 0

    override fun initUiDataEvent() {
        index = arguments[INDEX] as Int
        // With an index outside 1 to 3 no branch runs: nothing is fetched and the container keeps
        // its initial child.
        @Suppress("NON_EXHAUSTIVE_WHEN")
        when (index) {
            1 -> {
                showGuideTrace()
                requestCode = REQUEST_CODE_TRACE
            }
            2 -> { showMyComment() }
            3 -> {
                showMyCollect()
                requestCode = REQUEST_CODE_COLLECT
            }
        }
    }

    /* 我的足迹 */
    private fun showGuideTrace() {
        RetrofitHelper
                .getTraceList()
                .doOnSubscribe(onSubscribe)
                .subscribe(
                        ::renderTrace,
                        onError
                )
    }

    // transform turns the server records into ExhibitTrace items. sectionSupport supplies the
    // header layout, the title view and each item's date as its section title.
    private fun renderTrace(list: List<ExhibitTraceTO>) {
        val dataList = ExhibitTraceTO.transform(list)
        if (dataList.isEmpty()) {
            showEmptyView()
        } else {
            // Child 0 holds rvUserCt and child 1 holds the empty view, as set in showEmptyView.
            vaContainer.displayedChild = 0
            // The layout manager is set again on each render because all three modes share
            // rvUserCt and collect uses a grid.
            rvUserCt.layoutManager = LinearLayoutManager(context)
            val sectionSupport = object : RSectionSupport<ExhibitTrace> {
                override fun sectionHeaderLayoutId(): Int = R.layout.item_trace_section
                override fun sectionTitleTextViewId(): Int = R.id.tvDate
                override fun getTitle(dataItem: ExhibitTrace): String = dataItem.date
            }
            rvUserCt.adapter = object : RSectionAdapter<ExhibitTrace>(
                    context,
                    R.layout.item_trace_content,
                    dataList, sectionSupport) {

                override fun convert(holder: ViewHolder, exhibitTrace: ExhibitTrace) {
                    holder.setText(R.id.tvTitle, exhibitTrace.name)
                    holder.setText(R.id.tvTime, exhibitTrace.time)
                    Glide
                            .with(context)
                            .load(exhibitTrace.iconPath)
                            .placeholder(R.mipmap.default_exhibit_icon)
                            .transform(CircleTransform(context))
                            .into(holder.getView<ImageView>(R.id.ivIcon))
                    // The whole row opens the exhibit, using the trace item's id as the exhibit
                    // id.
                    holder.getConvertView().setOnClickListener {
                        toExhibitDetail(exhibitTrace.id)
                    }
                }
            }
        }
    }

    /* 评论列表 */
    private fun showMyComment() {
        // The result is copied into a MutableList so that deleteComment can remove rows from it
        // later.
        RetrofitHelper
                .getMyCommentList()
                .doOnSubscribe(onSubscribe)
                .subscribe(
                        { renderComment(it.toMutableList()) },
                        onError
                )
    }

    // The field is assigned before the empty check, so it also holds the list when that list is
    // empty.
    private fun renderComment(list: MutableList<MyComment>) {
        mDataList = list
        if (list.isEmpty()) {
            showEmptyView()
        } else {
            vaContainer.displayedChild = 0
            rvUserCt.layoutManager = LinearLayoutManager(context)
            rvUserCt.adapter = object : RCommonAdapter<MyComment>(context, R.layout.item_my_comment, list) {
                override fun convert(holder: ViewHolder, myComment: MyComment) {
                    holder.setText(R.id.tvTitle, myComment.title)
                    holder.setText(R.id.tvDateTime, myComment.time)
                    holder.setText(R.id.tvComment, myComment.content)
                    Glide
                            .with(context)
                            .load(myComment.img)
                            .placeholder(R.mipmap.default_exhibit_icon)
                            .into(holder.getView<ImageView>(R.id.ivIcon))
                    // Delete sends the comment's own id, while a row tap below uses post_id to
                    // open the exhibit that was commented on.
                    holder.getView<TextView>(R.id.tvDelete)
                            .setOnClickListener { deleteComment(myComment.id) }
                    holder.getConvertView().setOnClickListener {
                        toExhibitDetail(myComment.post_id)
                    }
                }
            }
        }
    }

    /* 删除评论 */
    fun deleteComment(id: Int) {
        RetrofitHelper
                .deleteComment(id)
                .doOnSubscribe(onSubscribe)
                .subscribe(
                        {
                            // mDataList is the list given to the adapter, so removing from it and
                            // notifying keep the two in step. The position is looked up now, as
                            // another delete may have moved the comment since the tap.
                            val position = mDataList.indexOfFirst { it.id == id }
                            // Removing the item and then calling notifyItemRemoved at the same
                            // position animates only that row instead of rebinding the whole list.
                            mDataList.removeAt(position)
                            rvUserCt.adapter.notifyItemRemoved(position)
                            // Once the last comment is deleted the list is empty, so the container
                            // switches to the empty view.
                            if (mDataList.isEmpty()) {
                                showEmptyView()
                            }
                        },
                        onError
                )
    }

    /* 我的收藏 */
    private fun showMyCollect() {
        RetrofitHelper
                .getMyCollectList()
                .doOnSubscribe(onSubscribe)
                .subscribe(
                        ::renderCollect,
                        onError
                )
    }

    private fun renderCollect(list: List<MyCollect>) {
        if (list.isEmpty()) {
            showEmptyView()
        } else {
            vaContainer.displayedChild = 0
            // Collected exhibits are laid out two per row, unlike the single-column trace and
            // comment lists.
            rvUserCt.layoutManager = GridLayoutManager(context, 2)
            rvUserCt.adapter = object :
                    RCommonAdapter<MyCollect>(context, R.layout.item_my_collect, list) {
                override fun convert(holder: ViewHolder, myCollect: MyCollect) {
                    holder.setText(R.id.tvTitle, myCollect.title)
                    holder.setText(R.id.tvDate, myCollect.time)
                    holder.setText(R.id.tvWord, myCollect.desc)
                    Glide
                            .with(context)
                            .load(myCollect.img)
                            .placeholder(R.mipmap.default_exhibit_icon)
                            .transform(CircleTransform(context))
                            .into(holder.getView<ImageView>(R.id.ivIcon))
                    holder.getConvertView().setOnClickListener {
                        // A collect item's id is passed directly as the exhibit id to fetch.
                        toExhibitDetail(myCollect.id)
                    }
                }
            }
        }
    }

    private fun showEmptyView() {
        // Shows the no-data child; setupStatusView fills tvNoData with the string, the image and
        // the colour.
        vaContainer.displayedChild = 1
        setupStatusView(tvNoData, getString(R.string.no_data), R.mipmap.bg_no_data, R.color.grey)
    }

    // Rows hold only an id, so the full ExhibitBean is fetched before the detail screen opens.
    // Each tap starts a new request.
    private fun toExhibitDetail(id: Int) {
        RetrofitHelper
                .getExhibitDetail(id)
                .doOnSubscribe(onSubscribe)
                .subscribe(
                        ::toDetailActivity,
                        onError
                )
    }

    private fun toDetailActivity(item: ExhibitBean) {
        val intent = Intent(activity, ExhibitActivity::class.java)
        // The bean goes in as an Intent extra, which requires it to be Serializable or Parcelable.
        intent.putExtra("Exhibit", item)
        // Uses the request code chosen from the index, so the result can be matched to the list
        // that opened the detail screen.
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A trace or collect result with the refresh code re-runs the full fetch, which replaces
        // the adapter instead of updating single rows.
        if (RESULT_CODE_NEED_REFRESH == resultCode) {
            when (requestCode) {
                REQUEST_CODE_TRACE -> { showGuideTrace() }
                REQUEST_CODE_COLLECT -> { showMyCollect() }
            }
        }
    }
}
