package com.calvonex.zwf.commonutil;

import android.os.Environment;

public class SDCardUtil {
    /** Root of the external storage, without a trailing separator. */
    public static String getSDCardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
