/*
 * Holds a list of AltBeacon beacons as one event object. The constructor and setter keep the list
 * reference exactly as given.
 */
package com.calvonex.smart.anyang.m.continuous.ble;

import java.util.List;

import org.altbeacon.beacon.Beacon;

public class BleEvent {

    /**
     * BLE蓝牙集合
     */
    private List<Beacon> bleList;

    public BleEvent(List<Beacon> bleList) {
        this.bleList = bleList;
    }

    public List<Beacon> getBleList() {
        return bleList;
    }

    public void setBleList(List<Beacon> bleList) {
        this.bleList = bleList;
    }
}
