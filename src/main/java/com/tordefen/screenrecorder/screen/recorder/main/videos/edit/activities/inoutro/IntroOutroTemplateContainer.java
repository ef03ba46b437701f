/*
 * Shows the intro and outro overlays above the edited video and keeps their visibility in step
 * with playback. Two full-size IntroOutroView children are stacked, with the outro added last so
 * it draws on top. setPlayerAndInfo loads each part into its view and hands the player one
 * TimelineSection per present part. While any section exists, a Handler loop re-runs every 50 ms.
 * It adds intro, main-video and outro progress into one timeline position and sets each view's
 * visibility and alpha from that position. The intro fades out over its last second and the outro
 * fades in over its first. stopProgressUpdates ends the loop, and the container also renders the
 * overlays to bitmaps and reports text edits.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.template.InOutroTemplate;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer2;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.timer.TimelineSection;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.List;

/**
 * Wrapper for intro and outro views, and handle animations and sections updating.
 */
public class IntroOutroTemplateContainer extends FrameLayout {
    private static final String TAG = "TemplateContainer";

    /**
     * Message id for the polling loop; only its identity matters, so removeMessages can drop
     * queued ticks.
     */
    private static final int MSG_UPDATE_PLAY_STATUS = 1735;
    private static final int UPDATE_PLAY_STATUS_PERIOD = 50;
    /**
     * Fade length, in the same units as section progress; seekToEnd also uses it as the outro
     * position.
     */
    private static final int SECTION_DURING = 1000;

    public static enum DisplayMode {
        EDITABLE,
        READ_ONLY,
    }

    /**
     * Applied to the views only inside setPlayerAndInfo, so setDisplayMode has to be called before
     * it to take effect.
     */
    private DisplayMode displayMode = DisplayMode.READ_ONLY;

    private IntroOutroView introView;
    private IntroOutroView outroView;
    private VideoEditInfo.IntroOutroInfo introOutroInfo;
    private TemplateDeleteCallback deleteCallback;
    private VideoEditPlayer2 player;

    /**
     * Non-null only while the matching part exists and is enabled; the same objects are passed to
     * the player, so their progress is shared with it.
     */
    private TimelineSection introSection;
    private TimelineSection outroSection;

    private Handler handler;

    public IntroOutroTemplateContainer(Context context) {
        this(context, null);
    }

    public IntroOutroTemplateContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IntroOutroTemplateContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    /**
     * The outro is added second, so it draws above the intro whenever both are visible.
     */
    private void initViews() {
        introView = new IntroOutroView(getContext());
        introView.setVisibility(GONE);
        addView(introView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        outroView = new IntroOutroView(getContext());
        outroView.setVisibility(GONE);
        addView(outroView, new LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnTemplateDeleteCallback(TemplateDeleteCallback callback) {
        deleteCallback = callback;
    }

    public void setDisplayMode(DisplayMode mode) {
        this.displayMode = mode;
    }

    /**
     * The player must be non-null here, since enableSection returns early without a player. In
     * that case no sections are created and the update loop is not started. A null info clears
     * both views and removes both sections from the player.
     */
    public void setPlayerAndInfo(VideoEditPlayer2 player, VideoEditInfo.IntroOutroInfo info) {
        this.player = player;
        this.introOutroInfo = info;
        if (introOutroInfo == null) {
            Logger.info(TAG, "introAndOutroInfo is null");
            introView.clear();
            outroView.clear();
            enableSection(true, false);
            enableSection(false, false);
        } else {
            if (info.intro != null) {
                introView.setDisplayMode(displayMode);
                introView.setIntroOutroInfo(info.intro);
                // Text focus is reported through reportTemplateShow, text close through
                // reportTemplateClick, and the delete button goes to deleteCallback, if one was
                // set.
                introView.setOnTemplateViewListener(new IntroOutroView.OnTemplateViewListener() {
                    @Override
                    public void onTextFocused(int index) {
                        reportTemplateShow(index, true);
                    }

                    @Override
                    public void onTextClosed(int index) {
                        reportTemplateClick(index, true);
                    }

                    @Override
                    public void onDeleteClicked(IntroOutroView view) {
                        if (deleteCallback != null) {
                            deleteCallback.onIntroDeleted();
                        }
                    }
                });
                enableSection(true, true);
            } else {
                // With no intro, the view is hidden at once and its section removed, so the player
                // no longer counts intro time.
                introView.setVisibility(GONE);
                enableSection(true, false);
            }

            if (info.outro != null) {
                outroView.setDisplayMode(displayMode);
                outroView.setIntroOutroInfo(info.outro);
                outroView.setOnTemplateViewListener(new IntroOutroView.OnTemplateViewListener() {
                    @Override
                    public void onTextFocused(int index) {
                        reportTemplateShow(index, false);
                    }

                    @Override
                    public void onTextClosed(int index) {
                        reportTemplateClick(index, false);
                    }

                    @Override
                    public void onDeleteClicked(IntroOutroView view) {
                        if (deleteCallback != null) {
                            deleteCallback.onOutroDeleted();
                        }
                    }
                });
                enableSection(false, true);
            } else {
                outroView.setVisibility(GONE);
                enableSection(false, false);
            }
        }
    }

    /**
     * Builds a label such as "intro_2" for index 2 of the intro.
     */
    private void reportTemplateClick(int index, boolean isIntro) {
        TrimReport.reportIntroOutroDelete((isIntro ? "intro" : "outro") + "_" + index);
    }

    private void reportTemplateShow(int index, boolean isIntro) {
        TrimReport.reportIntroOutroEdit((isIntro ? "intro" : "outro") + "_" + index);
    }

    public void setIntroTemplateInfoList(List<InOutroTemplate> list) {
        introView.setTemplateInfoList(list);
    }

    public void setOutroTemplateInfoList(List<InOutroTemplate> list) {
        outroView.setTemplateInfoList(list);
    }

    public IntroOutroView getIntroView() {
        return introView;
    }

    public IntroOutroView getOutroView() {
        return outroView;
    }

    /**
     * Renders at the container's current size; returns null when there is no intro to draw.
     */
    public Bitmap getIntroBitmap() {
        if (introOutroInfo != null && introOutroInfo.intro != null) {
            return introView.renderBitmap(getWidth(), getHeight());
        }
        return null;
    }

    public Bitmap getOutroBitmap() {
        if (introOutroInfo != null && introOutroInfo.outro != null) {
            return outroView.renderBitmap(getWidth(), getHeight());
        }
        return null;
    }

    /**
     * When enabled, an existing section is kept rather than rebuilt, so its progress is not reset.
     * The section length is the part's duration cast to int. A disabled or missing part sets the
     * player's section to null. Every call ends by restarting progress updates, so visibility
     * follows the new layout.
     */
    private void enableSection(boolean isIntro, boolean enable) {
        Logger.info(TAG, "enableSection:" + isIntro + "/" + enable);
        if (player == null) {
            Logger.info(TAG, "mPlayer:" + player);
            return;
        }
        if (isIntro) {
            if (introOutroInfo == null || introOutroInfo.intro == null) {
                introSection = null;
            } else {
                if (enable) {
                    if (introSection == null) {
                        introSection = new TimelineSection((int) introOutroInfo
                                .intro.duration);
                    }
                } else {
                    introSection = null;
                }
            }
            player.setIntroSection(introSection);
        } else {
            if (introOutroInfo == null || introOutroInfo.outro == null) {
                outroSection = null;
            } else {
                if (enable) {
                    if (outroSection == null) {
                        outroSection = new TimelineSection((int) introOutroInfo
                                .outro.duration);
                    }
                } else {
                    outroSection = null;
                }
            }
            player.setOutroSection(outroSection);
        }
        startProgressUpdates();
    }

    /**
     * Rewinds both sections and the player to zero, then syncSections so the player's state
     * matches the sections just changed.
     */
    public void resetToStart() {
        if (outroSection != null) {
            outroSection.setProgress(0);
        }
        if (introSection != null) {
            introSection.setProgress(0);
        }
        if (player != null) {
            player.seekToProgress(0);
            player.syncSections();
        }
    }

    /**
     * The intro is placed at its full duration, the player at its maximum progress, and then
     * syncSections is called.
     */
    public void seekToEnd() {
        if (outroSection != null) {
            outroSection.setProgress(SECTION_DURING);
        }
        if (introSection != null) {
            introSection.setProgress(introSection.getDuration());
        }
        if (player != null) {
            player.seekToProgress(player.getMaxProgress());
            player.syncSections();
        }
    }

    /**
     * The Handler is made lazily on the calling thread's Looper. Each tick removes queued ticks,
     * schedules the next one 50 ms later, and then updates. The loop therefore runs until
     * stopProgressUpdates. With no sections, queued ticks are dropped and a single update hides
     * both views.
     */
    public void startProgressUpdates() {
        if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    handler.removeMessages(MSG_UPDATE_PLAY_STATUS);
                    handler.sendEmptyMessageDelayed(MSG_UPDATE_PLAY_STATUS,
                            UPDATE_PLAY_STATUS_PERIOD);
                    updateProgress();
                }
            };
        }

        boolean noSection = introSection == null && outroSection == null;
        handler.removeMessages(MSG_UPDATE_PLAY_STATUS);
        if (noSection) {
            updateProgress();
        } else {
            handler.sendEmptyMessage(MSG_UPDATE_PLAY_STATUS);
        }
    }

    /**
     * Dropping the Handler means the next startProgressUpdates builds a new one.
     */
    public void stopProgressUpdates() {
        if (handler != null) {
            handler.removeMessages(MSG_UPDATE_PLAY_STATUS);
        }
        handler = null;
    }

    /**
     * Example: an intro of 3000 at progress 3000, a player at 5000 of 10000 and an outro of 4000
     * at 0 give progress 8000 and total 17000. Player terms count only when its duration is above
     * zero.
     */
    private void updateProgress() {
        if (player == null) {
            return;
        }
        int progressInIntroSection = introSection == null ? 0 : introSection.getProgress();
        int progressInOutroSection = outroSection == null ? 0 : outroSection.getProgress();
        int progress = progressInIntroSection + progressInOutroSection + (
                player.getDuration() > 0 ? player.getProgress() : 0);
        int lengthOfIntro = introSection == null ? 0 : introSection.getDuration();
        int lengthOfOutro = outroSection == null ? 0 : outroSection.getDuration();
        int total = lengthOfIntro + lengthOfOutro + (
                player.getDuration() > 0 ? player.getMaxProgress() : 0);

        updateSectionVisibility(progress, total);
    }

    /**
     * Example with an intro of 3000: below 2000 it is fully shown, at 2500 alpha is 0.5, and from
     * 3000 it is gone. Example with an outro of 4000 and a total of 17000: below 13000 it is
     * hidden, at 13500 alpha is 1 - (14000 - 13500) / 1000 = 0.5, and from 14000 it is fully
     * shown.
     */
    private void updateSectionVisibility(int progress, int total) {
        // The intro fades out during its last SECTION_DURING ms
        if (introSection != null) {
            if (progress < introSection.getDuration() - SECTION_DURING) {
                introView.setVisibility(VISIBLE);
                introView.setAlpha(1);
            } else if (progress < introSection.getDuration()) {
                introView.setVisibility(VISIBLE);
                introView.setAlpha(
                        1f * (introSection.getDuration() - progress) / SECTION_DURING);
            } else {
                introView.setVisibility(GONE);
            }
            // The view's play state follows whether the section is currently running.
            introView.setPlayState(introSection.isRunning());
        } else {
            introView.setVisibility(GONE);
        }

        // The outro fades in during its first SECTION_DURING ms
        if (outroSection != null) {
            if (progress < total - outroSection.getDuration()) {
                outroView.setVisibility(GONE);
            } else if (progress < total - outroSection.getDuration() + SECTION_DURING) {
                outroView.setVisibility(VISIBLE);
                outroView.setAlpha(1 - 1f * (
                        total - outroSection.getDuration() + SECTION_DURING - progress)
                        / SECTION_DURING);
            } else {
                outroView.setAlpha(1);
                outroView.setVisibility(VISIBLE);
            }
            outroView.setPlayState(outroSection.isRunning());
        } else {
            outroView.setVisibility(GONE);
        }
    }

    /**
     * True when at least one part is present, whether or not its section is enabled.
     */
    public boolean hasTemplates() {
        return introOutroInfo != null
                && (introOutroInfo.intro != null || introOutroInfo.outro != null);
    }

    /**
     * Fired when the delete button on the intro or outro view is tapped, so the owner can remove
     * that part.
     */
    public interface TemplateDeleteCallback {
        void onIntroDeleted();

        void onOutroDeleted();
    }
}
