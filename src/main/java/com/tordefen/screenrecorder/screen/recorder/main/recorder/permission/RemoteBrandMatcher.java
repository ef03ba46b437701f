/*
 * Decides whether this device matches a remotely supplied JSON rule list and stores the boolean
 * through AppSettings.setBrandMatched. The list comes from the caller or from DataPipeManager pipe
 * 15. It is matched on a background thread against the trimmed, lowercased Build brand and model
 * and the SDK level. A rule names a brand plus either an outer SDK version or a list of model
 * "equals"/"contains" entries, each with an optional inner version. The first match saves true and
 * stops. Empty data, a blank device brand, a JSON error or no match saves false.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import android.os.Build;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.datapipe.DataPipeManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteBrandMatcher {
    /**
     * Filled by loadDeviceInfo: brand and model are trimmed and lowercased, and sdkVersion is
     * Build.VERSION.SDK_INT.
     */
    private String brand;
    private String model;
    private int sdkVersion;

    private static boolean matched = false;

    /**
     * Model and SDK are read only when the brand is non-blank. Otherwise the fields keep their
     * previous values.
     */
    private void loadDeviceInfo() {
        try {
            brand = Build.BRAND;
        } catch (IllegalArgumentException e) {
        }
        if (brand != null && brand.trim().length() > 0) {
            brand = brand.trim().toLowerCase();
            try {
                model = Build.MODEL;
                sdkVersion = Build.VERSION.SDK_INT;
            } catch (IllegalArgumentException e) {
            }
            if (model != null)
                model = model.trim().toLowerCase();
        }
    }

    /**
     * Matches the given JSON text off the calling thread. Null or empty text simply saves false.
     */
    public void checkRemoteConfig(final String data) {
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                matchRemoteConfig(data);
            }
        });
    }

    public void fetchAndCheck() {
        ThreadUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {
                // Reads the rule list from pipe 15 on the background thread, then matches it the
                // same way as checkRemoteConfig.
                String data = DataPipeManager.getInstance().getPipeData(15);
                matchRemoteConfig(data);
            }
        });
    }

    /**
     * For example, with data [{"brand":"ABC","version_outer":28}] on a device whose brand is "abc"
     * with SDK 28, the version is above 0, so type 1 applies. Brand and SDK both match, and true
     * is saved.
     */
    private void matchRemoteConfig(final String data) {
        if (TextUtils.isEmpty(data)) {
            saveMatchResult(false);
            return;
        }
        loadDeviceInfo();

        if (brand == null || brand.trim().length() <= 0) {
            saveMatchResult(false);
            return;
        }
        Logger.info("pngd", "mobile info:" + brand + " " + model + " " + sdkVersion);
        try {
            JSONArray mobiles = new JSONArray(data);
            int mobilesLen = mobiles.length();
            Logger.info("pngd", "mobiles length:" + mobilesLen);
            if (mobilesLen > 0) {
                for (int i = 0; i < mobilesLen; i++) {
                    JSONObject mobile = mobiles.getJSONObject(i);
                    Logger.info("pngd", "mobile[" + i + "]=" + mobile);
                    // getString throws when "brand" is missing, which ends the whole scan at the
                    // catch, and false is saved without checking later rules.
                    String brand = mobile.getString("brand");
                    // optInt gives 0 when the key is absent, so a rule without "version_outer"
                    // takes the brand-only or model-list path.
                    int version = mobile.optInt("version_outer");
                    Logger.info("pngd", "brand:" + brand + ", version:" + version);
                    if (brand == null || brand.trim().length() <= 0) {
                        Logger.info("pngd", "brand is null !!!");
                        continue;
                    }
                    brand = brand.trim().toLowerCase();

                    if (version <= 0) {
                        JSONArray modelJsonArray = mobile.optJSONArray("model_list");
                        Logger.info("pngd", "modelJsonArray=" + modelJsonArray);
                        // A non-empty model list decides this rule on its own. On a match, true
                        // has already been saved, so the method returns. Otherwise the next rule
                        // is tried and the brand-only check is skipped.
                        if (modelJsonArray != null && modelJsonArray.length() > 0) {
                            if (matchModelList(brand, modelJsonArray))
                                return;
                            else
                                continue;
                        }
                        boolean matchRet = matchesRule(brand, null, version, 0);
                        Logger.info("pngd", "match brand:" + matchRet);
                        if (matchRet) {
                            saveMatchResult(true);
                            return;
                        }
                    } else {
                        boolean matchRet = matchesRule(brand, null, version, 1);
                        Logger.info("pngd", "match brand_version:" + matchRet);
                        if (matchRet) {
                            saveMatchResult(matchRet);
                            return;
                        }
                    }
                }
            } else {
                Logger.info("pngd", "mobile array is empty.");
            }
        } catch (JSONException e) {
        }
        saveMatchResult(false);
    }

    /**
     * For each entry, a non-blank "model.contains" wins over "model.equals", and a positive
     * "version_inner" adds an SDK equality check, giving types 5/4 or 3/2. With both keys blank,
     * the entry is a brand-only rule. For example, {"model.contains":"Note"} on model "abc note 8"
     * becomes "note", which is type 4 and matches.
     */
    private boolean matchModelList(String brand, JSONArray list) {
        if (list == null || list.length() <= 0) {
            return false;
        }
        String modelContains = null;
        String modelEquals = null;
        int version = 0;
        for (int i = 0; i < list.length(); i++) {
            try {
                // optString gives "" for a missing key, which isBlankText treats as absent. If
                // getJSONObject throws, the values from the previous entry are reused.
                JSONObject item = list.getJSONObject(i);
                if (item != null) {
                    modelEquals = item.optString("model.equals");
                    modelContains = item.optString("model.contains");
                    version = item.optInt("version_inner");
                }
            } catch (JSONException e) {
            }
            Logger.info("pngd", "brand:" + brand + ", version:" + version + ",[mc:" + modelContains + ",me:" + modelEquals + "]");
            if (isBlankText(modelContains)) {
                if (isBlankText(modelEquals)) {
                    Logger.info("pngd", "Model equals & contains is empty!!!");
                    boolean matchRet = matchesRule(brand, null, 0, 0);
                    Logger.info("pngd", "match brand:" + matchRet);
                    if (matchRet) {
                        saveMatchResult(matchRet);
                        return true;
                    }
                } else {
                    modelEquals = modelEquals.trim().toLowerCase();
                    if (version > 0) {
                        boolean matchRet = matchesRule(brand, modelEquals, version, 3);
                        Logger.info("pngd", "match model_version:" + matchRet);
                        if (matchRet) {
                            saveMatchResult(matchRet);
                            return true;
                        }
                    } else {
                        boolean matchRet = matchesRule(brand, modelEquals, version, 2);
                        Logger.info("pngd", "match model:" + matchRet);
                        if (matchRet) {
                            saveMatchResult(matchRet);
                            return true;
                        }
                    }
                }
            } else {
                modelContains = modelContains.trim().toLowerCase();
                if (version > 0) {
                    boolean matchRet = matchesRule(brand, modelContains, version, 5);
                    Logger.info("pngd", "match model_ser_version:" + matchRet);
                    if (matchRet) {
                        saveMatchResult(matchRet);
                        return true;
                    }
                } else {
                    boolean matchRet = matchesRule(brand, modelContains, version, 4);
                    Logger.info("pngd", "match model_ser:" + matchRet);
                    if (matchRet) {
                        saveMatchResult(matchRet);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only persists the flag. The unused static field is not touched.
     */
    private void saveMatchResult(boolean matched) {
        Logger.info("pngd", "set match:" + matched);
        AppSettings.setBrandMatched(matched);
    }

    private boolean isBlankText(String text) {
        return text == null || text.trim().length() == 0;
    }

    /**
     * @return true - match
     */
    private boolean matchesRule(String ruleBrand, String ruleModel, int version, int type) {
        boolean result = false;
        // Type codes: 0 brand only, 1 brand and SDK, 2 brand and exact model, 3 adds SDK to 2, 4
        // brand and model substring, 5 adds SDK to 4. Type 2 also saves true itself, and the
        // caller then saves it again. Any other type returns false.
        if(type == 0) {
            result = ruleBrand.equals(brand);
        } else if(type == 1) {
            result = ruleBrand.equals(brand) && (version == sdkVersion);
        } else if(type == 2) {
            if(ruleBrand.equals(brand) && ruleModel.equals(model)) {
                result = true;
                saveMatchResult(result);
            } else {
                result = false;
            }
        } else if(type == 3) {
            result = ruleBrand.equals(brand) && ruleModel.equals(model) && (version == sdkVersion);
        } else if(type == 4) {
            result = ruleBrand.equals(brand) && model.contains(ruleModel);
        } else if(type == 5) {
            result = ruleBrand.equals(brand) && model.contains(ruleModel) && (version == sdkVersion);
        }
        return result;
    }
}
