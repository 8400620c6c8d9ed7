package com.calvonex.zwf.autonolibrary.beacon;

/** One received iBeacon frame. */
public class Beacon {
    private final int major;
    private int rssi;

    public Beacon(int major, int rssi) {
        this.major = major;
        this.rssi = rssi;
    }

    public int getMajor() {
        return major;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
