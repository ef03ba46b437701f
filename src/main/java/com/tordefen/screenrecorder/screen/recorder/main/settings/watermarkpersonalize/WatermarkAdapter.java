/*
 * Shows a list of watermark items in a RecyclerView, one row per item. getItemViewType maps each
 * item's class to an integer, the factories map keyed by that same integer inflates the matching
 * row layout and holder, and bind fills the row and wires its delete and edit buttons to the
 * adapter's listener. The numbers in getItemViewType and registerFactories must stay in step,
 * because each holder's bind is reached through a raw type and casts the item to its own class.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.ImageItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.TextItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.WatermarkItem;

import java.io.File;
import java.util.List;
import java.util.Objects;

class WatermarkAdapter extends RecyclerView.Adapter<WatermarkAdapter.BaseViewHolder> {

    /**
     * Kept by reference, not copied, so the adapter shows whatever this list holds at bind time.
     */
    private final List<WatermarkItem> items;
    private SparseArray<ViewHolderFactory> factories = new SparseArray<>();
    private WatermarkItemListener listener;


    public WatermarkAdapter(List<WatermarkItem> items) {
        Objects.requireNonNull(items);
        this.items = items;
        registerFactories();
    }

    /**
     * Keys 0 and 1 must match the values returned by getItemViewType; an unregistered key makes
     * factories.get return null and createItemViewHolder throw.
     */
    private void registerFactories() {
        factories.put(0, new TextWatermarkFactory());
        factories.put(1, new ImageWatermarkFactory());
    }

    @Override
    public WatermarkAdapter.BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(WatermarkAdapter.BaseViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }

    public BaseViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        return factories.get(viewType).createViewHolder(parent);
    }

    /**
     * The holder is a raw BaseViewHolder, so the item is passed unchecked; it only fits because
     * RecyclerView created this holder for the same view type the item produced.
     */
    public void bindItemViewHolder(BaseViewHolder holder, int position) {
        // The listener is captured when the row is bound, so a later setListener call reaches
        // existing rows only after they are bound again.
        holder.bind(items.get(position), listener);
    }

    @Override
    public int getItemViewType(int position) {
        WatermarkItem item = items.get(position);
        int type;
        if (item instanceof TextItemInfo) {
            type = 0;
        } else if (item instanceof ImageItemInfo) {
            type = 1;
        } else {
            throw new RuntimeException("no this type");
        }
        return type;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(WatermarkItemListener listener) {
        this.listener = listener;
    }


    interface ViewHolderFactory {

        BaseViewHolder createViewHolder(ViewGroup parent);
    }

    interface WatermarkItemListener {

        void onEditClicked(WatermarkItem item);

        void onDeleteClicked(WatermarkItem item);
    }

    public static abstract class BaseViewHolder<T extends WatermarkItem> extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        /**
         * Both row layouts must contain views with the delete and edit ids, or findViewById
         * returns null and this throws. A null listener is allowed and is checked when the button
         * is clicked, not when the row is bound.
         */
        public void bind(final T item, final WatermarkAdapter.WatermarkItemListener listener) {
            itemView.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onDeleteClicked(item);
                    }
                }
            });
            itemView.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onEditClicked(item);
                    }
                }
            });
        }
    }


    class TextViewHolder extends BaseViewHolder<TextItemInfo> {

        private final TextView textView;

        public TextViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.text);
        }

        @Override
        public void bind(TextItemInfo item, WatermarkAdapter.WatermarkItemListener listener) {
            super.bind(item, listener);
            textView.setText(item.text);
        }
    }


    class ImageViewHolder extends BaseViewHolder<ImageItemInfo> {

        private final ImageView thumbView;
        private final TextView nameView;

        public ImageViewHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.thumb);
            nameView = itemView.findViewById(R.id.name);
        }

        @Override
        public void bind(ImageItemInfo item, WatermarkAdapter.WatermarkItemListener listener) {
            super.bind(item, listener);
            // Only the last path segment is shown, so "/sdcard/a/logo.png" appears as "logo.png",
            // while the thumbnail is loaded from the full path.
            File file = new File(item.imagePath);
            ImageLoader.with(thumbView).load(item.imagePath).into(thumbView);
            nameView.setText(file.getName());
        }
    }


    class ImageWatermarkFactory implements ViewHolderFactory {

        @Override
        public BaseViewHolder createViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.durec_item_personalize_image_watermark, parent, false);
            return new ImageViewHolder(view);
        }
    }


    class TextWatermarkFactory implements ViewHolderFactory {

        @Override
        public BaseViewHolder createViewHolder(ViewGroup parent) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.durec_item_personalize_text_watermark, parent, false);
            return new TextViewHolder(view);
        }
    }
}
