package com.qualato.tianti.core;

import android.os.Handler;
import android.os.Looper;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;

/**
 * Watches the main thread: every 5 s it posts a tick there and, if the tick has not run 5 s later,
 * logs the main thread's stack. Code that is known to block the main thread sets paused around it.
 */
public class AnrWatchdog implements Runnable {
    private static final Logger logger = LogManager.getLogger(AnrWatchdog.class);
    private static final long TIMEOUT = 5000;
    /**
     * Written by other threads and read by the watchdog thread, hence volatile.
     */
    public static volatile boolean paused = false;
    private static Thread thread;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ticked;

    public static synchronized void start() {
        // One watchdog thread per process; later calls do nothing.
        if (thread == null) {
            thread = new Thread(new AnrWatchdog(), "anr_watchdog");
            // Daemon, so the watchdog never keeps the process alive.
            thread.setDaemon(true);
            thread.start();
        }
    }

    @Override
    public void run() {
        while (true) {
            // One round: clear the flag, post a tick to the main thread, then check the flag after
            // TIMEOUT.
            ticked = false;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ticked = true;
                }
            });
            try {
                Thread.sleep(TIMEOUT);
            } catch (InterruptedException e) {
                // Interrupting the thread ends the watchdog.
                return;
            }
            if (!ticked && !paused) {
                StringBuilder sb = new StringBuilder();
                for (StackTraceElement element : Looper.getMainLooper().getThread().getStackTrace()) {
                    sb.append("\n\tat ").append(element);
                }
                logger.debug("main thread blocked for over {} ms:{}", TIMEOUT, sb);
            }
        }
    }
}
