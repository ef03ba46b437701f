package com.tordefen.screenrecorder.screen.recorder.utils.usage;

import android.content.Context;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.UsageAccessUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Polls the usage stats once a second while it has listeners and tells them when another app
 * (level 1: by package) or activity (level 2: by class name) comes to the foreground.
 */
public class UsageMonitor {

    private static final String TAG = "UsageMonitor";
    private static final int POLL_INTERVAL_MS = 1000;
    private static volatile UsageMonitor instance;

    private final Context context;
    private final List<MulticastPlatform.AppLaunchListener> listeners = new CopyOnWriteArrayList<>();
    private volatile int level = 1;
    private Thread pollThread;
    private String lastName;

    private UsageMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    public static UsageMonitor getInstance(Context context) {
        if (instance == null) {
            synchronized (UsageMonitor.class) {
                if (instance == null) {
                    instance = new UsageMonitor(context);
                }
            }
        }
        return instance;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public synchronized void addListener(MulticastPlatform.AppLaunchListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (pollThread == null && !listeners.isEmpty()) {
            pollThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    poll();
                }
            }, TAG);
            pollThread.start();
        }
    }

    public synchronized void removeListener(MulticastPlatform.AppLaunchListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && pollThread != null) {
            pollThread.interrupt();
            pollThread = null;
        }
    }

    private void poll() {
        while (!Thread.currentThread().isInterrupted() && !listeners.isEmpty()) {
            try {
                String name = level == 2
                        ? UsageAccessUtils.getLastClassWithin(context, POLL_INTERVAL_MS * 2)
                        : UsageAccessUtils.getLastPackageWithin(context, POLL_INTERVAL_MS * 2);
                if (name != null && !name.equals(lastName)) {
                    lastName = name;
                    for (MulticastPlatform.AppLaunchListener listener : listeners) {
                        listener.onAppLaunched(name);
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "poll: " + e.getMessage());
            }
            try {
                Thread.sleep(POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
