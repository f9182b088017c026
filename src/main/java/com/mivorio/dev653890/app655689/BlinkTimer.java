package com.mivorio.dev653890.app655689;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). start() while
 * running does nothing, so repeated Paused reports keep one blink going.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(loop, INTERVAL_MILLIS);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
