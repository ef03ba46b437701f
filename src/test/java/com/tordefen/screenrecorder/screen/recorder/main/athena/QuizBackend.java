package com.tordefen.screenrecorder.screen.recorder.main.athena;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;

import org.junit.rules.ExternalResource;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.quiz.QuizServer;

/**
 * The quiz back end's stand-in on this machine, and a returning user signed in to it: YouTube
 * account and channel, and the back end's session ("bduss") stored for them.
 */
public class QuizBackend extends ExternalResource {
    public static final String BDUSS = "bduss-1";
    public QuizServer server;
    private final List<QuizServer.Question> questions;
    private final long answerMillis;

    /** A quiz of these questions (1000 cents for the winners; 1.5 s a question, then the answer's). */
    public QuizBackend(long answerMillis, QuizServer.Question... questions) {
        this.answerMillis = answerMillis;
        this.questions = Arrays.asList(questions);
    }

    @Override
    protected void before() throws Exception {
        server = new QuizServer(0, "quiz-1", questions, 1000, 1500, answerMillis);
        server.start(120000, false); // the app sends its heartbeat every 90 s
        String root = "http://127.0.0.1:" + server.getListeningPort() + "/";
        System.setProperty("backend.api.root", root);
        System.setProperty("youtube.api.root", root);
        AthenaSettings.setQuizSocketUrl("ws://127.0.0.1:" + server.getListeningPort() + "/ws");
        YoutubeSettings.getInstance().setAccountId("tester@localhost");
        YoutubeSettings.getInstance().setAppAccessToken("tester@localhost"); // the account's e-mail
        YoutubeSettings.getInstance().setLiveChannelId("UC-tester");
        LiveToolsPreferences.setOpenId("tester@localhost");
        LiveToolsPreferences.setChannelId("UC-tester");
        LiveToolsPreferences.setSessionUserName(BDUSS);
    }

    @Override
    protected void after() {
        System.clearProperty("backend.api.root");
        System.clearProperty("youtube.api.root");
        server.stop();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }
}
