package com.tordefen.screenrecorder.screen.recorder.ui.expandable.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.screen.recorder.ui.adapter.BinderViewHolder;
import com.tordefen.screenrecorder.screen.recorder.ui.adapter.ExpandableItemBinder;
import com.tordefen.screenrecorder.screen.recorder.ui.adapter.ItemBinder;
import com.tordefen.screenrecorder.screen.recorder.ui.adapter.ItemIndexer;
import com.tordefen.screenrecorder.screen.recorder.ui.expandable.ExpandableItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView adapter over a tree of items: the shown list holds the top items, and an
 * expanded item's children (recursively, where they are expanded too) follow it. Each row is
 * bound by the ItemBinder that createBinder makes for the row's getItemType value.
 */
public abstract class ExpandableAdapter extends RecyclerView.Adapter<BinderViewHolder> {

    public interface ExpandListener {
        void onExpanded(ExpandableItem expandedItem, int position);

        void onCollapsed(ExpandableItem collapsedItem, int position);
    }

    private final List<Object> shown = new ArrayList<>();
    private final ItemIndexer typeIndexer = new ItemIndexer();
    private final List<Object> typeByViewType = new ArrayList<>();
    private ExpandListener expandListener;

    protected ExpandableAdapter(List items) {
        if (items != null) {
            for (Object item : items) {
                addWithExpandedChildren(shown, item);
            }
        }
    }

    public abstract ItemBinder<Object> createBinder(Object itemType);

    public abstract Object getItemType(Object item);

    public void setExpandListener(ExpandListener listener) {
        this.expandListener = listener;
    }

    public Object getItem(int position) {
        return shown.get(position);
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object type = getItemType(shown.get(position));
        int viewType = typeIndexer.getOrAddIndex(type);
        while (typeByViewType.size() <= viewType) {
            typeByViewType.add(null);
        }
        typeByViewType.set(viewType, type);
        return viewType;
    }

    @Override
    public BinderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemBinder<Object> binder = createBinder(typeByViewType.get(viewType));
        if (binder instanceof ExpandableItemBinder) {
            ((ExpandableItemBinder) binder).setListener(new ExpandableItemBinder.ExpandListener() {
                @Override
                public void onExpand(int position) {
                    expand(position);
                }

                @Override
                public void onCollapse(int position) {
                    collapse(position);
                }
            });
        }
        return new BinderViewHolder(parent.getContext(), parent, binder);
    }

    @Override
    public void onBindViewHolder(BinderViewHolder holder, int position) {
        holder.getBinder().bind(shown.get(position), position);
    }

    private void expand(int position) {
        if (position < 0 || position >= shown.size() || !(shown.get(position) instanceof ExpandableItem)) {
            return;
        }
        ExpandableItem item = (ExpandableItem) shown.get(position);
        if (item.isExpanded()) {
            return;
        }
        item.setExpanded(true);
        List<Object> rows = new ArrayList<>();
        addChildren(rows, item);
        shown.addAll(position + 1, rows);
        notifyItemChanged(position);
        notifyItemRangeInserted(position + 1, rows.size());
        if (expandListener != null) {
            expandListener.onExpanded(item, position);
        }
    }

    private void collapse(int position) {
        if (position < 0 || position >= shown.size() || !(shown.get(position) instanceof ExpandableItem)) {
            return;
        }
        ExpandableItem item = (ExpandableItem) shown.get(position);
        if (!item.isExpanded()) {
            return;
        }
        item.setExpanded(false);
        int count = 0;
        int level = item.getLevel();
        // Rows right below that are deeper than the item are its shown descendants.
        for (int i = position + 1; i < shown.size(); i++) {
            Object next = shown.get(i);
            if (next instanceof ExpandableItem && ((ExpandableItem) next).getLevel() <= level) {
                break;
            }
            count++;
        }
        for (int i = 0; i < count; i++) {
            shown.remove(position + 1);
        }
        notifyItemChanged(position);
        notifyItemRangeRemoved(position + 1, count);
        if (expandListener != null) {
            expandListener.onCollapsed(item, position);
        }
    }

    private static void addWithExpandedChildren(List<Object> out, Object item) {
        out.add(item);
        if (item instanceof ExpandableItem && ((ExpandableItem) item).isExpanded()) {
            addChildren(out, (ExpandableItem) item);
        }
    }

    private static void addChildren(List<Object> out, ExpandableItem item) {
        List<?> children = item.getChildren();
        if (children != null) {
            for (Object child : children) {
                addWithExpandedChildren(out, child);
            }
        }
    }
}
