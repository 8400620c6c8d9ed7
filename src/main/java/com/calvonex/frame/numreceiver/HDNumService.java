/*
 * Runs as a started service that reads either beacon ranging batches or Wi-Fi scan results,
 * depending on the TYPE extra, and reduces them to one number. Beacon batches are sorted by
 * distance, and the nearest four are published and scored by rank. After a window of batches, the
 * highest-scoring id2 wins. For Wi-Fi, the strongest network whose SSID carries the header is
 * decrypted and parsed into the number. Either candidate goes through mPlatform.execute, where
 * shouldNotify checks it against lastNums before NumManager broadcasts it.
 */
package com.calvonex.frame.numreceiver;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.calvonex.frame.numreceiver.comparator.ComparatorBeacon;
import com.calvonex.frame.numreceiver.comparator.ComparatorWifi;
import com.calvonex.frame.numreceiver.listener.NumManager;
import com.calvonex.frame.numreceiver.util.DESHelper;
import com.calvonex.frame.numreceiver.util.Platform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.ArmaRssiFilter;

/**
 * Turns either iBeacon ranging or Wi-Fi scans into a number and passes it to NumManager listeners,
 * filtered by the replayType rule in shouldNotify.
 */
public class HDNumService extends Service implements BeaconConsumer {

    public static final String TAG = HDNumService.class.getSimpleName();

    private Platform mPlatform;

    public static final String TYPE = "TYPE";
    public static final String REPLAY_TYPE = "REPLAYTYPE";
    /**
     * Minimum signal level, exclusive, for a header network to count: -65 passes, while -70 and
     * below are ignored.
     */
    public static final int WIFILEVEL = -70;
    /**
     * SSID prefix marking a network as a number source; these two characters are stripped before
     * decryption.
     */
    public static final String WifiHeader = "HD";

    public BeaconManager beaconManager;

    private int type;
    private int replayType;

    private IntentFilter filter;
    private WifiManager wifiManager;

    /**
     * Last accepted numbers for shouldNotify: index 0 is the newest, index 1 the one before. Both
     * start at 0, so 0 is never accepted in modes 1 and 2.
     */
    private int[] lastNums = new int[2];

    /**
     * Accumulated rank points per beacon id2 over the current window; cleared each time a result
     * is taken.
     */
    private Map<Integer, Integer> scores = new HashMap<>();

    /**
     * Counts scored batches in the window; a result is taken when it reaches 8, and then it
     * restarts at 0.
     */
    private int count = 1;

    /**
     * type 1 selects beacons and 2 selects Wi-Fi; replayType chooses the shouldNotify rule.
     */
    public static void startService(Context context, int type, int replayType) {
        Intent intent = new Intent(context.getApplicationContext(),HDNumService.class);
        intent.putExtra(TYPE,type);
        intent.putExtra(REPLAY_TYPE,replayType);
        context.getApplicationContext().startService(intent);
    }

    public static void stopService(Context context) {
        Intent intent = new Intent(context.getApplicationContext(),HDNumService.class);
        context.getApplicationContext().stopService(intent);
    }

    public HDNumService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mPlatform = Platform.get();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent starts neither mode, so the service stays idle until a later start command
        // carries one.
        if (intent != null) {
            // A missing TYPE extra defaults to beacons, and any value other than 2 also falls
            // through to beacon mode.
            type = intent.getIntExtra(TYPE, 1);
            replayType = intent.getIntExtra(REPLAY_TYPE, 0);

            switch (type) {
                case 1:
                    initIbeacon();
                    break;
                case 2:
                    initWifi();
                    break;
                default:
                    initIbeacon();
                    break;
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void initIbeacon() {
        BeaconManager.setRssiFilterImplClass(ArmaRssiFilter.class);
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // 这句代码很重要，解析ibeacon，根据厂家的API来修改
        beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // 设置扫描间隔
        beaconManager.setForegroundScanPeriod(200);
        // Scan and pause periods are 200 ms each, so a ranging batch arrives roughly every 400 ms.
        beaconManager.setForegroundBetweenScanPeriod(200);
        // Binding completes later, so ranging is set up in onBeaconServiceConnect, not here.
        beaconManager.bind(this);
        verifyBluetooth();
    }

    // 检查蓝牙是否可用
    private void verifyBluetooth() {
        try {
            // Bluetooth is switched on only when the manager reports it unavailable; any
            // RuntimeException from the check or the enable call is ignored, so start-up carries
            // on.
            if (!beaconManager.checkAvailability()) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                bluetoothAdapter.enable();
            }
        } catch (RuntimeException e) {
        }
    }

    private void initWifi() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // The filter field also marks that the receiver was registered, which onDestroy checks
        // before unregistering.
        filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // Scan requests begin only once one of these broadcasts arrives; the receiver then keeps
        // them going.
        registerReceiver(wifiReceiver, filter);
    }


    @Override
    public void onBeaconServiceConnect() {
        beaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                // Empty batches are skipped, so they neither publish a list nor advance the
                // scoring window.
                if (!beacons.isEmpty()) {
                    Log.i(TAG,"didRangeBeaconsInRegion: ");
                    iBeaconCompute(beacons);
                }
            }
        });
        try {
            // A region with all identifiers null matches every beacon in range.
            beaconManager.startRangingBeaconsInRegion(new Region("UniqueId", null, null, null));
        } catch (RemoteException e) {
        }
    }

    private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                wifiManager.startScan();
            } else if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                int wifistate = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
                if (wifistate == WifiManager.WIFI_STATE_DISABLED) {
                    Log.i(TAG, "onReceive: Wifi not available,Please enable wifi in settings");
                }
            } else if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // Requesting the next scan before handling these results keeps scans running back
                // to back, one per results broadcast.
                wifiManager.startScan();
                wifiCompute(wifiManager.getScanResults());
            }
        }
    };

    private void wifiCompute(List<ScanResult> list) {
        final int wifiNum;
        List<ScanResult> listWithHD = new ArrayList<>();
        if (list.size() > 0) {
            // ComparatorWifi puts the strongest signal first, and the filter below keeps that
            // order, so index 0 of listWithHD is the strongest header network.
            Collections.sort(list, new ComparatorWifi());

            for (ScanResult scanResult : list) {
                if (scanResult.SSID.startsWith(WifiHeader)) {
                    listWithHD.add(scanResult);
                }
            }
            if (listWithHD.size() > 0 && listWithHD.get(0).level > WIFILEVEL) {
                try {
                    // The SSID after its two-character header, with "=" appended, is decrypted
                    // with the key DESHelper.getBssidKey returns for its BSSID and must parse as a
                    // decimal integer; any failure is printed and this scan is dropped.
                    wifiNum = Integer.parseInt(DESHelper.decrypt(listWithHD.get(0).SSID.substring(2) + "=",
                            DESHelper.getBssidKey(listWithHD.get(0).BSSID)));
                    // 回调
                    mPlatform.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (shouldNotify(wifiNum, replayType)) {
                                NumManager.notifyNumChange(wifiNum);
                            }
                        }
                    });
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void iBeaconCompute(Collection<Beacon> beacons) {
        // The ranging collection is copied into a list so it can be sorted and cut down.
        List<Beacon> tempBeacons = new ArrayList<>();

        for (Beacon beacon : beacons) {
            tempBeacons.add(beacon);
        }

        Collections.sort(tempBeacons, new ComparatorBeacon());

        // Keeping at most the nearest four limits the points a batch awards to 4, 3, 2 and 1.
        if (tempBeacons.size() >= 4) {
            tempBeacons = tempBeacons.subList(0, 4);
        }

        if (!tempBeacons.isEmpty()) {
            // Listeners get the trimmed list on every non-empty batch, before and regardless of
            // the number filter.
            NumManager.notifyBeaconListChange(tempBeacons);

            for (int i = 0; i < tempBeacons.size(); i++) {
                int n = tempBeacons.get(i).getId2().toInt();

                if (scores.get(n) != null) {
                    // Rank i earns 4 - i points, added to that id2's running total; an id2 nearest
                    // in one batch and second in the next has 4 + 3 = 7.
                    scores.put(n, scores.get(n) + Math.abs(i - 4));
                } else {
                    scores.put(n, Math.abs(i - 4));
                }
            }

            if (count == 8) {
                final int result = getValidIbeaconNum(scores);
                scores.clear();
                count = 0;
                mPlatform.execute(new Runnable() {
                    @Override
                    public void run() {
                        if (shouldNotify(result, replayType)) {
                            NumManager.notifyNumChange(result);
                        }
                    }
                });
            } else {
                count++;
            }
        }
    }

    private int getValidIbeaconNum(Map<Integer, Integer> scores) {
        Collection<Integer> c = scores.values();
        Object[] obj = c.toArray();
        Arrays.sort(obj);
        // The largest total is found by sorting the values; the map has at least one entry here
        // because a batch was just scored.
        int maxScore = (int) obj[obj.length - 1];

        // Ties go to whichever tied id2 the HashMap iterates first, an order HashMap does not
        // specify.
        for (Map.Entry<Integer, Integer> entry : scores.entrySet()) {
            if (maxScore == entry.getValue()) {
                return entry.getKey();
            }
        }
        return 0;
    }


    /**
     * replayType:
     * 0 响应所有数值
     * 1 与上一次数值不同时才有效(数字不能为0)
     * 2 与最近两次数值都不同时才有效(数字不能为0)
     */
    private boolean shouldNotify(int num, int type) {
        boolean accepted = false;

        // Mode 2 example: inputs 3, 4, 3, 5 give accept, accept, reject (3 is still in
        // lastNums[1]), accept.
        switch (type) {
            case 0:
                accepted = true;
                break;
            case 1:
                // Mode 1 only updates lastNums[0]: inputs 3, 3, 4, 3 give accept, reject, accept,
                // accept.
                if (num != 0 && num != lastNums[0]) {
                    lastNums[0] = num;
                    accepted = true;
                }
                break;
            case 2:
                if (num != 0 && num != lastNums[0] && num != lastNums[1]) {
                    lastNums[1] = lastNums[0];
                    lastNums[0] = num;
                    accepted = true;
                }
                break;
            // Any replayType outside 0 to 2 behaves like mode 0.
            default:
                accepted = true;
                break;
        }

        return accepted;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each mode that any start set up is torn down: beacon mode made the manager, Wi-Fi mode
        // the filter.
        if (beaconManager != null) {
            beaconManager.unbind(this);
        }
        if (filter != null) {
            unregisterReceiver(wifiReceiver);
        }
    }
}
