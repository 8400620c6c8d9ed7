/*
 * Loads the messages of one category and shows them as a clickable list, or a no-data status view
 * when the list is empty. newInstance puts the category index into the arguments, and
 * initUiDataEvent reads it back and starts the request. The success callback passes the list to
 * renderMessage, and tapping a row opens MessageDetailActivity.
 */
package com.calvonex.smart.anyang.m.ui.frg

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.calvonex.smart.anyang.m.R
import com.calvonex.smart.anyang.m.bean.Message
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.ui.act.MessageDetailActivity
import com.calvonex.smart.anyang.m.ui.base.BaseFragment
import com.calvonex.zwf.commonadapter.RCommonAdapter
import com.calvonex.zwf.commonadapter.ViewHolder

import kotlinx.android.synthetic.main.fragment_message.*

class MessageFragment : BaseFragment() {
    // Category index passed to fetchMessageByCate; it stays 0 until initUiDataEvent copies it from
    // the arguments.
    var index: Int = 0

    companion object {
        fun newInstance(index: Int) = MessageFragment().apply {
            val bundle = Bundle()
            bundle.putInt("Index", index)
            arguments = bundle
        }
    }

    override fun getLayoutId() = R.layout.fragment_message

    override fun initUiDataEvent() {
        // This works only when the fragment was built by newInstance, because the cast expects an
        // Int under "Index".
        index = arguments["Index"] as Int
        fetchMessage()
    }

    private fun fetchMessage() {
        // onSubscribe and onError come from the base class; only a successful result reaches
        // renderMessage.
        RetrofitHelper.fetchMessageByCate(index)
                .doOnSubscribe(onSubscribe)
                .subscribe({
                    renderMessage(it)
                }, onError)
    }

    private fun renderMessage(list: List<Message>) {
        if (list.isNotEmpty()) {
            // Child 0 of the container holds the list and child 1 holds the no-data view.
            vaContainer.displayedChild = 0

            // A new layout manager and adapter are set on every call, so each result replaces the
            // whole list.
            rvMessage.layoutManager = LinearLayoutManager(context)

            rvMessage.adapter = object : RCommonAdapter<Message>(context, R.layout.item_message, list) {
                override fun convert(holder: ViewHolder, message: Message) {
                    val ivImage = holder.getView<ImageView>(R.id.ivImage)
                    Glide.with(context)
                            .load(message.thumb)
                            .placeholder(R.mipmap.default_message_image)
                            .centerCrop()
                            .into(ivImage)
                    holder.setText(R.id.tvTitle, message.title)
                    // With start_time "9:00" and end_time "10:00", the row shows the label, a
                    // full-width colon, then "9:00——10:00".
                    holder.setText(R.id.tvTime, "${getString(R.string.message_time)}：${message.start_time}——${message.end_time}")
                    holder.setText(R.id.tvLoc, "${getString(R.string.message_loc)}：${message.desc}")

                    holder.convertView.setOnClickListener {
                        val intent = Intent(context, MessageDetailActivity::class.java)
                        intent.putExtra("Message", message)
                        startActivity(intent)
                    }
                }
            }
        } else {
            vaContainer.displayedChild = 1
            setupStatusView(tvNoData, getString(R.string.no_data), R.mipmap.bg_no_data, R.color.grey)
        }
    }

}
