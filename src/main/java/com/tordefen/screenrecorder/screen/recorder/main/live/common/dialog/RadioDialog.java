/*
 * Single-choice dialog built on OptionListDialog that renders SettingItem rows with a name, up to
 * two optional subheads and a selected or disabled look. A click is handed to the listener after a
 * short delay and then dismisses the dialog, but only if the window is still attached by then.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.settings.options.OptionListDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class RadioDialog extends OptionListDialog<SettingItem> {
    /**
     * Tracks attachment so the delayed click handler can tell whether the dialog has left the
     * window meanwhile.
     */
    private boolean attached = false;
    private boolean dismissOnClick = true;

    public RadioDialog(Context context) {
        super(context);
    }

    @Override
    public void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(final View v) {
        // The 250 ms delay postpones the callback and the dismiss; the clicked view's id serves as
        // the index into items.
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the dialog was detached during the delay, the click is dropped and only
                // logged.
                if (attached) {
                    if (listener != null) {
                        listener.onItemClick(v, v.getId(), items.get(v.getId()));
                    }
                    if (dismissOnClick) {
                        dismiss();
                    }
                } else {
                    Logger.info("srdg", "DuSettingsRadioDialog has been detached from window");
                }
            }
        }, 250);
    }

    @Override
    protected void bindItem(View itemView, SettingItem item) {
        TextView nameView = itemView.findViewById(R.id.item_name);
        TextView subheadOneView = itemView.findViewById(R.id.item_subhead_one);
        TextView subheadTwoView = itemView.findViewById(R.id.item_subhead_two);

        nameView.setText(item.name);
        // Each subhead view is made visible only when its text is non-empty; otherwise it keeps
        // whatever visibility it already had.
        if (!TextUtils.isEmpty(item.subheadOne)) {
            subheadOneView.setVisibility(View.VISIBLE);
            subheadOneView.setText(item.subheadOne);
        }
        if (!TextUtils.isEmpty(item.subheadTwo)) {
            subheadTwoView.setVisibility(View.VISIBLE);
            subheadTwoView.setText(item.subheadTwo);
        }

        // A disabled row is greyed by disabling its leaf views and never gets a selected state;
        // other rows are selected only for STATE_SELECTED.
        if (SettingItem.isDisabled(item.state)) {
            setViewsEnabled(itemView, false);
        } else {
            itemView.setSelected(SettingItem.isSelected(item.state));
        }
    }

    /**
     * Recurses through ViewGroups and calls setEnabled only on leaf views, leaving the groups
     * themselves unchanged; a null root is ignored.
     */
    private void setViewsEnabled(View root, boolean enabled) {
        if (root == null) return;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View view = group.getChildAt(i);
                setViewsEnabled(view, enabled);
            }
        } else {
            root.setEnabled(enabled);
        }
    }
}
