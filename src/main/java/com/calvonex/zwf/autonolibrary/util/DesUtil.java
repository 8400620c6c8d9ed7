package com.calvonex.zwf.autonolibrary.util;

import com.calvonex.frame.numreceiver.util.DESHelper;

/** The Wi-Fi SSID number decoding of DESHelper under the names NoUtil uses. */
public class DesUtil {
    public static String genKeyByBSSID(String bssid) {
        return DESHelper.getBssidKey(bssid);
    }

    public static String decrypt(String base64, String key) throws Exception {
        return DESHelper.decrypt(base64, key);
    }
}
