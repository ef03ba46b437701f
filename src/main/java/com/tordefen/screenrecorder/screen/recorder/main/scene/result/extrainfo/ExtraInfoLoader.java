/*
 * Picks at most one promotional card for the recording result page from a JSON list read off a
 * data pipe channel, then builds the matching card view. Each public entry point checks its enable
 * flag in ExtraInfoPrefs, fetches the pipe text, and passes it to fetchExtraInfo, which parses,
 * sorts, filters and randomly chooses one entry. createCardView then maps the entry's type string
 * to a ResultCardView subclass. Choosing an entry also raises its stored show count, so repeated
 * calls move through the eligible entries until their limits are reached.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo;

import android.content.Context;
import android.text.TextUtils;

import com.tordefen.screenrecorder.screen.recorder.main.datapipe.DataPipeManager;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoDataParser;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoPrefs;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.view.AppRecommendView;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.view.BannerView;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.view.FunctionView;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.view.ResultCardView;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.view.VideoRecommendView;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 结果页额外信息加载器。
 */
public class ExtraInfoLoader {

    /**
     * 加载主额外信息。分优先级比较大，然后在每个优先级内按照概率选取一个
     *
     * @return 只可能返回一个
     */
    public static ResultCardView loadPrimaryCard(Context context) {
        // Returns null when the app-recommend flag is off (its default when unset), when channel 8
        // yields no eligible entry, or when the chosen entry's type has no card view.
        ResultCardView result = null;
        if (ExtraInfoPrefs.isAppRecommendEnabled()) {
            String pipeData = DataPipeManager.getInstance().getPipeData(8);
            ExtraInfoData extraInfo = fetchExtraInfo(context, pipeData);
            if (extraInfo != null) {
                result = createCardView(context, extraInfo);
            }
        }
        return result;
    }

    /**
     * Same flow as loadPrimaryCard, but uses the video-recommend flag, which defaults to on when
     * unset, and reads channel 19.
     */
    public static ResultCardView loadSecondaryCard(Context context) {
        ResultCardView result = null;
        if (ExtraInfoPrefs.isVideoRecommendEnabled()) {
            String pipeData = DataPipeManager.getInstance().getPipeData(19);
            ExtraInfoData extraInfo = fetchExtraInfo(context, pipeData);
            if (extraInfo != null) {
                result = createCardView(context, extraInfo);
            }
        }
        return result;
    }

    /**
     * Any type other than the four handled here yields null; the chosen entry's show count has
     * already been raised by fetchExtraInfo.
     */
    private static ResultCardView createCardView(Context context, ExtraInfoData data) {
        ResultCardView cardView = null;
        if (TextUtils.equals(data.type, "video")) {
            cardView = new VideoRecommendView(context);
        } else if (TextUtils.equals(data.type, "apprecommender")) {
            cardView = new AppRecommendView(context);
        } else if (TextUtils.equals(data.type, "function")) {
            cardView = new FunctionView(context);
        } else if (TextUtils.equals(data.type, "banner")) {
            cardView = new BannerView(context);
        }
        if (cardView != null) {
            cardView.setExtraInfoData(data);
        }
        return cardView;
    }

    private static ExtraInfoData fetchExtraInfo(Context context, String pipeData) {
        // Returns null for empty, malformed or all-rejected pipe data, because the parser returns
        // null or an empty list in those cases.
        Logger.info("eim", pipeData);
        List<ExtraInfoData> dataList = ExtraInfoDataParser.parse(pipeData);
        if (dataList == null || dataList.isEmpty()) {
            return null;
        }
        // 按优先级排序
        Collections.sort(dataList, new Comparator<ExtraInfoData>() {
            @Override
            public int compare(ExtraInfoData o1, ExtraInfoData o2) {
                return comparePriority(o1, o2);
            }

            public int comparePriority(ExtraInfoData lhs, ExtraInfoData rhs) {
                // Clamps the difference to -1, 0 or 1, so entries sort by ascending priority
                // value; for example 3 versus 7 gives -4, which becomes -1, so 3 comes first.
                return Math.max(Math.min(lhs.priority - rhs.priority, 1), -1);
            }
        });

        List<ExtraInfoData> validDataList = new ArrayList<>();
        // -1 means no eligible entry has been seen yet; the first eligible entry fixes the
        // priority for the group.
        int validPriority = -1;
        for (ExtraInfoData data : dataList) {
            int showCount = ExtraInfoPrefs.getShownCount(data.name);
            boolean isCloseByUser = ExtraInfoPrefs.isCardClosed(data.name);
            // A negative maxShow means no limit; with maxShow 3 and a stored count of 3 the entry
            // is skipped, and maxShow 0 always skips it.
            if ((data.maxShow >= 0 && showCount >= data.maxShow) || isCloseByUser) {
                // 超过最大显示次数或已被用户关闭
                continue;
            }
            if (!isDisplayable(context, data)) {
                continue;
            }

            // 找出第一个合适的优先级有效区间创建视图，如果没有任意数据匹配则放弃创建
            if (validPriority != -1 && validPriority != data.priority) {
                break;
            }
            // Skipped entries never end the scan, so the group is the lowest priority value that
            // still has an eligible entry, and the loop breaks at the first eligible entry with a
            // different value.
            validPriority = data.priority;

            validDataList.add(data);
        }

        ExtraInfoData result = null;
        // 在有效优先级情况下随机选取执行
        int validSize = validDataList.size();
        if (validSize > 0) {
            // Math.random() is in [0, 1), so the index stays below validSize; with three entries,
            // 0.7 gives 2.1, which truncates to index 2.
            int index = (int) (Math.random() * validSize);
            result = validDataList.get(index);
            // 更新展示次数
            int showCount = ExtraInfoPrefs.getShownCount(result.name);
            // The count rises when an entry is chosen here, before any view is built or shown.
            ExtraInfoPrefs.setShownCount(result.name, showCount + 1);
        }

        return result;
    }

    private static boolean isDisplayable(Context context, ExtraInfoData data) {
        boolean result = true;
        // Entries of any other type always pass; an app recommendation needs an action with a
        // jump, a non-empty package name and jump data, and the package must not be installed.
        if (TextUtils.equals(data.type, "apprecommender")) {
            // 应用已经安装时不显示。带APP推荐，但是没有指定 package name 跳转时不显示。
            if (data.action == null || data.action.jump == null ||
                    TextUtils.isEmpty(data.pkgName) || TextUtils.isEmpty(data.action.jump.data) ||
                    PackageUtils.isPackageInstalled(context, data.pkgName)) {
                result = false;
                Logger.info("eim", "应用已安装或数据不合法");
            }
        }

        return result;
    }

}
