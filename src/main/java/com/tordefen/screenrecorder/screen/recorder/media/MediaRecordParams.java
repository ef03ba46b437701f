/*
 * Keeps screen-recording settings in a private preference file and works out the resolution,
 * bitrate and frame rate a recording should use. Each video getter builds a ParamBase subclass and
 * calls resolve. resolve takes the stored value and swaps in the entry of the current preset when
 * that value is unset or not among the supported options. It then clamps the result with an extra
 * input: orientation for resolution, or the resolved resolution for bitrate. Option lists and
 * presets come from MediaRecordParamsParser, are loaded together on first use and are cached in
 * static fields.
 */
package com.tordefen.screenrecorder.screen.recorder.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.analytics.BasePrefs;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MediaRecordParams {
    /**
     * The one preference store behind every setting here. Its SharedPreferences come from the
     * application context, so the application must exist whenever BasePrefs calls createPrefs.
     */
    private static BasePrefs prefs = new BasePrefs() {
        @Override
        protected SharedPreferences createPrefs() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_durecorder_mediaprofile", Context.MODE_PRIVATE);
        }
    };
    /**
     * These four caches stay null until loadOptions fills all of them in a single call.
     */
    private static List<Integer> bitrateOptions;
    private static List<Integer> frameRateOptions;
    private static List<Pair<Integer, Integer>> resolutionOptions;
    private static Map<Integer, PresetItem> presets;

    public abstract static class ParamBase<T, O> implements ParamProvider<T, O>{
        O extra;
        int index;

        public ParamBase(O extra, int index) {
            this.extra = extra;
            this.index = index;
        }

        /**
         * The steps run in a fixed order: read, check, fall back to the preset at index, then
         * combine with extra. For example, a stored bitrate of 0 counts as unset and becomes the
         * preset bitrate. A stored 10000000 that is in the options, combined with a 1920*1080
         * resolution, is capped to 8000000. getByIndex expects index to be a key of the preset
         * map. If combine returns null, the uncombined value is returned.
         */
        public T resolve(String key) {
            T value = getByKey(key);
            if (isUnset(value) || !isSupported(value)) {
                value = getByIndex(index);
            }
            T combined = combine(value, extra);
            if (combined != null) {
                return combined;
            }
            return value;
        }
    }

    /**
     * resolve calls isUnset before isSupported, so an unset value never reaches the support check.
     */
    public interface ParamProvider<T, O> {
        T getByKey(String key);
        boolean isSupported(T value);

        boolean isUnset(T value);
        T getByIndex(int index);
        T combine(T value, O extra);
    }

    /**
     * Here extra is the orientation mode and index is the preset index.
     */
    public static class ResolutionParam extends ParamBase<Pair<Integer, Integer>, Integer>{


        public ResolutionParam(Integer orientationMode, int presetIndex) {
            super(orientationMode, presetIndex);
        }

        @Override
        public Pair<Integer, Integer> getByKey(String key) {
            return readResolution(key);
        }

        @Override
        public boolean isSupported(Pair<Integer, Integer> resolution) {
            return isInResolutionOptions(resolution);
        }

        @Override
        public boolean isUnset(Pair<Integer, Integer> resolution) {
            return isResolutionUnset(resolution);
        }

        @Override
        public Pair<Integer, Integer> getByIndex(int index) {
            return getResolutionAt(index);
        }

        @Override
        public Pair<Integer, Integer> combine(Pair<Integer, Integer> resolution, Integer orientation) {
            return clampResolution(resolution, orientation);
        }

        public Pair<Integer, Integer> readResolution(String key) {
            // A missing key yields null. isUnset reports null as set, so a null that is not among
            // the options sends resolve to the preset.
            return parseResolution(prefs.getString(key, null));
        }

        /**
         * The string is split on a literal asterisk, escaped because split takes a regex.
         * "1920*1080" gives (1920,1080), while "1920x1080" or "a*b" gives null.
         */
        public static Pair<Integer, Integer> parseResolution(String resoString) {
            if (resoString != null) {
                String[] split = resoString.split("\\*");
                if (split != null && split.length == 2) {
                    Integer width = null;
                    try {
                        width = Integer.parseInt(split[0]);
                        Integer height = Integer.parseInt(split[1]);
                        return new Pair<>(width, height);
                    } catch (NumberFormatException e) {
                    }
                }
            }
            return null;
        }

        // A stored resolution is never treated as unset
        public boolean isResolutionUnset(Pair<Integer, Integer> reso) {
            return false;
        }

        public boolean isInResolutionOptions(Pair<Integer, Integer> resolution) {
            // Pair equality compares first and second in order, so (1920,1080) does not match
            // (1080,1920).
            return getResolutionOptions().contains(resolution);
        }

        public Pair<Integer, Integer> getResolutionAt(int position) {
            return getPresets().get(position).resolution;
        }

        /**
         * 将视频分辨率限制到设备允许的范围内
         */
        public Pair<Integer, Integer> clampResolution(Pair<Integer, Integer> reso, Integer orientation) {
            Integer w = reso.first;
            Integer h = reso.second;
            int deviceH = DeviceUtils.getRealScreenHeight(DuRecorderApplication.getAppContext());
            int deviceW = DeviceUtils.getRealScreenWidth(DuRecorderApplication.getAppContext());
            // Width is capped by the long screen side and height by the short one. For example,
            // (1920,1080) on a 1080x2340 screen stays (1920,1080) before orientation is applied.
            w = Math.min(w, Math.max(deviceH, deviceW));
            h = Math.min(h, Math.min(deviceH, deviceW));
            // 根据实际屏幕调正宽高
            boolean land = orientation == 102
                    || orientation == 100 && deviceW > deviceH;
            // Mode 102 forces landscape and mode 100 follows the screen shape; any other mode
            // gives portrait. In the example above, mode 100 on a taller-than-wide screen returns
            // (1080,1920).
            return new Pair<>(land ? w : h, land ? h : w);
        }

    }

    /**
     * Here extra is the already resolved video resolution, so the bitrate depends on
     * getVideoResolution.
     */
    private static class BitrateParam extends ParamBase<Integer, Pair<Integer, Integer>>{

        public BitrateParam(Pair<Integer, Integer> resolution, int presetIndex) {
            super(resolution, presetIndex);
        }

        @Override
        public Integer getByKey(String key) {
            return readBitrate(key);
        }

        @Override
        public boolean isSupported(Integer bitrate) {
            return isInBitrateOptions(bitrate);
        }

        @Override
        public boolean isUnset(Integer bitrate) {
            return isZero(bitrate);
        }

        @Override
        public Integer getByIndex(int index) {
            return getBitrateAt(index);
        }

        @Override
        public Integer combine(Integer bitrate, Pair<Integer, Integer> resolution) {
            return clampBitrate(bitrate, resolution);
        }

        public Integer readBitrate(String key) {
            // A missing value reads as 0, which isZero treats as unset.
            return prefs.getInt("v_bit_ll", 0);
        }

        public boolean isZero(Integer bitrate) {
            return bitrate == 0;
        }

        public boolean isInBitrateOptions(Integer bitrate) {
            return getBitrateOptions().contains(bitrate);
        }

        public Integer getBitrateAt(int position) {
            return getPresets().get(position).bitrate;
        }

        public Integer clampBitrate(Integer br, Pair<Integer, Integer> reso) {
            // The short side of the resolution picks the cap. (2560,1440) allows up to 12000000,
            // while (1920,1080) with 10000000 stored gives 8000000. Orientation does not matter
            // because min takes either side.
            return (Math.min(reso.first, reso.second) >= 1440 ?
                    Math.min(br, 12000000)
                    : Math.min(br, 8000000));
        }
    }

    /**
     * clampFrameRate ignores extra, and getVideoFrameRate passes null for it.
     */
    private static class FrameRateParam extends ParamBase<Integer, Integer> {

        public FrameRateParam(Integer extra, int presetIndex) {
            super(extra, presetIndex);
        }

        @Override
        public Integer getByKey(String key) {
            return readFrameRate(key);
        }

        @Override
        public boolean isSupported(Integer frameRate) {
            return isInFrameRateOptions(frameRate);
        }

        @Override
        public boolean isUnset(Integer frameRate) {
            return isZero(frameRate);
        }

        @Override
        public Integer getByIndex(int index) {
            return getFrameRateAt(index);
        }

        @Override
        public Integer combine(Integer frameRate, Integer extra) {
            return clampFrameRate(frameRate, extra);
        }

        public Integer readFrameRate(String key) {
            return prefs.getInt("v_frame_ll", 0);
        }

        public boolean isZero(Integer frameRate) {
            return frameRate == 0;
        }

        public boolean isInFrameRateOptions(Integer frameRate) {
            return getFrameRateOptions().contains(frameRate);
        }

        public Integer getFrameRateAt(int position) {
            return getPresets().get(position).frameRate;
        }

        public Integer clampFrameRate(Integer frameRate, Integer extra) {
            // For example, a preset or stored value of 90 becomes 60.
            return Math.min(frameRate, 60);
        }
    }

    /**
     * Calling any of the four getters loads all four caches at once.
     */
    public static List<Integer> getBitrateOptions() {
        if (bitrateOptions == null) {
            loadOptions();
        }
        return bitrateOptions;
    }

    public static List<Integer> getFrameRateOptions() {
        if (frameRateOptions == null) {
            loadOptions();
        }
        return frameRateOptions;
    }

    public static List<Pair<Integer, Integer>> getResolutionOptions() {
        if (resolutionOptions == null) {
            loadOptions();
        }
        return resolutionOptions;
    }

    public static Map<Integer, PresetItem> getPresets() {
        if (presets == null) {
            loadOptions();
        }
        return presets;
    }

    private static void loadOptions() {
        List<Pair<Integer, Integer>> customResolution = MediaRecordParamsParser.parseSupportResolutions();
        // Drop the top resolution on screens whose short side is below 1440
        if (customResolution.size() > 0 && Math.min(DeviceUtils.getScreenHeight(DuRecorderApplication.getAppContext()), DeviceUtils.getScreenWidth(DuRecorderApplication.getAppContext())) < 1440) {
            // remove(0) changes the list the parser returned, so that list must be modifiable.
            customResolution.remove(0);
        }
        resolutionOptions = customResolution;
        bitrateOptions = MediaRecordParamsParser.parseSupportBitRates();
        frameRateOptions = MediaRecordParamsParser.parseSupportFrameRates();
        // Presets come straight from the parser and are untouched by the removal above. A preset
        // can therefore name a resolution that is no longer among the options.
        presets = MediaRecordParamsParser.parseAutoParams();
    }

    private static void initPrefsKeys() {
        prefs.beginBatch();
        prefs.remove("k_e_le");
        prefs.remove("k_v_mrl");
        prefs.remove("k_v_mrp");
        prefs.endBatch();
    }

    static {
        // Runs once when the class initializes, before any other access, and deletes the three
        // keys each time.
        initPrefsKeys();
    }

    public static Pair<Integer, Integer> getVideoResolution() {
        // getPresetIndex may detect and persist a default index as a side effect.
        ResolutionParam reso = new ResolutionParam(getOrientationMode(), getPresetIndex());
        return reso.resolve("v_reso_ll");
    }

    public static Pair<Integer, Integer> getStoredVideoResolution() {
        return ResolutionParam.parseResolution(prefs.getString("v_reso_ll", null));
    }

    public static void setVideoResolution(Pair<Integer, Integer> reso) {
        // The long side is stored first, so (1080,1920) is saved as "1920*1080".
        Integer w = Math.max(reso.first, reso.second);
        Integer h = Math.min(reso.first, reso.second);
        prefs.putString("v_reso_ll", w + "*" + h);
        Logger.info("MediaRecordParams","setVideoResolution w:"+ w +" h:"+ h);
    }

    public static int getVideoBitrate() {
        BitrateParam bitrate = new BitrateParam(getVideoResolution(), getPresetIndex());
        return bitrate.resolve("v_bit_ll");
    }


    public static int getStoredVideoBitrate() {
        return prefs.getInt("v_bit_ll", 0);
    }

    public static void setVideoBitrate(int br) {
        // A negative rate is stored as 0, which resolve treats as unset and so replaces with the
        // preset value.
        br = Math.max(0, br);
        prefs.putInt("v_bit_ll", br);
        Logger.info("MediaRecordParams","setVideoBitrate br:"+ br);
    }

    public static int getVideoFrameRate() {
        FrameRateParam frameParam = new FrameRateParam(null, getPresetIndex());
        return frameParam.resolve("v_frame_ll");
    }

    public static int getStoredVideoFrameRate() {
        return prefs.getInt("v_frame_ll", 0);
    }

    public static void setVideoFrameRate(int frameRate) {
        // As with bitrate, a negative value becomes 0, which means unset and falls back to the
        // preset.
        frameRate = Math.max(0, frameRate);
        prefs.putInt("v_frame_ll", frameRate);
        Logger.info("MediaRecordParams","setVideoFrameRate fr:"+ frameRate);
    }

    public static void applyAutoPreset(Pair<Integer, Integer> resolution) {
        // 记录与指定分辨率相同的预置项索引
        if (resolution == null) {
            return;
        }
        // The first preset whose resolution equals the argument, in the map's iteration order, has
        // its key saved as the preset index. With no match, nothing is stored.
        Set<Map.Entry<Integer, PresetItem>> entries = getPresets().entrySet();
        for (Map.Entry<Integer, PresetItem> entry : entries) {
            PresetItem value = entry.getValue();
            if (resolution.equals(value.resolution)) {
                int index = entry.getKey();
                Logger.info("MediaRecordParams", "update auto values, index is : " + index);
                prefs.putInt("k_v_iqp", index);
                break;
            }
        }
    }

    public static int getOrientationMode() {
        // 100 is the mode that makes clampResolution follow the screen shape.
        return prefs.getInt("v_ori_mo_ll", 100);
    }

    public static void setOrientationMode(int mode) {
        prefs.putInt("v_ori_mo_ll", mode);
    }

    /**
     * 默认预置项索引
     * */
    private static int getPresetIndex() {
        int index = prefs.getInt("k_v_iqp", -1);
        // -1 means no preset has been chosen yet. A stored index at or past the preset count falls
        // back to 1; for example, 5 with 3 presets gives 1.
        if (index == -1) {
            // 当前还未做过默认选择
            index = detectDefaultPresetIndex();
        } else if (index >= getPresets().size()) {
            index = 1;
        }
        return index;
    }

    private static int detectDefaultPresetIndex() {
        int index;
        long memory = DeviceUtils.getTotalMemory();
        Logger.info("MediaRecordParams","Memory of the phone is (Bytes) " + memory);
        // Bytes are converted to GiB. 1073741824 bytes gives 1.0, which selects index 2, while 4
        // GiB selects 1. The choice is persisted, so detection runs only while the key is unset.
        float m = memory / 1024.0f / 1024.0f / 1024.0f;
        Logger.info("MediaRecordParams","Memory of the phone is (GB) " + m);
        if (m < 1.5) {
            index = 2;
        } else {
            index = 1;
        }
        prefs.putInt("k_v_iqp", index);
        return index;
    }

    public static boolean isAudioRecordEnabled() {
        return prefs.getBoolean("au_rec_sw", true);
    }

    public static void setAudioRecordEnabled(boolean on) {
        prefs.putBoolean("au_rec_sw", on);
    }

    public static int getAudioSampleRate() {
        return prefs.getInt("au_sam_ll", 44100);
    }

    public static boolean isShowTouchesEnabled() {
        return prefs.getBoolean("show_touches_switch", false);
    }

    public static void setShowTouchesEnabled(boolean on) {
        prefs.putBoolean("show_touches_switch", on);
    }

    public static boolean isInvertColorEnabled() {
        return prefs.getBoolean("k_v_srb", false);
    }

    public static void setInvertColorEnabled(boolean enable) {
        prefs.putBoolean("k_v_srb", enable);
    }

    public static int getCountdownSeconds() {
        return prefs.getInt("k_r_cd", 3);
    }

    public static void setCountdownSeconds(int seconds) {
        prefs.putInt("k_r_cd", seconds);
    }

    public static int getEncoderLevel() {
        // This key differs from "k_e_le", which the static initializer removes.
        return prefs.getInt("k_e_le_1024", 0);
    }

    public static void setEncoderLevel(int level) {
        prefs.putInt("k_e_le_1024", level);
    }

    public static void setKeepRecordingWhenScreenOff(boolean keep) {
        prefs.putBoolean("k_prwso", keep);
    }

    public static boolean isKeepRecordingWhenScreenOff() {
        return prefs.getBoolean("k_prwso", false);
    }

    public static boolean isPauseOnIncomingCall() {
        return prefs.getBoolean("k_cprg", false);
    }

    public static void setPauseOnIncomingCall(boolean enabled) {
        prefs.putBoolean("k_cprg", enabled);
    }

    /**
     * One preset entry; the param classes read its fields directly through getPresets.
     */
    public static class PresetItem {
        final Pair<Integer, Integer> resolution;
        final int bitrate;
        final int frameRate;

        public PresetItem(Pair<Integer, Integer> resolution, int bitrate, int frameRate) {
            this.resolution = resolution;
            this.bitrate = bitrate;
            this.frameRate = frameRate;
        }
    }
}
