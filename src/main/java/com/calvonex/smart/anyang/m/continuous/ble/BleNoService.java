/*
 * Collects beacon sightings from the BleNumService base class into a shared buffer and drains that
 * buffer on a fixed timer. onBeaconReceive adds each reading above the configured RSSI threshold,
 * and each timer tick takes and clears everything gathered since the last tick. onStartCommand
 * starts or restarts the timer. onDestroy stops it, posts a stop message on EventBus and turns the
 * Bluetooth adapter off.
 */
package com.calvonex.smart.anyang.m.continuous.ble;

import android.content.Intent;
import android.util.Log;

import com.calvonex.smart.anyang.m.continuous.Config;
import com.calvonex.smart.anyang.m.continuous.bean.LogEvent;
import com.calvonex.zwf.autonolibrary.BleNumService;
import com.calvonex.zwf.autonolibrary.beacon.Beacon;
import com.calvonex.zwf.autonolibrary.beacon.BeaconHelper;

import io.reactivex.Flowable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

@Deprecated
public class BleNoService extends BleNumService {

    /**
     * Written by onBeaconReceive and drained on the timer's thread, since Flowable.interval runs
     * on RxJava's computation scheduler; that is why the list has a synchronized wrapper.
     */
    private List<Beacon> bleList = Collections.synchronizedList(new ArrayList<>());

    /**
     * The running timer; a new start replaces it and onDestroy stops it.
     */
    private Disposable timer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Disposing the previous subscription keeps repeated start commands from stacking several
        // timers.
        if (timer != null) {
            timer.dispose();
        }
        // The first tick comes after 1 ms, then one every Config signal-interval milliseconds.
        timer = Flowable.interval(1, Config.INSTANCE.getSignalInterval(), TimeUnit.MILLISECONDS)
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        List<Beacon> windowBeacons = new ArrayList<>();
                        // Copying and clearing under one lock on the list means a beacon added
                        // between the two steps cannot be cleared without being copied.
                        synchronized (bleList) {
                            windowBeacons.addAll(bleList);
                            bleList.clear();
                        }
                        if(windowBeacons.size() > 0) {
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // An error ends the timer subscription, so no further ticks run until the
                        // next start command; the failure is reported on EventBus and to logcat.
                        EventBus.getDefault().post(new LogEvent("蓝牙收号错误" + throwable.getMessage()));
                        Log.e("bleService","ble error");
                    }
                });
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onBeaconReceive(Beacon beacon) {
        // rssi 阀值就放这边判断了
        if(beacon.getRssi()>Config.INSTANCE.getRssi()) {
            // Only readings strictly above the threshold are buffered: with a threshold of -80, an
            // RSSI of -75 is kept and an RSSI of -80 is dropped.
            bleList.add(beacon);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timer != null) {
            timer.dispose();
        }
        EventBus.getDefault().post(new LogEvent("TCP服务停止"));
        // 关闭蓝牙
        BeaconHelper.getBluetoothAdapter(this).disable();
    }

    @Override
    public void startWifiNoService() {

    }

    @Override
    public void stopWifiNoService() {

    }
}
