// Stand-in for the live quiz's socket server (the app's own back end, which can't be reached
// here). It runs one quiz over a WebSocket in the envelope format that QuizSocketManager reads:
// {"type": ..., "message": {...}}. On connect a player gets an "ack" with its access state and
// extra lives; for each question every player gets a "question", may send "reply" envelopes, and
// then gets an "answer" with the per-option counts and its own verdict (correct, revive,
// incorrect, timeout, or not_access once out); at the end each player gets a "finish" with its
// share of the prize, which is added to its balance. Over plain HTTP it also answers the quiz's
// account calls (AthenaApi paths): extra lives and invite codes (/api/revival, /api/revival/apply),
// balance, withdraw and withdraw records (/api/pay/...), the next quiz and the audience
// (/api/activity/...), and the live tools' donation account (/user/update: PayPal e-mail,
// donations on or off, least reward), and the live tools' message robot: its settings
// (/robot/getRobotSettings, /robot/updateRobotSettings) and its custom reply
// (/robot/updateCustomReplyContent, kept where the app reads it, the settings' moderator.channelId).
// For donations it unlinks an account's PayPal (/user/unbindPaypal: no e-mail, donations off),
// gives the range of the least reward in cents (/user/donateScope, setDonateScope; 10-500 by
// default), and, keyed by channel and open to viewers without a session, stores subscribe reports
// (/user/subscribe), counts them (/user/getSubcribeCount) and gives a channel's donate entry
// (/user/donatable: its account's donatable and donation page; no result for a channel it doesn't
// know).
// It also signs users in (/user/login, by their Google account id and
// channel) and hands each its session; accounts are known by that session, the "bduss" header
// (HTTP) or parameter (socket). /user/logout ends a session: its requests then get 401, and the
// user's next sign-in hands a new session to the same account. For the verified-streamer request
// it searches the games it holds by name (/vportal/searchGames.do), stores a channel's request
// (/vportal/commit.do) and gives the channel's state (/vportal/status.do: 1 no request yet, 2 in
// review once one is stored).
// Start it on this machine and point AthenaSettings.setQuizSocketUrl at "ws://127.0.0.1:PORT/ws".
package standin.quiz;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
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

    /**
     * One user of the back end, known by its bduss.
     */
    private static class Account {
        final String reviveCode;
        int cards;
        boolean subscribeBonus = true;
        boolean inviteBonus = true;
        long balance;
        int withdrawChance;
        final List<JsonObject> records = new ArrayList<>();
        /** The live tools' donation account, as the app last updated it. */
        final JsonObject donation = new JsonObject();
        /** The donation page that the last sign-in handed out. */
        String donateUrl;
        /** The message robot's settings: a new user's are the app's defaults (off, 10 minutes). */
        JsonObject robot = new JsonParser().parse("{\"enabled\": false, \"custom\": {\"enabled\": true},"
                + " \"autoReply\": {\"enabled\": true}, \"schedule\": {\"enabled\": true, \"interval\": 600000},"
                + " \"moderator\": {\"enabled\": false, \"interval\": 600000, \"channelId\": \"\"}}")
                .getAsJsonObject();

        Account(String reviveCode, int withdrawChance) {
            this.reviveCode = reviveCode;
            this.withdrawChance = withdrawChance;
        }
    }

    private static class Player {
        final Account account;
        PlayerSocket socket;
        String state;
        int pick = -1;

        Player(Account account, String state) {
            this.account = account;
            this.state = state;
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
    private final Map<String, Account> accounts = new HashMap<>();
    /** The session of each user who signed in, by Google account id. */
    private final Map<String, String> sessions = new HashMap<>();
    private long withdrawLimitMin = 500;
    private int withdrawChances = 1;
    private JsonObject nextActivity;
    /** The games that the verified-streamer request picks from, by id. */
    private Map<String, String> games = new LinkedHashMap<>();
    /** The verified-streamer request of each channel, by channel id. */
    private final Map<String, JsonObject> vipRequests = new HashMap<>();
    /** The account of each channel signed in, by channel id. */
    private final Map<String, Account> channels = new HashMap<>();
    /** The senders of the subscribe reports of each channel, by channel id. */
    private final Map<String, List<String>> subscribeReports = new HashMap<>();
    private final Set<String> endedSessions = new HashSet<>();
    private long scopeLeftCents = 10;
    private long scopeRightCents = 500;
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
        games.put("1", "Minecraft");
        games.put("2", "Fortnite");
        games.put("3", "PUBG Mobile");
        games.put("4", "Clash Royale");
        games.put("5", "Mobile Legends");
    }

    /**
     * The games (name by id) that a search for the game a streamer plays most finds.
     */
    public synchronized void setGames(Map<String, String> gamesById) {
        games = new LinkedHashMap<>(gamesById);
    }

    /**
     * The range, in cents, that a streamer's least reward is picked from.
     */
    public synchronized void setDonateScope(long leftCents, long rightCents) {
        scopeLeftCents = leftCents;
        scopeRightCents = rightCents;
    }

    /**
     * The verified-streamer request stored for this channel, or null before one is committed.
     */
    public synchronized JsonObject getVipRequest(String channelId) {
        return vipRequests.get(channelId);
    }

    /**
     * Extra lives of the account with this bduss.
     */
    public synchronized void setReviveCards(String bduss, int count) {
        account(bduss).cards = count;
    }

    /**
     * The smallest balance that may be withdrawn, and how many withdrawals a new account has.
     */
    public synchronized void setWithdrawRules(long limitMinCents, int chances) {
        withdrawLimitMin = limitMinCents;
        withdrawChances = chances;
    }

    /**
     * The quiz that /api/activity/next announces, for users whose language is in countryCode, with
     * its picture and the size of its video stream.
     */
    public synchronized void setNextActivity(String title, String videoId, long expectedStartTs,
                                             boolean started, List<String> countryCode,
                                             String imageUrl, int streamWidth, int streamHeight) {
        nextActivity = new JsonObject();
        nextActivity.addProperty("title", title);
        nextActivity.addProperty("started", started);
        nextActivity.addProperty("expectedStartTs", expectedStartTs);
        nextActivity.addProperty("amount", prizeCents);
        nextActivity.addProperty("currency", "USD");
        nextActivity.addProperty("imageUrl", imageUrl);
        nextActivity.addProperty("streamWidth", streamWidth);
        nextActivity.addProperty("streamHeight", streamHeight);
        nextActivity.addProperty("videoId", videoId);
        nextActivity.add("countryCode", toArray(countryCode));
    }

    private synchronized Account account(String bduss) {
        Account account = accounts.get(bduss);
        if (account == null) {
            account = new Account(Integer.toString(100000 + accounts.size()), withdrawChances);
            accounts.put(bduss, account);
        }
        return account;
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
                } else if (player.account.cards > 0 && !last) {
                    player.account.cards--;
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
            if (won) {
                synchronized (this) {
                    player.account.balance += share;
                }
            }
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

    private static void putIfSent(JsonObject object, String name, String value) {
        if (value != null) {
            object.addProperty(name, value);
        }
    }

    /**
     * The live tools' donation account of the user with this bduss (empty before its first update).
     */
    public synchronized JsonObject getDonationAccount(String bduss) {
        return account(bduss).donation;
    }

    private static JsonArray toArray(List<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) {
            array.add(value);
        }
        return array;
    }

    @Override
    protected NanoHTTPD.Response serveHttp(NanoHTTPD.IHTTPSession session) {
        if ("/user/login".equals(session.getUri())) {
            return login(session);
        }
        String bduss = session.getHeaders().get("bduss");
        JsonObject body = new JsonObject();
        // The next quiz and its audience are shown to guests too, and a channel's subscriptions and
        // donate entry to its viewers.
        boolean open = session.getUri().startsWith("/api/activity/") || session.getUri().equals("/user/subscribe")
                || session.getUri().equals("/user/getSubcribeCount") || session.getUri().equals("/user/donatable");
        if (!open && (bduss == null || bduss.isEmpty() || endedSessions.contains(bduss))) {
            body.addProperty("code", 401);
            return json(body);
        }
        Map<String, String> params = new HashMap<>();
        Map<String, String> files = new HashMap<>();
        if (NanoHTTPD.Method.POST.equals(session.getMethod())) {
            try {
                session.parseBody(files);
            } catch (IOException | NanoHTTPD.ResponseException e) {
                body.addProperty("code", 400);
                return json(body);
            }
        }
        params.putAll(session.getParms());
        synchronized (this) {
            Account account = open ? null : account(bduss);
            int code = 200;
            switch (session.getUri()) {
                case "/api/revival":
                    body.add("info", revivalInfo(account));
                    break;
                case "/api/revival/apply":
                    code = applyRevival(account, params.get("method"), params.get("code"));
                    body.add("info", revivalInfo(account));
                    break;
                case "/api/pay/summary": {
                    JsonObject data = new JsonObject();
                    data.addProperty("amount", account.balance);
                    data.addProperty("withdrawChance", account.withdrawChance);
                    data.addProperty("withDrawLimitMin", withdrawLimitMin);
                    body.add("data", data);
                    break;
                }
                case "/api/pay/records":
                    body.add("data", records(account, params.get("pageNumber")));
                    break;
                case "/api/pay/withdraw":
                    code = withdraw(account, params.get("account"));
                    break;
                case "/api/activity/next":
                    body.add("data", nextActivity);
                    break;
                case "/user/update":
                    account.donation.addProperty("userId", "user-" + bduss);
                    account.donation.addProperty("accountType", "paypal");
                    account.donation.addProperty("donateUrl", account.donateUrl);
                    putIfSent(account.donation, "email", params.get("email"));
                    putIfSent(account.donation, "donatable", params.get("donatable"));
                    putIfSent(account.donation, "minRewardAmount", params.get("minRewardAmountFloat"));
                    body.add("user", account.donation);
                    break;
                case "/user/unbindPaypal":
                    account.donation.remove("email");
                    account.donation.addProperty("donatable", "0");
                    break;
                case "/user/donateScope": {
                    JsonObject scope = new JsonObject();
                    scope.addProperty("minScopeLeft", scopeLeftCents);
                    scope.addProperty("minScopeRight", scopeRightCents);
                    body.add("scope", scope);
                    break;
                }
                case "/user/subscribe":
                    subscribeReports.computeIfAbsent(params.get("channelId"), id -> new ArrayList<>())
                            .add(params.get("senderName"));
                    break;
                case "/user/getSubcribeCount": {
                    JsonObject data = new JsonObject();
                    data.addProperty("count", subscribeReports.getOrDefault(params.get("channelId"),
                            new ArrayList<>()).size());
                    body.add("data", data);
                    break;
                }
                case "/user/donatable": {
                    Account channel = channels.get(params.get("channelId"));
                    if (channel != null) {
                        JsonObject donatable = new JsonObject();
                        donatable.addProperty("donate", channel.donation.has("donatable")
                                ? channel.donation.get("donatable").getAsInt() : 0);
                        donatable.addProperty("url", channel.donateUrl);
                        body.add("donatable", donatable);
                    }
                    break;
                }
                case "/user/logout":
                    endedSessions.add(bduss);
                    break;
                case "/robot/getRobotSettings":
                    body.add("data", account.robot);
                    break;
                case "/robot/updateRobotSettings":
                    if (files.get("postData") == null) {
                        code = 400;
                    } else {
                        account.robot = new JsonParser().parse(files.get("postData")).getAsJsonObject();
                    }
                    break;
                case "/robot/updateCustomReplyContent":
                    if (params.get("content") == null) {
                        code = 400;
                    } else {
                        account.robot.getAsJsonObject("moderator").addProperty("channelId", params.get("content"));
                    }
                    break;
                case "/vportal/searchGames.do": {
                    String query = params.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
                    JsonArray found = new JsonArray();
                    for (Map.Entry<String, String> game : games.entrySet()) {
                        if (game.getValue().toLowerCase(Locale.ROOT).contains(query)) {
                            JsonObject item = new JsonObject();
                            item.addProperty("gameId", game.getKey());
                            item.addProperty("gameName", game.getValue());
                            found.add(item);
                        }
                    }
                    body.add("games", found);
                    break;
                }
                case "/vportal/status.do": {
                    JsonObject result = new JsonObject();
                    result.addProperty("state", vipRequests.containsKey(params.get("channelId")) ? 2 : 1);
                    result.addProperty("expireTime", 0);
                    body.add("result", result);
                    break;
                }
                case "/vportal/commit.do": {
                    String channelId = params.get("channelId");
                    if (channelId == null || channelId.isEmpty()) {
                        code = 400;
                        break;
                    }
                    JsonObject request = new JsonObject();
                    for (String name : new String[]{"channelId", "gameId", "email", "fbAccount", "reason"}) {
                        putIfSent(request, name, params.get(name));
                    }
                    vipRequests.put(channelId, request);
                    break;
                }
                case "/api/activity/audience": {
                    JsonObject data = new JsonObject();
                    int count = 0;
                    for (Player player : players.values()) {
                        if (player.socket != null && player.socket.isOpen()) {
                            count++;
                        }
                    }
                    data.addProperty("count", count);
                    body.add("data", data);
                    break;
                }
                default:
                    return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND,
                            NanoHTTPD.MIME_PLAINTEXT, "not found");
            }
            body.addProperty("code", code);
            return json(body);
        }
    }

    /**
     * Signs in the user of a Google account (openId) and channel, sent with the account's token: the
     * first sign-in opens an account; each one answers with the user's session ("bduss") and user
     * info (its id, the channel's donation page).
     */
    private NanoHTTPD.Response login(NanoHTTPD.IHTTPSession session) {
        JsonObject body = new JsonObject();
        try {
            session.parseBody(new HashMap<String, String>());
        } catch (IOException | NanoHTTPD.ResponseException e) {
            body.addProperty("code", 400);
            return json(body);
        }
        Map<String, String> params = session.getParms();
        String openId = params.get("openId");
        String channelId = params.get("channelId");
        String token = params.get("accessToken");
        if (openId == null || openId.isEmpty() || channelId == null || channelId.isEmpty()
                || token == null || token.isEmpty()) {
            body.addProperty("code", 401);
            return json(body);
        }
        synchronized (this) {
            String bduss = sessions.get(openId);
            if (bduss == null || endedSessions.contains(bduss)) {
                String ended = bduss;
                bduss = UUID.randomUUID().toString();
                sessions.put(openId, bduss);
                if (ended != null) {
                    accounts.put(bduss, accounts.remove(ended));
                }
            }
            Account account = account(bduss);
            channels.put(channelId, account);
            JsonObject userInfo = new JsonObject();
            userInfo.addProperty("userId", openId);
            account.donateUrl = "http://127.0.0.1:" + getListeningPort() + "/donate/" + channelId;
            userInfo.addProperty("donateUrl", account.donateUrl);
            JsonObject result = new JsonObject();
            result.addProperty("bduss", bduss);
            result.add("userInfo", userInfo);
            result.add("messageRobotEnabled", account.robot.get("enabled"));
            body.add("result", result);
            body.addProperty("code", 200);
            return json(body);
        }
    }

    private static JsonObject revivalInfo(Account account) {
        JsonObject info = new JsonObject();
        info.addProperty("cards", account.cards);
        info.addProperty("couldObtainBySubscribe", account.subscribeBonus);
        info.addProperty("couldObtainByInvite", account.inviteBonus);
        info.addProperty("reviveCode", account.reviveCode);
        return info;
    }

    /**
     * Subscribing gives one extra life once. An invite code gives one to the user who enters it
     * (once) and one to the code's owner; a user's own code does not count.
     */
    private int applyRevival(Account account, String method, String code) {
        if ("subscribe".equals(method)) {
            if (!account.subscribeBonus) {
                return 400;
            }
            account.subscribeBonus = false;
            account.cards++;
            return 200;
        }
        if ("invite".equals(method) && account.inviteBonus) {
            for (Account owner : accounts.values()) {
                if (owner != account && owner.reviveCode.equals(code)) {
                    account.inviteBonus = false;
                    account.cards++;
                    owner.cards++;
                    return 200;
                }
            }
        }
        return 400;
    }

    /**
     * The whole balance goes out at once, if it reaches the limit and a withdrawal is left; the
     * record stays "processing" (type 1).
     */
    private int withdraw(Account account, String paypalAccount) {
        if (paypalAccount == null || paypalAccount.isEmpty() || account.withdrawChance <= 0
                || account.balance < withdrawLimitMin) {
            return 400;
        }
        JsonObject record = new JsonObject();
        record.addProperty("createTime", System.currentTimeMillis());
        record.addProperty("amount", account.balance);
        record.addProperty("type", 1);
        account.records.add(0, record);
        account.balance = 0;
        account.withdrawChance--;
        return 200;
    }

    private static JsonObject records(Account account, String pageNumber) {
        int pageSize = 20;
        int page = 0;
        try {
            page = Math.max(0, Integer.parseInt(pageNumber));
        } catch (NumberFormatException e) {
            // The first page.
        }
        JsonArray list = new JsonArray();
        for (int i = page * pageSize; i < Math.min(account.records.size(), (page + 1) * pageSize); i++) {
            list.add(account.records.get(i));
        }
        JsonObject data = new JsonObject();
        data.addProperty("pageIndex", page);
        data.addProperty("pageSize", pageSize);
        data.addProperty("totalCount", account.records.size());
        data.addProperty("totalPages", (account.records.size() + pageSize - 1) / pageSize);
        data.add("records", list);
        return data;
    }

    private static NanoHTTPD.Response json(JsonObject body) {
        return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "application/json",
                body.toString());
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
            String bduss = getHandshakeRequest().getParms().get("bduss");
            Player known = players.get(uid);
            if (known == null) {
                // Only players present before the first question may answer.
                known = new Player(account(bduss == null ? uid : bduss),
                        current < 0 ? "access" : "not_access");
                players.put(uid, known);
            }
            known.socket = this;
            player = known;
            JsonObject message = new JsonObject();
            message.addProperty("state", known.state);
            message.addProperty("reviveCount", known.account.cards);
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
