package com.tordefen.screenrecorder.screen.recorder.main.videos.list.holders;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.VideoAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.CardItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.LocalVideoLoader.LocalVideoInfo;
import com.tordefen.screenrecorder.screen.recorder.utils.TimeUtil;

/**
 * Row of one local video: thumbnail, name, length, size and a menu button. In batch mode the
 * tick shows whether the video is selected. The first repaired video shown points out its mark
 * through the guidance callback.
 */
public class LocalVideoHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    private static boolean guidanceShown;

    private final Context context;
    private final VideoAdapter adapter;
    private VideoAdapter.VideoItemListener listener;
    private final ImageView thumbView;
    private final TextView nameView;
    private final TextView durationView;
    private final TextView sizeView;
    private final View menuButton;
    private final ImageView selectView;
    private final View repairedMark;
    private LocalVideoInfo videoInfo;

    public LocalVideoHolder(View itemView, VideoAdapter adapter) {
        super(itemView);
        this.context = itemView.getContext();
        this.adapter = adapter;
        thumbView = itemView.findViewById(R.id.durec_local_video_thumb);
        nameView = itemView.findViewById(R.id.durec_local_video_name);
        durationView = itemView.findViewById(R.id.durec_local_video_duration);
        sizeView = itemView.findViewById(R.id.durec_local_video_size);
        menuButton = itemView.findViewById(R.id.durec_local_video_menu);
        selectView = itemView.findViewById(R.id.durec_local_video_select);
        repairedMark = itemView.findViewById(R.id.durec_local_video_repaired);
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        menuButton.setOnClickListener(this);
    }

    public void setListener(VideoAdapter.VideoItemListener listener) {
        this.listener = listener;
    }

    public void bind(CardItem item, int position) {
        videoInfo = (LocalVideoInfo) item.getData();
        videoInfo.position = position;
        Glide.with(context).load(videoInfo.filePath).into(thumbView);
        nameView.setText(videoInfo.displayName != null ? videoInfo.displayName : videoInfo.title);
        durationView.setText(TimeUtil.formatDuration(videoInfo.duration));
        sizeView.setText(Formatter.formatFileSize(context, videoInfo.size));
        boolean batch = adapter.isInBatchMode();
        menuButton.setVisibility(batch ? View.GONE : View.VISIBLE);
        selectView.setVisibility(batch ? View.VISIBLE : View.GONE);
        selectView.setSelected(videoInfo.isChecked);
        repairedMark.setVisibility(videoInfo.isRepaired ? View.VISIBLE : View.GONE);
        if (videoInfo.isRepaired && !guidanceShown && listener != null) {
            guidanceShown = true;
            repairedMark.post(new Runnable() {
                @Override
                public void run() {
                    int[] mark = new int[2];
                    int[] row = new int[2];
                    repairedMark.getLocationOnScreen(mark);
                    itemView.getLocationOnScreen(row);
                    listener.onGuidance(new Point(mark[0] + repairedMark.getWidth() / 2, mark[1] + repairedMark.getHeight()),
                            new Point(row[0], row[1] + itemView.getHeight()));
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (listener == null || videoInfo == null) {
            return;
        }
        if (v == menuButton) {
            listener.onMenuClick(v, videoInfo);
        } else {
            listener.onItemClick(getAdapterPosition(), videoInfo);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null && videoInfo != null) {
            listener.onItemLongClick(getAdapterPosition(), videoInfo);
        }
        return true;
    }
}
