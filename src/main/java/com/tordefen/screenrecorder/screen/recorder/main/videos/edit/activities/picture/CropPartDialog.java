/*
 * Shows a dialog where the user marks part of an image and, on confirm, passes the cropped bitmap
 * to a registered callback. The caller creates it, calls loadSrcImage, sets a callback and then
 * shows it. loadSrcImage has the crop view read the file on a background thread while a spinner
 * shows, and the spinner is hidden on the UI thread afterwards. Confirm reports the event, hands
 * over cropView.getPartBitmap() when a callback is set, and dismisses. Cancel only dismisses.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.picture;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui.CropPartView;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class CropPartDialog extends CustomDialog {
    private CropPartView cropView;
    private ProgressBar loadingBar;
    private TextView messageView2;
    private String srcPath;
    private CropPartDialog.CropCallback callback;
    private Context context;

    public CropPartDialog(Context context) {
        super(context);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.durec_select_part_picture_dialog_layout, (ViewGroup) null);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bindViews(view);
        setCustomView(view);
        setTitle(R.string.durec_select_part_image);
        setCloseButtonVisible(false);
        setWidth(-2);
        setCanceledOnTouchOutside(true);
        setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TrimReport.reportImageAdjustOk();
                // Without a callback, confirm still reports and dismisses, and getPartBitmap is
                // never called.
                if (callback != null) {
                    callback.onCropped(cropView.getPartBitmap());
                }

                dismiss();
            }
        });
        setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dismiss();
            }
        });
    }

    private void bindViews(View view) {
        cropView = view.findViewById(R.id.durec_part_picture);
        loadingBar = view.findViewById(R.id.durec_part_loading);
        messageView2 = view.findViewById(R.id.durec_part_msg);
    }

    /**
     * Writes into the layout's own message view rather than the base dialog's, so it relies on
     * bindViews having run in the constructor.
     */
    @Override
    public void setMessage(String message) {
        messageView2.setText(message);
    }

    /**
     * The path is stored in srcPath and read from that field by the background task.
     */
    public void loadSrcImage(final String path) {
        srcPath = path;
        loadingBar.setVisibility(View.VISIBLE);
        ThreadUtils.runInBackground(new Runnable() {
            public void run() {
                // setSrcPath runs off the UI thread, so the crop view's loading does not block the
                // UI; only the visibility change goes back to the UI thread.
                cropView.setSrcPath(srcPath);
                ThreadUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        if (loadingBar != null) {
                            loadingBar.setVisibility(View.GONE);
                        }

                    }
                });
            }
        });
    }

    public void setCallback(CropPartDialog.CropCallback callback) {
        this.callback = callback;
    }

    /**
     * addCroppedPicture in PicturePickerView treats a null bitmap here as a failure and shows a
     * toast.
     */
    public interface CropCallback {
        void onCropped(Bitmap bitmap);
    }
}
