/*
 * Introduces YouTube live donations and sends the user on to PayPal setup. onCreate sets the
 * layout, then showPanel wires the title and back button, and dismissPanel wires the start button
 * and description text. The start button opens PaypalAccountEditActivity with "from_guide",
 * reports the click and closes this screen.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.report.LiveToolsReporter;
import com.tordefen.screenrecorder.screen.recorder.ui.FontTextView;

public class YoutubeLiveRewardGuideActivity extends AffinityActivity {

    private FontTextView rewardDescription;

    @Override
    protected String validateAlias() {
        return "youtube";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_live_reward_guide_activity_layout);
        showPanel();
        dismissPanel();
    }

    private void showPanel() {
        ((TextView) findViewById(R.id.durec_title)).setText(
                getResources().getString(R.string.dination_title));
        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void dismissPanel() {
        findViewById(R.id.live_start_setting_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "from_guide" is not "from_setting", so a successful save on the PayPal screen
                // continues to donation settings. finish() keeps the guide out of the back stack.
                PaypalAccountEditActivity.start(YoutubeLiveRewardGuideActivity.this, "from_guide");
                LiveToolsReporter.reportDonationEnableClick();
                finish();
            }
        });
        rewardDescription = findViewById(R.id.live_reward_des);
        rewardDescription.setText(R.string.paypal_account_fillin_guide);
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, YoutubeLiveRewardGuideActivity.class));
    }

    @Override
    public String getActivityAlias2() {
        return "reward guide";
    }
}
