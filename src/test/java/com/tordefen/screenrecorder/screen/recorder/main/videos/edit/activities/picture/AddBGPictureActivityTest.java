package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.PickedMedia;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.IntroOutroManager;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.EditTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AddBGPictureActivityTest {

    private AddBGPictureActivity open(VideoEditInfo info) throws Exception {
        EditInfoHolder.setEditInfo(info);
        Application app = RuntimeEnvironment.getApplication();
        AddBGPictureActivity.start(app, info.videoPath);
        AddBGPictureActivity activity = EditTestSupport.start(AddBGPictureActivity.class,
                shadowOf(app).getNextStartedActivity());
        EditTestSupport.prepare(activity.getPlayer(), info.videoPath, 10000, 720, 1280);
        // the pickers fill their lists in the background once the player is prepared
        EditTestSupport.settle();
        return activity;
    }

    @Test
    public void pickingRecommendedPictureStoresIt() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.videoFile();
        AddBGPictureActivity activity = open(info);
        RecyclerView recommended = EditTestSupport.find(
                EditTestSupport.find(activity.getWindow().getDecorView(), PicturePickerView.class), RecyclerView.class);
        EditTestSupport.tapItem(recommended, 0, R.id.recommended_picture_container);
        activity.findViewById(R.id.durec_save).performClick();

        VideoEditInfo.BackgroundConfig saved = EditInfoHolder.getEditInfo().background;
        assertEquals(2, saved.type);
        assertEquals(R.drawable.durec_video_edit_bg_picture_1, saved.resId);
        assertNotNull(saved.bitmap);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pictureMakesTheVideoLandscapeSoAnUprightIntroIsSetAside() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.videoFile();
        info.introOutroInfo = new VideoEditInfo.IntroOutroInfo();
        info.introOutroInfo.intro = new VideoEditInfo.ClipInfo();
        info.introOutroInfo.intro.vertical = true;
        AddBGPictureActivity activity = open(info);
        RecyclerView recommended = EditTestSupport.find(
                EditTestSupport.find(activity.getWindow().getDecorView(), PicturePickerView.class), RecyclerView.class);
        EditTestSupport.tapItem(recommended, 0, R.id.recommended_picture_container);
        activity.findViewById(R.id.durec_save).performClick();

        assertNull(EditInfoHolder.getEditInfo().introOutroInfo);
        assertNotNull(IntroOutroManager.getInstance().getCurrentInfo().intro);
    }

    @Test
    public void ownPictureIsCroppedAndSavedAsAFile() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.videoFile();
        AddBGPictureActivity activity = open(info);
        File picture = File.createTempFile("background", ".png");
        picture.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PickedMedia media = new PickedMedia();
        media.setPath(picture.getAbsolutePath());
        ArrayList<PickedMedia> picked = new ArrayList<>();
        picked.add(media);
        // the second tab lists the user's pictures behind an "add" entry
        ViewGroup pages = activity.findViewById(R.id.durec_add_picture_view_pager);
        RecyclerView local = EditTestSupport.find(pages.getChildAt(1), RecyclerView.class);
        EditTestSupport.tapItem(local, 0, R.id.recommended_picture_container);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", picked));
        EditTestSupport.settle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_panel).findViewById(R.id.pos_btn).performClick();
        activity.findViewById(R.id.durec_save).performClick();
        EditTestSupport.settle();

        VideoEditInfo.BackgroundConfig saved = EditInfoHolder.getEditInfo().background;
        assertEquals(3, saved.type);
        assertTrue(new File(saved.path).isFile());
        assertNotNull(saved.bitmap);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletingStoredPictureClearsBackground() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.videoFile();
        info.background = new VideoEditInfo.BackgroundConfig();
        info.background.type = 1;
        info.background.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        AddBGPictureActivity activity = open(info);
        activity.findViewById(R.id.player_bg_delete_icon).performClick();
        activity.findViewById(R.id.durec_save).performClick();

        assertNull(EditInfoHolder.getEditInfo().background);
    }
}
