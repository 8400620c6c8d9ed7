/*
 * Holds the string keys shared by BasePushService and its callers, split into intent extras and
 * local broadcast actions.
 */
package com.calvonex.zwf.hdpush.common;

public final class Intents {
    /**
     * The private constructor means the class is only a holder for constants.
     */
    private Intents(){
    }

    /**
     * The keys onStartCommand and the receiver read; every value, the port included, is passed as
     * a String.
     */
    public static final class Extra {
        public static final String SERVER_IP = "com.calvonex.zwf.hdpush.SERVER_IP";
        public static final String SERVER_PORT = "com.calvonex.zwf.hdpush.SERVER_PORT";
        public static final String DEVICE_NO = "com.calvonex.zwf.hdpush.DEVICE_NO";
    }

    /**
     * Sent with LocalBroadcastManager: BasePushService takes them only from this app.
     */
    public static final class Action {
        public static final String CHANGE_DEVICE_NO = "com.calvonex.zwf.hdpush.CHANGE_DEVICE_NO";
        public static final String CHANGE_SERVER_IP = "com.calvonex.zwf.hdpush.CHANGE_SERVER_IP";
        public static final String CHANGE_SERVER_PORT = "com.calvonex.zwf.hdpush.CHANGE_SERVER_PORT";
    }
}
