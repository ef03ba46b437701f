/*
 * Retrofit interface for the Athena back end: revive cards, payment records and summary,
 * withdrawals, and the next and audience activities. Each method returns an unexecuted Call, so
 * the caller chooses execute or enqueue. Every annotation carries an absolute URL, which Retrofit
 * uses instead of any base URL.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.api;

import com.tordefen.screenrecorder.screen.recorder.main.athena.api.activity.audience.AudienceResponse;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.activity.next.NextActivityResponse;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.records.PayRecordsResponse;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.summary.PaySummaryResponse;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.revive.ReviveCardResponse;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AthenaApi {
    @GET("https://api.example/api/revival")
    Call<ReviveCardResponse> getRevivalInfo();

    /**
     * The page number is sent as the pageNumber query parameter.
     */
    @GET("https://api.example/api/pay/records")
    Call<PayRecordsResponse> getPayRecords(@Query("pageNumber") int pageNumber);

    @GET("https://api.example/api/revival/apply")
    Call<ReviveCardResponse> applyRevival(@Query("method") String method);

    /**
     * Hits the same endpoint as applyRevival, adding the code as a second query parameter.
     */
    @GET("https://api.example/api/revival/apply")
    Call<ReviveCardResponse> applyRevivalWithCode(@Query("method") String method, @Query("code") String code);

    @GET("https://api.example/api/activity/next")
    Call<NextActivityResponse> getNextActivity();

    @POST("https://api.example/api/pay/withdraw")
    @FormUrlEncoded
    Call<ApiResponse> withdraw(@Field("account") String paypalAccount);

    @GET("https://api.example/api/pay/summary")
    Call<PaySummaryResponse> getPaySummary();

    @GET("https://api.example/api/activity/audience")
    Call<AudienceResponse> getAudienceActivity();
}
