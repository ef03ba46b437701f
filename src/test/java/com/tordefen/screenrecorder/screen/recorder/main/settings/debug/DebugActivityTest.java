package com.tordefen.screenrecorder.screen.recorder.main.settings.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.main.gif.GifPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The debug tools: the frame-rate overlay switch and showing any string as a toast by its name. */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {

    private static View row(DebugActivity debug, String title) {
        RecyclerView list = find(debug.getWindow().getDecorView(), RecyclerView.class);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView titleView = list.getChildAt(i).findViewById(R.id.setting_item_title);
            if (titleView != null && title.equals(titleView.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void frameRateSwitchAndToastByStringName() {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        boolean before = AppSettings.isShowFloatDialogWindow();
        row(debug, "实时帧率显示").performClick();
        assertNotEquals(before, AppSettings.isShowFloatDialogWindow());

        row(debug, "输入string_name展示对应Toast").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.et_name_editor)).setText("durec_common_ok");
        dialog.findViewById(R.id.pos_btn).performClick();
        assertEquals(debug.getString(R.string.durec_common_ok), ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.durec_toast_msg)).getText().toString());
    }

    @Test
    public void gifBarsTouchedWithoutMovingKeepTheStoredValues() {
        GifPreferences.setDelay(150);
        GifPreferences.setQuality(12);
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        row(debug, "GIF设置").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        for (int id : new int[] {R.id.gif_delay_seekbar, R.id.gif_quality_seekbar}) {
            SeekBar bar = dialog.findViewById(id);
            SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
            listener.onStartTrackingTouch(bar);
            listener.onStopTrackingTouch(bar);
        }
        assertEquals(150, GifPreferences.getDelay());
        assertEquals(12, GifPreferences.getQuality());
    }
}
