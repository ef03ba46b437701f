/*
 * Shows a single donation or subscription notice as an icon, the donor name and an action line,
 * laid out horizontally in landscape and vertically in portrait. bindDonation keeps the last valid
 * entry so that setScreenOrientation can switch the orientation and rebuild the texts for it. The
 * layout orientation decides the form of a donation. In horizontal form the name and amount share
 * one line, with the name tinted and the amount enlarged; in vertical form they sit on separate
 * lines. setScale enlarges both texts at once and the icons drawn on the next bind.
 */
package com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutCompat;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;

public class DonationInfoView extends LinearLayout {
    private DonationInfo currentDonation;
    private TextView nameView;
    private TextView actionView;
    /**
     * Multiplier for icon bounds at bind time; text sizes are scaled once, in setScale.
     */
    private float scale=1f;
    public DonationInfoView(Context context) {
        this(context,null);
    }

    public DonationInfoView(Context context, AttributeSet attributeSet){
        this(context,attributeSet,0);
    }

    public DonationInfoView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initViews();
    }

    private void initViews(){
        setOrientation(HORIZONTAL);
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_donation_info,this,true);
        LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        nameView=(TextView)rootView.findViewById(R.id.user_name);
        actionView=(TextView)rootView.findViewById(R.id.action_info);
        setGravity(Gravity.CENTER);
    }

    public void bindDonation(DonationInfo info){
        // Null or invalid entries leave the view showing whatever it showed before.
        if(info==null||!info.isValid()){
            return;
        }
        currentDonation=info;
        // Types other than 0 and 1 are stored but draw nothing new.
        switch (info.getType()){
            case 0: // donation
                bindHorizontal(info);
                break;
            case 1: // subscription
                bindSubscribeHint(info);
                break;
        }
    }

    private void bindHorizontal(DonationInfo info){
        String donationHint = info.getDisplayAmount();
        // The orientation comes from setScreenOrientation and is horizontal by default from
        // initViews.
        if(getOrientation()==HORIZONTAL) {
            nameView.setTextColor(0xffffffff);
            Drawable drawable = getResources().getDrawable(R.drawable.donation_icon_horizontal);
            // setCompoundDrawables draws the drawable at the bounds it already has, so they are
            // set here, scaled from the drawable's minimum size.
            drawable.setBounds(0, 0, (int) (drawable.getMinimumWidth() * scale), (int) (drawable.getMinimumHeight() * scale));
            nameView.setCompoundDrawables(drawable, null, null, null);
            nameView.setCompoundDrawablePadding(8);
            String userName = info.getName();
            int nameLen = userName.length();
            String actionInfo = getResources().getString(R.string.donation_hint,"",donationHint);
            // The amount is found by searching the formatted hint, so the spans land on it
            // wherever the string resource places it.
            int dollarPos = actionInfo.indexOf(donationHint);
            SpannableStringBuilder builder = new SpannableStringBuilder(userName + " " + actionInfo);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.5f);
            ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.donation_golden));
            builder.setSpan(span, 0, nameLen, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            // The combined text is the name, one space and the hint, so the amount starts at 1 +
            // nameLen + dollarPos. For a 3-character name and an amount at index 8 of the hint,
            // the span starts at 12 and runs for the amount's length.
            builder.setSpan(sizeSpan, 1 + nameLen + dollarPos, donationHint.length() + (1 + nameLen + dollarPos), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            nameView.setText(builder, TextView.BufferType.SPANNABLE);
            // The whole message is already in nameView, so the action line is cleared.
            actionView.setText("");
        }else{
            Drawable drawable = getResources().getDrawable(R.drawable.donation_icon_vertical);
            drawable.setBounds(0,0,(int)(drawable.getMinimumWidth()*scale),(int)(drawable.getMinimumHeight()*scale));
            nameView.setCompoundDrawables(drawable,null,null,null);
            nameView.setCompoundDrawablePadding(8);
            String actionInfo = getResources().getString(R.string.donation_hint,"",donationHint);
            int dollarPos = actionInfo.indexOf(donationHint);
            SpannableStringBuilder builder = new SpannableStringBuilder(actionInfo);
            RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.5f);
            // Here the hint stands alone, so the span offsets need no shift for the name.
            builder.setSpan(sizeSpan,dollarPos,donationHint.length()+dollarPos, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
            actionView.setText(builder, TextView.BufferType.SPANNABLE);
            nameView.setText(info.getName(), TextView.BufferType.SPANNABLE);
            nameView.setTextColor(getResources().getColor(R.color.donation_golden));
        }
    }

    private void bindSubscribeHint(DonationInfo info){
        Drawable drawable = getResources().getDrawable(R.drawable.subscribe_icon_layer_list);
        drawable.setBounds(0,0,(int)(drawable.getMinimumWidth()*scale),(int)(drawable.getMinimumHeight()*scale));
        nameView.setCompoundDrawables(drawable,null,null,null);
        nameView.setCompoundDrawablePadding(8);
        String appName = getResources().getString(R.string.app_name);
        // The hint mentions the app name, while the subscriber's name goes in nameView in the
        // subscription colour.
        String  subscribe_hint = getResources().getString(R.string.subscribe_hint_new,"",appName);
        actionView.setText(subscribe_hint);
        nameView.setTextColor(getResources().getColor(R.color.subscribe_brown));
        nameView.setText(info.getName(), TextView.BufferType.SPANNABLE);
    }

    public void setScreenOrientation(int orientation){
        switch (orientation){
            case Configuration.ORIENTATION_LANDSCAPE:
                setOrientation(HORIZONTAL);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                setOrientation(VERTICAL);
                break;
        }
        // Rebinding applies the layout form for the new orientation. Orientations other than
        // landscape and portrait keep the current one, and nothing happens if no entry was bound
        // yet.
        bindDonation(currentDonation);
    }

    public void setScale(float scale){
        if(scale>0) {
            this.scale = scale;
            // This multiplies the current size, so repeated calls compound: two calls with 2 give
            // four times the original text, while icons use only the latest factor, 2. Factors of
            // zero or below are ignored.
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameView.getTextSize() * scale);
            actionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, actionView.getTextSize() * scale);
        }
    }
}
