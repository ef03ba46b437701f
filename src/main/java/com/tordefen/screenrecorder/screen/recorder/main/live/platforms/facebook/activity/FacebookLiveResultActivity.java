/*
 * Shows a dialog that sums up a finished Facebook live broadcast. The dialog holds a thumbnail,
 * the viewer and comment counts, and a play button that opens the broadcast's URL. launch packs
 * the four values into intent extras and logs them through LiveEventLogger. onCreate reads the
 * extras back and wraps the view from buildDialogView in a CustomDialog. The activity lasts only
 * as long as the dialog: any dismissal finishes it, and onDestroy dismisses the dialog in turn.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class FacebookLiveResultActivity extends AffinityActivity {
    /**
     * Built in onCreate, then dismissed by the play button's handler and by onDestroy.
     */
    private CustomDialog resultDialog;


    @Override
    protected String validateAlias() {
        return "facebook";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent i = getIntent();
        // With no intent there are no values to show, so the activity closes before any dialog is
        // built.
        if (i == null) {
            finish();
            return;
        }
        final String playUrl = i.getStringExtra("playUrl");
        final String thumbUrl = i.getStringExtra("thumbUrl");
        // Missing counts default to 0, so the dialog then shows "0" for them.
        int watchCount = i.getIntExtra("watchCount", 0);
        int commentCount = i.getIntExtra("commentCount", 0);

        resultDialog = new CustomDialog(this);
        resultDialog.setTitleText(getString(R.string.durec_live_ended));
        resultDialog.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        resultDialog.setCustomView(buildDialogView(this, playUrl, thumbUrl, watchCount, commentCount));
        resultDialog.setCloseButtonVisible(true);
        resultDialog.setCanceledOnTouchOutside(true);
        // Closing the dialog by any route (close button, outside touch, play button) ends the
        // activity, so no empty screen is left behind.
        resultDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        resultDialog.setWindowAnimations(0);
        resultDialog.show();
    }

    private View buildDialogView(final Context context, final String playUrl,
                                 String thumbUrl, int watchCount, int commentCount) {
        // Inflated without a parent; onCreate attaches it through setCustomView.
        View view = LayoutInflater.from(context).inflate(R.layout.durec_live_result_dialog, null);
        view.findViewById(R.id.play_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL is opened first, and then the dialog is dismissed, which in turn
                // finishes the activity through the dismiss listener.
                openUrl(context, playUrl);
                resultDialog.dismiss();
            }
        });

        ImageView thumb = view.findViewById(R.id.thumb);
        // Both the memory and the disk cache are skipped, so each showing loads the thumbnail
        // again. The placeholder is shown while it loads and also when loading fails, including
        // for a null thumbUrl.
        ImageLoader.with(context)
                .load(thumbUrl)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.durec_live_video_feed_placeholder)
                .error(R.drawable.durec_live_video_feed_placeholder)
                .into(thumb);

        ((TextView) view.findViewById(R.id.watch_count)).setText(watchCount + "");
        ((TextView) view.findViewById(R.id.comment_count)).setText(commentCount + "");
        return view;
    }

    private void openUrl(Context context, String url) {
        // A null or empty URL does nothing. A URL that no app can open throws, and the exception
        // is logged instead of ending the app.
        if (!TextUtils.isEmpty(url)) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                Logger.error("fblresult", "view url error " + url);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving the activity that owns its window.
        resultDialog.dismiss();
    }

    @Override
    public String getActivityAlias2() {
        return "FacebookLiveResultActivity";
    }

    public static void launch(Context context,
                              String playUrl,
                              String thumbUrl,
                              int watchCount,
                              int commentCount) {
        Intent i = new Intent(context, FacebookLiveResultActivity.class);
        i.putExtra("playUrl", playUrl);
        i.putExtra("thumbUrl", thumbUrl);
        i.putExtra("watchCount", watchCount);
        i.putExtra("commentCount", commentCount);
        // NEW_TASK is needed when context is not an activity. CLEAR_TOP removes any activities
        // above an existing instance of this screen in its task.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
        // The four log calls run once startActivity returns, without waiting for the screen to
        // appear.
        LiveEventLogger.logFinish("Facebook");
        LiveEventLogger.logLink("Facebook", playUrl);
        LiveEventLogger.logVisitors("Facebook", watchCount);
        LiveEventLogger.logComments("Facebook", commentCount);
    }
}
