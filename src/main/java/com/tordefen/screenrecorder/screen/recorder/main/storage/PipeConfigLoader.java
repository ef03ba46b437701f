/*
 * Reads configuration text from several data pipes and hands each to its parser, all in one
 * background task. The pipes are read and parsed one after another on the same thread in the order
 * shown, so a parser that throws stops the remaining ones from running.
 */
package com.tordefen.screenrecorder.screen.recorder.main.storage;

import com.tordefen.screenrecorder.screen.recorder.main.datapipe.DataPipeManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollIntervalParser;
import com.tordefen.screenrecorder.screen.recorder.main.scene.guide.SceneGuideParser;
import com.tordefen.screenrecorder.screen.recorder.main.settings.remote.SettingsDataHandler;
import com.tordefen.screenrecorder.screen.recorder.main.settings.remote.SettingsSyncHandler;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class PipeConfigLoader {

    // Hands each data pipe's stored content to the parser its DataPipeManager callback uses,
    // on a background thread
    public static void load() {
        // Each call hands a new Runnable to ThreadUtils.execute, so calling load twice parses
        // every pipe twice.
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                DataPipeManager manager = DataPipeManager.getInstance();
                // Each getPipeData result reaches its parser without checks, so handling of null
                // or empty content is left to each parser.
                SceneGuideParser.parseAndStore(manager.getPipeData(1));
                SettingsDataHandler.handleData(manager.getPipeData(16));
                SettingsSyncHandler.handleSync(manager.getPipeData(17));
                FeatureSwitchParser.applyFeatureSwitches(manager.getPipeData(14));
                PollIntervalParser.parseIntervals(manager.getPipeData(18));
            }
        });
    }
}
