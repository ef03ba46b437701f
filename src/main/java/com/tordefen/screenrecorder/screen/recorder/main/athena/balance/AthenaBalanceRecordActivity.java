/*
 * Shows the user's withdrawal history as a paged, endlessly scrolling list. onCreate builds an
 * adapter over the shared records list and a scroll listener, then requests page 0. loadPage asks
 * BalanceRepository for one page; its callbacks append rows, correct pageIndex and clear the
 * loading flag. The scroll listener reads those same fields (loading, loadedAll, networkAvailable,
 * pageIndex) to decide when to fetch the next page and whether to show the bottom loading view. A
 * single FeedEmptyView serves as both the first-page spinner and the "no records" state.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.balance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaUtils;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.records.Pagination;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.records.PayRecords.PayRecord;
import com.tordefen.screenrecorder.screen.recorder.main.videos.feed.ui.FeedEmptyView;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AthenaBalanceRecordActivity extends BaseActivity {

    /**
     * Starts true so the first load and the footer logic assume a connection; it is only rechecked
     * when scrolling reaches the load threshold.
     */
    private boolean networkAvailable = true;
    /**
     * True from setLoadingState until onLoadFinished, so the scroll listener cannot start a second
     * request while one is in flight.
     */
    private boolean loading;
    /**
     * Once set it is never cleared, so no further pages are requested for the life of the
     * activity.
     */
    private boolean loadedAll;
    /**
     * Raised before a scroll-triggered request, replaced by the server's page index on success and
     * lowered on failure; e.g. at 1, a scroll makes it 2, a failed request puts it back to 1, so
     * the next scroll asks for page 2 again.
     */
    private int pageIndex = 0;
    private View loadingMoreView;
    private FeedEmptyView emptyView;
    /**
     * Rows accumulate across pages and the adapter reads this list directly, so it must only
     * change before notifyDataSetChanged.
     */
    private List<PayRecord> records = new ArrayList<>();
    private RecyclerView.Adapter<RecordViewHolder> adapter;
    /**
     * Created lazily from the first parent's context and reused for every row.
     */
    private LayoutInflater inflater;

    @Override
    public String getActivityAlias() {
        return "balance-detail";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_athena_balance_record_activity);
        initToolbar();
        RecyclerView recyclerView = findViewById(R.id.durec_athena_balance_detail_recyclerview) ;
        loadingMoreView = findViewById(R.id.durec_balance_detail_loading_more_view);
        emptyView = findViewById(R.id.durec_balance_detail_empty_view);
        emptyView.setEmptyTip(R.string.durec_no_withdrawals_record_history);
        emptyView.setEmptyIcon(R.drawable.durec_no_cash_record_history);
        adapter = new RecyclerView.Adapter<RecordViewHolder>() {
            @Override
            public RecordViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                Context context = parent.getContext();
                if (inflater == null) {
                    inflater = LayoutInflater.from(context);
                }
                View rootView = inflater.inflate(R.layout.durec_athena_balance_detail_item, parent,
                        false);
                return new RecordViewHolder(rootView);
            }

            @Override
            public void onBindViewHolder(RecordViewHolder holder, int position) {
                holder.bind(records.get(position));
            }

            @Override
            public int getItemCount() {
                return records.size();
            }
        };
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAnimation(null);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // The cast holds because a LinearLayoutManager is set on this view just above.
                LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
                int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                int completelyLastVisiblePosition =
                        layoutManager.findLastCompletelyVisibleItemPosition();

                // load more
                if (lastVisibleItem >= (totalItemCount - 4) && dy > 0) {
                    if (!loadedAll) {
                        // The result is kept in the field because the footer branch below also
                        // uses it.
                        networkAvailable = NetworkUtils.isNetworkAvailable
                                (rv.getContext(), true);
                        if (!loading && networkAvailable) {
                            pageIndex++;
                            Logger.info("blncdtlctvty", "loading more....");
                            loadPage(pageIndex);
                        }
                    }
                }
                // set load more view
                if (completelyLastVisiblePosition > 0 &&
                        completelyLastVisiblePosition >= (totalItemCount - 1)) {
                    if (loading && networkAvailable) {
                        setLoadingMoreVisibility(View.VISIBLE);
                    } else if (!networkAvailable) {
                        ToastUtils.show(R.string.durec_network_error);
                        setLoadingMoreVisibility(View.GONE);
                    } else if (loadedAll){
                        setLoadingMoreVisibility(View.GONE);
                    } else {
                        setLoadingMoreVisibility(View.GONE);
                    }
                }
            }

        });
        // records is empty here, so loadPage shows the full-screen loading state instead of the
        // footer.
        loadPage(0);
    }

    /**
     * Uses the device's default locale and time zone and treats the value as epoch milliseconds; a
     * new formatter is made on each call.
     */
    private String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /**
     * The parameter shadows the field: the request uses the argument, while the callbacks write
     * the field.
     */
    private void loadPage(final int pageIndex) {
        // With no rows yet the empty view shows a spinner; otherwise the bottom loading view is
        // used.
        setLoadingState(records.size() == 0);
        BalanceRepository.loadRecords(new BalanceRepository.RecordCallback() {
            @Override
            public void onLoaded(List<PayRecord> items, Pagination pagination) {
                Logger.info("blncdtlctvty", "pageNumber = " + pagination.pageIndex + ", allPage = " +
                        pagination.pageSize + ", countPerPage = " + pagination.totalCount + ", " +
                        "recordCount = " + pagination.totalPages);
                // The server's page index replaces the local counter, keeping later increments in
                // step with what was actually returned.
                AthenaBalanceRecordActivity.this.pageIndex = pagination.pageIndex;
                records.addAll(items);
                adapter.notifyDataSetChanged();
                // Paging stops when the pageSize field equals the returned pageIndex.
                if (pagination.pageSize == pagination.pageIndex) {
                    loadedAll = true;
                }
                // Both indicators are hidden first so updateEmptyView can then show the "no
                // records" state if the list is still empty.
                onLoadFinished();
                updateEmptyView(records.size());
            }

            @Override
            public void onFailure(String cause) {
                Logger.info("blncdtlctvty", cause);
                // set back
                AthenaBalanceRecordActivity.this.pageIndex--;
                onLoadFinished();
                updateEmptyView(records.size());
            }
        }, pageIndex);
    }

    private void initToolbar() {
        View toolbar = findViewById(R.id.toolBar);
        TextView title = toolbar.findViewById(R.id.durec_title);
        ImageView back = toolbar.findViewById(R.id.durec_back);
        title.setText(R.string.durec_withdrawals_record);
        back.setOnClickListener(v -> finish());
    }

    /**
     * Unlike setEmptyViewVisibility, this shows the empty state itself rather than the loading
     * spinner.
     */
    private void updateEmptyView(int size) {
        if (size == 0) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.showEmpty();
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void setLoadingState(boolean isRefresh) {
        loading = true;
        if (isRefresh) {
            // first page
            setEmptyViewVisibility(View.VISIBLE);
            setLoadingMoreVisibility(View.GONE);
        } else {
            setEmptyViewVisibility(View.GONE);
            setLoadingMoreVisibility(View.VISIBLE);
        }
    }

    private void onLoadFinished() {
        loading = false;
        setEmptyViewVisibility(View.GONE);
        setLoadingMoreVisibility(View.GONE);
    }

    /**
     * Acts only when the visibility actually changes, so showLoading runs once on the switch to
     * visible and a repeat call does not reset the view.
     */
    private void setEmptyViewVisibility(int visibility) {
        if (emptyView != null && emptyView.getVisibility() != visibility) {
            emptyView.setVisibility(visibility);
            if (visibility == View.VISIBLE) {
                emptyView.showLoading();
            }
        }
    }

    private void setLoadingMoreVisibility(int visibility) {
        if (loadingMoreView != null && loadingMoreView.getVisibility() != visibility) {
            loadingMoreView.setVisibility(visibility);
        }
    }

    class RecordViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title;
        TextView date;
        TextView money;

        public RecordViewHolder(View view) {
            super(view);

            icon = (ImageView)
                    view.findViewById(R.id.durec_athena_balance_detail_item_icon);
            title = (TextView)
                    view.findViewById(R.id.durec_athena_balance_detail_item_title);
            date = (TextView)
                    view.findViewById(R.id.durec_athena_balance_detail_item_date);
            money = (TextView)
                    view.findViewById(R.id.durec_athena_balance_detail_item_money);
        }

        public void bind(final PayRecord model) {
            // status 2 is completed, 3 is failed, anything else is still processing
            if (2 == model.type) {
                icon.setImageResource(R.drawable.durec_athena_withdrawal_completed_icon);
                title.setText(R.string.durec_athena_withdrawal_processing_completion);
            } else if (3 == model.type) {
                icon.setImageResource(R.drawable.durec_athena_withdrawal_failed_icon);
                title.setText(R.string.durec_athena_withdrawal_processing_failed);
            } else {
                icon.setImageResource(R.drawable.durec_athena_withdrawal_processing_icon);
                title.setText(R.string.durec_athena_withdrawal_processing);
            }

            date.setText(formatDate(model.createTime));
            // The amount is turned into display text by AthenaUtils using this activity as
            // context.
            String price = AthenaUtils.formatDollarAmount(AthenaBalanceRecordActivity.this, model.amount);
            money.setText(price);
        }
    }

    /**
     * Opens the history screen with a plain intent carrying no extras.
     */
    public static void start(Context context) {
        Intent i = new Intent(context, AthenaBalanceRecordActivity.class);
        context.startActivity(i);
    }

}
