package com.tordefen.screenrecorder.screen.recorder.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.AppSettings;
import com.tordefen.screenrecorder.screen.recorder.ui.DuSwitchButton;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkSettingActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The settings tab (as the home screen holds it): choices and switches are stored and shown; rows open their screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private FragmentActivity activity;

    @Before
    public void open() {
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, SettingsFragment.newInstance()).commitNow();
    }

    private View row(int titleRes) {
        return row(activity, titleRes);
    }

    /** The settings tab's row titled so, laid out as the user scrolls to it. */
    public static View row(Activity activity, int titleRes) {
        RecyclerView list = activity.findViewById(R.id.recycleview);
        String title = activity.getString(titleRes);
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            TextView titleView = holder == null ? null : holder.itemView.findViewById(R.id.setting_item_title);
            if (titleView != null && title.equals(titleView.getText().toString())) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + title);
    }

    @Test
    public void resolutionChosenInTheDialogIsStoredAndShownOnTheRow() {
        row(R.string.durec_setting_resolution).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String[] labels = SettingsListBuilder.getResolutionLabels();
        String choice = labels[labels.length - 1].equals(SettingsListBuilder.getCurrentResolution())
                ? labels[0] : labels[labels.length - 1];
        View option = null;
        ViewGroup options = (ViewGroup) dialog.findViewById(0).getParent();
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView name = options.getChildAt(i).findViewById(R.id.item_name);
            if (choice.equals(name.getText().toString())) {
                option = options.getChildAt(i);
            }
        }
        assertNotNull(option);
        option.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(choice, SettingsListBuilder.getCurrentResolution());
        assertEquals(choice, ((TextView) row(R.string.durec_setting_resolution)
                .findViewById(R.id.setting_item_value)).getText().toString());

        // opened again, the dialog marks the chosen row, and only it, with a coloured background
        row(R.string.durec_setting_resolution).performClick();
        options = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(0).getParent();
        for (int i = 0; i < options.getChildCount(); i++) {
            TextView name = options.getChildAt(i).findViewById(R.id.item_name);
            Drawable mark = options.getChildAt(i).getBackground();
            assertEquals(choice.equals(name.getText().toString()),
                    mark != null && ((ColorDrawable) mark.getCurrent()).getColor() != 0);
        }
    }

    @Test
    public void rowsOpenTheirScreens() {
        row(R.string.durec_setting_faq).performClick();
        assertEquals(DUFAQActivity.class.getName(), next().getComponent().getClassName());
        row(R.string.durec_menu_about).performClick();
        assertEquals(DuAboutActivity.class.getName(), next().getComponent().getClassName());
        row(R.string.durec_personalized_record_watermark).performClick();
        assertEquals(WatermarkSettingActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void switchRowsStoreTheirSettingTheHiddenButtonOneInverted() {
        boolean audio = SettingsListBuilder.isMicEnabled();
        row(R.string.durec_setting_record_audio).performClick();
        assertEquals(!audio, SettingsListBuilder.isMicEnabled());

        boolean buttonShown = AppSettings.isHomeRecordButtonShown();
        row(R.string.durec_setting_hide_homepage_recording_button).performClick();
        assertEquals(!buttonShown, AppSettings.isHomeRecordButtonShown());
        assertEquals(buttonShown, ((DuSwitchButton) row(R.string.durec_setting_hide_homepage_recording_button)
                .findViewById(R.id.setting_item_switch)).getCheckStatus());
    }

    private Intent next() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }
}
