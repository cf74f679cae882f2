/*
 * Application entry point. MultiDex is installed as soon as the base context attaches. On create,
 * it builds an Otto event bus, caches the resources and application context in static fields, and
 * then touches the settings holder, the app initializer and the service registry holder in that
 * order.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.otto.Bus;

/**
 * The application class.
 */
public class AndromoApplication extends AirBopApplication {

    private static Context appContext;
    private static Resources resources;
    private Bus eventBus;

    @Override
    protected void attachBaseContext(Context base) {

        super.attachBaseContext(base);
        // This runs after super, once the base context exists, and before onCreate, so classes in
        // secondary dex files can load during startup.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {

        super.onCreate();

        eventBus = new Bus();

        resources = getResources();
        appContext = getApplicationContext();

        Settings preferences = Settings.Holder.INSTANCE;
        AppInitializer.init(this);

        ServiceRegistry services = ServiceRegistry.Holder.INSTANCE;
    }

}
