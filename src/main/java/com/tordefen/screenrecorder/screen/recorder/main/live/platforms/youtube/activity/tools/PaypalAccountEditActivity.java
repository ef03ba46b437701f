/*
 * Edits, saves and removes the PayPal email used for YouTube live donations. The field is
 * prefilled from LiveToolsPreferences.getAccessToken. Commit checks that the text is a valid email
 * and sends a BindRequest; the unbind link asks for confirmation and then sends an UnbindRequest.
 * While a request runs, showPanel shows a loading view and sets isSubmitting, and dismissPanel
 * hides it and clears the flag. The bind callbacks read that flag, so a result that arrives after
 * the user left the loading state neither toasts nor finishes. Each successful request updates
 * preferences and sends a local broadcast so other screens can react. Back compares the trimmed
 * input with the account read at creation and asks before discarding edits.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.AffinityActivity;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveEventLogger;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.donation.BindRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.donation.UnbindRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.report.LiveToolsReporter;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.UserInfo;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.FontTextView;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FormatUtils;

public class PaypalAccountEditActivity extends AffinityActivity implements View.OnClickListener {
    private EditText paypalAccountInput;
    private FontTextView commitButton;
    private View loadingView;

    /**
     * The "from" extra is read by isFromSettings. Only "from_setting" stops a successful save from
     * opening DonationSettingActivity.
     */
    public static void start(BaseActivity activity, String from) {
        Intent intent = new Intent(activity, PaypalAccountEditActivity.class);
        intent.putExtra("from", from);
        activity.startActivity(intent);
    }

    private String fromSource;
    /**
     * Account saved when the screen was created. onBackPressed uses it to detect unsaved edits,
     * and the bind callback uses it to log a change of account.
     */
    private String originalAccount;

    @Override
    protected String validateAlias() {
        return "youtube";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_paypal_account_edit_activity);

        initTitleBar();
        initViews();

        // These are set after initViews, which is safe because its listeners read them only on
        // later user actions.
        fromSource = getIntent().getStringExtra("from");
        originalAccount = LiveToolsPreferences.getAccessToken();
    }

    private boolean isFromSettings() {
        return "from_setting".equals(fromSource);
    }

    private void initTitleBar() {
        ((TextView) findViewById(R.id.durec_title)).setText(
                getResources().getString(R.string.paypal_account));
        findViewById(R.id.durec_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    private void initViews() {
        paypalAccountInput = findViewById(R.id.et_paypal_account);
        paypalAccountInput.addTextChangedListener(textWatcher);
        paypalAccountInput.setOnFocusChangeListener(focusListener);
        final String savedAccount = LiveToolsPreferences.getAccessToken();
        commitButton = findViewById(R.id.btn_account_commit);
        commitButton.setOnClickListener(this);
        loadingView = findViewById(R.id.loading_ui);
        FontTextView editHeader = findViewById(R.id.edit_account_des);
        editHeader.setText(getString(R.string.paypal_account_fillin_desc, getString(R.string.app_name)));
        View unbind = findViewById(R.id.unbind);
        unbind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LiveEventLogger.logPaypalUnbind();
                showUnbindDialog();
            }
        });
        // The unbind link shows only when an account is saved. INVISIBLE keeps its space, so the
        // layout does not shift.
        if (!TextUtils.isEmpty(savedAccount)) {
            paypalAccountInput.setText(savedAccount);
            unbind.setVisibility(View.VISIBLE);
            // Puts the cursor after the prefilled text.
            paypalAccountInput.setSelection(savedAccount.length());
        } else {
            unbind.setVisibility(View.INVISIBLE);
        }
    }

    private void unbindAccount() {
        showPanel();
        new UnbindRequest(new BaseBdussRequest.RequestCallback<ApiResponse.BaseResult>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(ApiResponse.BaseResult result) {
                dismissPanel();
                // Preferences are cleared before the broadcast, so receivers already see the
                // cleared state.
                LiveToolsPreferences.clearAccessToken();
                LiveToolsPreferences.clearLiveSessionKeys();

                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getBaseContext());
                Intent intent = new Intent("com.tordefen.screenrecorder.editor.action.PAYPAL_CLEARED");
                broadcastManager.sendBroadcast(intent);

                LiveToolsReporter.reportPaypalUnbindSuccess();
                // The screen closes only on success. On any error it stays open and shows the
                // generic network-error toast, whatever the message.
                finish();
            }

            @Override
            public void onError(String errorMessage) {
                dismissPanel();
                if ("ServiceError".equals(errorMessage)) {
                }
                ToastUtils.show(R.string.durec_network_error);
            }
        }).execute();
    }

    /**
     * True from showPanel until dismissPanel. It tells the request callbacks whether the user is
     * still waiting on the loading view.
     */
    private boolean isSubmitting = false;

    @Override
    public void onBackPressed() {
        // While a request is running, back only hides the loading view
        if (isSubmitting) {
            // Only the loading view is hidden. The request keeps running, and its bind callbacks
            // then skip their toast, navigation and finish.
            dismissPanel();
        } else if (!TextUtils.equals(paypalAccountInput.getText().toString().trim(), originalAccount)) {
            showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Confirm closes the screen without saving; cancel only closes the dialog.
     */
    private void showDiscardDialog() {
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setTitleText(null);
        customDialog.setCanceledOnTouchOutside(true);

        View emojiLayout = LayoutInflater.from(this).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        emojiLayout.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) emojiLayout.findViewById(R.id.emoji_icon)).setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_dialog_warn);
        emojiLayout.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) emojiLayout.findViewById(R.id.emoji_message)).setText(getResources().getString(R.string.paypal_account_save_cancel));

        customDialog.setCustomView(emojiLayout);
        customDialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        customDialog.setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        customDialog.show();
    }

    /**
     * Confirm starts unbindAccount, which shows the loading view first; cancel only closes the
     * dialog.
     */
    private void showUnbindDialog() {
        CustomDialog customDialog = new CustomDialog(this);
        customDialog.setTitleText(null);
        customDialog.setCanceledOnTouchOutside(true);

        View emojiLayout = LayoutInflater.from(this).inflate(com.tordefen.screenrecorder.editor.R.layout.durec_emoji_dialog_layout, null);
        emojiLayout.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((ImageView) emojiLayout.findViewById(R.id.emoji_icon)).setImageResource(com.tordefen.screenrecorder.editor.R.drawable.durec_emoji_dialog_warn);
        emojiLayout.findViewById(R.id.emoji_title).setVisibility(View.GONE);
        ((TextView) emojiLayout.findViewById(R.id.emoji_message)).setText(R.string.paypal_unbind_warning);

        customDialog.setCustomView(emojiLayout);
        customDialog.setPositiveButton(R.string.durec_common_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                unbindAccount();
                LiveEventLogger.logPaypalUnbindConfirm();
            }
        });
        customDialog.setNegativeButton(R.string.durec_common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        customDialog.show();
    }

    @Override
    public void onClick(View v) {
        // Compared by reference, because commitButton is the only view given this listener.
        if (v == commitButton) {
            saveAccount();
        }
    }

    private void saveAccount() {
        LiveToolsReporter.reportPaypalSubmitClick();
        String account = paypalAccountInput.getText().toString().trim();
        // Bad input stops here, before showPanel, so no loading view appears and no request is
        // sent. The rejected text is included in the failure report.
        if (TextUtils.isEmpty(account) || !FormatUtils.isValidEmail(account)) {
            Toast.makeText(this, R.string.paypal_account_error, Toast.LENGTH_SHORT).show();
            LiveToolsReporter.reportPaypalSubmitFail("email error <" + account + ">", "empty_input");
            return;
        }
        // Sets isSubmitting before the request starts, so the callbacks below can tell whether the
        // user is still waiting.
        showPanel();
        new BindRequest(new BaseBdussRequest.RequestCallback<UserInfo>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(UserInfo result) {
                // The account is saved and the broadcast is sent even if the user has already left
                // the loading state. Only the UI reaction depends on isSubmitting.
                LiveToolsPreferences.saveLiveAccount(result);
                if (!originalAccount.equals(result.email)) {
                    LiveEventLogger.logPaypalChange();
                }

                Context context = PaypalAccountEditActivity.this;
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent("com.tordefen.screenrecorder.editor.action.PAYPAL_UPDATED");
                broadcastManager.sendBroadcast(intent);
                // Only react in the UI if the user has not cancelled the loading state
                if (isSubmitting) {
                    ToastUtils.show(R.string.paypal_account_save_success);
                    // When the screen was not opened from settings, for example from the reward
                    // guide, it goes on to the donation settings screen.
                    if (!isFromSettings()) {
                        DonationSettingActivity.start(PaypalAccountEditActivity.this);
                    }
                    dismissPanel();
                    LiveEventLogger.logPaypalSubmitSuccess();
                    finish();
                }
            }

            @Override
            public void onError(String errorMessage) {
                // Classifies the failure for the report: the exact message "body is null" counts
                // as an invalid response, and anything else as a network issue.
                if (TextUtils.equals("body is null", errorMessage)) {
                    LiveToolsReporter.reportPaypalSubmitFail(errorMessage, "invalid_response");
                } else {
                    LiveToolsReporter.reportPaypalSubmitFail(errorMessage, "network_issue");
                }

                if (isSubmitting) {
                    ToastUtils.show(R.string.paypal_account_save_failed);
                    dismissPanel();
                }
            }
        }).setEmail(account).execute();
    }

    /**
     * Called before each request is executed; it must pair with dismissPanel on every callback
     * path that ends the wait.
     */
    void showPanel() {
        isSubmitting = true;
        loadingView.setVisibility(View.VISIBLE);
    }

    void dismissPanel() {
        isSubmitting = false;
        loadingView.setVisibility(View.GONE);
    }

    @Override
    public String getActivityAlias2() {
        return "paypal edit";
    }

    /**
     * Asks for the soft keyboard whenever the email field gains focus.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View view, boolean has) {
            if (has) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    };

    // Logs the first input after the field was empty
    private TextWatcher textWatcher = new TextWatcher() {
        // Set in beforeTextChanged whenever the field is empty before an edit. afterTextChanged
        // logs once when non-blank text appears and then clears it. Typing "a" into an empty field
        // logs; typing only a space leaves the trimmed text empty, so nothing is logged and the
        // flag stays set.
        private boolean wasEmpty = false;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            String input = paypalAccountInput.getText().toString();
            if (input.length() == 0) {
                wasEmpty = true;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (wasEmpty && paypalAccountInput.getText().toString().trim().length() > 0) {
                wasEmpty = false;
                LiveEventLogger.logPaypalInputClick();
            }
        }
    };
}
