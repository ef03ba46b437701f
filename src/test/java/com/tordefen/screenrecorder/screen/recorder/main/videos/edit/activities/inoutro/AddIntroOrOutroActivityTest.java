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
import android.view.ViewGroup;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.PickedMedia;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.VideoEditActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.EditTestSupport;
import com.tordefen.screenrecorder.screen.recorder.media.extractor.MediaInfoExtractor;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import standin.content.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AddIntroOrOutroActivityTest {

    /**
     * The data pipe's intro/outro category (release id of DataPipeManager's type 11) names an image
     * that the content stand-in serves; set before the app starts, as the app's start registers the pipes.
     */
    @BeforeClass
    public static void serveTemplates() throws Exception {
        File content = Files.createTempDirectory("content").toFile();
        File png = new File(content, "template.png");
        content.deleteOnExit();
        png.deleteOnExit();
        ImageIO.write(new BufferedImage(16, 9, BufferedImage.TYPE_INT_RGB), "png", png);
        ContentServer server = new ContentServer(content, 0);
        server.start();
        String url = "http://127.0.0.1:" + server.getListeningPort() + "/template.png";
        File pipe = Files.createTempDirectory("datapipe").toFile();
        File templates = new File(pipe, "5940cbef84ae8813976c1447");
        pipe.deleteOnExit();
        templates.deleteOnExit();
        Files.write(templates.toPath(), ("{\"intro\":[" + template("neon", 2, url) + "," + template("film", 1, url)
                + "],\"outro\":[" + template("thanks", 1, url) + "]}").getBytes(StandardCharsets.UTF_8));
        System.setProperty("datapipe.dir", pipe.getPath());
    }

    private static String template(String name, int order, String url) {
        String side = "{\"imageUrl\":\"" + url + "\",\"elements\":[{\"frame\":{\"width\":0.8,\"top\":0.4,"
                + "\"left\":0.1},\"text\":{\"gravity\":17,\"size\":24,\"color\":\"#ffffff\",\"lineSpacing\":1}}]}";
        return "{\"templateName\":\"" + name + "\",\"order\":" + order + ",\"horizontal\":" + side
                + ",\"vertical\":" + side + "}";
    }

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
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture is drawn onto a surface as on a device
    public void pictureChosenAsIntroIsStoredWithItsFrameAndSavedBeforeTheVideo() throws Exception {
        // nothing set aside by an earlier orientation change
        IntroOutroManager.getInstance().setCurrentInfo(null);
        Application app = RuntimeEnvironment.getApplication();
        String recording = EditTestSupport.recording();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recording), new ShadowMediaPlayer.MediaInfo(10000, 0));
        VideoEditActivity.launchForVideo(app, recording, "test");
        VideoEditActivity editor = Robolectric.buildActivity(VideoEditActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        AddIntroOrOutroActivity activity = open(EditInfoHolder.getEditInfo());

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

        // the editor writes the picture's 3 s (a frame every 40 ms from 0 to 3 s) before the video's frame
        editor.findViewById(R.id.durec_save).performClick();
        for (int i = 0; i < 10 && EditTestSupport.toastText() == null; i++) {
            EditTestSupport.settle();
        }
        assertEquals(editor.getString(R.string.durec_cut_toast_success), EditTestSupport.toastText());
        MediaInfoExtractor mp4 = new MediaInfoExtractor();
        mp4.setDataSource(shadowOf(editor).getNextStartedActivity().getStringExtra("extra_video_path"));
        assertEquals(76 + 1, mp4.getVideoTrack().sampleTable.sampleCount);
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

    @Test
    public void templatesFromTheDataPipeAreDownloadedAtStartAndListed() throws Exception {
        IntroOutroManager.getInstance().setCurrentInfo(null);
        for (int i = 0; i < 200 && !(downloaded("Intro", "film") && downloaded("Intro", "neon")
                && downloaded("Outro", "thanks")); i++) {
            Thread.sleep(100);
        }
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.videoFile();
        AddIntroOrOutroActivity activity = open(info);

        ViewGroup pages = activity.findViewById(R.id.durec_add_intro_outro_view_pager);
        // the add entry, then the templates
        assertEquals(3, EditTestSupport.find(pages.getChildAt(0), RecyclerView.class).getAdapter().getItemCount());
        assertEquals(2, EditTestSupport.find(pages.getChildAt(1), RecyclerView.class).getAdapter().getItemCount());
        // the first intro in the data's order is chosen at once
        activity.findViewById(R.id.durec_save).performClick();
        assertEquals("film", EditInfoHolder.getEditInfo().introOutroInfo.intro.templateName);
    }

    /** Both images of the template are stored where the intro/outro screen looks for them. */
    private static boolean downloaded(String side, String name) {
        IntroOutroManager manager = IntroOutroManager.getInstance();
        return manager.getTemplatesForPath("/IntroOutro/" + side + "/Horizontal").containsKey(name)
                && manager.getTemplatesForPath("/IntroOutro/" + side + "/Vertical").containsKey(name);
    }
}
