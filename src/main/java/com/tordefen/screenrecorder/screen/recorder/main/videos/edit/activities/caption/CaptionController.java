/*
 * Lets the user place, restyle and remove text captions on a touch layer drawn over the video, and
 * converts them to and from stored caption records. Touches on an item's close handle, color
 * handle or body arrive through the layer's touch listener. Removals and body taps are forwarded
 * by id to the SelectionListener, while the color handle opens the style panel. The panel's color
 * and font picks go to the caption held in selectedItem, and each change redraws the layer.
 * Positions and font size are stored as fractions of the layer's width and height, so
 * restoreCaption and fillCaptionData only give meaningful values once the layer has been laid out.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.TrimReport;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.font.TypefaceHolder;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.decor.DecorationLayer;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.decor.TextDecoration;
import com.tordefen.screenrecorder.screen.recorder.main.videos.edit.model.VideoEditInfo;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class CaptionController {

    private DecorationLayer<TextDecoration> wall;
    private CaptionStylePanel stylePicker;
    /**
     * Caption that last opened the style panel through its color handle; the panel callbacks do
     * nothing while it is null.
     */
    private TextDecoration selectedItem;
    private CaptionController.SelectionListener listener;

    public CaptionController(Context context, SelectionListener listener) {
        wall = createWall(context);
        stylePicker = new CaptionStylePanel(context);
        stylePicker.setListener(new CaptionStylePanel.CaptionPickerListener() {
            @Override
            public void onColorChanged(int newColor) {
                if (selectedItem != null) {
                    selectedItem.setColor(newColor);
                    wall.refresh();
                }
            }

            @Override
            public void onTypefaceSelected(TypefaceHolder tf) {
                if (selectedItem != null) {
                    selectedItem.setFont(tf);
                    wall.refresh();
                }
            }
        });
        this.listener = listener;
    }

    private DecorationLayer createWall(Context context) {
        DecorationLayer<TextDecoration> wall = new DecorationLayer<>(context);
        wall.setListener(new DecorationLayer.TouchListener<TextDecoration>() {
            @Override
            public void onItemSelected(TextDecoration item, TextDecoration oldItem) {

            }

            @Override
            public void onItemTouched(TextDecoration item, DecorationLayer.TouchState touchState) {
                // Touches that report no item are logged and ignored.
                if (item == null) {
                    Logger.error("CaptionWall", "the item is null");
                    return;
                }

                Logger.info("CaptionWall", "clicked " + item.getId() + " target = " + touchState);

                // Touch states other than these three fall through the switch with no effect.
                switch (touchState) {
                    case CLOSE_HANDLE:
                        // The item leaves the layer first, then the listener is told its id, then
                        // the delete is reported.
                        wall.removeItem(item);
                        if (listener != null) {
                            listener.onCaptionRemoved(item.getId());
                        }
                        TrimReport.reportSubtitleDelete();
                        break;

                    case COLOR_HANDLE:
                        // Remembering the caption here is what routes later color and font picks
                        // from the panel to it.
                        selectedItem = item;
                        // A caption without a font leaves the panel's current font highlighted.
                        stylePicker.showWithStyle(item.getColor(), item.getFont() != null ? item.getFont().path : null);
                        TrimReport.reportSubtitleColor();
                        break;

                    // A tap on the caption body only notifies the listener; the layer's own
                    // selection is left to the layer.
                    case FOCUSED_ITEM:
                        if (listener != null) {
                            listener.onCaptionSelected(item.getId());
                        }
                        TrimReport.reportSubtitleChange();
                        break;
                }
            }
        });

        return wall;
    }

    public View getView() {
        return wall.getView();
    }

    public void attachTo(ViewGroup parent) {
        stylePicker.attachTo(parent);
    }

    /**
     * When a caption is already selected, the new one copies its style, position and size so that
     * consecutive captions look alike. Otherwise it starts white at the layer's centre with the
     * panel's current font. In both cases the new caption ends up selected.
     */
    public void addCaption(long id, String text) {

        TextDecoration d;
        TextDecoration lastItem = wall.getSelectedItem();
        if (lastItem == null) {
            d = new TextDecoration(wall.getViewWidth() / 2, wall.getViewHeight() / 2);
            d.setId(id);
            d.setText(text);
            d.setColor(Color.WHITE);
            d.setFont(stylePicker.getSelectedTypeface());
        } else {
            // Visibility is forced on because the copied caption may have been hidden by
            // deselectCaption.
            d = new TextDecoration(lastItem);
            d.setId(id);
            d.setText(text);
            d.setVisible(true);
            if (lastItem.getFont() != null) {
                // Keeps the panel's highlighted font in step with the font that was copied.
                stylePicker.selectTypeface(lastItem.getFont().path);
            }
        }
        wall.addItem(d);
        wall.selectItem(d);
    }

    public void restoreCaption(long id, VideoEditInfo.CaptionItem item) {
        // A null item adds nothing; otherwise the caption receives the stored item.id.
        if (item != null) {
            // Stored position and font size are fractions of the layer's width and height.
            // Example: centerX 0.5 on a width of 720 becomes 360, and textSizeRatio 0.05 becomes 36.
            TextDecoration d = new TextDecoration((int)(item.centerX * wall.getViewWidth()), (int)(item.centerY * wall.getViewHeight()));
            d.setId(item.id);
            d.setText(item.text);
            d.setColor(item.color);
            d.setFont(item.font);
            d.setFontSize(item.textSizeRatio * wall.getViewWidth(), false);
            // The centre is set again after the font size, from the unrounded products rather than
            // the int-truncated constructor values.
            d.setCenterX(item.centerX * wall.getViewWidth());
            d.setCenterY(item.centerY * wall.getViewHeight());
            d.setRotation(item.rotation);

            wall.addItem(d);
            wall.selectItem(d);
        }
    }

    public void updateCaption(long id, String text) {
        TextDecoration i = wall.findItem(id);
        if (i != null) {
            i.setText(text);
            // After the text changes, the item is fitted to the layer's bounds and only then
            // redrawn.
            wall.fitItemToBounds(i);
            wall.refresh();
        }
    }

    public void removeCaption(long id) {
        wall.removeItemById(id);
    }

    /**
     * Selecting both shows the caption and makes it the layer's selection, whereas deselecting
     * only hides it and leaves the layer's selection unchanged.
     */
    public void selectCaption(long id) {
        wall.setItemVisible(id, true);
        wall.selectItemById(id);
    }

    public void deselectCaption(long id) {
        wall.setItemVisible(id, false);
    }

    /**
     * Writes the caption's current state into data in relative units. For example, on a width of
     * 1080 a centre x of 270 is stored as 0.25, and a font size of 54 as 0.05. Nothing is written
     * if data is null or no caption has this id.
     */
    public void fillCaptionData(long id, VideoEditInfo.CaptionItem data) {
        if (data != null) {
            TextDecoration i = wall.findItem(id);
            if (i != null) {
                data.id = id;
                int w = wall.getViewWidth();
                int h = wall.getViewHeight();
                data.centerX = i.getCenterX() / w;
                data.centerY = i.getCenterY() / h;
                data.rotation = i.getRotation();
                data.text = i.getText();
                data.textSizeRatio = i.getFontSize() / w;
                data.color = i.getColor();
                data.font = i.getFont();
            }
        }
    }

    /**
     * Returns null when no caption has this id.
     */
    public String getCaptionText(long id) {
        String text = null;
        TextDecoration i = wall.findItem(id);
        if (i != null) {
            text = i.getText();
        }
        return text;
    }

    /**
     * Only the handles drawn around items are toggled; the captions themselves stay visible.
     */
    public void setWallVisible(boolean visible) {
        wall.setHandlesVisible(visible);
    }

    public boolean isStylePickerShown() {
        return stylePicker.isShowing();
    }

    public void hideStylePicker() {
        stylePicker.hide();
    }


    /**
     * Receives caption ids when a caption body is tapped or a caption is removed with its close
     * handle.
     */
    public interface SelectionListener {
        void onCaptionSelected(long id);
        void onCaptionRemoved(long id);
    }


}
