/*
 * Builds the fixed list of rows for the live tools screen: five switch rows and one two-sided
 * button row. Each row gets title text from resources and a click handler that forwards a view id
 * to the supplied listener. Most switches also get a callback that re-reads stored preferences to
 * redo their description. After filling the list in order, it indexes every builder by its viewId
 * in the sparse array.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.builder.ToolBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

import java.util.List;

public class LiveToolItems {
    /**
     * Receives the id of the clicked row; the location row passes one of two ids, depending on
     * which side was clicked, rather than its own id.
     */
    interface ItemClickListener {
        void onItemClick(int viewId);
    }

    /**
     * The constant names serve as keys for stored tip flags; the one constant here is passed to
     * the flag helpers below.
     */
    public enum ToolItemId {
        live_tool_item_msg_robot
    }

    /**
     * Appends to toolItems without clearing it, so calling this twice on the same list gives
     * duplicate rows, and a repeated viewId replaces the earlier entry in toolItemsById. Strings
     * come from the application context, which the lambdas capture instead of the passed context.
     */
    static void populateToolItems(Context context, List<ToolBuilder> toolItems,
                                  SparseArray<ToolBuilder> toolItemsById, ItemClickListener clickListener) {
        final Context applicationContext = context.getApplicationContext();

        // The description is null while a donation token is stored and the close text otherwise;
        // the callback repeats the same test so the description can be redone later against
        // current preferences rather than the values seen at build time.
        toolItems.add(ToolBuilder.createSwitch(R.id.live_tool_item_donate_info)
                .setTitle(applicationContext.getString(R.string.donation_info_setting))
                .setSubtitle(applicationContext.getString(R.string.durec_donation_info_setting_hint))
                .setDescription(hasDonationToken()? null : applicationContext.getString(R.string.durec_common_close))
                .setChecked(true)
                .setClickListener(v -> clickListener.onItemClick(R.id.live_tool_item_donate_info))
                .setCallback(builder -> builder.setDescription(hasDonationToken()? null : applicationContext.getString(R.string.durec_common_close))));

        // Same pattern as the donation row, driven by the reminder preference.
        toolItems.add(ToolBuilder.createSwitch(R.id.live_tool_item_news_noti)
                .setTitle(applicationContext.getString(R.string.new_info_notification))
                .setSubtitle(applicationContext.getString(R.string.new_info_notification_hint))
                .setDescription(LiveToolsPreferences.isReminderEnabled()? null : applicationContext.getString(R.string.durec_common_close))
                .setChecked(true)
                .setClickListener(v -> clickListener.onItemClick(R.id.live_tool_item_news_noti))
                .setCallback(builder -> builder.setDescription(LiveToolsPreferences.isReminderEnabled()? null : applicationContext.getString(R.string.durec_common_close))));

        // Both conditions must hold for a null description: if a token is stored but rank display
        // is off, the row still shows the close text.
        toolItems.add(ToolBuilder.createSwitch(R.id.live_tool_item_donate_list)
                .setTitle(applicationContext.getString(R.string.durec_donation_leader_board))
                .setSubtitle(applicationContext.getString(R.string.durec_donation_leader_board_hint))
                .setDescription(hasDonationToken() && LiveToolsPreferences.isShowRankToUser() ? null : applicationContext.getString(R.string.durec_common_close))
                .setChecked(true)
                .setClickListener(v -> clickListener.onItemClick(R.id.live_tool_item_donate_list))
                .setCallback(builder -> builder.setDescription(hasDonationToken() && LiveToolsPreferences.isShowRankToUser() ? null : applicationContext.getString(R.string.durec_common_close))));

        // Has no description or callback, so this row's text never changes after construction.
        toolItems.add(ToolBuilder.createSwitch(R.id.live_tool_item_goal)
                .setTitle(applicationContext.getString(R.string.durec_live_goals))
                .setSubtitle(applicationContext.getString(R.string.durec_live_goals_hint))
                .setChecked(true)
                .setClickListener(v -> clickListener.onItemClick(R.id.live_tool_item_goal)));


        // The divider follows the stored tip flag for this item and is shown while the flag is
        // set. The click handler clears the flag after forwarding the click, so the callback's
        // next run hides the divider.
        toolItems.add(ToolBuilder.createSwitch(R.id.live_tool_item_msg_robot)
                .setTitle(applicationContext.getString(R.string.durec_message_robot))
                .setSubtitle(applicationContext.getString(R.string.durec_message_robot_hint))
                .setDescription(LiveToolsPreferences.isMessageRobotEnabled()? null : applicationContext.getString(R.string.durec_common_close))
                .setChecked(true)
                .setShowDivider(isMessageRobotEnabled(ToolItemId.live_tool_item_msg_robot))
                .setClickListener(v -> {clickListener.onItemClick(R.id.live_tool_item_msg_robot);
                      LiveToolItems.setMessageRobotEnabled(ToolItemId.live_tool_item_msg_robot);})
                .setCallback(builder -> {
                    builder.setDescription(LiveToolsPreferences.isMessageRobotEnabled()? null : applicationContext.getString(R.string.durec_common_close));
                    builder.setShowDivider(isMessageRobotEnabled(ToolItemId.live_tool_item_msg_robot));
                }));

        // One row with two click targets: primary forwards the landscape id and secondary the
        // portrait id; neither forwards the row's own id.
        toolItems.add(ToolBuilder.createButton(R.id.live_tool_item_location).setPrimaryClickListener(v -> clickListener.onItemClick(R.id.live_tool_item_location_land))
                .setSecondaryClickListener(v -> clickListener.onItemClick(R.id.live_tool_item_location_port)));

        // Runs after all adds, so the index covers every row in the list, including any that were
        // already there before the call.
        for (ToolBuilder toolBuilder : toolItems) {
            toolItemsById.put(toolBuilder.viewId, toolBuilder);
        }
    }

    /**
     * True when the stored access token is neither null nor empty; TextUtils.isEmpty covers both
     * cases.
     */
    private static boolean hasDonationToken() {
        return !TextUtils.isEmpty(LiveToolsPreferences.getAccessToken());
    }

    // Reads the stored flag kept under the item's enum name
    private static boolean isMessageRobotEnabled(ToolItemId id) {
        return LiveToolsPreferences.isTipFlagSet(id.toString());
    }

    /**
     * Only clears the tip flag keyed by the enum name; it does not change the preference read by
     * LiveToolsPreferences.isMessageRobotEnabled.
     */
    private static void setMessageRobotEnabled(ToolItemId id) {
        LiveToolsPreferences.clearTipFlag(id.toString());
    }
}
