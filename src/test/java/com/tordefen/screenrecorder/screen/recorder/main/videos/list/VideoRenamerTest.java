package com.tordefen.screenrecorder.screen.recorder.main.videos.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.CardItem;
import com.tordefen.screenrecorder.screen.recorder.main.videos.localfiles.LocalVideoLoader.LocalVideoInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

/** Renaming a local video from the list through the rename dialog. */
@RunWith(RobolectricTestRunner.class)
public class VideoRenamerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final int[] renamedIndex = {-1};

    private static CardItem card(File file) {
        LocalVideoInfo info = new LocalVideoInfo();
        info.filePath = file.getAbsolutePath();
        info.title = file.getName();
        info.displayName = file.getName().replace(".mp4", "");
        CardItem item = new CardItem();
        item.setType(1);
        item.setData(info);
        return item;
    }

    private RenameDialog rename(ArrayList<CardItem> items, int index, String newName) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoRenamer.rename(activity, (LocalVideoInfo) items.get(index).getData(), items,
                new VideoRenamer.RenameListener() {
                    @Override
                    public void onRenamed(int videoIndex) {
                        renamedIndex[0] = videoIndex;
                    }
                });
        RenameDialog dialog = (RenameDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name_editor)).setText(newName);
        dialog.findViewById(R.id.pos_btn).performClick();
        return dialog;
    }

    @Test
    public void renamesTheFileAndItsListEntry() throws Exception {
        File video = folder.newFile("clip.mp4");
        ArrayList<CardItem> items = new ArrayList<>();
        items.add(card(folder.newFile("other.mp4")));
        items.add(card(video));

        RenameDialog dialog = rename(items, 1, "holiday");

        File renamed = new File(folder.getRoot(), "holiday.mp4");
        assertTrue(renamed.exists());
        assertFalse(video.exists());
        LocalVideoInfo info = (LocalVideoInfo) items.get(1).getData();
        assertEquals(renamed.getAbsolutePath(), info.filePath);
        assertEquals("holiday", info.displayName);
        assertEquals(1, renamedIndex[0]);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nameOfAnotherListedVideoKeepsTheDialogOpen() throws Exception {
        File video = folder.newFile("clip.mp4");
        ArrayList<CardItem> items = new ArrayList<>();
        items.add(card(folder.newFile("other.mp4")));
        items.add(card(video));

        RenameDialog dialog = rename(items, 1, "other");

        assertTrue(video.exists());
        assertEquals(-1, renamedIndex[0]);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void aNameOfOnlyDisallowedCharactersCannotBeConfirmed() throws Exception {
        ArrayList<CardItem> items = new ArrayList<>();
        items.add(card(folder.newFile("clip.mp4")));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VideoRenamer.rename(activity, (LocalVideoInfo) items.get(0).getData(), items, null);
        RenameDialog dialog = (RenameDialog) ShadowDialog.getLatestDialog();

        ((EditText) dialog.findViewById(R.id.et_name_editor)).setText("?*");

        assertFalse(dialog.findViewById(R.id.pos_btn).isEnabled());
    }
}
