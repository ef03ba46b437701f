package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.crop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.crop.CropImageView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.EditTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CropVideoActivityTest {

    private CropVideoActivity open(VideoEditInfo info) throws Exception {
        EditInfoHolder.setEditInfo(info);
        Application app = RuntimeEnvironment.getApplication();
        CropVideoActivity.launch(app, info.videoPath);
        CropVideoActivity activity = EditTestSupport.start(CropVideoActivity.class,
                shadowOf(app).getNextStartedActivity());
        EditTestSupport.prepare(activity.getPlayer(), info.videoPath, 10000, 800, 600);
        return activity;
    }

    private static VideoEditInfo video() throws Exception {
        VideoEditInfo info = new VideoEditInfo();
        info.videoPath = EditTestSupport.videoFile();
        return info;
    }

    private static CropImageView find(View view) {
        if (view instanceof CropImageView) {
            return (CropImageView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CropImageView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void draggingLeftEdgeAndSavingStoresCropFractions() throws Exception {
        CropVideoActivity activity = open(video());
        drag(find(activity.getPlayer()), 0, 300, 200, 300);
        activity.findViewById(R.id.durec_save).performClick();

        assertEquals(new RectF(0.25f, 0, 1, 1), EditInfoHolder.getEditInfo().cropInfo.rect);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void landscapeCropDropsBackgroundPicture() throws Exception {
        VideoEditInfo info = video();
        info.background = new VideoEditInfo.BackgroundConfig();
        info.background.bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        CropVideoActivity activity = open(info);
        drag(find(activity.getPlayer()), 400, 0, 400, 300);
        activity.findViewById(R.id.durec_save).performClick();

        VideoEditInfo saved = EditInfoHolder.getEditInfo();
        assertEquals(new RectF(0, 0.5f, 1, 1), saved.cropInfo.rect);
        assertNull(saved.background);
        assertEquals(activity.getString(R.string.durec_remove_background_warn), EditTestSupport.toastText());
    }

    @Test
    public void croppingBackToWholeFrameStoresNoCrop() throws Exception {
        VideoEditInfo info = video();
        info.cropInfo = new VideoEditInfo.CropInfo();
        info.cropInfo.rect = new RectF(0.25f, 0, 1, 1);
        CropVideoActivity activity = open(info);
        drag(find(activity.getPlayer()), 200, 300, 0, 300);
        activity.findViewById(R.id.durec_save).performClick();

        assertNull(EditInfoHolder.getEditInfo().cropInfo);
    }
}
