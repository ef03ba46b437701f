package com.tordefen.screenrecorder.screen.recorder.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs work on the main (UI) thread through one Handler, or on a shared background pool.
 * The post / runOnUiThread family goes to the main thread; execute / runInBackground and
 * their aliases go to the background pool.
 */
public class ThreadUtils {

    private static Handler mainHandler;
    private static ExecutorService backgroundExecutor;
    private static ScheduledExecutorService delayedExecutor;

    /** A name under which some callers reach the same main-thread and background methods. */
    public static class Worker extends ThreadUtils {
    }

    public static synchronized void init() {
        getMainHandler();
        getBackgroundExecutor();
    }

    private static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private static synchronized ExecutorService getBackgroundExecutor() {
        if (backgroundExecutor == null) {
            backgroundExecutor = Executors.newCachedThreadPool();
        }
        return backgroundExecutor;
    }

    private static synchronized ScheduledExecutorService getDelayedExecutor() {
        if (delayedExecutor == null) {
            delayedExecutor = Executors.newSingleThreadScheduledExecutor();
        }
        return delayedExecutor;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // ---- main thread ----

    /** Runs at once when called on the main thread, else posts it there. */
    public static void runOnUiThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            getMainHandler().post(runnable);
        }
    }

    public static void runOnMainThread(Runnable runnable) {
        runOnUiThread(runnable);
    }

    public static void post(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    public static void postOnMain(Runnable runnable) {
        post(runnable);
    }

    public static void postToUiThread(Runnable runnable) {
        post(runnable);
    }

    public static void postOnUiThread(Runnable runnable) {
        post(runnable);
    }

    public static void postToMainThread(Runnable runnable) {
        post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        getMainHandler().postDelayed(runnable, delayMillis);
    }

    public static void runOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void runDelayed(Runnable runnable, long delayMillis) {
        postDelayed(runnable, delayMillis);
    }

    public static void removeCallbacks(Runnable runnable) {
        getMainHandler().removeCallbacks(runnable);
    }

    // ---- background ----

    public static void execute(Runnable runnable) {
        getBackgroundExecutor().execute(runnable);
    }

    public static void runInBackground(Runnable runnable) {
        execute(runnable);
    }

    public static void runOnBackground(Runnable runnable) {
        execute(runnable);
    }

    public static void runAsync(Runnable runnable) {
        execute(runnable);
    }

    public static void runAsync(Runnable runnable, long delayMillis) {
        runInBackgroundDelayed(runnable, delayMillis);
    }

    public static void runOnWorkerThread(Runnable runnable) {
        execute(runnable);
    }

    public static void runOnBackgroundThread(Runnable runnable) {
        execute(runnable);
    }

    public static void runInBackgroundDelayed(final Runnable runnable, long delayMillis) {
        getDelayedExecutor().schedule(new Runnable() {
            @Override
            public void run() {
                execute(runnable);
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
