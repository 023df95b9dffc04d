/*
 * Forwards tagged log calls unchanged to android.util.Log, one method per level. The extra error
 * variant also logs a throwable's stack trace.
 */
package com.android.cloudgame.utils.log;

import android.util.Log;

/**
 * The log front of the com.android.* classes, over android.util.Log.
 */
public class ALogUtil {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
