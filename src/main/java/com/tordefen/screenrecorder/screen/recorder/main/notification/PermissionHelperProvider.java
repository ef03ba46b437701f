/*
 * Picks one PermissionHelper for the process and caches it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.notification;

import java.util.ArrayList;
import java.util.List;

public class PermissionHelperProvider {
    /**
     * volatile so the double-checked lazy setup publishes a fully built helper to other threads.
     */
    private static volatile PermissionHelper instance = null;

    private static List<PermissionHelper> createHelpers() {
        List<PermissionHelper> helpers = new ArrayList<>();
        helpers.add(new OppoPermissionHelper("oppo"));
        helpers.add(new MeizuPermissionHelper("meizu"));
        helpers.add(new MiuiOverlayPermission("xiaomi"));
        helpers.add(new VivoPermissionHelper("vivo"));
        helpers.add(new HuaweiPermissionHelper("huawei"));
        return helpers;
    }

    public static PermissionHelper getInstance() {
        if (instance == null) {
            synchronized (PermissionHelperProvider.class) {
                if (instance == null) {
                    // The first helper in list order whose isSupported returns true wins; later
                    // ones are not asked.
                    for (PermissionHelper helper : createHelpers()) {
                        if (helper.isSupported()) {
                            instance = helper;
                            break;
                        }
                    }
                }
                // When none match, the default helper named "common" is used, so getInstance never
                // returns null.
                if (instance == null) {
                    instance = new DefaultPermissionHelper("common");
                }
            }
        }
        return instance;
    }
}
