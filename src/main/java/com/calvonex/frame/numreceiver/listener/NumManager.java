/*
 * Keeps one process-wide set of listeners in a static HashSet and forwards beacon lists and
 * numbers to each of them in turn. Registering the same listener twice keeps one copy, and
 * listeners are called in whatever order the set iterates.
 */
package com.calvonex.frame.numreceiver.listener;

import java.util.HashSet;
import java.util.List;

import org.altbeacon.beacon.Beacon;

public class NumManager {
    private static HashSet<OnNumChangeListener> listeners = new HashSet<>();

    public static void registerNumChangeListener(OnNumChangeListener listener) {
        listeners.add(listener);
    }

    public static void unregisterNumChangeListener(OnNumChangeListener listener) {
        listeners.remove(listener);
    }

    public static void notifyNumChange(int num) {
        for (OnNumChangeListener listener : listeners) {
            listener.onNumChange(num);
        }
    }

    public static void notifyBeaconListChange(List<Beacon> beacons) {
        for (OnNumChangeListener listener : listeners) {
            listener.onBeaconListChange(beacons);
        }
    }

    public interface OnNumChangeListener {
        void onNumChange(int num);

        void onBeaconListChange(List<Beacon> beacons);
    }

}
