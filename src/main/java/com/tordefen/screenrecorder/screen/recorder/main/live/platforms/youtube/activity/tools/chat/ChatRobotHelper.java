/*
 * Static helpers that connect the chat robot features to remote requests and local preferences.
 * The fetch and update methods wrap a request object in an anonymous callback, then call execute.
 * That callback logs the result and forwards it to the caller's callback, which may be null.
 * fetchModeratorId does its YouTube work on a new thread and hands results back through
 * ThreadUtils.post. It reads the robot channel id that applyRemoteRobotChannelId stores, so that
 * id must be applied first for the remote value to be used. resetRobotSettings writes fixed
 * defaults into the same preferences.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat;

import android.text.TextUtils;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.YouTubeApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.ApiErrorWrapper;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeErrorHandler;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot.reply.CustomSettingsUpdater;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot.config.RobotSettingsFetcher;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot.config.RobotSettingsModel;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.robot.config.RobotSettingsUpdater;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.settings.RobotSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatRobotHelper {

    /**
     * 获取机器人设置参数
     */
    public static void fetchRobotSettings(RobotSettingsCallback callback) {
        // onStart is left empty; only success and error reach the caller.
        RobotSettingsFetcher fetcher = new RobotSettingsFetcher(new BaseBdussRequest.RequestCallback<RobotSettingsModel.RobotSettingsData>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(RobotSettingsModel.RobotSettingsData response) {
                // A null callback is allowed; the result is then only dropped without being
                // logged.
                if (callback != null) {
                    Logger.info("mdrtrmngr", "get robot settings");
                    callback.onSuccess(response);
                }
            }

            @Override
            public void onError(String msg) {
                if (callback != null) {
                    Logger.info("mdrtrmngr", "get robot settings failed, " + msg);
                    callback.onFailure(msg);
                }
            }
        });

        // execute only starts the request, so this method returns before any callback fires.
        fetcher.execute();
    }

    public static void updateCustomSettings(String customContent, CustomUpdateCallback callback) {
        // The BaseResult body is not passed on; callers learn only success, or failure with a
        // message.
        CustomSettingsUpdater updater = new CustomSettingsUpdater(customContent, new BaseBdussRequest.RequestCallback<ApiResponse.BaseResult>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(ApiResponse.BaseResult response) {
                if (callback != null) {
                    Logger.info("mdrtrmngr", "update custom success");
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(String msg) {
                if (callback != null) {
                    Logger.info("mdrtrmngr", "update custom content failed, " + msg);
                    callback.onFailure(msg);
                }
            }
        });
        updater.execute();
    }


    /**
     * 更新机器人设置参数
     */
    public static void updateRobotSettings(RobotSettings settings, RobotUpdateCallback callback) {
        // Same forwarding pattern as the other two requests, with a message-free success.
        RobotSettingsUpdater updater = new RobotSettingsUpdater(settings, new BaseBdussRequest.RequestCallback<ApiResponse.BaseResult>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(ApiResponse.BaseResult response) {
                if (callback != null) {
                    Logger.info("mdrtrmngr", "update robot settings");
                    callback.onSuccess();
                }
            }

            @Override
            public void onError(String msg) {
                if (callback != null) {
                    Logger.info("mdrtrmngr", "update robot settings failed, " + msg);
                    callback.onFailure(msg);
                }
            }

        });
        updater.execute();
    }

    /**
     * 直播间moderator id
     */
    public static void fetchModeratorId(final ChatIdCallback callback) {
        // Each call starts its own thread because the lookups below run synchronously.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String chatId = YoutubeSettings.getInstance().getLiveVideoChatId();
                Logger.info("mdrtrmngr", "local live chat id = " + chatId);
                // A cached chat id skips the network request entirely.
                if (TextUtils.isEmpty(chatId)) {
                    // 请求chatId
                    try {
                        // The value this call returns is used as the chat id from here on.
                        chatId = YouTubeApi.getPersistentBroadcastTitle();
                    } catch (IOException e) {
                        // Only a live-streaming-disabled error ends with code 2. Any other
                        // IOException leaves chatId empty and falls through to code 1 below.
                        if (e instanceof GoogleJsonResponseException) {
                            if (YoutubeErrorHandler.isLiveStreamingDisabled(new ApiErrorWrapper((GoogleJsonResponseException) e))) {
                                if (callback != null) {
                                    ThreadUtils.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            callback.onError(2);
                                        }
                                    });

                                }
                                // Returning here keeps code 1 from also being reported for the
                                // same call.
                                return;
                            }
                        }
                    }
                    Logger.info("mdrtrmngr", "request live chat id = " + chatId);
                }
                // chatId is still empty when both the cache and the request yielded nothing, or
                // the request threw.
                if (TextUtils.isEmpty(chatId)) {
                    if (callback != null) {
                        ThreadUtils.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onError(1);
                            }
                        });
                    }
                } else {
                    // This is the id stored by applyRemoteRobotChannelId, or its default.
                    String channelId = LiveToolsPreferences.getRobotChannelId();
                    Logger.info("mdrtrmngr", "robot channel id = " + channelId);
                    String moderatorId = YouTubeApi.addModerator(chatId, channelId);
                    Logger.info("mdrtrmngr", "request moderatorId = " + moderatorId);
                    // Without a callback the moderator is still added; the outcome is only logged.
                    if (callback != null) {
                        if (TextUtils.isEmpty(moderatorId)) {

                            ThreadUtils.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError(1);
                                }
                            });
                        } else {
                            ThreadUtils.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A non-empty moderator id is delivered through onFailure,
                                    // matching ChatIdCallback's description.
                                    callback.onFailure(moderatorId);
                                }
                            });

                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Reads the robotChannelId key from a JSON string and stores it as the robot channel id. The
     * built-in default is stored instead if the JSON is invalid, the key is missing, or the value
     * is empty. A preference is written on each of these paths.
     */
    public static void applyRemoteRobotChannelId(String robotChannelContent) {
        String defaultChannelId = "ROBOT_CHANNEL_ID_PLACEHOLDER";
        String robotChannelId = defaultChannelId;
        try {
            JSONObject json = new JSONObject(robotChannelContent);
            robotChannelId = json.getString("robotChannelId");
            Logger.info("mdrtrmngr", "remote robot channel id = " + robotChannelId);
            if (TextUtils.isEmpty(robotChannelId)) {
                robotChannelId = defaultChannelId;
            }
        } catch (JSONException e) {

        }
        LiveToolsPreferences.setRobotChannelId(robotChannelId);
    }

    /**
     * 重置机器人参数
     */
    public static void resetRobotSettings() {
        // Defaults: robot off; subscribe, reward and welcome messages on; custom reply off with
        // empty content. Both durations are 600000 ms, which is ten minutes.
        LiveToolsPreferences.setMessageRobotEnabled(false);
        LiveToolsPreferences.setRobotSendSubscribeMsg(true);
        LiveToolsPreferences.setRobotSendRewardMsg(true);
        LiveToolsPreferences.setRobotSendWelcomeMsg(true);
        LiveToolsPreferences.setRobotSendCustomReplyMsg(false);
        LiveToolsPreferences.setRobotWelcomeDuration(600000L);
        LiveToolsPreferences.setRobotCustomReplyDuration(600000L);
        LiveToolsPreferences.setRobotCustomReplyContent("");
    }

    public interface RobotSettingsCallback {
        void onSuccess(RobotSettingsModel.RobotSettingsData settingsData);

        void onFailure(String msg);
    }

    public interface RobotUpdateCallback {
        void onSuccess();

        void onFailure(String msg);
    }

    public interface ChatIdCallback {
        /**
         * onError reports failure codes; code 2 comes only from the live-streaming-disabled check.
         */
        void onError(int errCode); // 1: no live chat id or no moderator id, 2: live streaming disabled

        /**
         * Called with the moderator id when adding the moderator succeeded.
         */
        void onFailure(String msg); // moderator id
    }

    public interface CustomUpdateCallback {

        void onSuccess();

        void onFailure(String msg);
    }


}
