/*
 * Stores the app's user preferences and one-time UI flags as typed values in one private
 * SharedPreferences file named sp_durecorder, through a single shared static BasePrefs. Each
 * getter passes a fixed key and a default to the store, so a key that was never written yields
 * that default. Each setter or mark method writes the same key, and because this class never
 * starts a batch, every write is applied at once. A getter and its setter must use the same key
 * string. Some keys are built by appending a caller-supplied channel, version or tag. The consume
 * methods read a flag and then overwrite it, so they answer only once.
 */
package com.tordefen.screenrecorder.screen.recorder.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

public class AppSettings {
    /**
     * Anonymous BasePrefs whose createPrefs opens the file from the application context.
     * shouldCache is left true, so the SharedPreferences object is fetched on first access and
     * reused. The application context must therefore exist before any method here runs.
     */
    private static BasePrefs store = new BasePrefs() {
        @Override
        protected SharedPreferences createPrefs() {
            return DuRecorderApplication.getAppContext().getSharedPreferences("sp_durecorder",
                Context.MODE_PRIVATE);
        }
    };

    public static void setRecordCountdown(boolean countdown) {
        store.putBoolean("k_rc", countdown);
    }

    /**
     * Returns true until setShowFloatWindowWhileRecording stores false.
     */
    public static boolean isShowFloatWindowWhileRecording() {
        return store.getBoolean("k_sfwwr", true);
    }

    public static void setShowFloatWindowWhileRecording(boolean need) {
        store.putBoolean("k_sfwwr", need);
    }

    public static void setAppLanguage(String language) {
        store.putString("k_alang", language);
    }

    /**
     * The caller chooses the fallback, so a language that was never set returns def unchanged,
     * even when def is null.
     */
    public static String getAppLanguage(String def) {
        return store.getString("k_alang", def);
    }

    /**
     * True on a fresh store; dismissCameraGuide turns it to false, and no method in this class
     * sets it back to true.
     */
    public static boolean isShowCameraGuide() {
        return store.getBoolean("k_shcg", true);
    }

    public static void dismissCameraGuide() {
        store.putBoolean("k_shcg", false);
    }

    public static boolean isShowHintWindow() {
        return store.getBoolean("k_shw", true);
    }

    public static void dismissHintWindow() {
        store.putBoolean("k_shw", false);
    }

    public static void clearFirstRunPending() {
        // set first run pending to false
        store.putBoolean("k_frp", false);
    }

    /**
     * Defaults to true, so a store with no k_frp entry counts as a pending first run until
     * clearFirstRunPending runs.
     */
    public static boolean isFirstRunPending() {
        return store.getBoolean("k_frp", true);
    }

    /**
     * Opposite default from isFirstRunPending: false until markTutorialPageCompleted stores true.
     */
    public static boolean isTutorialPageCompleted() {
        return store.getBoolean("k_tpc", false);
    }

    public static void markTutorialPageCompleted() {
        store.putBoolean("k_tpc", true);
    }

    public static int getVideoSaveLocation() {
        // Defaults to 1 until setVideoSaveLocation stores another value.
        return store.getInt("k_arl", 1);
    }

    public static void setVideoSaveLocation(int location) {
        store.putInt("k_arl", location);
    }

    public static boolean isSdcardWarningAccepted() {
        return store.getBoolean("k_uepd", false);
    }

    public static void setSdcardWarningAccepted(boolean accepted) {
        store.putBoolean("k_uepd", accepted);
    }

    /**
     * Returns 0 when no request time has been stored, which is lower than any positive millisecond
     * timestamp.
     */
    public static long getLastServerRequestTime() {
        return store.getLong("k_lsrt", 0);
    }

    public static void setLastServerRequestTime(long time) {
        store.putLong("k_lsrt", time);
    }

    /**
     * Returns 0 when no retry state has been stored; this class gives the int values no meaning.
     */
    public static int getServerRetryState() {
        return store.getInt("k_srts", 0);
    }

    public static void setServerRetryState(int retryState) {
        store.putInt("k_srts", retryState);
    }

    public static boolean isShakeToStopEnabled() {
        return store.getBoolean("k_ossr", false);
    }

    public static void setShakeToStopEnabled(boolean enable) {
        store.putBoolean("k_ossr", enable);
    }

    /**
     * The fallback comes from the durec_float_camera_window_size dimension on every call, as an
     * integer pixel size for the current display. An unsaved size therefore follows the resource,
     * while a saved size does not.
     */
    public static int getCameraWindowSize() {
        int defaultCameraWindowSize = DuRecorderApplication.getAppContext().getResources()
                .getDimensionPixelSize(R.dimen.durec_float_camera_window_size);
        return store.getInt("k_cws", defaultCameraWindowSize);
    }

    /**
     * Once written, this value replaces the resource default in getCameraWindowSize.
     */
    public static void setCameraWindowSize(int size) {
        store.putInt("k_cws", size);
    }

    public static boolean isFloatCameraEnabled() {
        return store.getBoolean("k_ifc", true);
    }

    public static void setFloatCameraEnabled(boolean enabled) {
        store.putBoolean("k_ifc", enabled);
    }

    public static void markKeepScreenHintShown() {
        store.putBoolean("k_kcsh", true);
    }

    public static boolean isKeepScreenHintShown() {
        return store.getBoolean("k_kcsh", false);
    }

    public static void markNewUserRecorded() {
        store.putBoolean("k_nur", true);
    }

    public static boolean isNewUserRecorded() {
        return store.getBoolean("k_nur", false);
    }

    public static boolean isWatermarkEnabled() {
        return store.getBoolean("k_wm_ena", true);
    }

    public static void setWatermarkEnabled(boolean enabled) {
        store.putBoolean("k_wm_ena", enabled);
    }

    /**
     * The key is k_sg followed by the channel text, so each channel has its own flag. For example,
     * channel "abc" reads "k_sgabc". Java string concatenation turns a null channel into the key
     * "k_sgnull".
     */
    public static boolean isSwitchGuideShown(String channel) {
        return store.getBoolean("k_sg" + channel, false);
    }

    public static void setSwitchGuideShown(String channel, boolean shown) {
        store.putBoolean("k_sg" + channel, shown);
    }

    public static boolean isSceneGuidePkgEnabled() {
        // Defaults to true, unlike the clsEnable flag below, which defaults to false.
        return store.getBoolean("k_sgbp", true);
    }

    public static void setSceneGuidePkgEnabled(boolean enabled) {
        store.putBoolean("k_sgbp", enabled);
    }

    public static boolean isSceneGuideClsEnabled() {
        return store.getBoolean("k_sgbc", false);
    }

    public static void setSceneGuideClsEnabled(boolean enabled) {
        store.putBoolean("k_sgbc", enabled);
    }

    public static long getLastUsageAppStatTime() {
        return store.getLong("k_lruas", 0);
    }

    public static void setLastUsageAppStatTime(long time) {
        store.putLong("k_lruas", time);
    }

    public static long getLastRecordNotifyPostTime() {
        return store.getLong("k_lrnpst", 0);
    }

    public static void setLastRecordNotifyPostTime(long time) {
        store.putLong("k_lrnpst", time);
    }

    public static int getSystemSettingRefreshTime() {
        return store.getInt("k_ssrt", 0);
    }

    public static void setSystemSettingRefreshTime(int time) {
        store.putInt("k_ssrt", time);
    }

    public static boolean isUnlockAppGuideTriggered() {
        return store.getBoolean("k_tuapg", false);
    }

    public static void markUnlockAppGuideTriggered() {
        store.putBoolean("k_tuapg", true);
    }

    public static boolean isNotifyPermissionGuideTriggered() {
        return store.getBoolean("k_tnpg", false);
    }

    public static void markNotifyPermissionGuideTriggered() {
        store.putBoolean("k_tnpg", true);
    }

    public static boolean isHasRatedRecorder() {
        return store.getBoolean("k_hrr", false);
    }

    public static void markRatedRecorder() {
        store.putBoolean("k_hrr", true);
    }

    public static void setDeepLinkReportCount(int count) {
        store.putInt("key_report_deep_link_count", count);
    }

    public static int getDeepLinkReportCount() {
        return store.getInt("key_report_deep_link_count", 0);
    }

    public static void setDeepLinkString(String result) {
        store.putString("key_deep_link_string", result);
    }

    /**
     * Returns an empty string, not null, when no deep link has been saved.
     */
    public static String getDeepLinkString() {
        return store.getString("key_deep_link_string", "");
    }

    /**
     * Stamps the current wall-clock time in milliseconds; getDeepLinkTime returns 0 until this has
     * run once.
     */
    public static void recordDeepLinkTime(){
        store.putLong("key_deep_link_time",System.currentTimeMillis());
    }
    public static long getDeepLinkTime(){
        return store.getLong("key_deep_link_time",0);
    }


    public static void setReferrer(String referrer) {
        store.putString("key_referrer", referrer);
    }

    /**
     * Unlike getDeepLinkString, the default here is null, so callers must check the result before
     * using it.
     */
    public static String getReferrer() {
        return store.getString("key_referrer",null);
    }

    //判断是否是第一次安装
    public static boolean isFirstInstall(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info = null;
        try {
            // Flags 0 asks for no extra package details; only the two timestamps are read below.
            info = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        assert info != null;
        // Returns true when the install and last-update timestamps are equal, as they are for a
        // package that was installed and not yet updated. For example, firstInstallTime 1000 with
        // lastUpdateTime 1000 gives true.
        return info.firstInstallTime == info.lastUpdateTime;
    }

    public static String getSignatureTag() {
        // Returns null when no tag has been stored.
        return store.getString("k_sig_tag",null);
    }

    public static void setSignatureTag(String tag) {
        store.putString("k_sig_tag", tag);
    }

    public static void setUpdateDialogShowTime(long time){
        store.putLong("k_udlst", time);
    }
    public static long getUpdateDialogShowTime(){
        return store.getLong("k_udlst", 0);
    }

    public static void setOnlyCloseFloatWindow(boolean enabled){
        store.putBoolean("k_ocfw", enabled);
    }
    public static boolean isOnlyCloseFloatWindow(){
        return store.getBoolean("k_ocfw",false);
    }

    public static void setNewUser(boolean newUser){
        store.putBoolean("k_nu", newUser);
    }
    public static boolean isNewUser(){
        return store.getBoolean("k_nu",false);
    }

    /**
     * True until clearFloatWindowPermissionPending writes false.
     */
    public static boolean isFloatWindowPermissionPending() {
        return store.getBoolean("k_rfwpi", true);
    }

    public static void clearFloatWindowPermissionPending() {
        store.putBoolean("k_rfwpi", false);
    }

    public static boolean isUserClosedCameraFloatWindowShown() {
        return store.getBoolean("k_ucocfws", false);
    }

    public static void markUserClosedCameraFloatWindowShown() {
        store.putBoolean("k_ucocfws", true);
    }

    public static void setLastRecordAdTime(long time) {
        store.putLong("k_lradt", time);
    }

    public static long getLastRecordAdTime() {
        return store.getLong("k_lradt", 0);
    }

    public static void setFirstSessionFlag(boolean first) {
        store.putBoolean("k_fs", first);
    }

    public static boolean isFirstSessionFlag() {
        // Defaults to true, so a fresh store reports a first session until
        // setFirstSessionFlag(false) is called.
        return store.getBoolean("k_fs", true);
    }

    public static void recordFirstSessionTime(){
        store.putLong("k_fst", System.currentTimeMillis());
    }

    /**
     * Sets the first-session timestamp lazily: a missing or non-positive value is replaced by the
     * current time and read back, so the result is positive after the first call. For example, on
     * an empty store getLong returns 0, recordFirstSessionTime stores the current time T, and T is
     * returned now and on every later call.
     */
    public static long getFirstSessionTime(){
        long firstSesionTime=store.getLong("k_fst", 0);
        if(firstSesionTime<=0){
            recordFirstSessionTime();
            // The re-read sees the new value without waiting, because apply updates the in-memory
            // preferences map at once and finishes the disk write later.
            firstSesionTime=store.getLong("k_fst", 0);
        }
        return firstSesionTime;
    }

    public static void setFeedbackEntryShown(boolean shown) {
        store.putBoolean("k_fesp", shown);
    }

    public static boolean isFeedbackEntryShown() {
        return store.getBoolean("k_fesp", true);
    }

    /**
     * Key per version: k_vc followed by the version text, so version "2.1" uses "k_vc2.1".
     */
    public static void setVersionChecked(String version, boolean check) {
        store.putBoolean("k_vc" + version, check);
    }

    public static boolean isVersionChecked(String version) {
        // Defaults to true, so a version never passed to setVersionChecked reads as checked.
        return store.getBoolean("k_vc" + version, true);
    }


    /**
     * One-shot flag: the first call reads the default true and writes false, so every later call
     * returns false until the data is cleared.
     */
    public static boolean consumeTutorialVideoFirstRun(){
        final String key = "k_tvfr";
        boolean first = store.getBoolean(key, true);
        store.putBoolean(key, false);
        return first;
    }

    /**
     * Same read-then-clear pattern as consumeTutorialVideoFirstRun, under its own key, so the two
     * flags are consumed separately.
     */
    public static boolean consumeRemoveVideoFirstRun(){
        final String key = "k_rmvfr";
        boolean first = store.getBoolean(key, true);
        store.putBoolean(key, false);
        return first;
    }

    public static boolean isLocalCacheEnabled(){
        return store.getBoolean("k_ilc", false);
    }

    public static void setLocalCacheEnabled(boolean enabled){
        store.putBoolean("k_ilc", enabled);
    }

    public static long getDownloadVideoDetailTime(){
        return store.getLong("k_dvdti", 0);
    }

    public static void setDownloadVideoDetailTime(long time){
        store.putLong("k_dvdti", time);
    }

    public static void recordAdShowTime(String tag) {
        // Each tag gets its own key, k_ast_ followed by the tag, holding the current time in
        // milliseconds. getAdShowTime returns 0 for a tag that was never recorded.
        store.putLong("k_ast_" + tag,System.currentTimeMillis());
    }

    public static long getAdShowTime(String tag) {
        return store.getLong("k_ast_" + tag,0);
    }

    public static void setLastUpdateVersionCode(int versionCode) {
        store.putInt("k_luvc", versionCode);
    }

    public static int getLastUpdateVersionCode() {
        return store.getInt("k_luvc", 0);
    }

    public static void setScreenshotHeadsUpEnabled(boolean show) {
        store.putBoolean("k_pnass", show);
    }

    public static boolean isScreenshotHeadsUpEnabled() {
        return store.getBoolean("k_pnass", true);
    }

    public static boolean isUpdateVersionQueryEnabled() {
        return store.getBoolean("k_iuvq", true);
    }

    public static void setUpdateVersionQueryEnabled(boolean enabled) {
        store.putBoolean("k_iuvq", enabled);
    }


    public static void setScreenSoundVolume(float volume) {
        store.putFloat("k_ssv", volume);
    }

    public static float getScreenSoundVolume() {
        // Defaults to 0.5 when no volume has been saved; setScreenSoundVolume stores the float as
        // given, with no range check.
        return store.getFloat("k_ssv", 0.5f);
    }

    public static boolean isNewStageGuideEnabled() {
        return store.getBoolean("k_nstg", true);
    }

    public static void disableNewStageGuide() {
        store.putBoolean("k_nstg", false);
    }

    /**
     * Read-then-clear: returns true only on the first call against a store that has no k_gcfe20
     * entry.
     */
    public static boolean consumeGuideCameraFe20Shown() {
        final String key = "k_gcfe20";
        boolean show = store.getBoolean(key, true);
        store.putBoolean(key, false);
        return show;
    }

    public static boolean consumeGuideCameraFsShown() {
        final String key = "k_gcfs";
        boolean show = store.getBoolean(key, true);
        store.putBoolean(key, false);
        return show;
    }

    /**
     * Same one-shot pattern: true on the first call, false from then on.
     */
    public static boolean consumeNotifySwitchGuide() {
        final String key = "k_nsgg";
        boolean guide = store.getBoolean(key, true);
        store.putBoolean(key, false);
        return guide;
    }

    public static void setBackgroundUpdateVersionCode(int version) {
        store.putInt("k_buvc", version);
    }

    public static int getBackgroundUpdateVersionCode() {
        return store.getInt("k_buvc", 0);
    }

    public static boolean isNotifyWindowEnabled() {
        return store.getBoolean("k_nsw", true);
    }

    public static void setNotifyWindowEnabled(boolean enabled) {
        store.putBoolean("k_nsw", enabled);
    }

    public static void setShowFloatDialogWindow(boolean isShowFloatDialog) {
        store.putBoolean("k_sfdw",isShowFloatDialog);
    }
    public static boolean isShowFloatDialogWindow(){
        return store.getBoolean("k_sfdw",true);
    }

    public static boolean isAutoOpenWatermarkEnabled() {
        return store.getBoolean("k_aowm", false);
    }

    public static void setAutoOpenWatermarkEnabled(boolean enabled) {
        store.putBoolean("k_aowm", enabled);
    }

    public static boolean isForceOpenWatermarkEnabled() {
        return store.getBoolean("k_fowm", false);
    }

    public static void setForceOpenWatermarkEnabled(boolean enabled) {
        store.putBoolean("k_fowm", enabled);
    }

    public static boolean isCloseCameraWatermarkEnabled() {
        return store.getBoolean("k_ccwm", false);
    }

    public static void setCloseCameraWatermarkEnabled(boolean enabled) {
        store.putBoolean("k_ccwm", enabled);
    }

    public static boolean isMandatoryDialogOpenedYet() {
        return store.getBoolean("k_mndoiy",false);
    }

    public static void setMandatoryDialogOpenedYet(boolean enabled) {
        store.putBoolean("k_mndoiy",enabled);
    }

    /**
     * Returns 0 before any count has been stored.
     */
    public static int getMandatoryDialogCallbackCount(){
        return store.getInt("k_mndcb",0);
    }

    public static void setMandatoryDialogCallbackCount(int count){
        store.putInt("k_mndcb",count);
    }

    /**
     * The account strings in this group (names, token and avatar URLs) each return null when they
     * were never stored.
     */
    public static void setYoutubeAccountName(String accountName) {
        store.putString("k_gan",accountName);
    }

    public static String getYoutubeAccountName() {
        return store.getString("k_gan",null);
    }

    public static void setFacebookUserName(String userName) {
        store.putString("k_fan",userName);
    }

    public static String getFacebookUserName() {
        return store.getString("k_fan",null);
    }

    public static void setTwitchUserName(String userName) {
        store.putString("k_tan",userName);
    }

    public static String getTwitchUserName() {
        return store.getString("k_tan",null);
    }

    public static void setYoutubeAvatarUrl(String avatarUrl) {
        store.putString("k_gaau",avatarUrl);
    }

    public static String getYoutubeAvatarUrl(){
        return store.getString("k_gaau",null);
    }

    public static void setFacebookAccessToken(String token) {
        store.putString("k_fbaau",token);
    }

    public static String getFacebookAccessToken(){
        return store.getString("k_fbaau",null);
    }

    public static void setTwitchAvatarUrl(String avatarUrl) {
        store.putString("k_taau",avatarUrl);
    }

    public static String getTwitchAvatarUrl(){
        return store.getString("k_taau",null);
    }


    public static void setFeatureEntryVisible(boolean isVisible) {
        store.putBoolean("k_fevf", isVisible);
    }

    public static boolean isFeatureEntryVisible() {
        return store.getBoolean("k_fevf", true);
    }

    /**
     * Reverse one-shot: it reads with default false and then stores true, so it returns false on
     * the first call and true afterwards. A true result means this method has already run before.
     */
    public static boolean consumeInAppTutorialRead() {
        final String key = "k_iitr";
        boolean appTutorialRead = store.getBoolean(key, false);
        store.putBoolean(key, true);
        return appTutorialRead;
    }

    public static boolean isSettingGuideActive() {
        return store.getBoolean("k_setga", true);
    }

    public static void setSettingGuideActive(boolean active) {
        store.putBoolean("k_setga", active);
    }

    public static boolean isLoginPromptEnabled(){
        return store.getBoolean("k_lgp", true);
    }

    public static void setLoginPromptEnabled(boolean enabled){
        store.putBoolean("k_lgp", enabled);
    }

    public static void setYoutubeLoginEnabled(boolean enabled){
        store.putBoolean("k_ytle", enabled);
    }

    public static boolean isYoutubeLoginEnabled(){
        return store.getBoolean("k_ytle", true);
    }

    // Set from the remote brand match; read back as isRecordNotificationPermissionShown.
    public static void setBrandMatched(boolean result){
        store.putBoolean("k_rnps", result);
    }

    public static boolean isRecordNotificationPermissionShown(){
        // Defaults to true when no brand match result has been stored.
        return store.getBoolean("k_rnps", true);
    }

    public static void setImmediateRecordNotifyPromptDisabled(boolean disabled) {
        store.putBoolean("k_imrnpd", disabled);
    }

    public static boolean isImmediateRecordNotifyPromptDisabled() {
        return store.getBoolean("k_imrnpd", false);
    }

    public static void setAddFloatWindowPageGuide(boolean show) {
        store.putBoolean("k_afwpg", show);
    }

    public static boolean isAddFloatWindowPageGuide() {
        return store.getBoolean("k_afwpg", true);
    }

    public static void setAddSettingNotifyPageGuide(boolean show) {
        store.putBoolean("k_asnpg", show);
    }

    public static boolean isAddSettingNotifyPageGuide() {
        return store.getBoolean("k_asnpg", true);
    }

    public static void setHomeRecordButtonShown(boolean show) {
        store.putBoolean("k_asrbh", show);
    }

    public static boolean isHomeRecordButtonShown() {
        return store.getBoolean("k_asrbh", true);
    }

    public static void setRecordGuideCameraEnabled(boolean enabled) {
        store.putBoolean("k_rgce", enabled);
    }

    public static boolean isRecordGuideCameraEnabled() {
        return store.getBoolean("k_rgce", true);
    }

    public static void setCameraPreviewWithExtraSource(boolean enabled) {
        store.putBoolean("k_cpwes", enabled);
    }

    public static boolean isCameraPreviewWithExtraSource() {
        return store.getBoolean("k_cpwes", false);
    }

    public static boolean isHasRecordCameraBackgroundGuide() {
        return store.getBoolean("k_hrcbg", false);
    }

    public static void markRecordCameraBackgroundGuideShown() {
        store.putBoolean("k_hrcbg", true);
    }

    public static void setRatingEnabled(boolean enabled){
        store.putBoolean("k_re", enabled);
    }

    public static boolean isRatingEnabled(){
        return store.getBoolean("k_re", true);
    }

    /**
     * True until clearNotifySwitchLogoGuided writes false.
     */
    public static boolean isNotifySwitchLogoGuided() {
        return store.getBoolean("k_nslgc", true);
    }

    public static void clearNotifySwitchLogoGuided() {
        store.putBoolean("k_nslgc", false);
    }

    public static void setTwitchLiveEnabled(boolean enabled){
        store.putBoolean("k_tle", enabled);
    }

    public static boolean isTwitchLiveEnabled(){
        return store.getBoolean("k_tle", true);
    }

    public static boolean isMoreFloatWindowGuide(){
        return store.getBoolean("k_mfwg", true);
    }

    public static void setMoreFloatWindowGuide(boolean guide){
        store.putBoolean("k_mfwg", guide);
    }

    public static boolean isNotifySwitchHintShown(){
        return store.getBoolean("k_nshg",false);
    }

    public static void setNotifySwitchHintShown(boolean shown){
        store.putBoolean("k_nshg", shown);
    }

    public static boolean isInRecordingSession(){
        // The flag is kept in the preferences file, so it survives a process restart. A session
        // that ends without calling setInRecordingSession(false) still reads true on the next
        // launch.
        return store.getBoolean("k_irs", false);
    }

    public static void setInRecordingSession(boolean in){
        store.putBoolean("k_irs", in);
    }

    public static boolean isUnlockMoreFloatWindowGuide(){
        return store.getBoolean("k_unmfwg", true);
    }

    public static void setUnlockMoreFloatWindowGuide(boolean guide){
        store.putBoolean("k_unmfwg", guide);
    }

    public static boolean isMoreZoomFloatWindowGuide(){
        return store.getBoolean("k_mzfwg", true);
    }

    public static boolean isRecordWatermarkGuide() {
        return store.getBoolean("k_rwmg", true);
    }

    public static void setRecordWatermarkGuide(boolean guide) {
        store.putBoolean("k_rwmg", guide);
    }

    public static boolean isLogGuideFloatSwitchShown() {
        return store.getBoolean("k_lgfss", false);
    }

    public static void setLogGuideFloatSwitchShown(boolean shown) {
        store.putBoolean("k_lgfss", shown);
    }

    public static boolean isDismissLogGuideFloatSwitchShown() {
        return store.getBoolean("k_dlgfss", false);
    }

    public static void markDismissLogGuideFloatSwitchShown() {
        store.putBoolean("k_dlgfss", true);
    }

    /**
     * X and Y are stored under separate keys with separate applies, so moving the window needs
     * both setters.
     */
    public static void setFloatWindowPosX(int posX) {
        store.putInt("k_fwpx", posX);
    }

    public static void setFloatWindowPosY(int posY) {
        store.putInt("k_fwpy", posY);
    }

    public static int getFloatWindowPosX() {
        // Returns -1 when no X position has been saved, which keeps an unset position apart from a
        // saved 0.
        return store.getInt("k_fwpx", -1);
    }

    public static int getFloatWindowPosY() {
        // Same -1 fallback as the X position, under its own key.
        return store.getInt("k_fwpy", -1);
    }
}
