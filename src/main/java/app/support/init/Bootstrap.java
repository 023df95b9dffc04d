/*
 * Registers a context for code that reads ContextHolder, preferring the application context.
 */
package app.support.init;

import android.content.Context;

import com.volcengine.cloudgame.utils.ContextHolder;

public class Bootstrap {
    /** Keeps the application context (the given one if it has none) for ContextHolder. */
    public static void init(Context context) {
        // The application context outlives activities. The null check falls back to the given
        // context itself.
        Context app = context.getApplicationContext();
        ContextHolder.setContext(app != null ? app : context);
    }
}
