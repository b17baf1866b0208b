/*
 * Sends debug and error lines to Android's log under one shared tag.
 */
package com.brabelor.lib;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "brabelor";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
