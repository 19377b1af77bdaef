package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop(). A second
 * start() keeps the ticks already running.
 */
final class BlinkTimer {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, PERIOD_MS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
