/*
 * Stacks a WatermarkCanvasView, which holds the watermark items, under a WaterMarkToolbarView
 * pinned to the bottom-right corner. Each toolbar tap does its local work first, either resetting
 * the canvas orientation or flipping the shared WatermarkState fullscreen flag, and then tells an
 * optional ControllerClickListener. The other public methods pass item creation, editing,
 * selection and removal straight to the canvas, keyed by item id. Fullscreen state lives in
 * WatermarkState, not in this view, and setFullscreen only changes the toolbar icon, so the owner
 * must call it after the flag changes to keep the icon in step.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkState;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.ImageItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.TextItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.WatermarkItem;

import java.util.List;

public class PersonalizedWaterMarkView extends FrameLayout {
    private WatermarkCanvasView listView;
    private WaterMarkToolbarView toolbar;

    /**
     * Optional; every use is null-checked, so a tap with no controller set still does its local
     * action.
     */
    private ControllerClickListener controllerListener;

    /**
     * Single handler for both toolbar icons; it is registered on the toolbar in initViews.
     */
    private WaterMarkToolbarView.ToolbarClickListener toolbarClickListener
            = new WaterMarkToolbarView.ToolbarClickListener() {
        @Override
        public void onOrientationClick(View view) {
            listView.setDefaultOrientation();
            if (controllerListener != null) {
                controllerListener.onOrientationClick();
            }
        }

        @Override
        public void onFullscreenClick(View view) {
            // The flag is flipped before the controller hears of it, so the listener reads the new
            // value from WatermarkState.
            WatermarkState.toggleFullscreen();
            if (controllerListener != null) {
                controllerListener.onFullscreenClick();
            }
        }
    };

    public PersonalizedWaterMarkView(Context context) {
        this(context, null);
    }

    public PersonalizedWaterMarkView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PersonalizedWaterMarkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The two shorter constructors chain here, so every construction path builds the child
        // views exactly once.
        initViews(context);
    }

    private void initViews(Context context) {
        listView = new WatermarkCanvasView(context);
        toolbar = new WaterMarkToolbarView(context);

        // The toolbar wraps its icons and sits in the bottom-right corner; the canvas gets
        // FrameLayout's default parameters, which fill the frame.
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        toolbar.setLayoutParams(lp);
        toolbar.setOnItemClickedListener(toolbarClickListener);

        // Add order sets drawing order: the toolbar is added last, so it is drawn above the canvas
        // and stays tappable over it.
        addView(listView);
        addView(toolbar);
    }

    public List<WatermarkItem> getItemInfos() {
        return listView.getItemInfos();
    }

    public void setItemInfos(List<WatermarkItem> watermarks) {
        listView.setItems(watermarks);
    }


    /**
     * Adds a new text item with the given text through the canvas's addText and returns it.
     */
    public TextItemInfo createTextItem(String font) {
        return listView.addText(font);
    }


    public void setTextSize(int id, float size) {
        listView.setTextSize(id, size);
    }

    public void setColor(int id, int color) {
        listView.setTextColor(id, color);
    }

    public void setText(int id, String contents) {
        listView.setText(id, contents);
    }

    /**
     * Uses the five-argument addImage, which also takes the type and align values, and returns
     * null when there is no canvas.
     */
    public ImageItemInfo replaceImageItem(String resPath, float widthRatio, float heightRatio,
                                      int type, int align) {
        if (listView != null) {
            return listView.addImage(resPath, widthRatio, heightRatio, type, align);
        }

        return null;
    }

    /**
     * Three-argument variant: only the path and size ratios are passed, and it returns null when
     * there is no canvas.
     */
    public ImageItemInfo addImageItem(String resPath, float widthRatio, float heightRatio) {
        if (listView != null) {
            return listView.addImage(resPath, widthRatio, heightRatio);
        }

        return null;
    }

    /**
     * The two ratios and the type go unchanged to the canvas's setImageSize.
     */
    public void resizeItem(float leftRatio, float topRatio, int type) {
        if (listView != null) {
            listView.setImageSize(leftRatio, topRatio, type);
        }
    }

    public boolean isItemSelected(int type) {
        return listView.isItemSelected(type);
    }

    /**
     * Removes the item with this id and returns its position in the canvas.
     */
    public int removeItem(int id) {
        return listView.removeItem(id);
    }

    /**
     * Selects the item with this id; the others are deselected.
     */
    public void selectItem(int id) {
        listView.selectItem(id);
    }

    public WatermarkItem getItem(int id) {
        return listView.findItem(id);
    }


    /**
     * Called after this view has already applied the toolbar action, so an implementation sees the
     * updated state.
     */
    public interface ControllerClickListener {
        void onOrientationClick();

        void onFullscreenClick();
    }

    public void setOnControllerClickedListener(ControllerClickListener listener) {
        this.controllerListener = listener;
    }

    /**
     * Same effect as a fullscreen tap, but it goes around the toolbar's onClick, so no report
     * event is sent and the icon is not changed here.
     */
    public void notifyControllerChanged() {
        WatermarkState.toggleFullscreen();
        if (controllerListener != null) {
            controllerListener.onFullscreenClick();
        }
    }

    /**
     * Icon only; this does not touch WatermarkState.
     */
    public void setFullscreen(boolean isFullscreen) {
        toolbar.setFullscreenIcon(isFullscreen);
    }
}
