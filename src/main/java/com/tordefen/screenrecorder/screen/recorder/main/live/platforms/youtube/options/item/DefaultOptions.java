/*
 * A settings row type built on SettingItem; the one-argument constructor fixes the span size at 3.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.options.item;

import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingItem;

public class DefaultOptions extends SettingItem {

    public DefaultOptions(int binder) {
        this(binder, 3);
    }

    public DefaultOptions(int binder, int spanSize) {
        super(binder, spanSize);
    }
}
