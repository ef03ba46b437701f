/*
 * A base screen for the YouTube player that reports usage and can be closed by in-process quit
 * broadcasts. onCreate checks the subclass alias, reports a daily-active event and registers the
 * quit receiver, which onDestroy unregisters. onResume reports the alias as an event, and onStart
 * and onStop bracket a timing that is reported under the alias. The receiver finishes the screen
 * on the general quit action, or on the exclude and include actions depending on whether the
 * broadcast's affinity extra matches getAffinityKey.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.baidu.a.a_2;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.InputMethodHelper;

public abstract class QuitAwareActivity extends YouTubeBaseActivity {
    /**
     * Used as the event name in every report from this class; it must be non-empty or onCreate
     * throws.
     */
    public abstract String getActivityAlias();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, so a subclass with no alias fails when it starts
        // instead of sending reports with no name.
        checkActivityAlias();
        ReportHelper.getInstance();
        ReportHelper.reportDailyActive();
        registerQuitReceiver();
    }

    private void checkActivityAlias() {
        String alias = getActivityAlias();
        if (TextUtils.isEmpty(alias)) {
            throw new IllegalStateException("Must not be return null or empty string for getActivityAlias()");
        }
    }

    /**
     * Start of the visible period in milliseconds, or -1 when none is open. onStop reports only
     * while a time is held and then resets it, so each start and stop pair is reported once.
     */
    private long startTime = -1;


    @Override
    protected void onStart() {
        super.onStart();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onResume() {
        a_2.a(this);
        super.onResume();
        ReportHelper.getInstance();
        ReportHelper.reportEvent(getActivityAlias());
    }

    @Override
    protected void onPause() {
        a_2.b(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (startTime != -1) {
            ReportHelper.getInstance();
            // The reported value is the elapsed time: started at 10,000 ms and stopped at 25,000
            // ms gives 15,000 ms.
            ReportHelper.reportTimedEvent(getActivityAlias(), "停留时长", "label", System.currentTimeMillis() - startTime);
            startTime = -1;
        }
    }

    @Override
    protected void onDestroy() {
        // Subclasses that return false skip hiding the soft keyboard; the receiver is unregistered
        // either way.
        if (shouldFinishOnDestroy()) {
            InputMethodHelper.hideSoftInput(this);
        }
        unregisterQuitReceiver();
        super.onDestroy();
    }

    protected boolean shouldFinishOnDestroy(){
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean consumed = false;
        // Any exception thrown while dispatching is caught, and the event is then reported as not
        // consumed.
        try {
            a_2.a(ev,this);
            consumed = super.dispatchTouchEvent(ev);
        } catch (Exception e) {

        }
        return consumed;
    }

    @Override
    public PackageManager getPackageManager() {
        return getApplicationContext().getPackageManager();
    }

    private BroadcastReceiver quitReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals("com.tordefen.screenrecorder.screen.recorder.action.QUIT_APP", intent.getAction())) {
                finish();
            } else if ("com.tordefen.screenrecorder.editor.action.QUIT_EXCLUDE_ACTIVITY".equals(intent.getAction())) {
                // On the exclude action, every screen whose affinity differs from the extra
                // finishes, so only the named group stays open. A missing extra compares unequal
                // to "youtube", so this screen closes.
                if (!TextUtils.equals(intent.getStringExtra("key_affinity"), getAffinityKey())) {
                    finish();
                }
            } else if ("com.tordefen.screenrecorder.editor.action.QUIT_INCLUDE_ACTIVITY".equals(intent.getAction())) {
                // On the include action, only screens in the named group finish.
                if (TextUtils.equals(intent.getStringExtra("key_affinity"), getAffinityKey())) {
                    finish();
                }
            }
        }
    };

    /**
     * The default group is "youtube"; override this to put a subclass in another group for the
     * exclude and include quit actions.
     */
    protected String getAffinityKey() {
        return "youtube";
    }

    private void registerQuitReceiver() {
        IntentFilter filter = new IntentFilter("com.tordefen.screenrecorder.screen.recorder.action.QUIT_APP");
        filter.addAction("com.tordefen.screenrecorder.editor.action.QUIT_EXCLUDE_ACTIVITY");
        filter.addAction("com.tordefen.screenrecorder.editor.action.QUIT_INCLUDE_ACTIVITY");
        // Registered with the local broadcast manager, so only broadcasts sent inside this process
        // reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(quitReceiver, filter);
    }

    private void unregisterQuitReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(quitReceiver);
    }
}
