/*
 * Connects push-library callbacks to the app: bindDevice registers the client id with the server,
 * and dealPush republishes each push on RxBus. The service cannot be bound, and request
 * subscriptions are held in RxBus until onDestroy disposes them.
 */
package com.calvonex.smart.anyang.m.service

import android.content.Intent
import android.os.IBinder
import com.calvonex.smart.anyang.m.bean.PushEvent
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.util.RxBus
import com.calvonex.zwf.hdpush.BasePushService
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info

/**
 * 推送服务
 */
class PushService : BasePushService(), AnkoLogger {
    override fun onBind(intent: Intent): IBinder? = null
    override fun onDestroy() {
        super.onDestroy()
        RxBus.dispose(this)
    }

    /**
     * Only clientId is sent; the reply and any error are just logged.
     */
    override fun bindDevice(clientId: String, deviceNo: String) {
        RetrofitHelper.bindDevice(clientId)
                .doOnSubscribe { RxBus.subscribe(this@PushService, it) }
                .subscribe({
                    info("$it")
                }, {
                    error("${it.message}")
                })
    }

    override fun dealPush(type: String, content: String) {
        RxBus.post(PushEvent(type, content))
    }
}
