package com.rentafen.khachiaa.Nasser.AlQatami;

import android.os.Handler;

/**
 * Runs a task every {@link #delay} ms on the main thread until stopped. The owner posts
 * {@link #runnable} once and sets {@link #running}; the runnable then re-posts itself.
 */
public class BlinkTask {

    public final Handler handler = new Handler();
    public final long delay = 500;
    public boolean running;
    public final Runnable runnable;

    public BlinkTask(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, delay);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
