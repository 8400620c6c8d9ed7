/*
 * Builds one log line from the tag followed by each beacon's id2 and rssi, and posts it as a
 * LogEvent on the default EventBus.
 */
package com.calvonex.smart.anyang.m.continuous.util

import com.calvonex.smart.anyang.m.continuous.bean.LogEvent
import org.altbeacon.beacon.Beacon
import org.greenrobot.eventbus.EventBus

object LogUtil {

    fun sendBle(tag: String, beacons: List<Beacon>?) {
        // A null list posts nothing, while an empty list still posts the bare tag.
        if (beacons != null) {
            val sb = StringBuffer(tag)
            beacons.forEach { beacon ->
                sb.append("num:").append(beacon.id2).append(";rssi:").append(beacon.rssi).append(";")
            }
            EventBus.getDefault().post(LogEvent(sb.toString()))
        }
    }
}
