package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot.config.RobotSettingsModel;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.settings.RobotSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;

import f.Call;
import f.b.a_2;
import f.b.c_2;
import f.b.e_2;
import f.b.f_2;
import f.b.o;

/**
 * Endpoints for the chat robot settings and its custom reply text. The request classes obtain this
 * service through ApiClient.getService and build their Call from it.
 */
public interface MulticastPlatform {
    @f_2(a = "http://api.example/robot/getRobotSettings")
    Call<RobotSettingsModel> getSettings();

    @o(a = "http://api.example/robot/updateRobotSettings")
    Call<ApiResponse> updateSettings(@a_2 RobotSettings config);

    @e_2
    @o(a = "http://api.example/robot/updateCustomReplyContent")
    Call<ApiResponse> updateCustomReply(@c_2(a = "content") String content);
}
