/*
 * Exposes persisted app settings as properties backed by the Hawk key-value store. Each getter
 * reads its key on every access and falls back to the matching DEFAULT_ value when that key is
 * absent; each setter writes straight through. Hawk must be initialised before any property here
 * is read or written.
 */
package com.calvonex.smart.anyang.m.continuous

import com.orhanobut.hawk.Hawk

object Config {
    /**
     * Defaults have private setters and are never written to Hawk, so they only take effect while
     * their key has not been stored.
     */
    var DEFAULT_IP = "203.0.113.80"
        private set
    var ip: String
        get() {
            return Hawk.get("IP", DEFAULT_IP)
        }
        set(value) {
            Hawk.put("IP", value)
        }

    var DEFAULT_RES_IP = "203.0.113.10"
        private set
    var resIp: String
        get() = Hawk.get("RES_IP", DEFAULT_RES_IP)
        set(value) { Hawk.put("RES_IP", value) }

    var DEFAULT_UPDATE_IP = "203.0.113.14"
        private set
    var updateIp: String
        get() = Hawk.get("UPDATE_IP", DEFAULT_UPDATE_IP)
        set(value) { Hawk.put("UPDATE_IP", value) }

    var DEFAULT_RSSI = -78
        private set
    var rssi: Int
        get() {
            return Hawk.get("RSSI", DEFAULT_RSSI)
        }
        set(value) {
            Hawk.put("RSSI", value)
        }

    var DEFAULT_NEED_ANIM = true
        private set
    var needAnim : Boolean
    get() = Hawk.get("ANIM", DEFAULT_NEED_ANIM)
    set(value) { Hawk.put("ANIM", value) }

    var DEFAULT_ANIM_DURATION = 2000
        private set
    var animDuration : Int
    get() = Hawk.get("DURATION", DEFAULT_ANIM_DURATION)
    set(value) { Hawk.put("DURATION", value) }

    val DEFAULT_NEED_LOG = false
    var needLog : Boolean
    get() = Hawk.get("LOG",DEFAULT_NEED_LOG)
    set(value) { Hawk.put("LOG",value) }

    var DEFAULT_SIGNAL_INTERVAL = 2000
        private set
    var signalInterval : Int
    get() = Hawk.get("INTERVAL",DEFAULT_SIGNAL_INTERVAL)
    set(value) { Hawk.put("INTERVAL",value) }
}
