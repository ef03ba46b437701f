package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.TitleBar;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.PlatformSelector;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.dialog.RadioDialog;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.dialog.SettingItem;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.options.item.ItemOptions;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.settings.adapter.SettingsAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.settings.adapter.SettingsItemsBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * YouTube live settings: resolution and latency of the stream, the account, and sign-out.
 */
public class YoutubeLiveSettingActivity extends AffinityActivity {
    private LiveSettingsOptions options;
    private SettingsItemsBuilder itemsBuilder;
    private SettingsAdapter adapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, YoutubeLiveSettingActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_youtube_live_setting_activity);
        TitleBar.from(this).setTitle(R.string.durec_live_settings).setBackListener(this);
        options = new LiveSettingsOptions(this);
        itemsBuilder = new SettingsItemsBuilder(options);
        RecyclerView list = findViewById(R.id.live_setting_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new SettingsAdapter(this, itemsBuilder.buildItems(this, this::onItemClick));
        list.setAdapter(adapter);
    }

    private void onItemClick(int id) {
        if (id == R.id.live_setting_item_video_resolution) {
            showChoices(R.string.durec_live_resolution, options.getResolutionOptions(), null,
                    options.getSavedResolution(), position -> {
                        options.selectResolution(position);
                        updateSummary(id, options.getSavedResolution());
                    }, true);
        } else if (id == R.id.live_setting_item_delay_time) {
            options.setDelayTimeEnabled(true);
            showChoices(R.string.durec_live_latency, options.getLatencyOptions(),
                    options.getLatencyDescriptions(), options.getCurrentLatencyLabel(), position -> {
                        options.selectLatency(position);
                        updateSummary(id, options.getCurrentLatencyLabel());
                    }, false);
        } else if (id == R.id.live_setting_item_logout) {
            LiveEventLogger.logYoutubeLogout();
            YouTubeLoginManager.getInstance(this).logout(true);
            PlatformSelector.reset(this);
            finish();
        }
    }

    private void updateSummary(int id, String summary) {
        ItemOptions item = (ItemOptions) itemsBuilder.getItem(id);
        if (item != null) {
            item.setSummary(summary);
            adapter.notifyDataSetChanged();
        }
    }

    private interface Choice {
        void onChosen(int position);
    }

    /**
     * A single-choice dialog; options that don't combine with the current other setting are
     * shown disabled.
     */
    private void showChoices(int titleId, List<String> labels, List<String[]> descriptions,
                             String selected, Choice choice, boolean resolution) {
        List<SettingItem> items = new ArrayList<>();
        for (int i = 0; i < labels.size(); i++) {
            SettingItem item = new SettingItem();
            item.name = labels.get(i);
            if (descriptions != null && i < descriptions.size() && descriptions.get(i) != null) {
                String[] details = descriptions.get(i);
                item.subheadOne = details.length > 0 ? details[0] : null;
                item.subheadTwo = details.length > 1 ? details[1] : null;
            }
            boolean enabled = resolution ? options.isResolutionOptionEnabled(i)
                    : options.isLatencyOptionEnabled(i);
            if (!enabled) {
                item.state = SettingItem.ItemState.STATE_DISABLED;
            } else if (labels.get(i).equals(selected)) {
                item.state = SettingItem.ItemState.STATE_SELECTED;
            } else {
                item.state = SettingItem.ItemState.STATE_UNSELECTED;
            }
            items.add(item);
        }
        RadioDialog dialog = new RadioDialog(this);
        dialog.setListener((RadioDialog.OnItemClickListener<SettingItem>) (v, position, item) -> {
            if (!SettingItem.isDisabled(item.state)) {
                choice.onChosen(position);
            }
        });
        dialog.populate(R.layout.durec_settings_subhead_radiobtn, items);
        dialog.setTitleText(getString(titleId));
        dialog.show();
    }

    @Override
    protected String validateAlias() {
        return "youtube";
    }

    @Override
    public String getActivityAlias2() {
        return "youtube_live_setting_act";
    }
}
