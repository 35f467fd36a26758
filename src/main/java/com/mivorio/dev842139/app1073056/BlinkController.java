package com.mivorio.dev842139.app1073056;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread about twice a second until stopped (the paused-time blink). */
public class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; does nothing while already running. */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        handler.post(loop);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
