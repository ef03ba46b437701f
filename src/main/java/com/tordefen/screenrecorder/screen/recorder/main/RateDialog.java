/*
 * Shows a full-screen rating prompt on every Nth launch until the user chooses like. Counting
 * lives in default shared preferences. The static show stores the frequency, and the instance show
 * increments a launch counter, shows the dialog only when the counter is a multiple of the
 * frequency, then resets the counter. Like opens the app's store page and sets a rated flag that
 * stops all later prompts, and every button click dismisses the dialog.
 */
package com.tordefen.screenrecorder.screen.recorder.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class RateDialog implements View.OnClickListener{
    private Activity activity;
    private Dialog mDialog;
    private SharedPreferences sharedPreferences;

    public RateDialog(Activity activity) {
        this.activity = activity;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.activity);
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * Returns this either way, so callers can chain calls whether or not the dialog was shown.
     */
    public RateDialog show(final boolean isCancelable) {
        boolean rated = sharedPreferences.getBoolean("is_user_rated",false);
        if (!rated) {
            int rate_frequency = sharedPreferences.getInt("rate_frequency", 0);
            int rate_launcher_time = sharedPreferences.getInt("rate_launcher_time", 0);
            rate_launcher_time++;
            sharedPreferences.edit().putInt("rate_launcher_time", rate_launcher_time).apply();
            // With frequency 2, the first call moves the counter from 0 to 1, and since 1 % 2 is 1
            // nothing shows. The next call moves it to 2, and since 2 % 2 is 0 the counter resets
            // to 0 and the dialog shows. A frequency of 0 shows it on every call and avoids
            // dividing by zero.
            if (rate_frequency == 0 || (rate_launcher_time) % rate_frequency == 0) {
                sharedPreferences.edit().putInt("rate_launcher_time", 0).apply();
            } else {
                return this;
            }
            // Building and showing a dialog must run on the UI thread, so callers on other threads
            // can still use this method.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog is built once per instance and reused by later shows on the same
                    // instance.
                    if (mDialog == null) {
                        mDialog = new Dialog(activity);
                        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        mDialog.setContentView(getView());
                        mDialog.setCanceledOnTouchOutside(isCancelable);
                        mDialog.setCancelable(isCancelable);
                    }


                    Window dialogWindow = mDialog.getWindow();
                    if (dialogWindow != null) {
                        {
                            // A transparent background with full-screen size lets the inflated
                            // layout draw its own card and backdrop.
                            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                            dialogWindow.setAttributes(lp);
                        }
                    }

                    mDialog.show();
                }
            });
        }
        return this;
    }

    public boolean isShowing() {
        return mDialog != null ? mDialog.isShowing() : false;
    }

    /**
     * Dismissing is also posted to the UI thread, and is skipped when the dialog was never built
     * or is already hidden.
     */
    public RateDialog hide() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    if (mDialog != null) {
                        mDialog.dismiss();
                    }
                }
            }
        });
        return this;
    }

    /**
     * The layout and button ids are looked up by name at runtime, so the layout_dialog_rate layout
     * must define bt_dislike, bt_like and bt_close.
     */
    private View getView() {
        View view = LayoutInflater.from(getActivity()).inflate(getActivity().getResources().getIdentifier("layout_dialog_rate", "layout", getActivity().getPackageName()), null, false);
        view.findViewById(getActivity().getResources().getIdentifier("bt_dislike", "id", getActivity().getPackageName())).setOnClickListener(this);
        view.findViewById(getActivity().getResources().getIdentifier("bt_like", "id", getActivity().getPackageName())).setOnClickListener(this);
        view.findViewById(getActivity().getResources().getIdentifier("bt_close", "id", getActivity().getPackageName())).setOnClickListener(this);
        return view;
    }

    /**
     * The frequency is written before the instance show reads it, so each call's argument applies
     * right away, overwriting any earlier value.
     */
    public static RateDialog show(Activity activity, int showFrequency) {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt("rate_frequency", showFrequency).apply();
        RateDialog dialogIntro = new RateDialog(activity);
        dialogIntro.show(false);
        return dialogIntro;
    }

    @Override
    public void onClick(View v) {
        // Dislike and close only dismiss the dialog; like also opens the store page through a
        // market URI.
        if (v.getId() == getActivity().getResources().getIdentifier("bt_like", "id", getActivity().getPackageName())) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(intent);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Set even when opening the store failed, so the prompt never shows again after a
            // like.
            sharedPreferences.edit().putBoolean("is_user_rated",true).apply();
        }
        hide();
    }
}
