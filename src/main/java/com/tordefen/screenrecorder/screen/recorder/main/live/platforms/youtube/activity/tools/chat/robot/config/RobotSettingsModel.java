/*
 * Models the robot-settings reply as the ApiResponse status fields plus a data object. That object
 * holds a master switch and four optional sub-settings. Any sub-setting may be missing from the
 * payload, so the RobotSettingsData accessors treat a missing one as disabled and supply a default
 * interval or channel id rather than failing on null.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot.config;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;

public class RobotSettingsModel extends ApiResponse {
    /**
     * Null when the payload has no data; RobotSettingsFetcher hands it to the callback as-is.
     */
    public RobotSettingsData data;

    public static class ModeratorSetting {
        public boolean enabled;
        public String channelId;
        public long interval;
    }

    public static class ScheduleSetting {
        public boolean enabled;
        public long interval;
    }

    public static class AutoReplySetting {
        public boolean enabled;
    }

    public static class CustomSetting {
        public boolean enabled;
    }

    public static class RobotSettingsData extends BaseResult {
        public boolean enabled;
        public CustomSetting custom;
        public AutoReplySetting autoReply;
        public ScheduleSetting schedule;
        public ModeratorSetting moderator;

        /**
         * Returns only the top-level flag; the per-feature checks below never consult it, so
         * callers must combine the two themselves.
         */
        public boolean isEnabled() {
            return enabled;
        }

        public boolean isCustomEnabled() {
            return custom != null && custom.enabled;
        }

        public boolean isAutoReplyEnabled() {
            return autoReply != null && autoReply.enabled;
        }

        public boolean isScheduleEnabled() {
            return schedule != null && schedule.enabled;
        }

        public boolean isModeratorEnabled() {
            return moderator != null && moderator.enabled;
        }

        // Falls back to ten minutes when no schedule setting was received
        public long getScheduleInterval() {
            // The fallback evaluates to 600000. A schedule that was received is returned as-is,
            // even if its interval is 0.
            return schedule != null ? schedule.interval : 1000 * 60 * 10;
        }

        // Falls back to ten minutes when no moderator setting was received
        public long getModeratorInterval() {
            return moderator != null ? moderator.interval : 1000 * 60 * 10;
        }

        public String getModeratorChannelId() {
            // Returns an empty string only when the moderator setting is absent; a received
            // moderator may still carry a null channelId.
            return moderator != null ? moderator.channelId : "";
        }
    }
}
