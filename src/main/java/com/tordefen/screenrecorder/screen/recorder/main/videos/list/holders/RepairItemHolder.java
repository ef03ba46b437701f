package com.tordefen.screenrecorder.screen.recorder.main.videos.list.holders;

import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.VideoAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.CardItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.LocalVideoLoader2.FileItem;

/**
 * Row of a broken recording that can be repaired: file name and size, and in batch mode a tick
 * for its selection.
 */
public class RepairItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private final VideoAdapter adapter;
    private VideoAdapter.FileItemListener listener;
    private final TextView nameView;
    private final TextView sizeView;
    private final ImageView selectView;
    private FileItem fileItem;

    public RepairItemHolder(View itemView, VideoAdapter adapter) {
        super(itemView);
        this.adapter = adapter;
        nameView = (TextView) itemView.findViewById(R.id.durec_repair_video_name);
        sizeView = (TextView) itemView.findViewById(R.id.durec_repair_video_size);
        selectView = (ImageView) itemView.findViewById(R.id.durec_repair_video_select);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
    }

    public void setListener(VideoAdapter.FileItemListener listener) {
        this.listener = listener;
    }

    public void bind(CardItem item, int position) {
        fileItem = (FileItem) item.getData();
        nameView.setText(fileItem.name);
        sizeView.setText(Formatter.formatFileSize(itemView.getContext(), fileItem.size));
        selectView.setVisibility(adapter.isInBatchMode() ? View.VISIBLE : View.GONE);
        selectView.setSelected(fileItem.selected);
    }

    @Override
    public void onClick(View v) {
        if (listener != null && fileItem != null) {
            listener.onItemClick(getAdapterPosition(), fileItem);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null && fileItem != null) {
            listener.onItemLongClick(getAdapterPosition(), fileItem);
        }
        return true;
    }
}
