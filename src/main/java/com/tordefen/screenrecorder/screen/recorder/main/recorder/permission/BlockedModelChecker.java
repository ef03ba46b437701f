/*
 * Tells whether a model string contains any entry from a fixed list of model codes, and counts a
 * hit only when DeviceUtils' brand check also passes. The list is static, shared by all instances,
 * and filled on the first non-blank query.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.permission;

import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class BlockedModelChecker {

    private final static List<String> blockedModels = new ArrayList<String>();

    public boolean isBlockedModel(String model) {
        boolean ret = false;
        // A null or whitespace-only model returns false without loading the list or checking the
        // brand.
        if (model != null && model.trim().length() != 0) {
            loadBlockedModels();

            if (DeviceUtils.isOppo() && matchesBlockedModel(model))
                ret = true;
        }
        return ret;
    }

    /**
     * Matching is by substring, so "A37fw-International" already matches the first entry, "A37f",
     * and the loop stops there.
     */
    private boolean matchesBlockedModel(String model) {
        boolean matched = false;
        for (String blocked : blockedModels) {
            if (model.contains(blocked)) {
                matched = true;
                break;
            }
        }
        return matched;
    }

    private void loadBlockedModels() {
        // The list is filled only while it is empty, so later calls reuse the entries added the
        // first time.
        if (blockedModels.size() == 0) {
            blockedModels.add("A37f");
            blockedModels.add("CPH1701");
            blockedModels.add("CPH1609");
            blockedModels.add("A37fw");
            blockedModels.add("A37fw-International");
            blockedModels.add("F1f");
            blockedModels.add("CPH1613");
            blockedModels.add("CPH1715");
            blockedModels.add("CPH1707");
            blockedModels.add("CPH1611");
            blockedModels.add("F1w");

            blockedModels.add("A33f");
        }
    }
}
