/*
 * Orders Wi-Fi scan results by signal level, stronger first: a lower level compares greater and
 * equal levels compare equal, so sorting puts the strongest network at index 0.
 */
package com.calvonex.frame.numreceiver.comparator;

import android.net.wifi.ScanResult;

import java.util.Comparator;

public class ComparatorWifi implements Comparator<ScanResult> {
    @Override
    public int compare(ScanResult o1, ScanResult o2) {
        if (o1 != null) {
            if (o2 == null) {
                return 1;
            } else if (o1 == o2) {
                return 0;
            } else if (o1.level < o2.level) {
                return 1;
            } else if (o2.level == o1.level) {
                return 0;
            }
        }
        return -1;
    }
}
