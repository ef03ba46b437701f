/*
 * A mutable holder for the chat robot configuration. It holds a master flag plus four sections,
 * each with its own flag; two sections add an interval and one adds a channel id. The copy
 * constructor rebuilds every section, and each section's copy constructor accepts null, so a copy
 * never has null sections. Getters and setters also tolerate null sections: getters fall back to
 * false, 600000 or "", and setters do nothing. equals compares the master flag and each section by
 * value, treating two null sections as equal.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.settings;

import android.text.TextUtils;

public class RobotSettings {

    public boolean enabled;

    public CustomSettings custom;

    public AutoReplySettings autoReply;

    public ScheduleSettings schedule;

    public ModeratorSettings moderator;

    public static class CustomSettings {

        public boolean enabled;

        public CustomSettings(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * A null source leaves enabled false instead of failing, so the outer copy still gets a
         * section.
         */
        public CustomSettings(CustomSettings settings) {
            if (settings != null) {
                this.enabled = settings.enabled;
            }
        }

        @Override
        public boolean equals(Object obj) {
            boolean isEqual = false;
            if (obj instanceof CustomSettings) {
                CustomSettings customSettings = (CustomSettings) obj;
                if (enabled == customSettings.enabled) {
                    isEqual = true;
                }

            }
            return isEqual;
        }
    }

    public static class AutoReplySettings {
        public boolean enabled;

        public AutoReplySettings(boolean enabled) {
            this.enabled = enabled;
        }

        public AutoReplySettings(AutoReplySettings settings) {
            if (settings != null) {
                this.enabled = settings.enabled;
            }
        }

        @Override
        public boolean equals(Object obj) {
            boolean isEqual = false;
            if (obj instanceof AutoReplySettings) {
                AutoReplySettings autoReplySettings = (AutoReplySettings) obj;
                if (enabled == autoReplySettings.enabled) {
                    isEqual = true;
                }

            }
            return isEqual;
        }
    }

    public static class ScheduleSettings {
        public boolean enabled;
        // 时间间隔(毫秒)
        public long interval;

        public ScheduleSettings(boolean enabled, long interval) {
            this.enabled = enabled;
            this.interval = interval;
        }

        /**
         * A null source yields enabled false and interval 0, not the 600000 fallback that
         * getScheduleInterval uses.
         */
        public ScheduleSettings(ScheduleSettings settings) {
            if (settings != null) {
                this.enabled = settings.enabled;
                this.interval = settings.interval;
            }
        }

        @Override
        public boolean equals(Object obj) {
            boolean isEqual = false;
            if (obj instanceof ScheduleSettings) {
                ScheduleSettings scheduleSettings = (ScheduleSettings) obj;
                if (enabled == scheduleSettings.enabled
                        && interval == scheduleSettings.interval) {
                    isEqual = true;
                }

            }
            return isEqual;
        }
    }

    public static class ModeratorSettings {
        public boolean enabled;
        // 时间间隔(毫秒)
        public long interval;
        public String channelId;

        public ModeratorSettings(boolean enabled, long interval, String channelId) {
            this.enabled = enabled;
            this.interval = interval;
            this.channelId = channelId;
        }

        /**
         * channelId is copied by reference, which is harmless for an immutable String; a null
         * source leaves it null.
         */
        public ModeratorSettings(ModeratorSettings settings) {
            if (settings != null) {
                this.enabled = settings.enabled;
                this.interval = settings.interval;
                this.channelId = settings.channelId;
            }
        }

        /**
         * Only enabled and interval are compared. Two sections that differ just in channelId count
         * as equal, and so do the enclosing RobotSettings.
         */
        @Override
        public boolean equals(Object obj) {
            boolean isEqual = false;
            if (obj instanceof ModeratorSettings) {
                ModeratorSettings moderatorSettings = (ModeratorSettings) obj;
                if (enabled == moderatorSettings.enabled
                        && interval == moderatorSettings.interval) {
                    isEqual = true;
                }

            }
            return isEqual;
        }
    }

    /**
     * All four sections are always created, so a freshly built object has no null section.
     */
    public RobotSettings(boolean enabled, boolean customEnabled, boolean autoReplyEnabled, boolean scheduleEnabled, long scheduleInterval, boolean moderatorEnabled, long moderatorInterval, String moderatorChannelId) {
        this.enabled = enabled;
        this.custom = new CustomSettings(customEnabled);
        this.autoReply = new AutoReplySettings(autoReplyEnabled);
        this.schedule = new ScheduleSettings(scheduleEnabled, scheduleInterval);
        this.moderator = new ModeratorSettings(moderatorEnabled, moderatorInterval, moderatorChannelId);

    }


    /**
     * settings must be non-null, since its fields are read directly. Each section is a new object,
     * so later changes to the copy do not reach the source.
     */
    public RobotSettings(RobotSettings settings) {
        this.enabled = settings.enabled;
        this.custom = new CustomSettings(settings.custom);
        this.autoReply = new AutoReplySettings(settings.autoReply);
        this.schedule = new ScheduleSettings(settings.schedule);
        this.moderator = new ModeratorSettings(settings.moderator);
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getCustomEnabled() {
        // A missing section reads as disabled.
        return this.custom != null && this.custom.enabled;
    }

    public void setCustomEnabled(boolean customEnabled) {
        if (this.custom != null) {
            this.custom.enabled = customEnabled;
        }
    }

    public boolean getAutoReplyEnabled() {
        return this.autoReply != null && this.autoReply.enabled;
    }

    public void setAutoReplyEnabled(boolean autoReplyEnabled) {
        if (this.autoReply != null) {
            this.autoReply.enabled = autoReplyEnabled;
        }
    }

    public boolean getScheduleEnabled() {
        return this.schedule != null && this.schedule.enabled;
    }

    public void setScheduleEnabled(boolean scheduleEnabled) {
        if (this.schedule != null) {
            this.schedule.enabled = scheduleEnabled;
        }
    }

    public boolean getModeratorEnabled() {
        return this.moderator != null && this.moderator.enabled;
    }

    public void setModeratorEnabled(boolean moderatorEnabled) {
        if (this.moderator != null) {
            this.moderator.enabled = moderatorEnabled;
        }
    }

    public long getScheduleInterval() {
        // Falls back to 600000 ms only when the section is null; a present section returns its
        // stored interval, even 0.
        return this.schedule != null ? schedule.interval : 600000L;
    }

    public void setScheduleInterval(long scheduleInterval) {
        if (this.schedule != null) {
            this.schedule.interval = scheduleInterval;
        }
    }

    public long getModeratorInterval() {
        return this.moderator != null ? this.moderator.interval : 600000L;
    }

    public void setModeratorInterval(long moderatorInterval) {
        if (this.moderator != null) {
            this.moderator.interval = moderatorInterval;
        }
    }

    public String getModeratorChannelId() {
        // Returns "" only when the section is null; a present section may still return a null
        // channelId.
        return this.moderator != null ? this.moderator.channelId : "";
    }

    public void setModeratorChannelId(String moderatorChannelId) {
        // A null or empty id is ignored and the previous channel id is kept.
        if (this.moderator != null && !TextUtils.isEmpty(moderatorChannelId)) {
            this.moderator.channelId = moderatorChannelId;
        }
    }


    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj instanceof RobotSettings) {
            RobotSettings otherSettings = (RobotSettings) obj;
            // Identity is checked first; otherwise the master flag and all four sections must
            // match.
            if (this == obj) {
                isEqual = true;
            } else if (this.enabled == otherSettings.enabled
                    && objectsEqual(this.autoReply, otherSettings.autoReply)
                    && objectsEqual(this.custom, otherSettings.custom)
                    && objectsEqual(this.schedule, otherSettings.schedule)
                    && objectsEqual(this.moderator, otherSettings.moderator)) {
                // 属性比较
                isEqual = true;
            }
        }
        return isEqual;
    }

    /**
     * Two nulls are equal; one null against a non-null is not; otherwise the section's own equals
     * decides.
     */
    private boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
