/*
 * Feeds a RecyclerView list of mixed cards: a header with page ranges and a filter, local videos,
 * image and video cards, feed entries and repair items, chosen by the type of each visible
 * CardItem. Row holders report taps through the listener objects the adapter hands them, and these
 * drive a shared batch mode: a long click enters it, later taps toggle selection, and the selected
 * file paths build up in one list until exitBatchMode clears them. A popup menu deletes, edits or
 * renames the video whose menu was opened last. Outside events go to the ItemActionListener, which
 * must be set and ready before any row binds.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.list;

import android.content.Context;
import android.graphics.Point;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.storage.MediaNavigator;
import com.tordefen.screenrecorder.screen.recorder.main.videos.VideoDeleter;
import com.tordefen.screenrecorder.screen.recorder.main.videos.holders.FeedEntryHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.holders.ImageItemHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.holders.LocalVideoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.list.holders.RepairItemHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.holders.VideoCountHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.holders.VideoItemHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.CardItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.LocalVideoLoader.LocalVideoInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.LocalVideoLoader2.FileItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.PageRange;
import com.tordefen.screenrecorder.screen.recorder.main.videos.repair.VideoRepairManager;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VideoAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * exitBatchMode clears selection flags across this list rather than across visibleItems.
     */
    private ArrayList<CardItem> allItems;
    /**
     * The cards actually shown: positions, the item count and view types all index into this list,
     * which is kept by reference.
     */
    private ArrayList<CardItem> visibleItems;
    private ArrayList<PageRange> pageRanges;

    /**
     * Paths from both LocalVideoInfo and FileItem rows share this list, and its size is what
     * onSelectionChanged reports.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>(); // videos that are selected for batch mode operations
    /**
     * The filter last chosen in the header, starting at 0. The adapter only stores it and reports
     * it; it never filters visibleItems itself.
     */
    private int filterIndex = 0;

    private boolean batchMode; // whether items are being selected
    private ItemActionListener itemActionListener;

    private RepairGuidancePopup guidancePopup; // guidance popup anchored to a list item


    private android.view.View menuView;
    private PopupWindow menuWindow;
    /**
     * Handed to the header holder; it stores the chosen filter and passes it on to the owner.
     */
    private HeaderListener headerListener = new HeaderListener() {
        @Override
        public void onFilterSelected(int index) {
            filterIndex = index;
            if (itemActionListener != null)
                itemActionListener.onFilterChanged(index);
        }
    };

    /**
     * Shared by every local video row. It also owns the popup menu, built on first use, and
     * remembers which video the menu was opened for.
     */
    private VideoItemListener videoItemListener = new VideoItemListener() {
        private View deleteLayout;
        private View editLayout;
        private View renameLayout;
        private LocalVideoInfo selectedVideo;

        @Override
        public void onItemClick(int position, final LocalVideoInfo videoInfo) {
            // A position of -1 means the row has no valid position, so the tap is dropped.
            if (position == -1)
                return;
            // In batch mode a tap toggles selection instead of playing the video.
            if (batchMode) {
                toggleSelection(position, videoInfo);
            } else {
                MediaNavigator.playVideo(context, videoInfo.filePath, "localVideo");
                LocalDetailsReport.reportVideoClick();
            }
        }

        @Override
        public void onItemLongClick(int position, LocalVideoInfo item) {
            if (position == -1)
                return;
            if (!batchMode) {
                // The flag is set and every row rebound before the first toggle, so all rows
                // redraw for batch mode and the pressed row then shows as selected. A long click
                // while already in batch mode does nothing.
                batchMode = true;
                notifyDataSetChanged();
                toggleSelection(position, item);
                if (itemActionListener != null)
                    itemActionListener.onBatchModeEntered();
            }
        }

        @Override
        public void onMenuClick(View view, LocalVideoInfo videoInfo) {
            // The menu view and window are built once and then reused; the window is created
            // focusable, so it takes touches until dismissed.
            if (menuWindow == null) {
                menuView = LayoutInflater.from(context).inflate(R.layout.durec_local_video_menu_item, null);
                bindMenu(menuView);
                menuWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, true);
                menuWindow.setBackgroundDrawable(context.getDrawable(R.drawable.durec_local_video_menu_bg));
                int elevation = context.getResources().getDimensionPixelSize(R.dimen.durec_local_video_popup_window_elevation);
                menuWindow.setElevation(elevation);
            }
            // Stored so the menu actions, which run later, know which video to act on; each
            // opening of the menu overwrites it.
            selectedVideo = videoInfo;
            int[] startPosition = calculatePosition(view, menuView);
            int offsetX = context.getResources().getDimensionPixelSize(R.dimen.durec_local_video_popup_window_x_offset);
            // The menu sits flush with the right edge of the screen and is then moved left by the
            // configured offset.
            startPosition[0] = startPosition[0] - offsetX;
            menuWindow.showAtLocation(view, Gravity.START | Gravity.TOP, startPosition[0], startPosition[1]);
            LocalDetailsReport.reportMenuClick();
        }

        private void bindMenu(View container) {
            deleteLayout = container.findViewById(R.id.durec_menu_delete_layout);
            editLayout = container.findViewById(R.id.durec_menu_edit_layout);
            renameLayout = container.findViewById(R.id.durec_menu_rename_layout);

            deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each action closes the menu first and then works on selectedVideo, if one
                    // has been set.
                    menuWindow.dismiss();
                    if (selectedVideo != null) {
                        // The delete callbacks only report the outcome; the list is not changed
                        // here.
                        MediaNavigator.processVideo(context, selectedVideo.filePath, new VideoDeleter.DeleteCallback() {
                            @Override
                            public void onDeleteSucceeded() {
                                LocalDetailsReport.reportDeleteSuccess();
                            }

                            @Override
                            public void onDeleteFailed() {
                                LocalDetailsReport.reportDeleteFail();
                            }
                        });
                        LocalDetailsReport.reportDelete();
                    }
                }
            });
            editLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuWindow.dismiss();
                    if (selectedVideo != null) {
                        MediaNavigator.editVideo(context, selectedVideo.filePath, "localVideo");
                    }
                }
            });
            renameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menuWindow.dismiss();
                    if (selectedVideo != null) {
                        // The renamer updates the matching card in visibleItems and reports its
                        // index, so only that row is rebound.
                        VideoRenamer.rename(context, selectedVideo, visibleItems, new VideoRenamer.RenameListener() {
                            @Override
                            public void onRenamed(int index) {
                                notifyItemChanged(index);
                            }
                        });
                    }
                }
            });
        }

        private void toggleSelection(int position, LocalVideoInfo videoInfo) {
            // Flips the flag on the data object and keeps selectedPaths in step: unchecking
            // removes the path and checking appends it.
            if (videoInfo.isChecked) {
                videoInfo.isChecked = false;
                selectedPaths.remove(videoInfo.filePath);
            } else {
                videoInfo.isChecked = true;
                selectedPaths.add(videoInfo.filePath);
            }
            notifyItemChanged(position);

            if (itemActionListener != null)
                itemActionListener.onSelectionChanged(selectedPaths.size());
        }

        @Override
        public void onGuidance(Point arrowPoint, Point txtPoint) {
            // Replace any guidance popup that is still showing
            if (guidancePopup != null && guidancePopup.isShowing()) {
                guidancePopup.dismiss();
            }
            // A new popup is created on every call, even when it is not shown, so dismissGuidance
            // only ever sees the latest one.
            guidancePopup = new RepairGuidancePopup(context);
            // Shown only when the arrow x is positive; otherwise the new popup stays hidden.
            if (arrowPoint.x > 0) {
                guidancePopup.showAt(arrowPoint, txtPoint);
                guidancePopup.show();
            }
        }
    };

    /**
     * Returns the screen x and y for the menu's top-left corner. The menu sits flush with the
     * right screen edge and opens below the anchor unless the room below is smaller than the menu
     * height. Example: with screen height 2000, anchor top 1800, anchor height 150 and menu height
     * 300, only 50 is left below, so y = 1800 - 300 = 1500; with anchor top 1000, y = 1150.
     */
    private int[] calculatePosition(View anchorView, View menuView) {
        int[] position = new int[2];
        int[] anchorPosition = new int[2];
        anchorView.getLocationOnScreen(anchorPosition);

        int anchorHeight = anchorView.getHeight();
        int screenHeight = DeviceUtils.getScreenHeight(anchorView.getContext());
        int screenWidth = DeviceUtils.getScreenWidth(anchorView.getContext());
        // measure(0, 0) passes unspecified specs, so the menu reports its natural wrap size before
        // it has ever been laid out.
        menuView.measure(0, 0);
        int menuHeight = menuView.getMeasuredHeight();
        int menuWidth = menuView.getMeasuredWidth();
        boolean needToShowUpside = (screenHeight - anchorPosition[1] - anchorHeight) < menuHeight;
        if (needToShowUpside) {
            position[0] = screenWidth - menuWidth;
            position[1] = anchorPosition[1] - menuHeight;
        } else {
            position[0] = screenWidth - menuWidth;
            position[1] = anchorPosition[1] + anchorHeight;
        }
        return position;
    }

    /**
     * Shared by every repair row. It works like the video listener, except that a tap outside
     * batch mode does nothing.
     */
    private FileItemListener fileItemListener = new FileItemListener() {
        @Override
        public void onItemClick(int position, FileItem item) {
            if (position == -1)
                return;
            if (batchMode)
                toggleSelection(position, item);
        }

        @Override
        public void onItemLongClick(int position, FileItem item) {
            if (position == -1)
                return;
            if (!batchMode) {
                batchMode = true;
                notifyDataSetChanged();
                toggleSelection(position, item);
                if (itemActionListener != null)
                    itemActionListener.onBatchModeEntered();
            }
        }

        private void toggleSelection(int position, FileItem item) {
            // The same bookkeeping as for videos, using FileItem.selected and FileItem.path.
            if (item.selected) {
                item.selected = false;
                selectedPaths.remove(item.path);
            } else {
                item.selected = true;
                selectedPaths.add(item.path);
            }
            notifyItemChanged(position);

            if (itemActionListener != null)
                itemActionListener.onSelectionChanged(selectedPaths.size());
        }
    };

    /**
     * Given to the image and video card holders; a delete request is passed on as the removed
     * position.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onDelete(int position) {
            if (itemActionListener != null)
                itemActionListener.onItemRemoved(position);
        }

    };

    /**
     * The lists are kept by reference, so the owner must call a notify method after changing them.
     */
    public VideoAdapter(Context context, ArrayList<CardItem> allItems, ArrayList<CardItem> visibleItems, ArrayList<PageRange> pageRanges) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.allItems = allItems;
        this.visibleItems = visibleItems;
        this.pageRanges = pageRanges;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        RecyclerView.ViewHolder viewHolder;
        // View types: 0 header, 2 image card, 3 video card, 4 feed entry and 5 repair item. Any
        // other value, including 1, gets a local video row.
        if (type == 0) {
            View itemView = inflater.inflate(R.layout.durec_list_head_item, parent, false);
            VideoCountHolder headHolder = new VideoCountHolder(itemView, this, pageRanges);
            headHolder.setClickListener(headerListener);
            viewHolder = headHolder;
        } else if (type == 2) {
            View itemView = inflater.inflate(R.layout.durec_local_image_card_item, parent, false);
            ImageItemHolder imageHolder = new ImageItemHolder(itemView, this);
            imageHolder.setListener(itemClickListener);
            viewHolder = imageHolder;
        } else if (type == 3) {
            View itemView = inflater.inflate(R.layout.durec_local_video_card_item, parent, false);
            VideoItemHolder videoHolder = new VideoItemHolder(itemView, this);
            videoHolder.setListener(itemClickListener);
            viewHolder = videoHolder;
        } else if (type == 4) {
            View itemView = inflater.inflate(R.layout.durec_local_feed_card_item, parent, false);
            viewHolder = new FeedEntryHolder(itemView, this);
        } else if (type == 5) {
            View itemView = inflater.inflate(R.layout.durec_repair_video_item, parent, false);
            RepairItemHolder itemHolder = new RepairItemHolder(itemView, this);
            itemHolder.setListener(fileItemListener);
            viewHolder = itemHolder;
        } else {
            View itemView = inflater.inflate(R.layout.durec_local_video_item, parent, false);
            LocalVideoHolder itemHolder = new LocalVideoHolder(itemView, this);
            itemHolder.setListener(videoItemListener);
            viewHolder = itemHolder;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Until the ItemActionListener is set and reports ready, rows are left unbound.
        if (!isListenerReady())
            return;
        int type = getItemViewType(position);
        if (type == 0) {
            VideoCountHolder headHolder = (VideoCountHolder) holder;
            // The header binds from pageRanges rather than from its CardItem.
            headHolder.bindItems(pageRanges);
        } else if (type == 2) {
            ImageItemHolder imageHolder = (ImageItemHolder) holder;
            imageHolder.bind(visibleItems.get(position), position);
        } else if (type == 3) {
            VideoItemHolder videoHolder = (VideoItemHolder) holder;
            videoHolder.bind(visibleItems.get(position), position);
        } else if (type == 4) {
            FeedEntryHolder itemHolder = (FeedEntryHolder) holder;
            itemHolder.bind(visibleItems.get(position), position);
        } else if (type == 5) {
            RepairItemHolder itemHolder = (RepairItemHolder) holder;
            itemHolder.bind(visibleItems.get(position), position);
        } else {
            LocalVideoHolder localVideoHolder = (LocalVideoHolder) holder;
            localVideoHolder.bind(visibleItems.get(position), position);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes from the card at that position, so onCreateViewHolder and
        // onBindViewHolder agree on the holder class.
        return visibleItems.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return visibleItems.size();
    }

    /**
     * The lookup is left to the owner; with no listener set, the result is -1.
     */
    public int indexOfVideo(String path) {
        int index = -1;
        if (itemActionListener != null) {
            index = itemActionListener.indexOf(path);
        }
        return index;
    }

    public boolean isInBatchMode() {
        return batchMode;
    }

    public boolean isListenerReady() {
        return itemActionListener != null && itemActionListener.isReady();
    }

    public void exitBatchMode() {
        // For each selected path, every card of type 1 or 5 in allItems with that path is
        // unchecked; then the list is emptied and all rows are rebound. The work grows with the
        // number of selected paths times the number of cards.
        batchMode = false;

        Iterator<String> iterator = selectedPaths.iterator();
        while (iterator.hasNext()) {
            String path = iterator.next();
            Iterator<CardItem> cardIterator = allItems.iterator();
            while (cardIterator.hasNext()) {
                CardItem item = cardIterator.next();
                if (item.getType() == 1) {
                    LocalVideoInfo videoInfo = (LocalVideoInfo) item.getData();
                    if (TextUtils.equals(path, videoInfo.filePath)) {
                        videoInfo.isChecked = false;
                    }
                } else if (item.getType() == 5) {
                    FileItem fileItem = (FileItem) item.getData();
                    if (TextUtils.equals(path, fileItem.path)) {
                        fileItem.selected = false;
                    }
                }
            }
        }
        selectedPaths.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, so later selections and exitBatchMode change what the caller holds.
     */
    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    /**
     * Drops a path without touching the row's flag; nothing is reported when the path was not
     * selected.
     */
    public void removeSelected(String path) {
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
            if (itemActionListener != null)
                itemActionListener.onSelectionChanged(selectedPaths.size());
        }
    }

    public int getFilterIndex() {
        return filterIndex;
    }

    public void setItemActionListener(ItemActionListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    public void dismissGuidance() {
        if (guidancePopup != null && guidancePopup.isShowing())
            guidancePopup.dismiss();
    }

    /**
     * Static maps shared by all adapter instances and filled outside this class; release empties
     * them.
     */
    public static Map<VideoRepairManager.RepairObserver, FileItem> fileItems = new HashMap<>();
    public static Map<VideoRepairManager.RepairObserver, LocalVideoInfo> videoInfos = new HashMap<>();

    /**
     * Closes any guidance popup and clears both static maps.
     */
    public void release() {
        dismissGuidance();
        fileItems.clear();
        videoInfos.clear();
    }

    public interface HeaderListener {
        void onFilterSelected(int index);
    }

    public interface VideoItemListener {

        void onItemClick(int position, LocalVideoInfo videoInfo);

        void onItemLongClick(int position, LocalVideoInfo videoInfo);

        void onMenuClick(View view, LocalVideoInfo videoInfo);

        void onGuidance(Point arrowPoint, Point txtPoint);

    }

    public interface FileItemListener {

        void onItemClick(int position, FileItem item);

        void onItemLongClick(int position, FileItem item);

    }

    public interface ItemClickListener {

        void onDelete(int position);

    }

    /**
     * Implemented by the owner of the list; isReady decides whether rows bind at all.
     */
    public interface ItemActionListener {

        int indexOf(String path);

        void onSelectionChanged(int selectedNumber);

        void onItemRemoved(int position);

        void onFilterChanged(int index);

        void onBatchModeEntered();

        boolean isReady();
    }
}
