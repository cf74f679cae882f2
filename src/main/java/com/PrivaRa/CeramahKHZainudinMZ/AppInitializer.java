/*
 * Holds one application Context in a static field for code that has no caller to ask, such as
 * AudioCacheMap's cache directory. init must run first, because getContext returns null until
 * then.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.content.Context;

/**
 * Keeps the application context for the parts that get none from a caller.
 */
public final class AppInitializer {

    private static Context context;

    private AppInitializer() {
    }

    public static void init(Context context) {
        // The application context lives as long as the process, so this static field keeps no
        // screen alive.
        AppInitializer.context = context.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
