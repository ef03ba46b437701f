/*
 * Shows a horizontal strip of background pictures with a centred spinner on top, filled from one
 * of two sources chosen by setMode. In RECOMMENDED mode it lists the built-in style drawables,
 * headed by a blurred frame taken from the middle of a video. In LOCAL mode it lists up to ten
 * .jpg files from the background folders, newest first, after an entry that opens the media
 * picker. addVideoFrame builds the list after setMode: it works in the background and updates the
 * adapter on the UI thread. Taps, crops and clearSelection update the items' selected flags and
 * selectedPicture, and taps and crops also tell the listener.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.picture;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPickerBuilder;
import com.tordefen.screenrecorder.screen.recorder.main.storage.StoragePaths;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.BitmapUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class PicturePickerView extends FrameLayout {
    /**
     * Backing list for the adapter; it is changed on the UI thread and each change is followed by
     * an adapter notification.
     */
    private ArrayList<PictureItem> pictures = new ArrayList<>();
    private RecyclerView recyclerView;
    private PictureAdapter adapter;
    private ProgressBar progressBar;
    /**
     * Ten drawables, each listed as one type 2 item in this order in RECOMMENDED mode.
     */
    private int[] recommendedStyles = {R.drawable.durec_video_edit_bg_picture_1,
            R.drawable.durec_video_edit_bg_picture_2,
            R.drawable.durec_video_edit_bg_picture_3,
            R.drawable.durec_video_edit_bg_picture_4,
            R.drawable.durec_video_edit_bg_picture_5,
            R.drawable.durec_video_edit_bg_picture_6,
            R.drawable.durec_video_edit_bg_picture_7,
            R.drawable.durec_video_edit_bg_picture_8,
            R.drawable.durec_video_edit_bg_picture_9,
            R.drawable.durec_video_edit_bg_picture_10};
    /**
     * Returned by getSelectPicture; it can be the caller's object passed to addVideoFrame rather
     * than an item held in pictures.
     */
    private PicturePickerView.PictureItem selectedPicture;
    /**
     * Chooses which source refreshPictures and addVideoFrame use.
     */
    private PicturePickerView.PickerMode mode;
    private PicturePickerView.OnPictureSelectedListener listener;
    private Context context;

    /**
     * The other two constructors chain here, so setupViews runs once per instance.
     */
    public PicturePickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupViews();
    }

    public PicturePickerView(Context context) {
        this(context, (AttributeSet) null);
    }

    public PicturePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The RecyclerView is added before the 20dp spinner, so the spinner is drawn above the list,
     * centred in the frame.
     */
    private void setupViews() {
        recyclerView = new RecyclerView(context);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(View.GONE);
        addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LayoutParams progressBarParams = new LayoutParams(dpToPx(20), dpToPx(20));
        progressBarParams.gravity = Gravity.CENTER;
        addView(progressBar, progressBarParams);
    }

    /**
     * Runs on the UI thread from addVideoFrame. A matching item is marked selected, but
     * selectedPicture gets the passed-in object, not the rebuilt item. With no match,
     * selectedPicture is left as it was. With mode still null the list ends up empty.
     */
    private void refreshPictures(PicturePickerView.PictureItem selectPicture) {
        pictures.clear();
        if (mode == PicturePickerView.PickerMode.RECOMMENDED) {
            int[] styles = recommendedStyles;
            int styleCount = styles.length;
            for (int styleIndex = 0; styleIndex < styleCount; ++styleIndex) {
                int styleId = styles[styleIndex];
                PicturePickerView.PictureItem item = new PicturePickerView.PictureItem();
                item.type = 2;
                item.styleId = styleId;
                // Matches on type 2 and the same drawable id, so a selection made before a rebuild
                // is marked again.
                if (selectPicture != null && selectPicture.type == 2 && selectPicture.styleId == styleId) {
                    item.selected = true;
                    selectedPicture = selectPicture;
                }
                pictures.add(item);
            }
        } else if (mode == PicturePickerView.PickerMode.LOCAL) {
            // Empty folder names are skipped, and each folder is created if absent before it is
            // listed; a null from listFiles simply yields no items.
            String[] backgroundPictureDirs = StoragePaths.BackgroundPictureDirs.getBackgroundPictureDirs();
            ArrayList<PicturePickerView.PictureItem> bgItems = new ArrayList<>();
            String[] folders = backgroundPictureDirs;
            int folderCount = backgroundPictureDirs.length;
            for (int folderIndex = 0; folderIndex < folderCount; ++folderIndex) {
                String folder = folders[folderIndex];
                if (!TextUtils.isEmpty(folder)) {
                    FileHelper.ensureDirectory(folder);
                    File dir = new File(folder);
                    File[] files = dir.listFiles();
                    if (files != null && files.length > 0) {
                        File[] dirFiles = files;
                        int fileCount = files.length;
                        for (int fileIndex = 0; fileIndex < fileCount; ++fileIndex) {
                            File file = dirFiles[fileIndex];
                            String absolutePath = file.getAbsolutePath();
                            // endsWith is case-sensitive, so only regular files ending in
                            // lower-case .jpg are taken; .JPG or .png files are ignored.
                            if (file.isFile() && absolutePath.endsWith(".jpg")) {
                                PicturePickerView.PictureItem item = new PicturePickerView.PictureItem();
                                item.type = 3;
                                item.path = absolutePath;
                                item.lastModified = new File(absolutePath).lastModified();
                                // Local items match by path, so a file chosen earlier is marked
                                // again after the rebuild.
                                if (selectPicture != null && selectPicture.type == 3 && TextUtils.equals(selectPicture.path, item.path)) {
                                    item.selected = true;
                                    selectedPicture = selectPicture;
                                }
                                bgItems.add(item);
                            }
                        }
                    }
                }
            }
            // newest first
            Collections.sort(bgItems, new Comparator<PictureItem>() {
                public int compareItems(PictureItem first, PictureItem second) {
                    // The long difference is clamped to -1..1 instead of being cast directly,
                    // which could overflow int. For example, first modified at 5000 and second at
                    // 2000 gives 2000 - 5000 = -3000, clamped to -1, so the newer first sorts
                    // ahead. Items of type 0 compare as 1, but every item sorted here has type 3.
                    return first.type != 0 && second.type != 0 ? (int) Math.max(Math.min(second.lastModified - first.lastModified, 1L), -1L) : 1;
                }

                @Override
                public int compare(PictureItem o1, PictureItem o2) {
                    return compareItems(o1, o2);
                }
            });
            // keep at most 10 local pictures
            int i = 0;
            int j = 0;
            while (i < bgItems.size() && j < 10) {
                PictureItem item = bgItems.get(i);
                pictures.add(item);
                ++j;
                ++i;
            }
            bgItems.clear();
            // leading "add picture" entry
            PictureItem backgroundItem = new PictureItem();
            backgroundItem.type = 0;
            // Inserted after the trim, so a LOCAL list holds at most 11 items: 14 jpg files give
            // the 10 newest plus this entry.
            pictures.add(0, backgroundItem);
        }
    }

    /**
     * The adapter is created on the first refresh only, and later calls redraw every row. Until
     * addVideoFrame has finished once, adapter is null, so clearSelection does nothing and
     * addCroppedPicture skips its notifications.
     */
    private void refreshAdapter() {
        if (adapter == null) {
            adapter = new PicturePickerView.PictureAdapter();
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Takes effect at the next addVideoFrame; the current list is not rebuilt here.
     */
    public void setMode(PicturePickerView.PickerMode mode) {
        this.mode = mode;
    }

    /**
     * Shows the spinner and extracts the frame in the background. It then rebuilds the list and
     * hands it to the adapter on the UI thread. duration is halved downstream, so the frame comes
     * from the middle of the video.
     */
    public void addVideoFrame(String path, long duration, PicturePickerView.PictureItem selectItem) {
        progressBar.setVisibility(View.VISIBLE);
        ThreadUtils.runInBackground(new Runnable() {
            public void run() {
                // A frame is only extracted in RECOMMENDED mode; in LOCAL mode bitmap stays null
                // and no frame item is added.
                final Bitmap bitmap = mode == PicturePickerView.PickerMode.RECOMMENDED
                        ? extractBlurredFrame(path, duration) : null;

                ThreadUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        // The list is rebuilt from scratch, so cropped items added earlier by
                        // addCroppedPicture are dropped.
                        refreshPictures(selectItem);
                        if (mode == PicturePickerView.PickerMode.RECOMMENDED && bitmap != null) {
                            PicturePickerView.PictureItem item = new PicturePickerView.PictureItem();
                            item.type = 1;
                            item.bitmap = bitmap;
                            // Any selection of type 1 matches, since frame items carry no path or
                            // id to compare.
                            if (selectItem != null && selectItem.type == 1) {
                                item.selected = true;
                                selectedPicture = selectItem;
                            }

                            // Placed ahead of the ten styles, giving eleven items with the frame
                            // first.
                            pictures.add(0, item);
                        }
                        progressBar.setVisibility(View.GONE);
                        refreshAdapter();
                    }
                });
            }
        });
    }

    /**
     * Can be null after clearSelection or a deselecting tap.
     */
    public PicturePickerView.PictureItem getSelectPicture() {
        return selectedPicture;
    }

    /**
     * Opens the crop dialog for path. A non-null result is inserted as the only selected item and
     * reported to the listener; a null result shows a failure toast instead.
     */
    public void addCroppedPicture(String path) {
        CropPartDialog cropDialog = new CropPartDialog(context);
        cropDialog.loadSrcImage(path);
        cropDialog.setCallback(new CropPartDialog.CropCallback() {
            public void onCropped(Bitmap bm) {
                int position;
                if (bm != null) {
                    // Unsets every flag first so the new item is the only one selected.
                    clearSelection(true);
                    PicturePickerView.PictureItem item = new PicturePickerView.PictureItem();
                    item.type = 4;
                    item.selected = true;
                    item.bitmap = bm;
                    // Index 1 keeps the leading item, the add entry or the frame, in front; an
                    // empty list takes the crop at 0.
                    position = pictures.size() > 0 ? 1 : 0;
                    // With more than ten items the last one is dropped first. For example, 11
                    // items lose index 10, the removal is notified at the new size 10, and the
                    // crop then goes in at 1, bringing the count back to 11.
                    if (pictures.size() > 10) {
                        pictures.remove(pictures.size() - 1);
                        if (adapter != null) {
                            adapter.notifyItemRemoved(pictures.size());
                        }
                    }

                    pictures.add(position, item);
                    if (adapter != null) {
                        adapter.notifyItemInserted(position);
                    }
                    selectedPicture = item;
                    if (listener != null) {
                        listener.onPictureSelected(PicturePickerView.this, item);
                    }
                } else {
                    ToastUtils.show(com.tordefen.screenrecorder.editor.R.string.durec_fail_add_background_image);
                }
            }
        });
        cropDialog.show();
    }

    /**
     * Does nothing until the adapter exists. Passing false skips the redraw for a caller that
     * redraws itself, as the tap handler does.
     */
    public void clearSelection(boolean refresh) {
        if (pictures != null && adapter != null) {
            Iterator pictureIterator = pictures.iterator();
            while (pictureIterator.hasNext()) {
                ((PictureItem) pictureIterator.next()).selected = false;
            }
            selectedPicture = null;
            if (refresh) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    // Takes the middle frame, crops it to 16:9 and blurs it.
    private Bitmap extractBlurredFrame(String fileName, long startFromMs) {
        Bitmap frame = FileHelper.extractFrame(fileName, startFromMs / 2L);
        Bitmap frameBlur = null;
        if (frame != null) {
            int width = frame.getWidth();
            int height = frame.getHeight();
            // A zero-sized frame yields null, as does a failed extraction.
            if (width > 0 && height > 0) {
                // Taking the larger ratio makes the 16:9 region fit inside the frame on both axes.
                // For a 1080x1920 frame, 16/1080 ≈ 0.0148 beats 9/1920 ≈ 0.0047, so the region is
                // 1080x607 with shiftX 0 and shiftY (1920 - 607) / 2 = 656.
                float scale = Math.max(16.0F / (float) width, 9.0F / (float) height);
                int regionW = (int) (16.0F / scale);
                int regionH = (int) (9.0F / scale);
                int shiftX = (width - regionW) / 2;
                int shiftY = (height - regionH) / 2;
                int[] pixels = new int[regionW * regionH];
                // Copies the centred region into a packed array with stride regionW, from which
                // the crop bitmap is built.
                frame.getPixels(pixels, 0, regionW, shiftX, shiftY, regionW, regionH);
                Bitmap frameCrop = Bitmap.createBitmap(pixels, 0, regionW, regionW, regionH, Bitmap.Config.ARGB_8888);
                frameBlur = BitmapUtils.blur(frameCrop, 30);
                // Both the crop and the source frame are recycled because only the blurred bitmap
                // is returned; the checks skip any bitmap already recycled.
                if (!frameCrop.isRecycled()) {
                    frameCrop.recycle();
                }
            }

            if (!frame.isRecycled()) {
                frame.recycle();
            }
        }

        return frameBlur;
    }

    public void setOnSelectedListener(PicturePickerView.OnPictureSelectedListener l) {
        listener = l;
    }

    /**
     * Scales by the display density and rounds to the nearest pixel: 20dp at density 2.0 gives
     * 40px.
     */
    private int dpToPx(int dp) {
        Resources r = getContext().getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dp, r.getDisplayMetrics()));
    }

    /**
     * Frame and style taps (types 1 and 2) report their list position. The add entry reports
     * "new", and any other type, local or cropped, reports "old".
     */
    private void sendPickEvent(int type, int position) {
        if (type != 2 && type != 1) {
            if (type == 0) {
                TrimReport.reportImageLocalAdd("new");
            } else {
                TrimReport.reportImageLocalAdd("old");
            }
        } else {
            TrimReport.reportImageRecommendClick(String.valueOf(position));
        }
    }

    private class PictureAdapter extends RecyclerView.Adapter {
        private PictureAdapter() {
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.durec_picture_picker_item, parent, false);
            return new PicturePickerView.PictureViewHolder(itemView);
        }

        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PicturePickerView.PictureViewHolder pictureViewHolder = (PicturePickerView.PictureViewHolder) viewHolder;
            pictureViewHolder.bind(pictures.get(position));
        }

        /**
         * The id is just the position, so it follows the slot rather than the item.
         */
        public long getItemId(int position) {
            return (long) position;
        }

        public int getItemCount() {
            return pictures.size();
        }
    }

    class PictureViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private View addIcon;
        private ImageView thumbnail;
        private ImageView selectIcon;
        private PicturePickerView.PictureItem item;

        PictureViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(com.tordefen.screenrecorder.editor.R.id.recommended_picture_container);
            addIcon = itemView.findViewById(com.tordefen.screenrecorder.editor.R.id.add_icon);
            thumbnail = itemView.findViewById(com.tordefen.screenrecorder.editor.R.id.recommended_picture);
            selectIcon = itemView.findViewById(com.tordefen.screenrecorder.editor.R.id.select_icon);
            // getAdapterPosition returns -1 (NO_POSITION) while an update is pending, and such
            // taps are ignored.
            container.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int position = getAdapterPosition();
                    if (position != -1) {
                        if (item == null) {
                            return;
                        }
                        if (item.type == 0) {
                            openPicker();
                        } else {
                            // Tapping an unselected item makes it the only selection; tapping the
                            // selected one clears it, leaving nothing selected.
                            if (!item.selected) {
                                selectLocalPicture(position);
                                if (listener != null) {
                                    listener.onPictureSelected(PicturePickerView.this, item);
                                }
                            } else {
                                deselectPicture();
                                if (listener != null) {
                                    listener.onPictureDeselected(PicturePickerView.this);
                                }
                            }
                            // Every row is redrawn because the previously selected item can be
                            // anywhere in the list.
                            adapter.notifyDataSetChanged();
                            recyclerView.scrollToPosition(position);
                        }

                        sendPickEvent(item.type, position);
                    }
                }
            });
        }

        /**
         * clearSelection(false) unsets every flag without redrawing; the click handler redraws
         * afterwards.
         */
        private void selectLocalPicture(int position) {
            clearSelection(false);
            item.selected = true;
            selectedPicture = pictures.get(position);
        }

        private void deselectPicture() {
            item.selected = false;
            selectedPicture = null;
        }

        /**
         * Keeps the item so the click listener acts on whatever this reused holder shows now.
         * Bitmap items (types 1 and 4) are set directly, while styles and files load through
         * Glide.
         */
        void bind(PicturePickerView.PictureItem item) {
            this.item = item;
            updateVisibility(item.type);
            if (item.type == 1) {
                thumbnail.setImageBitmap(item.bitmap);
            } else if (item.type == 2) {
                Glide.with(getContext())
                        .load(Integer.valueOf(item.styleId)).into(thumbnail);
            } else if (item.type == 3) {
                Glide.with(getContext()).load(item.path).into(thumbnail);
            } else if (item.type == 4) {
                thumbnail.setImageBitmap(item.bitmap);
            }

            // Set on every bind because holders are reused, so a recycled row drops the previous
            // item's check mark.
            selectIcon.setSelected(item.selected);
        }

        /**
         * The add entry shows only the add icon; every other type shows the thumbnail and the
         * check icon.
         */
        private void updateVisibility(int type) {
            addIcon.setVisibility(type == 0 ? View.VISIBLE : View.GONE);
            thumbnail.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
            selectIcon.setVisibility(type == 0 ? View.GONE : View.VISIBLE);
        }

        /**
         * Starts a single-item picker with request code 1000. The view's context must be an
         * Activity, or the cast throws ClassCastException.
         */
        private void openPicker() {
            MediaPickerBuilder.create().setShowGif(false).setDataType(2).setShowCamera(false).setPreviewEnabled(false)
                    .setMaxCount(1).startForResult((Activity) getContext(), 1000);
        }
    }

    /**
     * onPictureSelected fires for taps and successful crops; onPictureDeselected fires only when
     * the tapped item was already selected.
     */
    public interface OnPictureSelectedListener {
        void onPictureSelected(PicturePickerView pickerView, PicturePickerView.PictureItem item);

        void onPictureDeselected(PicturePickerView pickerView);
    }

    public static class PictureItem {
        // 0: add entry, 1: video frame, 2: recommended style, 3: local file, 4: cropped picture
        public int type;
        /**
         * styleId is used only by type 2, path by type 3, bitmap by types 1 and 4, and
         * lastModified only to sort local files.
         */
        public int styleId;
        public String path;
        public Bitmap bitmap;
        public long lastModified;
        public boolean selected = false;

        public PictureItem() {
        }
    }

    public static enum PickerMode {
        RECOMMENDED,
        LOCAL;

        private PickerMode() {
        }
    }
}
