/*
 * Lets the user search Facebook groups by name and pick one to go live in, after checking that the
 * account may post there. search issues a group request; its callback stores the results in
 * groups, creates or refreshes the GroupAdapter and switches the dialog between the normal and
 * empty states. Tapping a row marks that group selected, shows a spinner on it and issues a
 * can-post request. On success the group is handed to resultListener and the dialog closes;
 * otherwise the selection is cleared and a toast explains why. The adding flag is shared by every
 * row and lets only one check run at a time.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.ImageLoader;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.dialog.LiveSearchDialog;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.FacebookApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.model.FacebookLiveUser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook.request.FacebookLiveCallback;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.List;

public class AddGroupDialog extends LiveSearchDialog {
    /**
     * Both requests are kept in fields so performSearch can release them when the dialog closes or
     * before a new search.
     */
    private FacebookLiveCallback searchRequest;
    private FacebookLiveCallback joinRequest;
    /**
     * Latest non-empty search result. The adapter and both lookup helpers read from this list, and
     * it stays null until a search returns at least one group.
     */
    private List<FacebookLiveUser> groups;
    private GroupAdapter adapter;

    /**
     * True from a row tap until the can-post check succeeds or clearSelection runs; while it is
     * set, further row taps are ignored.
     */
    private boolean adding;

    public AddGroupDialog(Context context) {
        super(context);
    }

    @Override
    protected void initialize(Context context) {
        titleResId = R.string.durec_add_group;
        promptResId = R.string.durec_no_group;
        hintResId = R.string.durec_enter_group_name;
        emptyIconResId = R.drawable.durec_live_no_group_icon;
    }

    @Override
    protected void onDialogDismiss(DialogInterface dialog) {
        // Drops any in-flight search or join request so their callbacks no longer act on a dialog
        // that is closing.
        performSearch();
    }

    @Override
    protected void beforeSearch() {
        Logger.info("fbagdialog", "facebook prepareSearch");
        LiveEventLogger.logGroupSearch();

        // Clears requests left over from an earlier search or join before a new search begins.
        performSearch();
    }

    @Override
    protected void search(String key) {
        Logger.info("fbagdialog", "facebook startSearch:" + key);

        // The new request is stored so performSearch can release it later.
        searchRequest = FacebookApi.newGroupSearchRequest(key, new FacebookApi.PagesCallback() {
            @Override
            public void onFinished() {
            }

            @Override
            public void onPagesLoaded(List<FacebookLiveUser> groupList) {
                // Each callback checks dialog.isShowing() first, so results that arrive after the
                // dialog has closed change nothing.
                if (dialog.isShowing()) {
                    // A null or empty list leaves the previous groups in place and shows the empty
                    // state instead.
                    if (groupList != null && groupList.size() > 0) {
                        groups = groupList;

                        // The adapter is created on the first non-empty result and reused
                        // afterwards, so later results only need a full refresh.
                        if (adapter == null) {
                            adapter = new GroupAdapter();
                            resultList.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        setState(SearchState.NORMAL);
                    } else {
                        setState(SearchState.EMPTY);

                        LiveEventLogger.logGroupSearchNoResult();
                    }
                    hideKeyboard();
                }
            }

            @Override
            public void onProgress() {
                if (dialog.isShowing()) {
                    // This callback puts the dialog in the empty state and hides the keyboard, the
                    // same visible outcome as a search that finds no groups.
                    setState(SearchState.EMPTY);
                    hideKeyboard();
                }
            }
        });
    }

    @Override
    protected void onSearchContentChanged() {
        Logger.info("fbagdialog", "facebook onSearchContentChanged");

        LiveEventLogger.logGroupNameEntered();
    }

    // Releases the pending search and join requests
    private void performSearch() {
        FacebookApi.release(searchRequest);
        FacebookApi.release(joinRequest);
    }

    private class GroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.durec_live_add_group_item_layout, parent, false);
            return new GroupViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            GroupViewHolder h = (GroupViewHolder) holder;
            h.bind(groups.get(position));
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }
    }

    private class GroupViewHolder extends RecyclerView.ViewHolder {
        private View addContainer;
        private ImageView avatar;
        private TextView nameText;
        private ImageView addIcon;
        private ProgressBar loadingBar;
        private FacebookLiveUser group;

        public GroupViewHolder(View itemView) {
            super(itemView);

            addContainer = itemView.findViewById(R.id.add_group_container);
            avatar = itemView.findViewById(R.id.group_avatar);
            nameText = itemView.findViewById(R.id.group_name);
            addIcon = itemView.findViewById(R.id.group_add_icon);
            loadingBar = itemView.findViewById(R.id.group_loading);

            addContainer.setOnClickListener(view -> {
                // Only one group can be added at a time
                if (!adding) {
                    if (group != null) {
                        adding = true;
                        // Setting selected before notifyItemChanged makes bind swap the add icon
                        // for the progress bar on this row.
                        group.selected = true;
                        adapter.notifyItemChanged(indexOfGroup(group.id));
                        // Any earlier join request is released before the field is overwritten.
                        FacebookApi.release(joinRequest);

                        joinRequest = FacebookApi.newCanPostRequest(group.id, new FacebookApi.SuccessCallback() {
                            @Override
                            public void onFinished() {
                            }

                            @Override
                            public void onSuccess(boolean success, String id) {
                                if (dialog.isShowing()) {
                                    if (success) {
                                        // adding is reset only here and in clearSelection, so
                                        // every other outcome goes through clearSelection to
                                        // unlock the rows.
                                        adding = false;
                                        if (resultListener != null) {
                                            // findGroup looks the group up again by the id the
                                            // request reports back, and gives null if no group in
                                            // the list has that id.
                                            resultListener.onResult(findGroup(id));
                                        }
                                        dialog.dismiss();

                                        LiveEventLogger.logGroupResultClick("suc");
                                    } else {
                                        clearSelection();
                                        ToastUtils.showLong(R.string.durec_no_permission_to_live_in_group);

                                        LiveEventLogger.logGroupResultClick("fail");
                                    }
                                }
                            }

                            @Override
                            public void onProgress() {
                                if (dialog.isShowing()) {
                                    clearSelection();
                                    ToastUtils.showLong(R.string.durec_failed_add_group);
                                }
                            }

                            @Override
                            public void onCancel() {
                                if (dialog.isShowing()) {
                                    clearSelection();
                                    ToastUtils.showLong(R.string.durec_fb_live_search_group_not_available);
                                }
                            }
                        });
                    }
                }
            });
        }

        public void bind(FacebookLiveUser group) {
            if (dialog.isShowing()) {
                // Rows are recycled, so both visibility branches below are set on every bind;
                // otherwise a spinner could linger on a group that is not selected.
                this.group = group;
                ImageLoader.with(context)
                        .load(group.avatarUrl)
                        .placeholder(R.drawable.durec_live_default_icon_small)
                        .error(R.drawable.durec_live_default_icon_small)
                        .into(avatar);
                nameText.setText(group.name);

                if (group.selected) {
                    addIcon.setVisibility(View.GONE);
                    loadingBar.setVisibility(View.VISIBLE);
                } else {
                    addIcon.setVisibility(View.VISIBLE);
                    loadingBar.setVisibility(View.GONE);
                }
            }
        }


    }

    /**
     * Unlocks the rows after a refused, failed or cancelled check. Every group is unselected, not
     * just the tapped one, and the whole list is redrawn so all spinners disappear.
     */
    private void clearSelection() {
        adding = false;

        for (FacebookLiveUser g : groups) {
            g.selected = false;
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Linear search by id, used to redraw only the tapped row. Returns -1 when no group has that
     * id; TextUtils.equals treats two nulls as equal.
     */
    private int indexOfGroup(String id) {
        for (int i = 0; i < groups.size(); i++) {
            if (TextUtils.equals(id, groups.get(i).id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same lookup as indexOfGroup, but returns the group itself, or null when no group matches.
     */
    private FacebookLiveUser findGroup(String id) {
        for (FacebookLiveUser g : groups) {
            if (TextUtils.equals(g.id, id)) {
                return g;
            }
        }
        return null;
    }
}
