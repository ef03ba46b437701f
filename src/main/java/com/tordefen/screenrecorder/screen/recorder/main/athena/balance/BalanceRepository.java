/*
 * Wraps three network requests (balance summary, paged payment records, withdrawal) behind static
 * methods with small callback interfaces. Each method builds a request with an anonymous
 * RequestCallback, runs execute, and forwards the result to the caller's callback if that callback
 * is non-null. The onStart hooks do nothing.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.balance;

import com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.records.Pagination;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.records.PayRecords;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.records.PayRecords.PayRecord;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.records.PayRecordsRequest;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.summary.PaySummaryRequest;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.summary.PaySummaryResponse;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.withdraw.WithdrawRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;

import java.util.List;

public class BalanceRepository {

    public interface BalanceCallback {
        void onLoaded(PaySummaryResponse.PaySummaryInfo info);
    }

    /**
     * onError is empty, so a failed request never calls the BalanceCallback and the caller stays
     * in its pre-load state.
     */
    public static void loadBalance(final BalanceCallback callback) {
        new PaySummaryRequest(new BaseBdussRequest.RequestCallback<PaySummaryResponse.PaySummaryInfo>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(PaySummaryResponse.PaySummaryInfo data) {
                if (callback != null) {
                    callback.onLoaded(data);
                }
            }

            @Override
            public void onError(String msg) {

            }
        }).execute();
    }

    public interface RecordCallback {
        void onLoaded(List<PayRecord> items, Pagination pagination);
        void onFailure(String cause);
    }

    /**
     * Builds a PayRecordsRequest for the given page; the success path repackages the paging fields
     * and passes the records along.
     */
    public static void loadRecords(final RecordCallback callback, int pageIndex) {
        BaseBdussRequest request = new PayRecordsRequest(pageIndex, new BaseBdussRequest.RequestCallback<PayRecords>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(PayRecords data) {
                // Copies the four paging fields one to one into a new Pagination.
                Pagination pagination = new Pagination();
                pagination.pageIndex = data.pageIndex;
                pagination.pageSize = data.pageSize;
                pagination.totalCount = data.totalCount;
                pagination.totalPages = data.totalPages;

                // The list is handed over as received, with no null check.
                List<PayRecord> items = data.records;
                if (callback != null) {
                    callback.onLoaded(items, pagination);
                }
            }

            @Override
            public void onError(String msg) {
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }
        });
        request.execute();
    }

    public interface WithdrawCallback {
        void onSuccess();
        void onFailure(String cause);
    }

    /**
     * The content of the response is ignored; any success callback counts as a completed
     * withdrawal.
     */
    public static void withdraw(String email, final WithdrawCallback callback) {
        BaseBdussRequest request = new WithdrawRequest(email, new BaseBdussRequest.RequestCallback<ApiResponse.BaseResult>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(ApiResponse.BaseResult data) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(String msg) {
                if (callback != null) {
                    callback.onFailure(msg);
                }
            }
        });
        request.execute();
    }
}
