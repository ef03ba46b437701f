/*
 * Overlays a live room on a player: back, share and login buttons, audience and revive counters, a
 * chat list with a comment input, and a container that holds at most one activity panel. Clicks
 * are routed in onClick, and back, share, login and logged-out comment taps go to listeners the
 * host sets. A SoftKeyboardDetector runs from attach to detach and sets keyboardVisible.
 * dispatchTouchEvent reads that flag to dismiss the keyboard, and it also dismisses the activity
 * panel. The same panel rules drive the back key in dispatchKeyEvent. The PlaybackControls methods
 * have empty bodies, so playback updates do not change this view.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom;

import android.content.Context;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaLoginManager;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaUtils;
import com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.chat.AthenaChatView;
import com.tordefen.screenrecorder.screen.recorder.main.athena.report.AthenaEventReporter;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.SoftKeyboardDetector;
import com.tordefen.screenrecorder.screen.recorder.main.videos.youtube.controller.PlaybackControls;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class LiveRoomView extends FrameLayout implements View.OnClickListener, PlaybackControls {

    private AthenaChatView chatView;
    private TextView audienceCountView;
    private TextView reviveCountView;
    private View backButton;
    private LinearLayout chatContainer;
    private View commentButton;
    private EditText chatInputBox;
    private View chatSendButton;
    private View chatInputView;
    private View shareIcon;
    private View loginButton;
    private String videoId;
    private FrameLayout activityContentContainer;
    private View.OnClickListener playerViewClickListener;
    private SoftKeyboardDetector keyboardWatcher;
    private Vibrator vibrator;
    private View.OnClickListener backClickListener;
    private View.OnClickListener shareClickListener;
    private View.OnClickListener commentClickListener;
    private View.OnClickListener loginClickListener;
    private Context context;
    /**
     * Written only by the keyboard watcher callbacks and read by handleTouchAboveInput. While
     * false, touches are never taken to hide the keyboard.
     */
    private boolean keyboardVisible = false;
    /**
     * When true, isActivityContentShowing reports false, so the back key and touches below the
     * panel leave the panel in place.
     */
    private boolean cancelable;

    public LiveRoomView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {
        View.inflate(getContext(), R.layout.durec_athena_live_room_view, this);

        backButton = findViewById(com.tordefen.screenrecorder.editor.R.id.live_room_back);
        backButton.setOnClickListener(this);

        audienceCountView = findViewById(com.tordefen.screenrecorder.editor.R.id.live_room_audience_count);
        reviveCountView = findViewById(com.tordefen.screenrecorder.editor.R.id.live_room_revive_count);

        shareIcon = findViewById(com.tordefen.screenrecorder.editor.R.id.live_room_share_icon);
        shareIcon.setOnClickListener(this);

        chatContainer = findViewById(com.tordefen.screenrecorder.editor.R.id.live_room_chat_container);
        chatView = findViewById(com.tordefen.screenrecorder.editor.R.id.live_room_chat_view);

        commentButton = findViewById(com.tordefen.screenrecorder.editor.R.id.live_room_comment_btn);
        commentButton.setOnClickListener(this);

        chatInputView = findViewById(com.tordefen.screenrecorder.editor.R.id.live_room_chat_input_view);
        // Raises the input row above its siblings so it draws over the chat list and the panel
        // container.
        chatInputView.bringToFront();
        chatInputBox = findViewById(com.tordefen.screenrecorder.editor.R.id.live_room_chat_input_box);
        chatSendButton = findViewById(com.tordefen.screenrecorder.editor.R.id.live_room_chat_send_btn);
        chatSendButton.setOnClickListener(this);

        loginButton = findViewById(com.tordefen.screenrecorder.editor.R.id.live_room_login_btn);
        loginButton.setOnClickListener(this);

        activityContentContainer = findViewById(com.tordefen.screenrecorder.editor.R.id.live_room_activity_content_container);
        // Used by showActivityContent to vibrate and by hideActivityContent and
        // onDetachedFromWindow to stop it.
        vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Compares by identity against the stored views. A view without a branch here is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == commentButton) {
            handleCommentClick();
        } else if (v == backButton) {
            handleBackClick();
        } else if (v == shareIcon) {
            handleShareClick();
        } else if (v == chatSendButton) {
            handleSendClick();
        } else if (v == loginButton) {
            handleLoginClick();
        }
    }

    /**
     * Logged-in users open the input only after the chat has joined, and otherwise get a
     * network-error toast. Logged-out users are passed to commentClickListener, which can start a
     * login, and nothing happens if it is unset.
     */
    private void handleCommentClick() {
        if (AthenaLoginManager.getInstance().isLoggedIn(context)) {
            if (!chatView.isJoined()) {
                ToastUtils.show(context.getString(com.tordefen.screenrecorder.editor.R.string.durec_network_error));
                return;
            }
            // The name given to the chat comes from YoutubeSettings' live-chat token, set just
            // before the input opens.
            chatView.setUserName(YoutubeSettings.getInstance().getLiveChatToken());
            // Swaps the comment button for the input row. hideChatInput swaps them back when the
            // keyboard closes.
            commentButton.setVisibility(View.GONE);
            chatInputView.setVisibility(View.VISIBLE);
            chatInputBox.requestFocus();
            AthenaUtils.toggleKeyboard(chatInputBox);
            AthenaEventReporter.clickLiveRoomChat(videoId);
        } else {
            if (commentClickListener != null) {
                commentClickListener.onClick(commentButton);
            }
        }

    }

    private void handleBackClick() {
        if (backClickListener != null) {
            backClickListener.onClick(backButton);
        }
    }

    private void handleShareClick() {
        if (shareClickListener != null) {
            shareClickListener.onClick(shareIcon);
        }
    }

    private void handleSendClick() {
        // Trimmed, so input of only spaces, such as "   ", sends nothing and leaves the box and
        // keyboard as they are.
        String content = chatInputBox.getText().toString().trim();
        if (!TextUtils.isEmpty(content)) {
            chatView.sendComment(content);
            chatInputBox.setText("");
            // Hiding the keyboard makes the watcher call onKeyboardHidden, which also hides the
            // input row and resets the chat margin.
            AthenaUtils.hideKeyboard(chatInputBox);
            AthenaEventReporter.clickLiveRoomSend(videoId);
        }
    }

    private void handleLoginClick() {
        if (loginClickListener != null) {
            loginClickListener.onClick(loginButton);
        }
    }

    private void startKeyboardWatcher() {
        // A new detector is created on each attach and stopped on detach, so a re-attached view
        // watches again.
        keyboardWatcher = new SoftKeyboardDetector(this);
        keyboardWatcher.setListener(new SoftKeyboardDetector.SoftKeyboardListener() {
            @Override
            public void onKeyboardShown() {
                keyboardVisible = true;
                // Lifts the chat list by the height of the input row so the newest messages stay
                // above it.
                int bottomMargin = context.getResources().getDimensionPixelSize(com.tordefen.screenrecorder.editor.R.dimen.durec_athena_live_room_edit_view_height);
                setChatContainerBottomMargin(bottomMargin);
            }

            @Override
            public void onKeyboardHidden() {
                // Closing the keyboard in any way, such as back or a touch above the input, always
                // returns to the comment-button state.
                hideChatInput();
                keyboardVisible = false;
                int bottomMargin = context.getResources().getDimensionPixelSize(com.tordefen.screenrecorder.editor.R.dimen.durec_athena_live_room_comment_btn_margin_bottom);
                setChatContainerBottomMargin(bottomMargin);
            }
        });
        keyboardWatcher.start();
    }

    private void setChatContainerBottomMargin(int margin) {
        // The cast needs chatContainer's parent in the layout to be a FrameLayout. Calling
        // setLayoutParams again makes the new margin take effect.
        FrameLayout.LayoutParams params = (LayoutParams) chatContainer.getLayoutParams();
        params.bottomMargin = margin;
        chatContainer.setLayoutParams(params);
    }

    public void hideChatInput() {
        chatInputView.setVisibility(GONE);
        commentButton.setVisibility(VISIBLE);
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public void setLoginBtnVisibility(int visibility) {
        loginButton.setVisibility(visibility);
    }

    public void setReviveCount(int reviveCount) {
        reviveCountView.setText(String.valueOf(reviveCount));
    }

    public void setAudienceCount(int audienceCount) {
        audienceCountView.setText(String.valueOf(audienceCount));
    }

    /**
     * Replaces any panel already shown, so the container holds at most one child. view must be
     * non-null because its class name is logged.
     */
    public void showActivityContent(View view, boolean cancelable) {
        Logger.info("roomController", "showActivityContent: " + view.getClass().getName());
        activityContentContainer.setVisibility(VISIBLE);
        activityContentContainer.removeAllViews();
        activityContentContainer.addView(view);
        this.cancelable = cancelable;
        // Only panels marked cancelable vibrate, for 500 ms. hideActivityContent and detaching
        // stop the vibration early.
        if (cancelable)
            vibrator.vibrate(500);
    }

    public void hideActivityContent() {
        activityContentContainer.removeAllViews();
        activityContentContainer.setVisibility(GONE);
        vibrator.cancel();
    }

    public void setOnBackClickListener(View.OnClickListener l) {
        backClickListener = l;
    }

    public void setOnShareClickListener(View.OnClickListener l) {
        shareClickListener = l;
    }

    public void setOnCommentClickListener(View.OnClickListener l) {
        commentClickListener = l;
    }

    public void setOnLoginClickListener(View.OnClickListener l) {
        loginClickListener = l;
    }

    public void setOnPlayerViewClickListener(View.OnClickListener l) {
        playerViewClickListener = l;
    }

    /**
     * This and the next four PlaybackControls callbacks have empty bodies, so time, progress, play
     * state and button-enable updates are dropped.
     */
    @Override
    public void setDurationTime(String duration) {

    }

    @Override
    public void setCurrentTime(String current) {

    }

    @Override
    public void updateProgress(int progress, int max) {

    }

    @Override
    public void setPlaying(boolean playing) {

    }

    @Override
    public void setControllerButtonsEnabled(boolean enabled) {

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Logger.info("roomController", "dispatchKeyEvent:" + event.getKeyCode() + " event.getAction():" + event.getAction());
        // Only the key-down of back is handled. A showing panel is closed first. If none is
        // showing, backClickListener gets the back press with a null view, so it must not use its
        // argument. With no listener, the event goes to normal dispatch.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (isActivityContentShowing()) {
                hideActivityContent();
                return true;
            }
            if (backClickListener != null) {
                backClickListener.onClick(null);
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Logger.info("roomController", "dispatchTouchEvent:" + ev.getAction());
        // The order matters. A touch that closes the keyboard is consumed before the panel check,
        // and only then do children get the event. Either check consumes every action it matches,
        // including moves and ups.
        return handleTouchAboveInput(ev.getY())
                || handleTouchBelowContent(ev.getY())
                || super.dispatchTouchEvent(ev);
    }

    private boolean handleTouchAboveInput(float eventY) {
        if (keyboardVisible) {
            int[] location = new int[2];
            // The top edge of the input row from getLocationInWindow is compared with the touch's
            // Y. A touch with a smaller Y closes the keyboard and never reaches the chat or
            // player.
            chatInputView.getLocationInWindow(location);
            int editViewY = location[1];
            Logger.info("roomController", "eventY:" + eventY + " editViewY:" + editViewY);
            if (eventY < editViewY) {
                AthenaUtils.hideKeyboard(chatInputBox);
                return true;
            }
        }
        return false;
    }

    private boolean handleTouchBelowContent(float eventY) {
        if (isActivityContentShowing()) {
            int height = activityContentContainer.getHeight();
            Logger.info("roomController", "eventY:" + eventY + " height:" + height);
            // Touches below the panel's height close it. For example, with a container 800 px
            // tall, a touch at Y 950 hides the panel and is consumed, while one at 600 goes on to
            // the panel.
            if (eventY > height) {
                hideActivityContent();
                return true;
            }
        }
        return false;
    }

    private boolean isActivityContentShowing() {
        // True only for a non-empty container holding a panel shown with cancelable false.
        return activityContentContainer.getChildCount() != 0 && !cancelable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Logger.info("roomController", "onTouchEvent:" + event.getAction() + " " + keyboardVisible);
        // Reached only when no child consumed the event. Each unconsumed ACTION_DOWN on the
        // overlay counts as a tap on the player.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (playerViewClickListener != null) {
                playerViewClickListener.onClick(this);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startKeyboardWatcher();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // keyboardWatcher is set in onAttachedToWindow, so this relies on attach having run first.
        keyboardWatcher.stop();
        vibrator.cancel();
    }
}
