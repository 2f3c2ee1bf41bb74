/*
 * Static wrappers over android.util.Log that tag every message "POSComm"; exceptionLog logs at
 * error level with the exception's text and its stack trace.
 */
package com.pax.poscomm.utils;

import android.support.annotation.Keep;
import android.util.Log;

@Keep
public class CommLog {

    private static final String TAG = "POSComm";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void exceptionLog(Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
