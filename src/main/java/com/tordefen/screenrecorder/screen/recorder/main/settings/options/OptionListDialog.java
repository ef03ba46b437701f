/*
 * Builds a dialog that lists items in a vertical column inside a scroll view, with a close button
 * and cancel on an outside tap. populate inflates one row per item, lets the subclass fill it
 * through bindItem, and gives each row its index as view id; onClick turns that id back into the
 * item for the listener. populate must run before any click can reach items.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.options;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;

import java.util.List;

public abstract class OptionListDialog<T> extends CustomDialog implements View.OnClickListener {

    private final ViewGroup.LayoutParams itemLayoutParams =
            new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    private ScrollView scrollView;
    private LinearLayout itemColumn;
    protected List<T> items;
    protected OnItemClickListener listener;
    public OptionListDialog(Context context) {
        super(context);
        scrollView = new ScrollView(context);
        itemColumn = new LinearLayout(context);
        itemColumn.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(itemColumn);
        setCustomView(scrollView);
        setCloseButtonVisible(true);
        setCanceledOnTouchOutside(true);
    }

    /**
     * Null data leaves the dialog untouched; otherwise rows are appended in list order, so index 0
     * is the top row.
     */
    public void populate(int layoutId, List<T> data) {
        if (data != null) {
            this.items = data;
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < data.size(); i++) {
                View view = inflater.inflate(layoutId, null);
                // The view id doubles as the item's position in the list
                view.setId(i);
                view.setOnClickListener(this);
                itemColumn.addView(view, itemLayoutParams);
                bindItem(view, data.get(i));
            }
        }
    }

    @Override
    public void setHeight(int height) {
        // Resizes the scroll view through its existing layout params, not the dialog window.
        this.scrollView.getLayoutParams().height = height;
    }

    protected abstract void bindItem(View view, T item);

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // Relies on populate having set ids 0 to size-1, so a tap on the third row passes
            // position 2 and items.get(2).
            listener.onItemClick(v, v.getId(), items.get(v.getId()));
        }
    }

    public interface OnItemClickListener<T> {
        void onItemClick(View v, int position, T item);
    }

}
