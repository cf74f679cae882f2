/*
 * Lazy singleton created when Holder is first loaded; the private constructor prevents other
 * instances.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

/**
 * The app's settings, one shared instance; it holds none yet.
 */
public final class Settings {

    public static final class Holder {
        public static final Settings INSTANCE = new Settings();
    }

    private Settings() {
    }
}
