/*
 * Displays one collapsible goal row: a fixed name label, a "current/goal" text, a progress bar
 * whose width follows a percentage, and a detail area that animates open or shut. The constructor
 * reads the name and an optional bar background from XML attributes before inflating, because
 * initViews applies both. A click on the row reports the toggled state through the current
 * StateListener. By default that listener just calls updateState on this view, but a container can
 * replace it to keep several rows in step.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ResourceIds;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;

public class DonationGoalView extends FrameLayout {
    private View detailArea;
    private TextView goalValueView;
    private View arrowView;
    private View clickArea;
    private View achievementView;
    /**
     * Read at click time through getListener, so a listener set after construction takes effect on
     * the next click.
     */
    private StateListener stateListener;
    private String goalName;
    private String goalValue;
    private String currentValue;
    private Drawable achievementBackground=null;
    private int progressWidth;
    private int iconMargin;

    public StateListener getListener(){
        return stateListener;
    }

    public void setStateListener(StateListener stateListener){
        this.stateListener=stateListener;
    }

    public DonationGoalView(Context context) {
        this(context,null);
    }

    public DonationGoalView(Context context, AttributeSet attrs){
        this(context,attrs,0);
    }

    public DonationGoalView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.goalName="";
        // Attribute values are read by their index in the styleable array: index 0 supplies the
        // name and index 1 the bar background. Absent attributes leave the defaults of "" and
        // null.
        TypedArray attrArray = context.obtainStyledAttributes(attrs, ResourceIds.StrokeTextViewStyleable.DonationGoalView);
        int n = attrArray.getIndexCount();
        for(int i=0;i<n;i++){
            int attr = attrArray.getIndex(i);
            if(attr==0){
                goalName=attrArray.getString(attr);
            }
            if(attr==1){
                achievementBackground=attrArray.getDrawable(attr);
            }
        }
        attrArray.recycle();
        // Runs after the attributes are read, since it sets the name text and bar background from
        // those fields.
        initViews();
        stateListener=new StateListener() {
            @Override
            public void onStateChanged(boolean showDetail) {
                updateState(showDetail);
            }
        };
    }

    private void initViews(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.view_donation_goal, this, true);
        TextView goalNameView = rootView.findViewById(R.id.goal_name);
        detailArea = rootView.findViewById(R.id.detail_area);
        // The pivot sits at the left edge, so the horizontal scale in animateDetail collapses and
        // expands the area from its left side.
        detailArea.setPivotX(0);
        clickArea = rootView.findViewById(R.id.click_area);
        arrowView=rootView.findViewById(R.id.display_hint_arrow);
        clickArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // updateState keeps the arrow selected exactly when the detail is hidden, so
                // passing the selection state as showDetail toggles it: a hidden row asks to show,
                // and a shown row asks to hide.
                boolean hideContent= arrowView.isSelected();
                getListener().onStateChanged(hideContent);
            }
        });
        goalValueView = rootView.findViewById(R.id.goal_value);
        achievementView = rootView.findViewById(R.id.achievement_percentage);
        if(achievementBackground!=null){
            achievementView.setBackground(achievementBackground);
        }
        goalNameView.setText(goalName);
        iconMargin=WindowUtils.dpToPx(getContext(),12);
        progressWidth = getResources().getDimensionPixelOffset(R.dimen.donation_goal_progress_progressbar_width);
    }

    public void updateState(boolean showDetail){
        // Arrow selection is the only record of the open or closed state; the click handler reads
        // it back.
        arrowView.setSelected(!showDetail);
        animateDetail(showDetail);
    }

    private void animateDetail(boolean show){
        // Scale 0 flattens the area to nothing and 1 restores its full width, over 100 ms.
        detailArea.animate().scaleX(show?1:0).setDuration(100).start();
    }

    public void setGoalValue(String goalValue){
        this.goalValue=goalValue;
        // The label is rebuilt from both fields by each setter, so it reads correctly once both
        // setGoalValue and setCurrentValue have been called.
        goalValueView.setText(currentValue+"/"+ this.goalValue);
    }

    public void setCurrentValue(String currentValue){
        this.currentValue=currentValue;
        goalValueView.setText(this.currentValue+"/"+ goalValue);
    }

    public void setAchievementPercentage(int percentage){
        // Bar width is the full progress width times percentage/100, truncated to int; for example
        // a 200 px width at 45 gives 90 px. Values above 100 give a bar wider than the full width.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)(progressWidth*((float)percentage/100f)),ViewGroup.LayoutParams.MATCH_PARENT);
        achievementView.setLayoutParams(params);
    }

    /**
     * Receives the requested detail state; each implementation decides how to apply it.
     */
    public interface StateListener{
        public void onStateChanged(boolean showDetail);
    }
}
