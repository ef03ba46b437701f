package com.tordefen.screenrecorder.screen.recorder.main.rate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.tordefen.screenrecorder.screen.recorder.main.RateDialog;

import java.lang.ref.WeakReference;

/**
 * Shows the rate dialog from places that hold only the application context: on the activity
 * that is in front, or, when none is known yet, on the next activity that resumes. RateDialog
 * itself skips it once the user has rated and applies the stored frequency.
 */
public class RateManager {

    private static WeakReference<Activity> resumedActivity;
    private static boolean pending;

    public static void show(Context context) {
        Activity activity = resumedActivity == null ? null : resumedActivity.get();
        if (activity != null && !activity.isFinishing()) {
            new RateDialog(activity).show(true);
        } else {
            pending = true;
        }
    }

    public static void showRateDialog(Context context) {
        show(context);
    }

    public static void showRateIfNeeded(Context context) {
        show(context);
    }

    public static void maybeShowRating(Context context) {
        show(context);
    }

    /** Called once by the application at start, so the activity in front is always known. */
    public static void register(Application app) {
        app.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityResumed(Activity activity) {
                        resumedActivity = new WeakReference<>(activity);
                        if (pending) {
                            pending = false;
                            new RateDialog(activity).show(true);
                        }
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        if (resumedActivity != null && resumedActivity.get() == activity) {
                            resumedActivity = null;
                        }
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
    }
}
