package com.calvonex.zwf.autonolibrary.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BeaconHelper {
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Reads an iBeacon out of a BLE advertisement: the manufacturer-specific AD structure (type
     * 0xFF) holding 4C 00 02 15, a 16-byte UUID, then the major (big endian), which is read.
     * Returns null for any other advertisement.
     */
    public static Beacon parse(byte[] scanRecord, int rssi) {
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length) {
            int len = scanRecord[i] & 0xFF;
            if (len == 0) break;
            int s = i + 2;
            if ((scanRecord[i + 1] & 0xFF) == 0xFF && len >= 26 && i + len < scanRecord.length
                    && scanRecord[s] == 0x4C && scanRecord[s + 1] == 0x00
                    && scanRecord[s + 2] == 0x02 && scanRecord[s + 3] == 0x15) {
                int major = ((scanRecord[s + 20] & 0xFF) << 8) | (scanRecord[s + 21] & 0xFF);
                return new Beacon(major, rssi);
            }
            i += len + 1;
        }
        return null;
    }
}
