/*
 * Retrofit interface for game search, channel status and report submission. The paths begin with a
 * slash, so they resolve against the host of the client's base URL rather than a fixed host.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface GameApi {

    @GET("/vportal/searchGames.do")
    retrofit2.Call<SearchGamesResponse> searchGames(@Query("query") String query);
    @GET("/vportal/status.do")
    retrofit2.Call<StatusResponse> getStatus(@Query("channelId") String liveChannelId);
    /**
     * All five values are sent as form fields in the body.
     */
    @POST("/vportal/commit.do")
    @FormUrlEncoded
    retrofit2.Call<ApiResponse> commitReport(@Field("channelId") String channelId, @Field("gameId") String gameId, @Field("email") String email,
                                    @Field("fbAccount") String fbAcount, @Field("reason") String reason);
}
