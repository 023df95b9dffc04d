// Stand-in for the maker's realx base library: holds the application context.
package com.bytedance.cloudgame.realx.base;

import android.content.Context;

public class ContextUtils {
    private static Context sApplicationContext;

    public static Context getApplicationContext() {
        return sApplicationContext;
    }

    public static void setApplicationContext(Context context) {
        sApplicationContext = context;
    }
}
