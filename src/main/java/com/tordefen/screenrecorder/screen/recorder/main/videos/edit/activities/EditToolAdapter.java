/*
 * Shows the edit tools as RecyclerView rows, one per map, whose "id", "icon" and "title" entries
 * give each row's tag, image resource and text resource. Binding stores the id as the row view's
 * tag and makes the holder the row's click listener, so a tap reports that id, the holder's
 * adapter position and the row view to the OnToolClickListener passed in at construction.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

import java.util.List;
import java.util.Map;

public class EditToolAdapter extends RecyclerView.Adapter<EditToolAdapter.EditToolViewHolder> {

    private final List<Map<String, Object>> items;

    private OnToolClickListener listener;

    public interface OnToolClickListener {
        void onToolClick(int id, int position, View itemView);
    }

    EditToolAdapter(List<Map<String, Object>> items, OnToolClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    @Override
    public EditToolViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(EditToolViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    public EditToolViewHolder createHolder(ViewGroup parent, int viewType) {
        return new EditToolViewHolder(
                LayoutInflater.from(parent.getContext()).
                        inflate(R.layout.durec_video_edit_tab_item, parent, false));
    }

    public void bindHolder(EditToolViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list is shown as an empty list.
        return items != null ? items.size() : 0;
    }

    class EditToolViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView icon;
        TextView title;

        EditToolViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
        }

        void bind(Map<String, Object> item) {
            itemView.setTag(item.get("id"));
            // The "icon" and "title" entries must be Integer resource ids; the casts throw if an
            // entry holds another type, and unboxing throws if the key is absent.
            icon.setImageResource((int) item.get("icon"));
            title.setText((int) item.get("title"));
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // The id is read back from the tag that bind set, so it belongs to whichever item
                // is bound to this recycled row; getAdapterPosition can return
                // RecyclerView.NO_POSITION while an update is pending.
                listener.onToolClick((int) v.getTag(), getAdapterPosition(), itemView);
            }
        }
    }
}
