/*
 * Compares beacons by their estimated distance with Double.compare, so a closer beacon sorts
 * before a farther one; the same instance compares equal without reading its distance.
 */
package com.calvonex.frame.numreceiver.comparator;

import java.util.Comparator;

import org.altbeacon.beacon.Beacon;

/**
 * Orders beacons by distance, nearest first; null sorts first.
 */
public class ComparatorBeacon implements Comparator<Beacon> {
    @Override
    public int compare(Beacon o1, Beacon o2) {
        if (o1 != null) {
            if (o2 == null) {
                return 1;
            } else if (o1 == o2) {
                return 0;
            }
            return Double.compare(o1.getDistance(), o2.getDistance());
        }
        return o2 == null ? 0 : -1;
    }
}
