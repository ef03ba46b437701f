/*
 * Shows a dialog that sums up an ended YouTube live stream: thumbnail, watch and comment counts, a
 * play button and an optional extra card. start packs the stream data into intent extras, launches
 * the activity, and logs the finish, link, visitor and comment events. onCreate builds the dialog
 * from those extras. The dialog's dismiss listener finishes the activity, so closing the dialog by
 * the close button, an outside touch, the play button or onDestroy ends the activity. The play
 * button opens the stream in the YouTube app with a URL fallback, and the card's show and click
 * events are reported by card type.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.ExtraInfoLoader;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoPrefs;
import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.view.ResultCardView;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.PackageUtils;

public class YoutubeLiveResultActivity extends BaseActivity {

    /**
     * Created in onCreate and dismissed in onDestroy.
     */
    private CustomDialog resultDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Without an intent there is nothing to show, so the activity ends before any dialog is
        // built.
        if (intent == null) {
            finish();
            return;
        }
        String playUrl = intent.getStringExtra("playUrl");
        String coverImgUrl = intent.getStringExtra("thumbUrl");
        // Missing counts default to 0; a missing play URL stays null and is turned away by
        // openYoutubePlayUrl.
        int watchCount = intent.getIntExtra("watchCount", 0);
        int commentCount = intent.getIntExtra("commentCount", 0);
        resultDialog = new CustomDialog(this);
        resultDialog.setTitleText(getString(R.string.durec_live_ended));
        resultDialog.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        resultDialog.setCustomView(createDialogView(this, playUrl, coverImgUrl, watchCount, commentCount));
        resultDialog.setCloseButtonVisible(true);
        resultDialog.setCanceledOnTouchOutside(true);
        resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        resultDialog.setWindowAnimations(0);
        resultDialog.show();
    }

    private View createDialogView(Context context, String playUrl, String coverImgUrl, int playCount,
            int commentCount) {
        View resultView = LayoutInflater.from(context).inflate(R.layout.durec_live_result_dialog, null);
        resultView.findViewById(R.id.play_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing after opening the stream also finishes this activity through the
                // dismiss listener.
                openYoutubePlayUrl(context, playUrl);
                resultDialog.dismiss();
            }
        });
        ImageView imageView = resultView.findViewById(R.id.thumb);
        // Memory and disk caches are skipped, so each result loads the thumbnail afresh; the
        // placeholder shows while loading and stays on error.
        ImageLoader.with(context).load(coverImgUrl).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.durec_live_video_feed_placeholder)
                .error(R.drawable.durec_live_video_feed_placeholder).into(imageView);
        ((TextView) resultView.findViewById(R.id.watch_count)).setText(Integer.toString(playCount));
        ((TextView) resultView.findViewById(R.id.comment_count)).setText(Integer.toString(commentCount));

        FrameLayout extraInfoPanel = resultView.findViewById(R.id.extra_info_panel);
        // The extra card slot is either filled or hidden before the view is returned.
        addExtraInfoPanel(extraInfoPanel);

        return resultView;
    }

    private void addExtraInfoPanel(FrameLayout parent) {
        ResultCardView panel = createExtraInfoCard();
        // The loader can return no card; the frame is then set to GONE so it takes no space, and
        // no show event is sent.
        if (panel != null) {
            parent.addView(panel);
            reportBannerShow(panel);
            parent.setVisibility(View.VISIBLE);
        } else {
            parent.setVisibility(View.GONE);
        }
    }

    private ResultCardView createExtraInfoCard() {
        ResultCardView secondaryCard = ExtraInfoLoader.loadSecondaryCard(this);
        if (secondaryCard != null) {
            // Handling a card reports the click and, when the card carries data, marks it closed
            // in preferences under data.name.
            secondaryCard.setOnHandledListener(new ResultCardView.OnHandledListener() {
                @Override
                public void onHandled(ResultCardView view) {
                    reportBannerClick(view);

                    ExtraInfoData data = view.getExtraInfoData();
                    if (data != null) {
                        ExtraInfoPrefs.setCardClosed(data.name, true);
                    }
                }
            });
        }
        return secondaryCard;
    }

    private void openYoutubePlayUrl(Context context, String playUrl) {
        // A null or empty URL is only logged, and nothing opens.
        if (!TextUtils.isEmpty(playUrl)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(playUrl));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Limiting the intent to the YouTube package makes startActivity throw when that app
            // cannot handle it; the catch then passes the URL to PackageUtils.openUrlQuietly.
            intent.setPackage("com.google.android.youtube");
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                PackageUtils.openUrlQuietly(context, playUrl);
            }
        } else {
            Logger.info("YtblResult", " YouTube play url is null!");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog so its window does not outlive the activity.
        resultDialog.dismiss();
    }

    @Override
    public String getActivityAlias() {
        return "YoutubeLiveResultActivity";
    }

    public static void start(Context context, String playUrl, String thumbUrl, int watchCount, int commentCount) {
        Intent intent = new Intent(context, YoutubeLiveResultActivity.class);
        intent.putExtra("playUrl", playUrl);
        intent.putExtra("thumbUrl", thumbUrl);
        intent.putExtra("watchCount", watchCount);
        intent.putExtra("commentCount", commentCount);
        // CLEAR_TOP closes any activities above an existing instance in its task; NEW_TASK allows
        // a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        // The analytics events are logged right after the launch request, whether or not the user
        // opens the stream later.
        LiveEventLogger.logFinish("YouTube");
        LiveEventLogger.logLink("YouTube", playUrl);
        LiveEventLogger.logVisitors("YouTube", watchCount);
        LiveEventLogger.logComments("YouTube", commentCount);
    }

    private void reportBannerShow(ResultCardView resultCardView) {
        ExtraInfoData data = resultCardView.getExtraInfoData();
        if (data != null) {
            String reportEventId = null;
            // Maps the card type to an event id; for example, type "function" gives
            // "ytb_banner_show_func". Any other type leaves the id null, and nothing is reported.
            // The card name is sent as the event payload.
            if (TextUtils.equals(data.type, "video")) {
                reportEventId = "ytb_banner_show_video";
            } else if (TextUtils.equals(data.type, "apprecommender")) {
                reportEventId = "ytb_banner_show_app";
            } else if (TextUtils.equals(data.type, "function")) {
                reportEventId = "ytb_banner_show_func";
            } else if (TextUtils.equals(data.type, "banner")) {
                reportEventId = "ytb_banner_show_banner";
            }
            if (!TextUtils.isEmpty(reportEventId)) {
                ReportHelper.reportJsonEvent("live_details", reportEventId, data.name);
            }
        }
    }

    private void reportBannerClick(ResultCardView resultCardView) {
        ExtraInfoData data = resultCardView.getExtraInfoData();
        if (data != null) {
            String reportEventId = null;
            // Same type mapping as reportBannerShow but with click ids; for example,
            // "apprecommender" reports "ytb_banner_click_app" with the card name.
            if (TextUtils.equals(data.type, "video")) {
                reportEventId = "ytb_banner_click_video";
            } else if (TextUtils.equals(data.type, "apprecommender")) {
                reportEventId = "ytb_banner_click_app";
            } else if (TextUtils.equals(data.type, "banner")) {
                reportEventId = "ytb_banner_click_banner";
            } else if (TextUtils.equals(data.type, "function")) {
                reportEventId = "ytb_banner_click_func";
            }
            if (!TextUtils.isEmpty(reportEventId)) {
                ReportHelper.reportJsonEvent("live_details", reportEventId, data.name);
            }
        }
    }
}
