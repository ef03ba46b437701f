package com.tordefen.screenrecorder.screen.recorder.main.picture.ui;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

/**
 * Shows the pictures of a stitch in a LongImageRecyclerView with a seam bar under each one. A
 * vertical drag on a seam bar tells the listener how far that seam moved.
 */
public class StitchController {

    public interface Listener {
        /** The seam under picture index moved by dy screen pixels; finished is true when the drag ends. */
        void onSeamMoved(int index, float dy, boolean finished);
    }

    private final LongImageRecyclerView recyclerView;
    private final LongImageRecyclerView.ItemRenderer mainRenderer;
    private final Listener listener;
    private final List<?> data;
    private final int seamHeight;
    private LongImageRecyclerView.LongImageAdapter adapter;

    public StitchController(LongImageRecyclerView recyclerView, LongImageRecyclerView.ItemRenderer mainRenderer,
                            Listener listener, List<?> data, int seamHeight) {
        this.recyclerView = recyclerView;
        this.mainRenderer = mainRenderer;
        this.listener = listener;
        this.data = data;
        this.seamHeight = seamHeight;
    }

    public void start() {
        adapter = recyclerView.setUp(mainRenderer, new SeamRenderer(), data);
    }

    public void refresh(int index) {
        if (adapter != null) {
            adapter.notifyItemChanged(index);
        }
    }

    private class SeamRenderer extends LongImageRecyclerView.ItemRenderer<LongImageRecyclerView.ItemHolder> {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public LongImageRecyclerView.ItemHolder createItem(ViewGroup parent, int viewType) {
            FrameLayout seam = new FrameLayout(parent.getContext());
            seam.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, seamHeight));
            View line = new View(parent.getContext());
            line.setBackgroundColor(0xFF1E88E5);
            seam.addView(line, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    Math.max(2, seamHeight / 6), android.view.Gravity.CENTER));
            final LongImageRecyclerView.ItemHolder holder = new LongImageRecyclerView.ItemHolder(seam);
            seam.setOnTouchListener(new View.OnTouchListener() {
                private float lastY;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            lastY = event.getRawY();
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            listener.onSeamMoved(holder.getPosition(), event.getRawY() - lastY, false);
                            lastY = event.getRawY();
                            return true;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_CANCEL:
                            listener.onSeamMoved(holder.getPosition(), 0, true);
                            return true;
                        default:
                            return false;
                    }
                }
            });
            return holder;
        }

        @Override
        public void bindItem(LongImageRecyclerView.ItemHolder holder, int position) {
        }

        @Override
        public int getCount() {
            return mainRenderer.getCount();
        }
    }
}
