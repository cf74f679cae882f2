/*
 * Finds the launcher activity through the package manager's launch intent and sets it up. It then
 * runs the started services until the list has an adapter, and prints each row's title.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * Starts the app as a launcher would and prints the lectures its list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        final Context app = RuntimeEnvironment.getApplication();
        // Made before setup, so a bindService during setup gets AudioCacheService's binder.
        final ServiceHost host = new ServiceHost();
        final Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Expects the list to be the content view's first child.
        final ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        host.runUntil(() -> null != list.getAdapter());
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are maps, and a missing "title" key prints null.
            System.out.println(((Map<?, ?>) list.getItemAtPosition(i)).get("title"));
        }
    }
}
