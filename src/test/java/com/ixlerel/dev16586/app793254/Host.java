/*
 * Plays the system's part for Robolectric tests. bindServices creates AudioService and
 * AudioCacheService and registers their binders. listen collects local broadcasts into a list.
 * pump starts every service the app asked for, and await polls pump until a matching broadcast
 * arrives. Services are kept one per class name, created on first need and destroyed by close.
 * Tests must call close because the receiver is registered with the application-wide
 * LocalBroadcastManager.
 */
package com.ixlerel.dev16586.app793254;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part for the tests: runs the services that the app starts, one instance a
 * class, and keeps the local broadcasts that the app sends.
 */
final class Host {
    static final String PREFIX = "com.ixlerel.dev16586.app793254.";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Grows for the whole test. await removes only the intent it returns, and count reads whatever
     * is left.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name, so pump's lookup by a component's class name finds the controller that
     * service created.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Incremented before each start, so every onStartCommand gets a new id, starting at 1.
     */
    private int startId;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent intent) { broadcasts.add(intent); }
    };

    /**
     * Runs the app's bound services, AudioService and AudioCacheService, as the system would, and
     * gives MediaPlayer, the device's part, a 3 s track for every source.
     */
    Host bindServices() {
        // A duration of 3000 ms and a preparation delay of 0, for any source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent audio = new Intent(app, AudioService.class);
        // AudioService is matched by component alone, and the cache service by the exact intent.
        // Both get the binder of the single instance held in services, so bound calls and started
        // commands reach the same object.
        shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(),
                service(AudioService.class).onBind(audio));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
        return this;
    }

    /** Keeps the broadcasts of the given actions, each named after PREFIX. */
    Host listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        // Lets intents that carry the default category match as well. An intent with no category
        // matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(PREFIX + action);
        }
        // A second call registers the same receiver with another filter, so actions are added, not
        // replaced.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // Builds and creates a service only on the first call for its class. Later calls return
        // that same instance.
        return (T) services.computeIfAbsent(type.getName(),
                name -> Robolectric.buildService(type).create()).get();
    }

    /** Starts the services the app asked for and delivers what is queued on the main thread. */
    void pump() {
        // Runs queued main-thread work first, since that work may be what requests the services.
        ShadowLooper.idleMainLooper();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric lists bindings as starts too; the cache service is only ever started
            // with an action.
            if (next.getAction() == null && next.getComponent().getClassName().equals(AudioCacheService.class.getName())) {
                continue;
            }
            try {
                // Called only so the controller exists before the lookup below.
                service(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class));
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // Delivers the intent as onStartCommand with flags 0, then idles so work posted by the
            // command is run before the next start.
            services.get(next.getComponent().getClassName()).withIntent(next).startCommand(0, ++startId);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Pumps until a broadcast whose action ends so arrives, and returns the latest. */
    Intent await(String action) throws InterruptedException {
        // Up to 1000 rounds of pump plus a 10 ms sleep, roughly 10 s, to wait for work done off
        // the main thread such as downloads.
        for (int i = 0; i < 1000; i++) {
            pump();
            // Scans newest first, so when several match, the most recent is returned and removed,
            // and older ones stay for count.
            for (int j = broadcasts.size() - 1; j >= 0; j--) {
                if (broadcasts.get(j).getAction().endsWith(action)) {
                    return broadcasts.remove(j);
                }
            }
            Thread.sleep(10);
        }
        // Lists every broadcast still held, to show what did arrive instead.
        throw new AssertionError("no " + action + " in " + broadcasts);
    }

    /** Ends what the test started: the broadcast manager outlives the test's application. */
    void close() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    /**
     * Counts by suffix like await but removes nothing. Broadcasts already returned by await are no
     * longer counted.
     */
    int count(String action) {
        int n = 0;
        for (Intent b : broadcasts) {
            n += b.getAction().endsWith(action) ? 1 : 0;
        }
        return n;
    }
}
