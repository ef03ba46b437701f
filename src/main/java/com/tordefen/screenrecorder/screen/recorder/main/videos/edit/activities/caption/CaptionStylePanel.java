/*
 * Builds a full-screen overlay, inflated once and kept hidden, in which the user picks a caption
 * color and font. Dragging on the ColorView moves a floating preview bubble above the touch point,
 * and every color change is passed to the CaptionPickerListener; font taps are passed on the same
 * way. The caller adds the overlay to a parent with attachTo, sets a listener and opens it with
 * showWithStyle, and a tap on the background or the OK button hides it again. The listener field
 * is read only when an event fires, so it can be set or replaced after construction.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.font.FontView;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.font.TypefaceHolder;
import com.tordefen.screenrecorder.screen.recorder.ui.FontTextView;

public class CaptionStylePanel {
    private final ViewGroup rootView;
    private final ColorView colorView;
    private final Context context;
    /**
     * Gap in pixels kept between the top of the color picker and the bottom of the cursor preview
     * bubble.
     */
    private int pickerOffset;
    private CaptionPickerListener listener;
    private FontView fontView;

    public CaptionStylePanel(Context context) {
        this.context = context;
        pickerOffset = context.getResources().getDimensionPixelSize(R.dimen.durec_caption_style_picker_offset);
        // Inflated with a null parent, so the layout_ attributes on the XML root are ignored; the
        // MATCH_PARENT params set at the end of the constructor replace them.
        final ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.durec_caption_style_panel, null);
        // Starts hidden; only showWithStyle makes it visible.
        root.setVisibility(View.GONE);
        // A tap that reaches the root view itself, rather than one of its controls, closes the
        // panel.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        final ColorPreviewView cursorPreview = root.findViewById(com.tordefen.screenrecorder.editor.R.id.color_picker_cursor);
        cursorPreview.setEdgeLineWidth(WindowUtils.dpToPx(this.context, 1.5f));
        cursorPreview.setEdgeLineColor(this.context.getResources()
                .getColor(com.tordefen.screenrecorder.editor.R.color.durec_cloud_video_item_disabled_color));
        cursorPreview.enableTail();
        final ColorPreviewView pickedPreview = root.findViewById(com.tordefen.screenrecorder.editor.R.id.picked_color);
        pickedPreview.setEdgeLineWidth(WindowUtils.dpToPx(this.context, 1.5f));
        pickedPreview.setEdgeLineColor(this.context.getResources()
                .getColor(com.tordefen.screenrecorder.editor.R.color.durec_cloud_video_item_disabled_color));
        colorView = root.findViewById(com.tordefen.screenrecorder.editor.R.id.color_picker);
        colorView.setShowCursor(true);
        // Both previews follow the color live, and each change goes straight to the listener, so
        // nothing waits for onColorCommitted.
        colorView.setOnColorPickListener(new ColorView.ColorPickListener() {
            @Override
            public void onColorChanged(int color, boolean fromUser) {
                cursorPreview.setPreviewColor(color);
                pickedPreview.setPreviewColor(color);
                if (listener != null) {
                    listener.onColorChanged(color);
                }
            }

            @Override
            public void onColorCommitted(int color, boolean fromUser) {

            }
        });
        colorView.setOnPressDownListener(new ColorView.TouchListener() {
            @Override
            public void onPress(int relativeX, int relativeY) {
                positionPreview(relativeX);
                cursorPreview.setVisibility(View.VISIBLE);
                // The bubble starts one bubble-height lower and animates up to its resting place,
                // so it appears to rise out of the picker.
                cursorPreview.setTranslationY(cursorPreview.getHeight());
                cursorPreview.animate().translationY(0).start();
            }

            @Override
            public void onMove(int relativeX, int relativeY) {
                positionPreview(relativeX);
            }

            @Override
            public void onRelease(int relativeX, int relativeY) {
                positionPreview(relativeX);
                // Releasing hides the bubble; the last color has already been passed on by
                // onColorChanged.
                cursorPreview.setVisibility(View.GONE);
            }

            // Anchors the bubble by its bottom margin, measured up from the root's bottom edge.
            // With a 1000 px root, the picker at y 700 and an offset of 20, bottomMargin is 320,
            // so the bubble ends 20 px above the picker. The left margin centres the bubble on the
            // touch x: picker x 40, touch 100 and bubble width 60 give 110. The cast requires the
            // bubble's parent to be a FrameLayout.
            void positionPreview(int relativeX) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cursorPreview.getLayoutParams();
                Point posColorPicker = getRelativePosition(colorView, root);
                lp.bottomMargin = root.getHeight() - posColorPicker.y + pickerOffset;
                lp.leftMargin = posColorPicker.x + relativeX - cursorPreview.getWidth() / 2;
                cursorPreview.setLayoutParams(lp);
            }
        });
        fontView = root.findViewById(com.tordefen.screenrecorder.editor.R.id.fontPicker);
        fontView.setOnFontPickerClickListener(new FontView.OnFontPickerClickListener() {
            @Override
            public void onFontClick(TypefaceHolder typefaceWrapper) {
                if (listener != null) {
                    listener.onTypefaceSelected(typefaceWrapper);
                }
            }
        });
        FontTextView btnOK = root.findViewById(com.tordefen.screenrecorder.editor.R.id.colorOK);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        // These params must be set before attachTo, because addView uses the view's own params;
        // filling the parent lets the whole area catch outside taps.
        ViewGroup.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(lp);
        this.rootView = root;
    }

    /**
     * Highlights the grid item whose tag equals this font name, without firing the font listener.
     */
    public void selectTypeface(String typeface) {
        fontView.setSelectedTypeface(typeface);
    }

    public void attachTo(ViewGroup parent) {
        parent.addView(rootView);
    }

    /**
     * Shows the panel and seeds it with the caption's current color and font name; an empty or
     * unknown name leaves the current highlight in place, as FontView.findViewByFont falls back to
     * it.
     */
    public void showWithStyle(int color, String typeface) {
        rootView.setVisibility(View.VISIBLE);
        colorView.setColor(color);
        fontView.setSelectedTypeface(typeface);
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
    }

    public void setListener(CaptionPickerListener listener) {
        this.listener = listener;
    }

    public boolean isShowing() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns v1's offset from vg in pixels as the difference of their window coordinates; for
     * example v1 at (50, 600) and vg at (0, 100) give (50, 500). Both views must be laid out for
     * the result to mean anything.
     */
    public static Point getRelativePosition(View v1, ViewGroup vg) {
        int[] location = new int[2];
        int[] vgLocation = new int[2];
        v1.getLocationInWindow(location);
        vg.getLocationInWindow(vgLocation);
        return new Point(location[0] - vgLocation[0], location[1] - vgLocation[1]);
    }

    /**
     * Delegates to FontView.getDefaultTypefaceWrapper, so the result is the first listed font
     * whose file exists on disk, whichever grid item is highlighted.
     */
    public TypefaceHolder getSelectedTypeface() {
        TypefaceHolder holder = fontView.getDefaultTypefaceWrapper();
        return holder;
    }

    /**
     * Callback for style changes: color on every picker move, typeface on each font tap.
     */
    interface CaptionPickerListener {
        void onColorChanged(int color);

        void onTypefaceSelected(TypefaceHolder typefaceWrapper);
    }

}
