/*
 * Base activity that reports page analytics (entry, resume and time spent between onStart and
 * onStop) and closes itself when a local quit broadcast arrives. onCreate first checks that the
 * subclass supplies a non-empty alias, then registers quitReceiver with LocalBroadcastManager;
 * onDestroy unregisters that same receiver instance, so both calls must stay paired. The alias
 * from getActivityAlias labels every report this class sends. Subclasses must override
 * getActivityAlias or getActivityAlias2, because the default path returns null and onCreate then
 * throws.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.InputMethodHelper;

public abstract class BaseActivity extends android.support.v7.app.AppCompatActivity implements TitleBar.BackPressListener {

    /**
     * Start time in milliseconds of the current visible session, with -1 meaning no open session,
     * so onStop reports at most once per onStart.
     */
    private long pageStartTime = -1;

    /**
     * Declared final so subclasses cannot override the persistable-bundle variant of onCreate.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before any report so a missing alias fails fast with an IllegalStateException
        // instead of sending events labelled "null" or "enter".
        validateAlias();
        ReportHelper.getInstance().reportDailyActive();
        registerQuitReceiver();
        // The event label is "enter" joined directly to the alias, so an alias of "Home" gives
        // "enterHome".
        ReportHelper.getInstance().reportEvent("category_base", "enter" + getActivityAlias(), null);
    }

    private void validateAlias() {
        if (TextUtils.isEmpty(getActivityAlias())) {
            throw new IllegalStateException("Must not be return null or empty string for getActivityAlias()");
        }
    }

    // Subclasses give their alias under either name; getActivityAlias is the one read here.
    public String getActivityAlias() {
        return getActivityAlias2();
    }

    /**
     * Returns null by default, so an activity that overrides neither alias method fails in
     * validateAlias.
     */
    public String getActivityAlias2() {
        return null;
    }

    @Override
    protected void onPause() {
        com.baidu.a.a_2.b(this);
        super.onPause();
    }

    @Override
    protected void onResume() {
        com.baidu.a.a_2.a(this);
        super.onResume();
        ReportHelper.getInstance().reportEvent(getActivityAlias());
    }

    @Override
    protected void onStart() {
        super.onStart();
        pageStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Worked example: onStart at 10000 ms and onStop at 13500 ms reports a duration of 3500
        // ms, then resets to -1 so a second onStop sends nothing.
        if (pageStartTime != -1) {
            ReportHelper.getInstance().reportTimedEvent(getActivityAlias(), "停留时长", "label", System.currentTimeMillis() - pageStartTime);
            pageStartTime = -1;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // If either listed exception is thrown, it is swallowed and the touch is reported as not
        // handled (false).
        boolean result = false;
        try {
            com.baidu.a.a_2.a(ev, this);
            result = super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException | IllegalStateException e) {

        }
        return result;
    }

    @Override
    public PackageManager getPackageManager() {
        // Delegates to the application context's PackageManager instead of this activity's own.
        return getApplicationContext().getPackageManager();
    }

    @Override
    protected void onDestroy() {
        // shouldClearData defaults to true; subclasses that return false keep the soft keyboard
        // untouched on destroy.
        if (shouldClearData()) {
            InputMethodHelper.hideSoftInput(this);
        }
        // Must unregister the same quitReceiver instance registered in onCreate, otherwise
        // LocalBroadcastManager keeps a reference to this finished activity.
        unregisterQuitReceiver();
        super.onDestroy();
    }

    protected boolean shouldClearData() {
        return true;
    }

    private void registerQuitReceiver() {
        IntentFilter filter = new IntentFilter("com.tordefen.screenrecorder.screen.recorder.action.QUIT_APP");
        LocalBroadcastManager.getInstance(this).registerReceiver(quitReceiver, filter);
    }

    private void unregisterQuitReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(quitReceiver);
    }

    /**
     * Created at field initialisation, before onCreate runs, so the instance exists when
     * registerQuitReceiver needs it.
     */
    private BroadcastReceiver quitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Rechecks the action even though the filter already restricts it, so only the quit
            // action finishes the activity.
            if (TextUtils.equals("com.tordefen.screenrecorder.screen.recorder.action.QUIT_APP", action)) {
                finish();
            }
        }
    };
}
