package com.calvonex.frame.numreceiver.util;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Wi-Fi number protocol: the SSID is "HD" + Base64 (without its one "=" pad) of the number's
 * decimal text, DES/ECB/PKCS5Padding encrypted with the key from getBssidKey.
 */
public class DESHelper {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** The last 8 hex digits of the BSSID, lower case, e.g. "aa:bb:cc:dd:ee:ff" gives "ccddeeff". */
    public static String getBssidKey(String bssid) {
        String hex = bssid.replace(":", "").toLowerCase();
        return hex.substring(hex.length() - 8);
    }

    public static String decrypt(String base64, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes(UTF8))));
        return new String(cipher.doFinal(Base64.decode(base64, Base64.DEFAULT)), UTF8);
    }
}
