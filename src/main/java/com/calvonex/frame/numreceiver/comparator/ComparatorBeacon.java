package com.calvonex.frame.numreceiver.comparator;

import java.util.Comparator;

import org.altbeacon.beacon.Beacon;

/**
 * Puts a beacon after another only when it is both farther and has lower RSSI; null sorts first.
 */
public class ComparatorBeacon implements Comparator<Beacon> {
    @Override
    public int compare(Beacon o1, Beacon o2) {
        if (o1 != null) {
            if (o2 == null) {
                return 1;
            } else if (o1 == o2) {
                return 0;
            } else if (o1.getDistance() > o2.getDistance() && o1.getRssi() < o2.getRssi()) {
                return 1;
            } else if (o2.getDistance() == o1.getDistance()) {
                return 0;
            }
        }
        return -1;
    }
}
