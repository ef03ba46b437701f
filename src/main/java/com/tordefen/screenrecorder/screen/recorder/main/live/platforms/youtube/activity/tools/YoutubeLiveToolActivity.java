/*
 * Shows the live tools list in a RecyclerView and sends each row's click to another screen,
 * followed by an analytics report. onCreate fills toolItems through LiveToolItems, wires the title
 * and back button, attaches the adapter, then registers a local broadcast receiver; this order
 * makes sure the adapter exists before a broadcast or onResume uses it. The adapter picks a holder
 * layout from each builder's viewType and hands the builder to the holder to bind. All rows are
 * rebound on every resume and whenever a local broadcast reports that message robot settings
 * failed. The receiver is unregistered in onDestroy.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.activity.GoalSettingActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.LiveComponentLocationActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.holders.BaseSettingHolder;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.holders.ClickableSettingHolder;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.holders.SettingItemHolder;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.builder.ToolBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.report.LiveToolsReporter;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class YoutubeLiveToolActivity extends AffinityActivity implements LiveToolItems.ItemClickListener {

    /**
     * Starts the screen with no extras; all of its state is built in onCreate.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, YoutubeLiveToolActivity.class);
        context.startActivity(intent);
    }

    private ToolAdapter adapter;

    /**
     * Reacts only to the settings-failed action. The refresh runs through runOnUiThread and is
     * skipped once the activity is finishing or destroyed, in which case it only logs which state
     * blocked it.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_message_robot_settings_failed".equals(intent.getAction())) {
                runOnUiThread(() -> {
                    Logger.info("wpeng", "ACTION_MESSAGE_ROBOT_SETTINGS_FAILED");
                    if (!isFinishing() && !isDestroyed()) {
                        Logger.info("wpeng", "update ok....");
                        adapter.notifyDataSetChanged();
                    } else {
                        if (isFinishing()) {
                            Logger.info("wpeng", "isFinishing");
                        }
                        if (isDestroyed()) {
                            Logger.info("wpeng", "isDestroyed");
                        }
                    }
                });
            }
        }
    };

    /**
     * Both collections are filled once in onCreate; the order of toolItems is the row order shown,
     * and the sparse array maps each viewId to its builder.
     */
    private SparseArray<ToolBuilder> toolItemsById = new SparseArray<>();
    private List<ToolBuilder> toolItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.durec_youtube_live_tool_activity_layout);

        // Must come before initRecyclerView, since the adapter reads toolItems for its count and
        // view types.
        LiveToolItems.populateToolItems(this, toolItems, toolItemsById, this);
        // Sets the title text and makes the back button finish the activity.
        showPanel();
        initRecyclerView();
        // Registers the receiver last, after the adapter exists, because onReceive calls
        // adapter.notifyDataSetChanged.
        dismissPanel();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Balances the registration done in onCreate so the receiver is not left registered after
        // the activity is gone.
        unregisterMessageReceiver();
    }

    @Override
    protected String validateAlias() {
        return "youtube";
    }

    @Override
    public String getActivityAlias2() {
        return "YoutubeLiveToolActivity";
    }

    private void showPanel() {

        ((TextView) findViewById(R.id.durec_title)).setText(R.string.durec_live_tools);
        findViewById(R.id.durec_back).setOnClickListener(v -> {
            finish();
        });
    }

    private void dismissPanel() {
        IntentFilter filter = new IntentFilter("action_message_robot_settings_failed");
        LocalBroadcastManager.getInstance(this).registerReceiver(messageReceiver, filter);
    }

    private void unregisterMessageReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // adapter is assigned in onCreate, which always runs before onResume, so it is non-null
        // here; every row is rebound each time the screen returns to the front, for example after
        // coming back from a screen launched below.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(int viewId) {
        // Each listed id opens a screen and then sends exactly one report; ids not listed here do
        // nothing.
        switch (viewId) {
            // The landscape and portrait branches pass the same id list and the same flags except
            // withShowToUser, which is true only in this branch, and they report opposite
            // orientation values.
            case R.id.live_tool_item_location_land:
                ArrayList<Integer> viewIds = new ArrayList<>();
                viewIds.add(4);
                viewIds.add(2);
                viewIds.add(1);

                new LiveComponentLocationActivity.Builder()
                        .withViewIds(viewIds)
                        .withScreenRotate(false)
                        .withLandscape(true)
                        .withShowToUser(true)
                        .withTransparentBg(false)
                        .start(this);
                LiveToolsReporter.reportLiveToolOrientation(false);
                break;
            case R.id.live_tool_item_location_port:
                ArrayList<Integer> vIds = new ArrayList<>();
                vIds.add(4);
                vIds.add(2);
                vIds.add(1);
                new LiveComponentLocationActivity.Builder()
                        .withViewIds(vIds)
                        .withScreenRotate(false)
                        .withLandscape(true)
                        .withShowToUser(false)
                        .withTransparentBg(false)
                        .start(this);
                LiveToolsReporter.reportLiveToolOrientation(true);
                break;
            // Goes through openDonationPage, which picks the screen by whether a token is stored.
            case R.id.live_tool_item_donate_info:
                openDonationPage();
                LiveToolsReporter.reportDonationButtonClick();
                break;
            case R.id.live_tool_item_goal:
                GoalSettingActivity.start(this);
                LiveToolsReporter.reportLiveGoalClick();
                break;
            case R.id.live_tool_item_donate_list:
                DonationListActivity.start(this);
                LiveToolsReporter.reportRewardListClick();
                break;
            case R.id.live_tool_item_news_noti:
                NewsNotificationActivity.start(this);
                LiveToolsReporter.reportNewMessageClick();
                break;
            case R.id.live_tool_item_msg_robot:
                MessageRobotActivity.start(this);
                LiveToolsReporter.reportMessageRobotClick();
                break;
        }
    }

    /**
     * With no access token (null or empty) the reward guide opens; otherwise the donation settings
     * open. This is the same test the donation rows use for their descriptions.
     */
    private void openDonationPage() {
        if (TextUtils.isEmpty(LiveToolsPreferences.getAccessToken())) {
            YoutubeLiveRewardGuideActivity.start(this);
        } else {
            DonationSettingActivity.start(this);
        }
    }

    /**
     * A vertical, non-reversed linear list; setAnimation(null) clears any view animation set on
     * the list.
     */
    private void initRecyclerView() {
        RecyclerView listView = findViewById(R.id.recycleview);
        adapter = new ToolAdapter();
        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(YoutubeLiveToolActivity.this, LinearLayoutManager.VERTICAL, false));
        listView.setAnimation(null);

    }

    /**
     * A raw-typed adapter, so the holders are cast to BaseSettingHolder when binding.
     */
    private class ToolAdapter extends RecyclerView.Adapter {

        private LayoutInflater inflater;

        ToolAdapter() {
            this.inflater = LayoutInflater.from(YoutubeLiveToolActivity.this);
        }

        @Override
        public int getItemCount() {
            return toolItems.size();
        }

        /**
         * The builder decides the row type, and createItemViewHolder maps that type to a layout.
         */
        @Override
        public int getItemViewType(int position) {
            return toolItems.get(position).viewType;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((BaseSettingHolder) holder, position);
        }

        /**
         * Type 1 uses the plain item layout with SettingItemHolder and type 2 the location layout
         * with ClickableSettingHolder. Any other value throws, so a builder with a new viewType
         * needs its own branch here.
         */
        public BaseSettingHolder createItemViewHolder(ViewGroup parent, int itemType) {
            BaseSettingHolder viewHolder;
            View view;
            if (itemType == 1) {
                view = inflater.inflate(R.layout.durec_live_tool_item_layout, parent, false);
                viewHolder = new SettingItemHolder(view);
            } else if (itemType == 2) {
                view = inflater.inflate(R.layout.durec_live_tool_item_location_display_layout, parent, false);
                viewHolder = new ClickableSettingHolder(view);
            } else {
                throw new IllegalArgumentException("Unknown type: " + itemType);
            }

            return viewHolder;
        }

        /**
         * Binds from the current list entry, so a given position always hands the holder the same
         * builder object.
         */
        public void bindItemViewHolder(BaseSettingHolder holder, int position) {
            holder.bind(toolItems.get(position));
        }
    }
}
