/*
 * Shows the live tools dialog, a list of on/off rows for news notification, donation leaderboard,
 * subscription goal, donation goal and, when supported, live information. Each row is a map of
 * title, initial state, change listener and optional click interceptor, rendered by SwitchAdapter.
 * A toggle writes the new value through LiveToolsState and broadcasts a local visibility intent
 * for the matching component id. Clicks are gated first on login, which opens the reward guide
 * when missing, and then on the row's interceptor. The dialog is built once and reused by show.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.YoutubeLiveRewardGuideActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.report.LiveToolsReporter;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SwitchDialog {

    /**
     * Every row reads its initial value from this state and writes its changes back to it.
     */
    private LiveToolsState presenter;

    /**
     * Built on the first show and reused afterwards, so row contents reflect the state at that
     * first call.
     */
    private CustomDialog dialog;

    public SwitchDialog(LiveToolsState state) {
        presenter = state;
    }

    /**
     * Login state from AthenaLoginManager. While it is false, rows start unchecked and clicks are
     * redirected to the reward guide.
     */
    private boolean isFeatureEnabled(Context context) {
        return AthenaLoginManager.getInstance().isLoggedIn(context);
    }

    private View buildContentView(final Context context) {

        List<HashMap<String, Object>> list = new ArrayList<>();
        HashMap<String, Object> map;

        /**
         * news
         */
        map = new HashMap<>();
        map.put("title", context.getString(R.string.new_info_notification));
        // The switch starts on only when the user is logged in and the stored setting is on.
        map.put("switch", isFeatureEnabled(context) && presenter.isReminderEnabled());
        map.put("checkedListener", new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                Logger.info("LiveComponentSwitchDialog", "News notification checked:" + isChecked);
                presenter.setReminderEnabled(isChecked);
                LiveEventLogger.logNewsNotiToggle(isChecked);

                // Id 1 is the same number LayoutDataHelper uses for the news notification
                // rectangle.
                sendVisibilityChange(context, 1, isChecked);
                // The last argument is true for the broadcaster screen, the inverse of
                // isViewerScreen.
                LiveToolsReporter.reportNewMessageToggle("youtube_live_pos_adjust", isChecked, !presenter.isViewerScreen());
            }
        });
        list.add(map);

        /**
         * donation list
         */
        map = new HashMap<>();
        map.put("title", context.getString(R.string.durec_donation_leader_board));
        map.put("switch", isFeatureEnabled(context) && presenter.isShowRankToUser());
        map.put("checkedListener", new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                Logger.info("LiveComponentSwitchDialog", "donation leaderboard checked:" + isChecked);
                presenter.setShowRankToUser(isChecked);

                sendVisibilityChange(context, 2, isChecked);
                LiveToolsReporter.reportRewardListToggle("youtube_live_pos_adjust", isChecked, !presenter.isViewerScreen());
            }
        });
        // Stored under "clickListener" but typed as ClickInterceptor, and returning true stops the
        // click. Without a stored access token it shows the tip dialog and blocks the toggle.
        map.put("clickListener", new SwitchDialog.ClickInterceptor() {
            @Override
            public boolean intercept(View view) {
                boolean intercepted = false;
                if(!hasStreamTitle()){
                    intercepted = true;
                    showEnableTip(context, R.string.durec_enable_donation_list_tip);
                }
                return intercepted;
            }
        });
        list.add(map);

        /**
         * subscription goal
         */
        map = new HashMap<>();
        map.put("title", context.getString(R.string.subscrption_goal));
        map.put("switch", isFeatureEnabled(context) && presenter.isSubGoalEnabled());
        map.put("checkedListener", new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                Logger.info("LiveComponentSwitchDialog", "subscription goal checked:" + isChecked);
                presenter.setSubGoalEnabled(isChecked);
                // Both goals share component id 4, so it stays visible while either goal is on.
                // For example, turning the subscription goal off while the donation goal reports
                // enabled still sends visible=true.
                sendVisibilityChange(context, 4, isChecked || presenter.isDonationGoalEnabled());

                LiveToolsReporter.reportLiveGoalSubscribeToggle("youtube_live_pos_adjust", isChecked, !presenter.isViewerScreen());
            }
        });
        list.add(map);

        /**
         * donation goal
         */
        map = new HashMap<>();
        map.put("title", context.getString(R.string.donation_goal));
        map.put("switch", isFeatureEnabled(context) && presenter.isDonationGoalEnabled());
        map.put("checkedListener", new DuSwitchButton.CheckedChangeListener() {
            @Override
            public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                Logger.info("LiveComponentSwitchDialog", "donation goal checked:" + isChecked);
                presenter.setDonationGoalEnabled(isChecked);
                // Mirror of the subscription case: the shared id 4 is sent as hidden only when
                // both goals are off.
                sendVisibilityChange(context, 4, isChecked || presenter.isSubGoalEnabled());
                LiveToolsReporter.reportLiveGoalDonationToggle("youtube_live_pos_adjust", isChecked, !presenter.isViewerScreen());
            }
        });
        map.put("clickListener", new SwitchDialog.ClickInterceptor() {
            @Override
            public boolean intercept(View view) {
                boolean intercepted = false;
                if(!hasStreamTitle()){
                    intercepted = true;
                    showEnableTip(context, R.string.durec_enable_donation_goal_tip);
                }
                return intercepted;
            }
        });
        list.add(map);

        /**
         * liveInformationOn
         */
        if(presenter.supportsLiveInfo()) {

            map = new HashMap<>();
            map.put("title", context.getString(R.string.durec_show_live_information));
            map.put("switch", isFeatureEnabled(context) && presenter.isLiveListingShown());
            map.put("checkedListener", new DuSwitchButton.CheckedChangeListener() {
                @Override
                public void onCheckedChanged(DuSwitchButton switchButton, boolean isChecked) {
                    if (isChecked) {
                        LiveEventLogger.logInfoOpen("YouTube");
                    } else {
                        LiveEventLogger.logInfoClose("YouTube");
                    }
                    presenter.setLiveListingShown(isChecked);
                    sendVisibilityChange(context, 8, isChecked);
                }
            });
            list.add(map);
        }

        // Inflated without a parent because it becomes the dialog's custom view.
        LinearLayout container = (LinearLayout)LayoutInflater.from(context)
                .inflate(R.layout.durec_live_component_switch_dialog_layout, null);
        RecyclerView listView = container.findViewById(R.id.live_switch_recyclerview);
        listView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        listView.setAdapter(new SwitchAdapter(list));

        TextView hint = container.findViewById(R.id.text);
        hint.setText(presenter.isViewerScreen()? R.string.durec_change_tools_on_viewers_screen_hint :
                R.string.durec_change_tools_on_anchor_screen_hint);

        return container;
    }

    /**
     * Shows a separate warning dialog with the given message and no title. Its positive button
     * opens the reward guide activity, then closes both the tip and the tools dialog.
     */
    private void showEnableTip(final Context context, int stringRes) {
        View container = LayoutInflater.from(context).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        ImageView icon = container.findViewById(R.id.emoji_icon);
        icon.setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_dialog_warn);
        container.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        TextView msg = container.findViewById(R.id.emoji_message);
        msg.setText(stringRes);

        new CustomDialog.Builder(context)
                .setTitle(null)
                .setCustomView(container)
                .setCancelable(true)
                .setPositiveButton(R.string.durec_go_set, (dialog, which) -> {
                    YoutubeLiveRewardGuideActivity.start(context);
                    dialog.dismiss();
                    // This is SwitchDialog's own dismiss, so the tools dialog closes along with
                    // the tip.
                    dismiss();
                    LiveToolsReporter.reportOpenDonationSettingClick("youtube_live_pos_adjust");
                })
                .build()
                .show();
    }

    public void show(final Context context) {
        // Built only once, so later calls reuse the same dialog and content and do not re-read
        // switch states from the state.
        if(dialog == null) {

            View content = buildContentView(context);

            dialog = new CustomDialog.Builder(context)
                    .setTitle(context.getString(R.string.durec_live_tools))
                    .setCloseButtonVisible(true)
                    .setCancelable(true)
                    .setCustomView(content)
                    .setOnDismissListener(dialog -> {
                        Logger.info("LiveComponentSwitchDialog", "dialog dismiss");
                    })
                    .build();
        }

        dialog.show();
    }

    public void dismiss() {
        // Does nothing before the first show.
        if(dialog != null) {
            dialog.dismiss();
        }
    }

    private boolean hasStreamTitle() {
        return !TextUtils.isEmpty(LiveToolsPreferences.getAccessToken());
    }

    private void sendVisibilityChange(Context context, int itemId, boolean visible) {
        // Sent through LocalBroadcastManager, so only receivers registered in this app process get
        // it. The extras are the component id and its new visibility.
        Intent intent = new Intent("action_update_live_component_location");
        intent.putExtra("view_id", itemId);
        intent.putExtra("view_visible", visible);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private class ItemHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public DuSwitchButton switchView;

        public ItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.text);
            switchView = itemView.findViewById(R.id.switchbtn);
        }
    }

    private class SwitchAdapter extends RecyclerView.Adapter<ItemHolder> {

        private List<HashMap<String, Object>> items;

        public SwitchAdapter(List<HashMap<String, Object>> list) {
            items = list;
        }

        @Override
        public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            ItemHolder holder = new ItemHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.durec_live_component_switch_layout, parent, false));
            return holder;
        }

        @Override
        public void onBindViewHolder(ItemHolder holder, int position) {
            // Each row map supplies its title, initial checked state and change listener. The
            // Boolean cast unboxes the "switch" value, which every row sets.
            holder.titleView.setText((String) items.get(position).get("title"));
            holder.switchView.setChecked((Boolean) items.get(position).get("switch"));
            holder.switchView.setOnCheckedChangeListener((DuSwitchButton.CheckedChangeListener)items.get(position).get("checkedListener"));

            // Null for rows without an interceptor, which handleClick treats as not intercepting.
            final SwitchDialog.ClickInterceptor clickListener = (SwitchDialog.ClickInterceptor)items.get(position).get("clickListener");
            // A tap anywhere on the row runs the same gate and, when not intercepted, forwards to
            // the switch's performClick.
            holder.itemView.setOnClickListener((view) -> {
                boolean interceptClick = handleClick(view.getContext(), view, clickListener);
                Logger.info("LiveComponentSwitchDialog", "item view click intercept:" + interceptClick);
                if(!interceptClick) {
                    holder.switchView.performClick();
                }
            });

            // A direct tap on the switch goes through the same handleClick gate, and its result is
            // handed back to the switch.
            holder.switchView.setClickInterceptor((view) -> {
                boolean interceptClick = handleClick(holder.switchView.getContext(), holder.switchView, clickListener);
                Logger.info("LiveComponentSwitchDialog", "switch button click intercept:" + interceptClick);
                return interceptClick;
            });
        }

        /**
         * Returns true when the click is consumed. When the user is not logged in, it opens the
         * reward guide and consumes the click. When logged in, a missing interceptor or one that
         * returns false lets the click through. For example, logged in with no token on the
         * donation leaderboard row, the interceptor shows the tip and the result is true.
         */
        private boolean handleClick(Context context, View view, ClickInterceptor listener) {
            boolean result = true;
            if(!isFeatureEnabled(context)) {
                showLoginPrompt(context);
            } else if(listener == null || !listener.intercept(view)) {
                result = false;
            }
            return result;
        }

        /**
         * The login prompt is the reward guide activity, the same screen the tip's positive button
         * opens.
         */
        private void showLoginPrompt(final Context context) {
            YoutubeLiveRewardGuideActivity.start(context);
        }

        @Override
        public int getItemCount() {
            // Tolerates a null list, though buildContentView always passes one.
            return items != null? items.size():0;
        }
    }

    /**
     * Return true to stop the click from reaching the switch.
     */
    interface ClickInterceptor {
        boolean intercept(View view);
    }
}
