/*
 * Shows an application form filled from values stored in LiveToolsPreferences and submits it to
 * the server. Email and Facebook account are edited through input dialogs, the game through
 * YoutubeCategorySearchView, and notes in place. commitRequest checks the network, a reject period
 * and both required fields, then sends everything through GameApi; on success it persists the
 * values and sets the stored status to 2. Each value is kept twice, as the edited copy and the
 * last sent copy, and hasChanges compares them to decide whether back needs confirmation. The
 * submitting flag ties together the loading view, back handling and the asynchronous response.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.TitleBar;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.input.InputDialog;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.account.YoutubeSettings;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.GameApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.SearchGamesResponse.Game;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.NetworkUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.regex.Pattern;

public class RequestVipActivity extends AffinityActivity {

    static final Pattern EMAIL_PATTERN = Pattern.compile("^\\w+((-\\w+)|(\\.\\w+))*@[A-Za-z0-9]+(([.-])[A-Za-z0-9]+)*\\.[A-Za-z0-9]+$");

    private TextView emailView;
    private TextView facebookView;
    private TextView oftenPlayView;
    private TextView submitButton;
    private EditText notesEdit;
    private View loadingView;
    private InputDialog emailDialog;
    private InputDialog facebookDialog;
    /**
     * Game chosen on this screen. When it is null, an empty game id is sent.
     */
    private Game selectedAnchor;
    /**
     * Edited values, updated by the dialogs before anything is sent.
     */
    private String savedEmail;
    private String savedFacebook;
    /**
     * Values last loaded from or written to preferences; hasChanges compares the edited values
     * against these.
     */
    private String committedEmail;
    private String committedFacebook;
    private Game committedAnchor;
    /**
     * Baseline for the notes. Unlike the other fields, the edited notes are read live from
     * notesEdit.
     */
    private String savedNotes;
    /**
     * True from sending until a response is handled or back is pressed; responses that arrive
     * while it is false are ignored.
     */
    private boolean submitting = false;

    public static void start(Context context) {
        Intent intent = new Intent(context, RequestVipActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected String validateAlias() {
        return "youtube";
    }

    @Override
    public String getActivityAlias2() {
        return "request_vip_act";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int vipStatus = LiveToolsPreferences.getVipStatus();
        // Status 3 ends the screen with a toast; the layout and fields are set up only on the
        // other branch.
        if (vipStatus == 3) {
            ToastUtils.show(R.string.durec_vip_gained);
            finish();
        } else {
            setContentView(R.layout.durec_request_vip_activity_layout);
            TitleBar titleBar = TitleBar.from(this);
            titleBar.setTitle(R.string.apply_to_be_anchor)
                    .setIcon(R.drawable.durec_white_question_mark, v -> RequestVipGuideActivity.openWithoutApply(this))
                    .setBackListener(this);

            TextView accountView = findViewById(R.id.account);
            accountView.setText(YoutubeSettings.getInstance().getLiveChatToken());

            findViewById(R.id.item_edit_mail).setOnClickListener(this::editEmail);
            emailView = findViewById(R.id.item_email);
            findViewById(R.id.item_edit_fb_account).setOnClickListener(this::editFbAccount);
            facebookView = findViewById(R.id.item_fb_account);
            findViewById(R.id.item_edit_often_play).setOnClickListener(this::editOftenPlay);
            oftenPlayView = findViewById(R.id.item_often_play);
            notesEdit = findViewById(R.id.edit_notes);
            submitButton = findViewById(R.id.submit);
            submitButton.setOnClickListener(this::commitRequest);
            loadingView = findViewById(R.id.loading_ui);

            // The chained assignments start the edited and committed copies equal, so a freshly
            // opened form reports no changes.
            emailView.setText(savedEmail = committedEmail = LiveToolsPreferences.getVipEmail());
            facebookView.setText(savedFacebook = committedFacebook = LiveToolsPreferences.getVipFbAccount());
            committedAnchor = selectedAnchor = LiveToolsPreferences.getOftenPlayEntry();
            if (null != selectedAnchor) {
                oftenPlayView.setText(selectedAnchor.gameName);
            }
            notesEdit.setText(savedNotes = LiveToolsPreferences.getVipNotes());
            updateSubmitText(vipStatus);
        }
    }

    /**
     * Status 1 gets the submit label; any other value, including 2 after a success, gets the
     * resubmit label.
     */
    void updateSubmitText(int vipStatus) {
        if (vipStatus == 1) {
            submitButton.setText(R.string.submit_application);

        } else {
            submitButton.setText(R.string.resubmit_allication);
        }
    }

    /**
     * Marks a submission as in progress and shows the loading overlay; dismissPanel undoes both.
     */
    void showPanel() {
        submitting = true;
        loadingView.setVisibility(View.VISIBLE);
    }

    void dismissPanel() {
        submitting = false;
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back during a submission only hides the loading view and clears the flag; the request
        // keeps running, but its response will be ignored.
        if (submitting) {
            dismissPanel();
        } else if (hasChanges()) {
            showUnfinishedDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * A difference in email, account, game (checked with Game.isSameGame) or the current notes
     * text counts as an unsaved change.
     */
    private boolean hasChanges() {
        return !TextUtils.equals(savedEmail, committedEmail)
                || !TextUtils.equals(savedFacebook, committedFacebook)
                || !Game.isSameGame(selectedAnchor, committedAnchor)
                || !TextUtils.equals(notesEdit.getText().toString(), savedNotes);
    }

    public void editEmail(View v) {
        // The dialog is built once and reused, so its starting value is read from preferences only
        // on the first open.
        if (emailDialog == null) {
            emailDialog = new InputDialog.InputDialogBuilder(this)
                    .setTitle(getString(R.string.mail_box))
                    .setValue(LiveToolsPreferences.getVipEmail())
                    .setInputType(1)
                    .setSoftInput(true)
                    .setValidator(new InputDialog.InputCallback() {
                        @Override
                        public boolean isSubmittable(String inputContent) {
                            boolean valid;
                            // Only a pattern match updates the shown email and savedEmail; a
                            // mismatch shows an error toast and returns false.
                            if (EMAIL_PATTERN.matcher(inputContent).matches()) {
                                emailView.setText(inputContent);
                                savedEmail = inputContent;
                                valid = true;
                            } else {
                                ToastUtils.show(R.string.mailbox_error);
                                valid = false;
                            }
                            return valid;
                        }
                    })
                    .build();
        }
        emailDialog.show();
    }

    public void editFbAccount(View v) {
        if (facebookDialog == null) {
            facebookDialog = new InputDialog.InputDialogBuilder(this)
                    .setTitle(getString(R.string.facebook_account)).setSubTitle(getString(R.string.facebook_account_detail))
                    .setValue(LiveToolsPreferences.getVipFbAccount()).setInputType(1).setSoftInput(true)
                    .setValidator(new InputDialog.InputCallback() {
                        @Override
                        public boolean isSubmittable(String inputContent) {
                            // Any text is accepted here, including an empty one; emptiness is
                            // caught only at submit time.
                            facebookView.setText(inputContent);
                            savedFacebook = inputContent;
                            return true;
                        }
                    })
                    .build();
        }
        facebookDialog.show();
    }

    public void editOftenPlay(View v) {
        YoutubeCategorySearchView searchMatchView = new YoutubeCategorySearchView(this);
        // The result is cast to Game, so the search view must deliver Game instances.
        searchMatchView.setResultListener(game -> {
            oftenPlayView.setText(((Game) game).gameName);
            selectedAnchor = (Game) game;
        });
        searchMatchView.show();
        LiveEventLogger.logVerificationEditGameClick();
    }

    /**
     * Checks run in order: network, an active reject period (status 4 with the reject time still
     * in the future), email, then account. The first one that fails shows its message, and nothing
     * is sent.
     */
    public void commitRequest(View v) {
        long rejectTime = LiveToolsPreferences.getVipRejectTime();
        int vipStatus = LiveToolsPreferences.getVipStatus();
        // Logged before the checks, so a click that fails them is still counted.
        logRequestType(vipStatus);
        if (!NetworkUtils.isNetworkConnected(this)) {
            ToastUtils.show(R.string.durec_network_error);
        } else if (vipStatus == 4 && System.currentTimeMillis() < rejectTime) {
            showRejectDialog();
        } else {
            String cId = LiveToolsPreferences.getChannelId();
            // The values are copied into locals so the callback persists exactly what was sent,
            // even if the form is edited while the request is pending.
            Game anchor = selectedAnchor;
            String gameId = (anchor == null ? "" : anchor.gameId);
            String email = savedEmail;
            if (TextUtils.isEmpty(email)) {
                ToastUtils.show(R.string.mailbox_required);
            } else {
                String fbAccount = savedFacebook;
                if (TextUtils.isEmpty(fbAccount)) {
                    ToastUtils.show(R.string.facebook_account_required);
                } else {
                    String note = notesEdit.getText().toString();
                    showPanel();
                    GameApi api = ApiClient.getService(GameApi.class);
                    api.commitReport(cId, gameId, email, fbAccount, note).enqueue(new Callback<ApiResponse>() {
                        @Override
                        public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                            // A response that arrives after back was pressed is dropped entirely,
                            // and nothing is persisted.
                            if (submitting) {
                                // Recorded for every handled response, whether or not it
                                // succeeded.
                                LiveToolsPreferences.setRequestVipSendOut();

                                ApiResponse apiResponse = response.body();
                                // A null body, which Retrofit returns for non-2xx responses, is
                                // treated as a connection failure.
                                if (apiResponse == null) {
                                    showErrorAndHide(R.string.durec_fail_to_connect_service);
                                } else if (!apiResponse.isSuccess()) {
                                    if (apiResponse.isUnauthorized()) {
                                        showErrorAndHide(R.string.durec_account_happen_problem_prompt);
                                    } else {
                                        showErrorAndHide(R.string.durec_fail_to_connect_service);
                                    }
                                } else {
                                    // Preferences are written even when the activity is finishing,
                                    // so an accepted request is kept regardless of the UI state.
                                    LiveToolsPreferences.setVipStatus(2);
                                    LiveToolsPreferences.setVipEmail(email);
                                    LiveToolsPreferences.setVipFbAccount(fbAccount);
                                    LiveToolsPreferences.setOftenPlayEntry(anchor);
                                    LiveToolsPreferences.setVipNotes(note);
                                    LiveEventLogger.logVerificationApplySuccess();
                                    // Edit events compare against the committed values before
                                    // those are updated below. The email check reads savedEmail
                                    // live rather than the captured email.
                                    if (!TextUtils.equals(savedEmail, committedEmail)) {
                                        LiveEventLogger.logVerificationEditEmail();
                                    }
                                    if (!TextUtils.equals(savedNotes, note)) {
                                        LiveEventLogger.logVerificationEditNote();
                                    }
                                    // UI state is touched only while the activity is alive;
                                    // updating the committed copies makes hasChanges false again.
                                    if (!isFinishing()) {
                                        committedEmail = email;
                                        committedFacebook = fbAccount;
                                        committedAnchor = anchor;
                                        savedNotes = note;
                                        dismissPanel();
                                        updateSubmitText(2);
                                        showSuccessDialog();
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ApiResponse> call, Throwable t) {
                            // Failures go through the same guard, so they are ignored after back
                            // is pressed or once the activity is finishing.
                            showErrorAndHide(R.string.durec_fail_to_connect_service);
                        }
                    });
                }
            }
        }
    }

    /**
     * Does nothing once the activity is finishing or the submission was cancelled, so a late error
     * never shows a toast on a closed or idle screen.
     */
    private void showErrorAndHide(int stringRes) {
        if (!isFinishing() && submitting) {
            dismissPanel();
            ToastUtils.show(stringRes);
        }
    }

    /**
     * Status 3, or any status not listed, logs nothing.
     */
    private void logRequestType(int status) {
        if (status == 1) {
            LiveEventLogger.logVerificationApplyClick();
        } else if (status == 4) {
            LiveEventLogger.logVerificationRejectedReapplyClick();

        } else if (status == 2) {
            LiveEventLogger.logVerificationInReviewReapplyClick();
        }
    }

    private void showRejectDialog() {
        showDialog(R.string.durec_vip_request_reject, R.string.durec_common_confirm);
    }

    void showSuccessDialog() {
        showDialog(R.string.submit_success_dialog_detail, R.string.go_live);
    }

    /**
     * Both the reject and success dialogs close the whole screen when their button is pressed.
     * Tapping outside only dismisses the dialog.
     */
    public void showDialog(int messageId, int buttonText) {
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setTitleText(null);
        customDialog.setCanceledOnTouchOutside(true);

        View view = LayoutInflater.from(this).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_icon).setVisibility(View.GONE);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(messageId);
        customDialog.setCustomView(view);
        customDialog.setPositiveButton(buttonText, (dialog, buttonType) -> {
            dialog.dismiss();
            finish();
        });
        customDialog.show();
    }

    /**
     * Confirming discards unsaved edits by finishing the activity; cancelling keeps the form open.
     */
    void showUnfinishedDialog() {
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setTitleText(null);
        customDialog.setCanceledOnTouchOutside(true);

        View view = LayoutInflater.from(this).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        view.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) view.findViewById(R.id.emoji_icon)).setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_dialog_warn);
        ((TextView) view.findViewById(R.id.emoji_message)).setText(R.string.not_finish_application);
        customDialog.setCustomView(view);
        customDialog.setPositiveButton(R.string.durec_common_confirm, (dialog, buttonType) -> {
            dialog.dismiss();
            finish();
        });
        customDialog.setNegativeButton(R.string.durec_common_cancel, (dialog, buttonType) -> dialog.dismiss());
        customDialog.show();
    }
}
