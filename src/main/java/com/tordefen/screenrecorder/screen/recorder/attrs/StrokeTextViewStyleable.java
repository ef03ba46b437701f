package com.tordefen.screenrecorder.screen.recorder.attrs;

import com.tordefen.screenrecorder.editor.R;

/** The app's custom-view styleables (res/values/attrs_part1.xml), as the views read them. */
public class StrokeTextViewStyleable {
    public static final int[] StrokeTextView = R.styleable.StrokeTextView;
    public static final int[] FontTextView = R.styleable.FontTextView;
    public static final int[] DuMaxHeightRecyclerView = R.styleable.DuMaxHeightRecyclerView;
    public static final int[] DonationGoalView = R.styleable.DonationGoalView;
    public static final int[] CircleProgressBar = R.styleable.CircleProgressBar;
}
