/*
 * Shows downloadable caption fonts as a horizontally scrolling three-row grid of sample texts and
 * reports a tapped font to a listener. The constructor loads the font list from CloudFontParser
 * and the name-to-path map from FontFileManager. It adds an item for each listed font that already
 * has a path and starts a download for each one without. A finished download is written to disk
 * and checked by loading it as a Typeface. While the picker isn't flagged visible, it is then
 * registered and added to the grid. The grid stays INVISIBLE until it holds an item.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.activities.caption.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.analytics.BuildFlags;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.FontDownloadTask;
import com.tordefen.screenrecorder.screen.recorder.main.picture.picker.util.FontFileManager;
import com.tordefen.screenrecorder.screen.recorder.report.ReportHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.FileHelper;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.io.File;
import java.util.List;
import java.util.Map;

public class FontView extends HorizontalScrollView implements View.OnClickListener {
    private static final String TAG = "fontview";
    /**
     * View-tag key under which each grid item stores its font name.
     */
    private final int tagKeyId;
    private List<CloudFontParser.CloudFontInfo> fontInfos;
    private FontFileManager fontManager;
    private Map<String, String> fontPaths;
    private Context context;

    private TableLayout tableLayout;
    private TableRow firstRow;
    private TableRow secondRow;
    private TableRow thirdRow;
    private int selectedColor;
    private int normalColor;
    private TextView selectedView;
    /**
     * Number of items added since the last populateRows; it picks each new item's row and marks
     * item 0 as the initial selection.
     */
    private int itemIndex;
    private FontView.OnFontPickerClickListener listener;
    /**
     * While true, a finished download stays on disk but is neither registered with FontFileManager
     * nor added to the grid.
     */
    private boolean pickerVisible;
    private int mScreenWidth;
    private int mFontViewHeight;
    private int mImageTopMargin;
    private int mImageLeftMargin;
    private int mFontViewTopPadding;
    private int mFontViewLeftPadding;
    private int mFontItemWidth;
    private int mFontItemHeight;

    public FontView(Context context) {
        this(context, null);
    }

    public FontView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FontView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.tagKeyId = R.id.font_typeface_image_view_id;
        mScreenWidth = DeviceUtils.getScreenWidth(context);
        mFontViewHeight = getResources().getDimensionPixelOffset(R.dimen.durec_caption_scroll_view_height);
        mImageTopMargin = getResources().getDimensionPixelOffset(R.dimen.durec_caption_typeface_margin_top);
        mImageLeftMargin = getResources().getDimensionPixelOffset(R.dimen.durec_caption_typeface_margin_left);
        mFontViewTopPadding = getResources().getDimensionPixelOffset(R.dimen.durec_caption_fontview_padding_top);
        mFontViewLeftPadding = getResources().getDimensionPixelOffset(R.dimen.durec_caption_fontview_padding_left);
        // Three columns share the screen width, less the side padding and a left and right margin
        // per column; 1080 wide, padding 20 and margin 10 give (1080 - 40 - 60) / 3 = 326. The
        // height is split into three rows the same way.
        mFontItemWidth = (mScreenWidth - mFontViewLeftPadding * 2 - mImageLeftMargin * 2 * 3) / 3;
        mFontItemHeight = (mFontViewHeight - mFontViewTopPadding * 2 - mImageTopMargin * 2 * 3) / 3;
        Logger.info(TAG, "mScreenWidth=" + mScreenWidth + "mFontViewHeight=" + mFontViewHeight);
        Logger.info(TAG, "mImageTopMargin=" + mImageTopMargin + "mImageLeftMargin=" + mImageLeftMargin);
        Logger.info(TAG, "mFontViewTopPadding=" + mFontViewTopPadding + "mFontViewLeftPadding=" + mFontViewLeftPadding);
        Logger.info(TAG, "mFontItemWidth=" + mFontItemWidth + "mFontItemHeight=" + mFontItemHeight);
        this.context = context;
        this.selectedColor = getResources().getColor(R.color.durec_colorPrimary);
        this.normalColor = getResources().getColor(R.color.durec_caption_typeface_normal_color);
        this.fontManager = FontFileManager.getInstance();
        this.fontInfos = CloudFontParser.loadCloudFonts(context);
        logFontInfos(this.fontInfos);
        this.fontPaths = this.loadFontPaths();
        // The grid is built before downloads start, so fonts already saved appear at once and
        // downloads append after them.
        this.buildLayout();
        if (fontInfos != null) {
            this.downloadMissingFonts(fontInfos);
        }
    }

    /**
     * Walks the list in order and returns the first entry with a path whose file exists, with its
     * Typeface loaded; the holder's path field gets the font name, not the file path. If no font
     * qualifies, the holder's fields stay unset.
     */
    public TypefaceHolder getDefaultTypefaceWrapper() {
        TypefaceHolder typefaceWrapper = new TypefaceHolder();
        if (fontInfos != null && !fontInfos.isEmpty()) {
            for (int i = 0; i < fontInfos.size(); i++) {
                CloudFontParser.CloudFontInfo info = fontInfos.get(i);
                if (info == null) {
                    continue;
                }
                String name = info.name;
                if (fontPaths.containsKey(name)) {
                    String path = fontPaths.get(name);
                    File file = new File(path);
                    if (file.exists()) {
                        Typeface typeface = Typeface.createFromFile(path);
                        typefaceWrapper.typeface = typeface;
                        typefaceWrapper.path = name;
                        return typefaceWrapper;
                    }
                }
            }
        }
        return typefaceWrapper;
    }

    /**
     * The argument is matched against the font names stored in the item tags; an empty or
     * unmatched name resolves to the current selection, which highlightItem leaves unchanged.
     */
    public void setSelectedTypeface(String path) {
        TextView viewItem = findViewByFont(path);
        highlightItem(viewItem);
    }

    public void setCaptionPickerVisibility(boolean visible) {
        pickerVisible = visible;
    }

    /**
     * Starts one download for each listed font that has no saved path.
     */
    private void downloadMissingFonts(final List<CloudFontParser.CloudFontInfo> infos) {
        if (infos != null) {
            for (int i = 0; i < infos.size(); i++) {
                final CloudFontParser.CloudFontInfo info = infos.get(i);
                final String name = info.name;
                if (!fontPaths.containsKey(name)) {
                    FontDownloadTask fontDownloadTask = createDownloadTask(info);
                    fontDownloadTask.download();
                }
            }
        }
    }

    private FontDownloadTask createDownloadTask(final CloudFontParser.CloudFontInfo info) {
        final String name = info.name;
        final String url = info.url;
        // The extension keeps its dot, so a URL ending in a.ttf gives ".ttf"; with no dot after
        // the first character it is empty.
        int dotIndex = url.lastIndexOf(".");
        final String extension = dotIndex > 0 ? url.substring(dotIndex) : "";
        FontDownloadTask loadedListener = new FontDownloadTask(url, new com.android.volley.Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] bytes) {
                // The bytes are written first and then checked by loading them as a Typeface; a
                // file that fails to load is deleted.
                String path = fontManager.buildFilePath(name, extension);
                if (TextUtils.isEmpty(path)) {
                    Logger.info(TAG, "path to save is null");
                    return;
                } else if (bytes == null) {
                    Logger.info(TAG, "remote file is null");
                    return;
                } else {

                    FileHelper.writeBytes(bytes, path);
                    if (isValidTypefaceFile(path)) {
                        if (!pickerVisible) {
                            fontManager.addPath(name, path);
                            addFontItem(info);
                        }
                    } else {
                        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                            new File(path).delete();
                        }
                    }
                }
            }
        });
        return loadedListener;
    }

    private Map<String, String> loadFontPaths() {
        FontFileManager fontManager = FontFileManager.getInstance();
        Map<String, String> fontPaths = fontManager.getPathMap();
        return fontPaths;
    }

    private void logFontInfos(List<CloudFontParser.CloudFontInfo> fontInfos) {
        if (fontInfos == null) {
            Logger.info(TAG, "print null");
        } else {
            for (int i = 0; i < fontInfos.size(); i++) {
                Logger.info(TAG, "print: info: " + fontInfos.get(i).toString());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Resets itemIndex and clears all three rows before adding every listed font again, so the row
     * order starts over from the first row.
     */
    private synchronized void populateRows() {
        itemIndex = 0;
        firstRow.removeAllViews();
        secondRow.removeAllViews();
        thirdRow.removeAllViews();
        if (fontInfos == null) {
            return;
        }
        for (int i = 0; i < fontInfos.size(); i++) {
            CloudFontParser.CloudFontInfo info = fontInfos.get(i);
            addFontItem(info);
        }
    }

    /**
     * Only fonts with a saved path get an item. loadTypeface drops a broken file's entry first, so
     * such a font fails the containsKey check and is skipped.
     */
    private synchronized void addFontItem(CloudFontParser.CloudFontInfo info) {
        if (info != null) {
            String name = info.name;
            float textSize = info.textSize;
            if (name != null) {
                Typeface typeface;
                try {
                    typeface = loadTypeface(name);
                    Logger.info(TAG, "name= " + name + " textSize=" + textSize);
                    if (fontPaths.containsKey(name)) {
                        AutoSizeCaptionTextView textView = new AutoSizeCaptionTextView(context);

                        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(mFontItemWidth, mFontItemHeight);
                        tableRowParams.setMargins(mImageLeftMargin, mImageTopMargin, mImageLeftMargin, mImageTopMargin);
                        textView.setLayoutParams(tableRowParams);
                        textView.setSingleLine();
                        textView.setIncludeFontPadding(false);// 设置是否包含额外的字体顶部和底部的行间距
                        textView.setText(getResources().getString(R.string.durec_caption_typeface_prompt));
                        textView.setTypeface(typeface);
                        // The list's textSize is in dp and is converted to pixels with rounding.
                        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(textSize));
                        textView.setGravity(Gravity.CENTER);
                        // This tag is how onClick and setSelectedTypeface identify the font.
                        textView.setTag(R.id.font_typeface_image_view_id, name);
                        textView.setOnClickListener(this);
                        // The first item added after a reset becomes the selection and gets the
                        // selected color.
                        if (itemIndex == 0) {
                            selectedView = textView;
                            textView.setTextColor(selectedColor);
                        } else {
                            textView.setTextColor(normalColor);
                        }
                        // Items fill the grid column by column: items 0, 1 and 2 fill the first
                        // column from top to bottom, and item 3 starts the second.
                        switch (itemIndex % 3) {
                            case 0:
                                firstRow.addView(textView);
                                break;
                            case 1:
                                secondRow.addView(textView);
                                break;
                            case 2:
                                thirdRow.addView(textView);
                            default:
                                break;
                        }
                        itemIndex++;
                    }
                } catch (Exception e) {
                    if (BuildFlags.debugEnabled) {
                        Logger.info(TAG, "" + e);
                    }
                }
                // Shows the grid once it has an item, e.g. when a download finishes for a grid
                // that was empty at construction.
                if (getVisibility() == INVISIBLE && itemIndex > 0) {
                    setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * The rows are filled before they join the table; removing existing children keeps the table
     * as the scroll view's only child, as HorizontalScrollView allows just one.
     */
    private void buildLayout() {
        tableLayout = new TableLayout(context);
        ViewGroup.LayoutParams newParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        tableLayout.setLayoutParams(newParams);
        firstRow = new TableRow(context);
        secondRow = new TableRow(context);
        thirdRow = new TableRow(context);
        populateRows();
        tableLayout.addView(firstRow);
        tableLayout.addView(secondRow);
        tableLayout.addView(thirdRow);
        if (getChildCount() > 0) {
            removeAllViews();
        }

        addView(tableLayout);
        if (itemIndex == 0) {
            setVisibility(INVISIBLE);
        }
    }

    /**
     * Nothing happens, not even the highlight, unless a listener is set. The holder carries the
     * name in path and a freshly loaded Typeface; if the file is missing both stay unset, but the
     * listener is still called and the event reported.
     */
    @Override
    public void onClick(View view) {
        if (listener != null) {
            highlightItem(view);
            String name = (String) view.getTag(tagKeyId);
            TypefaceHolder typefaceWrapper = new TypefaceHolder();
            if (name != null) {
                String path = fontPaths.get(name);
                if (path != null && new File(path).exists()) {
                    Typeface typeface = Typeface.createFromFile(path);
                    typefaceWrapper.typeface = typeface;
                    typefaceWrapper.path = name;
                    Logger.info(TAG, "typeface= " + typeface + "name= " + name + "path= " + path);
                }
            }
            reportFontSelected();
            listener.onFontClick(typefaceWrapper);
        }
    }

    /**
     * A file counts as valid when it exists and Typeface.createFromFile does not throw.
     */
    private boolean isValidTypefaceFile(String path) {
        if (!TextUtils.isEmpty(path)) {
            File file = new File(path);
            if (file.exists()) {
                try {
                    Typeface.createFromFile(path);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns null when the font has no path, its file is missing or loading fails.
     */
    private Typeface loadTypeface(String name) {
        Typeface typeface = null;
        String path = fontPaths.get(name);
        if (path != null && new File(path).exists()) {
            try {
                try {
                    typeface = Typeface.createFromFile(path);
                } catch (Exception e) {
                    // a broken font file is forgotten and removed
                    fontPaths.remove(name);
                    new File(path).delete();
                    throw e;
                }
            } catch (Throwable t) {
                // the font is then shown without a typeface
            }
        }
        return typeface;
    }

    /**
     * Searches the rows in order and falls back to the current selection when nothing matches.
     */
    private TextView findViewByFont(String path) {
        TextView viewItem;
        if (TextUtils.isEmpty(path)) {
            viewItem = selectedView;
        } else {
            viewItem = findItemInRow(firstRow, path);
            if (viewItem == null) {
                viewItem = findItemInRow(secondRow, path);
                if (viewItem == null) {
                    viewItem = findItemInRow(thirdRow, path);
                    if (viewItem == null) {
                        viewItem = selectedView;
                    }
                }
            }
        }
        return viewItem;
    }

    private TextView findItemInRow(TableRow row, String path) {
        if (row != null) {
            for (int i = 0; i < row.getChildCount(); i++) {
                TextView tv = (TextView) row.getChildAt(i);
                Object itemTag = tv.getTag(tagKeyId);
                // Compares against the font-name tag set in addFontItem.
                if (path.equals(itemTag)) {
                    return tv;
                }
            }
        }
        return null;
    }

    /**
     * Colors change only when there is a current selection and a different view is given; passing
     * the selected view again does nothing.
     */
    private void highlightItem(View view) {
        if (selectedView != null && selectedView != view) {
            selectedView.setTextColor(normalColor);
            ((TextView) view).setTextColor(selectedColor);
            selectedView = (TextView) view;
        }
    }

    /**
     * Rounds to the nearest pixel: density 2.75 and 14 dp give 38.5 + 0.5, which is 39.
     */
    private int dpToPx(float dp) {
        return (int) (context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }

    /**
     * Logs the font pick as a "subtitle_font" event under "trim_details".
     */
    private void reportFontSelected() {
        ReportHelper.getInstance();
        ReportHelper.reportEvent("trim_details", "subtitle_font", null);
    }

    public void setOnFontPickerClickListener(FontView.OnFontPickerClickListener listener) {
        this.listener = listener;
    }

    public interface OnFontPickerClickListener {
        void onFontClick(TypefaceHolder typefaceWrapper);
    }
}
