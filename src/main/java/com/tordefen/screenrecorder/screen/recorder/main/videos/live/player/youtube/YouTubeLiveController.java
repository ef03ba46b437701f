/*
 * Drives the on-screen controls of a YouTube live player and overlays incoming chat messages as
 * scrolling danmaku over the video. Three flags (liveMode, inFullscreen, commentFuncEnabled) plus
 * the user's comment toggle decide which controls and overlays are visible; every setter stores
 * its flag and either applies it at once or leaves it to refreshControls. Chat messages enter
 * through showComments, pass through a background loop and reach the danmaku view through
 * addDanmaku, but only once the view reports prepared. Taps on comment, subscribe, donate and
 * reload are forwarded to a LiveControllerListener, and the soft keyboard detector keeps the panel
 * from hiding while the user types.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.player.youtube;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.chat.CountCallback;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.CenteredImageSpan;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.auth.YouTubeLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request.LiveAuthHelper;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.SoftKeyboardDetector;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.detail.chat.ChatMessage;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.report.LiveReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.controller.YouTubeControllerView;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

import java.util.List;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.danmaku.model.IDanmakus;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer;
import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.ui.widget.DanmakuView;

public class YouTubeLiveController extends YouTubeControllerView {

    private TextView titleView;

    private View subscribeButton;
    private TextView subscribeText;
    private ImageView subscribeIcon;
    private View donateButton;

    private View timeControlBar;
    private View commentControlBar;

    private TextView watcherNumber;
    private View commentEditPanel;
    private EditText commentEdit;
    private View commentSend;
    private ImageView commentToggle;
    private View liveIndicator;

    private ImageView fullScreenButton;

    private DanmakuView commentPanel;
    private DanmakuContext danmakuContext;
    private ImageSpan robotIcon;

    private View controlPanel;
    private View headPanel;
    private View reloadButton;

    private LiveControllerListener listener;

    /**
     * True while playing a live stream; it hides the time bar and blocks the play button, and it
     * enables the comment controls.
     */
    private boolean liveMode = false;
    /**
     * Set only by setFullscreenIcon; most live-only controls and the danmaku overlay appear only
     * when this is true.
     */
    private boolean inFullscreen = false;
    /**
     * The user's comment toggle; danmaku show only when this, liveMode, inFullscreen and
     * commentFuncEnabled are all true.
     */
    private boolean commentOn = false;

    /**
     * Requested visibility of the subscribe and donate buttons, kept so refreshControls can apply
     * them when fullscreen turns on.
     */
    private boolean subscribeVisible;
    private boolean donateVisible;
    private boolean commentFuncEnabled = true;

    private SoftKeyboardDetector keyboardDetector;

    //弹幕
    private boolean danmakuReady = false;
    /**
     * Returns an empty set, so the danmaku view starts with no preloaded items and every comment
     * arrives later through addDanmaku.
     */
    private BaseDanmakuParser danmakuParser = new BaseDanmakuParser() {
        @Override
        protected IDanmakus parse() {
            return new Danmakus();
        }
    };
    /**
     * No-op proxy handed to the cache stuffer; nothing is freed or prepared per danmaku.
     */
    private BaseCacheStuffer.Proxy danmakuListener = new BaseCacheStuffer.Proxy() {
        @Override
        public void releaseResource(BaseDanmaku danmaku) {

        }

        @Override
        public void prepareDrawing(BaseDanmaku danmaku, boolean fromWorkerThread) {
        }
    };

    /**
     * True while the soft keyboard is up over the comment box; hide() refuses to hide the controls
     * in live mode while it is set.
     */
    private boolean editFocused = false;

    /**
     * The content layout must be set before bindViews, which looks every view up in it;
     * keyboardDetector is created afterwards, which works because bindViews never touches it.
     */
    public YouTubeLiveController(Context context) {
        super(context);
        setContentLayout(R.layout.durec_youtube_live_player_controller_layout);
        bindViews();
        initKeyboardDetector();
    }

    private void bindViews() {
        titleView = findViewById(R.id.media_controller_title);

        subscribeButton = findViewById(R.id.media_controller_subscribe_btn);
        subscribeText = findViewById(R.id.media_controller_subscribe_text);
        subscribeIcon = findViewById(R.id.media_controller_subscribe_icon);
        donateButton = findViewById(R.id.media_controller_donate_btn);

        timeControlBar = findViewById(R.id.media_controller_time_control_bar);
        commentControlBar = findViewById(R.id.media_controller_comment_control_bar);

        watcherNumber = findViewById(R.id.media_controller_watcher_number);
        commentEditPanel = findViewById(R.id.media_controller_comment_edit_panel);
        commentEdit = findViewById(R.id.media_controller_comment_edit);
        commentSend = findViewById(R.id.media_controller_comment_send);
        commentToggle = findViewById(R.id.media_controller_comment_toggle);
        liveIndicator = findViewById(R.id.media_controller_live_indicator);
        fullScreenButton = findViewById(R.id.media_controller_full_screen);

        commentPanel = findViewById(R.id.media_controller_comment_panel);

        controlPanel = findViewById(R.id.media_controller_control_panel);
        headPanel = findViewById(R.id.media_controller_head_panel);
        reloadButton = findViewById(R.id.media_controller_reload);

        commentPanel.enableDanmakuDrawingCache(true);
        // Danmaku can only be added after prepared() fires; it flips danmakuReady, which
        // canShowDanmaku checks, and starts the view's drawing.
        commentPanel.setCallback(new DrawHandler.Callback() {
            @Override
            public void prepared() {
                Logger.info("yctouollbeou", "Danmaku has ready....");
                danmakuReady = true;
                commentPanel.start();
            }

            @Override
            public void updateTimer(DanmakuTimer drawingInfo) {

            }

            @Override
            public void drawingFinished() {

            }

            @Override
            public void danmakuShown(BaseDanmaku danmaku) {

            }
        });

        danmakuContext = DanmakuContext.create();
        // SpannedCacheStuffer lets spanned text such as the robot icon be drawn, and with
        // duplicate merging off, identical messages each scroll as their own item.
        danmakuContext.setDanmakuStyle(2, new float[]{3f})
                .setScrollSpeedFactor(1.2f)
                .setCacheStuffer(new SpannedCacheStuffer(), danmakuListener)
                .setDuplicateMergingEnabled(false);
        // The view prepares asynchronously and reports through the prepared() callback above.
        commentPanel.prepare(danmakuParser, danmakuContext);

        reloadButton.setOnClickListener(this);
        commentToggle.setOnClickListener(this);
        subscribeButton.setOnClickListener(this);
        donateButton.setOnClickListener(this);
        commentSend.setOnClickListener(this);
        // Keeps the send button shown only while the trimmed text is non-empty, and reports a
        // comment entry each time the box goes from empty to holding real text.
        commentEdit.addTextChangedListener(new TextWatcher() {
            private boolean wasEmpty = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Marks an empty start; it stays set through whitespace-only edits, because
                // afterTextChanged clears it only once the trimmed text is non-empty.
                if (commentEdit.getText().toString().length() == 0) {
                    wasEmpty = true;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any typing counts as interaction with the controller.
                notifyInteract(commentEdit);
            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString().trim();
                commentSend.setVisibility(input.length() > 0 ? View.VISIBLE : View.GONE);
                // Typing "a" into an empty box reports once; typing "b" next does not; clearing
                // the box and typing again reports again.
                if (wasEmpty && commentEdit.getText().toString().trim().length() > 0) {
                    wasEmpty = false;
                    LiveReport.reportCommentEnter("player");
                }
            }
        });
        commentEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitComment();
                }
                // Returning false leaves the event unconsumed, so the keyboard's own handling
                // still runs after the submit.
                return false;
            }
        });
        if (!YouTubeLoginManager.getInstance(getContext()).isLoggedIn()) {
            commentEdit.setInputType(InputType.TYPE_NULL);//未登录，不可编辑
        }
        commentEdit.setOnClickListener(this);
        // The cursor shows only while the keyboard is up; see initKeyboardDetector.
        commentEdit.setCursorVisible(false);

        // Defaults are live mode, zero watchers and comments on. At this point inFullscreen is false,
        // so refreshControls applies the non-fullscreen layout.
        setLiveMode(true);
        setWatcherCount("0");
        setCommentToggled(true);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * The change shows at once only in live fullscreen; otherwise the flag waits for the next
     * refreshControls.
     */
    public void setCommentFuncEnabled(boolean enabled) {
        commentFuncEnabled = enabled;
        if (liveMode && inFullscreen) {
            commentControlBar.setVisibility(enabled ? VISIBLE : INVISIBLE);
            setDanmakuVisible(enabled && commentOn);
        }
    }

    public void setCommentEditPanelVisible(boolean visible) {
        commentEditPanel.setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /**
     * TYPE_NULL stops the box taking text input; TYPE_CLASS_TEXT restores plain text entry.
     */
    public void setCommentEditViewEnabled(boolean enabled) {
        commentEdit.setInputType(enabled ? InputType.TYPE_CLASS_TEXT : InputType.TYPE_NULL);
    }

    public void setLiveMode(boolean isLive) {
        liveMode = isLive;
        refreshControls();
    }

    public void setWatcherCount(String number) {
        watcherNumber.setText(getContext().getString(R.string.durec_number_watcher, number));
    }

    /**
     * Re-enables the button that onClick disables on tap, so a new subscribe state unlocks it,
     * then swaps background, icon, text color and label to match.
     */
    public void setSubscribed(boolean subscribed) {
        subscribeButton.setEnabled(true);
        if (subscribed) {
            subscribeButton.setBackgroundResource(R.drawable.durec_youtube_live_player_subscribed_bg_selector);
            subscribeIcon.setImageResource(R.drawable.durec_youtube_live_player_subscribed_icon_selector);
            subscribeText.setTextColor(getResources().getColorStateList(R.color
                    .durec_youtube_live_player_common_textbtn_text_color_reverse));
            subscribeText.setText(R.string.durec_common_subscribed);
        } else {
            subscribeButton.setBackgroundResource(R.drawable.durec_youtube_live_player_common_textbtn_bg_selector);
            subscribeIcon.setImageResource(R.drawable.durec_youtube_live_player_subscribe_icon_selector);
            subscribeText.setTextColor(getResources().getColorStateList(R.color
                    .durec_youtube_live_player_common_textbtn_text_color));
            subscribeText.setText(R.string.durec_common_subscribe);
        }
    }

    /**
     * Applied now only in fullscreen; outside it refreshControls keeps the button GONE whatever is
     * stored.
     */
    public void setSubscribeVisible(boolean visible) {
        subscribeVisible = visible;
        if (inFullscreen) {
            subscribeButton.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public void setDonateVisible(boolean visible) {
        donateVisible = visible;
        if (inFullscreen) {
            donateButton.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    /**
     * Screen point at the bottom center of the subscribe button, as computed by WindowUtils.
     */
    public Point getSubscribeBtnLocation() {
        return WindowUtils.getViewBottomCenter(subscribeButton);
    }

    public void setHeadPadding(int padding) {
        headPanel.setPadding(0, padding, 0, 0);
    }

    @Override
    public void setFullscreenIcon(boolean isFullscreen) {
        // Fullscreen state is the inFullscreen flag that gates danmaku and the comment bar.
        // Keyboard detection runs only in fullscreen, in landscape.
        inFullscreen = isFullscreen;
        if (isFullscreen) {
            keyboardDetector.startWithOrientation(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            keyboardDetector.stop();
        }
        refreshControls();
    }

    /**
     * Feeds messages to the danmaku view on a background thread, about 50 ms apart, so a batch of
     * 20 takes about one second to play out.
     */
    public void showComments(final List<ChatMessage> messages) {
        if (messages == null || messages.size() == 0) {
            return;
        }

        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < messages.size(); i++) {
                    ChatMessage message = messages.get(i);
                    // Checked again for each message, so leaving fullscreen or live mode mid-batch
                    // skips the rest; the delay below still runs for skipped, null or empty
                    // messages.
                    boolean isPushedToDanmaku = message != null && !TextUtils.isEmpty(message.text) && canShowDanmaku();
                    if (isPushedToDanmaku) {
                        // A message that is both the user's own and the host's is styled as own,
                        // since addDanmaku tests isMine first.
                        boolean isMine = isOwnMessage(message);
                        boolean isHost = isHostMessage(message);
                        addDanmaku(isMine, isHost, message.text);
                    }

                    // 每条弹幕之间间隔50毫秒
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * TextUtils.equals treats two nulls as equal, so a message with no author id counts as own
     * while the live channel id is also unset.
     */
    private boolean isOwnMessage(ChatMessage message) {
        Logger.info("yctouollbeou", "msg = " + message.text + " msg.userid = " + message.authorChannelId + " " +
                "curUserId = " + YoutubeSettings.getInstance()
                .getLiveChannelId());
        return TextUtils.equals(message.authorChannelId, YoutubeSettings.getInstance().getLiveChannelId());
    }

    /**
     * Host messages are those whose author is the robot channel id stored in LiveToolsPreferences.
     */
    private boolean isHostMessage(ChatMessage message) {
        return TextUtils.equals(message.authorChannelId, LiveToolsPreferences.getRobotChannelId());
    }

    @Override
    public boolean show() {
        controlPanel.setVisibility(VISIBLE);

        commentEdit.requestFocus();

        return true;
    }

    @Override
    public boolean hide() {
        if (liveMode && editFocused) {
            return false;
        }
        controlPanel.setVisibility(GONE);
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The player removes this window only as it leaves its own, when the screen closes, so the
        // danmaku view's drawing thread and handler are released here.
        commentPanel.release();
    }

    @Override
    public void setPlayButtonVisible(boolean visible) {
        if (!liveMode || !visible) {//直播时，播放按钮不可显示
            super.setPlayButtonVisible(visible);
            if (visible) {
                setReloadButtonVisible(false);
            }
        }
    }

    /**
     * Showing reload hides play; this does not recurse, since setPlayButtonVisible(false) never
     * calls back here.
     */
    public void setReloadButtonVisible(boolean visible) {
        reloadButton.setVisibility(visible ? VISIBLE : GONE);
        if (visible) {
            setPlayButtonVisible(false);
        }
    }

    /**
     * Recomputes every mode-dependent control from the stored flags and must run after any change
     * to liveMode or inFullscreen. In live fullscreen it shows title, watcher count and comment
     * bar and hides the live badge; in live windowed mode the badge shows instead. Leaving live
     * mode brings back the time bar and also hides the overlay and the keyboard.
     */
    private void refreshControls() {
        boolean fullscreen = inFullscreen;
        boolean isLive = liveMode;
        boolean danmakuVisiblePref = commentOn;
        boolean commentEnabled = commentFuncEnabled;

        fullScreenButton.setImageResource(fullscreen ? R.drawable.durec_live_player_fullscreen_reverse_selector
                : R.drawable.durec_live_player_fullscreen_selector);

        titleView.setVisibility(fullscreen ? VISIBLE : GONE);
        subscribeButton.setVisibility(subscribeVisible && fullscreen ? VISIBLE : GONE);
        donateButton.setVisibility(donateVisible && fullscreen ? VISIBLE : GONE);

        if (isLive) {
            timeControlBar.setVisibility(GONE);
            watcherNumber.setVisibility(fullscreen ? VISIBLE : GONE);
            // Unlike setCommentFuncEnabled, which uses INVISIBLE, a disabled comment bar here is
            // GONE.
            commentControlBar.setVisibility(commentEnabled && fullscreen ? VISIBLE : GONE);
            liveIndicator.setVisibility(fullscreen ? GONE : VISIBLE);
            setDanmakuVisible(commentEnabled && danmakuVisiblePref && fullscreen);
            setPlayButtonVisible(false);
        } else {
            timeControlBar.setVisibility(VISIBLE);
            watcherNumber.setVisibility(GONE);
            commentControlBar.setVisibility(GONE);
            liveIndicator.setVisibility(GONE);
            setDanmakuVisible(false);
            hideKeyboard();
        }
    }

    private void setDanmakuVisible(boolean visible) {
        if (visible) {
            commentPanel.show();
        } else {
            commentPanel.hide();
        }
    }

    public void setLiveControllerListener(LiveControllerListener listener) {
        this.listener = listener;
    }

    /**
     * The overlay changes now only in live fullscreen with comments enabled; otherwise the stored
     * flag is applied by the next refreshControls.
     */
    private void setCommentToggled(boolean toggled) {
        commentOn = toggled;
        commentToggle.setImageResource(toggled ? R.drawable.durec_live_comment_on_selector : R.drawable.durec_live_comment_off_selector);
        if (liveMode && inFullscreen && commentFuncEnabled) {
            setDanmakuVisible(toggled);
        }
    }

    /**
     * Builds one right-to-left scrolling item stamped with the view's current time, so it enters
     * immediately. Text size follows display density: at density 3.0 it is 25 * 2.4 = 60, at 2.0
     * it is 35. Own messages get a green border, host messages the primary dark color with no
     * shadow, and both get priority 1 against 0 for everyone else.
     */
    private void addDanmaku(boolean isMine, boolean isHost, String text) {
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        if (danmaku == null || commentPanel == null || TextUtils.isEmpty(text)) {
            return;
        }
        danmaku.text = buildMessageText(isHost, text);
        danmaku.padding = 5;
        danmaku.isLive = true;
        danmaku.setTime(commentPanel.getCurrentTime());
        danmaku.textSize = 25 * (danmakuParser.getDisplayer().getDensity() - 0.6f);
        danmaku.textColor = Color.WHITE;

        if (isMine) {
            danmaku.priority = 1;
            danmaku.borderColor = Color.GREEN;
        } else if (isHost) {
            danmaku.textShadowColor = 0;
            danmaku.priority = 1;
            danmaku.textColor = getResources().getColor(R.color.durec_colorPrimaryDark);
        } else {
            danmaku.priority = 0;
        }
        commentPanel.addDanmaku(danmaku);
    }

    /**
     * Host messages start with "icon "; the span covers indexes 0 to 3 (length 5 minus 1 gives end
     * 4, exclusive), so the word is drawn as the robot image and the trailing space stays as a gap
     * before the text. The span object is created once and reused.
     */
    private SpannableStringBuilder buildMessageText(boolean isHost, String text) {
        String iconIndicator = "icon ";
        SpannableStringBuilder textSpan = new SpannableStringBuilder();
        if (isHost) {
            textSpan.append(iconIndicator);
            if (robotIcon == null) {
                robotIcon = new CenteredImageSpan(getContext(), R.drawable.durec_robot_message_icon, DynamicDrawableSpan.ALIGN_BASELINE);
            }
            textSpan.setSpan(robotIcon, 0, iconIndicator.length() - 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        textSpan.append(text);
        return textSpan;
    }

    private boolean canShowDanmaku() {
        return liveMode && inFullscreen && danmakuReady;
    }

    /**
     * Hides the send button and hands the edit view to the listener, which reads the text; nothing
     * happens with no listener set.
     */
    private void submitComment() {
        commentSend.setVisibility(View.GONE);
        if (listener != null) {
            listener.onCommentSubmitted(commentEdit);
        }
    }

    /**
     * When logged out, starts the login flow, and text input plus a channel fetch follow only
     * through onReset; codes 1001 and 1005 show the need-login toast. When logged in, it enables
     * typing and fetches the channel only if no live channel id is stored yet.
     */
    private void onCommentEditClicked() {
        if (!YouTubeLoginManager.getInstance(getContext()).isLoggedIn()) {
            // The login call gets null when the view's context is not an Activity.
            Activity activity = getContext() instanceof Activity ? (Activity) getContext() : null;
            YouTubeLoginManager.getInstance(getContext()).setCallback(new CountCallback() {
                @Override
                public void onReset() {
                    commentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
                    fetchChannelInfo();
                }

                @Override
                public void onCount(int code) {
                    if (code == 1001 || code == 1005) {
                        ToastUtils.showLong(R.string.durec_need_log_in_to_comment);
                        LiveReport.reportCommentSendFailReason("player", "Not login");
                    }
                }
            }).login(activity);
        } else {
            commentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            if (TextUtils.isEmpty(YoutubeSettings.getInstance().getLiveChannelId())) {
                fetchChannelInfo();
            }
        }
    }

    private void fetchChannelInfo() {
        // The callbacks here only log the outcome; nothing in this class reads the loaded channel.
        LiveAuthHelper.fetchChannel(new LiveAuthHelper.AuthCallback() {

            @Override
            public void onChannelLoaded(LiveAuthHelper.ChannelInfo channelInfo) {
                Logger.info("yctouollbeou", "get channel info success...");
            }

            @Override
            public void onEmpty() {
                Logger.info("yctouollbeou", "get channel info failed...");
            }

            @Override
            public void onFailure(Exception e) {
                Logger.info("yctouollbeou", "get channel info exception...");
            }
        });
    }

    /**
     * Keyboard shown and hidden events drive editFocused, which hide() checks, and the cursor, so
     * the cursor appears only while typing.
     */
    private void initKeyboardDetector() {
        keyboardDetector = new SoftKeyboardDetector(this);
        keyboardDetector.setListener(new SoftKeyboardDetector.SoftKeyboardListener() {
            @Override
            public void onKeyboardShown() {
                editFocused = true;
                commentEdit.setCursorVisible(true);
                notifyInteract(commentEdit);
            }

            @Override
            public void onKeyboardHidden() {
                editFocused = false;
                commentEdit.setCursorVisible(false);
                notifyInteract(commentEdit);
            }
        });
    }

    /**
     * Clears editFocused and the cursor itself, without waiting for the detector, so hide() is
     * unblocked right away.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        editFocused = false;
        commentEdit.setCursorVisible(false);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.media_controller_comment_toggle:
                setCommentToggled(!commentOn);
                // Turning comments on reports "hide_show", turning them off reports "show_hide".
                LiveReport.reportCommentShow(commentOn ? "hide_show" : "show_hide");
                break;
            case R.id.media_controller_comment_edit:
                onCommentEditClicked();
                break;
            case R.id.media_controller_comment_send:
                hideKeyboard();
                submitComment();
                break;
            case R.id.media_controller_subscribe_btn:
                // Stays disabled until setSubscribed is called, which blocks repeated taps while
                // the request is pending.
                subscribeButton.setEnabled(false);
                if (listener != null) {
                    listener.onSubscribeClicked(v);
                }
                break;
            case R.id.media_controller_donate_btn:
                if (listener != null) {
                    listener.onDonateClicked(v);
                }
                break;
            case R.id.media_controller_reload:
                reloadButton.setVisibility(View.GONE);
                if (listener != null) {
                    listener.onReloadClicked(v);
                }
                break;
        }
    }

    /**
     * Callbacks to the hosting screen; each one is skipped silently while no listener is set.
     */
    public interface LiveControllerListener {
        void onSubscribeClicked(View view);

        void onDonateClicked(View view);

        void onCommentSubmitted(EditText editView);

        void onReloadClicked(View view);
    }
}
