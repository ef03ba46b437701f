/*
 * Shows a horizontal strip of choices for one intro or outro slot. The choices are an "add" entry,
 * downloaded templates loaded by URL, and at most one custom picture. Items is the single backing
 * list, with the add entry at index 0 once templates are set and any custom entry inserted at
 * index 1. Selection lives in each item's flag, mirrored in selectedItem, and reaches the listener
 * with a manual flag that is false for programmatic choices. When the template list arrives, a
 * remembered name is selected first. Failing that, a pending custom picture is inserted, and
 * failing that, the entry after the add item is chosen once markReady has been called. Mode 0
 * reports as "intro" and anything else as "outro", and it also picks the picker request code.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPickerBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.template.InOutroTemplate;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class IntroOutroTemplateList extends FrameLayout {
    private static final int TYPE_ADD = 0;
    private static final int TYPE_TEMPLATE = 1;
    private static final int TYPE_CUSTOM = 2;

    private RecyclerView recyclerView;
    private Context context;
    private TemplateAdapter adapter;
    /**
     * Picks each template's image URL at the time templates are added and is passed negated to the
     * picture dialog, so setOrientation must come before setTemplateInfoList.
     */
    private boolean horizontal = true;
    /**
     * Backing list for the adapter; positions here are adapter positions.
     */
    private ArrayList<TemplateItem> items = new ArrayList<TemplateItem>();
    /**
     * Set only by markReady; until then the first entry is never chosen automatically.
     */
    private boolean ready = false;
    private String selectedName;
    private String pendingName;
    private Bitmap pendingBitmap;
    /**
     * Zero means intro and any other value outro, for report labels, the dialog flag and the
     * picker request code.
     */
    private int mode;
    private TemplateItem selectedItem;
    private TemplateSelectListener listener;

    public IntroOutroTemplateList(Context context) {
        this(context, null);
    }

    public IntroOutroTemplateList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntroOutroTemplateList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initRecyclerView();
    }

    private void initRecyclerView() {
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Appends the templates and then puts an add item at index 0; for example, two templates give
     * [add, T1, T2].
     */
    private void addTemplates(List<InOutroTemplate> images) {
        if (null != images) {
            for (InOutroTemplate info : images) {
                TemplateItem item = new TemplateItem();
                item.type = TYPE_TEMPLATE;
                item.url = horizontal ? info.vImageUrl : info.hImageUrl;
                item.name = info.templateName;
                items.add(item);
            }
        }
        TemplateItem addItem = new TemplateItem();
        addItem.type = TYPE_ADD;
        items.add(0, addItem);
    }

    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new TemplateAdapter();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setOrientation(boolean horizontal) {
        this.horizontal = horizontal;
    }

    /**
     * Templates are added on the caller's thread, while the selection and adapter refresh run on
     * the UI thread. Only the first applicable choice is made: a name match, then a pending
     * picture, then automatic selection.
     */
    public void setTemplateInfoList(List<InOutroTemplate> images) {
        addTemplates(images);
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (hasSelectableItems()) {
                    selectByName();
                } else if (hasPendingTemplate()) {
                    insertPendingTemplate();
                } else if (canAutoSelect()) {
                    autoSelectFirst();
                }
                refreshAdapter();
            }
        });
    }

    /**
     * The callback always sends the adjust report, even when the bitmap is null and only an error
     * toast is shown.
     */
    public void showTemplatePicker(final String path, int width, int height) {
        PartPictureDialog dialog = new PartPictureDialog(context);
        dialog.showPicture(path, !horizontal, mode == 0, width, height);
        dialog.setCallback(new PartPictureDialog.OnPartPictureListener() {
            @Override
            public void onPictureSelected(Bitmap bitmap) {
                if (bitmap != null) {
                    clearSelection(true);
                    insertTemplateItem(path, bitmap, true);
                } else {
                    ToastUtils.show(R.string.durec_edit_intro_and_outro_error);
                }
                if (mode == 0) {

                    TrimReport.reportIntroOutroAdjustOk("intro");
                } else {
                    TrimReport.reportIntroOutroAdjustOk("outro");
                }
            }
        });
        dialog.show();
    }

    /**
     * Only one custom entry exists, so a new picture overwrites it in place. Otherwise the entry
     * is inserted at index 1, just after the add item, or at 0 on an empty list; for example,
     * [add, T1] becomes [add, C, T1]. The entry is always flagged selected, and the selected
     * argument is only forwarded to the listener.
     */
    private void insertTemplateItem(String path, Bitmap bitmap, boolean selected) {
        TemplateItem existed = null;
        for (TemplateItem item : items) {
            if (item.type == TYPE_CUSTOM) {
                existed = item;
                break;
            }
        }
        int position = items.size() > 0 ? 1 : 0;
        boolean inserted = existed == null;
        if (existed == null) {
            existed = new TemplateItem();
            items.add(position, existed);
        }
        existed.type = TYPE_CUSTOM;
        existed.selected = true;
        existed.thumbnail = bitmap;
        existed.path = path;

        if (adapter != null) {
            if (inserted) {
                adapter.notifyItemInserted(position);
            } else {
                adapter.notifyItemChanged(items.indexOf(existed));
            }
        }
        selectedItem = existed;

        if (listener != null) {
            listener.onTemplateAdded(path, bitmap, selected);
        }
    }

    /**
     * Does nothing until the adapter exists, so flags set before the first refreshAdapter are
     * kept.
     */
    public void clearSelection(boolean notifyChange) {
        if (items == null || adapter == null) {
            return;
        }
        for (TemplateItem item : items) {
            item.selected = false;
        }
        selectedItem = null;
        if (notifyChange) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The name is remembered, so if templates have not arrived yet, setTemplateInfoList applies it
     * later.
     */
    public void setSelectedName(String selectedName) {
        this.selectedName = selectedName;
        if (hasSelectableItems()) {
            selectByName();
            refreshAdapter();
        }
    }

    private boolean hasSelectableItems() {
        // More than one item means at least one entry besides the add item.
        return (items.size() > 1) && !TextUtils.isEmpty(selectedName);
    }

    /**
     * Marks only the first item whose name matches, without clearing others. Custom entries have
     * no name, so they never match.
     */
    private void selectByName() {
        for (TemplateItem item : items) {
            if (TextUtils.equals(item.name, selectedName)) {
                item.selected = true;
                if (listener != null) {
                    listener.onTemplateSelected(item.name, false);
                }
                selectedItem = item;
                break;
            }
        }
    }

    /**
     * Inserted at once when the list has any item; otherwise setTemplateInfoList tries again,
     * unless a name match takes priority.
     */
    public void setPendingTemplate(String pendingName, Bitmap bitmap) {
        this.pendingName = pendingName;
        this.pendingBitmap = bitmap;
        if (hasPendingTemplate()) {
            insertPendingTemplate();
        }
    }

    private boolean hasPendingTemplate() {
        return items.size() >= 1 && !TextUtils.isEmpty(pendingName) && pendingBitmap != null;
    }

    /**
     * Duplicates are detected by comparing the pending name with each item's path, which is where
     * insertTemplateItem stores it.
     */
    private void insertPendingTemplate() {
        boolean alreadyExists = false;
        for (TemplateItem item : items) {
            if (TextUtils.equals(item.path, pendingName)) {
                alreadyExists = true;
                break;
            }
        }
        if (!alreadyExists) {
            insertTemplateItem(pendingName, pendingBitmap, false);
        }
    }

    /**
     * If templates are already loaded, the first entry is selected now; otherwise
     * setTemplateInfoList does it later.
     */
    public void markReady() {
        ready = true;
        if (canAutoSelect()) {
            autoSelectFirst();
        }
    }

    private boolean canAutoSelect() {
        return (items.size() > 1) && ready;
    }

    /**
     * Index 1 is the entry right after the add item: the custom picture if one was inserted,
     * otherwise the first template.
     */
    private void autoSelectFirst() {
        selectedItem = items.get(1);
        selectedItem.selected = true;
        refreshAdapter();
        if (listener != null) {
            listener.onTemplateSelected(selectedItem.name, false);
        }
    }

    public void setOnSelectedListener(TemplateSelectListener listener) {
        this.listener = listener;
    }


    private class TemplateAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.durec_intro_outro_template_item, parent, false);
            return new TemplateViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((TemplateViewHolder) holder).bind(items.get(position));
        }

        /**
         * Ids are plain positions, so they change whenever items are inserted.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }


    /*package*/ class TemplateViewHolder extends RecyclerView.ViewHolder {
        private TemplateItem item;
        private View pictureContainer;
        private View addIcon;
        private ImageView picture;
        private ImageView selectIcon;

        /*package*/ TemplateViewHolder(View itemView) {
            super(itemView);
            pictureContainer = itemView.findViewById(R.id.recommended_picture_container);
            addIcon = itemView.findViewById(R.id.add_icon);
            picture = itemView.findViewById(R.id.recommended_picture);
            selectIcon = itemView.findViewById(R.id.select_icon);
            pictureContainer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click is ignored while the holder has no adapter position or has not been
                    // bound yet.
                    final int position = getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION || item == null) {
                        return;
                    }
                    if (item.type == TYPE_ADD) {
                        openPicker();
                        if (mode == 0) {
                            TrimReport.reportIntroOutroLocalAdd("intro");
                        } else {
                            TrimReport.reportIntroOutroLocalAdd("outro");
                        }
                    } else {
                        // The item is re-read from the list at the clicked position. Tapping a
                        // selected entry clears it, and tapping any other entry selects it alone.
                        // In both cases the whole list is rebound and selectedItem is synced to
                        // the result.
                        item = items.get(position);
                        if (!item.selected) {
                            selectPosition(position);
                            if (item.type == TYPE_CUSTOM) {
                                if (listener != null) {
                                    listener.onTemplateAdded(item.path, item.thumbnail, true);
                                }
                            } else if (item.type == TYPE_TEMPLATE) {
                                if (listener != null) {
                                    listener.onTemplateSelected(item.name, true);
                                }
                            }
                        } else {
                            deselect();
                            if (listener != null) {
                                listener.onSelectionCleared();
                            }
                        }
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(position);
                        selectedItem = item.selected ? item : null;
                    }
                }
            });
        }

        /**
         * Clears every flag without notifying, because the click handler rebinds everything
         * afterwards.
         */
        private void selectPosition(int position) {
            IntroOutroTemplateList.this.clearSelection(false);
            item.selected = true;
            selectedItem = items.get(position);
        }

        private void deselect() {
            item.selected = false;
            selectedItem = null;
        }

        /*package*/ void bind(TemplateItem item) {
            this.item = item;
            updateVisibility(item.type);
            if (item.type == TYPE_TEMPLATE) {
                Glide.with(getContext()).load(item.url).into(picture);
            } else if (item.type == TYPE_CUSTOM) {
                if (item.thumbnail != null) {
                    picture.setImageBitmap(item.thumbnail);
                }
            }
            selectIcon.setSelected(item.selected);
        }

        private void updateVisibility(int type) {
            addIcon.setVisibility(type == TYPE_ADD ? VISIBLE : GONE);
            picture.setVisibility(type == TYPE_ADD ? GONE : VISIBLE);
            selectIcon.setVisibility(type == TYPE_ADD ? GONE : VISIBLE);
        }

        /**
         * Starts a one-item media picker whose result goes to the hosting Activity, with request
         * code 1000 for intros and 1001 for outros. It requires the view's context to be an
         * Activity.
         */
        private void openPicker() {
            MediaPickerBuilder
                    .create()
                    .setShowCamera(false)
                    .setDataType(2)
                    .setShowGif(false)
                    .setPreviewEnabled(false)
                    .setMaxCount(1)
                    .startForResult((Activity) getContext(), mode == 0 ? 1000 : 1001);
        }
    }

    /**
     * Here manual is true for user taps and false for selections made by code.
     */
    public interface TemplateSelectListener {

        void onTemplateSelected(String name, boolean manual);

        void onTemplateAdded(String path, Bitmap bitmap, boolean manual);

        void onSelectionCleared();
    }

    /**
     * Add items carry only a type; templates use url and name; custom entries use path and
     * thumbnail.
     */
    private static class TemplateItem {
        public int type;
        public Bitmap thumbnail;
        public String path;
        public String url;
        public String name;
        public boolean selected = false;
    }
}
