package com.tordefen.screenrecorder.screen.recorder.main.videos.list.holders;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.storage.RecordFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.VideoAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.CardItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.LocalVideoLoader2.FileItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.repair.VideoRepairManager;
import com.tordefen.screenrecorder.screen.recorder.main.videos.repair.VideoRepairer;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;

/**
 * Row of a broken recording that can be repaired: file name and size, and in batch mode a tick
 * for its selection. Outside batch mode a tap repairs it; the repaired video joins the list and
 * this row goes.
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
        nameView = itemView.findViewById(R.id.durec_repair_video_name);
        sizeView = itemView.findViewById(R.id.durec_repair_video_size);
        selectView = itemView.findViewById(R.id.durec_repair_video_select);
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
            if (!adapter.isInBatchMode()) {
                repair(v.getContext().getApplicationContext(), fileItem);
            }
        }
    }

    private void repair(final Context context, final FileItem item) {
        VideoRepairManager manager = VideoRepairManager.getInstance(context);
        if (manager.hasTask(item.path)) {
            return;
        }
        VideoRepairManager.RepairObserver observer = new VideoRepairManager.RepairObserver() {
            public void onStart() {
                item.status = 1;
            }

            public void onProgress(int progress) {
                if (fileItem == item) {
                    sizeView.setText(progress + "%");
                }
            }

            public void onError(Exception e) {
                done();
                ToastUtils.show(R.string.durec_common_video_fail);
            }

            public void onStop(String path) {
                done();
                RecordFileManager.addVideoRecord(context, path, false, true);
                Intent intent = new Intent("com.tordefen.screenrecorder.screen.recorder.action.DELETE_VIDEO");
                intent.putExtra("key_video_path", item.path);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }

            public void onCancel() {
                done();
            }

            private void done() {
                item.status = 0;
                VideoAdapter.fileItems.remove(this);
                if (fileItem == item) {
                    sizeView.setText(Formatter.formatFileSize(itemView.getContext(), item.size));
                }
            }
        };
        VideoAdapter.fileItems.put(observer, item);
        manager.startRepair(item.path, false, VideoRepairer.Orientation.NONE, observer);
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null && fileItem != null) {
            listener.onItemLongClick(getAdapterPosition(), fileItem);
        }
        return true;
    }
}
