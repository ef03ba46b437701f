/*
 * Stores live-streaming tool settings in one private SharedPreferences file and turns stored
 * values into results callers can use directly: clamped durations, cent amounts converted from a
 * whole-unit key, and on-screen positions stored as four floats per key. Each position getter
 * builds a default rectangle from screen size and dimension resources, expressed as fractions of
 * the screen in the chosen orientation, and passes its sides as fallbacks to loadRect, so any
 * saved side overrides them. setShowRank*, setLiveNotiEnabled and setReminderEnabled push a
 * derived boolean into DonationAllowedCondition or DonationEnabledCondition, built from the new
 * argument and the other stored flag before writing. The goal setters write first and then call
 * refreshGoalOverlay to update GoalToggle. The static initializer opens the file and seeds one tip
 * flag per LiveToolItems.ToolItemId, so it runs before any method here.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.Range;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.DonationAllowedCondition;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.DonationEnabledCondition;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.GoalToggle;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.LiveToolItems;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.DonateApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.SearchGamesResponse;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.UserInfo;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.Arrays;
import java.util.List;

public final class LiveToolsPreferences {
    /**
     * Sentinel default for the whole-unit minimum amount; getMinDonationAmount treats a read of -1
     * as no usable amount and falls back to the caller's default.
     */
    private static final int DONATION_UNAVAILABLE_DELTA = -1;
    /**
     * Keys removed by clearLiveSession in a single edit; keys not listed here, such as the user
     * id, the tip flags and all stored positions, survive a session reset.
     */
    private static final List<String> allKeys = Arrays.asList( // used when resetting session
            "key_ssudb", "k_rdlu", "k_min_donation_amount_cent", "k_min_donation_amount", "k_pea",
            "key_channel_id", "key_open_id", "key_vip_email", "key_vip_often_play_id",
            "key_vip_often_play_name", "key_vip_notes", "key_vip_fb_account", "key_live_embed"
    );

    /**
     * Name of the private preferences file that every accessor in this class reads and writes.
     */
    private static final String SP_LIVE_TOOLS = "sp_live_tools";
    private static final String KEY_SHOW_RANK_TO_USER = "key_show_rank_to_user";
    private static final String KEY_SHOW_RANK_TO_ANCHOR = "key_show_rank_to_anchor";
    private static final String KEY_SSUDB = "key_ssudb";
    private static final String K_PEA = "k_pea";
    private static final String KEY_USER_ID = "key_userId";
    private static final String KEY_OPEN_ID = "key_open_id";
    private static final String KEY_RITU = "key_ritu";
    /**
     * Same key string as K_PEA, so writes through either constant hit one entry: saveLiveAccount
     * stores the email there, and getAccessToken and clearAccessToken read and overwrite that same
     * entry.
     */
    private static final String K_PEA2 = "k_pea";
    private static final String KEY_RDLU = "k_rdlu";
    private static final String KEY_MDSC_L = "k_mdsc_l";
    private static final String KEY_MDSC_R = "k_mdsc_r";
    private static final String KEY_TOP_MAX_DONATION = "k_top_max_donation";
    private static final String KEY_LTG = "k_ltg";
    private static final String KEY_RIL_US_P = "k_rilusp";
    private static final String KEY_RIL_US_L = "k_rilusl";
    private static final String KEY_RRL_BS_L = "k_rrlbsl";
    private static final String KEY_RIL_US_LL = "k_reward_info_lusl";
    private static final String KEY_RIL_US_LP = "k_reward_info_lusp";
    private static final String KEY_RIL_BS_L = "k_rilbsl";
    private static final String KEY_RRL_BS_P = "k_rrlbsp";
    private static final String KEY_RIL_BS_P = "k_rilbsp";
    /**
     * Prefix of the per-tool tip flags; the full key is this prefix plus a ToolItemId name, and
     * initTipFlags creates it.
     */
    private static final String KEY_NLTP_ = "k_nltp_";
    /**
     * Bubble tip flag; initTipFlags sets it back to true whenever it creates at least one new tip
     * flag.
     */
    private static final String KEY_HCLTB = "k_hcltb";
    private static final String KEY_ADUTLD = "k_adutld";
    private static final String KEY_DISPLAY_DURATION = "k_display_duration";
    private static final String KEY_ACCOUNT_TYPE = "key_accountType";
    private static final String KEY_SHOW_DONATION_TO_USER = "key_show_donation_to_user";
    private static final String KEY_SHOW_DONATION_TO_ANCHOR = "key_show_donation_to_anchor";
    private static final String KEY_ENABLE_DONATION = "key_enable_donation";
    private static final String KEY_MESSAGE_ROBOT = "key_message_robot";
    private static final String KEY_REQUEST_VIP_SEND_OUT = "key_request_vip_send_out";
    private static final String KEY_VIP_STATUS = "key_vip_status";
    private static final String KEY_VIP_GRANTED_TIPS_SHOWED = "key_vip_granted_tips_showed";
    private static final String KEY_VIP_GRANT_FAILED_TIPS_SHOWED = "key_vip_grant_failed_tips_showed";
    private static final String KEY_VIP_REJECT_TS = "key_vip_reject_ts";
    private static final String KEY_VIP_GUIDE_APPLIED = "key_vip_guide_applied";
    private static final String KEY_VIP_EMAIL = "key_vip_email";
    private static final String KEY_VIP_OFTEN_PLAY_ID = "key_vip_often_play_id";
    private static final String KEY_VIP_OFTEN_PLAY_NAME = "key_vip_often_play_name";
    private static final String KEY_VIP_NOTES = "key_vip_notes";
    private static final String KEY_VIP_FB_ACCOUNT = "key_vip_fb_account";
    private static final String KEY_LIVE_NOTI = "key_live_noti";
    private static final String KEY_CHANNEL_ID = "key_channel_id";
    private static final String KEY_MINI_WINDOW_ENABLE = "k_rcyff";
    private static final String KEY_ROBOT_SEND_SUBSCRIBE_MSG = "key_robot_send_subscribe_msg";
    private static final String KEY_ROBOT_SEND_REWARD_MSG = "key_robot_send_rewrad_msg";
    private static final String KEY_ROBOT_SEND_WELCOME_MSG = "key_robot_send_welcome_msg";
    private static final String KEY_ROBOT_SEND_WELCOME_DURATION = "key_robot_send_welcome_duration";
    private static final String KEY_ROBOT_SEND_CUSTOM_REPLY_MSG = "key_robot_send_custom_reply_msg";
    private static final String KEY_ROBOT_SEND_CUSTOM_REPLY_DURATION = "key_robot_send_custom_reply_duration";
    private static final String KEY_ROBOT_CUSTOM_REPLY_CONTENT = "key_robot_custom_reply_content";
    private static final String KEY_ROBOT_CHANNEL_ID = "key_robot_channel_id";
    private static final String KEY_REQUEST_VIP_CLICKED = "key_request_vip_clicked";
    private static final String KEY_VIP_TOAST_CHECK_COUNT = "key_vip_toast_check_count";
    private static final String KEY_GOAL_PORT = "k_goalp";
    private static final String KEY_GOAL_BS_PORT = "k_goalbsp";
    private static final String KEY_GOALUSLP = "k_goalusp";
    private static final String KEY_GOALB_LL = "k_goabsll";
    private static final String KEY_GOAUS_LL = "k_goausll";
    private static final String KEY_GOAL_LAND = "k_goall";
    private static final String KEY_MIN_DONATION_AMOUNT = "k_min_donation_amount";
    private static final String KEY_MIN_DONATION_AMOUNT_CENT = "k_min_donation_amount_cent";
    private static final String KEY_LIVE_EMBED = "key_live_embed";
    private static final String KEY_LIVE_EMBED_ERROR_SHOWED = "key_live_embed_error_showed";

    /**
     * Prefix joined with a boolean, giving key_rivh_true or key_rivh_false in setInfoViewHeight
     * and getInfoViewHeight.
     */
    private static final String KEY_RIVH_LAN_TOOL = "key_rivh_";

    private static final String KEY_LIVE_INFO_LOCATION_PORT = "key_live_info_location_port";
    private static final String KEY_LIVE_INFO_LOCATION_LANSCAPE = "key_live_info_location_lan";

    private static final String KEY_ENABLE_DONATION_OVER_SCREEN = "donation_over_screen";
    private static final String KEY_ENABLE_DONATION_GOAL = "donation_goal_enable";
    private static final String KEY_DONATION_GOAL_AMOUNT = "donation_goal_amount";
    private static final String KEY_ENABLE_SUB_GOAL = "sub_goal_enable";
    private static final String KEY_SUB_GOAL_AMOUNT = "sub_goal_amount";
    private static final String KEY_ENABLE_SUB_OVER_SCREEN = "subscription_over_screen";

    /**
     * Opened once in the static block and shared by every accessor. All writes go through apply,
     * which updates the in-memory copy at once and writes to disk asynchronously, so a read right
     * after a set sees the new value.
     */
    private static SharedPreferences prefs;

    private static int cachedValue;

    static {
        // Opened before the tip flags are seeded because initTipFlags reads and edits prefs.
        prefs = DuRecorderApplication.getAppContext().getSharedPreferences(SP_LIVE_TOOLS, Context.MODE_PRIVATE);
        // Each enum constant's toString value becomes a flag name, so a newly added ToolItemId
        // gets a tip flag set to true the next time this class loads.
        LiveToolItems.ToolItemId[] items = LiveToolItems.ToolItemId.values();
        String[] flags = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            flags[i] = items[i].toString();
        }

        initTipFlags(flags);
    }

    /**
     * Returns the stored value clamped to 1..10, with a default of 5; a stored 0 reads back as 1.
     */
    public static int getDisplayDuration() {
        int duration = prefs.getInt(KEY_DISPLAY_DURATION, 5);

        if (duration < 1) {
            duration = 1;
        } else if (duration > 10) {
            duration = 10;
        }

        return duration;
    }

    /**
     * Clamps before storing, so setDisplayDuration(15) stores 10 and the getter's clamp then
     * changes nothing.
     */
    public static void setDisplayDuration(int duration) {
        if (duration < 1) {
            duration = 1;
        } else if (duration > 10) {
            duration = 10;
        }

        prefs.edit()
                .putInt(KEY_DISPLAY_DURATION, duration)
                .apply();
    }

    /**
     * Milliseconds, default 10 minutes (600000), clamped to 5..30 minutes; a stored 2 minutes
     * (120000) reads back as 300000.
     */
    public static long getRobotWelcomeDuration() {
        long duration = prefs.getLong(KEY_ROBOT_SEND_WELCOME_DURATION, 10 * 60 * 1000L);

        if (duration < 5 * 60 * 1000L) {
            duration = 5 * 60 * 1000L;
        } else if (duration > 30 * 60 * 1000L) {
            duration = 30 * 60 * 1000L;
        }
        return duration;
    }

    /**
     * Uses the same bounds as the getter; 40 minutes (2400000) is stored as 1800000.
     */
    public static void setRobotWelcomeDuration(long duration) {
        if (duration < 5 * 60 * 1000L) {
            duration = 5 * 60 * 1000L;
        } else if (duration > 30 * 60 * 1000L) {
            duration = 30 * 60 * 1000L;
        }
        prefs.edit().putLong(KEY_ROBOT_SEND_WELCOME_DURATION, duration).apply();
    }

    /**
     * Same default and 5..30 minute clamp as the welcome duration, but kept under its own key.
     */
    public static long getRobotCustomReplyDuration() {
        long duration = prefs.getLong(KEY_ROBOT_SEND_CUSTOM_REPLY_DURATION, 10 * 60 * 1000L);
        if (duration < 5 * 60 * 1000L) {
            duration = 5 * 60 * 1000L;
        } else if (duration > 30 * 60 * 1000L) {
            duration = 30 * 60 * 1000L;
        }
        return duration;
    }

    public static void setRobotCustomReplyDuration(long duration) {
        if (duration < 5 * 60 * 1000L) {
            duration = 5 * 60 * 1000L;
        } else if (duration > 30 * 60 * 1000L) {
            duration = 30 * 60 * 1000L;
        }
        prefs.edit().putLong(KEY_ROBOT_SEND_CUSTOM_REPLY_DURATION, duration).apply();
    }

    public static void setRobotCustomReplyContent(String content) {
        prefs.edit()
                .putString(KEY_ROBOT_CUSTOM_REPLY_CONTENT, content)
                .apply();
    }

    /**
     * Empty string until content has been saved.
     */
    public static String getRobotCustomReplyContent() {
        return prefs.getString(KEY_ROBOT_CUSTOM_REPLY_CONTENT, "");
    }

    /**
     * Returns the minimum donation in cents. If the whole-unit key exists, its int value is read,
     * the key is removed, and the value is converted to cents, so an old 5 gives 500 and -1 gives
     * defAmount. Without that key, the cent key is read with defAmount as its default.
     */
    public static long getMinDonationAmount(long defAmount) {
        long amount;

        if (prefs.contains(KEY_MIN_DONATION_AMOUNT)) {
            // Read as an int because this entry holds whole units; a stored -1 matches the
            // sentinel.
            int oldAmount = prefs.getInt(KEY_MIN_DONATION_AMOUNT, DONATION_UNAVAILABLE_DELTA);
            prefs.edit().remove(KEY_MIN_DONATION_AMOUNT).apply();

            // The 100L literal widens the product to long before multiplying, so large int amounts
            // do not overflow.
            amount = oldAmount == DONATION_UNAVAILABLE_DELTA ? defAmount : oldAmount * 100L;
        } else {
            amount = prefs.getLong(KEY_MIN_DONATION_AMOUNT_CENT, defAmount);
        }

        return amount;
    }

    /**
     * Removes the whole-unit key first, in its own edit, so a later getMinDonationAmount reads the
     * cent value instead of converting the whole-unit one.
     */
    private static void setMinDonationAmountCent(long minAmountCent) {
        if (prefs.contains(KEY_MIN_DONATION_AMOUNT)) {
            prefs.edit().remove(KEY_MIN_DONATION_AMOUNT).apply();
        }

        prefs.edit().putLong(KEY_MIN_DONATION_AMOUNT_CENT, minAmountCent).apply();
    }

    /**
     * Stores both bounds in one edit. getDonationRange hands them to Range.create, which throws
     * IllegalArgumentException when the lower bound exceeds the upper, so callers need minCent <=
     * maxCent.
     */
    public static void setDonationRange(long minCent, long maxCent) {
        prefs.edit()
                .putLong(KEY_MDSC_L, minCent)
                .putLong(KEY_MDSC_R, maxCent)
                .apply();
    }

    /**
     * Defaults of 10 and 500 apply to each side on its own, so a single stored bound is paired
     * with the other side's default.
     */
    public static Range<Long> getDonationRange() {
        long left = prefs.getLong(KEY_MDSC_L, 10);
        long right = prefs.getLong(KEY_MDSC_R, 500);
        return Range.create(left, right);
    }

    public static boolean isShowRankToUser() {
        return prefs.getBoolean(KEY_SHOW_RANK_TO_USER, true);
    }

    /**
     * DonationAllowedCondition is enabled only when rank shows to users and not to the anchor. The
     * new argument is combined with the stored anchor flag before the write; true with the anchor
     * flag false enables it.
     */
    public static void setShowRankToUser(boolean showRankToUser) {
        DonationAllowedCondition.setEnabled(!isShowRankToAnchor() && showRankToUser);
        prefs.edit().putBoolean(KEY_SHOW_RANK_TO_USER, showRankToUser).apply();
    }

    public static boolean isShowRankToAnchor() {
        return prefs.getBoolean(KEY_SHOW_RANK_TO_ANCHOR, false);
    }

    /**
     * Mirror of setShowRankToUser: the new anchor value is combined with the stored user flag, so
     * true here always disables the condition.
     */
    public static void setShowRankToAnchor(boolean showRankToAnchor) {
        DonationAllowedCondition.setEnabled(!showRankToAnchor && isShowRankToUser());
        prefs.edit().putBoolean(KEY_SHOW_RANK_TO_ANCHOR, showRankToAnchor).apply();
    }

    public static boolean isShowDonationToUser() {
        return prefs.getBoolean(KEY_SHOW_DONATION_TO_USER, true);
    }

    public static boolean isShowDonationToAnchor() {
        return prefs.getBoolean(KEY_SHOW_DONATION_TO_ANCHOR, true);
    }

    /**
     * Defaults to true until set.
     */
    public static boolean isTopMaxDonation() {
        return prefs.getBoolean(KEY_TOP_MAX_DONATION, true);
    }

    public static void setTopMaxDonation(boolean topMaxDonation) {
        prefs.edit().putBoolean(KEY_TOP_MAX_DONATION, topMaxDonation).apply();
    }

    public static boolean isLiveTipGuide() {
        return prefs.getBoolean(KEY_LTG, false);
    }

    /**
     * Sets the flag to true only; clearLiveSession writes back whatever value it held before the
     * reset.
     */
    public static void setLiveTipGuideShown() {
        prefs.edit()
                .putBoolean(KEY_LTG, true)
                .apply();
    }

    /**
     * Portrait and landscape info positions go to separate keys, each saved as four floats by
     * saveRect.
     */
    public static void setInfoLocationRect(boolean isPort, RectF rect) {
        if (isPort) {
            saveRect(KEY_RIL_US_L, rect);
        } else {
            saveRect(KEY_RRL_BS_L, rect);
        }
    }


    /**
     * Starts from computeInfoRect, lets any key_x/key_y point entries replace its left and top,
     * and then lets saved _l/_t/_r/_b entries replace each side. Right and bottom stay -1 unless
     * they were saved.
     */
    public static RectF getInfoLocationRect(boolean isPort) {
        if (isPort) {
            RectF tempRect = computeInfoRect(false, true);
            PointF point = loadPoint(KEY_RIL_US_L, tempRect.left, tempRect.top);
            tempRect = new RectF(point.x, point.y, tempRect.right, tempRect.bottom);
            return loadRect(KEY_RIL_US_L, tempRect.left, tempRect.top, tempRect.right, tempRect.bottom);
        } else {
            RectF tempRect = computeInfoRect(true, true);
            return loadRect(KEY_RRL_BS_L, tempRect.left, tempRect.top, tempRect.right, tempRect.bottom);
        }
    }

    /**
     * Writes the same key that getInfoLocationPortRect reads for the same isPort value.
     */
    public static void setInfoLocationPortRect(boolean isPort, RectF rect) {
        if (isPort) {
            saveRect(KEY_RIL_US_P, rect);
        } else {
            saveRect(KEY_RRL_BS_P, rect);
        }
    }

    /**
     * Works like getInfoLocationRect but under the *_P keys. The landscape default comes from
     * computeInfoRect(true, false), which adds the info layout height and bubble margin to the top
     * and uses the longer screen side as the height.
     */
    public static RectF getInfoLocationPortRect(boolean isPort) {
        if (isPort) {
            RectF tempRect = computeInfoRect(false, true);
            PointF point = loadPoint(KEY_RIL_US_P, tempRect.left, tempRect.top);
            tempRect = new RectF(point.x, point.y, tempRect.right, tempRect.bottom);
            return loadRect(KEY_RIL_US_P, tempRect.left, tempRect.top, tempRect.right, tempRect.bottom);
        } else {
            RectF tempRect = computeInfoRect(true, false);
            return loadRect(KEY_RRL_BS_P, tempRect.left, tempRect.top, tempRect.right, tempRect.bottom);
        }
    }

    /**
     * Stores under the keys getRewardInfoRect reads for the same isPort value.
     */
    public static void setRewardInfoRect(boolean isPort, RectF rect) {
        if (isPort) {
            saveRect(KEY_RIL_US_LL, rect);
        } else {
            saveRect(KEY_RIL_BS_L, rect);
        }
    }

    /**
     * Calls computeRewardRect with isLandScapeInverse true, so every side of the default is -1.
     * Real coordinates come only from saved sides or, in the landscape branch, from point entries.
     */
    public static RectF getRewardInfoRect(boolean isPort) {
        if (isPort) {
            RectF rectF = computeRewardRect(isPort, true);
            return loadRect(KEY_RIL_US_LL, rectF.left, rectF.top, rectF.right, rectF.bottom);
        } else {
            RectF rectF = computeRewardRect(isPort, true);
            PointF point = loadPoint(KEY_RIL_BS_L, rectF.left, rectF.top);
            rectF = new RectF(point.x, point.y, rectF.right, rectF.bottom);
            return loadRect(KEY_RIL_BS_L, rectF.left, rectF.top, rectF.right, rectF.bottom);
        }
    }

    /**
     * Stores under the keys getRewardInfoPortRect reads for the same isPort value.
     */
    public static void setRewardInfoPortRect(boolean isPort, RectF rect) {
        if (isPort) {
            saveRect(KEY_RIL_US_LP, rect);
        } else {
            saveRect(KEY_RIL_BS_P, rect);
        }
    }

    /**
     * Passes isLandScapeInverse false, so when isPort is true the default gets a computed top and
     * right. The other branch keeps -1 defaults, which point entries and saved sides can override.
     */
    public static RectF getRewardInfoPortRect(boolean isPort) {
        RectF rectF;
        if (isPort) {
            rectF = computeRewardRect(isPort, false);
            return loadRect(KEY_RIL_US_LP, rectF.left, rectF.top, rectF.right, rectF.bottom);
        } else {
            rectF = computeRewardRect(isPort, false);
            PointF point = loadPoint(KEY_RIL_BS_P, rectF.left, rectF.top);
            rectF = new RectF(point.x, point.y, rectF.right, rectF.bottom);
            return loadRect(KEY_RIL_BS_P, rectF.left, rectF.top, rectF.right, rectF.bottom);
        }
    }

    /**
     * Returns left and top as fractions of the screen in the chosen orientation, with right and
     * bottom -1. When isLandScapeInverse is true, the longer side is the width. Top stacks the
     * component top margin and the donation goal height, plus the info layout height and bubble
     * margin when isPort is true.
     */
    private static RectF computeInfoRect(boolean isPort, boolean isLandScapeInverse) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        int width = DeviceUtils.getScreenWidth(context);
        int height = DeviceUtils.getScreenHeight(context);

        int landWidth;
        int landHeight;

        if (isLandScapeInverse) {
            landWidth = Math.max(width, height);
            landHeight = Math.min(width, height);
        } else {
            landWidth = Math.min(width, height);
            landHeight = Math.max(width, height);
        }

        Resources resources = context.getResources();
        int bubbleMarginTop = resources
                .getDimensionPixelOffset(R.dimen.durec_live_reward_guidance_bubble_margin_top);
        int marginTop = 0;
        if (isPort) {
            int infoPlacement = resources
                    .getDimensionPixelOffset(R.dimen.durec_live_info_location_layout_height);
            marginTop = infoPlacement + bubbleMarginTop;
        }
        int donationGoal = resources
                .getDimensionPixelOffset(R.dimen.donation_goal_group_height);
        int marginLeft = resources
                .getDimensionPixelOffset(R.dimen.durec_live_component_left_margin);

        marginTop = marginTop +
                resources.getDimensionPixelOffset(R.dimen.durec_live_componect_top_margin) +
                donationGoal;

        // Multiplying by 1F forces float division; integer division would give 0 for any margin
        // smaller than the screen side. For example, a 48px left margin on a 1920px width gives
        // 0.025.
        return new RectF(marginLeft * 1F / landWidth, marginTop * 1F / landHeight, -1, -1);
    }

    /**
     * Produces real values only when isPort is true and isLandScapeInverse is false. Top is the
     * top margin over the raw screen height and right is the donate-info right margin over the raw
     * screen width, with no orientation swap. Every other combination returns -1 for all four
     * sides.
     */
    private static RectF computeRewardRect(boolean isPort, boolean isLandScapeInverse) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        int width = DeviceUtils.getScreenWidth(context);
        int height = DeviceUtils.getScreenHeight(context);
        Resources resources = context.getResources();
        int marginTop = 0;
        RectF rect;
        if (isPort && !isLandScapeInverse) {
            int infoPlacement = resources
                    .getDimensionPixelOffset(R.dimen.durec_live_donate_info_right_margin);
            marginTop = resources
                    .getDimensionPixelOffset(R.dimen.durec_live_componect_top_margin);
            rect = new RectF(-1, marginTop * 1F / height, infoPlacement * 1F / width, -1);
        } else {
            rect = new RectF(-1, -1, -1, -1);
        }
        return rect;
    }

    /**
     * Writes key_l, key_t, key_r and key_b in one edit, the same suffixes loadRect reads.
     */
    private static void saveRect(String key, RectF rect) {
        prefs.edit()
                .putFloat(key + "_l", rect.left)
                .putFloat(key + "_t", rect.top)
                .putFloat(key + "_r", rect.right)
                .putFloat(key + "_b", rect.bottom)
                .apply();
    }

    /**
     * Reads key_x and key_y. Nothing in this class writes those suffixes, so the given defaults
     * come back unless such entries are already in the file.
     */
    @Deprecated
    private static PointF loadPoint(String key, float defX, float defY) {
        float x = prefs.getFloat(key + "_x", defX);
        float y = prefs.getFloat(key + "_y", defY);

        return new PointF(x, y);
    }

    /**
     * Each side falls back on its own, so a file holding only some suffixes yields a mix of saved
     * and default sides.
     */
    private static RectF loadRect(String key, float defLeft, float defTop, float defRight, float defBottom) {
        float left = prefs.getFloat(key + "_l", defLeft);
        float top = prefs.getFloat(key + "_t", defTop);
        float right = prefs.getFloat(key + "_r", defRight);
        float bottom = prefs.getFloat(key + "_b", defBottom);

        return new RectF(left, top, right, bottom);
    }

    /**
     * Stores an empty string rather than removing the key, so getAccessToken returns empty and
     * isLiveSetupComplete becomes false.
     */
    public static void clearAccessToken() {
        prefs.edit()
                .putString(K_PEA, "")
                .apply();
    }

    /**
     * Removing the two enable keys makes them read as their defaults again: goal enabled false,
     * donation enabled true. Donation-to-user is written as false, which differs from its true
     * default.
     */
    public static void clearLiveSessionKeys() {
        prefs.edit()
                .remove(KEY_ENABLE_DONATION_GOAL)
                .remove(KEY_ENABLE_DONATION)
                .putBoolean(KEY_SHOW_DONATION_TO_USER, false)
                .apply();
    }

    public static String getAccessToken() {
        return prefs.getString(K_PEA, "");
    }

    public static String getRefreshToken() {
        return prefs.getString(KEY_RDLU, "");
    }

    /**
     * Null or empty names are stored as an empty string, the same value getSessionUserName returns
     * when nothing is stored.
     */
    public static void setSessionUserName(String name) {
        if (TextUtils.isEmpty(name)) {
            name = "";
        }

        prefs.edit()
                .putString(KEY_SSUDB, name)
                .apply();
    }

    public static String getSessionUserName() {
        return prefs.getString(KEY_SSUDB, "");
    }

    /**
     * Writes the cent minimum in its own edit first, then the account fields in a second edit. The
     * email goes under k_pea, and the donation-enabled flag copies user.isVerified().
     */
    public static void saveLiveAccount(UserInfo user) {
        setMinDonationAmountCent(user.minRewardAmount);
        prefs.edit()
                .putString(KEY_USER_ID, user.userId)
                .putString(KEY_ACCOUNT_TYPE, user.accountType)
                .putString(K_PEA2, user.email)
                .putString(KEY_RDLU, user.donateUrl)
                .putBoolean(KEY_ENABLE_DONATION, user.isVerified())
                .apply();
    }

    public static String getUserId() {
        return prefs.getString(KEY_USER_ID, "");
    }

    public static String getOpenId() {
        return prefs.getString(KEY_OPEN_ID, "");
    }

    public static void setOpenId(String id) {
        prefs.edit().putString(KEY_OPEN_ID, id).apply();
    }

    public static String getChannelId() {
        return prefs.getString(KEY_CHANNEL_ID, "");
    }

    public static void setChannelId(String channelId) {
        prefs.edit().putString(KEY_CHANNEL_ID, channelId).apply();
    }

    /**
     * Returns 40% of the longer screen side in pixels, truncated; a 1080x2340 screen gives 936.
     */
    public static int getMaxSideComponentSize(Context context) {
        float parentRatio = 0.4F;
        int width = DeviceUtils.getScreenWidth(context);
        int height = DeviceUtils.getScreenHeight(context);
        return (int) (parentRatio * Math.max(width, height));
    }

    public static int getDonationComponentHeight(Context context) {
        Resources resources = context.getResources();
        return resources.getDimensionPixelOffset(R.dimen.live_tool_donation_component_height);
    }

    public static void setAdTutorialDisplayed(boolean displayed) {
        prefs.edit().putBoolean(KEY_ADUTLD, displayed).apply();
    }

    /**
     * Defaults to true, so a fresh install counts the tutorial as shown in isLiveSetupComplete.
     */
    public static boolean isAdTutorialDisplayed() {
        return prefs.getBoolean(KEY_ADUTLD, true);
    }

    /**
     * True only when the session user name, access token and refresh token are all non-empty and
     * the ad tutorial flag is true.
     */
    public static boolean isLiveSetupComplete() {
        boolean sessionUserName = !TextUtils.isEmpty(getSessionUserName());
        boolean adTutorialDisplayed = isAdTutorialDisplayed();
        boolean accessToken = !TextUtils.isEmpty(getAccessToken());
        boolean refreshToken = !TextUtils.isEmpty(getRefreshToken());
        return sessionUserName
                && adTutorialDisplayed
                && accessToken
                && refreshToken;
    }

    /**
     * Reads the guide flag and the session name before removing allKeys, because the name is one
     * of those keys and is still needed for the logout call afterwards.
     */
    public static void clearLiveSession() {
        boolean liveGuideShown = LiveToolsPreferences.isLiveTipGuide();
        String sessionName = LiveToolsPreferences.getSessionUserName();

        SharedPreferences.Editor e = prefs.edit();
        for (String key : allKeys) {
            e.remove(key);
        }
        // The guide flag is written in the same edit as the removals, so both commit together in
        // one apply.
        e.putBoolean(KEY_LTG, liveGuideShown).apply();

        // Logout is sent only for a non-empty name. It runs asynchronously through enqueue with an
        // empty callback, so the local reset neither waits for it nor reports its outcome.
        if (!TextUtils.isEmpty(sessionName)) {
            ApiClient.getService(DonateApi.class)
                    .logout(sessionName)
                    .enqueue(ApiResponse.emptyCallback);
        }
    }

    public static String getUnavailableValue(int val) {
        Logger.throwIllegalState("could not call this in current package");
        return null;
    }

    public static int getCachedValue() {
        return cachedValue;
    }

    // donation goal
    public static void setDonationGoalAmount(float value) {
        prefs.edit().putFloat(KEY_DONATION_GOAL_AMOUNT, value).apply();
    }

    public static void setSubGoalAmount(int amount) {
        prefs.edit().putInt(KEY_SUB_GOAL_AMOUNT, amount).apply();
    }

    /**
     * Defaults are 10 for the donation goal and 20 for the subscription goal in getSubGoalAmount.
     */
    public static float getDonationGoalAmount() {
        return prefs.getFloat(KEY_DONATION_GOAL_AMOUNT, 10F);
    }

    public static int getSubGoalAmount() {
        return prefs.getInt(KEY_SUB_GOAL_AMOUNT, 20);
    }

    /**
     * True only when both over-screen flags are on; each defaults to false.
     */
    public static boolean isOverlayEnabled() {
        return isDonationOverScreen() && isSubscriptionOverScreen();
    }

    public static boolean isGoalEnabled() {
        return isDonationGoalEnabled() || isSubGoalEnabled();
    }

    /**
     * GoalToggle is enabled when at least one goal is on and the two over-screen flags are not
     * both on. A donation goal with only donation over screen on gives true; both over-screen
     * flags on give false.
     */
    public static void refreshGoalOverlay() {
        boolean enabled = !isOverlayEnabled() && isGoalEnabled();
        GoalToggle.getInstance().setEnabled(enabled);
    }

    /**
     * Writes before refreshing, so refreshGoalOverlay already reads the new value, because apply
     * updates memory immediately.
     */
    public static void setDonationGoalEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLE_DONATION_GOAL, enabled).apply();
        refreshGoalOverlay();
    }

    public static void setDonationOverScreen(boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLE_DONATION_OVER_SCREEN, enabled).apply();
        refreshGoalOverlay();
    }

    public static void setSubGoalEnabled(boolean enable) {
        prefs.edit().putBoolean(KEY_ENABLE_SUB_GOAL, enable).apply();
        refreshGoalOverlay();
    }

    public static void setSubscriptionOverScreen(boolean enabled) {
        prefs.edit().putBoolean(KEY_ENABLE_SUB_OVER_SCREEN, enabled).apply();
        refreshGoalOverlay();
    }


    public static boolean isDonationGoalEnabled() {
        return prefs.getBoolean(KEY_ENABLE_DONATION_GOAL, false);
    }

    public static boolean isDonationOverScreen() {
        return prefs.getBoolean(KEY_ENABLE_DONATION_OVER_SCREEN, false);
    }

    public static boolean isSubscriptionOverScreen() {
        return prefs.getBoolean(KEY_ENABLE_SUB_OVER_SCREEN, false);
    }

    public static boolean isSubGoalEnabled() {
        return prefs.getBoolean(KEY_ENABLE_SUB_GOAL, false);
    }

    /**
     * Point reader whose 0.1, 0.1 default is the value getGoalLandscapeRect compares against.
     */
    @Deprecated
    public static PointF getGoalLandscapePoint() {
        return loadPoint(KEY_GOAL_LAND, 0.1F, 0.1F);
    }

    @Deprecated
    public static PointF getGoalPortraitPoint() {
        return loadPoint(KEY_GOAL_PORT, 0.1F, 0.1F);
    }


    /**
     * If the point equals its 0.1, 0.1 default, the default rect comes from
     * computeGoalRect(isLand, true); otherwise the point supplies left and top, with right and
     * bottom 0. Saved sides under the key chosen by isLand then override. A point stored as
     * exactly 0.1, 0.1 is treated the same as no point.
     */
    public static RectF getGoalLandscapeRect(boolean isLand) {
        PointF point = getGoalLandscapePoint();
        RectF rect;
        if (point.x == 0.1F && point.y == 0.1F) {
            rect = computeGoalRect(isLand, true);
        } else {
            rect = new RectF(point.x, point.y, 0, 0);
        }
        return loadRect(isLand ? KEY_GOAUS_LL : KEY_GOALB_LL, rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Same scheme as getGoalLandscapeRect, using the portrait point and computeGoalRect(isLand,
     * false), and reading KEY_GOALUSLP when isLand is true and KEY_GOAL_BS_PORT otherwise.
     */
    public static RectF getGoalPortraitRect(boolean isLand) {
        PointF point = getGoalPortraitPoint();
        RectF rect;
        if (point.x == 0.1F && point.y == 0.1F) {
            rect = computeGoalRect(isLand, false);
        } else {
            rect = new RectF(point.x, point.y, 0, 0);
        }

        return loadRect(isLand ? KEY_GOALUSLP : KEY_GOAL_BS_PORT, rect.left, rect.top, rect.right, rect.bottom);
    }

    /**
     * Returns left and top as fractions, with right and bottom -1; when isPort is true, the longer
     * side is the width. Left is always the component left margin. Top is the top margin when
     * inverse is true, otherwise the info layout height plus the top margin plus twice the left
     * margin.
     */
    private static RectF computeGoalRect(boolean inverse, boolean isPort) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        int width = DeviceUtils.getScreenWidth(context);
        int height = DeviceUtils.getScreenHeight(context);
        int landWidth;
        int landHeight;

        if (isPort) {
            landWidth = Math.max(width, height);
            landHeight = Math.min(width, height);
        } else {
            landWidth = Math.min(width, height);
            landHeight = Math.max(width, height);
        }


        Resources resources = context.getResources();
        RectF rect;
        if (inverse) {
            int infoPlacement = resources
                    .getDimensionPixelOffset(R.dimen.durec_live_component_left_margin);
            int marginTop = resources
                    .getDimensionPixelOffset(R.dimen.durec_live_componect_top_margin);
            rect = new RectF(infoPlacement * 1F / landWidth, marginTop * 1F / landHeight, -1, -1);
        } else {
            int infoPlacement = resources
                    .getDimensionPixelOffset(R.dimen.durec_live_component_left_margin);
            int marginTop = resources
                    .getDimensionPixelOffset(R.dimen.durec_live_info_location_layout_height);
            marginTop += resources
                    .getDimensionPixelOffset(R.dimen.durec_live_componect_top_margin);
            marginTop += resources
                    .getDimensionPixelOffset(R.dimen.durec_live_component_left_margin) * 2;
            rect = new RectF(infoPlacement * 1F / landWidth, marginTop * 1F / landHeight, -1, -1);
        }
        return rect;
    }

    /**
     * isInverse selects the same key that getGoalPortraitRect reads for its isLand argument, so
     * passing the same boolean to both keeps them paired.
     */
    public static void setGoalPortraitRect(boolean isInverse, RectF rect) {
        if (isInverse) {
            saveRect(KEY_GOALUSLP, rect);
        } else {
            saveRect(KEY_GOAL_BS_PORT, rect);
        }
    }

    /**
     * isInverse selects the same key that getGoalLandscapeRect reads for its isLand argument.
     */
    public static void setGoalLandscapeRect(boolean isInverse, RectF rect) {
        if (isInverse) {
            saveRect(KEY_GOAUS_LL, rect);
        } else {
            saveRect(KEY_GOALB_LL, rect);
        }
    }

    /**
     * Defaults to true. saveLiveAccount overwrites it with the verification state, and
     * clearLiveSessionKeys removes it, which restores true.
     */
    public static boolean isEnableDonation() {
        return prefs.getBoolean(KEY_ENABLE_DONATION, true);
    }

    /**
     * DonationEnabledCondition is enabled when live notification is off and the reminder is on.
     * The new argument is combined with the stored reminder flag before the write.
     */
    public static void setLiveNotiEnabled(boolean enable) {
        boolean enabled = !enable && isReminderEnabled();
        DonationEnabledCondition.getInstance().setEnabled(enabled);
        prefs.edit().putBoolean(KEY_LIVE_NOTI, enable).apply();
    }

    public static boolean isLiveNotiEnabled() {
        // The default is computed on every read: true if YoutubeSettings reports live-stream
        // notification or donations show to the anchor. Once the key is written, that default no
        // longer applies.
        return prefs.getBoolean(KEY_LIVE_NOTI, YoutubeSettings.getInstance().isLiveStreamNotified() || isShowDonationToAnchor());
    }

    /**
     * Mirror of setLiveNotiEnabled: the condition uses the stored notification flag, including its
     * computed default, together with the new reminder value.
     */
    public static void setReminderEnabled(boolean enable) {
        boolean enabled = !isLiveNotiEnabled() && enable;
        DonationEnabledCondition.getInstance().setEnabled(enabled);
        prefs.edit().putBoolean(KEY_RITU, enable).apply();
    }

    public static boolean isReminderEnabled() {
        return prefs.getBoolean(KEY_RITU, true);
    }

    public static void setMessageRobotEnabled(boolean enable) {
        prefs.edit().putBoolean(KEY_MESSAGE_ROBOT, enable).apply();
    }

    public static boolean isMessageRobotEnabled() {
        return prefs.getBoolean(KEY_MESSAGE_ROBOT, false);
    }

    public static void setRobotSendSubscribeMsg(boolean enable) {
        prefs.edit().putBoolean(KEY_ROBOT_SEND_SUBSCRIBE_MSG, enable).apply();
    }

    public static boolean isRobotSendSubscribeMsg() {
        return prefs.getBoolean(KEY_ROBOT_SEND_SUBSCRIBE_MSG, true);
    }

    public static void setRobotSendRewardMsg(boolean enable) {
        prefs.edit().putBoolean(KEY_ROBOT_SEND_REWARD_MSG, enable).apply();
    }

    public static boolean isRobotSendRewardMsg() {
        return prefs.getBoolean(KEY_ROBOT_SEND_REWARD_MSG, true);
    }

    public static void setRobotSendWelcomeMsg(boolean enable) {
        prefs.edit().putBoolean(KEY_ROBOT_SEND_WELCOME_MSG, enable).apply();
    }

    public static boolean isRobotSendWelcomeMsg() {
        return prefs.getBoolean(KEY_ROBOT_SEND_WELCOME_MSG, true);
    }

    public static void setRobotSendCustomReplyMsg(boolean enable) {
        prefs.edit().putBoolean(KEY_ROBOT_SEND_CUSTOM_REPLY_MSG, enable).apply();
    }

    public static boolean isRobotSendCustomReplyMsg() {
        return prefs.getBoolean(KEY_ROBOT_SEND_CUSTOM_REPLY_MSG, false);
    }

    public static void setRobotChannelId(String channelId) {
        prefs.edit().putString(KEY_ROBOT_CHANNEL_ID, channelId).apply();
    }

    public static String getRobotChannelId() {
        return prefs.getString(KEY_ROBOT_CHANNEL_ID, "ROBOT_CHANNEL_ID_PLACEHOLDER");
    }

    /**
     * Active only for status 3; the default status of 1 reads as inactive.
     */
    public static boolean isVipActive() {
        return prefs.getInt(KEY_VIP_STATUS, 1) == 3;
    }

    public static void setVipStatus(int vipStatus) {
        prefs.edit().putInt(KEY_VIP_STATUS, vipStatus).apply();
    }

    public static void setVipRejectTime(long timestamp) {
        prefs.edit().putLong(KEY_VIP_REJECT_TS, timestamp).apply();
    }

    public static long getVipRejectTime() {
        return prefs.getLong(KEY_VIP_REJECT_TS, 0);
    }

    public static int getVipStatus() {
        return prefs.getInt(KEY_VIP_STATUS, 1);
    }

    public static void markRequestVipClicked() {
        prefs.edit().putBoolean(KEY_REQUEST_VIP_CLICKED, true).apply();
    }

    public static boolean isRequestVipClicked() {
        return prefs.getBoolean(KEY_REQUEST_VIP_CLICKED, false);
    }

    /**
     * Increments only while the count is at most 2, so it stops at 3.
     */
    public static void incrementVipToastCheckCount() {
        int count = prefs.getInt(KEY_VIP_TOAST_CHECK_COUNT, 0);
        if (count <= 2) {
            prefs.edit().putInt(KEY_VIP_TOAST_CHECK_COUNT, count + 1).apply();
        }
    }

    /**
     * Matches exactly 2, so this is true after the second increment and false again after the
     * third, when the count reaches 3.
     */
    public static boolean isVipToastCheckedTwice() {
        return prefs.getInt(KEY_VIP_TOAST_CHECK_COUNT, 0) == 2;
    }

    public static boolean isRequestVipSendOut() {
        return prefs.getBoolean(KEY_REQUEST_VIP_SEND_OUT, false);
    }

    public static void setRequestVipSendOut() {
        prefs.edit().putBoolean(KEY_REQUEST_VIP_SEND_OUT, true).apply();
    }

    public static boolean isVipGrantedTipsShown() {
        return prefs.getBoolean(KEY_VIP_GRANTED_TIPS_SHOWED, false);
    }

    public static void setVipGrantedTipsShown() {
        prefs.edit().putBoolean(KEY_VIP_GRANTED_TIPS_SHOWED, true).apply();
    }

    public static boolean isVipGrantFailedTipsShown() {
        return prefs.getBoolean(KEY_VIP_GRANT_FAILED_TIPS_SHOWED, false);
    }

    public static void setVipGrantFailedTipsShown(boolean shown) {
        prefs.edit().putBoolean(KEY_VIP_GRANT_FAILED_TIPS_SHOWED, shown).apply();
    }

    public static void setVipGuideApplied() {
        prefs.edit().putBoolean(KEY_VIP_GUIDE_APPLIED, true).apply();
    }

    public static boolean isVipGuideApplied() {
        return prefs.getBoolean(KEY_VIP_GUIDE_APPLIED, false);
    }

    /**
     * The default comes from YoutubeSettings.getAppAccessToken and is evaluated on each read while
     * no email is stored. clearLiveSession removes this key, which brings the default back.
     */
    public static String getVipEmail() {
        return prefs.getString(KEY_VIP_EMAIL, YoutubeSettings.getInstance().getAppAccessToken());
    }

    public static void setVipEmail(String email) {
        prefs.edit().putString(KEY_VIP_EMAIL, email).apply();
    }

    /**
     * A null entry stores an empty id and name, which makes getOftenPlayEntry return null.
     */
    public static void setOftenPlayEntry(SearchGamesResponse.Game entry) {
        prefs.edit()
                .putString(KEY_VIP_OFTEN_PLAY_ID, entry == null ? "" : entry.gameId)
                .putString(KEY_VIP_OFTEN_PLAY_NAME, entry == null ? "" : entry.gameName)
                .apply();
    }

    /**
     * Returns null unless both id and name are non-empty, so a half-stored pair counts as no
     * entry.
     */
    public static SearchGamesResponse.Game getOftenPlayEntry() {
        String id = prefs.getString(KEY_VIP_OFTEN_PLAY_ID, "");
        String name = prefs.getString(KEY_VIP_OFTEN_PLAY_NAME, "");

        if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(name)) {
            return new SearchGamesResponse.Game(id, name);
        } else {
            return null;
        }
    }

    public static void setVipNotes(String notes) {
        prefs.edit().putString(KEY_VIP_NOTES, notes).apply();
    }

    public static String getVipNotes() {
        return prefs.getString(KEY_VIP_NOTES, "");
    }

    public static String getVipFbAccount() {
        return prefs.getString(KEY_VIP_FB_ACCOUNT, "");
    }

    public static void setVipFbAccount(String account) {
        prefs.edit().putString(KEY_VIP_FB_ACCOUNT, account).apply();
    }

    public static void setLiveEmbedEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_LIVE_EMBED, enabled).apply();
    }

    public static boolean isLiveEmbedEnabled() {
        // Defaults to true; key_live_embed is in allKeys, so a session reset returns it to true.
        return prefs.getBoolean(KEY_LIVE_EMBED, true);
    }

    public static boolean isLiveEmbedErrorShown() {
        return prefs.getBoolean(KEY_LIVE_EMBED_ERROR_SHOWED, false);
    }

    public static void setLiveEmbedErrorShown(boolean shown) {
        prefs.edit().putBoolean(KEY_LIVE_EMBED_ERROR_SHOWED, shown).apply();
    }

    /**
     * Creates each missing k_nltp_<flag> key as true and leaves existing keys alone, including
     * ones already cleared to false. If any key was new, the bubble tip flag is set to true again.
     * apply runs even when nothing changed.
     */
    public static void initTipFlags(String[] flags) {
        SharedPreferences.Editor e = prefs.edit();
        boolean hasUninit = false;

        for (String flag : flags) { // init all the flags if not initialized
            String key = KEY_NLTP_ + flag;
            if (!prefs.contains(key)) {
                e.putBoolean(key, true);
                hasUninit = true;
            }
        }

        if (hasUninit) {
            e.putBoolean(KEY_HCLTB, true);
        }

        e.apply();
    }

    /**
     * Writes false only for a key that already exists, so a flag that initTipFlags never seeded is
     * not created here and isTipFlagSet keeps its false default.
     */
    public static void clearTipFlag(String flag) {
        String key = KEY_NLTP_ + flag;
        if (prefs.contains(key)) {
            prefs.edit().putBoolean(key, false).apply();
        }
    }

    /**
     * Unknown flags read as false; seeded flags start as true until cleared.
     */
    public static boolean isTipFlagSet(String flag) {
        return prefs.getBoolean(KEY_NLTP_ + flag, false);
    }

    /**
     * Defaults to true, the same value initTipFlags writes when new flags appear.
     */
    public static boolean isBubbleTipEnabled() {
        return prefs.getBoolean(KEY_HCLTB, true);
    }

    public static void disableBubbleTip() {
        prefs.edit().putBoolean(KEY_HCLTB, false).apply();
    }

    public static void setLanInfoLocation(RectF rect) {
        saveRect(KEY_LIVE_INFO_LOCATION_LANSCAPE, rect);
    }

    /**
     * The default comes from computeDefaultLocationRect(true), with the longer side as the width;
     * saved sides override each default side on its own.
     */
    public static RectF getLanInfoLocation() {
        RectF rectF = computeDefaultLocationRect(true);
        return loadRect(KEY_LIVE_INFO_LOCATION_LANSCAPE, rectF.left, rectF.top, rectF.right, rectF.bottom);
    }

    public static void setPortInfoLocation(RectF rect) {
        saveRect(KEY_LIVE_INFO_LOCATION_PORT, rect);
    }

    /**
     * The default uses computeDefaultLocationRect(false), with the shorter side as the width.
     */
    public static RectF getPortInfoLocation() {
        RectF rectF = computeDefaultLocationRect(false);
        return loadRect(KEY_LIVE_INFO_LOCATION_PORT, rectF.left, rectF.top, rectF.right, rectF.bottom);
    }

    /**
     * Left is the component left margin and top is the component top margin, each as a fraction of
     * the oriented screen side; right and bottom are -1. When isInverse is true, a 1080x2340
     * screen gives width 2340 and height 1080.
     */
    private static RectF computeDefaultLocationRect(boolean isInverse) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        int width = DeviceUtils.getScreenWidth(context);
        int height = DeviceUtils.getScreenHeight(context);
        int landWidth;
        int landHeight;

        if (isInverse) {
            landWidth = Math.max(width, height);
            landHeight = Math.min(width, height);
        } else {
            landWidth = Math.min(width, height);
            landHeight = Math.max(width, height);
        }


        Resources resources = context.getResources();
        int infoPlacement = resources
                .getDimensionPixelOffset(R.dimen.durec_live_component_left_margin);
        int marginTop = resources
                .getDimensionPixelOffset(R.dimen.durec_live_componect_top_margin);
        return new RectF(infoPlacement * 1F / landWidth, marginTop * 1F / landHeight, -1, -1);
    }

    /**
     * Height in pixels, one entry per orientation; the boolean is appended as text to form the
     * key.
     */
    public static void setInfoViewHeight(boolean inverse, int height) {
        prefs.edit().putInt(KEY_RIVH_LAN_TOOL + inverse, height).apply();
    }

    /**
     * The default depends on the flag: the large bottom button height when inverse is true, the
     * donation component height otherwise, both as pixel offsets from resources.
     */
    public static int getInfoViewHeight(boolean inverse) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        return prefs.getInt(KEY_RIVH_LAN_TOOL + inverse, inverse
                ? context.getResources().getDimensionPixelOffset(R.dimen.screen_bottom_large_btn_height)
                : context.getResources().getDimensionPixelOffset(R.dimen.live_tool_donation_component_height));
    }

    /**
     * Nothing is read from prefs; the result holds pixel margins from resources, not fractions.
     * When inverse is true it fills top and right, otherwise left and bottom, and the other two
     * sides are -1.
     */
    public static RectF getChatViewRect(boolean inverse) {
        Context context = DuRecorderApplication.getAppContext().getApplicationContext();
        Resources resources = context.getResources();
        int left = resources
                .getDimensionPixelOffset(R.dimen.durec_live_component_left_margin);
        int top = resources
                .getDimensionPixelOffset(R.dimen.durec_live_tools_chat_view_margin_top);
        int right = resources
                .getDimensionPixelOffset(R.dimen.durec_live_tools_chat_view_margin_right);
        int bottom = resources
                .getDimensionPixelOffset(R.dimen.durec_live_tools_chat_view_margin_bottom);
        return inverse ? new RectF(-1, top, right, -1) : new RectF(left, -1, -1, bottom);
    }

    public static void setMiniWindowEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_MINI_WINDOW_ENABLE, enabled).apply();
    }

    /**
     * Off unless enabled; stored under k_rcyff.
     */
    public static boolean isMiniWindowEnabled() {
        return prefs.getBoolean(KEY_MINI_WINDOW_ENABLE, false);
    }
}
