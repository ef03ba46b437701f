package com.tordefen.screenrecorder.screen.recorder.main.scene.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.tordefen.screenrecorder.screen.recorder.main.videos.live.PortalBackend.waitFor;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.RecorderTestSupport;
import com.tordefen.screenrecorder.screen.recorder.main.storage.IntentFactory;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.PortalBackend;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * A promotion page opens only online and for a named promotion, shows the promotion that the
 * portal (its stand-in) holds under that name, and submits YouTube links to it.
 */
@RunWith(RobolectricTestRunner.class)
public class PromotionActivityTest {
    @Rule
    public final PortalBackend portal = new PortalBackend();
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

    @Test
    public void aJumpOpensThePromotionAndSubmitSendsOnlyAYouTubeLink() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        portal.server().addPromotion(new JSONObject().put("promotion_name", "summer").put("id", 7).put("imgsrc", "")
                .put("title", "Summer clips").put("rules_text", "Post a clip").put("rules_expand", true)
                .put("cards", new JSONArray().put(new JSONObject().put("type", "video").put("imgsrc", "")
                        .put("shortDesc", "A run along the beach"))));
        // the page as a jump action in the app's data opens it
        IntentFactory.IntentData jump = IntentFactory.parseAction(new JSONObject()
                .put("className", PromotionActivity.class.getName()).put("extras", new JSONArray().put(
                        new JSONObject().put("key", "promotion_name").put("type", "string").put("value", "summer"))));
        PromotionActivity page = Robolectric.buildActivity(PromotionActivity.class,
                new Intent().setClassName(app, jump.className).putExtras(jump.extras)).setup().get();
        RecyclerView cards = page.findViewById(R.id.durec_promotion_recycleview);
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 2);
        assertEquals(2, cards.getAdapter().getItemCount());
        assertEquals("Summer clips", ((TextView) page.findViewById(R.id.durec_promotion_title)).getText().toString());

        page.findViewById(R.id.durec_promotion_submit_video_btn).performClick();
        Dialog submit = ShadowDialog.getLatestDialog();
        EditText link = submit.findViewById(R.id.durec_promotion_submit_dialog_edittext);
        link.setText("https://vimeo.com/1");
        submit.findViewById(R.id.pos_btn).performClick();
        assertEquals(app.getString(R.string.durec_enter_link_not_correct), RecorderTestSupport.latestToast());
        link.setText("https://youtu.be/abc");
        submit.findViewById(R.id.pos_btn).performClick();
        waitFor(() -> !portal.server().getUploads("summer").isEmpty());
        assertEquals(Collections.singletonList("https://youtu.be/abc"), portal.server().getUploads("summer"));
    }

    @Test
    public void aCardThatIsNoObjectIsSkipped() throws Exception {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        portal.server().addPromotion(new JSONObject().put("promotion_name", "winter").put("imgsrc", "")
                .put("title", "Winter clips").put("rules_text", "Post a clip").put("rules_expand", true)
                .put("cards", new JSONArray().put("soon").put(new JSONObject().put("type", "video")
                        .put("imgsrc", "").put("shortDesc", "Snow"))));
        PromotionActivity page = Robolectric.buildActivity(PromotionActivity.class,
                new Intent(app, PromotionActivity.class).putExtra("promotion_name", "winter")).setup().get();
        RecyclerView cards = page.findViewById(R.id.durec_promotion_recycleview);
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getItemCount() == 2);
        assertEquals(2, cards.getAdapter().getItemCount());
    }
}
