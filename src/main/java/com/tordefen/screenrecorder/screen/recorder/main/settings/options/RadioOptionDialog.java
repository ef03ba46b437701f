/*
 * Shows a single-choice list of OptionItem rows that closes itself after a pick. Each row shows
 * its title, shows subhead and detail only when they are not empty, and is either marked selected
 * or, when disabled, has its whole view tree disabled with an extra illustration shown. A tap
 * waits 250 ms before notifying and dismissing, and a window-attachment flag stops that late
 * callback once the dialog has left its window.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.options;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class RadioOptionDialog extends OptionListDialog<OptionItem> {

    /**
     * Set and cleared by the window callbacks; read by the delayed click task.
     */
    private boolean attached = false;

    public RadioOptionDialog(Context context) {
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
        // Delay so the selection state is visible before the dialog closes
        ThreadUtils.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the dialog left its window during the delay, the pick is dropped and no
                // listener runs.
                if (!attached) {
                    Logger.info("srdg", "DuSettingsRadioDialog has been detached from window");
                    return;
                }
                if (listener != null) {
                    listener.onItemClick(v, v.getId(), items.get(v.getId()));
                }
                dismiss();
            }
        }, 250);
    }

    @Override
    protected void bindItem(View view, OptionItem item) {
        TextView name = view.findViewById(R.id.item_name);
        TextView subheadText = view.findViewById(R.id.item_subhead_one);
        TextView detailText = view.findViewById(R.id.item_subhead_two);
        name.setText(item.title);
        // Empty text leaves the view's layout visibility unchanged rather than hiding it.
        if (!TextUtils.isEmpty(item.subhead)) {
            subheadText.setVisibility(View.VISIBLE);
            subheadText.setText(item.subhead);
        }

        if (!TextUtils.isEmpty(item.detail)) {
            detailText.setVisibility(View.VISIBLE);
            detailText.setText(item.detail);
        }
        if (OptionItem.isDisabled(item.state)) {
            // A disabled view gets no click events, so the click listener set in populate never
            // fires for this row.
            setViewEnabled(view, false);
            view.findViewById(R.id.item_illustrate).setVisibility(View.VISIBLE);
        } else {
            view.setSelected(OptionItem.isSelected(item.state));
        }
    }

    private void setViewEnabled(View view, boolean enabled) {
        // Recurses depth-first, setting the flag on each group and every descendant; a null view
        // is ignored.
        if (view != null) {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                group.setEnabled(enabled);
                for (int i = 0; i < group.getChildCount(); i++) {
                    final View child = group.getChildAt(i);
                    setViewEnabled(child, enabled);
                }
            } else {
                view.setEnabled(enabled);
            }
        }
    }
}
