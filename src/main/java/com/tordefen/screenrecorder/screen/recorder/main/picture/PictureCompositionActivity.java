/*
 * Lets the user join a list of images into one stitched picture. launch checks for 20 MiB free on
 * external storage and passes the paths and an optional source tag. onCreate closes at once if the
 * paths are missing; otherwise it shows a loading view and hands a LoadImagesTask to ThreadUtils.
 * setupViews then swaps the loading view for the editor, binds the recycler view to a
 * StitchAdapter and StitchListener, and starts the returned StitchController. Back presses go
 * through a confirm dialog, and the track methods send image_edit analytics events labelled
 * stitch.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.media.util.DeviceUtil;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;
import com.tordefen.screenrecorder.screen.recorder.main.picture.model.ImageEditState;
import com.tordefen.screenrecorder.screen.recorder.main.picture.model.ImageStitchModel;
import com.tordefen.screenrecorder.screen.recorder.main.picture.ui.LongImageRecyclerView;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.main.picture.ui.StitchController;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PictureCompositionActivity extends BaseActivity {

    public static String TAG = "PicComposite";

    /**
     * Both sizes are converted once, when the class loads, through the application context, so
     * that context must already be available; they are not recomputed on configuration changes.
     */
    static final int SEEK_BAR_PADDING = DeviceUtils.dpToPx(DuRecorderApplication.getAppContext(), 16);
    static final int SEEK_BAR_HEIGHT = DeviceUtils.dpToPx(DuRecorderApplication.getAppContext(), 30);

    private View containerView;
    View loadingView;
    private LongImageRecyclerView recyclerView;
    private StitchAdapter stitchAdapter;
    StitchController stitchController;

    private View backButton;
    View submitButton;

    List imagePaths = new ArrayList();
    ImageStitchModel stitchModel = new ImageStitchModel();
    ImageEditState editState = new ImageEditState();

    int selectedIndex = -1;

    /**
     * Null when launch got an empty or null from, since the extra is then not put.
     */
    String fromSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        ArrayList<String> paths = intent.getStringArrayListExtra("extra_image_paths");
        if (paths == null) {
            // Without the paths extra the activity ends before setContentView, so no view fields
            // are set.
            finish();
        } else {
            fromSource = intent.getStringExtra("from");
            setContentView(R.layout.durec_picture_stitch);
            containerView = findViewById(R.id.durec_picture_snitch_container);
            loadingView = findViewById(R.id.durec_picture_snitch_loading);
            ThreadUtils.execute(new LoadImagesTask(this, paths));
        }
    }

    /**
     * Depends on loadingView and containerView from onCreate's else branch; calling it after the
     * finish path would throw a NullPointerException.
     */
    final void setupViews() {
        loadingView.setVisibility(View.GONE);
        containerView.setVisibility(View.VISIBLE);

        recyclerView = findViewById(R.id.durec_picture_stitch_recycler);
        backButton = findViewById(R.id.durec_picture_stitch_back);
        backButton.setOnClickListener(new BackClickListener(this));
        stitchAdapter = new StitchAdapter(this);
        // bind returns the controller for the paths, and start is called on it right away, before
        // the submit button is wired.
        stitchController = recyclerView.bind(stitchAdapter, new StitchListener(this), imagePaths);
        stitchController.start();
        submitButton = findViewById(R.id.durec_picture_stitch_submit);
        submitButton.setOnClickListener(new SubmitClickListener(this));
    }

    @Override
    public void onBackPressed() {
        // Back never closes the screen directly; leaving goes through the dialog's confirm button.
        showExitDialog();
    }

    final void showExitDialog() {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitlePanelVisible(false);
        dialog.setCloseButtonVisible(false);
        View messageView = LayoutInflater.from(this).inflate(R.layout.durec_emoji_dialog_layout, null);
        ((ImageView) messageView.findViewById(R.id.emoji_icon)).setImageResource(R.drawable.durec_delete_dialog_icon);
        messageView.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) messageView.findViewById(R.id.emoji_message)).setText(R.string.durec_picture_edit_prompt);
        dialog.setCustomView(messageView);
        dialog.setPositiveButton(R.string.durec_common_confirm, new ConfirmClickListener(this));
        dialog.setNegativeButton(R.string.durec_common_cancel, new CancelClickListener(this));
        // A tap outside also closes the dialog, so the user can stay without pressing either
        // button.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    public String getActivityAlias2() {
        return "picComposeActivity";
    }

    public static void launch(Context context, ArrayList imagePaths, String from) {
        // 20971520 bytes is 20 × 1024 × 1024, i.e. 20 MiB; with less free space only a toast is
        // shown and nothing starts.
        if (!DeviceUtil.hasEnoughSpace(Environment.getExternalStorageDirectory().getPath(), 20971520L)) {
            ToastUtils.show(context, R.string.durec_cut_video_no_space);
        } else {
            Intent intent = new Intent(context, PictureCompositionActivity.class);
            intent.putExtra("extra_image_paths", imagePaths);
            // An empty or null source is left off, so onCreate reads fromSource as null in both
            // cases.
            if (!TextUtils.isEmpty(from)) {
                intent.putExtra("from", from);
            }
            context.startActivity(intent);
        }
    }

    /**
     * Each track method sends one event with category image_edit and label stitch; only the action
     * name differs.
     */
    final void trackLineMove() {
        ReportHelper.getInstance().reportEvent("image_edit", "line_move", "stitch");
    }

    final void trackCutStart() {
        ReportHelper.getInstance().reportEvent("image_edit", "cut_start", "stitch");
    }

    final void trackCutFinish() {
        ReportHelper.getInstance().reportEvent("image_edit", "cut_finish", "stitch");
    }

    final void trackCutCancel() {
        ReportHelper.getInstance().reportEvent("image_edit", "cut_cancel", "stitch");
    }

    final void trackCutReset() {
        ReportHelper.getInstance().reportEvent("image_edit", "cut_reset", "stitch");
    }

    final void trackStitchCancel() {
        ReportHelper.getInstance().reportEvent("image_edit", "stitch_cancel", "stitch");
    }

    final void trackSaveImage() {
        ReportHelper.getInstance().reportEvent("image_edit", "save_image", "stitch");
    }

    final void trackSaveImageSuccess() {
        ReportHelper.getInstance().reportEvent("image_edit", "save_image_success", "stitch");
    }

    final void trackSaveImageFail() {
        ReportHelper.getInstance().reportEvent("image_edit", "save_image_fail", "stitch");
    }

}
