package com.PrivaRa.CeramahKHZainudinMZ;

import android.app.Application;

/**
 * Stand-in for the push-messaging SDK's application base: a plain Application. The push service
 * is not rebuilt.
 */
public class AirBopApplication extends Application {
}
