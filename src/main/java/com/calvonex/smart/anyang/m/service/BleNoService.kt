/*
 * Picks a current number from nearby Bluetooth beacons and publishes it. onBeaconReceive feeds
 * strong beacons to noUtil, which onStartCommand assigns; a timer set up there asks getBestAutoNo
 * for a number and, only when it differs from AppConfig.lastAutoNo, notifyAutoNo broadcasts,
 * stores and uploads it. RxBus holds this service's subscriptions until onDestroy disposes them
 * and turns Bluetooth off.
 */
package com.calvonex.smart.anyang.m.service

import android.content.Intent
import com.calvonex.smart.anyang.m.app.AppConfig
import com.calvonex.smart.anyang.m.bean.AutoNoEvent
import com.calvonex.smart.anyang.m.bean.AutoNoTestEvent
import com.calvonex.smart.anyang.m.http.RetrofitHelper
import com.calvonex.smart.anyang.m.util.RxBus
import com.calvonex.zwf.autonolibrary.BleNumService
import com.calvonex.zwf.autonolibrary.beacon.Beacon
import com.calvonex.zwf.autonolibrary.beacon.BeaconHelper
import com.calvonex.zwf.autonolibrary.util.NoUtil
import io.reactivex.Flowable
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.info
import java.util.concurrent.TimeUnit

/**
 * 蓝牙定位服务
 */
class BleNoService : BleNumService(), AnkoLogger {
    companion object {
        val TIME_INTERVAL: Long = 3//定位算法执行时间间隔
        val RSSI_THRESHOLD: Int = -66//信标接受的信号强度阈值
    }

    lateinit var noUtil: NoUtil

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        noUtil = NoUtil.getInstance()

        // The first tick comes after 1 second, then one every TIME_INTERVAL seconds; the filter
        // means a repeat of the stored number produces no event and no upload.
        Flowable.interval(1, TIME_INTERVAL, TimeUnit.SECONDS)
                .map { _ -> getBestAutoNo() }
                .filter { it != AppConfig.lastAutoNo }
                .doOnError { error(it.message) }
                .doOnNext { notifyAutoNo(it) }
                .subscribe().let { RxBus.subscribe(this, it) }
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onDestroy() {
        super.onDestroy()
        val bluetoothAdapter = BeaconHelper.getBluetoothAdapter(this@BleNoService)
        bluetoothAdapter.disable()
        RxBus.dispose(this)
    }

    /**
     * Keeps lastAutoNo unless some beacon has a major below 10000; the first such beacon in
     * noUtil's order wins, e.g. majors 12000, 305, 410 give 305.
     */
    private fun getBestAutoNo(): Int {
        var bestNo = AppConfig.lastAutoNo
        val beacons = noUtil.getBestBeacons()
        RxBus.post(AutoNoTestEvent(beacons))

        if(beacons.size>0) {
            for(beacon in beacons){
                if(beacon.major<10000){
                    bestNo = beacon.major
                    break
                }
            }
            info("best auto no:$bestNo")
        }
        return bestNo
    }

    private fun notifyAutoNo(autoNo: Int) {
        info("new auto no:$autoNo")
        RxBus.post(AutoNoEvent(autoNo))
        // Stored after posting, so the timer's filter compares the next tick against it.
        AppConfig.lastAutoNo = autoNo
        uploadExhibitLocation(autoNo)
    }

    private fun uploadExhibitLocation(autoNo: Int) {
        // The upload's result and any error are ignored.
        RetrofitHelper.exhibitPositionUpload(autoNo)
                .doOnSubscribe { RxBus.subscribe(this@BleNoService, it) }
                .subscribe({

                }, {

                })
    }

    override fun onBeaconReceive(beacon: Beacon) {
        // Keeps only beacons whose rssi is above -66, e.g. -60 is kept and -70 is dropped.
        if (beacon.rssi > RSSI_THRESHOLD) {
            noUtil.addBeacon(beacon)
        }
    }

    override fun startWifiNoService() {

    }

    override fun stopWifiNoService() {

    }
}
