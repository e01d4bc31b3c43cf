/*
 * Repeats a task on the main thread every 500 ms: start queues one tick after a full interval,
 * each tick runs the task then queues itself again, and stop removes the queued tick.
 */
package com.melrolio.KleberLucasMusicaGospel;

import android.os.Handler;
import android.os.Looper;

/** Runs a task every half second on the main thread between start and stop. */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) { this.task = task; }

    public void start() {
        // Clearing first keeps a second start from running two chains of ticks at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() { handler.removeCallbacks(tick); }
}
