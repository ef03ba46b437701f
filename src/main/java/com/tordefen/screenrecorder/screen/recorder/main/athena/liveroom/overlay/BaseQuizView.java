/*
 * Builds a quiz card from a shared layout: a question line, a top tip area and a vertical list of
 * option rows. Subclass hooks supply the tip view, the row count, the row views and their content.
 * The constructor and every refresh call those hooks, so they run once during construction, before
 * subclass field initializers, and again on each setIsAlive. While not alive, an out icon replaces
 * the tip and rows ignore clicks. A click on a live row disables all rows and reports the row's
 * index through onOptionSelected.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.liveroom.overlay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

public abstract class BaseQuizView extends FrameLayout implements View.OnClickListener {

    private ImageView outIcon;
    private TextView questionText;
    private FrameLayout topTipContainer;
    private LinearLayout optionContainer;
    private View topTipView;
    private boolean alive;
    private LayoutInflater inflater = null;

    public BaseQuizView(Context context) {
        super(context);
        // The inflater is assigned before findViews because addTopTip and addOptions pass it to
        // the subclass hooks.
        inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.durec_quiz_base_view, this);
        findViews();
    }

    private void findViews() {
        optionContainer = findViewById(com.tordefen.screenrecorder.editor.R.id.quiz_ll_option);
        outIcon = findViewById(com.tordefen.screenrecorder.editor.R.id.quiz_iv_out);
        topTipContainer = findViewById(com.tordefen.screenrecorder.editor.R.id.quiz_fl_tip);
        questionText = findViewById(com.tordefen.screenrecorder.editor.R.id.quiz_tv_question);
        addTopTip();
        addOptions();
    }

    private void addTopTip() {
        topTipView = createTopTipView(inflater, topTipContainer);
        // A view without layout params fills the tip container. LayoutParams here resolves to
        // FrameLayout's, which matches the container.
        if (topTipView.getLayoutParams() == null) {
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            topTipView.setLayoutParams(params);
        }
        topTipContainer.addView(topTipView);
        // alive stays false until setIsAlive(true), so the build done by the constructor always
        // shows the out icon.
        if (!alive) {
            // 已退出
            outIcon.setVisibility(View.VISIBLE);
            topTipView.setVisibility(View.GONE);
        } else {
            // 未退出
            outIcon.setVisibility(View.GONE);
            topTipView.setVisibility(View.VISIBLE);
        }

    }

    private void addOptions() {
        // getOptionCount is read on each pass. Rows are added in index order, and both bindOption
        // and indexOfView depend on that order.
        for (int i = 0; i < getOptionCount(); i++) {
            View view = createOptionView(inflater, optionContainer);
            if (view.getLayoutParams() == null) {
                // A row without params spans the full width and wraps its height.
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                view.setLayoutParams(params);
            }
            bindOption(i, view);
            view.setOnClickListener(this);
            if (alive) {// 未退出
                view.setClickable(true);
            } else {// 已退出
                view.setClickable(false);
            }
            optionContainer.addView(view);
        }
    }

    @Override
    public void onClick(View v) {
        onOptionSelected(indexOfView(v), v);
    }

    /**
     * Returns v's position among the rows, or -1 if v is not a row. As a side effect it makes
     * every row unclickable, so only the first click on a card is handled.
     */
    private int indexOfView(View v) {
        int childCount = optionContainer.getChildCount();
        int index = -1;
        for (int i = 0; i < childCount; i++) {
            View child = optionContainer.getChildAt(i);
            if (child == v) {
                index = i;
            }
            child.setClickable(false);
        }
        return index;
    }

    protected abstract View createTopTipView(LayoutInflater inflater, ViewGroup parent);

    protected abstract int getOptionCount();

    protected abstract View createOptionView(LayoutInflater inflater, ViewGroup parent);

    protected abstract void bindOption(int index, View optionView);

    protected ViewGroup getTopTipParent() {
        return topTipContainer;
    }

    protected ViewGroup getOptionParent() {
        return optionContainer;
    }

    /**
     * This hook is empty; subclasses override it to react to a row click.
     */
    protected void onOptionSelected(int index, View selectedView) {
    }

    /**
     * Every call rebuilds the tip and all rows, even when the value is unchanged.
     */
    public void setIsAlive(boolean isAlive) {
        this.alive = isAlive;
        refresh();
    }

    public boolean isAlive() {
        return alive;
    }

    public void setTitle(String question) {
        questionText.setText(question);
    }

    /**
     * Removes the current tip and rows and calls the hooks again, so subclasses create new views
     * each time. References kept to the old views no longer point at shown views.
     */
    public void refresh() {
        topTipContainer.removeView(topTipView);
        optionContainer.removeAllViews();
        addTopTip();
        addOptions();
    }
}
