/*
 * Supplies the choice lists and saved values behind a YouTube live settings screen. Privacy,
 * resolution and latency options are built on first request and cached in this instance, and the
 * select methods turn a list position back into a stored value through YoutubeSettings.
 * selectPrivacy, selectResolution and isLatencyOptionEnabled index those cached lists directly, so
 * the matching getter must run first. Latency is stored as a key ("normal", "low", "ultraLow") but
 * compared as a localized label, and both enable checks go through isResolutionCompatible. The
 * static cover and delay-time flags read YoutubeSettings, filtered through a set of hidden item
 * ids shared by all instances.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LiveSettingsOptions {
    private Context context;
    /**
     * Parallel to privacyOptions by index; entry 0 (public) is null, meaning public has no extra
     * description.
     */
    private List<String[]> privacyDescriptions;
    private List<String> privacyOptions;
    private List<String> resolutionOptions;
    /**
     * Parallel to latencyOptions by index, one hint per latency label.
     */
    private List<String[]> latencyDescriptions;
    /**
     * Holds localized labels, not the stored preset keys; selectLatency and latencyKeyAt translate
     * a label back to its key.
     */
    private List<String> latencyOptions;

    /**
     * Static, so it is shared by every instance and by the static checks. The constructor adds the
     * cover id, so once any instance exists, isCoverEnabled depends on the saved setting instead
     * of returning true.
     */
    private static final Set<Integer> hiddenItemIds = new HashSet<>();

    public LiveSettingsOptions(Context context) {
        this.context = context;
        // Adding an id already in a HashSet changes nothing, so building many instances still
        // leaves one entry.
        hiddenItemIds.add(com.tordefen.screenrecorder.editor.R.id.live_setting_set_cover);
    }

    public List<String> getPrivacyOptions() {
        // The order here defines the positions that selectPrivacy receives, and it matches
        // getPrivacyDescriptions.
        if (privacyOptions == null) {
            privacyOptions = new ArrayList<>();
            privacyOptions.add("public");
            privacyOptions.add("private");
            privacyOptions.add("unlisted");
        }
        return privacyOptions;
    }

    public String getPrivacyLabel(String option) {
        // Any other value, including null or an unknown status, falls through to the public label.
        if ("private".equals(option)) return context.getString(com.tordefen.screenrecorder.editor.R.string.durec_common_private);
        if ("unlisted".equals(option)) return context.getString(com.tordefen.screenrecorder.editor.R.string.durec_common_unlisted);
        return context.getString(com.tordefen.screenrecorder.editor.R.string.durec_common_public);
    }

    public List<String[]> getPrivacyDescriptions() {
        if (privacyDescriptions == null) {
            privacyDescriptions = new ArrayList<>();
            privacyDescriptions.add(null);
            privacyDescriptions.add(new String[]{context.getString(com.tordefen.screenrecorder.editor.R.string.durec_detail_private_status)});
            privacyDescriptions.add(new String[]{context.getString(com.tordefen.screenrecorder.editor.R.string.durec_detail_unlisted_status)});
        }
        return privacyDescriptions;
    }

    public List<String> getResolutionOptions() {
        if (resolutionOptions == null) {
            resolutionOptions = new ArrayList<>();
            // Takes the shorter screen side, so orientation does not matter. Example: a 1080 x
            // 2340 screen gives 1080, which passes only the 720 check, so the list starts at
            // 1080p. A 1440-wide screen adds 1440p but not 2160p.
            int size = Math.min(DeviceUtils.getScreenHeight(DuRecorderApplication.getAppContext()), DeviceUtils.getScreenWidth(DuRecorderApplication.getAppContext()));
            if (size > 1440) {
                resolutionOptions.add("2160p");
            }
            if (size > 1080) {
                resolutionOptions.add("1440p");
            }
            if (size > 720) {
                resolutionOptions.add("1080p");
            }
            // These four lowest resolutions are offered on every device, so the list always has at
            // least four entries.
            resolutionOptions.add("720p");
            resolutionOptions.add("480p");
            resolutionOptions.add("360p");
            resolutionOptions.add("240p");
        }
        return resolutionOptions;
    }

    public String getSavedResolution() {
        return YoutubeSettings.getInstance().getLiveResolution();
    }

    public void selectResolution(int option) {
        // resolutionOptions is null until getResolutionOptions has run, and option is a position
        // in that device-dependent list.
        String resolution = resolutionOptions.get(option);
        YoutubeSettings.getInstance().setLiveResolution(resolution);
    }

    public String getSavedDescription() {
        // Returns the saved privacy status, which is one of the getPrivacyOptions strings when it
        // was written by selectPrivacy.
        return YoutubeSettings.getInstance().getPrivacyStatus();
    }

    public void selectPrivacy(int option) {
        // Requires getPrivacyOptions to have run, since privacyOptions is only built there.
        String privacy = privacyOptions.get(option);
        YoutubeSettings.getInstance().setPrivacyStatus(privacy);
    }

    public String getSavedCategory() {
        return AppSettings.getYoutubeAccountName();
    }

    public String getSavedTags() {
        return YoutubeSettings.getInstance().getLiveStreamUrl();
    }

    public List<String> getLatencyOptions() {
        if (latencyOptions == null) {
            // Keep the order normal, low, ultra-low, matching getLatencyDescriptions;
            // selectLatency and latencyKeyAt map positions by comparing against these labels.
            latencyOptions = new ArrayList<>();
            latencyOptions.add(context.getString(com.tordefen.screenrecorder.editor.R.string.durec_live_normal_latency));
            latencyOptions.add(context.getString(com.tordefen.screenrecorder.editor.R.string.durec_live_low_latency));
            latencyOptions.add(context.getString(com.tordefen.screenrecorder.editor.R.string.durec_live_ultra_low_latency));
        }
        return latencyOptions;
    }

    public List<String[]> getLatencyDescriptions() {
        if (latencyDescriptions == null) {
            latencyDescriptions = new ArrayList<>();
            latencyDescriptions.add(new String[]{context.getString(com.tordefen.screenrecorder.editor.R.string.durec_live_normal_latency_hint)});
            latencyDescriptions.add(new String[]{context.getString(com.tordefen.screenrecorder.editor.R.string.durec_live_low_latency_hint)});
            latencyDescriptions.add(new String[]{context.getString(com.tordefen.screenrecorder.editor.R.string.durec_live_ultra_low_latency_hint)});
        }
        return latencyDescriptions;
    }

    public String getCurrentLatencyLabel() {
        // Any preset other than "normal" or "low", including null when nothing is saved, is
        // reported as ultra-low latency.
        String preset = YoutubeSettings.getInstance().getLivePreset();
        if (TextUtils.equals(preset, "normal")) {
            return context.getString(com.tordefen.screenrecorder.editor.R.string.durec_live_normal_latency);
        }
        if (TextUtils.equals(preset, "low")) {
            return context.getString(com.tordefen.screenrecorder.editor.R.string.durec_live_low_latency);
        }
        return context.getString(com.tordefen.screenrecorder.editor.R.string.durec_live_ultra_low_latency);
    }

    public boolean isLatencyOptionEnabled(int position) {
        // Requires getLatencyOptions to have run. The saved resolution is checked against the
        // label at this position.
        String latency = latencyOptions.get(position);
        String resolution = getSavedResolution();
        return isResolutionCompatible(resolution, latency);
    }

    public boolean isResolutionOptionEnabled(int position) {
        // Example: with no preset saved, getCurrentLatencyLabel yields the ultra-low label, so
        // positions holding 1440p or 2160p report disabled.
        String latency = getCurrentLatencyLabel();
        String resolution = resolutionOptions.get(position);
        return isResolutionCompatible(resolution, latency);
    }

    // Ultra-low latency cannot be combined with 1440p or 2160p.
    private boolean isResolutionCompatible(String resolution, String latency) {
        // latency must be a localized label from latencyOptions or getCurrentLatencyLabel; a
        // stored key such as "ultraLow" would never match.
        boolean hires = TextUtils.equals(resolution, "1440p") || TextUtils.equals(resolution, "2160p");
        boolean ultralatency = TextUtils.equals(latency, context.getString(com.tordefen.screenrecorder.editor.R.string.durec_live_ultra_low_latency));
        if (hires && ultralatency) return false;
        return true;
    }

    public void selectLatency(int option) {
        // Unlike the other select methods, this one returns silently when the options have not
        // been built yet.
        if (latencyOptions == null) {
            return;
        }
        String latency = latencyOptions.get(option);
        if (TextUtils.equals(context.getString(com.tordefen.screenrecorder.editor.R.string.durec_live_normal_latency), latency)) {
            YoutubeSettings.getInstance().setLivePreset("normal");
        } else if (TextUtils.equals(context.getString(com.tordefen.screenrecorder.editor.R.string.durec_live_low_latency), latency)) {
            YoutubeSettings.getInstance().setLivePreset("low");
        } else {
            // Anything that matches neither the normal nor the low label is stored as "ultraLow".
            YoutubeSettings.getInstance().setLivePreset("ultraLow");
        }
    }

    public String latencyKeyAt(int position) {
        // Returns null instead of throwing when getLatencyOptions has not run. Otherwise it gives
        // the same key that selectLatency would store for this position.
        if (latencyOptions == null) {
            return null;
        }
        String latency = latencyOptions.get(position);
        if (TextUtils.equals(context.getString(com.tordefen.screenrecorder.editor.R.string.durec_live_normal_latency), latency)) {
            return "normal";
        } else if (TextUtils.equals(context.getString(com.tordefen.screenrecorder.editor.R.string.durec_live_low_latency), latency)) {
            return "low";
        } else {
            return "ultraLow";
        }
    }

    public static boolean isDelayTimeEnabled() {
        // True unless the delay-time id is in hiddenItemIds, and this class only ever adds the
        // cover id there. The publish flag is read only when that id is present.
        return !hiddenItemIds.contains(com.tordefen.screenrecorder.editor.R.id.live_setting_item_delay_time) || YoutubeSettings.getInstance().isLivePublishChecked();
    }

    public void setDelayTimeEnabled(boolean enabled) {
        YoutubeSettings.getInstance().setLivePublishChecked(enabled);
    }

    public static boolean isAutoCoverAllowed() {
        // Auto cover is allowed only when both the orientation-state flag and isCoverEnabled are
        // false.
        return !YoutubeSettings.getInstance().isLiveStateForOrientation() && !isCoverEnabled();
    }

    public static void setCoverEnabled(boolean enabled) {
        // The cover flag is kept in the YoutubeSettings orientation-state field, which
        // isAutoCoverAllowed also reads.
        YoutubeSettings.getInstance().setLiveStateForOrientation(enabled);
    }

    public static boolean isCoverEnabled() {
        // Before any instance is constructed, the cover id is absent and this returns true. After
        // that it returns the saved screen-capture flag.
        return !hiddenItemIds.contains(com.tordefen.screenrecorder.editor.R.id.live_setting_set_cover) || YoutubeSettings.getInstance().isScreenCaptureChecked();
    }

    public void setAutoCoverEnabled(boolean enabled) {
        // Writes the screen-capture flag that isCoverEnabled reads.
        YoutubeSettings.getInstance().setScreenCaptureChecked(enabled);
    }
}
