/*
 * Shows the watermark editor preview as a FrameLayout that sizes itself from the screen and from
 * WatermarkState (fullscreen, vertical, live), picks a background for the orientation, and holds
 * one child view per watermark item. Each item's data object sits both in itemInfos and in its
 * TextWatermarkView or WaterMarkImageView child. Most id lookups walk the children, while findItem
 * and selectItem walk the list. Items created by addText and addImage get default centres for the
 * vertical and horizontal preview from computeLayout, which has to run before the child is added
 * because it counts the existing children. Items restored through setItems or the add...Info
 * methods keep the centres they already store. Orientation changes go through WatermarkState and
 * requestLayout, so that onMeasure recomputes the size and the background.
 */
package com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkState;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.WatermarkState.Orientation;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.ImageItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.TextItemInfo;
import com.tordefen.screenrecorder.screen.recorder.main.settings.watermarkpersonalize.data.WatermarkItem;
import com.tordefen.screenrecorder.screen.recorder.media.encoder.video.decoration.util.TextMeasureUtil;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtil;
import com.tordefen.screenrecorder.screen.recorder.utils.LogHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Resolution;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WatermarkCanvasView extends FrameLayout {
    /**
     * Size this view reports in onMeasure, chosen by updateSize from the screen or from one of the
     * two preview boxes.
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * Horizontal preview box: the screen width by that width scaled by the screen's aspect ratio,
     * so 1080x607 on a 1080x1920 screen. It is not updated in fullscreen mode.
     */
    private int baseWidth;
    private int baseHeight;

    /**
     * Item data, kept in step with the child list by the add, remove and clear methods;
     * addImageInfo with a zOrder inserts at the same index in both lists.
     */
    private List<WatermarkItem> itemInfos;

    private Context mContext;

    /**
     * Built on first use by getBgDrawable; after that only its content inset changes.
     */
    private LayerDrawable bgDrawable;
    /**
     * Vertical preview box: the horizontal box height by a width scaled by the aspect ratio again,
     * so 341x607 on a 1080x1920 screen.
     */
    private int scaledWidth;
    private int scaledHeight;
    private int screenWidth;
    private int screenHeight;

    /**
     * Each edit made through this class sets this to true, and nothing in this class sets it back
     * to false.
     */
    private boolean dirty;

    public WatermarkCanvasView(Context context) {
        this(context, null);
    }


    public WatermarkCanvasView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sizes the view and sets the background once, so both exist before the first measure pass.
     */
    public WatermarkCanvasView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        itemInfos = new ArrayList<>();
        updateSize();
        setBGByOrientation(WatermarkState.getOrientation());
    }

    /**
     * Ignores the parent's specs, because the size always comes from updateSize. The background is
     * picked again here so that an orientation change requested by setOrientation takes effect.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateSize();
        setBGByOrientation(WatermarkState.getOrientation());
        setMeasuredDimension(viewWidth, viewHeight);
        //设置自己的子View的大小。子View的实际大小会在设置了measure后，通过调用其自身的getMeasureWidth()等相关方法
        final int widthSpec = MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY);
        final int heightSpec = MeasureSpec.makeMeasureSpec(viewHeight, MeasureSpec.EXACTLY);
        // Each child gets an exact spec of the full view size.
        measureChildren(widthSpec, heightSpec);

    }

    /**
     * In fullscreen mode only viewWidth and viewHeight change, so the scaled and base boxes keep
     * their previous values.
     */
    private void updateSize() {
        screenWidth = DeviceUtil.getScreenWidth(getContext());
        screenHeight = DeviceUtil.getScreenHeight(getContext());
        if (WatermarkState.isFullscreen()) {
            viewWidth = screenWidth;
            viewHeight = screenHeight;
        } else {
            // both preview sizes are derived from the screen width scaled by the screen aspect ratio
            scaledHeight = (int) (screenWidth * (screenWidth * 1.0f / screenHeight));
            scaledWidth = (int) (scaledHeight * (screenWidth * 1.0f / screenHeight));

            baseWidth = screenWidth;
            baseHeight = (int) (baseWidth * (screenWidth * 1.0f / screenHeight));

            // A live vertical preview still uses the horizontal-sized box; the narrow vertical box
            // is used only outside live mode.
            if (WatermarkState.isVertical() && !WatermarkState.isLive()) {
                viewHeight = scaledHeight;
                viewWidth = scaledWidth;
            } else {
                viewWidth = baseWidth;
                viewHeight = baseHeight;
            }
        }
    }


    public List<WatermarkItem> getItemInfos() {
        return itemInfos;
    }

    /**
     * Drops both the data and the views without setting dirty.
     */
    public void clearItems() {
        itemInfos.clear();
        this.removeAllViews();
    }

    /**
     * A null list leaves the current items in place. Items are re-added through addTextInfo and
     * addImageInfo, so their stored centres are kept, dirty is not set, and items of other types
     * or with empty text or image path are dropped.
     */
    public void setItems(List<WatermarkItem> infos) {
        if (infos != null) {
            clearItems();
            for (WatermarkItem item : infos) {
                if (item instanceof TextItemInfo) {
                    addTextInfo((TextItemInfo) item);
                } else if (item instanceof ImageItemInfo) {
                    addImageInfo((ImageItemInfo) item);
                }
            }
        }
    }

    /**
     * Returns null for null or empty text. New text starts at 20dp in white with the next id from
     * WatermarkState. Its default position comes from its measured size and is computed before
     * addView, because computeLayout uses the current child count to choose the slot.
     */
    public TextItemInfo addText(String text) {
        TextItemInfo info = null;
        if (!TextUtils.isEmpty(text)) {
            dirty = true;
            info = new TextItemInfo();
            info.text = text;
            info.textSize = WindowUtils.dpToPx(getContext(), 20.0f);
            info.textColor = Color.WHITE;
            info.id = WatermarkState.nextIndex();

            TextWatermarkView view = new TextWatermarkView(mContext, info, this);

            Resolution vSize = new Resolution(0, 0);
            Resolution hSize = new Resolution(0, 0);
            measureText(info, vSize, hSize);

            computeLayout(vSize.getWidth(), vSize.getHeight(), hSize.getWidth(), hSize.getHeight(), info);

            view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            addView(view);
            itemInfos.add(info);
        }
        return info;
    }

    /**
     * Fills vSize and hSize with the text block's size in the vertical and the horizontal preview,
     * scaling the font by each preview's ratio to the screen width.
     */
    private void measureText(TextItemInfo info, Resolution vSize, Resolution hSize) {
        if (vSize == null || hSize == null) {
            throw new IllegalArgumentException("vSize or hSize must NOT null...");
        }

        // A null text is replaced with an empty string on the item itself.
        if (info.text == null) {
            info.text = "";
        }
        // On a 1080-wide screen, vertical text is measured at 341/1080 ≈ 0.32 of textSize and
        // horizontal text at 607/1080 ≈ 0.56.
        float textSize = info.textSize;

        TextPaint paint = new TextPaint();
        String[] paragraphs = info.text.split("\n");
        int screenWidth = DeviceUtil.getScreenWidth(getContext());

        //竖屏文本自动换行后的宽度计算
        paint.setTextSize(textSize * (scaledWidth * 1.0f / screenWidth));
        float maxParagraphWidth = TextMeasureUtil.measureMaxTextWidth(paragraphs, paint, 0);
        vSize.setWidth((int) maxParagraphWidth);
        vSize.setHeight((int) TextMeasureUtil.measureTextBlockHeight(paragraphs, paint, 0));

        //横屏文本自动换行后的宽度计算
        paint.setTextSize(textSize * (baseHeight * 1.0f / screenWidth));
        maxParagraphWidth = TextMeasureUtil.measureMaxTextWidth(paragraphs, paint, 0);
        hSize.setWidth((int) maxParagraphWidth);
        hSize.setHeight((int) TextMeasureUtil.measureTextBlockHeight(paragraphs, paint, 0));
    }

    /**
     * Adds a stored item as it is, with no measuring or layout, so its centres must already be
     * set. A null item or one with empty text is rejected, and null is returned.
     */
    public TextItemInfo addTextInfo(TextItemInfo info) {
        if (info != null && !TextUtils.isEmpty(info.text)) {
            TextWatermarkView view = new TextWatermarkView(mContext, info, this);
            view.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(view);
            itemInfos.add(info);
        } else {
            info = null;
        }

        return info;
    }

    /**
     * Matches by item id, not by child position, and stops at the first text child with that id.
     * An unknown id changes nothing and leaves dirty as it was.
     */
    public void setTextSize(int index, float textSize) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child instanceof TextWatermarkView) {
                TextWatermarkView watermarkView = (TextWatermarkView) child;
                TextItemInfo watermarkInfo = watermarkView.getInfo();
                if (watermarkInfo != null && watermarkInfo.id == index) {
                    dirty = true;
                    watermarkView.setTextSize(textSize);
                    break;
                }
            }
        }
    }

    /**
     * Uses the same id lookup as setTextSize.
     */
    public void setTextColor(int index, int textColor) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child instanceof TextWatermarkView) {
                TextWatermarkView watermarkView = (TextWatermarkView) child;
                TextItemInfo watermarkInfo = watermarkView.getInfo();
                if (watermarkInfo != null && watermarkInfo.id == index) {
                    dirty = true;
                    watermarkView.setTextColor(textColor);
                    break;
                }
            }
        }
    }

    /**
     * Uses the same id lookup as setTextSize.
     */
    public void setText(int index, String text) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child instanceof TextWatermarkView) {
                TextWatermarkView watermarkView = (TextWatermarkView) child;
                TextItemInfo watermarkInfo = watermarkView.getInfo();
                if (watermarkInfo != null && watermarkInfo.id == index) {
                    dirty = true;
                    watermarkView.setText(text);
                    break;
                }
            }
        }
    }

    /**
     * Treats x and y as fractions of the preview boxes. The vertical size is scaledWidth·x by
     * scaledHeight·y, and the horizontal size is baseHeight·x by baseWidth·y. For example, 0.2 and
     * 0.1 with boxes of 341x607 and 1080x607 give 68x60 and 121x108.
     */
    private void layoutItem(float x, float y, WatermarkItem itemInfo) {
        computeLayout((int) (scaledWidth * x), (int) (scaledHeight * y), (int) (baseHeight * x), (int) (baseWidth * y), itemInfo);
    }

    /**
     * The parameters hide the fields: the first two are the item's vertical size and the last two
     * its horizontal size, while this.* are the preview boxes. Centres are stored as fractions of
     * each box. The slot is getChildCount()+1: the first item goes top-left, the second
     * bottom-left, the third top-right and any later one in the centre.
     */
    private void computeLayout(int scaledWidth, int scaledHeight, int baseWidth, int baseHeight, WatermarkItem itemInfo) {
        int itemCount = getChildCount() + 1;
        float vw = scaledWidth * 1.0f / 2;
        float vh = scaledHeight * 1.0f / 2;
        float hw = baseWidth * 1.0f / 2;
        float hh = baseHeight * 1.0f / 2;
        boolean isLive = WatermarkState.isLive();
        if (itemCount == 1) {
            // Places the item's centre half its size in from the corner so it touches the top-left
            // edge; a 200x50 item in 1080x607 gives hCenterX ≈ 0.093 and hCenterY ≈ 0.041.
            itemInfo.hCenterX = hw / this.baseWidth;
            itemInfo.hCenterY = hh / this.baseHeight;

            // In live mode the vertical preview uses the horizontal box, so the vertical centre
            // copies the horizontal one.
            if (isLive) {
                itemInfo.vCenterX = itemInfo.hCenterX;
                itemInfo.vCenterY = itemInfo.hCenterY;
            } else {
                itemInfo.vCenterX = vw / this.scaledWidth;
                itemInfo.vCenterY = vh / this.scaledHeight;
            }
        } else if (itemCount == 2) {
            itemInfo.hCenterX = hw / this.baseWidth;
            itemInfo.hCenterY = (this.baseHeight - hh) / this.baseHeight;

            if (isLive) {
                itemInfo.vCenterX = itemInfo.hCenterX;
                itemInfo.vCenterY = itemInfo.hCenterY;
            } else {
                itemInfo.vCenterX = vw / this.scaledWidth;
                itemInfo.vCenterY = (this.scaledHeight - vh) / this.scaledHeight;
            }
        } else if (itemCount == 3) {
            itemInfo.hCenterX = (this.baseWidth - hw) / this.baseWidth;
            itemInfo.hCenterY = hh / this.baseHeight;

            if (isLive) {
                itemInfo.vCenterX = itemInfo.hCenterX;
                itemInfo.vCenterY = itemInfo.hCenterY;
            } else {
                itemInfo.vCenterX = (this.scaledWidth - vw) / this.scaledWidth;
                itemInfo.vCenterY = vh / this.scaledHeight;
            }
        } else {
            itemInfo.vCenterX = 0.5f;
            itemInfo.vCenterY = 0.5f;
            itemInfo.hCenterX = 0.5f;
            itemInfo.hCenterY = 0.5f;
        }
    }

    /**
     * Returns null if the path is empty or no file exists there. width and height are stored as
     * given and also passed to layoutItem as fractions. Layout runs before addImageInfo adds the
     * view, so the slot count leaves out the new item.
     */
    public ImageItemInfo addImage(String imagePath, float width, float height, int zOrder, int index) {
        ImageItemInfo item = null;
        if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
            dirty = true;
            item = new ImageItemInfo();
            item.imagePath = imagePath;
            item.width = width;
            item.height = height;
            item.id = index;
            layoutItem(width, height, item);
            item = addImageInfo(item, zOrder);
        }

        return item;
    }

    public ImageItemInfo addImage(String imagePath, float width, float height, int zOrder) {
        return addImage(imagePath, width, height, zOrder, WatermarkState.nextIndex());
    }

    /**
     * Sets dirty before the path is checked, so the flag is set even when no image gets added.
     */
    public ImageItemInfo addImage(String imagePath, float width, float height) {
        dirty = true;
        return addImage(imagePath, width, height, -1);
    }

    public ImageItemInfo addImageInfo(ImageItemInfo info) {
        return addImageInfo(info, -1);
    }

    /**
     * A negative zOrder appends the item. Otherwise the view and the data go in at the same index,
     * and List.add throws IndexOutOfBoundsException for an index past the end.
     */
    public ImageItemInfo addImageInfo(ImageItemInfo info, int zOrder) {
        if (info != null && !TextUtils.isEmpty(info.imagePath)) {
            WaterMarkImageView watermarkView = new WaterMarkImageView(mContext, info, this);
            if (zOrder < 0) {
                addView(watermarkView);
                itemInfos.add(info);
            } else {
                addView(watermarkView, zOrder);
                itemInfos.add(zOrder, info);
            }

        } else {
            info = null;
        }

        return info;
    }

    //根据index设置图片宽高
    public void setImageSize(float width, float height, int index) {
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child instanceof WaterMarkImageView) {
                WaterMarkImageView watermarkView = (WaterMarkImageView) child;
                ImageItemInfo watermarkInfo = watermarkView.getInfo();
                if (watermarkInfo != null && watermarkInfo.id == index) {
                    dirty = true;
                    watermarkView.getInfo().width = width;
                    watermarkView.getInfo().height = height;
                    watermarkView.refresh();
                    break;
                }
            }
        }
    }

    //根据index删除View和数据
    public int removeItem(int index) {
        int itemPos = -1;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            WatermarkItem info = null;
            if (child instanceof TextWatermarkView) {
                info = ((TextWatermarkView) child).getInfo();
            } else if (child instanceof WaterMarkImageView) {
                info = ((WaterMarkImageView) child).getInfo();
            }

            if (info != null && info.id == index) {
                itemInfos.remove(info);
                removeView(child);
                itemPos = i;
                break;
            }
        }
        return itemPos;
    }

    /**
     * Returns true when the matching child is being dragged, and also whenever dirty is set, even
     * for an id that matches no child.
     */
    public boolean isItemSelected(int index) {
        boolean isSelected = false;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);

            if (child instanceof TextWatermarkView) {
                TextWatermarkView watermarkView = (TextWatermarkView) child;
                WatermarkItem watermarkInfo = watermarkView.getInfo();
                if (watermarkInfo != null && watermarkInfo.id == index) {
                    isSelected = watermarkView.isDragged();
                    break;
                }
            } else if (child instanceof WaterMarkImageView) {
                WaterMarkImageView watermarkView = (WaterMarkImageView) child;
                WatermarkItem watermarkInfo = watermarkView.getInfo();
                if (watermarkInfo != null && watermarkInfo.id == index) {
                    isSelected = watermarkView.isDragged();
                    break;
                }
            }
        }

        return isSelected || dirty;
    }

    /**
     * Searches the data list, not the children, and returns the first item with the id or null.
     */
    public WatermarkItem findItem(int index) {
        WatermarkItem result = null;

        Iterator<WatermarkItem> iterator = itemInfos.iterator();

        while (iterator.hasNext()) {
            WatermarkItem item = iterator.next();
            if (item.id == index) {
                result = item;
                break;
            }
        }

        return result;
    }

    //根据index索引，选中需要编辑的水印
    public void selectItem(int index) {
        for (WatermarkItem itemInfo : itemInfos) {
            itemInfo.selected = (itemInfo.id == index ? true : false);
        }
    }

    //设置横竖屏
    public void setOrientation(Orientation orientation) {
        WatermarkState.setOrientation(orientation);
        requestLayout();
    }

    /**
     * A black shape lies under the portrait bitmap, and the bitmap layer is inset left and right
     * so it covers only the centred portrait area. Outside fullscreen on a 1080x1920 screen, the
     * inset is (1080 - 341) / 2 = 369.
     */
    private LayerDrawable getBgDrawable() {
        if (bgDrawable == null) {
            ShapeDrawable shape = new ShapeDrawable();
            Paint paint = shape.getPaint();
            paint.setColor(Color.BLACK);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.durec_live_reward_info_game_bg_portrait);
            BitmapDrawable content = new BitmapDrawable(getResources(), bitmap);
            content.setAntiAlias(true);
            Drawable[] drawables = {shape, content};
            bgDrawable = new LayerDrawable(drawables);
        }
        int contentSpacing = (screenWidth - scaledWidth) / 2;
        // screenHeight²/screenWidth is the width of a portrait box at full height, so a 1920x1080
        // screen gives (1920 - 608) / 2 = 656.
        if (WatermarkState.isFullscreen()) {
            contentSpacing = (screenWidth - Math.round(screenHeight * 1.0f / screenWidth * screenHeight)) / 2;
            LogHelper.d("prsnlzddcrtnvw", "full screen, spacing = " + contentSpacing);
        } else {
            LogHelper.d("prsnlzddcrtnvw", "normal, spacing = " + contentSpacing);
        }

        bgDrawable.setLayerInset(1, contentSpacing, 0, contentSpacing, 0);

        return bgDrawable;
    }

    /**
     * Goes back to the display orientation that WatermarkState reports.
     */
    public void setDefaultOrientation() {
        setOrientation(WatermarkState.getDisplayOrientation());
    }

    /**
     * Only a live vertical preview uses the layered drawable; other vertical previews use the
     * portrait resource directly, and horizontal ones use the landscape resource.
     */
    private void setBGByOrientation(Orientation orientation) {
        if (orientation == Orientation.HORIZONTAL) {
            setBackgroundResource(R.drawable.durec_live_reward_info_game_bg_land);
        } else {
            if (WatermarkState.isLive()) {
                setBackground(getBgDrawable());
            } else {
                setBackgroundResource(R.drawable.durec_live_reward_info_game_bg_portrait);
            }
        }
    }
}
