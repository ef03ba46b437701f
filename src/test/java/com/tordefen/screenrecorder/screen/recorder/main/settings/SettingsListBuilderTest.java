package com.tordefen.screenrecorder.screen.recorder.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingItem;
import com.tordefen.screenrecorder.screen.recorder.main.settings.item.SettingTextItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The settings list: sections with headers, and each row reporting to the listener under its id. */
@RunWith(RobolectricTestRunner.class)
public class SettingsListBuilderTest {

    private final List<String> events = new ArrayList<>();

    private final SettingsListBuilder.SettingItemListener listener = new SettingsListBuilder.SettingItemListener() {
        @Override
        public void onItemClicked(int id) {
            events.add("click " + id);
        }

        @Override
        public boolean onItemToggleRequested(int id, boolean toState) {
            events.add("ask " + id + " " + toState);
            return id == R.id.setting_item_camera;
        }

        @Override
        public void onItemToggled(int id, boolean toState) {
            events.add("toggle " + id + " " + toState);
        }
    };

    @Test
    public void sectionsStartWithHeadersAndRowsReportTheirIds() {
        Context context = RuntimeEnvironment.getApplication();
        List<SettingItem> items = new ArrayList<>();
        SparseArray<SettingItem> byId = new SparseArray<>();
        SettingsListBuilder.addAllSettingItems(context, items, byId, listener);

        assertEquals(R.id.setting_item_videosettings, items.get(0).id);
        assertEquals(SettingItem.TYPE_HEADER, items.get(0).viewType);
        int headers = 0;
        for (SettingItem item : items) {
            assertNotNull(byId.get(item.id));
            if (item.viewType == SettingItem.TYPE_HEADER) {
                headers++;
            }
        }
        assertEquals(4, headers);

        SettingTextItem resolution = (SettingTextItem) byId.get(R.id.setting_item_resolution);
        resolution.clickListener.onClick(new View(context));
        SettingTextItem faq = (SettingTextItem) byId.get(R.id.setting_item_faq);
        faq.clickListener.onClick(new View(context));
        SettingTextItem audio = (SettingTextItem) byId.get(R.id.setting_item_audioon);
        assertTrue(audio.switchable);
        audio.checkedChangeListener.onCheckedChanged(null, false);
        SettingTextItem camera = (SettingTextItem) byId.get(R.id.setting_item_camera);
        assertTrue(camera.clickInterceptor.onClickIntercept(true));

        assertEquals("click " + R.id.setting_item_resolution, events.get(0));
        assertEquals("click " + R.id.setting_item_faq, events.get(1));
        assertEquals("toggle " + R.id.setting_item_audioon + " false", events.get(2));
        assertEquals("ask " + R.id.setting_item_camera + " true", events.get(3));
    }

    @Test
    public void bitrateFramerateAndCountdownLabels() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("8 Mbps", SettingsListBuilder.formatBitrate(context, 8000000));
        assertEquals("2.5 Mbps", SettingsListBuilder.formatBitrate(context, 2500000));
        assertEquals(context.getString(R.string.durec_auto_recommend), SettingsListBuilder.formatBitrate(context, 0));
        assertEquals("30 FPS", SettingsListBuilder.formatFramerate(context, 30));
        assertEquals("5s", SettingsListBuilder.formatCountdown(context, 5));
        assertEquals(5, SettingsListBuilder.parseCountdown(context, "5s"));
        assertEquals(0, SettingsListBuilder.parseCountdown(context, SettingsListBuilder.formatCountdown(context, 0)));
        assertEquals(0, SettingsListBuilder.parseCountdown(context, "5 sec"));
    }
}
