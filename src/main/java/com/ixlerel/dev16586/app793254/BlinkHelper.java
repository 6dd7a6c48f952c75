/*
 * Repeats a task on the main looper every 500 ms from start until stop. Each tick runs the task
 * and then posts itself again; start posts the first tick only when not already running, and stop
 * removes the pending tick.
 */
package com.ixlerel.dev16586.app793254;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second between start and stop. */
public class BlinkHelper {
    private static final int INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    public BlinkHelper(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Reposting after the task means each interval counts from the end of the previous
                // run.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // A second start while running posts nothing, so only one tick chain exists.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        // removeCallbacks drops the pending tick, so no further run is scheduled.
        handler.removeCallbacks(tick);
    }
}
