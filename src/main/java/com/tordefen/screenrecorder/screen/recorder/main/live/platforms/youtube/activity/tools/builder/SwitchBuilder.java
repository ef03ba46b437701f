/*
 * Holds the settings for one switch entry in the live tools list, created through
 * ToolBuilder.createSwitch because its constructor is package-private. Each setter stores one
 * value in a public field and returns the same builder so calls can be chained, and consumers read
 * the fields directly. setTitle writes the title field inherited from ToolBuilder.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.builder;

import android.view.View;

import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;

public class SwitchBuilder extends ToolBuilder {

    public boolean initiallyEnabled;
    public boolean initiallyOn;
    public boolean checked;
    public int iconRes;
    public boolean showDivider;
    public String description;
    public String subtitle;

    public Callback callback;

    public DuSwitchButton.CheckedChangeListener checkedListener;
    public View.OnClickListener clickListener;
    public DuSwitchButton.ClickInterceptor interceptor;

    SwitchBuilder(int viewId) {
        super(viewId, VIEW_TYPE_SWITCH);
    }

    public SwitchBuilder setChecked(boolean checked) {
        this.checked = checked;
        return this;
    }

    public SwitchBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public SwitchBuilder setSubtitle(String title) {
        this.subtitle = title;
        return this;
    }

    public SwitchBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    public SwitchBuilder setClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
        return this;
    }

    public SwitchBuilder setShowDivider(boolean show) {
        this.showDivider = show;
        return this;
    }

    public SwitchBuilder setCallback(Callback listener) {
        this.callback = listener;
        return this;
    }

    /**
     * Receives the builder itself, so a handler can read any of its public fields.
     */
    public interface Callback {
        void onChanged(SwitchBuilder builder);
    }
}
