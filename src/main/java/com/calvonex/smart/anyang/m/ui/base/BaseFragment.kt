/*
 * Base for the app's fragments: onAttach keeps the host as mContext and mActivity, onCreateView
 * inflates getLayoutId into mView, and onViewCreated then calls initUiDataEvent, so subclasses can
 * use all three there. Disposables registered through onSubscribe are keyed to this fragment and
 * disposed in onDestroy.
 */
package com.calvonex.smart.anyang.m.ui.base

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.calvonex.smart.anyang.m.util.RxBus
import io.reactivex.disposables.Disposable
import me.yokeyword.fragmentation.SupportFragment
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error

abstract class BaseFragment : SupportFragment(), AnkoLogger {

    protected abstract fun getLayoutId(): Int

    protected abstract fun initUiDataEvent()

    lateinit var mView: View
    lateinit var mActivity: Activity
    lateinit var mContext: Context

    val onError = { err: Throwable ->
        error(err.message)
    }
    val onSubscribe = { d: Disposable ->
        RxBus.subscribe(this, d)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
        // Throws ClassCastException if the host context is not an Activity.
        mActivity = context as Activity
    }

    /**
     * The layout is inflated with a null parent, so its root layout params are not applied.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        mView = inflater!!.inflate(getLayoutId(), null)
        // Returning true consumes every touch on this view, so it does not reach views drawn
        // beneath it.
        mView.setOnTouchListener { _, _ -> true }
        return mView
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUiDataEvent()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes what onSubscribe registered, so requests keep running after onDestroyView until
        // this point.
        RxBus.dispose(this)
    }

    /**
     * 设置PageView状态
     */
    fun setupStatusView(textView: TextView, text: String, resId: Int, color: Int) {
        textView.text = text
        textView.setTextColor(ContextCompat.getColor(context, color))
        ContextCompat.getDrawable(context, resId).apply {
            setColorFilter(ContextCompat.getColor(context, color), PorterDuff.Mode.MULTIPLY)
            setBounds(0, 0, minimumWidth, minimumHeight)
            textView.setCompoundDrawables(null, this, null, null)
        }
    }

}
