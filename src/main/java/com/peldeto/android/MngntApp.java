/*
 * Keeps one process-wide MngntApp that stores a context and an ad config, then starts CTService
 * during construction. get() returns null until initialize() has run. Any later initialize() call
 * is ignored, so the first context and config stay in place.
 */
package com.peldeto.android;

import android.content.Context;

import com.pridefen.ads.core.CTService;
import com.peldeto.android.repo.ILoadConfigRepo;

public class MngntApp {
    private static MngntApp instance;
    private Context context;
    private ILoadConfigRepo iLoadConfigRepo;
    private static final boolean IS_LOAD_YM = true;

    public static MngntApp get() {
        return instance;
    }

    private MngntApp(Context context, ILoadConfigRepo iLoadConfigRepo) {
        this.context = context;
        this.iLoadConfigRepo = iLoadConfigRepo;
        // initYM reads the config through getConfig(), so both fields must be assigned before this
        // call.
        initYM();
    }

    public static void initialize(Context context, ILoadConfigRepo iLoadConfigRepo) {
        if (instance == null) {
            instance = new MngntApp(context, iLoadConfigRepo);
        }
    }

    public ILoadConfigRepo getConfig() {
        // Creating the fallback lazily here also covers a null passed to initialize().
        if (iLoadConfigRepo == null) {
            iLoadConfigRepo = new AppAdConfig();
        }
        return iLoadConfigRepo;
    }

    private void initYM() {
        // With a null config, CTService is initialised with the AppAdConfig fallback from
        // getConfig().
        CTService.init(context, getConfig().getYMNativeId());
    }
}
