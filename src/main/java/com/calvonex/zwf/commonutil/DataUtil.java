package com.calvonex.zwf.commonutil;

import android.content.Context;

import java.io.File;

public class DataUtil {
    /** Deletes everything in the internal and external cache folders, keeping the folders. */
    public static void clearAllCache(Context context) {
        deleteChildren(context.getCacheDir());
        deleteChildren(context.getExternalCacheDir());
    }

    private static void deleteChildren(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) deleteChildren(f);
            f.delete();
        }
    }
}
