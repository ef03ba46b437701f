package com.tordefen.screenrecorder.screen.recorder.main.settings;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;

public class DuAboutActivity extends BaseActivity {

    private TextView appNameView;
    private TextView versionView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_about_activity);
        initTitleBar();
        initViews();
    }

    @Override
    public String getActivityAlias() {
        return "关于我们页";
    }

    private void initTitleBar() {
        TextView title = findViewById(R.id.durec_title);
        title.setText(R.string.durec_menu_about);

        View back = findViewById(R.id.durec_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DuAboutActivity.this.finish();

            }
        });
    }

    private void initViews() {

        appNameView = findViewById(R.id.durecord_about_app_name);


        versionView = findViewById(R.id.durecord_about_version);
        versionView.setText(getVersionName(this));

        TextView copyrightView = findViewById(R.id.durecord_about_copy_right);

        String userProtocol = getString(R.string.durec_about_protocol);
        String privacyPolicy = getString(R.string.durec_privacy_policy);
        String copyRight = getString(R.string.durec_about_copy_right, userProtocol, privacyPolicy);

        // indexOf gives the first occurrence, and each span runs from there for the phrase's
        // length, end exclusive. For example, a phrase at 10 with length 4 covers characters 10 to
        // 13.
        int userProtocolIndex = copyRight.indexOf(userProtocol);
        int privacyPolicyIndex = copyRight.indexOf(privacyPolicy);


        SpannableString spannableString = new SpannableString(copyRight);
        // Overriding updateDrawState draws the phrase gray and underlined, in place of the default
        // link color.
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                DuWebViewActivity.openUserAgreement(DuAboutActivity.this);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#b5b5b5"));
                ds.setUnderlineText(true);
                ds.clearShadowLayer();
            }
        }, userProtocolIndex, userProtocolIndex + userProtocol.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The privacy phrase gets both an UnderlineSpan and a ClickableSpan over the same range,
        // and the clickable span draws an underline as well.
        spannableString.setSpan(new UnderlineSpan(), privacyPolicyIndex, privacyPolicyIndex + privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View v) {
                DuWebViewActivity.openPrivacyPolicy(DuAboutActivity.this);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(Color.parseColor("#b5b5b5"));
                ds.setUnderlineText(true);
                ds.clearShadowLayer();
            }
        }, privacyPolicyIndex, privacyPolicyIndex + privacyPolicy.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        copyrightView.setText(spannableString);
        // Without this movement method, the TextView would not deliver taps to the ClickableSpans.
        copyrightView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Returns a fixed version name. When BuildFlags.debugEnabled is set, it appends a fixed number
     * in parentheses.
     */
    private static String getVersionName(Context context) {
        String versionName = "1.6.6.3";
        if (BuildFlags.debugEnabled) {
            versionName = versionName + "(72)";
        }
        return versionName;
    }
}
