// Stand-in for the live quiz's socket server (the app's own back end, which can't be reached
// here). It runs one quiz over a WebSocket in the envelope format that QuizSocketManager reads:
// {"type": ..., "message": {...}}. On connect a player gets an "ack" with its access state and
// extra lives; for each question every player gets a "question", may send "reply" envelopes, and
// then gets an "answer" with the per-option counts and its own verdict (correct, revive,
// incorrect, timeout, or not_access once out); at the end each player gets a "finish" with its
// share of the prize. Start it on this machine and point AthenaSettings.setQuizSocketUrl at
// "ws://127.0.0.1:PORT/ws".
package standin.quiz;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

public class QuizServer extends NanoWSD {

    public static class Question {
        final String title;
        final List<String> options;
        final int answer;

        public Question(String title, List<String> options, int answer) {
            this.title = title;
            this.options = options;
            this.answer = answer;
        }
    }

    private static class Player {
        final String uid;
        PlayerSocket socket;
        String state;
        int revives;
        int pick = -1;

        Player(String uid, String state, int revives) {
            this.uid = uid;
            this.state = state;
            this.revives = revives;
        }

        boolean inGame() {
            return "access".equals(state) || "correct".equals(state) || "revive".equals(state);
        }
    }

    private final String quizId;
    private final List<Question> questions;
    private final long prizeCents;
    private final long questionMillis;
    private final long answerMillis;
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, Integer> reviveCards = new ConcurrentHashMap<>();
    private volatile int current = -1;
    private volatile boolean acceptingReplies;

    public QuizServer(int port, String quizId, List<Question> questions, long prizeCents,
                      long questionMillis, long answerMillis) {
        super("127.0.0.1", port);
        this.quizId = quizId;
        this.questions = questions;
        this.prizeCents = prizeCents;
        this.questionMillis = questionMillis;
        this.answerMillis = answerMillis;
    }

    /**
     * Extra lives a player has when it joins.
     */
    public void setReviveCards(String uid, int count) {
        reviveCards.put(uid, count);
    }

    /**
     * Runs the quiz on its own thread; players who join after it started may only watch.
     */
    public Thread runQuiz() {
        Thread thread = new Thread(() -> {
            try {
                for (int i = 0; i < questions.size(); i++) {
                    askQuestion(i);
                    Thread.sleep(questionMillis);
                    acceptingReplies = false;
                    sendAnswers(i);
                    Thread.sleep(answerMillis);
                }
                sendFinish();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "QuizServer");
        thread.start();
        return thread;
    }

    private void askQuestion(int index) {
        Question question = questions.get(index);
        for (Player player : players.values()) {
            player.pick = -1;
        }
        current = index;
        acceptingReplies = true;
        JsonObject message = new JsonObject();
        message.addProperty("title", question.title);
        message.addProperty("seqNo", index);
        message.addProperty("quizId", quizId);
        message.addProperty("duration", questionMillis);
        message.addProperty("expireTs", System.currentTimeMillis() + questionMillis);
        message.add("options", toArray(question.options));
        broadcast("question", message);
    }

    private void sendAnswers(int index) {
        Question question = questions.get(index);
        int[] counts = new int[question.options.size()];
        int total = 0;
        for (Player player : players.values()) {
            if (player.inGame() && player.pick >= 0 && player.pick < counts.length) {
                counts[player.pick]++;
                total++;
            }
        }
        boolean last = index == questions.size() - 1;
        for (Player player : players.values()) {
            if (player.inGame()) {
                if (player.pick == question.answer) {
                    player.state = "correct";
                } else if (player.revives > 0 && !last) {
                    player.revives--;
                    player.state = "revive";
                } else {
                    player.state = player.pick < 0 ? "timeout" : "incorrect";
                }
            } else {
                player.state = "not_access";
            }
            JsonObject message = new JsonObject();
            message.addProperty("title", question.title);
            message.addProperty("quizId", quizId);
            message.addProperty("seqNo", index);
            message.addProperty("state", player.state);
            message.addProperty("answer", question.answer);
            message.addProperty("total", total);
            message.add("options", toArray(question.options));
            JsonArray countArray = new JsonArray();
            for (int count : counts) {
                countArray.add(count);
            }
            message.add("counts", countArray);
            send(player, "answer", message);
        }
    }

    private void sendFinish() {
        List<Player> winners = new ArrayList<>();
        for (Player player : players.values()) {
            if (player.inGame()) {
                winners.add(player);
            }
        }
        long share = winners.isEmpty() ? 0 : prizeCents / winners.size();
        for (Player player : players.values()) {
            boolean won = winners.contains(player);
            JsonObject message = new JsonObject();
            message.addProperty("quizId", quizId);
            message.addProperty("won", won);
            message.addProperty("amount", won ? share : 0);
            message.addProperty("currency", "USD");
            send(player, "finish", message);
        }
    }

    private void onReply(Player player, JsonObject message) {
        if (!acceptingReplies || !player.inGame()) {
            return;
        }
        if (!quizId.equals(message.get("quiz_id").getAsString())
                || message.get("seq_no").getAsInt() != current) {
            return;
        }
        // The last tap before the question closes counts.
        player.pick = message.get("option_no").getAsInt();
    }

    private void broadcast(String type, JsonObject message) {
        for (Player player : players.values()) {
            send(player, type, message);
        }
    }

    private static void send(Player player, String type, JsonObject message) {
        PlayerSocket socket = player.socket;
        if (socket == null || !socket.isOpen()) {
            return;
        }
        JsonObject envelope = new JsonObject();
        envelope.addProperty("type", type);
        envelope.add("message", message);
        try {
            socket.send(envelope.toString());
        } catch (IOException e) {
            // The player dropped; it may reconnect.
        }
    }

    private static JsonArray toArray(List<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    @Override
    protected WebSocket openWebSocket(NanoHTTPD.IHTTPSession handshake) {
        return new PlayerSocket(handshake);
    }

    private class PlayerSocket extends WebSocket {
        private Player player;

        PlayerSocket(NanoHTTPD.IHTTPSession handshake) {
            super(handshake);
        }

        @Override
        protected void onOpen() {
            String uid = getHandshakeRequest().getParms().get("uid");
            if (uid == null) {
                uid = "";
            }
            Player known = players.get(uid);
            if (known == null) {
                // Only players present before the first question may answer.
                known = new Player(uid, current < 0 ? "access" : "not_access",
                        reviveCards.containsKey(uid) ? reviveCards.get(uid) : 0);
                players.put(uid, known);
            }
            known.socket = this;
            player = known;
            JsonObject message = new JsonObject();
            message.addProperty("state", known.state);
            message.addProperty("reviveCount", known.revives);
            QuizServer.send(known, "ack", message);
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
        }

        @Override
        protected void onMessage(WebSocketFrame frame) {
            String text = frame.getTextPayload();
            // Empty frames are the client's heartbeat.
            if (text == null || text.trim().isEmpty()) {
                return;
            }
            JsonObject envelope = new JsonParser().parse(text).getAsJsonObject();
            if ("reply".equals(envelope.get("type").getAsString())) {
                onReply(player, envelope.get("message").getAsJsonObject());
            }
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
        }
    }
}
