package com.tordefen.screenrecorder.screen.recorder.main.athena.revivecard;

import static com.tordefen.screenrecorder.screen.recorder.main.athena.QuizBackend.BDUSS;
import static com.tordefen.screenrecorder.screen.recorder.main.athena.QuizBackend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.athena.QuizBackend;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Extra lives: the count and own invite code from the back end, shared; a sign-out clears them. */
@RunWith(RobolectricTestRunner.class)
public class AthenaReviveCardActivityTest {
    @Rule
    public final QuizBackend backend = new QuizBackend(300);

    @Test
    public void showsCountAndCodeSharesTheCodeAndSignOutClearsThem() throws Exception {
        backend.server.setReviveCards(BDUSS, 2);
        AthenaReviveCardActivity page = Robolectric.buildActivity(AthenaReviveCardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AthenaReviveCardActivity.class)).setup().get();
        TextView count = page.findViewById(R.id.revive_count);
        TextView code = page.findViewById(R.id.self_revive_code);
        waitFor(() -> "100000".equals(code.getText().toString()));
        assertEquals(page.getString(R.string.athena_revive_cards, 2), count.getText().toString());

        page.findViewById(R.id.share).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        LocalBroadcastManager.getInstance(page).sendBroadcast(new Intent("LIVE_LOGOUT"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", code.getText().toString());
        assertEquals(page.getString(R.string.athena_revive_cards, 0), count.getText().toString());
        assertTrue(page.findViewById(R.id.subscription).isEnabled());
    }
}
