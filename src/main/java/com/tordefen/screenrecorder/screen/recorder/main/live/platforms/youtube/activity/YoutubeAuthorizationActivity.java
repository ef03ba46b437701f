/*
 * Runs one YouTube authorization step in a short-lived activity and reports the outcome to the
 * rest of the app through a local broadcast. start wraps the caller's authorization intent with a
 * source tag and the authorization request code. onCreate, or onNewIntent for an existing
 * instance, hands these to dispatchRequest, which either starts the wrapped intent for a result or
 * asks for the GET_ACCOUNTS permission. onActivityResult turns the authorization result into a
 * "LIVE_AUTH" broadcast that carries the source tag and a boolean, then finishes. A static request
 * code, shared by all instances, is set in onCreate, cleared in onDestroy and checked by start to
 * refuse overlapping launches.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.ContextCompat;

import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.utils.HomeKeyReceiverManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class YoutubeAuthorizationActivity extends AffinityActivity {
    /**
     * Shared by every instance: it holds the code the live instance is handling, or 0 once that
     * instance is destroyed, and isPendingAuth compares it with REQUEST_AUTHORIZATION.
     */
    private static int requestCode;

    /**
     * Source tag supplied by the caller and copied into the result broadcast, so receivers can
     * tell which caller started the authorization.
     */
    private String from;

    public static void start(Context context, Intent intent, String from) {
        // While an authorization is pending, the call is dropped: no activity starts and no
        // broadcast follows for this request.
        if (!isPendingAuth()) {
            Intent starter = new Intent(context, YoutubeAuthorizationActivity.class);
            starter.putExtra(KEY_TARGET_INTENT, intent);
            starter.putExtra(KEY_FROM, from);
            starter.putExtra(KEY_REQUEST_CODE, REQUEST_AUTHORIZATION);
            // NEW_TASK is needed when the context passed in is not an activity, such as the
            // application or a service.
            starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(starter);
        }
    }

    @Override
    protected String validateAlias() {
        return "youtube";
    }

    private static final String KEY_REQUEST_CODE = "request_code";
    private static final int REQUEST_AUTHORIZATION = 1001;
    private static final int REQUEST_AUTHORIZATION_PERMISSION = 1003;
    private static final String TARGET_AUTHORIZATION_RESULT = "LIVE_AUTH";
    private static final String KEY_TARGET_INTENT = "target_intent";
    private static final String TAG = "YoutubeAuthorizationActivity";
    private static final String KEY_AUTH_RESULT = "auth_result";

    private static final String KEY_FROM = "from";

    private void dispatchRequest(Intent intent, int requestCode) {
        switch (requestCode) {
            case REQUEST_AUTHORIZATION:
                // The caller's intent travels as a parcelable extra and is started under the same
                // code, so onActivityResult recognises its result by REQUEST_AUTHORIZATION.
                Intent targetIntent = intent.getParcelableExtra(KEY_TARGET_INTENT);
                startActivityForResult(targetIntent, requestCode);
                break;
            case REQUEST_AUTHORIZATION_PERMISSION:
                // The outcome of this request arrives in onRequestPermissionsResult, not in
                // onActivityResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_AUTHORIZATION_PERMISSION);
                LiveEventLogger.logYoutubeReport();
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG, "onCreate");
        if (getIntent() != null) {
            // Written to the static field before dispatching, which is what marks authorization as
            // pending for start. A missing extra gives 0, which matches no case, so the activity
            // stays open until the home key or destroy.
            requestCode = getIntent().getIntExtra(KEY_REQUEST_CODE, 0);
            from = getIntent().getStringExtra(KEY_FROM);
            dispatchRequest(getIntent(), requestCode);
            // The home key finishes the activity, and onDestroy then clears the pending code so
            // start can launch again.
            HomeKeyReceiverManager.register(this, TAG, new HomeKeyReceiverManager.HomeKeyCallback() {
                @Override
                public boolean shouldRemove() {
                    Logger.info(TAG, "home key clicked");
                    finish();
                    return true;
                }
            });
        } else {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.info(TAG, "onNewIntent:");
        if (intent != null) {
            // This local code shadows the static field, so the field keeps the value set in
            // onCreate while the new request is dispatched.
            int requestCode = intent.getIntExtra(KEY_REQUEST_CODE, 0);
            Logger.info(TAG, "requestCode:" + requestCode);
            from = intent.getStringExtra(KEY_FROM);
            dispatchRequest(intent, requestCode);
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        HomeKeyReceiverManager.unregister(this, TAG);
        // Clearing the shared code here is what lets start launch the next authorization.
        requestCode = 0;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_AUTHORIZATION) {
            Logger.info(TAG, "REQUEST_AUTHORIZATION:::" + resultCode);
            // The broadcast stays inside the app process; receivers match the "LIVE_AUTH" action
            // and read the "from" and "auth_result" extras.
            Intent result = new Intent(TARGET_AUTHORIZATION_RESULT);
            result.putExtra(KEY_FROM, from);
            // Any result other than RESULT_OK, cancellation included, is reported as false.
            if (resultCode == RESULT_OK) {
                result.putExtra(KEY_AUTH_RESULT, true);
            } else {
                result.putExtra(KEY_AUTH_RESULT, false);
            }
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(result);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Reached on every branch, so each result ends the activity.
        finish();
    }

    @Override
    public String getActivityAlias() {
        return "GoogleLoginActivity";
    }

    public void onConnected(Bundle bundle) {
        Logger.info(TAG, "connected.");
    }

    public void onConnectionSuspended(int i) {
        Logger.info(TAG, "onConnectionSuspended.");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_AUTHORIZATION_PERMISSION) {
            if (permissions != null && permissions.length > 0 && grantResults != null && grantResults.length > 0) {
                Logger.info(TAG, "grantResults:" + grantResults[0]);
                // Reads the current permission state instead of grantResults, so the logged
                // outcome matches what the system holds now.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
                    Logger.info(TAG, "GET_ACCOUNTS permission is granted.");
                    LiveEventLogger.logYoutubeReportSuccess();
                } else {
                    Logger.info(TAG, "GET_ACCOUNTS permission is denied.");
                    LiveEventLogger.logYoutubeReportFailure();
                }
                ((DuRecorderApplication) DuRecorderApplication.getAppContext()).showFloatWindow(true, "permission");
                finish();
            } else {
                // With empty permission or result arrays, the activity is left open.
                Logger.info(TAG, "onRequestPermissionsResult exception");
            }
        }
    }

    private static boolean isPendingAuth() {
        return requestCode == REQUEST_AUTHORIZATION;
    }
}
