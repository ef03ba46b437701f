/*
 * Builds and drives a dialog for choosing where a Facebook live stream goes. The list starts with
 * privacy options and a collapsed pages header. Tapping the header releases any running request
 * and starts a pages request, whose callback fills the header and toggles it open. Tapping a
 * sub-target marks it, reports the choice to the Listener and dismisses the dialog, while the
 * group entry opens a separate group picker instead. The request handle lives in one field, so
 * both a new request and dismissal release the previous one.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.dialog;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.activity.FacebookLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookAccount;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookLiveUser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveSession;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbLiveSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.data.FbTargetJson;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.expandable.adapter.ExpandableAdapter;
import com.tordefen.screenrecorder.screen.recorder.ui.adapter.ExpandableItemBinder;
import com.tordefen.screenrecorder.screen.recorder.ui.adapter.ItemBinder;
import com.tordefen.screenrecorder.screen.recorder.ui.expandable.ExpandableItem;
import com.tordefen.screenrecorder.screen.recorder.ui.livetarget.PrimaryTarget;
import com.tordefen.screenrecorder.screen.recorder.ui.livetarget.PrimaryTargetViewHolder;
import com.tordefen.screenrecorder.screen.recorder.ui.livetarget.SubTarget;
import com.tordefen.screenrecorder.screen.recorder.ui.livetarget.SubTargetViewHolder;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class TargetDialog {
    private static final String TAG = "fbltdialog";
    private Context context;
    private RecyclerView recyclerView;
    private List items;
    private CustomDialog dialog;
    /**
     * Parsed once at construction and given to every sub-target holder as its filter.
     */
    private Object selectedAccount;
    /**
     * Package-private, like pagesItem, adapter, listener and accountHolder, because
     * AccountCallback reaches them through DialogRef.
     */
    PrimaryTarget pagesHeader;
    private PrimaryTarget groupsHeader;
    PrimaryTargetViewHolder pagesItem;
    private PrimaryTargetViewHolder groupsItem;
    ExpandableAdapter adapter;
    private FacebookLiveSettings liveSettings;
    Listener listener;
    FacebookLiveSession accountHolder;
    /**
     * Handle of the current pages request; it is released before a new one starts and when the
     * dialog is dismissed.
     */
    private FacebookLiveCallback tokenState;
    private PrimaryTargetViewHolder.OnPrimaryTargetClickListener pageSelectListener = new PrimaryTargetViewHolder.OnPrimaryTargetClickListener() {
        @Override
        public void onTargetClick(View view, String val, int position, PrimaryTargetViewHolder item) {
            // Level 1 is the pages header and loads its content; level 2 rows only toggle, with no
            // request.
            if (item != null) {
                if (item.getTargetLevel() == 1) {
                    pagesItem = item;
                    Logger.info(TAG, "mPagesItem = " + TargetDialog.this.pagesItem);
                    onPagesItemSelected();
                } else if (item.getTargetLevel() == 2) {
                    groupsItem = item;
                    groupsItem.toggle();
                }
            }
        }
    };

    /**
     * Loads the user's pages; AccountCallback fills the pages header with them and opens it.
     */
    private void onPagesItemSelected() {
        // Releasing first keeps only the newest request tied to tokenState.
        FacebookApi.release(tokenState);
        tokenState = FacebookApi.newPagesRequest(new AccountCallback(new DialogRef(this)));
    }

    private SubTargetViewHolder.OnSubTargetClickListener itemClickListener = new SubTargetViewHolder.OnSubTargetClickListener() {
        @Override
        public void onTargetClick(View view, Object val, String displayName, int position, SubTargetViewHolder item) {
            // Every click, including the group entry, clears the live video id before the choice
            // is handled.
            accountHolder.setLiveVideoId(null);
            // Type 5 is the add-group entry; the picker closes this dialog itself, so nothing is
            // marked here.
            if (item != null && item.getType() == 5) {
                //group item
                showGroupPicker();
            } else {
                Logger.info(TAG, "click position = " + position + "  childCount = " + recyclerView.getChildCount());
                Logger.info(TAG, "click val = " + val + "  display = " + displayName);

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // mark the chosen privacy, page or group item
                if (item != null) {
                    // Row type and value class must agree: type 1 with a String privacy value,
                    // type 2 with a FacebookAccount, type 4 with a FacebookLiveUser. Any other
                    // pair is neither marked nor reported, but the dialog still closes.
                    if (item.getType() == 1 && val instanceof String) {
                        item.setChecked(true);
                        if (listener != null) {
                            listener.onPageChosen(val, displayName);
                        }

                    } else if (item.getType() == 2 && val instanceof FacebookAccount) {
                        item.setChecked(true);
                        if (listener != null) {
                            listener.onAccountChosen(val, displayName);
                        }

                    } else if (item.getType() == 4 && val instanceof FacebookLiveUser) {
                        item.setChecked(true);
                        if (listener != null) {
                            listener.onGroupPicked(val, displayName);
                        }
                    }
                }
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

        }
    };


    public TargetDialog(Context context, FacebookLiveSession facebookLiveSession) {
        this.context = context;
        this.liveSettings = new FacebookLiveSettings(context);
        this.accountHolder = facebookLiveSession;

        // Assigned before the adapter is built, so every holder it creates gets the parsed target.
        selectedAccount = FbTargetJson.parseTarget(FbLiveSettings.getInstance().getTarget());

        View content = LayoutInflater.from(context).inflate(R.layout.durec_live_target_dialog_layout, null);
        // buildItems must run first because setupRecycler hands the items list to the adapter.
        buildItems();
        setupRecycler(content);
        dialog = new CustomDialog.Builder(context)
                .setTitle2(R.string.durec_live_status)
                .setCustomView(content)
                .setCloseButtonVisible(true)
                .setCancelable(true)
                .build();
        // Any dismissal releases the pending pages request handle.
        dialog.setOnDismissListener(dialog -> {
            FacebookApi.release(tokenState);
        });
    }

    private void setupRecycler(View content) {
        recyclerView = content.findViewById(R.id.live_target_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        adapter = new ItemAdapter(items);
        adapter.setExpandListener(new ExpandableAdapter.ExpandListener() {
            @Override
            public void onExpanded(ExpandableItem expandedItem, int position) {
                Logger.info(TAG, "onListItemExpanded = " + position);
                scrollToExpanded(expandedItem, position);
            }

            @Override
            public void onCollapsed(ExpandableItem collapsedItem, int _position) {
                Logger.info(TAG, "onListItemCollapsed = " + _position);
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Scrolls by the top offset of the matching child view, bringing it to the top. For a level-2
     * row while the pages header is open, the pages sub-target count is subtracted first; for
     * example, position 7 with 4 pages gives child 3. The index is clamped to 0..childCount, and
     * at childCount getChildAt returns null, so no scroll happens.
     */
    private void scrollToExpanded(ExpandableItem expandedItem, int position) {
        if (expandedItem.getLevel() == 2 && pagesItem != null && pagesHeader != null && pagesHeader.isExpanded()) {
            position -= pagesItem.getSubTargetCount();
        }
        position = Math.max(0, position);

        position = Math.min(position, recyclerView.getChildCount());

        View child = recyclerView.getChildAt(position);
        if (child != null) {
            int offset = child.getTop();
            recyclerView.smoothScrollBy(0, offset);
        }

    }


    /**
     * A list is dropped when its header has not been built.
     */
    public void setLists(List<SubTarget> pages, List<SubTarget> groups) {
        setPageItems(pages);
        setGroupItems(groups);
    }

    public void setPageItems(List<SubTarget> pages) {
        if (pagesHeader != null) {
            pagesHeader.subTargets = pages;
        }
    }

    public void setGroupItems(List<SubTarget> groups) {

        if (groupsHeader != null) {
            groupsHeader.subTargets = groups;
        }
    }

    /**
     * Fills items in display order: one type-1 sub-target per privacy option, then the pages
     * header, which is always reset to collapsed even if it already existed.
     */
    private void buildItems() {
        items = new ArrayList();

        // privacy options
        List<String> privacyList = liveSettings.getPrivacyOptions();
        for (int i = 0; i < privacyList.size(); i++) {
            SubTarget model = new SubTarget();
            model.value = privacyList.get(i);
            model.displayName = liveSettings.getPrivacyLabel(privacyList.get(i));
            model.type = 1;
            items.add(model);

        }

        // pages header
        if (pagesHeader == null) {
            pagesHeader = new PrimaryTarget();
            pagesHeader.name = context.getResources().getString(R.string.durec_facebook_page);
            pagesHeader.position = 1;
        }
        pagesHeader.setExpanded(false);
        items.add(pagesHeader);
    }

    /**
     * Opens the add-group dialog and forwards only FacebookLiveUser results to onGroupChosen,
     * which happens later from the picker's result; it then logs the event and closes this dialog.
     */
    private void showGroupPicker() {
        AddGroupDialog dialog = new AddGroupDialog(context);
        dialog.setResultListener(result -> {
            if (result instanceof FacebookLiveUser) {
                FacebookLiveUser user = (FacebookLiveUser) result;
                Logger.info(TAG, "onGroupSelected:" + user);
                if (listener != null) {
                    listener.onGroupChosen(user);
                }
            }

        });
        dialog.show();
        LiveEventLogger.logAddGroup();
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
    }

    /**
     * Resets the loading state only for a pages row that exists and is collapsed; AccountCallback
     * calls this on progress and on finish.
     */
    final void resetPagesItem() {
        if (!(pagesItem == null || pagesItem.getItem() == null)) {
            if (!pagesItem.getItem().isExpanded()) {
                pagesItem.resetLoadingState();
            }
        }
    }

    /**
     * Follows the same rule for the groups row, and does nothing until a level-2 row has been
     * clicked.
     */
    final void resetGroupsItem() {
        if (!(groupsItem == null || groupsItem.getItem() == null)) {
            if (!groupsItem.getItem().isExpanded()) {
                groupsItem.resetLoadingState();
            }
        }
    }

    public void show() {
        dialog.show();
    }

    private class ItemAdapter extends ExpandableAdapter {

        protected ItemAdapter(List items) {
            super(items);
        }

        @Override
        public ItemBinder<Object> createBinder(Object o) {
            // o must be an Integer such as the keys getItemType returns. Key 1 gives a header
            // holder wired to pageSelectListener, key 2 a sub-target holder wired to
            // itemClickListener, and any other key returns null.
            int itemType = (int) o;
            ExpandableItemBinder binder = null;
            switch (itemType) {

                case 1:
                    PrimaryTargetViewHolder pageHolder = new PrimaryTargetViewHolder();
                    binder = pageHolder;
                    pageHolder.setListener(pageSelectListener);
                    break;
                case 2:
                    SubTargetViewHolder holder = new SubTargetViewHolder();
                    holder.setFilter(selectedAccount);
                    binder = holder;
                    holder.setListener(itemClickListener);
                    break;

            }

            return binder;
        }

        @Override
        public Object getItemType(Object item) {

            // These keys match the cases in createBinder, and unknown item classes get -1.
            if (item instanceof PrimaryTarget) {
                return 1;
            }
            if (item instanceof SubTarget) {
                return 2;
            }

            return -1;
        }
    }


    public void setListener(Listener _listener) {
        this.listener = _listener;
    }

    /**
     * Callbacks for the dialog's outcomes; each shown call site checks listener for null, so
     * setting one is optional.
     */
    public interface Listener {
        void onDialogReady();

        void onPagesLoaded(List<SubTarget> pageTargets);

        void onNoMatchingGroup();

        void onPageChosen(Object page, String displayName);

        void onAccountChosen(Object account, String displayName);

        void onGroupPicked(Object group, String displayName);

        void onGroupChosen(FacebookLiveUser user);
    }
}
