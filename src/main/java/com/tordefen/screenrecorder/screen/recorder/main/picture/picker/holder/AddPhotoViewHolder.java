/*
 * Turns a picker grid cell into a camera entry: it hides the cell's selection badge, shows a
 * centered camera icon in place of a thumbnail, and sends any tap on the cell to the camera
 * listener.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter.PickerRecyclerAdapter;

/**
 * View holder for add image.
 */
public class AddPhotoViewHolder extends RecyclerView.ViewHolder {

    public AddPhotoViewHolder(View itemView, final PickerRecyclerAdapter.OnCameraClickListener listener) {
        super(itemView);
        ImageView photoImg = itemView.findViewById(R.id.iv_photo);
        // 隐藏掉对号checkbox
        ((TextView) itemView.findViewById(R.id.v_selected)).setVisibility(View.GONE);
        photoImg.setScaleType(ImageView.ScaleType.CENTER);
        photoImg.setImageResource(R.drawable.durec_picker_camera);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener may be null, and then taps on the cell do nothing.
                if (listener != null) {
                    listener.onCameraClick();
                }
            }
        });
    }
}
