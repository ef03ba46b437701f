/*
 * Shows the highest donation seen so far in a top area and passes each ranked donation on to the
 * scrolling ticker beneath it. showDonation filters out null, invalid and subscription entries. It
 * replaces the top entry only when a strictly larger amount arrives, and by default does this work
 * on the UI thread. setLoopRunning starts or stops the ticker's self-driven redraws.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

public class DonationRankView extends LinearLayout {
    private DonationInfo topDonation;    //当前打赏榜冠军
    private DonationInfinityLoopView infinityLoop;  //无限循环的动画区域
    private TextView nameText;   //打赏人的name
    private TextView moneyText;  //打赏人的金额
    private ImageView moneyIcon;
    private View topDonationArea;

    public DonationRankView(Context context) {
        this(context,null);
    }

    public DonationRankView(Context context, AttributeSet attrs){
        this(context,attrs,0);
    }

    public DonationRankView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    private void initViews(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A non-null root attaches the inflated children to this view.
        View rootView = inflater.inflate(R.layout.view_donation_rank,this);
        infinityLoop = rootView.findViewById(R.id.info_loop);
        nameText = rootView.findViewById(R.id.name_text);
        moneyText=(TextView)rootView.findViewById(R.id.money_text);
        moneyIcon=(ImageView)rootView.findViewById(R.id.money_icon);
        topDonationArea=rootView.findViewById(R.id.top_donation_area);
        setOrientation(VERTICAL);
    }

    public void setTopDonationAreaVisible(boolean visible){
        // INVISIBLE keeps the area's space, so the ticker below does not move.
        topDonationArea.setVisibility(visible?VISIBLE:INVISIBLE);
    }

    public void showDonation(DonationInfo donation){
        showDonation(donation,true);
    }

    /**
     * With useThread false the runnable runs on the calling thread, and since it changes views the
     * caller should already be on the UI thread.
     */
    public void showDonation(final DonationInfo donation, boolean useThread){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // type 1 is a subscription, which is not ranked
                if(donation!=null&&donation.getType()!=1&&donation.isValid()){
                    if(topDonation==null){
                        topDonation=donation;
                        refreshTopDonation();
                    }else {
                        // Equal amounts keep the earlier top donation; for example a top of 5 is
                        // replaced by 7.5 but not by another 5.
                        if(topDonation.getAmount()<donation.getAmount()){
                            topDonation=donation;
                            refreshTopDonation();
                        }
                    }
                    // Every accepted donation goes to the ticker, whether or not it became the top
                    // one.
                    infinityLoop.addDonation(donation);
                }
            }
        };
        if(useThread) {
            ThreadUtils.runOnUiThread(runnable);
        }else{
            runnable.run();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    public void setLoopRunning(boolean isRunning) {
        infinityLoop.setRunning(isRunning);
    }

    private void refreshTopDonation(){
        if(topDonation!=null){
            moneyIcon.setVisibility(VISIBLE);
            moneyText.setText("$"+topDonation.getDisplayAmount());
            nameText.setText(topDonation.getName());
            // Measures and lays out again at the current size right away, so the new name and
            // amount are sized without waiting for a layout pass.
            measure(MeasureSpec.makeMeasureSpec(getWidth(),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(getHeight(),MeasureSpec.EXACTLY));
            layout(0,0,getWidth(),getHeight());
        }
    }
}
