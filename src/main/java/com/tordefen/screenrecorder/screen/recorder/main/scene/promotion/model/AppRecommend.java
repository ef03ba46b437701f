/*
 * Holds one recommended app parsed from promotion JSON: icon URL, title, tagline, ad-mark flag,
 * package name and jump action. isAvailable decides whether the app card may be shown, and
 * toString gives a multi-line dump that the parser logs in debug builds.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.promotion.model;

import android.content.Context;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.storage.IntentFactory;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;

public class AppRecommend {

    public String iconUrl; // icon图片url
    public String title; // app名字
    public String shortDesc; // 推荐语
    public boolean showAdMark;    // 是否显示推广标识
    public String pkgName; // app包名，用作判断是否已安装过
    public IntentFactory.IntentData jumpAction;

    /**
     * True only when every string field and the jump action are set and the package is not already
     * installed on the device; showAdMark plays no part in the check.
     */
    public boolean isAvailable(Context context) {
        return iconUrl != null && title != null && shortDesc != null
                && jumpAction != null && pkgName != null && !PackageUtils.isPackageInstalled(context, pkgName);
    }

    @Override
    public String toString() {
        CharSequence sb = TextUtils.concat("icon:", iconUrl, "\n",
                " title:", title, "\n",
                " shortDesc:", shortDesc, "\n",
                " pkgName", pkgName, "\n",
                " showAdMark", String.valueOf(showAdMark), "\n",
                " jump:", jumpAction == null ? "null" : jumpAction.toString());

        return sb.toString();
    }
}
