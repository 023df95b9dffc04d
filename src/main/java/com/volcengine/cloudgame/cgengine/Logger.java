/*
 * Thin static wrapper over android.util.Log with info, debug and error levels, each passing the
 * tag and message through unchanged.
 */
package com.volcengine.cloudgame.cgengine;

import android.util.Log;

/**
 * The SDK's log front over android.util.Log.
 */
public class Logger {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
