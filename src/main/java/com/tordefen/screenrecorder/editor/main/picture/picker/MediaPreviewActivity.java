/*
 * Shows a full-screen pager over image paths passed as "mediaItems", starting at "current_item",
 * with a top toolbar and a bottom share/delete/edit bar. The click listeners are created in the
 * constructor and attached in onCreate, and the toolbar title is taken from the current file name.
 * toggleBars slides both bars out of view or back in together, using the option bar's visibility
 * as the state for both. While the activity is started, the app's floating window is detached, and
 * it is re-attached in onStop with the visibility it had before. On destroy, a rating dialog may
 * be offered when the "from" extra named a notification or the picture editor.
 */
package com.tordefen.screenrecorder.editor.main.picture.picker;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.BaseActivity;
import com.tordefen.screenrecorder.editor.DuRecorderApplication;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.editor.report.tracker.Analytics;
import com.tordefen.screenrecorder.editor.main.picture.picker.fragment.PreviewFragment;
import com.tordefen.screenrecorder.editor.main.rate.RateDialogHelper;
import com.tordefen.screenrecorder.editor.main.recorder.floatingwindow.FloatingWindowManager;

import java.util.ArrayList;

public class MediaPreviewActivity extends BaseActivity {

    Toolbar toolbar;
    PreviewFragment previewFragment;
    LinearLayout optionLayout;
    private TextView titleView;
    /**
     * Static, so it is shared by all instances. Each onCreate sets it to the toolbar height, and
     * it is used as the slide distance for both bars.
     */
    private static float toolbarHeight;
    private String fromSource;
    /**
     * Records the floating window's visibility in onStart so onStop can re-attach it in the same
     * state.
     */
    private boolean floatingWindowVisible = false;
    private View.OnClickListener shareListener ;
    private View.OnClickListener deleteListener ;
    private View.OnClickListener editListener ;

    /**
     * The listeners exist before onCreate, so setupOptionLayout can attach them straight away.
     */
    public MediaPreviewActivity() {
        shareListener = new ShareClickListener(this);
        deleteListener = new DeleteClickListener(this);
        editListener = new EditClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Visibility is read before any detach. The window is detached only when it is attached
        // and not locked.
        floatingWindowVisible = FloatingWindowManager.getInstance(DuRecorderApplication.getAppContext()).isVisible();
        if (!FloatingWindowManager.getInstance(DuRecorderApplication.getAppContext()).isLocked() && FloatingWindowManager.getInstance(DuRecorderApplication.getAppContext()).isAttached()) {
            FloatingWindowManager.getInstance(DuRecorderApplication.getAppContext()).detach(true);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Re-attaches only when the window is unlocked and currently detached, restoring the
        // visibility recorded in onStart and tagging the call "image_preview".
        if (!FloatingWindowManager.getInstance(DuRecorderApplication.getAppContext()).isLocked() && !FloatingWindowManager.getInstance(DuRecorderApplication.getAppContext()).isAttached()) {
            FloatingWindowManager.getInstance(DuRecorderApplication.getAppContext()).attach(false, floatingWindowVisible, "image_preview");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        toolbarHeight = getResources().getDimensionPixelOffset(R.dimen.durec_main_tool_bar_height);
        setContentView(R.layout.durec_picture_preview);
        int currentPosition = getIntent().getIntExtra("current_item", 0);
        ArrayList<String> mediaItems = getIntent().getStringArrayListExtra("mediaItems");
        setupToolbar();
        setupOptionLayout();

        // The field is null for a new instance, and saved fragment state is dropped in
        // onSaveInstanceState, so a new PreviewFragment is added on every create.
        if (previewFragment == null) {
            previewFragment = PreviewFragment.newInstance(mediaItems, currentPosition);
            previewFragment.setOnPageClickListener(new PreviewFragmentCallback(this));
            getSupportFragmentManager().beginTransaction().add(R.id.container, previewFragment).commit();
        }

        // Kept until onDestroy, where it decides whether to offer the rating dialog.
        fromSource = getIntent().getStringExtra("from");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Drops the support library's saved fragment state so onCreate always builds the
            // preview fragment anew.
            outState.remove("android:support:fragments");
        }
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.durec_preview_toolbar);
        toolbar.setBackgroundResource(R.color.durec_preview_toolbar_bg);
        titleView = (TextView) toolbar.findViewById(R.id.__picker_title);
        toolbar.findViewById(R.id.__picker_back).setOnClickListener(new BackClickListener(this));
    }

    private void setupOptionLayout() {
        optionLayout = (LinearLayout) findViewById(R.id.durec_option_layout);

        optionLayout.findViewById(R.id.durec_picture_share).setOnClickListener(this.shareListener);
        optionLayout.findViewById(R.id.durec_picture_delete).setOnClickListener(this.deleteListener);
        optionLayout.findViewById(R.id.durec_picture_edit).setOnClickListener(this.editListener);
    }

    /**
     * Returns "" when the fragment has no paths; otherwise returns the path at the fragment's
     * current page.
     */
    final String getCurrentPath() {
        int index = previewFragment.getCurrentItem();
        return (previewFragment.getPaths() == null || previewFragment.getPaths().size() <= 0) ? "" : (String) previewFragment.getPaths().get(index);
    }

    @Override
    public String getPageTitle() {
        return "图片预览页面";
    }

    /**
     * The title is the text between the last '/' and the last '.'. For "/sdcard/pics/shot.png"
     * start is 13 and end is 17, giving "shot". For "/a.b/file" the dot lies before the name, so
     * end becomes the length and the title is "file". An empty path leaves the title unchanged.
     */
    public void updateTitle() {
        String currentPath = getCurrentPath();
        if (!TextUtils.isEmpty(currentPath)) {
            int start = currentPath.lastIndexOf("/") + 1;
            int end = currentPath.lastIndexOf(".");
            if (end < start) {
                end = currentPath.length();
            }
            this.titleView.setText(currentPath.substring(start, end));
        }
    }

    public void toggleBars() {
        if (this.optionLayout.getVisibility() == View.VISIBLE) {
            hideBars();
        } else {
            showBars();
        }
    }

    private void hideBars() {
        AnimatorSet animatorSet = new AnimatorSet();
        // Hiding moves the toolbar up by toolbarHeight and the option bar down by the same amount,
        // both from offset 0. A listener is attached to each animator.
        Animator slideAnimator = createSlideAnimator(this.toolbar, 0.0f, -toolbarHeight);
        slideAnimator.addListener(new HideToolbarListener(this));
        Animator slideAnimatorOption = createSlideAnimator(this.optionLayout, 0.0f, toolbarHeight);
        slideAnimatorOption.addListener(new HideOptionsListener(this));

        animatorSet.playTogether(slideAnimator, slideAnimatorOption);
        animatorSet.start();
    }

    private void showBars() {
        AnimatorSet animatorSet = new AnimatorSet();
        // The reverse of hideBars: each bar slides from its hidden offset back to 0.
        Animator slideAnimator = createSlideAnimator(toolbar, -toolbarHeight, 0.0f);
        slideAnimator.addListener(new ShowToolbarListener(this));
        Animator slideAnimatorOption = createSlideAnimator(optionLayout, toolbarHeight, 0.0f);
        slideAnimatorOption.addListener(new ShowOptionsListener(this));
        animatorSet.playTogether(new Animator[]{slideAnimatorOption, slideAnimator});
        animatorSet.start();
    }

    private ObjectAnimator createSlideAnimator(View view, float from, float to) {
        ObjectAnimator object = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, new float[]{from, to});
        // Both bars use the same 300 ms slide, so they move in step.
        object.setDuration(300);
        return object;
    }

    @Override
    protected void onDestroy() {
        if (this.previewFragment != null) {
            // Clears the fragment's page click listener so the fragment no longer holds one bound
            // to this activity.
            this.previewFragment.setOnPageClickListener((View.OnClickListener) null);
        }
        super.onDestroy();
        // The rating check runs after super.onDestroy and only for the "notification" or
        // "pictureEdit" sources.
        if (TextUtils.equals(this.fromSource, "notification") || TextUtils.equals(this.fromSource, "pictureEdit")) {
            RateDialogHelper.showIfNeeded(DuRecorderApplication.getAppContext());
        }
    }

    /**
     * Analytics events under "local_images". The share and delete events carry the "preview"
     * label; the edit and delete-result events carry none.
     */
    final void trackEdit() {
        Analytics.getInstance().sendEvent("local_images", "edit_image", null);
    }

    final void trackShare() {
        Analytics.getInstance().sendEvent("local_images", "share_image", "preview");
    }

    final void trackDelete() {
        Analytics.getInstance().sendEvent("local_images", "delete_image", "preview");
    }

    final void trackDeleteSuccess() {
        Analytics.getInstance().sendEvent("local_images", "delete_image_success", null);
    }

    final void trackDeleteFail() {
        Analytics.getInstance().sendEvent("local_images", "delete_image_fail", null);
    }

}
