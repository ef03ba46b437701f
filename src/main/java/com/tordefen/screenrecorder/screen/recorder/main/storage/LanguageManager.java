/*
 * Maps between display names of app languages and their locale codes, using one shared table.
 * setLanguage looks up a display name's language and country codes and writes a new Locale into
 * the application Resources configuration. getCurrentLanguageName works the other way: it reads a
 * language-code string from the app resources and finds the matching display name. Names that are
 * not found fall back to English in both directions.
 */
package com.tordefen.screenrecorder.screen.recorder.main.storage;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;

import java.util.Locale;

public class LanguageManager {
    /**
     * Each row is {display name, language code, country code}, and only the two "zh" rows carry a
     * country code ("cn" and "tw"). Lookups scan in row order and return the first match, so each
     * display name must be unique.
     */
    public static final String[][] LANGUAGES = new String[][]{{"Bahasa Indonesia", "in", ""},
            {"Bahasa Melayu", "ms", ""},
            {"\u010de\u0161tina", "cs", ""},
            {"Deutsch", "de", ""},
            {"English", "en", ""},
            {"Español", "es", ""},
            {"Filipino", "fil", ""},
            {"Français", "fr", ""},
            {"Italiano", "it", ""},
            {"Nederlands", "nl", ""},
            {"Polski", "pl", ""},
            {"Português", "pt", ""},
            {"Rom\u00e2n\u0103", "ro", ""},
            {"Ti\u1ebfng Vi\u1ec7t", "vi", ""},
            {"T\u00fcrk\u00e7e", "tr", ""},
            {"\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac", "el", ""},
            {"\u0440\u0443\u0301\u0441\u0441\u043a\u0438\u0439", "ru", ""},
            {"\u0443\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430", "uk", ""},
            {"\u0939\u093f\u0928\u094d\u0926\u0940", "hi", ""},
            {"\u0e20\u0e32\u0e29\u0e32\u0e44\u0e17\u0e22", "th", ""},
            {"\u09ac\u09be\u0982\u09b2\u09be", "bn", ""},
            {"\u0627\u0644\u0639\u0631\u0628\u064a\u0629", "ar", ""},
            {"\ud55c\uad6d\uc5b4", "ko", ""},
            {"\u65e5\u672c\u8a9e", "ja", ""},
            {"\u7b80\u4f53\u4e2d\u6587", "zh", "cn"},
            {"\u7e41\u9ad4\u4e2d\u6587", "zh", "tw"}};

    /**
     * The resource string must equal language code plus country code joined with no separator, for
     * example "en" or "zhtw"; any other value shows as "English".
     */
    public static String getCurrentLanguageName() {
        return getLanguageNameByLocale(DuRecorderApplication.getAppContext().getResources().getString(R.string.durec_current_language));
    }

    /**
     * An unknown name resolves to Locale("en", ""). The shared Configuration object is changed in
     * place and then pushed back with updateConfiguration, so resources loaded afterwards use the
     * new locale.
     */
    public static void setLanguage(String nameOfLanguage) {
        String code = getLanguageCode(nameOfLanguage);
        String countryCode = getCountryCode(nameOfLanguage);
        Resources res = DuRecorderApplication.getAppContext().getResources();
        Configuration config = res.getConfiguration();
        config.locale = new Locale(code, countryCode);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    /**
     * Compares with TextUtils.equals, so a null name matches no row and the method returns "en".
     */
    private static String getLanguageCode(String nameOfLanguage) {
        for (String[] language : LANGUAGES) {
            if (TextUtils.equals(language[0], nameOfLanguage)) {
                return language[1];
            }
        }
        return "en";
    }

    /**
     * Returns "" both for rows without a country and for unknown names, so Locale gets an empty
     * country in either case.
     */
    private static String getCountryCode(String nameOfLanguage) {
        for (String[] language : LANGUAGES) {
            if (TextUtils.equals(language[0], nameOfLanguage)) {
                return language[2];
            }
        }
        return "";
    }

    /**
     * Rebuilds the key as code plus country, for example "zh" + "cn" gives "zhcn", and returns the
     * first row whose key equals the given string.
     */
    private static String getLanguageNameByLocale(String locale) {
        for (String[] language : LANGUAGES) {
            if (TextUtils.equals(language[1] + language[2], locale)) {
                return language[0];
            }
        }
        return "English";
    }

}
