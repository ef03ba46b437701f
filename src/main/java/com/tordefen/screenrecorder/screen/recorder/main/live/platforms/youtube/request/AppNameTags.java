/*
 * Builds the video tag list from the app's display name, resolved in English and, when the current
 * app language is one of two Chinese display names, also in Simplified Chinese. Each helper points
 * a shared configuration copy at a locale and reads the name string through a context created for
 * it.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request;

import android.content.Context;
import android.content.res.Configuration;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.storage.LanguageManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppNameTags {
    private static String englishAppName(Context context, Configuration config) {
        // Mutates the configuration passed in, so the caller's copy is left set to English after
        // this call.
        config.setLocale(new Locale("en"));
        Context englishContext = context.createConfigurationContext(config);
        return englishContext.getText(R.string.app_name).toString();
    }

    private static String chineseAppName(Context context, Configuration config) {
        config.setLocale(new Locale("zh", "cn"));
        Context chineseContext = context.createConfigurationContext(config);
        return chineseContext.getText(R.string.app_name).toString();
    }

    public static List<String> buildTags(Context context) {
        List<String> list = new ArrayList<>();
        // Copying leaves the context's live resource configuration untouched while the helpers
        // swap locales; both helpers reuse this one copy, each overwriting the locale before
        // reading.
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        String enName = englishAppName(context, configuration);
        String langName = LanguageManager.getCurrentLanguageName();
        // Matches the exact language display names; for either one the result is [Chinese name,
        // English name], otherwise just [English name].
        if("简体中文".equals(langName) || "繁體中文".equals(langName)) {
            String zhName = chineseAppName(context, configuration);
            Logger.info("tu", "tags in video,zh:" + zhName);
            list.add(zhName);
            list.add(enName);
        } else {
            list.add(enName);
        }

        Logger.info("tu", "tags in video,en:" + enName);

        return list;
    }
}
