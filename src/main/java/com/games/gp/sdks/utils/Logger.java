/*
 * Writes info, debug and error lines to the Android log under one fixed tag, which the tests
 * filter on.
 */
package com.games.gp.sdks.utils;

import android.util.Log;

public class Logger {
    private static final String TAG = "GPSDK";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
