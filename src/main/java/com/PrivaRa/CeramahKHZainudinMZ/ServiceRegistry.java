/*
 * Lazy singleton: INSTANCE is created when Holder is first loaded, and the private constructor
 * prevents any other instance.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

/**
 * The app's service registry, one shared instance; nothing registers with it yet.
 */
public final class ServiceRegistry {

    public static final class Holder {
        public static final ServiceRegistry INSTANCE = new ServiceRegistry();
    }

    private ServiceRegistry() {
    }
}
