package com.tordefen.screenrecorder.screen.recorder.main.storage;

import com.tordefen.screenrecorder.screen.recorder.main.datapipe.DataPipeManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollIntervalParser;
import com.tordefen.screenrecorder.screen.recorder.main.scene.config.ScenePipeConfig;
import com.tordefen.screenrecorder.screen.recorder.main.settings.config.SettingsPipe16Config;
import com.tordefen.screenrecorder.screen.recorder.main.settings.config.SettingsPipe17Config;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class PipeConfigLoader {

    // Hands each data pipe's content to its config parser on a background thread
    public static void load() {
        // Parsers run one after another on a single worker. An exception in one stops those listed
        // after it.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                DataPipeManager manager = DataPipeManager.getInstance();
                ScenePipeConfig.parse(manager.getPipeId(1));
                SettingsPipe16Config.parse(manager.getPipeId(16));
                SettingsPipe17Config.parse(manager.getPipeId(17));
                Pipe14Config.parse(manager.getPipeId(14));
                PollIntervalParser.parseIntervals(manager.getPipeId(18));
            }
        });
    }
}
