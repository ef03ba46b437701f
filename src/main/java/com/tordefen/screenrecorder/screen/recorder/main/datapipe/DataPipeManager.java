/*
 * Wires remotely delivered configuration to local handlers. registerPipes gives c_2.a one
 * anonymous c_2.b_2 per category id. Each callback logs the body it receives, and some also pass
 * that body on to the scene guide, the settings handlers, feature switches, brand matching, poll
 * intervals or the chat robot channel, or start the intro/outro template download. getPipeData
 * maps a small integer type to an id of the same kind and returns whatever c_2.c gives for it.
 * Both methods choose each id from its pair by BuildFlags.internalEnabled, so one flag decides
 * which ids a build both listens to and reads.
 */
package com.tordefen.screenrecorder.screen.recorder.main.datapipe;

import com.dianxinos.library.notify.c_2;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollIntervalParser;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.ChatRobotHelper;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.permission.RemoteBrandMatcher;
import com.tordefen.screenrecorder.screen.recorder.main.scene.guide.SceneGuideParser;
import com.tordefen.screenrecorder.screen.recorder.main.settings.remote.SettingsDataHandler;
import com.tordefen.screenrecorder.screen.recorder.main.settings.remote.SettingsSyncHandler;
import com.tordefen.screenrecorder.screen.recorder.main.storage.FeatureSwitchParser;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.IntroOutroManager;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

/**
 * Apart from the singleton reference it keeps no state, so everything it does lives in the two
 * public methods and the callbacks that registerPipes passes out.
 */
public class DataPipeManager {

    /**
     * Set on the first getInstance call and never cleared in this class, so every later caller
     * gets the same object.
     */
    private static DataPipeManager instance;

    /**
     * The second null check inside the lock matters: two threads that both saw null outside it
     * would otherwise each construct an object, and one of them would be overwritten.
     */
    public static DataPipeManager getInstance() {
        if (instance == null) {
            synchronized (DataPipeManager.class) {
                if (instance == null) {
                    instance = new DataPipeManager();
                }
            }
        }
        return instance;
    }

    /**
     * Private so that getInstance is the only way to get an object.
     */
    private DataPipeManager() {

    }

    /**
     * Nothing here guards against a repeat call, so each call makes every c_2.a registration
     * again. In each pair the first id is used when internalEnabled is false and the second when
     * it is true. Every callback's a method gets the category id and the body as strings.
     */
    public void registerPipes() {
        // Each pipe has one category id per build flavour
        boolean isRelease = !BuildFlags.internalEnabled;

        // Scene guide category: SceneGuideParser parses and stores the body. This is the only log
        // line that prints the category id instead of the body. getPipeData(1) reads this same id
        // pair.
        c_2.a(isRelease ? "58478359e4b003bda6f1696b" : "5847b9df7eaebee76c601980", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, cate id " + cateId);
                SceneGuideParser.parseAndStore(body);
            }
        });

        // The body goes to SettingsDataHandler. getPipeData(16) reads this same id pair, so data
        // taken from there goes through the same handler as data arriving here.
        c_2.a(isRelease ? "5847bd82e4b003bda6f1696d" : "5847ba0e7eaebee76c601981", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + body);
                SettingsDataHandler.handleData(body);
            }
        });

        // The body goes to SettingsSyncHandler. The matching read is getPipeData(17), not
        // getPipeData(2), whose ids differ from these.
        c_2.a(isRelease ? "58745acbe4b003bda6f16b40" : "587375097eaecd6018101382", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + body);
                SettingsSyncHandler.handleSync(body);
            }
        });

        c_2.a(isRelease ? "591c31a3e4b0398c89fb3263" : "591e61cf7eaef59b689affbc", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + body);
            }
        });

        c_2.a(isRelease ? "58b3b846e4b0c422b3b5b8f2" : "58b6385b7eae90011dd8bfbb", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + body);
            }
        });

        c_2.a(isRelease ? "58c614f1e4b0c422b3b5b92d" : "58ca64057eae90011dd8bfe4", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + body);
            }
        });

        c_2.a(isRelease ? "59195dffe4b0398c89fb325e" : "591971fc7eaef59b689affb2", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + body);
            }
        });

        c_2.a(isRelease ? "59195bebe4b0398c89fb325d" : "591972297eaef59b689affb3", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + body);
            }
        });

        c_2.a(isRelease ? "592eba4de4b0398c89fb326c" : "592907a17eaef59b689affdf", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + body);
            }
        });

        c_2.a(isRelease ? "592813bfe4b0398c89fb326a" : "593911937eaef59b689afff1", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
            }
        });

        // Pairs with getPipeData(11). The body itself is only logged, and downloadTemplates is
        // called with no argument, so anything it needs from this category it has to fetch on its
        // own.
        c_2.a(isRelease ? "5940cbef84ae8813976c1447" : "593f93c07eaef59b689afff3", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
                // The intro/outro templates (type 11): fetch the images of those not stored yet.
                IntroOutroManager.getInstance().downloadTemplates();
            }
        });

        c_2.a(isRelease ? "595ca34484aed80b6b76b3d4" : "596319917eaef59b689b0065", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
            }
        });

        c_2.a(isRelease ? "5965b94d84aed80b6b76b3f2" : "596319be7eaef59b689b0066", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
            }
        });

        // The body goes to FeatureSwitchParser.applyFeatureSwitches. The matching read is
        // getPipeData(14).
        c_2.a(isRelease ? "5996831784aed80b6b76b473" : "59953cd77eaef59b689b00cb", new c_2.b_2() {
            @Override
            public void a(String categoryId, String body) {
                Logger.info("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
                FeatureSwitchParser.applyFeatureSwitches(body);
            }
        });

        // A fresh RemoteBrandMatcher is built for every arrival, so no matcher state carries over
        // between two deliveries. The matching read is getPipeData(15).
        c_2.a(isRelease ? "599e8e3a84aed80b6b76b48f" : "599f982e7eaef59b689b00e5", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
                new RemoteBrandMatcher().checkRemoteConfig(body);
            }
        });

        // The body goes to PollIntervalParser.parseIntervals. The matching read is
        // getPipeData(18).
        c_2.a(isRelease ? "59e02cf484aed80b6b76b500" : "59df06087eaef59b689b0163", new c_2.b_2() {
            @Override
            public void a(String categoryId, String body) {
                Logger.info("DataPipeManager", "Promotion Data arrived from data pipe, body:" + body);
                PollIntervalParser.parseIntervals(body);
            }
        });

        c_2.a(isRelease ? "5a4c939384aed80b6b76b5c1" : "5a4f38397eaef59b689b026d", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + body);
            }
        });

        c_2.a(isRelease ? "5a77f79684aed80b6b76b5ec" : "5a966e7a7eaef59b689b02b1", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + body);
            }
        });

        c_2.a(isRelease ? "5ab4c2a084aed80b6b76b607" : "5ac1c1a87eaef59b689b02f3", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + body);
            }
        });

        // The body goes to ChatRobotHelper, which applies a remote robot channel id from it. The
        // matching read is getPipeData(22).
        c_2.a(isRelease ? "5aba03bf84aed80b6b76b621" : "5aa63de87eaef59b689b02b5", new c_2.b_2() {
            @Override
            public void a(String cateId, String body) {
                Logger.info("DataPipeManager", "Data arrived from data pipe, body:" + body);
                ChatRobotHelper.applyRemoteRobotChannelId(body);
            }
        });
    }

    /**
     * Looks up the id pair for type, picks one id with the same release flag that registerPipes
     * uses, and returns c_2.c for that id. For example, getPipeData(11) with internalEnabled false
     * reads the first id of case 11, the same category whose arrival starts the intro/outro
     * download. With internalEnabled true it reads the second id.
     */
    public String getPipeData(int type) {
        boolean release = !BuildFlags.internalEnabled;
        switch (type) {
            case 1:
                return c_2.c(release ? "58478359e4b003bda6f1696b" : "5847b9df7eaebee76c601980");

            case 2:
                // These two ids are not registered in registerPipes, so no callback in this class
                // handles this category; it can only be read.
                return c_2.c(release ? "5865fe5ee4b003bda6f16a90" : "587375367eaecd6018101383");

            case 3:
                return c_2.c(release ? "591c31a3e4b0398c89fb3263" : "591e61cf7eaef59b689affbc");

            case 4:
                return c_2.c(release ? "58b3b846e4b0c422b3b5b8f2" : "58b6385b7eae90011dd8bfbb");

            case 6:
                return c_2.c(release ? "58c614f1e4b0c422b3b5b92d" : "58ca64057eae90011dd8bfe4");

            case 7:
                return c_2.c(release ? "59195bebe4b0398c89fb325d" : "591972297eaef59b689affb3");

            case 8:
                return c_2.c(release ? "59195dffe4b0398c89fb325e" : "591971fc7eaef59b689affb2");

            case 9:
                return c_2.c(release ? "592eba4de4b0398c89fb326c" : "592907a17eaef59b689affdf");

            case 10:
                return c_2.c(release ? "592813bfe4b0398c89fb326a" : "593911937eaef59b689afff1");

            case 11:
                return c_2.c(release ? "5940cbef84ae8813976c1447" : "593f93c07eaef59b689afff3");

            case 12:
                return c_2.c(release ? "595ca34484aed80b6b76b3d4" : "596319917eaef59b689b0065");

            case 13:
                return c_2.c(release ? "5965b94d84aed80b6b76b3f2" : "596319be7eaef59b689b0066");

            case 14:
                return c_2.c(release ? "5996831784aed80b6b76b473" : "59953cd77eaef59b689b00cb");

            case 15:
                return c_2.c(release ? "599e8e3a84aed80b6b76b48f" : "599f982e7eaef59b689b00e5");
            case 16:
                return c_2.c(release ? "5847bd82e4b003bda6f1696d" : "5847ba0e7eaebee76c601981");
            case 17:
                return c_2.c(release ? "58745acbe4b003bda6f16b40" : "587375097eaecd6018101382");
            case 18:
                return c_2.c(release ? "59e02cf484aed80b6b76b500" : "59df06087eaef59b689b0163");
            case 19:
                return c_2.c(release ? "5a4c939384aed80b6b76b5c1" : "5a4f38397eaef59b689b026d");
            case 20:
                return c_2.c(release ? "5a77f79684aed80b6b76b5ec" : "5a966e7a7eaef59b689b02b1");
            case 21:
                return c_2.c(release ? "5ab4c2a084aed80b6b76b607" : "5ac1c1a87eaef59b689b02f3");
            case 22:
                return c_2.c(release ? "5aba03bf84aed80b6b76b621" : "5aa63de87eaef59b689b02b5");
        }
        // Reached for type 5, for zero or negative values and for anything above 22, so callers
        // must be ready for null.
        return null;
    }
}
