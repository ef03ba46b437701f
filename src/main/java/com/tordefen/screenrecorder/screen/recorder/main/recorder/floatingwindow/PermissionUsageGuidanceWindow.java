/*
 * Shows a full-width floating panel of fixed height that guides the user toward a usage
 * permission. Any content passed to setContentView is first wrapped in a card layout with a close
 * button, so both the close button and setHint work on the wrapped view. Each show starts a
 * 5-second timer that dismisses the window, and a newer show cancels the effect of an older timer.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class PermissionUsageGuidanceWindow extends FloatingWindow {

    /**
     * Counts calls to show; a delayed dismiss acts only if no later show has happened since it was
     * scheduled.
     */
    private int showGeneration;

    public PermissionUsageGuidanceWindow(Context context) {
        super(context);
        setWidth(FrameLayout.LayoutParams.MATCH_PARENT);
        setHeight(context.getResources().getDimensionPixelSize(R.dimen.durec_usage_permission_guidance_height));
    }

    @Override
    public void setContentView(View contentView) {
        super.setContentView(wrapInPermissionCard(contentView));
    }

    @Override
    public void show() {
        super.show();
        // Example: show at 0 s sets generation 1, and show at 3 s sets generation 2. The task from
        // 0 s runs at 5 s, sees 2 ≠ 1 and does nothing; the window closes at 8 s.
        final int generation = ++showGeneration;
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (generation == showGeneration) {
                    dismiss();
                }
            }
        }, 5000);
    }

    @Override
    protected String getReportName() {
        return "使用情况权限引导窗";
    }

    private View wrapInPermissionCard(View item) {
        // The caller's view goes inside the card with id guidance_layout, and the layout's close
        // button dismisses the window.
        View root = LayoutInflater.from(context).inflate(R.layout.durec_permission_guidance, null);
        CardView cardView = root.findViewById(R.id.guidance_layout);
        cardView.addView(item);
        View close = root.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return root;
    }

    public void setHint(String hintString) {
        // Searches the wrapped content for a hint view and does nothing if the layout has none.
        TextView hint = content.findViewById(R.id.hint);
        if (hint != null) {
            hint.setText(hintString);
        }
    }
}
