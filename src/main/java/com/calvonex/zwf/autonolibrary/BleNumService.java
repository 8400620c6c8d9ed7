package com.calvonex.zwf.autonolibrary;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import com.calvonex.zwf.autonolibrary.beacon.Beacon;
import com.calvonex.zwf.autonolibrary.beacon.BeaconHelper;

/**
 * Scans BLE advertisements while running and hands every iBeacon to onBeaconReceive. Without a
 * usable Bluetooth adapter it asks the subclass to start its Wi-Fi numbering instead.
 */
public abstract class BleNumService extends Service {
    private BluetoothAdapter mAdapter;
    private boolean mScanning;

    private final BluetoothAdapter.LeScanCallback mScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Beacon beacon = BeaconHelper.parse(scanRecord, rssi);
            if (beacon != null) onBeaconReceive(beacon);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mAdapter = BeaconHelper.getBluetoothAdapter(this);
        if (mAdapter != null && mAdapter.startLeScan(mScanCallback)) mScanning = true;
        else startWifiNoService();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mScanning) mAdapter.stopLeScan(mScanCallback);
        else stopWifiNoService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public abstract void onBeaconReceive(Beacon beacon);

    public abstract void startWifiNoService();

    public abstract void stopWifiNoService();
}
