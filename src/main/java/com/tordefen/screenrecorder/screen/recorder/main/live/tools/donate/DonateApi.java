/*
 * Retrofit interface for the donation service. Every endpoint is a full URL under the fixed HOST,
 * so these calls go there whatever base URL the client has. Form posts send their fields in the
 * body, query values go in the URL, and replies decode into ApiResponse or a subclass carrying a
 * payload.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface DonateApi {
    String HOST = "https://donate-api.example";

    String GROUP = "recorder";

    /**
     * The type query is appended after the fixed group parameter, e.g. type 1 gives
     * /user/login?group=recorder&type=1. The server sees the field names, not the parameter names:
     * description goes as openId and tokenId as accessToken.
     */
    @POST(HOST + "/user/login?group=" + GROUP)
    @FormUrlEncoded
    retrofit2.Call<LoginResponse> login(@Query("type") int type,
                               @Field("channelId") String id,
                               @Field("channelTitle") String name,
                               @Field("openId") String description,
                               @Field("accessToken") String tokenId);

    /**
     * The bduss value is sent as a request header, not a field.
     */
    @POST(HOST + "/user/logout")
    retrofit2.Call<ApiResponse> logout(@Header("bduss") String bduss);

    @GET(HOST + "/user/subscribe")
    retrofit2.Call<ApiResponse> subscribe(@Query("senderName") String senderName, @Query("channelId") String subscribeChannelId);

    /**
     * The three update methods share one endpoint and each sends only its own single field.
     */
    @FormUrlEncoded
    @POST(HOST + "/user/update")
    retrofit2.Call<UpdateResponse> updateEmail(@Field("email") String email);

    @FormUrlEncoded
    @POST(HOST + "/user/update")
    retrofit2.Call<UpdateResponse> updateDonatable(@Field("donatable") int donatable);

    @FormUrlEncoded
    @POST(HOST + "/user/update")
    retrofit2.Call<UpdateResponse> updateMinRewardAmount(@Field("minRewardAmountFloat") long minRewardAmountFloat);

    @GET(HOST + "/user/unbindPaypal")
    retrofit2.Call<ApiResponse> unbindPaypal();

    /**
     * smid goes in the URL query even though the method is POST.
     */
    @POST(HOST + "/payment/report")
    retrofit2.Call<ApiResponse> reportPayment(@Query("smid") String smid);

    @GET(HOST + "/user/donateScope")
    retrofit2.Call<DonateScopeResponse> getDonateScope();

    /**
     * 获取打赏入口状态开关
     */
    @GET(HOST + "/user/donatable")
    retrofit2.Call<DonatableResponse> getDonatable(@Query("channelId") String channelId);

    @GET(HOST + "/user/getSubcribeCount")
    retrofit2.Call<SubscribeCountResponse> getSubscribeCount(@Query("channelId") String channelId);
}
