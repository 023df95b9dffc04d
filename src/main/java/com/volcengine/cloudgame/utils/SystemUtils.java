/*
 * Static access to Android system properties through the hidden SystemProperties class.
 */
package com.volcengine.cloudgame.utils;

import android.os.SystemProperties;

public class SystemUtils {
    /**
     * Reads a system property, giving def when it is unset or empty.
     */
    public static String getProperty(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
