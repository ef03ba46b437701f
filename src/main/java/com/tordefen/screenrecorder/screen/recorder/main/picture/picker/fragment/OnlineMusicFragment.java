/*
 * Online music page that turns a JSON category list from DataPipeManager into MediaFolders of
 * AudioItems and shows one folder at a time. The first folder always collects the songs of every
 * accepted category; each further folder is one known category that has at least one song with a
 * link. A horizontal header of category names sits above the list: tapping one highlights it and
 * points the main adapter at the folder with the same index, since both read the same categories
 * list. Each song takes the path of an already downloaded file when OnlineMusicFileManager finds
 * one, otherwise its remote link.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.datapipe.DataPipeManager;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaFolder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.ItemKeyComparator;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.OnlineMusicFileManager;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.AudioItem;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.MusicCategoryNames;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnlineMusicFragment extends LinearPickerFragment<AudioItem> {

    /**
     * Static flags shared across instances; onDestroy resets both to false.
     */
    public static boolean pendingLoad = false;

    public static boolean pendingRefresh = false;

    /**
     * Name of the highlighted folder, which is its cId as text or "0" for all songs. It is written
     * whenever the selected header row is bound or clicked.
     */
    public static String currentCategory;

    /**
     * Null until onCreateView. The loadMedia call made from onCreate therefore skips the header
     * update, and the header starts at its default position 0.
     */
    private CategoryAdapter categoryAdapter;

    @Override
    public void loadMedia() {
        if (getActivity() != null) {
            String json = DataPipeManager.getInstance().getPipeData(4);
            Logger.info("OnlineMusicFragment", "online music json:" + json);

            // A null result and an empty list both lead to the empty state below.
            List<MediaFolder> mediaFolders = parseCategories(json);
            if (mediaFolders != null && mediaFolders.size() > 0) {
                Logger.info("OnlineMusicFragment", "online music category size:" + mediaFolders.size());
                showEmpty(false);

                // The list is refilled in place, because the adapter and the category header hold
                // this same list.
                categories.clear();
                categories.addAll(mediaFolders);

                adapter.setCurrentIndex(0);
                // Folder 0 is always the all-songs folder added by parseCategories, so the
                // adapter's items are filtered against all online songs.
                updateSelection(mediaFolders.get(0).getItems());
                adapter.notifyDataSetChanged();
                if (categoryAdapter != null) {
                    categoryAdapter.setSelectedPosition(0);
                }
            } else {
                setEmptyState(R.drawable.durec_no_music, R.string.durec_no_available_music);
                showEmpty(true);
            }
        }
    }

    /**
     * Returns null for a null string or an empty JSON array, and an empty list when the text is
     * not a JSON array. Otherwise it returns the all-songs folder first, followed by one folder
     * per accepted category in JSON order. For example, cId 2 with three valid songs and cId 5
     * with one give [all (4 songs), "2" (3), "5" (1)]. A non-empty array whose entries are all
     * skipped still yields a one-element list holding an empty all-songs folder.
     */
    private List<MediaFolder> parseCategories(String json) {
        if (json != null) {
            List<MediaFolder> mediaFolders = new ArrayList<>();
            // First folder collects the songs of every category
            MediaFolder allSongs = new MediaFolder<>();
            List<AudioItem> allSongsItems = new ArrayList<>();
            // Name "0" is what currentCategory holds when the all-songs tab is selected; its label
            // comes from the category name resource for 0.
            allSongs.setName(String.valueOf(0));
            allSongs.setCover(getString(MusicCategoryNames.getCategoryNameRes(0)));

            JSONArray categoryJson;
            try {
                categoryJson = new JSONArray(json);
            } catch (JSONException e) {
                return mediaFolders;
            }
            if (categoryJson.length() > 0) {
                for (int i = 0; i < categoryJson.length(); i++) {
                    JSONObject category;
                    int cId;
                    try {
                        category = categoryJson.getJSONObject(i);
                        cId = category.getInt("cId");
                    } catch (JSONException e) {
                        continue;
                    }
                    // A category whose cId has no entry in MusicCategoryNames is dropped, along
                    // with its songs, including from the all-songs folder.
                    if (!MusicCategoryNames.getCategoryNames().containsKey(cId)) {
                        continue;
                    }
                    int priority = category.optInt("priority");
                    JSONArray music;
                    try {
                        music = category.getJSONArray("music");
                    } catch (JSONException e) {
                        continue;
                    }
                    List<AudioItem> musicList = parseMusicList(music);

                    if (musicList.size() > 0) {
                        MediaFolder mediaFolder = new MediaFolder<>();
                        mediaFolder.setName(String.valueOf(cId));
                        mediaFolder.setCover(getString(MusicCategoryNames.getCategoryNameRes(cId)));
                        mediaFolder.setType(priority);

                        // Added before the per-category sort. The same AudioItem objects then
                        // appear in both this folder and the all-songs folder, which is sorted on
                        // its own afterwards.
                        allSongsItems.addAll(musicList);

                        Collections.sort(musicList, new ItemKeyComparator());
                        mediaFolder.setItems(musicList);
                        mediaFolders.add(mediaFolder);
                    }
                }

                Collections.sort(allSongsItems, new ItemKeyComparator());
                allSongs.setItems(allSongsItems);
                Logger.info("OnlineMusicFragment", "online all music category size:" + allSongs.getItems().size());
                mediaFolders.add(0, allSongs);
                return mediaFolders;
            }
        }
        return null;
    }

    /**
     * Entries that are not objects, lack a "link" string, or have an empty link are skipped. The
     * result keeps JSON order and is unsorted.
     */
    private List<AudioItem> parseMusicList(JSONArray json) {
        List<AudioItem> musicList = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            AudioItem mediaItem = new AudioItem();
            JSONObject item;
            String link;
            try {
                item = json.getJSONObject(i);
                link = item.getString("link");
            } catch (JSONException e) {
                continue;
            }

            Logger.info("OnlineMusicFragment", "music link:" + link);
            if (!TextUtils.isEmpty(link)) {
                // The display name also serves as the key for finding a downloaded copy.
                String name = item.optString("name");

                // Prefer an already downloaded local copy of the song
                String findFilePath = OnlineMusicFileManager.getInstance().findFilePath(name);
                // When a local copy exists, the item is flagged and its path is the file.
                // Otherwise it keeps the remote link as its path and 0 for setDateAdded.
                if (findFilePath != null) {
                    mediaItem.setFlagged(true);
                    mediaItem.setPath(findFilePath);
                    mediaItem.setDateAdded(OnlineMusicFileManager.getInstance().getFileSize(findFilePath));
                    mediaItem.setAudioDuration(FileHelper.extractDuration(findFilePath));
                } else {
                    mediaItem.setFlagged(false);
                    mediaItem.setPath(link);
                    mediaItem.setDateAdded(0L);
                }
                mediaItem.setDisplayName(name);
                // Missing size, mId or priority fields read as 0 through the opt getters; the
                // priority is stored with setType.
                mediaItem.setSize(item.optLong("size"));
                mediaItem.setId(item.optInt("mId"));
                mediaItem.setKind(MediaItem.MediaType.AUDIO);
                mediaItem.setType(item.optInt("priority"));
                musicList.add(mediaItem);
            }
        }
        return musicList;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base view already contains the list; the category header is added to its header_view
        // frame.
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout headerView = layout.findViewById(R.id.header_view);
        LinearLayout linearLayout = new LinearLayout(getContext());
        // -1 is MATCH_PARENT for both width and height.
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        linearLayout.addView(createCategoryHeader());

        View line = new View(getContext());
        // A full-width divider 1 px tall under the category header.
        ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(-1, 1);
        line.setLayoutParams(params);
        line.setBackgroundColor(Color.parseColor("#e3e2e2"));
        linearLayout.addView(line);

        headerView.addView(linearLayout);

        // Clears the list padding.
        recyclerView.setPadding(0, 0, 0, 0);
        return layout;
    }

    private View createCategoryHeader() {
        RecyclerView recyclerView = new RecyclerView(getContext());
        categoryAdapter = new CategoryAdapter();
        recyclerView.setAdapter(categoryAdapter);
        recyclerView.setBackgroundColor(Color.WHITE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        return recyclerView;
    }

    /**
     * Renders one tab per entry of categories and highlights the tab at selectedPosition.
     */
    private class CategoryAdapter extends RecyclerView.Adapter {

        /**
         * Starts at 0, matching the folder index that loadMedia selects.
         */
        private int selectedPosition;

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((CategoryViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        public CategoryViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.durec_music_category_item, null);
            return new CategoryViewHolder(view);
        }

        public void bindHolder(CategoryViewHolder holder, int position) {
            holder.bind(position, selectedPosition);
        }

        @Override
        public int getItemCount() {
            // Follows the shared categories list, so the header shows the same folders as the main
            // adapter.
            return categories.size();
        }

        public void setSelectedPosition(int position) {
            // Rebinds every tab so that only the new position is highlighted.
            selectedPosition = position;
            notifyDataSetChanged();
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView nameView;

        private int position;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.music_category_name);
        }

        /**
         * The position is saved for onClick. Binding the selected row also refreshes
         * currentCategory, so it follows setSelectedPosition calls as well as taps.
         */
        public void bind(int position, int selectedPosition) {
            this.position = position;
            String name = categories.get(position).getCover();
            nameView.setText(name);
            if (position == selectedPosition) {
                currentCategory = categories.get(position).getName();
                nameView.setSelected(true);
            } else {
                nameView.setSelected(false);
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Header positions and folder indices are the same, because both adapters read
            // categories.
            categoryAdapter.setSelectedPosition(position);
            getAdapter().setCurrentIndex(position);
            getAdapter().notifyDataSetChanged();
            currentCategory = categories.get(position).getName();
            // For example, tapping position 2, whose folder name is "5", reports "2_5".
            String content = position + "_" + currentCategory;
            ReportHelper.getInstance();
            ReportHelper.reportEvent("trim_details", "music_tab", content);
        }
    }

    @Override
    public String getPageName() {
        return "在线音乐选择页面";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the file-path map that parseMusicList used for downloaded copies.
        OnlineMusicFileManager.getInstance().clearPathMap();
        pendingLoad = false;
        pendingRefresh = false;
    }
}
