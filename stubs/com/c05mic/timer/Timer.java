package com.c05mic.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Stand-in for the c05mic pause-resume countdown timer, which is not available here: counts the
 * time it has run (paused spans left out), calls onTick each time that reaches a multiple of the
 * update interval and onFinish once it reaches the duration (a duration of 0 or less never
 * finishes). Callbacks run on the looper of the thread that called start().
 */
public abstract class Timer {
    private final long updateInterval;
    private final long duration;
    private Handler handler;
    private boolean running = false;
    // Time run up to the last pause, and the uptime when it last started or resumed.
    private long elapsedBeforeResume = 0;
    private long resumedAt = 0;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            long elapsed = getElapsedTime();
            if (duration > 0 && elapsed >= duration) {
                elapsedBeforeResume = elapsed;
                running = false;
                onFinish();
            } else {
                onTick();
                if (running) {
                    scheduleNext();
                }
            }
        }
    };

    public Timer(long updateInterval, long duration) {
        this.updateInterval = updateInterval;
        this.duration = duration;
    }

    /** Called on each whole update interval of running time. */
    protected abstract void onTick();

    /** Called once when the running time reaches the duration. */
    protected abstract void onFinish();

    /** Starts counting from zero. */
    public void start() {
        cancel();
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        elapsedBeforeResume = 0;
        resumedAt = SystemClock.uptimeMillis();
        running = true;
        scheduleNext();
    }

    /** Stops counting and holds the elapsed time until resume(). */
    public void pause() {
        if (running) {
            elapsedBeforeResume = getElapsedTime();
            running = false;
            handler.removeCallbacks(step);
        }
    }

    /** Continues counting after pause(). */
    public void resume() {
        if (!running && handler != null && (duration <= 0 || elapsedBeforeResume < duration)) {
            resumedAt = SystemClock.uptimeMillis();
            running = true;
            scheduleNext();
        }
    }

    /** Stops the timer for good; getElapsedTime() keeps the time run so far. */
    public void cancel() {
        pause();
        handler = null;
    }

    /** Milliseconds run so far, paused spans left out. */
    public long getElapsedTime() {
        return elapsedBeforeResume + (running ? SystemClock.uptimeMillis() - resumedAt : 0);
    }

    // Next wake-up: the next multiple of the interval, or the duration if that comes first.
    private void scheduleNext() {
        long elapsed = getElapsedTime();
        long next = (elapsed / updateInterval + 1) * updateInterval;
        if (duration > 0 && next > duration) {
            next = duration;
        }
        handler.removeCallbacks(step);
        handler.postDelayed(step, next - elapsed);
    }
}
