package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaSettings;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.AckMessage;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.AnswerMessage;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.FinishMessage;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.QuestionMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.EOFException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.quiz.QuizServer;

/** Live quiz room: questions arrive over the socket, replies go back, answers and the result follow. */
@RunWith(RobolectricTestRunner.class)
public class QuizSocketManagerTest {

    private QuizServer server;
    private QuizSocketManager manager;
    private final List<AckMessage> acks = new ArrayList<>();
    private final List<QuestionMessage> questions = new ArrayList<>();
    private final List<AnswerMessage> answers = new ArrayList<>();
    private final List<FinishMessage> finishes = new ArrayList<>();

    @After
    public void tearDown() {
        if (manager != null) {
            manager.cancel();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Joins a two-question quiz and always taps {@code pick}. */
    private void play(int extraLives, final int pick) throws Exception {
        server = new QuizServer(0, "quiz-1", Arrays.asList(
                new QuizServer.Question("2 + 2?", Arrays.asList("3", "4", "5"), 1),
                new QuizServer.Question("Capital of France?", Arrays.asList("Paris", "Rome"), 0)),
                1000, 2000, 200);
        server.setReviveCards("token", extraLives);
        server.start(5000, false);
        AthenaSettings.setQuizSocketUrl("ws://127.0.0.1:" + server.getListeningPort() + "/ws");
        manager = new QuizSocketManager();
        manager.setListener(new QuizSocketManager.QuizListener() {
            @Override
            public void onAck(AckMessage ackMessage) {
                acks.add(ackMessage);
            }

            @Override
            public void onQuestion(QuestionMessage questionMessage) {
                questions.add(questionMessage);
                manager.sendReply(questionMessage.getQuizId(), questionMessage.getSeqNo(), pick);
            }

            @Override
            public void onAnswer(AnswerMessage answerMessage) {
                answers.add(answerMessage);
            }

            @Override
            public void onFinish(FinishMessage finishMessage) {
                finishes.add(finishMessage);
            }

            @Override
            public void onClosed() {
            }
        });
        manager.connect("user-1", "token");
        waitFor(() -> !acks.isEmpty());
        server.runQuiz();
        waitFor(() -> !finishes.isEmpty());
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @Test
    public void aWrongAnswerWithoutExtraLifeLoses() throws Exception {
        play(0, 1);
        assertEquals("access", acks.get(0).getState());
        assertEquals(2, questions.size());
        assertEquals("2 + 2?", questions.get(0).getTitle());
        assertEquals(2000, questions.get(0).getDuration());
        AnswerMessage first = answers.get(0);
        assertEquals("correct", first.getState());
        assertEquals(1, first.getAnswer());
        assertEquals(Arrays.asList(0, 1, 0), first.getCounts());
        // The second question's answer is Paris (0); picking 1 there is wrong with no extra life.
        assertEquals("incorrect", answers.get(1).getState());
        assertFalse(finishes.get(0).isWon());
        assertEquals(0, finishes.get(0).getAmount());
    }

    @Test
    public void aDroppedSocketReconnectsWhenTheNetworkComesBackAfterSomeSeconds() throws Exception {
        play(0, 1);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        manager.cancel();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.onFailure(new EOFException());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(36));
        shadowOf(connectivity).setActiveNetworkInfo(online);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> acks.size() == 2);
    }

    @Test
    public void aFrameWithoutAMessageIsSkipped() {
        manager = new QuizSocketManager();
        manager.onMessage("{\"type\":\"heartbeat\"}");
    }

    @Test
    public void anExtraLiveKeepsAWrongAnswerInTheGame() throws Exception {
        play(1, 0);
        assertEquals(1, acks.get(0).getReviveCount());
        assertEquals("revive", answers.get(0).getState());
        assertEquals("correct", answers.get(1).getState());
        assertTrue(finishes.get(0).isWon());
        assertEquals(1000, finishes.get(0).getAmount());
    }
}
