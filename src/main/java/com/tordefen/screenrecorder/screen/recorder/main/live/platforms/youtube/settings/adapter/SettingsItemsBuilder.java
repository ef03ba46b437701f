/*
 * Builds the ordered list of live-stream settings rows for SettingsAdapter, and keeps an
 * id-to-item map so callers can later fetch one row by its view id and change it. Summaries come
 * from the LiveSettingsOptions host, and dot highlights come from static checks on that class.
 * Every row's click goes to the single ItemClickListener as the clicked view's id. buildItems must
 * run before getItem, and each call replaces the map and all items with new objects.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.settings.adapter;

import android.content.Context;
import android.content.res.Resources;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.LiveSettingsOptions;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.options.item.DefaultOptions;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.options.item.ItemOptions;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.options.item.ToggleOptions;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsItemsBuilder {

    /**
     * Filled by buildItems and null until then, so calling getItem first throws a
     * NullPointerException.
     */
    private HashMap<Integer, SettingItem> itemsById;

    private LiveSettingsOptions host;

    public SettingsItemsBuilder(LiveSettingsOptions host) {
        this.host = host;
    }

    /**
     * The order of adds is the on-screen order: resolution, latency, cover, channel, share, an
     * unregistered DefaultOptions entry, account and logout. That makes eight list entries, seven
     * of them in the map.
     */
    public List<SettingItem> buildItems(Context context, final ItemClickListener listener) {
        Resources res = context.getResources();
        List<SettingItem> items = new ArrayList<>();

        itemsById = new HashMap<>();
        // Each click lambda forwards v.getId(), which the holders set from item.id, so one
        // listener serves every row.
        ItemOptions itemOptions = new ItemOptions(R.id.live_setting_item_video_resolution);
        itemOptions
                .setSummary(host.getSavedResolution())
                .setPosition(R.drawable.durec_settings_resolution_selector)
                .setClickListener(v -> listener.onItemClick(v.getId()))
                .setLabel(res.getString(R.string.durec_live_resolution));
        items.add(itemOptions);
        itemsById.put(R.id.live_setting_item_video_resolution, itemOptions);

        itemOptions = new ItemOptions(R.id.live_setting_item_delay_time);
        // The latency row gets its highlight dot when LiveSettingsOptions.isDelayTimeEnabled()
        // returns false; the cover row below works the same way with isCoverEnabled().
        itemOptions
                .setSummary(host.getCurrentLatencyLabel())
                .setPosition(R.drawable.durec_live_settings_delay_time_selector)
                .setHighlighted(!LiveSettingsOptions.isDelayTimeEnabled())
                .setClickListener(v -> listener.onItemClick(v.getId()))
                .setLabel(res.getString(R.string.durec_live_latency));
        items.add(itemOptions);
        itemsById.put(R.id.live_setting_item_delay_time, itemOptions);

        ToggleOptions option = new ToggleOptions(R.id.live_setting_set_cover);
        // ProgressViewHolder shows its right arrow when isMuted() is true, and this row is the
        // only one here that calls setMuted(true).
        option.setMuted(true).setPosition(R.drawable.durec_live_settings_cover_selector)
                .setHighlighted(!LiveSettingsOptions.isCoverEnabled())
                .setClickListener(v -> listener.onItemClick(v.getId()))
                .setLabel(res.getString(R.string.durec_set_cover));

        items.add(option);
        itemsById.put(R.id.live_setting_set_cover, option);
        ItemOptions item = new ItemOptions(R.id.live_setting_item_choose_channel_info);
        // The summary uses getSavedCategory, the same host value the account row below shows.
        item.setSummary(host.getSavedCategory())
                .setPosition(R.drawable.durec_live_settings_choose_channel_selector)
                .setClickListener(v -> listener.onItemClick(v.getId()))
                .setLabel(res.getString(R.string.durec_change_account));
        items.add(item);
        itemsById.put(R.id.live_setting_item_choose_channel_info, item);

        ToggleOptions toggleOptions = new ToggleOptions(R.id.live_setting_item_share_video);
        // The holders make a row's bottom line INVISIBLE when isVisible() is false, and this is
        // the only row that calls setVisible(false).
        toggleOptions
                .setPosition(R.drawable.durec_settings_share_app_selector)
                .setClickListener(v -> listener.onItemClick(v.getId()))
                .setVisible(false)
                .setLabel(res.getString(R.string.durec_share_live_stream));
        items.add(toggleOptions);
        itemsById.put(R.id.live_setting_item_share_video, toggleOptions);

        // Added only to the list, not to itemsById, so getItem never returns it, yet it still
        // takes up a list position between the share and account rows.
        items.add(new DefaultOptions(0));
        ItemOptions accountOptions = new ItemOptions(R.id.live_setting_item_user_info);
        accountOptions.setSummary(host.getSavedCategory())
                .setPosition(R.drawable.durec_live_settings_user_info_selector)
                .setClickListener(v -> listener.onItemClick(v.getId()))
                .setLabel(res.getString(R.string.durec_common_account));
        items.add(accountOptions);
        itemsById.put(R.id.live_setting_item_user_info, accountOptions);

        ToggleOptions logoutOptions = new ToggleOptions(R.id.live_setting_item_logout);
        logoutOptions
                .setPosition(R.drawable.durec_live_settings_logout_selector)
                .setClickListener(v -> listener.onItemClick(v.getId()))
                .setLabel(res.getString(R.string.durec_log_out));
        items.add(logoutOptions);
        itemsById.put(R.id.live_setting_item_logout, logoutOptions);

        return items;
    }

    /**
     * Returns null for any id not registered by the last buildItems call.
     */
    public SettingItem getItem(int id) {
        return itemsById.get(id);
    }


    /**
     * Receives the id of the clicked row's view; callers compare it with the R.id constants used
     * when the items were built.
     */
    public interface ItemClickListener {
        void onItemClick(int id);
    }
}
