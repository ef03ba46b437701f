/*
 * Checks that a drawable resource id loads from the application's resources before it is used as a
 * notification icon, and reports each failed check as a crash.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.notification;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class NotificationIconCheck {
    public static boolean isValidIconRes(int iconResId) {
        boolean isValid = false;
        IconResourceException exception = null;
        // Zero is rejected without any resource lookup.
        if (iconResId == 0) {
            isValid = false;
            exception = new IconResourceException("Notification icon resource id is 0!");
        } else {
            try {
                Drawable drawable = DuRecorderApplication.getAppContext().getResources().getDrawable(iconResId);
                if (drawable != null) {
                    isValid = true;
                } else {
                    isValid = false;
                }
            } catch (Resources.NotFoundException e) {
                Logger.error("DuNotificationResIdCheck", e.getMessage());
                isValid = false;
                exception = new IconResourceException("Notification icon resource id is invalid!");
            }
        }
        // Any invalid result is reported, passing whichever exception the failing branch created,
        // or null when getDrawable returned null.
        if (!isValid) {
            ReportHelper.getInstance();
            ReportHelper.reportCrash("\u521b\u5efa\u901a\u77e5\u65f6\uff0c\u901a\u77e5ID\u65e0\u6548", exception);
        }
        return isValid;
    }

    /**
     * Carries the failure message into the crash report; isValidIconRes creates it but does not
     * throw it.
     */
    public static class IconResourceException extends Exception {
        public IconResourceException(String message) {
            super(message);
        }
    }
}
