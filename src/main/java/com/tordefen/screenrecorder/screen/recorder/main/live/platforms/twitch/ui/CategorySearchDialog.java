/*
 * Lets the user search Twitch for a game category and hand the chosen entry back through the base
 * LiveSearchDialog's resultListener. initialize supplies the strings and icon the base dialog
 * shows. search starts a game lookup tagged with TAG. Its callback stores the results in the
 * shared categories field and points the RecyclerView adapter at it. Tapping a row passes its
 * KeyValue on and closes the dialog. Closing also cancels any lookup still pending under the same
 * tag.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.dialog.LiveSearchDialog;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.TwitchAccountManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.request.TwitchRequestManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.twitch.user.KeyValue;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.List;

public class CategorySearchDialog extends LiveSearchDialog {
    /**
     * Also serves as the request tag, so cancelRequest(TAG) targets only requests started with
     * this string.
     */
    private static final String TAG = "twigaseadialog";

    /**
     * Replaced as a whole by each non-empty result, and read directly by the adapter, so it is
     * always set before the adapter is created or notified.
     */
    private List<KeyValue> categories;
    private CategoryAdapter adapter;

    public CategorySearchDialog(Context context) {
        super(context);
    }

    @Override
    protected void initialize(Context context) {
        titleResId = R.string.durec_live_search_category;
        promptResId = R.string.durec_twitch_search_no_result_prompt;
        hintResId = R.string.durec_twitch_search_hint;
        emptyIconResId = R.drawable.durec_live_no_category_icon;
    }

    @Override
    protected void onDialogDismiss(DialogInterface di) {
        Logger.info(TAG, "twitch search dialog dismiss");
        // Abandons a lookup still in flight once the dialog closes.
        TwitchRequestManager.cancelRequest(TAG);
    }

    @Override
    protected void beforeSearch() {
        Logger.info(TAG, "facebook prepareSearch");
        LiveEventLogger.logCategorySearch("Twitch");
    }

    @Override
    protected void search(String query) {
        // Cancelling first means only the newest query's response can update the list, not an
        // older one that arrives later.
        TwitchRequestManager.cancelRequest(TAG);
        TwitchAccountManager.searchGame(query, TAG, searchListener);
    }

    @Override
    protected void onSearchContentChanged() {
        Logger.info(TAG, "twitch onSearchContentChanged");
    }

    private TwitchAccountManager.GameListCallback searchListener = new TwitchAccountManager.GameListCallback() {

        @Override
        public void onError(int errorCode, VolleyError error) {
            // On failure the dialog returns to NORMAL and any earlier results stay in place.
            setState(SearchState.NORMAL);
        }

        @Override
        public void onGames(List<KeyValue> categories) {
            // A response arriving after the dialog has closed is ignored.
            if (!dialog.isShowing()) return;
            // A null or empty list switches to the EMPTY state and keeps the previous categories
            // field untouched.
            if (categories != null && categories.size() > 0) {
                CategorySearchDialog.this.categories = categories;
                // The adapter is created on the first non-empty result; later results only need a
                // notify, because the adapter reads the field that was just replaced.
                if (adapter == null) {
                    adapter = new CategoryAdapter();
                    resultList.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }

                setState(SearchState.NORMAL);

            } else {
                setState(SearchState.EMPTY);
            }
            // Reached on both the results and the empty path.
            hideKeyboard();
        }

    };

    private class CategoryAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            // Inflating against the parent without attaching gives the row the RecyclerView's
            // layout params while leaving attachment to the RecyclerView.
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.durec_live_search_category_item_layout, viewGroup, false);
            return new CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
            ((CategoryViewHolder) viewHolder).bind(categories.get(position));
        }

        @Override
        public int getItemCount() {
            // Safe to dereference because the adapter only exists after a non-empty result has set
            // categories.
            return categories.size();
        }
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private TextView nameView;
        private KeyValue category;

        public CategoryViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.search_category_container);
            nameView = view.findViewById(R.id.category_name);

            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The selection is reported only when a category is bound and a listener is
                    // set, but the dialog is dismissed on every tap.
                    if (category != null && resultListener != null) {
                        Logger.info(TAG, "select game = " + category.key);
                        LiveEventLogger.logCategoryAdd("Twitch");
                        resultListener.onResult(category);
                    }
                    dialog.dismiss();
                }
            });
        }

        public void bind(KeyValue category) {
            // When the dialog is no longer showing, binding is skipped and the holder keeps its
            // previous category.
            if (!dialog.isShowing()) return;
            this.category = category;
            nameView.setText(category.key);
        }
    }
}
