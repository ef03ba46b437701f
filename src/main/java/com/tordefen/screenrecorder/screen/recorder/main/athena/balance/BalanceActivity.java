/*
 * Lets the user see their balance and request a withdrawal to an email account. onCreate wires the
 * toolbar, the description and the email field, then starts loadBalance. When the balance arrives
 * it is kept in balanceInfo, the minimum withdrawal amount is saved to AthenaSettings, and the
 * balance is shown. The withdraw button is enabled only once both a balance and some email text
 * exist. A click then checks the email format, the amount against the minimum and the remaining
 * withdrawChance, asks for confirmation and calls BalanceRepository.withdraw. Balance changes are
 * announced through a local broadcast.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.balance;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.BaseActivity;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaSettings;
import com.tordefen.screenrecorder.screen.recorder.main.athena.AthenaUtils;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.pay.summary.PaySummaryResponse;
import com.tordefen.screenrecorder.screen.recorder.main.athena.report.AthenaEventReporter;
import com.tordefen.screenrecorder.screen.recorder.ui.CustomDialog;
import com.tordefen.screenrecorder.screen.recorder.ui.ToastUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FormatUtils;

public class BalanceActivity extends BaseActivity implements View.OnClickListener {
    private TextView ownBalanceView;
    private ImageView funView;
    private TextView descView;
    private EditText emailEdit;
    private View withdrawButton;
    /**
     * Stays null until loadBalance succeeds; it gates the withdraw button and the click checks,
     * and is changed locally after a successful withdrawal.
     */
    private PaySummaryResponse.PaySummaryInfo balanceInfo;

    /**
     * Makes sure the input event is reported at most once per activity instance.
     */
    private boolean inputReported = false;

    @Override
    public String getActivityAlias() {
        return "benefit";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_athena_balance_activity);

        View toolbar = findViewById(R.id.toolBar);
        View backView = toolbar.findViewById(R.id.durec_back);
        backView.setOnClickListener(this);
        TextView titleView = toolbar.findViewById(R.id.durec_title);
        titleView.setText(R.string.durec_withdrawals);
        funView = toolbar.findViewById(R.id.durec_fun);
        funView.setImageResource(R.drawable.durec_athena_balance_record_icon);
        funView.setOnClickListener(this);
        funView.setVisibility(View.VISIBLE);

        ownBalanceView = findViewById(R.id.durec_athena_balance_own);
        // INVISIBLE keeps the layout space until setBalanceText fills it in.
        ownBalanceView.setVisibility(View.INVISIBLE);
        descView = findViewById(R.id.durec_athena_balance_desc);
        // Until the server replies, the description uses the minimum amount last saved in
        // settings; 2 and 15 are passed as fixed format arguments.
        showDescription(AthenaSettings.getMinWithdrawAmount(), 2, 15);

        emailEdit = findViewById(R.id.durec_athena_balance_paypal_email);
        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                onEmailChanged(s);
            }
        });
        withdrawButton = findViewById(R.id.durec_athena_balance_withdraw);
        withdrawButton.setOnClickListener(this);

        loadBalance();

        AthenaEventReporter.showWithdrawals();
        inputReported = false;
    }

    /**
     * Called again from a network callback, so it returns early if the activity is already
     * closing.
     */
    private void showDescription(long minAmount, int minPay, int maxPay) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        String minAmountStr = AthenaUtils.formatAmount(minAmount);
        String minPayStr = String.valueOf(minPay);
        String maxPayStr = String.valueOf(maxPay);
        String appName = getString(R.string.app_name);
        String descFormat = getString(R.string.durec_paypal_account_detail, minAmountStr, minPayStr, maxPayStr, appName);
        descView.setText(descFormat);
    }

    private void loadBalance() {
        BalanceRepository.loadBalance(new BalanceRepository.BalanceCallback() {
            @Override
            public void onLoaded(PaySummaryResponse.PaySummaryInfo info) {
                balanceInfo = info;
                // Saving the server's limit means the check in onClick and the next launch both
                // use it.
                AthenaSettings.setMinWithdrawAmount(info.withDrawLimitMin);
                showDescription(info.withDrawLimitMin, 2, 15);
                setBalanceText(info.amount);
                // Text typed before the balance arrived left the button disabled, so the button
                // state is worked out again now.
                if (emailEdit.length() > 0) {
                    onEmailChanged(emailEdit.getText());
                }
                sendSummaryBroadcast();
            }
        });
    }

    /**
     * Only checks that the field is non-empty; the email format is checked on click.
     */
    public void onEmailChanged(Editable editable) {
        if (balanceInfo != null && editable != null && editable.length() > 0) {
            reportInputOnce();
            withdrawButton.setEnabled(true);
        } else {
            withdrawButton.setEnabled(false);
        }
    }

    private void reportInputOnce() {
        if (!inputReported) {
            inputReported = true;
            AthenaEventReporter.inputPaypalAccount();
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.durec_fun) {
            AthenaEventReporter.clickWithdrawalsRecord();
            AthenaBalanceRecordActivity.start(this);
        } else if (id == R.id.durec_athena_balance_withdraw) {
            AthenaEventReporter.clickWithdrawalsButton();
            String email = emailEdit.getText().toString();
            // The checks run in order (email, then amount, then withdrawChance); each failure
            // reports its reason, tells the user and stops.
            if (TextUtils.isEmpty(email) || !FormatUtils.isValidEmail(email)) {
                Toast.makeText(this, R.string.paypal_account_error, Toast.LENGTH_SHORT).show();
                AthenaEventReporter.failWithdrawals("email empty", AthenaUtils.getNetworkType(this));
                return;
            }
            long minimumWithdrawAmount = AthenaSettings.getMinWithdrawAmount();
            String minimumWithdrawAmountStr = AthenaUtils.formatAmount(minimumWithdrawAmount);
            // A balance that has not loaded fails here too; e.g. with a minimum of 100, an amount
            // of 99 is refused.
            if (balanceInfo == null || balanceInfo.amount < minimumWithdrawAmount) {
                AthenaEventReporter.failWithdrawals("amount < " + minimumWithdrawAmountStr, AthenaUtils.getNetworkType(this));
                ToastUtils.showLong(getResources().getString(R.string.durec_athena_withdrawal_failed_cause_not_enough_bonus, String.valueOf(minimumWithdrawAmountStr)));
                return;
            }

            if (balanceInfo.withdrawChance <= 0) {
                AthenaEventReporter.failWithdrawals("withdrawChance <= 0", AthenaUtils.getNetworkType(this));
                ToastUtils.showLong(R.string.durec_withdraw_chance_not_enough);
                return;
            }

            // The request is sent only after the user confirms in the dialog.
            showWithdrawConfirm(email);
        } else if (id == R.id.durec_back) {
            finish();
        }
    }

    private void showWithdrawConfirm(String account) {
        LayoutInflater inflater = LayoutInflater.from(this);
        // No parent is given; the dialog provides the container for this view.
        View contentView = inflater.inflate(R.layout.durec_athena_paypal_account_dialog, null);

        TextView accountView = contentView.findViewById(R.id.account);
        accountView.setText(account);
        CustomDialog dialog = new CustomDialog.Builder(this)
                .setTitle((String) null)
                .setCancelable(true)
                .setCustomView(contentView)
                .setPositiveButton(R.string.durec_common_confirm, (dialog1, which) -> {
                    withdraw(account);
                    dialog1.dismiss();
                })
                .setNegativeButton(R.string.durec_common_cancel, null)
                .build();
        dialog.show();
    }

    /**
     * On success the local state is set to zero and one chance is used up; the balance is not
     * fetched again from the server.
     */
    private void withdraw(String account) {
        BalanceRepository.withdraw(account, new BalanceRepository.WithdrawCallback() {
            @Override
            public void onSuccess() {
                setBalanceText(0);
                ToastUtils.showLong(R.string.durec_withdraw_chance_success);
                // balanceInfo is non-null here because the click checks ruled out null before the
                // dialog could open.
                balanceInfo.amount = 0;
                balanceInfo.withdrawChance--;
                sendSummaryBroadcast();
            }

            @Override
            public void onFailure(String cause) {
                AthenaEventReporter.failWithdrawals("withdraw fail:" + cause, AthenaUtils.getNetworkType(BalanceActivity.this));
                ToastUtils.showLong(R.string.durec_withdrawals_failed);
            }
        });
    }

    /**
     * Guards against a callback arriving after the activity has closed.
     */
    private void setBalanceText(long balance) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        ownBalanceView.setVisibility(View.VISIBLE);
        ownBalanceView.setText(AthenaUtils.formatDollarAmount(this, balance));
    }

    /**
     * Needs balanceInfo to be non-null; both callers only run after it is set.
     */
    private void sendSummaryBroadcast() {
        Intent intent = new Intent("action_balance_summary");
        intent.putExtra("extra_amount", balanceInfo.amount);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /*********************** none-ui ********************/
    public static void start(Context context) {
        Intent i = new Intent(context, BalanceActivity.class);
        context.startActivity(i);
    }
}
