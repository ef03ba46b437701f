package com.tordefen.screenrecorder.screen.recorder.main.athena.balance;

import static com.tordefen.screenrecorder.screen.recorder.main.athena.QuizBackend.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.QuizBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Withdrawals: the balance goes out to a PayPal address under the back end's rules, and is listed. */
@RunWith(RobolectricTestRunner.class)
public class BalanceActivityTest {
    @Rule
    public final QuizBackend backend = new QuizBackend(300);

    private BalanceActivity open() throws Exception {
        BalanceActivity page = Robolectric.buildActivity(BalanceActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BalanceActivity.class)).setup().get();
        waitFor(() -> page.findViewById(R.id.durec_athena_balance_own).getVisibility() == View.VISIBLE);
        return page;
    }

    private static void withdraw(BalanceActivity page, String email) {
        ((TextView) page.findViewById(R.id.durec_athena_balance_paypal_email)).setText(email);
        page.findViewById(R.id.durec_athena_balance_withdraw).performClick();
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast(); if (toast == null) return null;
        TextView custom = toast.getView() == null ? null : toast.getView().findViewById(R.id.durec_toast_msg);
        return custom != null ? custom.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void withdrawalOnceConfirmedIsListedAsProcessingAndNoSecondChanceIsLeft() throws Exception {
        backend.server.setWithdrawRules(0, 1);
        BalanceActivity page = open();
        assertEquals("$0", ((TextView) page.findViewById(R.id.durec_athena_balance_own)).getText().toString());

        withdraw(page, "me@example.com");
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("me@example.com", ((TextView) confirm.findViewById(R.id.account)).getText().toString());
        confirm.findViewById(R.id.pos_btn).performClick();
        waitFor(() -> page.getString(R.string.durec_withdraw_chance_success).equals(toast()));

        withdraw(page, "me@example.com");
        assertEquals(page.getString(R.string.durec_withdraw_chance_not_enough), toast());

        page.findViewById(R.id.durec_fun).performClick();
        Intent records = org.robolectric.Shadows.shadowOf(page).getNextStartedActivity();
        AthenaBalanceRecordActivity list = Robolectric.buildActivity(AthenaBalanceRecordActivity.class, records)
                .setup().get();
        RecyclerView recycler = list.findViewById(R.id.durec_athena_balance_detail_recyclerview);
        waitFor(() -> recycler.getAdapter().getItemCount() == 1);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        View row = recycler.getChildAt(0);
        assertEquals(list.getString(R.string.durec_athena_withdrawal_processing),
                ((TextView) row.findViewById(R.id.durec_athena_balance_detail_item_title)).getText().toString());
        assertEquals("$0", ((TextView) row.findViewById(R.id.durec_athena_balance_detail_item_money)).getText().toString());
    }

    @Test
    public void badAddressOrABalanceBelowTheMinimumIsRefusedBeforeAnyRequest() throws Exception {
        backend.server.setWithdrawRules(550, 1);
        BalanceActivity page = open();

        withdraw(page, "me at example");
        assertEquals(page.getString(R.string.paypal_account_error), toast());

        withdraw(page, "me@example.com");
        assertEquals(page.getString(R.string.durec_athena_withdrawal_failed_cause_not_enough_bonus, "5.5"), toast());
    }
}
