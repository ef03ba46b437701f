/*
 * Search dialog for picking a live-stream category. Each query from the base LiveSearchDialog
 * becomes a GameApi search request, and the reply fills a RecyclerView whose rows pass the chosen
 * game to the listener and close the dialog. The latest request is kept in searchCall so the one
 * shared callback can drop replies to superseded queries. categories is written by the callback
 * and read by the adapter, which is created on the first non-empty reply and only refreshed after
 * that.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.dialog.LiveSearchDialog;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.GameApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.SearchGamesResponse;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.List;

public class YoutubeCategorySearchView extends LiveSearchDialog {
    private CategoryAdapter categoryAdapter;
    private List<SearchGamesResponse.Game> categories;
    /**
     * Holds only the most recent request; each search overwrites it without cancelling the
     * previous call.
     */
    private Call<SearchGamesResponse> searchCall;

    public YoutubeCategorySearchView(Context context) {
        super(context);
    }

    @Override
    protected void initialize(Context context) {
        // Resource ids read by the base dialog for its title, no-result prompt, search hint and
        // empty-state icon.
        titleResId = R.string.durec_live_search_category;
        promptResId = R.string.durec_twitch_search_no_result_prompt;
        hintResId = R.string.durec_twitch_search_hint;
        emptyIconResId = R.drawable.durec_live_no_category_icon;
    }

    @Override
    protected void onDialogDismiss(DialogInterface dialog) {

    }

    @Override
    protected void beforeSearch() {

    }

    @Override
    protected void search(String filter) {
        LiveEventLogger.logVerificationEditGameSearch(filter);
        // Replacing searchCall before enqueueing makes any reply still in flight for an earlier
        // query fail the identity check in the callback.
        searchCall = ApiClient.getService(GameApi.class).searchGames(filter);
        searchCall.enqueue(categoryCallback);
    }

    @Override
    protected void onSearchContentChanged() {
        Logger.info("twigaseadialog", "twitch onSearchContentChanged");
    }

    /**
     * One callback serves every search. onResponse ignores replies to earlier searches and replies
     * that arrive after the dialog is hidden. onFailure ignores earlier searches and otherwise
     * switches to the empty state.
     */
    private final Callback<SearchGamesResponse> categoryCallback = new Callback<SearchGamesResponse>() {
        @Override
        public void onResponse(Call<SearchGamesResponse> call, Response<SearchGamesResponse> response) {
            if (call == searchCall && dialog.isShowing()) {
                SearchGamesResponse gameResponse = response.body();
                if (gameResponse != null && gameResponse.isSuccess()) {
                    List<SearchGamesResponse.Game> games = gameResponse.games;
                    // A null or empty game list counts as no result, the same as an unsuccessful
                    // reply.
                    if (games != null && games.size() > 0) {
                        categories = games;
                        // The adapter is attached only once; later replies swap categories and
                        // notify it instead of building a new adapter.
                        if (categoryAdapter == null) {
                            categoryAdapter = new CategoryAdapter();
                            resultList.setAdapter(categoryAdapter);
                        } else {
                            categoryAdapter.notifyDataSetChanged();
                        }

                        setState(SearchState.NORMAL);
                    } else {
                        setState(SearchState.EMPTY);
                    }

                    // The keyboard is hidden only when the server reported success, including a
                    // success that found no games.
                    hideKeyboard();
                } else {
                    setState(SearchState.EMPTY);
                }
            }
        }

        @Override
        public void onFailure(Call<SearchGamesResponse> call, Throwable throwable) {
            // Unlike onResponse, this does not check that the dialog is still showing.
            if (call == searchCall) {
                setState(SearchState.EMPTY);
            }
        }
    };

    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        private View container;
        private TextView nameView;
        /**
         * Set in bind and read by the click listener, so a click reports whichever game was last
         * bound to this row.
         */
        private SearchGamesResponse.Game category;

        public CategoryViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.search_category_container);
            nameView = view.findViewById(R.id.category_name);

            // The dialog is dismissed on every click, even when no resultListener is set.
            container.setOnClickListener(v -> {
                if (resultListener != null) {
                    Logger.info("twigaseadialog", "select game = " + category.gameName);
                    resultListener.onResult(category);
                }
                dialog.dismiss();
            });
        }

        public void bind(SearchGamesResponse.Game category) {
            // While the dialog is hidden, the row keeps its previous game and text.
            if (dialog.isShowing()) {
                this.category = category;
                nameView.setText(category.gameName);
            }
        }
    }

    private class CategoryAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.durec_live_search_category_item_layout, parent, false);
            return new YoutubeCategorySearchView.CategoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((YoutubeCategorySearchView.CategoryViewHolder) holder).bind(categories.get(position));
        }

        @Override
        public int getItemCount() {
            // categories is non-null here, because the adapter is created only after categories
            // has been given a non-empty list.
            return categories.size();
        }
    }

}
