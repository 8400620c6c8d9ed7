package com.calvonex.zwf.autonolibrary.beacon;

/** One received iBeacon frame. */
public class Beacon {
    private final String uuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private int rssi;

    public Beacon(String uuid, int major, int minor, int txPower, int rssi) {
        this.uuid = uuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
    }

    public String getUuid() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getTxPower() {
        return txPower;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }
}
