/*
 * Collects Bluetooth beacon readings and Wi-Fi scan results in buffers on one shared instance,
 * then ranks their sources by average signal strength. A beacon's key is its major value; a Wi-Fi
 * result's key is a number decrypted from its SSID with a key built from its BSSID. Each getBest
 * method sums signal values and counts per key, sorts the keys by sum divided by count with the
 * highest average first, and then clears the buffers it used. Each call therefore consumes the
 * readings added since the previous call. The add and getBest methods synchronize on the instance,
 * so additions cannot interleave with a ranking.
 */
package com.calvonex.zwf.autonolibrary.util;

import android.net.wifi.ScanResult;

import com.calvonex.zwf.autonolibrary.beacon.Beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoUtil {
    private static volatile NoUtil instance = null;
    private List<Beacon> beaconList = new ArrayList<>();
    /**
     * Per-major reading counts and rssi sums, filled and cleared within one ranking call. Both
     * maps are updated together and hold the same keys, which the comparator relies on.
     */
    private HashMap<Integer, Integer> bCountMap = new HashMap<>();
    private HashMap<Integer, Double> rssiMap = new HashMap<>();

    /**
     * Last beacon object seen for each major, returned as that key's entry by getBestBeacons.
     */
    private HashMap<Integer, Beacon> beaconMap = new HashMap<>();


    private List<ScanResult> scanResultList = new ArrayList<>();
    /**
     * Wi-Fi counterparts of bCountMap and rssiMap, keyed by the decoded network number.
     */
    private HashMap<Integer, Integer> sCountMap = new HashMap<>();
    private HashMap<Integer, Double> levelMap = new HashMap<>();

    /**
     * Double-checked lazy creation: the volatile field makes the fully built instance visible to
     * threads that skip the lock.
     */
    public static NoUtil getInstance() {
        if (instance == null) {
            synchronized (NoUtil.class) {
                if (instance == null) {
                    instance = new NoUtil();
                }
            }
        }
        return instance;
    }

    //beacon部分



    public synchronized void addBeacon(Beacon beacon) {

        beaconList.add(beacon);
    }

    /**
     * Returns the majors ordered by mean rssi, strongest first, and an empty buffer yields an
     * empty list. It also drains beaconList, so a later getBestBeacons call sees none of these
     * readings.
     */
    public synchronized List<Integer> getBestBleNums() {


        for (Beacon beacon : beaconList) {
            int autoNum = beacon.getMajor();
            int count = 0;
            if (bCountMap.containsKey(autoNum)) {
                count = bCountMap.get(autoNum);
            }
            count++;
            bCountMap.put(autoNum, count);

            double rssi = rssiMap.containsKey(autoNum) ? rssiMap.get(autoNum) : 0;

            rssi += beacon.getRssi();

            rssiMap.put(autoNum, rssi);

        }


        List<Map.Entry<Integer, Double>> entries = new ArrayList<Map.Entry<Integer, Double>>(rssiMap.entrySet());
        // The comparator divides each sum by its count. For example, major 3 with readings -60 and
        // -70 averages -65 and ranks ahead of major 8 with a single -72.
        Collections.sort(entries, new Comparator<Map.Entry<Integer, Double>>() {
            @Override
            public int compare(Map.Entry<Integer, Double> o1, Map.Entry<Integer, Double> o2) {
                int k1 = o1.getKey();
                int bleCount = bCountMap.get(k1);
                double rssi = o1.getValue();
                double averRssi1 = rssi / bleCount;

                int k2 = o2.getKey();
                int bleCount2 = bCountMap.get(k2);
                double rssi2 = o2.getValue();
                double averRssi2 = rssi2 / bleCount2;

                return Double.compare(averRssi2, averRssi1);

            }
        });
        // Clearing must follow the sort, because the comparator looks up counts in bCountMap.
        bCountMap.clear();
        rssiMap.clear();
        beaconList.clear();
        List<Integer> autoNums = new ArrayList<>();
        for (Map.Entry<Integer, Double> entry : entries) {
            autoNums.add(entry.getKey());
        }
        return autoNums;

    }


    /**
     * Ranks beacons the same way as getBestBleNums, but returns one Beacon per major with its rssi
     * overwritten by the truncated average. The returned objects are the ones passed to addBeacon.
     */
    public synchronized List<Beacon> getBestBeacons() {
        for (Beacon beacon : beaconList) {
            int autoNum = beacon.getMajor();
            int count = 0;
            if (bCountMap.containsKey(autoNum)) {
                count = bCountMap.get(autoNum);
            }
            count++;
            bCountMap.put(autoNum, count);

            double rssi = 0;
            if (rssiMap.containsKey(autoNum)) {
                rssi = rssiMap.get(autoNum);
            }
            rssi += beacon.getRssi();
            rssiMap.put(autoNum, rssi);
            // A later reading with the same major replaces the earlier beacon, so the last one
            // added represents the key.
            beaconMap.put(autoNum, beacon);

        }

        List<Map.Entry<Integer, Double>> entries = new ArrayList<Map.Entry<Integer, Double>>(rssiMap.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Integer, Double>>() {
            @Override
            public int compare(Map.Entry<Integer, Double> o1, Map.Entry<Integer, Double> o2) {
                int k1 = o1.getKey();
                int bleCount = bCountMap.get(k1);
                double rssi = o1.getValue();
                double averRssi1 = rssi / bleCount;

                int k2 = o2.getKey();
                int bleCount2 = bCountMap.get(k2);
                double rssi2 = o2.getValue();
                double averRssi2 = rssi2 / bleCount2;

                return Double.compare(averRssi2, averRssi1);

            }
        });
        List<Beacon> beacons = new ArrayList<>();
        for (Map.Entry<Integer, Double> entry : entries) {
            Beacon beacon = beaconMap.get(entry.getKey());
            int autoNum = entry.getKey();
            int count = bCountMap.get(autoNum);
            double rssi = rssiMap.get(autoNum);
            double averRssi = rssi / count;

            // The cast truncates toward zero: readings -60 and -71 average -65.5 and are stored as
            // -65.
            beacon.setRssi((int) averRssi);
            beacons.add(beacon);
        }
        // The maps are cleared only after the loop, because the loop still reads counts and sums
        // from them.
        beaconMap.clear();
        bCountMap.clear();
        rssiMap.clear();
        beaconList.clear();

        return beacons;

    }








    //Wifi部分

    public synchronized void addScanResult(ScanResult scanResult) {


        scanResultList.add(scanResult);
    }

    /**
     * Applies the same ranking as getBestBleNums to Wi-Fi levels and returns the decoded numbers
     * by mean level. It drains scanResultList.
     */
    public synchronized List<Integer> getBestWifiNums() {



        for (ScanResult scanResult : scanResultList) {
            // Results that cannot be decoded map to 0, so they are all pooled under one key.
            int autoNum = scanResultToNum(scanResult);
            int count = 0;
            if (sCountMap.containsKey(autoNum)) {
                count = sCountMap.get(autoNum);
            }
            count++;
            sCountMap.put(autoNum, count);

            double level = levelMap.containsKey(autoNum) ? levelMap.get(autoNum) : 0;
            level += scanResult.level;
            levelMap.put(autoNum, level);

        }


        List<Map.Entry<Integer, Double>> entries = new ArrayList<Map.Entry<Integer, Double>>(levelMap.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<Integer, Double>>() {
            @Override
            public int compare(Map.Entry<Integer, Double> o1, Map.Entry<Integer, Double> o2) {
                int k1 = o1.getKey();
                int scanCount = sCountMap.get(k1);
                double level = o1.getValue();
                double averLevel1 = level / scanCount;

                int k2 = o2.getKey();
                int scanCount2 = sCountMap.get(k2);
                double level2 = o2.getValue();
                double averLevel2 = level2 / scanCount2;

                return Double.compare(averLevel2, averLevel1);

            }
        });
        sCountMap.clear();
        levelMap.clear();
        scanResultList.clear();
        List<Integer> autoNums = new ArrayList<>();
        for (Map.Entry<Integer, Double> entry : entries) {
            autoNums.add(entry.getKey());
        }
        return autoNums;

    }

    /**
     * Drops the first two SSID characters, appends "=", decrypts the rest with a key built from
     * the BSSID via DesUtil and parses the text as an int. An SSID of two characters or fewer, or
     * any exception (including a null SSID), leaves the result at 0. No instance fields are
     * touched, so this method needs no lock.
     */
    public int scanResultToNum(ScanResult scanResult) {
        int num = 0;
        try {
            if (scanResult.SSID.length() > 2) {
                String encryptedSsid = scanResult.SSID.substring(2) + "=";

                String key = DesUtil.genKeyByBSSID(scanResult.BSSID);
                String strNum = DesUtil.decrypt(encryptedSsid, key);

                num = Integer.parseInt(strNum);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return num;
    }
}
