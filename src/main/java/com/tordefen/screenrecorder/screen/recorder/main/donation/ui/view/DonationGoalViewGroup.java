/*
 * Stacks two goal rows vertically, a main donation goal and a sub goal, and ties their expand and
 * collapse state together. One shared listener is installed on both rows, so a click on either row
 * opens or closes both and then notifies the optional outer listener. updateGoal routes values to
 * one row by type and hides that row when no goal value is given.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.tordefen.screenrecorder.editor.R;

public class DonationGoalViewGroup extends LinearLayout {
    private DonationGoalView subGoalView;
    private DonationGoalView goalView;
    private DonationGoalView.StateListener stateChangeListener;
    public DonationGoalViewGroup(Context context) {
        this(context,null);
    }

    public DonationGoalViewGroup(Context context, AttributeSet attrs){
        this(context,attrs,0);
    }

    public DonationGoalViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.view_donation_goal_group, this, true);
        setOrientation(VERTICAL);
        // Replaces each row's default listener, and both rows are updated even though only one was
        // clicked, keeping their arrows and detail areas matched.
        DonationGoalView.StateListener listener = new DonationGoalView.StateListener() {
            @Override
            public void onStateChanged(boolean showDetail) {
                subGoalView.updateState(showDetail);
                goalView.updateState(showDetail);
                // The outer listener is optional and may be set at any time.
                if(stateChangeListener!=null){
                    stateChangeListener.onStateChanged(showDetail);
                }
            }
        };
        subGoalView = rootView.findViewById(R.id.sub_goal_progress);
        subGoalView.setStateListener(listener);
        goalView = rootView.findViewById(R.id.donation_goal_progress);
        goalView.setStateListener(listener);
    }

    public void setStateChangeListener(DonationGoalView.StateListener stateChangeListener) {
        this.stateChangeListener = stateChangeListener;
    }

    public void hideGoal(int type){
        // updateGoal treats a null goal value as "hide", so the other arguments are ignored.
        updateGoal(type,null,null,0);
    }

    // type 0: donation goal, type 1: sub goal
    public void updateGoal(int type,String goalValue,String currentValue,int percentage){
        // Type values other than 0 and 1 change nothing.
        if(type== 1){
           if(goalValue==null){
               // INVISIBLE rather than GONE, so the row keeps its space in the layout.
               subGoalView.setVisibility(INVISIBLE);
           }else{
               subGoalView.setVisibility(VISIBLE);
               // Percentage is applied before the text; the text is final only after the current
               // value is set two lines below.
               subGoalView.setAchievementPercentage(percentage);
               subGoalView.setGoalValue(goalValue);
               subGoalView.setCurrentValue(currentValue);
           }
        }else if(type== 0){
            if(goalValue==null){
                goalView.setVisibility(INVISIBLE);
            }else{
                goalView.setVisibility(VISIBLE);
                goalView.setAchievementPercentage(percentage);
                goalView.setGoalValue(goalValue);
                goalView.setCurrentValue(currentValue);
            }
        }
    }
}
