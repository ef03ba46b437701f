/*
 * Keeps the quiz web socket connection and turns its text frames into typed callbacks. Incoming
 * text is checked, and MessageDeserializer splits it into a type and the inner message text.
 * dispatchMessage then parses that text into an ack, question, answer or finish bean for the
 * QuizListener. A Handler runs two timed jobs: a heartbeat every 90 seconds while open, and a
 * reconnect after timeout or end-of-stream failures, using the url saved by connect. sendReply
 * sends the user's choice; close and cancel end the socket and clear both pending jobs.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.socket;

import android.os.Handler;
import android.os.Message;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaSettings;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.AckMessage;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.AnswerMessage;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.FinishMessage;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.QuestionMessage;
import com.tordefen.screenrecorder.screen.recorder.main.athena.bean.SocketEnvelope;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

import okhttp3.OkHttpClient;

import okio.ByteString;

import java.io.EOFException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.concurrent.TimeUnit;

public class QuizSocketManager implements WebSocketClient.Listener{

    private static final int MESSAGE_HEARTBEAT = 1;
    private static final int MESSAGE_RECONNECT = 2;
    private static final String TAG = "QuizSocketManager";

    private Gson gson;
    private QuizListener listener;
    private WebSocketClient webSocketClient;

    /**
     * While true, the next socket timeout may show the connection-failure toast. It is cleared
     * after one toast and set again on each open, so a run of timeouts shows only one toast.
     */
    private boolean errorToastShown = true;
    private boolean heartbeatEnabled = true;
    /**
     * Saved by connect and reused by every reconnect; while it is empty, the reconnect job does
     * not connect.
     */
    private String url = "";
    /**
     * Created with the default constructor, so it runs on the looper of the thread that builds
     * this manager.
     */
    private Handler handler = new Handler() {

        // retryCount keeps its value between messages: it is reset to 1 after a reconnect
        // attempted with network, and raised by each offline retry.
        int retryCount = 1; // 重试次数

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MESSAGE_HEARTBEAT:
                    // The empty frame is sent only while connected. The next heartbeat is queued
                    // either way, until onClosed, onFailure, close or cancel removes it.
                    if (webSocketClient.isConnected()) {
                        webSocketClient.send("");
                    }
                    sendEmptyMessageDelayed(MESSAGE_HEARTBEAT, 90 * 1000);
                    break;
                case MESSAGE_RECONNECT:
                    if (NetworkUtils.isNetworkConnected(DuRecorderApplication.getAppContext().getApplicationContext())) {// 有网络：重连
                        Logger.info(TAG, "handleMessage():reconnect");
                        if (!url.isEmpty()) {
                            webSocketClient.connect(url);
                        }
                        retryCount = 1;
                    } else {// 没网络：延迟重连，最多10次
                        // Offline, retryCount goes from 2 to 11 and each delay is 2^retryCount
                        // seconds: 4, 8, up to 2048 s. After ten such retries no reconnect
                        // is queued until MESSAGE_RECONNECT is posted again.
                        if (retryCount <= 10) {
                            retryCount++;
                            sendEmptyMessageDelayed(MESSAGE_RECONNECT, (int) Math.pow(2, retryCount) * 1000);
                        }
                    }
                    break;
            }
        }
    };

    public QuizSocketManager() {
        GsonBuilder builder = new GsonBuilder();
        // SocketEnvelope is parsed through MessageDeserializer; the inner bean classes use Gson's
        // default field mapping.
        builder.registerTypeAdapter(SocketEnvelope.class, new MessageDeserializer());
        gson = builder.create();
        // Connect, read and write are each limited to 5 seconds. A resulting
        // SocketTimeoutException reaches onFailure, which schedules a reconnect.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        webSocketClient = new WebSocketClient.Builder()
                .setClient(okHttpClient)
                .setListener(this)
                .build();
    }

    public interface QuizListener {
        void onAck(AckMessage ackMessage);

        void onQuestion(QuestionMessage questionMessage);

        void onAnswer(AnswerMessage answerMessage);

        void onFinish(FinishMessage finishMessage);

        void onClosed();
    }

    @Override
    public void onOpen() {
        if (heartbeatEnabled) {
            // The first heartbeat goes out 90 seconds after the socket opens.
            handler.sendEmptyMessageDelayed(MESSAGE_HEARTBEAT, 90 * 1000);
        }
        // A fresh connection allows the timeout toast to show again.
        errorToastShown = true;
        Logger.info(TAG, "onOpen: open");
    }

    @Override
    public void onMessage(String text) {
        Logger.info(TAG, text);
        // Only non-empty text that parses and passes the isJsonObject() check reaches the deserializer. Text
        // read at open time also arrives here.
        if (isValidJson(text)) {
            final SocketEnvelope socketEnvelope;
            try {
                socketEnvelope = gson.fromJson(text, SocketEnvelope.class);
            } catch (JsonParseException e) {
                Logger.error(TAG, e.toString());
                return;
            }
            // For {"type":"question","message":{...}} this passes "question" and the inner
            // object's JSON text.
            dispatchMessage(socketEnvelope.getType(), socketEnvelope.getMessage());
        }

    }

    /**
     * Returns true only for non-empty text whose top-level value is a JSON object. Arrays, bare
     * values and unparsable text give false, and unparsable text is also logged.
     */
    private boolean isValidJson(String json) {
        boolean result = false;
        if (json != null && !json.equals("")) {
            try {
                JsonParser jsonParser = new JsonParser();
                JsonElement jsonElement = jsonParser.parse(json);
                result = jsonElement.isJsonObject();
            } catch (JsonSyntaxException jsonSyntaxException) {
                Logger.error(TAG, "badJson：" + json);
            }
        }
        return result;
    }

    private void dispatchMessage(String type, String message) {
        if (null == listener) {
            return;
        }
        // The type string picks the bean class, and the message text is parsed a second time into
        // that class.
        try {
            int mode = -1;
            // An unknown type keeps mode -1 and falls to the default branches, so it is ignored
            // without logging.
            switch (type) {
                case "ack":
                    mode = 0;
                    break;
                case "question":
                    mode = 1;
                    break;
                case "answer":
                    mode = 2;
                    break;
                case "finish":
                    mode = 3;
                    break;
                default:
                    break;
            }
            switch (mode) {
                case 0:
                    final AckMessage ack = gson.fromJson(message, AckMessage.class);
                    listener.onAck(ack);
                    break;
                case 1:
                    final QuestionMessage question = gson.fromJson(message, QuestionMessage.class);
                    listener.onQuestion(question);
                    break;
                case 2:
                    final AnswerMessage answer = gson.fromJson(message, AnswerMessage.class);
                    listener.onAnswer(answer);
                    break;
                case 3:
                    final FinishMessage finish = gson.fromJson(message, FinishMessage.class);
                    listener.onFinish(finish);
                    break;
                default:
                    break;
            }
        } catch (JsonSyntaxException e) {
            // Malformed inner JSON is logged and the message is dropped.
            Logger.error(TAG, e.toString());
        }
    }

    @Override
    public void onBinaryMessage(ByteString bytes) {
        //不处理
    }

    @Override
    public void onClosed() {
        Logger.info(TAG, "onClosed()：close");
        // Stops the heartbeat. Unlike onFailure, a close does not schedule a reconnect.
        handler.removeMessages(MESSAGE_HEARTBEAT);
        if (null != listener) {
            listener.onClosed();
        }
    }

    @Override
    public void onFailure(Throwable throwable) {
        Logger.info(TAG, throwable.toString());
        // Only timeouts and end-of-stream failures schedule a reconnect 30 seconds later. Any
        // other failure leaves the socket down until connect is called again.
        if (throwable instanceof SocketTimeoutException) {// 超时：延时30s重连
            if (errorToastShown) {
                ToastUtils.show(DuRecorderApplication.getAppContext().
                        getString(R.string.durec_fail_to_connect_service));
                errorToastShown = false;
            }
            handler.sendEmptyMessageDelayed(MESSAGE_RECONNECT, 30 * 1000);
        } else if (throwable instanceof EOFException) {// EOFException：延时30s重连
            handler.sendEmptyMessageDelayed(MESSAGE_RECONNECT, 30 * 1000);
        }
        // Runs for every failure, after any reconnect has been queued, so no heartbeat fires on a
        // socket that has failed.
        handler.removeMessages(MESSAGE_HEARTBEAT);
    }

    public static class MessageDeserializer implements JsonDeserializer<SocketEnvelope> {

        @Override
        public SocketEnvelope deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            final JsonObject jsonObject = json.getAsJsonObject();
            final JsonElement typeElement = jsonObject.get("type");
            final JsonElement messageElement = jsonObject.get("message");
            // The envelope needs a primitive "type" and an object "message"; anything else throws
            // JsonParseException, which onMessage catches and logs. For example,
            // {"type":"ack","message":"ok"} is rejected because message is a string.
            if (typeElement == null || !typeElement.isJsonPrimitive()
                    || messageElement == null || !messageElement.isJsonObject()) {
                throw new JsonParseException("Invalid envelope: " + json);
            }
            final String type = typeElement.getAsString();
            final JsonObject message = messageElement.getAsJsonObject();
            SocketEnvelope socketEnvelope = new SocketEnvelope();
            socketEnvelope.setType(type);
            // The inner object is written back to JSON text so that dispatchMessage can parse it
            // into the bean chosen by type.
            socketEnvelope.setMessage(message.toString());
            return socketEnvelope;
        }
    }

    public void connect(String uid, String bduss) {
        // uid is inserted as is, while bduss is URL-encoded, so a bduss of "a b" becomes "a+b".
        // The result is kept in url for reconnects.
        url = String.format("%1$s?uid=%2$s&bduss=%3$s",
                AthenaSettings.getQuizSocketUrl(), uid, URLEncoder.encode(bduss));
        Logger.info(TAG, "connect: uid=" + uid);
        // WebSocketClient ignores this call while it reports itself connected.
        webSocketClient.connect(url);
    }

    public void setListener(QuizListener listener) {
        this.listener = listener;
    }

    public void sendReply(String quizId, int seqNo, int optionNo) {
        // Builds
        // {"type":"reply","message":{"quiz_id":quizId,"seq_no":seqNo,"option_no":optionNo}}, the
        // same envelope shape the deserializer expects for incoming frames.
        final JsonObject message = new JsonObject();
        message.addProperty("quiz_id", quizId);
        message.addProperty("seq_no", seqNo);
        message.addProperty("option_no", optionNo);

        final JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("type", "reply");
        jsonObject.add("message", message);
        Logger.info(TAG, "send: " + jsonObject.toString());
        // Goes through WebSocketClient.send, which needs a socket created by an earlier connect.
        webSocketClient.send(jsonObject.toString());

    }

    public void close() {
        Logger.info(TAG, "close()：close");
        // Close code 1000 is sent only if the client reports itself connected; the pending
        // heartbeat and reconnect are cleared in every case.
        webSocketClient.closeNormally();
        removeTimeouts();
    }

    public void cancel() {
        Logger.info(TAG, "cancel()：cancel");
        // Drops the socket at once, without a close handshake.
        webSocketClient.cancel();
        removeTimeouts();
    }

    /**
     * Removing MESSAGE_RECONNECT also stops an offline backoff chain, but retryCount keeps its
     * current value.
     */
    private void removeTimeouts() {
        handler.removeMessages(MESSAGE_HEARTBEAT);
        handler.removeMessages(MESSAGE_RECONNECT);
    }
}
