/*
 * For each error it receives, this posts a LogEvent carrying a fixed prefix plus the throwable's
 * message on the default EventBus. It also logs a fixed error line under the tag "bleService".
 */
package com.calvonex.smart.anyang.m.ui.act

import android.util.Log

import com.calvonex.smart.anyang.m.continuous.bean.LogEvent

import io.reactivex.functions.Consumer

import org.greenrobot.eventbus.EventBus

internal object StartContinuousErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        EventBus.getDefault().post(LogEvent("蓝牙收号错误" + t.message))
        Log.e("bleService", "ble error")
    }
}
