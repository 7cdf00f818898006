/*
 * Sends the application's log lines to android.util.Log under a single tag, and keeps the verbose
 * switch, which stays false until initialize reads the application's flags.
 */
package com.renverex.mobilebanking;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Writes to android.util.Log under one tag for the whole application. LOGV is false until
 * initialize runs, and then true only in a debuggable build.
 */
public class Log {
    private static final String TAG = "RevMobile";

    public static boolean LOGV = false;

    public static void initialize(Context context) {
        // Masks out the FLAG_DEBUGGABLE bit; any nonzero result means the manifest marks the build
        // as debuggable.
        LOGV = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void v(String message) {
        android.util.Log.v(TAG, message);
    }

    public static void e(String message) {
        android.util.Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        android.util.Log.e(TAG, message, throwable);
    }
}
