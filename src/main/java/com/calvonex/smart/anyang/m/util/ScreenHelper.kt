/*
 * Forwards screen-on and screen-off broadcasts to one listener. register stores the listener and
 * registers the inner receiver on the given context for both actions, and unregister removes it.
 * register must come before any broadcast, because the listener is lateinit. Calls must also be
 * paired, since unregistering a receiver that is not registered throws.
 */
package com.calvonex.smart.anyang.m.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

class ScreenHelper(context: Context) {
    var mContext: Context = context
    lateinit var mScreenStateListener: ScreenStateListener
    var receiver = ScreenBroadcastReceiver()

    fun register(screenStateListener: ScreenStateListener) {
        mScreenStateListener = screenStateListener
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_SCREEN_OFF)
        filter.addAction(Intent.ACTION_SCREEN_ON)
        mContext.registerReceiver(receiver, filter)
    }

    fun unregister() {
        mContext.unregisterReceiver(receiver)
    }

    inner class ScreenBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            var action: String? = intent?.action
            // Any other action, or a null intent, is ignored.
            when (action) {
                Intent.ACTION_SCREEN_ON -> mScreenStateListener.onScreenOn()
                Intent.ACTION_SCREEN_OFF -> mScreenStateListener.onScreenOff()
            }
        }
    }

    interface ScreenStateListener {
        fun onScreenOn()  //开屏
        fun onScreenOff()  //锁屏
    }
    
}
