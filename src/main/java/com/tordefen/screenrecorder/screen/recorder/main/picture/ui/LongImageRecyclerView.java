/*
 * Shows a vertical list of pictures where each entry stacks a main item view over an optional
 * middle view, and caller-supplied renderers create and fill both. A setup call installs a linear
 * layout manager and an adapter, since the public setters do nothing. When an entry is bound, the
 * adapter gives both holders their position and calls each renderer's bindItem. It then posts a
 * margin change that pulls the next entry up over half the middle view. The middle view stays
 * hidden, though still sized, under the last entry.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.editor.R;

import java.util.List;

/**
 * Callers must use setUp() or bind() instead of the standard setters, because those setters are
 * overridden to drop their argument.
 */
public class LongImageRecyclerView extends RecyclerView {

    public LongImageRecyclerView(Context context) {
        this(context, null);
    }

    public LongImageRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LongImageRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Only the super calls in setUp() reach RecyclerView, so a layout manager or adapter passed
     * here is never installed.
     */
    @Override
    @Deprecated
    public void setLayoutManager(LayoutManager layout) {
        // ignored; the layout manager is set in setUp()
    }

    @Override
    @Deprecated
    public void setAdapter(Adapter adapter) {
        // ignored; the adapter is set in setUp()
    }

    /**
     * The layout manager and adapter are created fresh on each call, replacing any earlier ones,
     * and the adapter is returned so the caller can notify it of changes.
     */
    public LongImageAdapter setUp(ItemRenderer mainRenderer, ItemRenderer middleRenderer, List<?> data) {
        super.setLayoutManager(new LinearLayoutManager(getContext()));
        LongImageAdapter adapter = new LongImageAdapter(mainRenderer, middleRenderer);
        super.setAdapter(adapter);
        // With no item animator, changes to items are applied without animation.
        setItemAnimator(null);
        return adapter;
    }

    /**
     * Sets up the pictures of a stitch with a movable seam under each; start() shows them.
     */
    public StitchController bind(ItemRenderer mainRenderer, StitchController.Listener listener, List<?> data) {
        // Converts 30 density-independent pixels to pixels, truncating, so density 3.0 gives 90
        // and density 1.5 gives 45.
        int seamHeight = (int) (30 * getResources().getDisplayMetrics().density);
        return new StitchController(this, mainRenderer, listener, data, seamHeight);
    }

    /**
     * Creates and renders the item views
     */
    public static abstract class ItemRenderer<H extends ItemHolder> {

        /**
         * Create view item holder
         */
        public abstract H createItem(ViewGroup parent, int viewType);


        /**
         * Called on onBindViewHolder(), used to render item with its view item holder
         */
        public abstract void bindItem(H holder, int position);

        public abstract int getCount();
    }

    /**
     * The adapter sets the position before each bindItem call, so renderers can read it while
     * binding.
     */
    public static class ItemHolder {
        public final View itemView;
        private int position;

        public ItemHolder(View itemView) {
            if (itemView == null) throw new NullPointerException("View can not be null!");
            this.itemView = itemView;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }


    /**
     * The item count comes only from the main renderer, so the middle renderer is asked to bind
     * the same positions.
     */
    public class LongImageAdapter extends Adapter {
        private ItemRenderer mainRenderer;
        private ItemRenderer middleRenderer;

        LongImageAdapter(ItemRenderer mainRenderer, ItemRenderer middleRenderer) {
            this.mainRenderer = mainRenderer;
            this.middleRenderer = middleRenderer;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createEntryHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindEntryHolder((EntryViewHolder) holder, position);
        }

        /**
         * Every entry uses one inflated shell, and the renderers' views go into its item and
         * middle containers. When there is no middle renderer, the middle container stays empty
         * and middleHolder stays null.
         */
        public EntryViewHolder createEntryHolder(ViewGroup parent, int viewType) {
            View entryItemView = LayoutInflater.from(
                    parent.getContext()).inflate(R.layout.durec_longimage_entry_item,
                    parent, false);
            EntryViewHolder entryViewHolder = new EntryViewHolder(entryItemView);
            ViewGroup entryItemContainer = entryItemView.findViewById(R.id.longimage_entry_container);
            ViewGroup itemContainer = entryItemView.findViewById(R.id.longimage_entry_item_container);
            ViewGroup middleContainer = entryItemView.findViewById(R.id.longimage_entry_middle_container);
            View emptySpace = entryItemView.findViewById(R.id.longimage_entry_empty_space);

            entryViewHolder.entryContainer = entryItemContainer;
            entryViewHolder.itemContainer = itemContainer;
            entryViewHolder.middleContainer = middleContainer;
            entryViewHolder.emptySpace = emptySpace;

            // A null holder fails here at creation, not later as an unexplained crash during
            // binding.
            ItemHolder itemHolder = mainRenderer.createItem(parent, viewType);
            if (itemHolder == null) {
                throw new NullPointerException("itemViewHolder is null");
            }
            entryViewHolder.itemHolder = itemHolder;
            itemContainer.addView(itemHolder.itemView);

            if (middleRenderer != null) {
                ItemHolder middleHolder = middleRenderer.createItem(parent, viewType);
                if (middleHolder == null) {
                    throw new NullPointerException("middleHolder is null");
                }
                entryViewHolder.middleHolder = middleHolder;
                middleContainer.addView(middleHolder.itemView);
            }
            return entryViewHolder;
        }

        public void bindEntryHolder(final EntryViewHolder holder, int position) {
            holder.itemHolder.setPosition(position);
            mainRenderer.bindItem(holder.itemHolder, position);

            if (middleRenderer != null) {
                holder.middleHolder.setPosition(position);
                middleRenderer.bindItem(holder.middleHolder, position);

                // INVISIBLE hides the middle view under the last entry but keeps its space, so the
                // margin maths below still sees its full height.
                if (position == mainRenderer.getCount() - 1) {
                    holder.middleHolder.itemView.setVisibility(View.INVISIBLE);
                } else {
                    holder.middleHolder.itemView.setVisibility(View.VISIBLE);
                }
            }

            // Posting delays reading the height until after the current layout pass. Read during
            // binding, a freshly inflated container would report zero height.
            LongImageRecyclerView.this.post(new Runnable() {
                @Override
                public void run() {
                    adjustMargins(holder);
                }
            });
        }

        /**
         * Uses half the middle container's height twice: once as a negative bottom margin and once
         * as the height of the empty space. For a middle height of 40 px, the margin becomes -20
         * and the empty space becomes 20.
         */
        private void adjustMargins(EntryViewHolder holder) {
            int middleHeight = holder.middleContainer.getHeight();

            MarginLayoutParams marginLayoutParams = (MarginLayoutParams) holder.entryContainer.getLayoutParams();
            // A negative bottom margin lets the next entry start 20 px higher in the example
            // above, overlapping half of this entry's middle view.
            marginLayoutParams.bottomMargin = -middleHeight / 2;
            holder.entryContainer.setLayoutParams(marginLayoutParams);

            ViewGroup.LayoutParams lp = holder.emptySpace.getLayoutParams();
            lp.height = middleHeight / 2;
            holder.emptySpace.setLayoutParams(lp);
        }

        @Override
        public int getItemCount() {
            return mainRenderer.getCount();
        }
    }

    /**
     * The adapter fills these fields in createEntryHolder right after construction, so they are
     * null only in that short span.
     */
    public class EntryViewHolder extends ViewHolder {
        public ItemHolder itemHolder;
        public ItemHolder middleHolder;
        /**
         * Contains both item and middle container
         */
        public ViewGroup entryContainer;
        public ViewGroup itemContainer;
        public ViewGroup middleContainer;
        public View emptySpace;

        public EntryViewHolder(View itemView) {
            super(itemView);
        }
    }
}
