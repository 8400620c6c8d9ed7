/*
 * Queues runnables on the main looper without waiting for them to run; get() returns a new
 * instance, with its own Handler, on each call.
 */
package com.calvonex.frame.numreceiver.util;

import android.os.Handler;
import android.os.Looper;

/** Runs callbacks on the main thread. */
public class Platform {
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public static Platform get() {
        return new Platform();
    }

    public void execute(Runnable runnable) {
        mHandler.post(runnable);
    }
}
