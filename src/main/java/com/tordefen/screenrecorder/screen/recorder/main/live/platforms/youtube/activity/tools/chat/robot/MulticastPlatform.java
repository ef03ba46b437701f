/*
 * Declares the Retrofit endpoints for the chat robot. One GET reads the current settings, one POST
 * sends a whole settings object as the body, and one POST sends a single custom-reply text. Each
 * method returns an unexecuted Call that the request classes build and run.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot.config.RobotSettingsModel;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.settings.RobotSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;

public interface MulticastPlatform {
    @GET("http://api.example/robot/getRobotSettings")
    Call<RobotSettingsModel> getSettings();

    @POST("http://api.example/robot/updateRobotSettings")
    Call<ApiResponse> updateSettings(@Body RobotSettings config);

    @FormUrlEncoded
    @POST("http://api.example/robot/updateCustomReplyContent")
    Call<ApiResponse> updateCustomReply(@Field("content") String content);
}
