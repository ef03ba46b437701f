/*
 * Dialog that lets the user pick part of a picture for an intro or outro. showPicture chooses the
 * horizontal or vertical set of views, sets the dialog width and the tip text, shows a spinner,
 * and loads the source into that set's CropPartView on a background thread. Confirm passes the
 * current view's cropped bitmap to the callback. The horizontal field decides which set every
 * getter returns, and showPicture sets it before using them.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.CropPartView;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

/**
 * 选择图片的某个部分作为照片
 *
 */

public class PartPictureDialog extends CustomDialog {

    private String sourcePath;
    /**
     * Defaults to false, so before showPicture runs, the getters return the vertical views.
     */
    private boolean horizontal;

    private Context context;
    private OnPartPictureListener callback;

    private View horizontalLayout;
    private CropPartView horizontalPicture;
    private ProgressBar horizontalLoading;
    private TextView horizontalDesc;

    private View verticalLayout;
    private CropPartView verticalPicture;
    private ProgressBar verticalLoading;
    private TextView verticalDesc;

    public PartPictureDialog(Context context) {
        super(context);
        this.context = context;

        // Inflated without a parent, so the layout params are set by hand.
        View view = LayoutInflater.from(context).inflate(R.layout.durec_inoutro_select_part_picture_layout, null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bindViews(view);

        setCustomView(view);
        setTitle(R.string.durec_select_part_image);
        setCloseButtonVisible(false);
        setCanceledOnTouchOutside(true);

        // The dialog is dismissed even if there is no callback or view, in which case no bitmap is
        // delivered.
        setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CropPartView partView = getCurrentPicture();
                if (callback != null && partView != null) {
                    callback.onPictureSelected(partView.getPartBitmap());
                }
                dismiss();
            }
        });
        setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }

    private void bindViews(View view) {
        horizontalLayout = view.findViewById(R.id.horizontal_layout);
        horizontalPicture = view.findViewById(R.id.h_part_picture);
        horizontalLoading = view.findViewById(R.id.h_part_loading);
        horizontalDesc = view.findViewById(R.id.h_desc);

        verticalLayout = view.findViewById(R.id.vertical_layout);
        verticalPicture = view.findViewById(R.id.v_part_picture);
        verticalLoading = view.findViewById(R.id.v_part_loading);
        verticalDesc = view.findViewById(R.id.v_desc);
    }

    /**
     * width and height are used only for vertical pictures, through setSrcPathWithSize. intro only
     * chooses between the intro and outro tip text.
     */
    public void showPicture(String src, final boolean horizontal, boolean intro, final int width, final int height) {
        this.sourcePath = src;
        this.horizontal = horizontal;

        // Horizontal pictures let the dialog wrap its content; vertical ones use a fixed dimension
        // resource.
        if(this.horizontal ){
            setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        }else{
            setWidth(context.getResources().getDimensionPixelSize(R.dimen.durec_edit_video_intro_outro_select_picture_width));
        }

        updateLayoutVisibility();
        getCurrentDesc().setText(intro ?
                R.string.durec_edit_intro_tips :
                R.string.durec_edit_outro_tips);

        getCurrentLoading().setVisibility(View.VISIBLE);
        // Loading runs off the UI thread. The spinner is then hidden on the UI thread, whether or
        // not a view was found.
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                final CropPartView view = getCurrentPicture();
                if (view != null) {
                    if(horizontal) {
                        view.setSrcPath(sourcePath);
                    }else{
                        view.setSrcPathWithSize(sourcePath, width, height);
                    }
                }

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ProgressBar loading = getCurrentLoading();
                        if (loading != null) {
                            loading.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Exactly one of the two layouts is visible, matching what the getters return.
     */
    private void updateLayoutVisibility() {
        if (horizontal) {
            horizontalLayout.setVisibility(View.VISIBLE);
            verticalLayout.setVisibility(View.GONE);
        } else {
            horizontalLayout.setVisibility(View.GONE);
            verticalLayout.setVisibility(View.VISIBLE);
        }
    }

    private ProgressBar getCurrentLoading() {
        return horizontal ? horizontalLoading : verticalLoading;
    }

    private CropPartView getCurrentPicture() {
        return horizontal ? horizontalPicture : verticalPicture;
    }

    private TextView getCurrentDesc() {
        return horizontal ? horizontalDesc : verticalDesc;
    }

    public void setCallback(OnPartPictureListener callback) {
        this.callback = callback;
    }

    /**
     * Receives the part chosen in the current view when the user confirms.
     */
    public interface OnPartPictureListener {
        void onPictureSelected(Bitmap bitmap);
    }
}
