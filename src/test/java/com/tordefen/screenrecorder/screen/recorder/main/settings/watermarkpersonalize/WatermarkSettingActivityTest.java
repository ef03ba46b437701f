package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.MediaPickerActivity;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.ImageItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.TextItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.WatermarkItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.text.WatermarkTextEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The personalised record watermark: a text and a picture are added, styled, saved and listed. */
@RunWith(RobolectricTestRunner.class)
public class WatermarkSettingActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Opens the style screen the settings screen asked for, saves there, and hands the result back. */
    private static void saveStyle(Activity settings) throws Exception {
        ShadowActivity.IntentForResult style = shadowOf(settings).getNextStartedActivityForResult();
        Activity styleScreen = Robolectric.buildActivity(
                Class.forName(style.intent.getComponent().getClassName()).asSubclass(Activity.class),
                style.intent).setup().get();
        waitFor(() -> {
            styleScreen.findViewById(R.id.durec_save).performClick();
            return styleScreen.isFinishing();
        });
        shadowOf(settings).receiveResult(style.intent, shadowOf(styleScreen).getResultCode(), null);
    }

    @Test
    public void textAndPictureWatermarksAreSavedForRecording() throws Exception {
        WatermarkSettingActivity settings = Robolectric.buildActivity(WatermarkSettingActivity.class,
                new Intent(app, WatermarkSettingActivity.class).putExtra("mode", "mode_record")).setup().get();
        settings.findViewById(R.id.switch_button).performClick();
        assertTrue(WatermarkState.isWatermarkEnabled());

        settings.findViewById(R.id.add_text_watermark).performClick();
        ShadowActivity.IntentForResult textRequest = shadowOf(settings).getNextStartedActivityForResult();
        WatermarkTextEditActivity textScreen = Robolectric.buildActivity(WatermarkTextEditActivity.class,
                textRequest.intent).setup().get();
        ((TextView) textScreen.findViewById(R.id.textInputView)).setText("My channel");
        textScreen.findViewById(R.id.durec_save).performClick();
        shadowOf(settings).receiveResult(textRequest.intent, Activity.RESULT_OK, shadowOf(textScreen).getResultIntent());
        saveStyle(settings);

        // one picture is chosen in the picker from the media store: a tap picks it and closes the picker
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File picture = new File(Environment.getExternalStorageDirectory(), "logo.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        settings.findViewById(R.id.add_image_watermark).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(settings).getNextStartedActivityForResult();
        MediaPickerActivity pickerScreen = Robolectric.buildActivity(MediaPickerActivity.class, picker.intent)
                .setup().visible().get();
        RecyclerView grid = pickerScreen.findViewById(R.id.rv_photos);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 4000);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(pickerScreen.isFinishing());
        shadowOf(settings).receiveResult(picker.intent, shadowOf(pickerScreen).getResultCode(),
                shadowOf(pickerScreen).getResultIntent());
        saveStyle(settings);

        List<WatermarkItem> saved = WatermarkState.getWatermarkItems();
        assertEquals(2, saved.size());
        assertEquals("My channel", ((TextItemInfo) saved.get(0)).text);
        assertEquals(picture.getPath(), ((ImageItemInfo) saved.get(1)).imagePath);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void withTenWatermarksTheListScrollsAndBothAddButtonsStayOnTheScreen() throws Exception {
        WatermarkState.setMode(WatermarkState.Mode.RECORD);
        WatermarkState.setWatermarkEnabled(true);
        List<WatermarkItem> items = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            TextItemInfo item = new TextItemInfo();
            item.id = i;
            item.text = "Watermark " + i;
            items.add(item);
        }
        WatermarkState.setWatermarkItems(items);
        WatermarkSettingActivity settings = Robolectric.buildActivity(WatermarkSettingActivity.class,
                new Intent(app, WatermarkSettingActivity.class).putExtra("mode", "mode_record")).setup().visible().get();
        RecyclerView list = settings.findViewById(R.id.wartermark_recyclerview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        View screen = settings.getWindow().getDecorView();
        int[] at = new int[2];
        for (int id : new int[] {R.id.add_text_watermark, R.id.add_image_watermark}) {
            TextView add = settings.findViewById(id);
            add.getLocationInWindow(at);
            assertTrue(add.isShown() && add.getHeight() > add.getLineHeight() && at[1] + add.getHeight() <= screen.getHeight());
        }
        list.scrollToPosition(9);
        waitFor(() -> list.findViewHolderForAdapterPosition(9) != null);
    }
}
