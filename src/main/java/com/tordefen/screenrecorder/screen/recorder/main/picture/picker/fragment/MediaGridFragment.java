/*
 * Abstract base for the picker pages that show one folder of media at a time in a RecyclerView.
 * onCreate reads the launch arguments, builds one PickerRecyclerAdapter over the shared categories
 * list, and then calls the subclass's loadMedia. onCreateView lets the subclass supply the layout
 * manager and extra setup, pauses Glide during fast scrolls, and hands the adapter the listeners
 * stored by the setters. Those setters therefore have to be called before onCreateView. The empty
 * view is set up with setEmptyState and toggled with showEmpty; the last request is remembered, so
 * a request made before the view exists is applied in onViewCreated.
 */
package com.tordefen.screenrecorder.screen.recorder.main.picture.picker.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.facebook.ads.R;
import com.tordefen.screenrecorder.screen.recorder.BaseFragment;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.adapter.PickerRecyclerAdapter;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaFolder;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.model.MediaItem;
import com.tordefen.screenrecorder.screen.recorder.ui.DuEmptyView;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaGridFragment<T extends MediaItem> extends BaseFragment {

    protected RecyclerView recyclerView;
    /**
     * The adapter holds this same list, so subclasses refill it in place and then notify the
     * adapter; onDestroy empties it.
     */
    protected List<MediaFolder> categories;
    protected PickerRecyclerAdapter adapter;
    protected MediaGridFragment.OnListLoadedListener listListener;
    private PickerRecyclerAdapter.OnFolderSelectListener itemListener;
    private PickerRecyclerAdapter.OnItemCheckListener selectionListener;
    private PickerRecyclerAdapter.OnItemClickListener mediaListener;
    private ArrayList<MediaItem> originalMedias;
    private RequestManager glideManager;
    private int column;
    /**
     * Stays null until the empty view is first shown in the current view tree. Once the stub has
     * been inflated, ViewStub passes setVisibility on to the inflated view, which is how later
     * showEmpty calls hide or show it.
     */
    private ViewStub emptyStub;
    private int emptyIcon;
    private int emptyMessage;
    /**
     * Keeps the last showEmpty request, so that onViewCreated can apply one made while getView()
     * was still null, such as from a loadMedia call during onCreate.
     */
    private boolean emptyShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Because the instance is retained, the adapter and loaded folders survive a configuration
        // change and onCreate (and with it loadMedia) does not run again; only the view is
        // rebuilt.
        setRetainInstance(true);
        glideManager = Glide.with(this);
        categories = new ArrayList<>();
        // getArguments() must not be null here. Missing values fall back to an empty original
        // list, 3 columns, camera shown and preview enabled.
        originalMedias = getArguments().getParcelableArrayList("ORIGINAL_MEDIAS");
        if (originalMedias == null) {
            originalMedias = new ArrayList<>();
        }
        column = getArguments().getInt("column", 3);
        boolean showCamera = getArguments().getBoolean("SHOW_CAMERA", true);
        boolean singlePick = getArguments().getBoolean("MAX_RESTRICT", true);
        // A missing MAX_COUNT reads as 9, as in MediaPickerActivity.
        int max = getArguments().getInt("MAX_COUNT", 9);
        adapter = new PickerRecyclerAdapter(getContext(), categories, originalMedias, glideManager);
        // Enabled only when MAX_RESTRICT is true (its default) and MAX_COUNT is at most 1.
        adapter.setSelectable((singlePick ? max <= 1 : false));
        adapter.setShowCamera(showCamera);
        adapter.setColumnCount(column);
        boolean previewEnabled = getArguments().getBoolean("PREVIEW_ENABLED", true);
        adapter.setPreviewOnClick(previewEnabled);
        // Called last so that subclasses find the adapter and categories ready. No view exists yet
        // at this point, which is why showEmpty must cope with getView() being null.
        loadMedia();
    }

    /**
     * Keeps only those adapter items that equal some entry of prevMedias, in the adapter's
     * existing order, and drops the rest. For example, items [a, b, c] with prevMedias [c, a]
     * become [a, c]. An item matching two entries is added twice. The result is built in a
     * separate list before the clear, so reading currItems is unaffected. A null or empty
     * prevMedias leaves the items untouched.
     */
    protected void updateSelection(List<MediaItem> prevMedias){
        if (prevMedias != null && prevMedias.size() > 0) {
            List<MediaItem> newMedias = new ArrayList<>();
            List<MediaItem> currItems = adapter.getItems();
            for (int i = 0; i < currItems.size(); i++) {
                for (int j = 0; j < prevMedias.size(); j++) {
                    if (prevMedias.get(j).equals(currItems.get(i))) {
                        newMedias.add(currItems.get(i));
                    }
                }
            }
            adapter.getItems().clear();
            adapter.getItems().addAll(newMedias);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.durec_picker_grid_fragment, container, false);
        // The previous view tree's stub reference is stale after recreation; clearing it makes
        // showEmpty look the stub up again in this view.
        emptyStub = null;
        recyclerView = v.findViewById(com.tordefen.screenrecorder.editor.R.id.rv_photos);
        recyclerView.setLayoutManager(createLayoutManager(getContext(), column));
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        initRecycler(recyclerView);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pause image loading while scrolling fast, resume otherwise
                if (Math.abs(dy) > 30) {
                    glideManager.pauseRequests();
                } else {
                    glideManager.resumeRequests();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Also resumes on idle, because the last onScrolled before stopping may have been
                // a fast step that left requests paused.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    glideManager.resumeRequests();
                }
            }
        });

        // Listeners set after this point reach the adapter only when the view is created again.
        adapter.setOnItemCheckListener(selectionListener);
        adapter.setOnFolderSelectListener(itemListener);
        adapter.setItemClickListener(mediaListener);
        return v;
    }

    /**
     * Called from onCreateView with the column count read from the arguments, which defaults to 3.
     */
    protected abstract RecyclerView.LayoutManager createLayoutManager(Context context, int column);

    protected abstract void initRecycler(RecyclerView recyclerView);

    /**
     * Called at the end of onCreate. Implementations fill categories, pick a folder index on the
     * adapter and call showEmpty.
     */
    public abstract void loadMedia();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        showEmpty(emptyShown);
    }

    /**
     * These values are read only when the stub is first inflated in a view tree, so calling this
     * after the empty view is already shown leaves its icon and message unchanged.
     */
    protected void setEmptyState(int icon, int messege) {
        if (emptyIcon != icon) {
            emptyIcon = icon;
        }
        if (emptyMessage != messege) {
            emptyMessage = messege;
        }
    }

    protected void showEmpty(boolean show) {
        this.emptyShown = show;
        if (show) {
            // On the first show in this view, the stub is inflated and filled. If there is no view
            // yet, nothing is inflated and emptyShown carries the request to onViewCreated.
            if (emptyStub == null) {
                View root = getView();
                if (root != null) {
                    emptyStub = root.findViewById(com.tordefen.screenrecorder.editor.R.id.durec_empty_view);
                    DuEmptyView emptyView = (DuEmptyView) emptyStub.inflate();
                    emptyView.setIcon(emptyIcon);
                    emptyView.setMessage(emptyMessage);
                    emptyStub.setVisibility(View.VISIBLE);
                }
            } else {
                emptyStub.setVisibility(View.VISIBLE);
            }
        } else {
            if (emptyStub != null) {
                emptyStub.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public String getPageName() {
        return "图片预览页面Fragment";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears and detaches each folder's item list, then empties the shared list that the
        // adapter reads.
        if (categories != null) {
            for (MediaFolder folder : categories) {
                folder.getItems().clear();
                folder.setItems((List) null);
            }
            categories.clear();
        }
    }

    public PickerRecyclerAdapter getAdapter() {
        return adapter;
    }

    public void setListListener(OnListLoadedListener listListener) {
        this.listListener = listListener;
    }

    public void setItemListener(PickerRecyclerAdapter.OnFolderSelectListener folderSelectListener) {
        this.itemListener = folderSelectListener;
    }

    public void setSelectionListener(PickerRecyclerAdapter.OnItemCheckListener selectionListener) {
        this.selectionListener = selectionListener;
    }

    public void setMediaListener(PickerRecyclerAdapter.OnItemClickListener previewListener) {
        this.mediaListener = previewListener;
    }

    /**
     * Implementations may receive null when nothing was found, as VideoPickerFragment sends.
     */
    public interface OnListLoadedListener<T extends MediaItem> {
        void onListLoaded(List<MediaFolder<T>> categories);
    }

    /**
     * Tells a page which folder index to display; the implementations shown here use only the
     * index.
     */
    public interface OnItemChangedListener<T extends MediaItem> {
        void onItemChanged(int position, MediaFolder<T> mediaFolder);
    }
}
