/*
 * Supplies the rows of a folder list to a ListView or other AdapterView, one row per MediaFolder
 * with a cover image, a text label and an item count. getView reuses recycled rows through a view
 * holder kept in each row's tag. bind fills a row only while the adapter's context is still
 * usable. The three resource ids given at construction choose the count text and the cover
 * placeholder.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.R;
import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaFolder;

import java.util.ArrayList;
import java.util.List;

public class DirectoryAdapter extends BaseAdapter {
    /**
     * String resource formatted with the count when a folder holds more than one item.
     */
    private int pluralCountResId;
    private int placeholderResId;
    private List<MediaFolder> directories = new ArrayList();
    private Context context;
    /**
     * String resource formatted with the count for zero or one item.
     */
    private int singleCountResId;

    /**
     * Keeps the caller's list itself, so later changes to it appear after notifyDataSetChanged.
     */
    public DirectoryAdapter(Context context, List<MediaFolder> directories, int singleCountResId, int pluralCountResId, int placeholderResId) {
        this.directories = directories;
        this.context = context;
        this.singleCountResId = singleCountResId;
        this.pluralCountResId = pluralCountResId;
        this.placeholderResId = placeholderResId;
    }

    @Override
    public int getCount() {
        return this.directories.size();
    }

    public MediaFolder getDirectory(int index) {
        return this.directories.get(index);
    }

    @Override
    public Object getItem(int position) {
        return getDirectory(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from the folder's hashCode, so two folders with equal hash codes share an
        // id.
        return (long) this.directories.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DirectoryViewHolder directoryViewHolder;
        // A recycled row already carries its holder in its tag; only a fresh row is inflated and
        // tagged.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_picker_directory_item, parent, false);
            directoryViewHolder = new DirectoryViewHolder(convertView);
            convertView.setTag(directoryViewHolder);
        } else {
            directoryViewHolder = (DirectoryViewHolder) convertView.getTag();
        }
        directoryViewHolder.bind(this.directories.get(position));
        return convertView;
    }

    private class DirectoryViewHolder {
        public ImageView coverView;
        public TextView nameView;
        public TextView countView;

        public DirectoryViewHolder(View view) {
            this.coverView = view.findViewById(com.tordefen.screenrecorder.editor.R.id.iv_dir_cover);
            this.nameView = view.findViewById(com.tordefen.screenrecorder.editor.R.id.tv_dir_name);
            this.countView = view.findViewById(com.tordefen.screenrecorder.editor.R.id.tv_dir_count);
        }

        /**
         * A context that is not an Activity counts as alive; an Activity counts only while it is
         * neither finishing nor destroyed.
         */
        private boolean isContextAlive(Context context) {
            if (context == null) {
                return false;
            }
            if (!(context instanceof Activity)) {
                return true;
            }
            Activity activity = (Activity) context;
            if (activity.isFinishing() || activity.isDestroyed()) {
                return false;
            }
            return true;
        }

        public void bind(MediaFolder data) {
            // When the context is gone nothing is set, so a recycled row keeps whatever it showed
            // last.
            if (isContextAlive(DirectoryAdapter.this.context)) {
                int count;
                ImageLoader.with(DirectoryAdapter.this.context).load(data.getPath()).placeholder(DirectoryAdapter.this.placeholderResId).thumbnail(0.1f).into(this.coverView);
                this.nameView.setText(data.getCover());
                // A folder whose item list is null is shown with a count of zero.
                if (data.getItems() != null) {
                    count = data.getItems().size();
                } else {
                    count = 0;
                }
                // Zero and one both use the single resource; for example, 3 items formats the
                // plural resource with 3.
                if (count <= 1) {
                    this.countView.setText(this.countView.getContext().getString(DirectoryAdapter.this.singleCountResId, new Object[]{Integer.valueOf(count)}));
                } else {
                    this.countView.setText(this.countView.getContext().getString(DirectoryAdapter.this.pluralCountResId, new Object[]{Integer.valueOf(count)}));
                }
            }
        }
    }
}
