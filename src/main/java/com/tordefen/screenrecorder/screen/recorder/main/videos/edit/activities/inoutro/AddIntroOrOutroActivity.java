/*
 * Lets the user pick an intro and an outro clip for the video being edited, from a built-in
 * template or a picked image, and writes the choice into the shared edit info. onCreate takes that
 * edit info from EditInfoHolder and builds two template lists shown as the two pages of a tabbed
 * pager. isVideoValid then works out the frame orientation and loads the templates, and the first
 * onPlayerPrepared restores any saved clips. Selections in the lists and deletions in the player's
 * intro/outro container each rebuild a ClipInfo, store it in editPlayerInfo and push that object
 * back to the player. Saving captures preview bitmaps, reports the choices, stores editPlayerInfo
 * in EditInfoHolder and closes the screen.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.loader.PickedMedia;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.EditInfoHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.BaseVideoEditActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.VideoEditPreviewActivity;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.template.InOutroElement;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.template.InOutroTemplate;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.inoutro.template.TemplateParser;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.player.VideoEditPlayer;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.ui.DuRecorderViewPager;
import com.tordefen.screenrecorder.screen.recorder.ui.DuTabLayout;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;
import com.tordefen.screenrecorder.screen.recorder.utils.Resolution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AddIntroOrOutroActivity extends BaseVideoEditActivity implements View.OnClickListener {
    /**
     * The edit state that every change on this screen writes into. Each change pushes it to the
     * player through setVideoEditPlayerInfo, and saving hands it back through EditInfoHolder.
     */
    private VideoEditInfo editPlayerInfo;
    /**
     * Set in onPause and applied once in the next onResume, then cleared, so the player is given
     * the current edit info again after the activity returns.
     */
    private VideoEditInfo pausedPlayerInfo;
    private IntroOutroTemplateList introView;
    private IntroOutroTemplateList outroView;
    private DuRecorderViewPager viewPager;
    private View previewButton;
    private IntroOutroTemplateContainer introAndOutroContainer;
    /**
     * The renderers enabled in attachPlayer. The same array is passed to the preview screen so
     * that it draws the same effects.
     */
    private final String[] renderNames = new String[]{"BGMRender", "BackgroundRender", "SubtitleRender", "CropRender", "RotateRender"};
    /**
     * Never reassigned here; loadTemplates only appends to it, and the find and restore methods
     * search it by template name.
     */
    private List<InOutroTemplate> introTemplates = new ArrayList<>();
    private List<InOutroTemplate> outroTemplates = new ArrayList<>();
    /**
     * Cleared after the first onPlayerPrepared, so saved clips are restored only once even if the
     * player is prepared again.
     */
    private boolean initialSelectionPending = true;
    /**
     * Portrait until loadVideoOrientation works out the real frame size.
     */
    private boolean vertical = true;

    /**
     * Turns selections in the intro list into intro clips. A selected name that matches no loaded
     * intro template is ignored.
     */
    private IntroOutroTemplateList.TemplateSelectListener introSelectionListener = new IntroOutroTemplateList.TemplateSelectListener() {
        @Override
        public void onTemplateSelected(String name, boolean manual) {
            InOutroTemplate template = AddIntroOrOutroActivity.this.findIntroTemplate(name);
            if (template != null) {
                applyIntroTemplate(template, manual);
            }
        }

        @Override
        public void onTemplateAdded(String path, Bitmap bitmap, boolean manual) {
            applyIntroImage(path, bitmap, manual);
        }

        @Override
        public void onSelectionCleared() {
            clearIntro();
        }
    };

    /**
     * The outro counterpart of introSelectionListener, writing to the outro slot through the outro
     * methods.
     */
    private IntroOutroTemplateList.TemplateSelectListener outroSelectionListener = new IntroOutroTemplateList.TemplateSelectListener() {
        @Override
        public void onTemplateSelected(String name, boolean manual) {
            InOutroTemplate template = AddIntroOrOutroActivity.this.findOutroTemplate(name);
            if (template != null) {
                applyOutroTemplate(template, manual);
            }
        }

        @Override
        public void onTemplateAdded(String path, Bitmap bitmap, boolean manual) {
            applyOutroImage(path, bitmap, manual);
        }

        @Override
        public void onSelectionCleared() {
            clearOutro();
        }
    };

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        // Page 0 is the intro tab and page 1 the outro tab. Playback pauses and the container
        // jumps to where that clip plays: the start for the intro, the end for the outro.
        @Override
        public void onPageSelected(int position) {
            if (position == 0) {
                getPlayer().pauseSections();
                introAndOutroContainer.resetToStart();
                TrimReport.reportIntroTabShow();
            } else {
                getPlayer().pauseSections();
                introAndOutroContainer.seekToEnd();
                TrimReport.reportOutroTabShow();
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };


    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The setup is skipped when the base class has already started finishing the activity.
        if (!isFinishing()) {
            editPlayerInfo = EditInfoHolder.getEditInfo();
            // Intro/outro info held by IntroOutroManager replaces the one in the edit info. It is
            // then cleared in the manager, so it is applied only once.
            if (IntroOutroManager.getInstance().getCurrentInfo() != null) {
                editPlayerInfo.introOutroInfo = IntroOutroManager.getInstance().getCurrentInfo();
                IntroOutroManager.getInstance().setCurrentInfo(null);
            }
            setToolLayout(R.layout.durec_video_edit_add_intro_outro_layout);
            initViews();
            initIntroOutroContainer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is applied on the first resume, because pausedPlayerInfo is only set in onPause.
        if (pausedPlayerInfo != null) {
            getPlayer().setVideoEditPlayerInfo(pausedPlayerInfo);
            pausedPlayerInfo = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        pausedPlayerInfo = editPlayerInfo;
    }

    /**
     * Fills introTemplates and outroTemplates from TemplateParser. A template is kept only when
     * its name is non-empty and appears in both the vertical and the horizontal URL maps for its
     * kind; both URLs are then copied onto it. If either map is null, no templates of that kind
     * are added.
     */
    private void loadTemplates() {
        List<InOutroTemplate> inOutroTemplates = TemplateParser.getIntroTemplates();
        if (inOutroTemplates != null) {
            Map<String, String> verticalUrls = IntroOutroManager.getInstance().getTemplatesForPath("/IntroOutro/Intro/Vertical");
            Map<String, String> horizontalUrls = IntroOutroManager.getInstance().getTemplatesForPath("/IntroOutro/Intro/Horizontal");
            if (!(verticalUrls == null || horizontalUrls == null)) {
                for (InOutroTemplate inOutroTemplate : inOutroTemplates) {
                    String name = inOutroTemplate.templateName;
                    if (!TextUtils.isEmpty(name) && verticalUrls.containsKey(name) && horizontalUrls.containsKey(name)) {
                        inOutroTemplate.hImageUrl = horizontalUrls.get(name);
                        inOutroTemplate.vImageUrl = verticalUrls.get(name);
                        introTemplates.add(inOutroTemplate);
                    }
                }
            }
        }
        // This local list hides the outroTemplates field, so the field is reached through this
        // below.
        List<InOutroTemplate> outroTemplates = TemplateParser.getOutroTemplates();
        if (outroTemplates != null) {
            Map<String, String> verticalUrls = IntroOutroManager.getInstance().getTemplatesForPath("/IntroOutro/Outro/Vertical");
            Map<String, String> horizontalUrls = IntroOutroManager.getInstance().getTemplatesForPath("/IntroOutro/Outro/Horizontal");
            if (!(verticalUrls == null || horizontalUrls == null)) {
                for (InOutroTemplate outroTemplate : outroTemplates) {
                    String name = outroTemplate.templateName;
                    if (!TextUtils.isEmpty(name) && verticalUrls.containsKey(name) && horizontalUrls.containsKey(name)) {
                        outroTemplate.hImageUrl = horizontalUrls.get(name);
                        outroTemplate.vImageUrl = verticalUrls.get(name);
                        this.outroTemplates.add(outroTemplate);
                    }
                }
            }
        }
    }

    @Override
    protected void attachPlayer(VideoEditPlayer videoEditPlayer) {
        // Only the renderers named in renderNames are enabled on the player this screen attaches
        // to.
        videoEditPlayer.enableRenderers(renderNames);
    }

    @Override
    protected void initTimeRenderFlags() {
        getPlayer().setTimeRenderFlags(30);
    }

    private void initViews() {
        introView = new IntroOutroTemplateList(this);
        introView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The intro list gets mode 0 and the outro list mode 1. Each reports to its own listener.
        introView.setMode(0);
        introView.setOnSelectedListener(introSelectionListener);
        this.outroView = new IntroOutroTemplateList(this);
        this.outroView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.outroView.setMode(1);
        this.outroView.setOnSelectedListener(this.outroSelectionListener);
        this.viewPager = findViewById(R.id.durec_add_intro_outro_view_pager);
        this.viewPager.setScrollable(false);
        this.viewPager.setAdapter(new IntroOutroPagerAdapter());
        // A limit of 2 keeps both pages of the two-page adapter alive.
        this.viewPager.setOffscreenPageLimit(2);
        this.viewPager.addOnPageChangeListener(this.pageChangeListener);
        DuTabLayout duTabLayout = findViewById(R.id.durec_add_intro_outro_tab_layout);
        duTabLayout.setupWithViewPager(this.viewPager);
        duTabLayout.getTabAt(0).setText(R.string.durec_edit_intro);
        duTabLayout.getTabAt(1).setText(R.string.durec_edit_outro);
        // The pager opens on the intro page, so that tab's first display is reported here.
        TrimReport.reportIntroTabShow();
        this.previewButton = findViewById(R.id.durec_add_intro_outro_preview_btn);
        this.previewButton.setOnClickListener(this);
    }

    private void initIntroOutroContainer() {
        this.introAndOutroContainer = getPlayer().getIntroAndOutroContainer();
        this.introAndOutroContainer.setDisplayMode(IntroOutroTemplateContainer.DisplayMode.EDITABLE);
        this.introAndOutroContainer.setIntroTemplateInfoList(this.introTemplates);
        this.introAndOutroContainer.setOutroTemplateInfoList(this.outroTemplates);
        // Called when the user deletes a clip inside the player container. Each handler clears
        // that slot in the edit info, refreshes the player and clears the matching list's
        // selection with true.
        this.introAndOutroContainer.setOnTemplateDeleteCallback(new IntroOutroTemplateContainer.TemplateDeleteCallback() {
            @Override
            public void onIntroDeleted() {
                if (editPlayerInfo.introOutroInfo != null) {
                    editPlayerInfo.introOutroInfo.intro = null;
                }
                getPlayer().setVideoEditPlayerInfo(editPlayerInfo);
                if (introView != null) {
                    introView.clearSelection(true);
                }
                TrimReport.reportIntroOutroImageDelete("intro");
            }

            @Override
            public void onOutroDeleted() {
                if (editPlayerInfo.introOutroInfo != null) {
                    editPlayerInfo.introOutroInfo.outro = null;
                }
                getPlayer().setVideoEditPlayerInfo(editPlayerInfo);
                if (outroView != null) {
                    outroView.clearSelection(true);
                }
                TrimReport.reportIntroOutroImageDelete("outro");
            }
        });
    }

    /**
     * Restores a previously chosen intro/outro; clips whose template is no longer
     * available are dropped. Type 4369 is a template clip, 4386 a user image.
     */
    private void restoreSavedClips() {
        String tag = "AddIntroOrOutroActivity";
        VideoEditInfo.IntroOutroInfo introOutroInfo = this.editPlayerInfo.introOutroInfo;
        if (introOutroInfo != null) {
            Logger.info(tag, "introAndOutroInfo != null");
            boolean introFound;
            VideoEditInfo.ClipInfo clipInfo = introOutroInfo.intro;
            if (clipInfo != null) {
                introFound = false;
                for (InOutroTemplate inOutroTemplate : this.introTemplates) {
                    // A saved template clip is kept only if its name matches a template that was
                    // loaded. Templates with an empty name never match.
                    if (inOutroTemplate != null && !TextUtils.isEmpty(inOutroTemplate.templateName) && inOutroTemplate.templateName.equals(clipInfo.templateName)) {
                        introFound = true;
                        break;
                    }
                }
                // An image clip (4386) is kept even without a template match. A clip of any other
                // type whose template was not loaded is dropped.
                if (!introFound && clipInfo.type != 4386) {
                    this.editPlayerInfo.introOutroInfo.intro = null;
                } else if (clipInfo.type == 4369) {
                    // The saved element lists are copied onto the loaded template, so building a
                    // clip from this template later (see applyIntroTemplate) carries over the
                    // saved edits.
                    InOutroTemplate template = findIntroTemplate(clipInfo.templateName);
                    if (template != null) {
                        template.hElements = clipInfo.hElements;
                        template.vElements = clipInfo.vElements;
                    }
                    // Marks the saved template as selected in the intro list.
                    this.introView.setSelectedName(clipInfo.templateName);
                } else if (clipInfo.type == 4386) {
                    // The saved user image is handed to the intro list as a pending template with
                    // its path and bitmap.
                    this.introView.setPendingTemplate(clipInfo.imagePath, clipInfo.imageBitmap);
                }
            } else {
                // No intro is saved, so introFound is false and the player refresh further down
                // can run when an outro is restored.
                introFound = false;
            }
            clipInfo = introOutroInfo.outro;
            if (clipInfo != null) {
                boolean outroFound = false;
                for (InOutroTemplate outroTemplate : this.outroTemplates) {
                    if (outroTemplate != null && !TextUtils.isEmpty(outroTemplate.templateName) && outroTemplate.templateName.equals(clipInfo.templateName)) {
                        outroFound = true;
                        break;
                    }
                }
                if (!outroFound && clipInfo.type != 4386) {
                    this.editPlayerInfo.introOutroInfo.outro = null;
                } else if (clipInfo.type == 4369) {
                    InOutroTemplate template = findOutroTemplate(clipInfo.templateName);
                    if (template != null) {
                        template.hElements = clipInfo.hElements;
                        template.vElements = clipInfo.vElements;
                    }
                    this.outroView.setSelectedName(clipInfo.templateName);
                } else if (clipInfo.type == 4386) {
                    this.outroView.setPendingTemplate(clipInfo.imagePath, clipInfo.imageBitmap);
                }
                // Runs only when an outro is saved and either side had no matching template, so
                // the player gets the edit info after a clip may have been dropped.
                if (!introFound || !outroFound) {
                    getPlayer().setVideoEditPlayerInfo(this.editPlayerInfo);
                }
            }
        } else {
            Logger.info(tag, "selectFirstPicture");
            // With no saved intro/outro info, only the intro list is told it is ready.
            this.introView.markReady();
        }
    }

    private void updateTemplateLists() {
        // The lists are not touched once the activity is being destroyed or finishing.
        if (!isDestroyed() && !isFinishing()) {
            // Both lists get the same orientation before their template lists are set.
            this.introView.setOrientation(this.vertical);
            this.outroView.setOrientation(this.vertical);
            this.introView.setTemplateInfoList(this.introTemplates);
            this.outroView.setTemplateInfoList(this.outroTemplates);
        }
    }

    /**
     * loadVideoOrientation runs first so that vertical is set before updateTemplateLists passes it to both
     * lists. This always returns true.
     */
    @Override
    protected boolean isVideoValid(String videoPath) {
        loadVideoOrientation();
        loadTemplates();
        updateTemplateLists();
        return true;
    }

    @Override
    protected void onPlayerPrepared(VideoEditPlayer videoEditPlayer) {
        super.onPlayerPrepared(videoEditPlayer);
        // restoreSavedClips runs only on the first prepare. It matches saved clips against introTemplates
        // and outroTemplates, so those lists must already be filled.
        if (this.initialSelectionPending) {
            restoreSavedClips();
            this.initialSelectionPending = false;
        }
    }

    private void loadVideoOrientation() {
        // Computes the displayed frame size and passes it to updateOrientation. With no background
        // bitmap, the size is the raw video size after rotation and crop. With a background
        // bitmap, the width is set to 16:9 of the video height.
        Resolution videoSize = FileHelper.getVideoSize(this.editPlayerInfo.videoPath);
        if (this.editPlayerInfo.background == null || this.editPlayerInfo.background.bitmap == null) {
            int rotation;
            VideoEditInfo.RotateInfo rotateInfo = this.editPlayerInfo.rotateInfo;
            if (rotateInfo != null) {
                rotation = rotateInfo.rotation;
            } else {
                rotation = 0;
            }
            // A rotation of 90 or 270 swaps the sides. For example, a 1920x1080 video rotated 90
            // gives width 1080 and height 1920, which counts as vertical.
            int width = (rotation == 0 || rotation == 180) ? videoSize.getWidth() : videoSize.getHeight();
            int height = (rotation == 0 || rotation == 180) ? videoSize.getHeight() : videoSize.getWidth();
            VideoEditInfo.CropInfo cropInfo = this.editPlayerInfo.cropInfo;
            if (cropInfo == null || cropInfo.rect == null) {
                videoSize.setWidth(width);
                videoSize.setHeight(height);
            } else {
                // The crop rect is used as fractions of the frame. For example, left 0.25 and
                // right 0.75 on a width of 1080 gives (0.5 * 1080) = 540.
                videoSize.setWidth((int) ((cropInfo.rect.right - cropInfo.rect.left) * width));
                videoSize.setHeight((int) (height * (cropInfo.rect.bottom - cropInfo.rect.top)));
            }
        } else {
            // For example, a height of 1080 gives 1920. This width is never smaller than a
            // non-negative height, so this branch counts as horizontal unless the height is 0.
            videoSize.setWidth((videoSize.getHeight() * 16) / 9);
        }
        updateOrientation(videoSize.getWidth(), videoSize.getHeight());
    }

    private void updateOrientation(int width, int height) {
        // Only a frame strictly wider than tall counts as horizontal. A square frame is
        // horizontal, and a zero side falls back to vertical.
        if (width < height || width == 0 || height == 0) {
            this.vertical = true;
        } else {
            this.vertical = false;
        }
    }

    /**
     * Returns the first intro template whose name exactly equals name, or null for a null name or
     * no match.
     */
    public InOutroTemplate findIntroTemplate(String name) {
        if (name == null || this.introTemplates == null) {
            return null;
        }
        for (InOutroTemplate inOutroTemplate : this.introTemplates) {
            if (name.equals(inOutroTemplate.templateName)) {
                return inOutroTemplate;
            }
        }
        return null;
    }

    /**
     * Returns the first outro template whose name exactly equals name, or null for a null name or
     * no match.
     */
    public InOutroTemplate findOutroTemplate(String name) {
        if (name == null || this.outroTemplates == null) {
            return null;
        }
        for (InOutroTemplate inOutroTemplate : this.outroTemplates) {
            if (name.equals(inOutroTemplate.templateName)) {
                return inOutroTemplate;
            }
        }
        return null;
    }

    /**
     * Builds a template clip (type 4369) from the template's name, both image URLs and both
     * element lists, then applies it as the intro.
     */
    private void applyIntroTemplate(InOutroTemplate inOutroTemplate, boolean manual) {
        VideoEditInfo.ClipInfo clipInfo = new VideoEditInfo.ClipInfo();
        clipInfo.templateName = inOutroTemplate.templateName;
        clipInfo.hImageUrl = inOutroTemplate.hImageUrl;
        clipInfo.vImageUrl = inOutroTemplate.vImageUrl;
        clipInfo.hElements = inOutroTemplate.hElements;
        clipInfo.vElements = inOutroTemplate.vElements;
        clipInfo.type = 4369;
        applyIntroInfo(clipInfo, manual);
    }

    /**
     * Builds a user image clip (type 4386) from the picked path and bitmap, then applies it as the
     * intro.
     */
    private void applyIntroImage(String imagePath, Bitmap bitmap, boolean manual) {
        VideoEditInfo.ClipInfo clipInfo = new VideoEditInfo.ClipInfo();
        clipInfo.imagePath = imagePath;
        clipInfo.imageBitmap = bitmap;
        clipInfo.type = 4386;
        applyIntroInfo(clipInfo, manual);
    }

    /**
     * Intros always use slot 0, outros slot 1, both with a duration of 3000. The clip records the
     * orientation in effect when it is applied. When manual is true, the container rewinds to the start
     * so the new intro is shown.
     */
    private void applyIntroInfo(VideoEditInfo.ClipInfo clipInfo, boolean manual) {
        clipInfo.slot = 0;
        clipInfo.duration = 3000L;
        clipInfo.vertical = vertical;
        VideoEditInfo.IntroOutroInfo introOutroInfo = editPlayerInfo.introOutroInfo;
        // The first clip set creates the IntroOutroInfo. A later clip replaces only the intro and
        // keeps any outro.
        if (introOutroInfo == null) {
            introOutroInfo = new VideoEditInfo.IntroOutroInfo();
        }
        introOutroInfo.intro = clipInfo;
        editPlayerInfo.introOutroInfo = introOutroInfo;
        getPlayer().setVideoEditPlayerInfo(editPlayerInfo);
        if (manual) {
            introAndOutroContainer.resetToStart();
        }
    }

    /**
     * Builds a template clip (type 4369) from the template's fields, as applyIntroTemplate does,
     * but for the outro slot.
     */
    private void applyOutroTemplate(InOutroTemplate inOutroTemplate, boolean manual) {
        VideoEditInfo.ClipInfo clipInfo = new VideoEditInfo.ClipInfo();
        clipInfo.templateName = inOutroTemplate.templateName;
        clipInfo.hImageUrl = inOutroTemplate.hImageUrl;
        clipInfo.vImageUrl = inOutroTemplate.vImageUrl;
        clipInfo.hElements = inOutroTemplate.hElements;
        clipInfo.vElements = inOutroTemplate.vElements;
        clipInfo.type = 4369;
        applyOutroInfo(clipInfo, manual);
    }

    /**
     * Builds a user image clip (type 4386) for the outro slot.
     */
    private void applyOutroImage(String imagePath, Bitmap bitmap, boolean manual) {
        VideoEditInfo.ClipInfo clipInfo = new VideoEditInfo.ClipInfo();
        clipInfo.imagePath = imagePath;
        clipInfo.imageBitmap = bitmap;
        clipInfo.type = 4386;
        applyOutroInfo(clipInfo, manual);
    }

    /**
     * Same as applyIntroInfo but for slot 1. When manual is true, the container seeks to the end, where
     * the outro plays.
     */
    private void applyOutroInfo(VideoEditInfo.ClipInfo clipInfo, boolean manual) {
        clipInfo.slot = 1;
        clipInfo.duration = 3000L;
        clipInfo.vertical = vertical;
        VideoEditInfo.IntroOutroInfo introOutroInfo = editPlayerInfo.introOutroInfo;
        if (introOutroInfo == null) {
            introOutroInfo = new VideoEditInfo.IntroOutroInfo();
        }
        introOutroInfo.outro = clipInfo;
        editPlayerInfo.introOutroInfo = introOutroInfo;
        getPlayer().setVideoEditPlayerInfo(editPlayerInfo);
        if (manual) {
            introAndOutroContainer.seekToEnd();
        }
    }

    /**
     * Empties only the intro slot and keeps the IntroOutroInfo, even when the outro is also empty.
     * The player is refreshed even when no info exists.
     */
    private void clearIntro() {
        VideoEditInfo.IntroOutroInfo introOutroInfo = editPlayerInfo.introOutroInfo;
        if (introOutroInfo != null) {
            introOutroInfo.intro = null;
        }
        getPlayer().setVideoEditPlayerInfo(editPlayerInfo);
    }

    /**
     * Empties only the outro slot, the same way clearIntro does for the intro.
     */
    private void clearOutro() {
        VideoEditInfo.IntroOutroInfo introOutroInfo = editPlayerInfo.introOutroInfo;
        if (introOutroInfo != null) {
            introOutroInfo.outro = null;
        }
        getPlayer().setVideoEditPlayerInfo(editPlayerInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only request codes 1000 and 1001 are handled, and only with RESULT_OK and a non-null
        // intent. The code routes 1000 to the intro list and 1001 to the outro list.
        if ((requestCode != 1000 && requestCode != 1001) || resultCode != RESULT_OK || intent == null) {
            return;
        }
        ArrayList parcelableArrayListExtra = intent.getParcelableArrayListExtra("SELECTED_MEDIAS");
        if (parcelableArrayListExtra != null && parcelableArrayListExtra.size() > 0) {
            // Only the first picked media item is used.
            String path = ((PickedMedia) parcelableArrayListExtra.get(0)).getPath();
            if (requestCode == 1000 && introView != null && introAndOutroContainer != null) {
                // The picked image goes to the list's template picker, together with the
                // container's current width and height.
                introView.showTemplatePicker(path, introAndOutroContainer.getWidth(), introAndOutroContainer.getHeight());
                ReportHelper.getInstance().reportEvent("trim_details", "image_click", "intro");
                getPlayer().getIntroAndOutroContainer().getOutroView().setVisibility(View.VISIBLE);
            } else if (requestCode == 1001 && outroView != null && introAndOutroContainer != null) {
                outroView.showTemplatePicker(path, introAndOutroContainer.getWidth(), introAndOutroContainer.getHeight());
                ReportHelper.getInstance().reportEvent("trim_details", "image_click", "outro");
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view == this.previewButton) {
            openPreview();
        }
    }

    @Override
    protected void onSaveClicked() {
        // Preview bitmaps are attached before the edit info is saved and the activity finishes.
        prepareResult();
        TrimReport.reportConfirmVideo("introoutro_edit");
    }

    private void openPreview() {
        // The preview screen gets the same edit info and renderNames as this one.
        VideoEditPreviewActivity.launch(this, this.editPlayerInfo, this.renderNames, 2, "introoutro", 30);
        TrimReport.reportIntroOutroPreview();
    }

    private void prepareResult() {
        if (this.editPlayerInfo.introOutroInfo != null) {
            IntroOutroTemplateContainer introOutroContainer = getPlayer().getIntroAndOutroContainer();
            // Progress updates are stopped before the intro and outro bitmaps are taken from the
            // container and stored as each existing clip's previewBitmap.
            introOutroContainer.stopProgressUpdates();
            if (this.editPlayerInfo.introOutroInfo.intro != null) {
                this.editPlayerInfo.introOutroInfo.intro.previewBitmap = introOutroContainer.getIntroBitmap();
            }
            if (this.editPlayerInfo.introOutroInfo.outro != null) {
                this.editPlayerInfo.introOutroInfo.outro.previewBitmap = introOutroContainer.getOutroBitmap();
            }
        }
        saveAndFinish();
    }

    private void saveAndFinish() {
        StringBuilder stringBuilder;
        if (editPlayerInfo.introOutroInfo != null) {
            VideoEditInfo.ClipInfo intro = editPlayerInfo.introOutroInfo.intro;
            VideoEditInfo.ClipInfo outro = editPlayerInfo.introOutroInfo.outro;
            // When both slots are empty, the whole IntroOutroInfo is dropped, so an empty info is
            // never saved.
            if (intro == null && outro == null) {
                editPlayerInfo.introOutroInfo = null;
            } else {
                stringBuilder = new StringBuilder();
                if (intro != null) {
                    if (TextUtils.isEmpty(intro.templateName)) {
                        stringBuilder.append("user_defined");
                    } else {
                        stringBuilder.append(intro.templateName);
                    }
                    stringBuilder.append("_");
                    // The reported value is the template name, or user_defined for a clip with no
                    // template name, followed by the orientation. For example, template abc in
                    // portrait gives abc_vertical.
                    stringBuilder.append(vertical ? "vertical" : "horizontal");
                    TrimReport.reportIntroChoose(stringBuilder.toString());
                }
                // The builder is reused, so it is emptied before the outro value is built.
                stringBuilder.delete(0, stringBuilder.length());
                if (outro != null) {
                    if (TextUtils.isEmpty(outro.templateName)) {
                        stringBuilder.append("user_defined");
                    } else {
                        stringBuilder.append(outro.templateName);
                    }
                    stringBuilder.append("_");
                    stringBuilder.append(vertical ? "vertical" : "horizontal");
                    TrimReport.reportOutroChoose(stringBuilder.toString());
                }
            }
        }
        // The edited info is stored whether or not anything was chosen, and then the screen
        // closes.
        EditInfoHolder.setEditInfo(editPlayerInfo);
        finish();
    }

    @Override
    protected boolean hasChanges() {
        // Compares the edited info with the one currently in EditInfoHolder. With no saved info,
        // there is a change only if the edit holds at least one clip; otherwise each slot is
        // checked with hasClipChanged.
        VideoEditInfo.IntroOutroInfo savedInfo = EditInfoHolder.getEditInfo().introOutroInfo;
        VideoEditInfo.IntroOutroInfo editedInfo = this.editPlayerInfo.introOutroInfo;
        if (savedInfo != null) {
            return hasClipChanged(savedInfo.intro, editedInfo.intro) || hasClipChanged(savedInfo.outro, editedInfo.outro);
        } else if (editedInfo == null || (editedInfo.intro == null && editedInfo.outro == null)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * A clip added or removed is a change. Two template clips are compared by their horizontal and
     * vertical element lists only. Two image clips must share a path, and then their bitmaps are
     * compared; any other mix of types counts as changed.
     */
    private boolean hasClipChanged(VideoEditInfo.ClipInfo savedClip, VideoEditInfo.ClipInfo editedClip) {
        if (savedClip == null) {
            return editedClip != null;
        } else if (editedClip == null) {
            return true;
        } else {
            if (savedClip.type == 4369 && editedClip.type == 4369) {
                return hasTemplateChanged(savedClip.hElements, editedClip.hElements) || hasTemplateChanged(savedClip.vElements, editedClip.vElements);
            } else {
                if (savedClip.type != 4386 || editedClip.type != 4386 || !TextUtils.equals(savedClip.imagePath, editedClip.imagePath)) {
                    return true;
                }
                Bitmap savedBitmap = savedClip.imageBitmap;
                Bitmap editedBitmap = editedClip.imageBitmap;
                if (savedBitmap == null) {
                    return editedBitmap != null;
                }
                // Equal bitmaps, or a recycled bitmap on either side, count as unchanged. A
                // missing edited bitmap with a saved one counts as changed.
                if (editedBitmap != null && (savedBitmap.isRecycled() || editedBitmap.isRecycled() || savedBitmap.sameAs(editedBitmap))) {
                    return false;
                }
                return true;
            }
        }
    }

    /**
     * Two null lists are equal and one null list is a change. The comparison is positional, using
     * InOutroElement.equals, so the same elements in a different order count as changed.
     */
    private boolean hasTemplateChanged(List<InOutroElement> savedElements, List<InOutroElement> editedElements) {
        if (savedElements == null && editedElements == null) {
            return false;
        }
        if (savedElements == null || editedElements == null) {
            return true;
        }
        if (savedElements.size() != editedElements.size()) {
            return true;
        }
        for (int i = 0; i < savedElements.size(); i++) {
            if (!savedElements.get(i).equals(editedElements.get(i))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Only ACTION_DOWN is checked for hiding the keyboard. Every event is still passed on to
        // the normal dispatch.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                hideKeyboardIfOutside(motionEvent);
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    private void hideKeyboardIfOutside(MotionEvent motionEvent) {
        View currentFocus = getCurrentFocus();
        // The keyboard is hidden only when an EditText has focus and the touch lands outside it.
        if (currentFocus != null && (currentFocus instanceof EditText) && !isTouchInsideView(motionEvent, currentFocus)) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            }
        }
    }

    private boolean isTouchInsideView(MotionEvent motionEvent, View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        int left = location[0];
        int top = location[1];
        // The right edge is pulled in by 10dp, rounded. At density 2.0 that is (int)(20 + 0.5) =
        // 20 pixels, so touches in the rightmost 20 pixels of the field count as outside.
        int right = (left + view.getWidth()) - ((int) ((getResources().getDisplayMetrics().density * 10.0f) + 0.5));
        int bottom = top + view.getHeight();
        // Raw screen coordinates are tested against the view's window location, and the edges
        // themselves count as inside.
        return (motionEvent.getRawX() < left || motionEvent.getRawX() > right || motionEvent.getRawY() < top || motionEvent.getRawY() > bottom) ? false : true;
    }

    @Override
    protected int getTitleResId() {
        return R.string.durec_edit_intro_and_outro;
    }

    @Override
    protected int getSaveButtonTextResId() {
        return R.string.durec_common_ok;
    }

    @Override
    public String getActivityAlias2() {
        return "添加片头片尾页面";
    }

    @Override
    protected void onDestroy() {
        // The shared container goes back to read-only display and drops both template lists once
        // this screen is gone.
        super.onDestroy();
        if (introAndOutroContainer != null) {
            introAndOutroContainer.setDisplayMode(IntroOutroTemplateContainer.DisplayMode.READ_ONLY);
            introAndOutroContainer.setIntroTemplateInfoList(null);
            introAndOutroContainer.setOutroTemplateInfoList(null);
        }
    }

    public static void launch(Context context, String videoPath) {
        Intent intent = new Intent(context, AddIntroOrOutroActivity.class);
        intent.putExtra("extra_video_path", videoPath);
        // FLAG_ACTIVITY_NEW_TASK lets the screen start from a context that is not an activity.
        // FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance in the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    /**
     * Serves the two prebuilt lists as the pager's pages: position 0 is the intro list and any
     * other position the outro list. Each page's view is its own key object.
     */
    private class IntroOutroPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup viewGroup, int position) {
            IntroOutroTemplateList view;
            if (position == 0) {
                viewGroup.addView(introView);
                view = introView;
            } else {
                viewGroup.addView(outroView);
                view = outroView;
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup viewGroup, int position, Object object) {
            super.destroyItem(viewGroup, position, object);
        }
    }
}
