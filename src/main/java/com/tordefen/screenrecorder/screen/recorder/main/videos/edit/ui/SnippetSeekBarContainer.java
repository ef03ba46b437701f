/*
 * Stacks a SnippetTimelineView over a VideoThumbnailList and creates both itself from the
 * container's constructor arguments. Each offset the timeline view reports is applied to the
 * thumbnail list as a horizontal scroll, so the strip moves with it. layoutViews adds or re-lays
 * out the two children, while setThumbnailBinder, setDuration and updateRatio supply the
 * pixels-per-millisecond ratio. The remaining public methods forward snippet, center-value and
 * listener calls to the timeline view.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.edit.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import java.util.List;

/** 表示带缩略图的区间选择器容器
 */

public class SnippetSeekBarContainer extends FrameLayout {

    private SnippetTimelineView seekBar;
    private VideoThumbnailList timeline;
    private VideoThumbnailList.ThumbnailBinder thumbnailBinder;
    private int itemWidth = 0;
    private long duration = 0;

    public SnippetSeekBarContainer(Context context) {
        this(context, null);
    }

    public SnippetSeekBarContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SnippetSeekBarContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Both children receive the container's own attribute set and default style.
        seekBar = new SnippetTimelineView(context, attrs, defStyleAttr);
        timeline = new VideoThumbnailList(context, attrs, defStyleAttr);

        seekBar.setOnOffsetChangeListener(new SnippetTimelineView.OffsetChangeListener() {
            @Override
            public void onOffsetChanged(int offset) {
                // The offset is applied as a relative horizontal scroll, not an absolute position.
                timeline.scrollBy(offset, 0);
            }
        });
    }

    /**
     * Can be called more than once: the first call adds the children and later calls only replace
     * their layout params. The thumbnail list is added first, so the seek bar is drawn over it.
     * The strip is full width, thumbHeight tall and bottom-aligned with a 4 px margin, and the
     * seek bar keeps FrameLayout's default top-start placement.
     */
    public void layoutViews(int seekBarHeight, int thumbHeight, int thumbWidth) {
        // The mask height matches the thumbnail height.
        seekBar.setMaskHeight(thumbHeight);

        // 设置显示的缩略图
        itemWidth = thumbWidth;
        timeline.setItemWidth(itemWidth);
        LayoutParams thumbLp = new LayoutParams(LayoutParams.MATCH_PARENT, thumbHeight);
        thumbLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        thumbLp.bottomMargin = 4;
        if (timeline.getParent() == null) {
            addView(timeline, thumbLp);
        } else {
            updateViewLayout(timeline, thumbLp);
        }

        // 区间选择器
        LayoutParams barLp = new LayoutParams(LayoutParams.MATCH_PARENT, seekBarHeight);
        if (seekBar.getParent() == null) {
            addView(seekBar, barLp);
        } else {
            updateViewLayout(seekBar, barLp);
        }
    }

    public void setThumbnailBinder(VideoThumbnailList.ThumbnailBinder thumbnailBinder) {
        // updateRatio reads this binder's count, so it must be set first.
        this.thumbnailBinder = thumbnailBinder;
        timeline.setThumbnailBinder(thumbnailBinder);
    }

    /**
     * Does not update the ratio; call updateRatio afterwards.
     */
    public void setDuration(long duration) {
        this.duration = duration;
        seekBar.setMaxValue(duration);
    }

    public void updateRatio() {
        // Pixels per ms across the whole thumbnail strip. For example, 10 items of 100 px over
        // 50000 ms give 0.02. setThumbnailBinder and layoutViews must run first. A duration of 0 gives
        // a ratio of 1.
        int width = itemWidth * thumbnailBinder.getCount();
        float ratio = duration > 0 ? 1.f * width / duration : 1;
        seekBar.setRatio(ratio);
    }

    public boolean canAddAtCenter(long duration) {
        return seekBar.canAddAtCenter(duration);
    }

    public long addSnippetAtCenter(long maxDuration) {
        return seekBar.addSnippetAtCenter(maxDuration);
    }

    public boolean canAddSnippet(long start, long duration) {
        return seekBar.canAddSnippet(start, duration);
    }

    public long addSnippet(long start, long maxDuration) {
        return seekBar.addSnippet(start, maxDuration);
    }

    public void updateSnippet(long snippetId, long startValue, long endValue) {
        seekBar.updateSnippet(snippetId, startValue, endValue);
    }

    public void removeSnippet(long snippetId) {
        seekBar.removeSnippet(snippetId);
    }

    /**
     * Returns whatever the timeline view reports as its selected snippet.
     */
    public SnippetTimelineView.Snippet getSnippetAtCenter() {
        return seekBar.getSelectedSnippet();
    }

    public SnippetTimelineView.Snippet findSnippet(long snippetId) {
        return seekBar.findSnippet(snippetId);
    }

    public int getSelectedIndex() {
        return seekBar.getSelectedIndex();
    }

    public SnippetTimelineView.Snippet getSnippetAt(int index) {
        return seekBar.getSnippet(index);
    }

    public void setCenterSnippetListener(SnippetTimelineView.CenterSnippetListener listener) {
        seekBar.setCenterSnippetListener(listener);
    }

    /**
     * Same call as removeSnippet.
     */
    public void removeSnippetById(long snippetId) {
        seekBar.removeSnippet(snippetId);
    }

    public List<SnippetTimelineView.Snippet> getAllSnippets() {
        return seekBar.getAllSnippets();
    }

    public void setCenterValueChangeListener(SnippetTimelineView.CenterValueListener listener) {
        seekBar.setCenterValueChangeListener(listener);
    }

    public void setSnippetSeekBarCenterValue(long centerValue) {
        seekBar.setCenterNeedleValue(centerValue);
    }

    /**
     * Only the thumbnail list is refreshed; the seek bar is left as it is.
     */
    public void refreshTimeline() {
        timeline.refresh();
    }

    public void setSlideListener(SnippetTimelineView.SlideListener listener) {
        seekBar.setSlideListener(listener);
    }

    /**
     * Forwards the value unchanged to the timeline view.
     */
    public int findIndexBefore(int value) {
        return seekBar.findIndexBefore(value);
    }
}
