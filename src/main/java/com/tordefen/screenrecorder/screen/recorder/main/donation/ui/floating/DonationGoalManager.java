/*
 * Keeps one floating goal-progress window and decides what it shows. Callers push type 0 progress
 * (tied to the donation overlay setting) or type 1 progress (tied to the subscription setting)
 * through update, which caches the latest values per type and forwards them to the window. The
 * target amount is hidden unless the matching setting allows it. show creates the window, dismiss
 * destroys it, and setVisible hides it or replays the cached values, and each ends by showing it
 * only when an overlay is enabled. The window and orientation are static, so
 * onConfigurationChanged repositions whichever window exists.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.ui.floating;

import android.content.res.Configuration;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.donation.goal.GoalDataHelper;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;

public class DonationGoalManager {

    /**
     * Double-checked lazy singleton; volatile so a thread that skips the lock still sees a fully
     * built instance.
     */
    private static volatile DonationGoalManager instance;
    /**
     * Shared window, null until show and again after dismiss; update and setVisible do nothing
     * while it is null.
     */
    private static DonationGoalWindow goalWindow;
    private static volatile int orientation = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Latest values passed to update for type 0 and type 1. They are kept after dismiss so
     * setVisible(true) can redisplay them without a new update.
     */
    private GoalDataHelper.GoalData recordZero;
    private GoalDataHelper.GoalData recordOne;

    public static DonationGoalManager getInstance() {
        if (instance == null) {
            synchronized (DonationGoalManager.class) {
                if (instance == null) {
                    instance = new DonationGoalManager();
                }
            }
        }
        return instance;
    }

    private DonationGoalManager() {
    }

    public synchronized void update(int type, String targetAmount, String currentAmount, int percent) {
        DonationGoalWindow window = goalWindow;
        if (window == null) {
            return;
        }
        // Without the overlay permission only current amount and percent are forwarded, with a
        // null target, and nothing is cached or shown.
        if (!PermissionHelperProvider.getInstance().isFloatPermissionGranted(DuRecorderApplication
            .getAppContext())) {
            window.updateGoal(type, null, currentAmount, percent);
            return;
        }
        if (type == 0) {
            if (recordZero == null) {
                recordZero = new GoalDataHelper.GoalData();
            }
            recordZero.type = 0;
            recordZero.currentAmount = currentAmount;
            recordZero.targetAmount = targetAmount;
            recordZero.percent = percent;
            // The type 0 target is shown only when an access token exists and the donation overlay
            // setting is on. For example, a token with the setting off gives updateGoal(0, null,
            // current, percent).
            if (TextUtils.isEmpty(LiveToolsPreferences.getAccessToken()) ||
                    !LiveToolsPreferences.isDonationOverScreen()) {
                window.updateGoal(type, null, currentAmount, percent);
            } else {
                window.updateGoal(type, targetAmount, currentAmount, percent);
            }
        } else if (type == 1) {
            if (recordOne == null) {
                recordOne = new GoalDataHelper.GoalData();
            }
            recordOne.type = 1;
            recordOne.currentAmount = currentAmount;
            recordOne.targetAmount = targetAmount;
            recordOne.percent = percent;
            // Type 1 needs no token; only the subscription overlay setting decides whether the
            // target is passed or replaced by null.
            if (!LiveToolsPreferences.isSubscriptionOverScreen()) {
                window.updateGoal(type, null, currentAmount, percent);
            } else {
                window.updateGoal(type, targetAmount, currentAmount, percent);
            }
        }
        // Runs for every type, including values other than 0 and 1, which are neither cached nor
        // forwarded.
        refreshWindow();
    }

    private void refreshWindow() {
        // Repositions and shows the window when either overlay is enabled, with the donation
        // overlay also needing a non-empty token. goalWindow must be non-null here.
        if ((!TextUtils.isEmpty(LiveToolsPreferences.getAccessToken()) &&
                LiveToolsPreferences.isDonationOverScreen()) ||
                LiveToolsPreferences.isSubscriptionOverScreen()) {
            goalWindow.updatePosition(orientation);
            goalWindow.show();
        }
    }

    public synchronized void show() {
        if (goalWindow == null) {
            // Created lazily; a window from an earlier show is reused.
            goalWindow = new DonationGoalWindow(DuRecorderApplication.getAppContext());
        }
        refreshWindow();
    }

    public synchronized void dismiss() {
        if (goalWindow != null) {
            goalWindow.dismiss();
            // Cleared so the next show builds a fresh window; cached records survive.
            goalWindow = null;
        }
    }

    public synchronized void setVisible(boolean visible) {
        if (goalWindow == null) {
            return;
        }
        if (!visible) {
            // Hides without dropping the reference, so setVisible(true) can bring the same window
            // back.
            goalWindow.dismiss();
        } else {
            // With the donation overlay off, the type 0 slot is cleared with null amounts and zero
            // percent. Otherwise the cache is replayed only if a token exists and a type 0 update
            // has arrived.
            if (!LiveToolsPreferences.isDonationOverScreen()) {
                goalWindow.updateGoal(0, null, null, 0);
            } else if (!TextUtils.isEmpty(LiveToolsPreferences.getAccessToken()) && recordZero != null) {
                goalWindow.updateGoal(
                        recordZero.type, recordZero.targetAmount, recordZero.currentAmount,
                        recordZero.percent);
            }
            if (!LiveToolsPreferences.isSubscriptionOverScreen()) {
                goalWindow.updateGoal(1, null, null, 0);
            } else if (recordOne != null) {
                goalWindow.updateGoal(
                        recordOne.type, recordOne.targetAmount, recordOne.currentAmount,
                        recordOne.percent);
            }
            refreshWindow();
        }
    }

    /**
     * Static and unsynchronized. It stores the orientation for later refreshWindow calls and
     * repositions the current window at once.
     */
    public static void onConfigurationChanged(Configuration configuration) {
        orientation = configuration.orientation;
        if (goalWindow != null) {
            goalWindow.updatePosition(orientation);
        }
    }
}
