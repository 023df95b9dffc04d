/*
 * Holds one process-wide Context for code that gets none passed in; setContext stores the
 * application context, and getContext falls back to the running application found by reflection.
 */
package com.volcengine.cloudgame.utils;

import android.content.Context;

/**
 * Keeps the application context for classes that have none passed in, such as ScreenUtils and
 * Device. Before Bootstrap sets it, the process' current application is taken.
 */
public class ContextHolder {
    private static volatile Context sContext;

    public static Context getContext() {
        if (sContext == null) {
            try {
                // Calls the hidden ActivityThread.currentApplication(); any failure is swallowed
                // and null is returned, so the lookup is tried again on the next call.
                sContext = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (Exception ignored) {
            }
        }
        return sContext;
    }

    public static void setContext(Context context) {
        Context app = context.getApplicationContext();
        sContext = app != null ? app : context;
    }
}
