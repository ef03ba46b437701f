package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.PickedMedia;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.EditTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EditTestSupport.PlaybackParamsShadow.class)
public class AddIntroOrOutroActivityTest {

    private AddIntroOrOutroActivity open(VideoEditInfo info) throws Exception {
        EditInfoHolder.setEditInfo(info);
        Application app = RuntimeEnvironment.getApplication();
        AddIntroOrOutroActivity.launch(app, info.videoPath);
        AddIntroOrOutroActivity activity = EditTestSupport.start(AddIntroOrOutroActivity.class,
                shadowOf(app).getNextStartedActivity());
        EditTestSupport.prepare(activity.getPlayer(), info.videoPath, 10000, 720, 1280);
        return activity;
    }

    @Test
    public void pictureChosenAsIntroIsStoredWithItsFrame() throws Exception {
        // nothing set aside by an earlier orientation change
        IntroOutroManager.getInstance().setCurrentInfo(null);
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.videoFile();
        AddIntroOrOutroActivity activity = open(info);

        File picture = File.createTempFile("intro", ".png");
        picture.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PickedMedia media = new PickedMedia();
        media.setPath(picture.getAbsolutePath());
        ArrayList<PickedMedia> picked = new ArrayList<>();
        picked.add(media);
        RecyclerView intros = EditTestSupport.find(
                EditTestSupport.find(activity.getWindow().getDecorView(), IntroOutroTemplateList.class), RecyclerView.class);
        EditTestSupport.tapItem(intros, 0, R.id.recommended_picture_container);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra("SELECTED_MEDIAS", picked));
        EditTestSupport.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_panel).findViewById(R.id.pos_btn).performClick();
        activity.findViewById(R.id.durec_save).performClick();

        VideoEditInfo.ClipInfo intro = EditInfoHolder.getEditInfo().introOutroInfo.intro;
        assertEquals(4386, intro.type);
        assertEquals(picture.getAbsolutePath(), intro.imagePath);
        assertEquals(3000, intro.duration);
        assertTrue(intro.vertical);
        assertNotNull(intro.previewBitmap);
        assertNull(EditInfoHolder.getEditInfo().introOutroInfo.outro);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void introRemovedByAnOrientationChangeIsOfferedAgain() throws Exception {
        VideoEditInfo.IntroOutroInfo removed = new VideoEditInfo.IntroOutroInfo();
        removed.outro = new VideoEditInfo.ClipInfo();
        removed.outro.type = 4386;
        removed.outro.slot = 1;
        removed.outro.duration = 3000;
        removed.outro.imagePath = "/sdcard/outro.png";
        removed.outro.imageBitmap = Bitmap.createBitmap(9, 16, Bitmap.Config.ARGB_8888);
        IntroOutroManager.getInstance().setCurrentInfo(removed);
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.videoFile();
        AddIntroOrOutroActivity activity = open(info);
        assertNull(IntroOutroManager.getInstance().getCurrentInfo());
        activity.findViewById(R.id.durec_save).performClick();

        assertEquals("/sdcard/outro.png", EditInfoHolder.getEditInfo().introOutroInfo.outro.imagePath);
    }
}
