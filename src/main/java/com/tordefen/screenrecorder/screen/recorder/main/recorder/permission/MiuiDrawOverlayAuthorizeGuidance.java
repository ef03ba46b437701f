/*
 * Shows a short-lived hint over whatever screen is in front. It builds a full-width frame holding
 * a fixed-height banner, puts a guidance card and a hint line inside it, and closes on the close
 * button, on a tap anywhere on the frame, or five seconds after creation. The static start and
 * quit pair lets other code open the hint and later dismiss it remotely by broadcasting the alias
 * that validateAlias returns. finish drops the exit animation.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class MiuiDrawOverlayAuthorizeGuidance extends AffinityActivity {

    public static void start(Context ctx) {
        Intent i = new Intent(ctx, MiuiDrawOverlayAuthorizeGuidance.class);
        if (!(ctx instanceof Activity)) {
            // A non-Activity Context can start an activity only with FLAG_ACTIVITY_NEW_TASK; an
            // Activity caller keeps the hint in its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        ctx.startActivity(i);
    }

    public static void quit() {
        // Uses the same alias string that validateAlias returns, so the two must be kept in step.
        broadcastQuit("miui_drawoverlay");
    }

    @Override
    protected String validateAlias() {
        return "miui_drawoverlay";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //root layout
        FrameLayout content = new FrameLayout(this);
        content.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        //mask layout
        int maskLayoutHeight = getResources().getDimensionPixelOffset(R.dimen.durec_usage_permission_guidance_height);
        FrameLayout.LayoutParams maskLayoutLP = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maskLayoutHeight);
        View mask = LayoutInflater.from(this).inflate(R.layout.durec_permission_guidance, null);
        mask.setBackgroundColor(getResources().getColor(R.color.durec_preview_toolbar_bg));
        mask.setLayoutParams(maskLayoutLP);
        content.addView(mask);

        // guidance_layout, hint and close can only be in the inflated banner, because it is the
        // only child of content, so the lookups below must follow this call.
        setContentView(content);

        CardView guidanceLayout = findViewById(R.id.guidance_layout);
        // The mask variable is reused for the card's inner view; the banner stays attached to
        // content.
        mask = createGuidanceView();
        guidanceLayout.addView(mask);
        TextView hint = findViewById(R.id.hint);
        hint.setText(R.string.durec_guide_open_popup_window_permission_text);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A tap anywhere on the frame closes the hint, the same as the close button.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Closes the hint after 5000 ms if neither tap has already done so.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, 5000);

    }

    private View createGuidanceView() {
        View guidance = LayoutInflater.from(this).inflate(R.layout.durec_miui_draw_overlay_guidance, null);
        TextView title = guidance.findViewById(R.id.guidance_title);
        title.setText(R.string.duress_miui_window_guide_title);

        TextView subtitile = guidance.findViewById(R.id.guidance_subtitle);
        subtitile.setText(R.string.duress_miui_window_guide_title);

        return guidance;
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0, 0 suppresses the exit transition, so the hint disappears at once.
        overridePendingTransition(0, 0);
    }

    @Override
    public String getActivityAlias2() {
        return "pdog";
    }
}
