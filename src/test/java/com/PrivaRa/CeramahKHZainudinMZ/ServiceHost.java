/*
 * Runs services under Robolectric as the system would: it keeps one created ServiceController per
 * service class and hands each intent the app started to that instance. runUntil drives
 * everything. On each pass it takes the oldest started intent, calls onStartCommand with a rising
 * start id and idles the main looper, so posted work and broadcasts get delivered. It stops when
 * the condition holds, or fails after 10 s. listen and await build on it.
 */
package com.PrivaRa.CeramahKHZainudinMZ;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for the services the app starts: each started intent goes to the one running
 * instance of its service, and bindService gets AudioCacheService's binder.
 */
final class ServiceHost {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per class, so repeated starts reach the same running instance.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by all services; the first start gets 1.
     */
    private int startId;

    ServiceHost() {
        // Creates AudioCacheService first. Its onBind gets a null intent here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    <T extends Service> T service(Class<T> type) {
        return type.cast(controller(type).get());
    }

    private ServiceController<? extends Service> controller(Class<? extends Service> type) {
        // create runs onCreate once per class, on first use.
        return services.computeIfAbsent(type, key -> Robolectric.buildService(type).create());
    }

    /**
     * Ends the running instance of the service, as stopService does.
     */
    void stop(Class<? extends Service> type) {
        // The service must be running, or remove returns null and destroy throws. A later start
        // builds a new instance.
        services.remove(type).destroy();
    }

    /**
     * Collects the broadcasts with these actions, as a receiver the app registers gets them.
     */
    List<Intent> listen(String... actions) {
        final List<Intent> received = new ArrayList<>();
        final IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // RECEIVER_NOT_EXPORTED limits it to the app's own broadcasts. onReceive runs when
        // runUntil idles the main looper.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        return received;
    }

    /**
     * Runs until a broadcast with this action arrives, and takes it off the list.
     */
    Intent await(List<Intent> received, String action) throws Exception {
        runUntil(() -> received.stream().anyMatch(intent -> action.equals(intent.getAction())));
        // The earliest match is returned first. get cannot fail, because runUntil returned only
        // after a match.
        final Intent intent = received.stream().filter(each -> action.equals(each.getAction())).findFirst().get();
        // Intent keeps Object.equals, so only this exact object is removed.
        received.remove(intent);
        return intent;
    }

    /**
     * Runs the started services and delivers what they broadcast until done holds.
     */
    void runUntil(BooleanSupplier done) throws Exception {
        final long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Checked before every pass, so a condition that never holds fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Pops the oldest queued intent, so intents run in the order they were started.
            final Intent started = shadowOf(app).getNextStartedService();
            // Robolectric lists bindService's intent among the started ones; the app starts
            // AudioCacheService only with an action.
            if (null != started && (null != started.getAction()
                    || !AudioCacheService.class.getName().equals(started.getComponent().getClassName()))) {
                // For example, a LOAD intent for Audio203855_PlaylistManager gets that class's
                // controller, created if absent. It then calls onStartCommand with flags 0 and the
                // next start id.
                controller(Class.forName(started.getComponent().getClassName()).asSubclass(Service.class))
                        .withIntent(started).startCommand(0, ++startId);
            } else if (null == started) {
                // With nothing queued, this gives other threads time before the next check.
                Thread.sleep(10);
            }
            // Delivers posted tasks and broadcasts on every pass, including those to listen's
            // receiver.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
