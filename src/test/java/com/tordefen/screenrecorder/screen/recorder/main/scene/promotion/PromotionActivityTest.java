package com.tordefen.screenrecorder.screen.recorder.main.scene.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** A promotion page opens only online and for a named promotion. */
@RunWith(RobolectricTestRunner.class)
public class PromotionActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void offlineOrUnnamedPromotionClosesAtOnce() {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PromotionActivity offline = Robolectric.buildActivity(PromotionActivity.class,
                new Intent(app, PromotionActivity.class).putExtra("promotion_name", "summer")).setup().get();
        assertTrue(offline.isFinishing());
        assertEquals(app.getString(R.string.durec_network_error), ((TextView) ShadowToast.getLatestToast()
                .getView().findViewById(R.id.durec_toast_msg)).getText().toString());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(Robolectric.buildActivity(PromotionActivity.class,
                new Intent(app, PromotionActivity.class)).setup().get().isFinishing());
    }
}
