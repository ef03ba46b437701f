/*
 * Builds the draggable preview views of a live-stream overlay layout, one per entry of a sparse
 * array that maps a component id to a RectF of placement values, and keeps a holder per id so
 * visibility can be toggled later. A caller constructs it, calls buildComponents to receive each
 * created view through ViewCallback, and may call setLayout and then buildComponents again when
 * orientation or locations change. The screen sizes read in updateScreenSize are shared by every
 * create method for positioning, and LiveToolsState decides each component's initial visibility.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.layout;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.donation.event.DonationInfo;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view.DonationGoalViewGroup;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view.DonationInfoView;
import com.tordefen.screenrecorder.screen.recorder.main.donation.ui.view.DonationRankView;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LiveComponentViewAdapter {
    /**
     * Holders keyed by the same ids as locations; only buildComponents fills this map, so
     * setViewVisible works only after a build.
     */
    final Map<Integer, ComponentHolder> components = new HashMap<>();
    private SparseArray<RectF> locations;

    /**
     * Pairs a created view with the way it shows or hides, since some components need more than a
     * visibility change.
     */
    abstract class ComponentHolder {
        private View view;

        public ComponentHolder(View view) {
            this.view = view;
        }

        public View getView() {
            return view;
        }

        public abstract void setVisible(boolean visible);
    }

    /**
     * Default holder that just switches its view between VISIBLE and GONE.
     */
    private class SimpleComponent extends ComponentHolder {

        public SimpleComponent(View view) {
            super(view);
        }

        public void setVisible(boolean visible) {
            getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }



    private boolean horizontal;
    private Resources resources;
    private Context context;
    /**
     * screenWidth and screenHeight bound the clamping of positions, while realWidth and realHeight
     * scale the fractional locations; updateScreenSize refreshes both pairs.
     */
    private int screenWidth;
    private int screenHeight;
    private int realWidth;
    private int realHeight;
    private LiveToolsState state;



    public LiveComponentViewAdapter(Context context, boolean horizontal, SparseArray<RectF> locations, LiveToolsState state) {
        this.context = context;
        this.horizontal = horizontal;
        this.locations = locations;
        this.state = state;
        resources = context.getResources();
        updateScreenSize();
    }

    /**
     * Stores the new orientation and locations and refreshes the sizes but builds nothing; views
     * already built keep their old placement until buildComponents is called again.
     */
    public void setLayout(boolean horizontal, SparseArray<RectF> locations) {
        this.horizontal = horizontal;
        this.locations = locations;
        updateScreenSize();
    }

    /**
     * The id must be a key present at the last buildComponents; an unknown id gets null from the
     * map and the call throws NullPointerException.
     */
    public void setViewVisible(int id, boolean visible) {
        components.get(id).setVisible(visible);
    }

    /**
     * Called from the constructor and from setLayout, so that positions computed afterwards use
     * the sizes current at that moment.
     */
    private void updateScreenSize() {
        screenHeight = DeviceUtils.getScreenHeight(context);
        screenWidth = DeviceUtils.getScreenWidth(context);
        realWidth = DeviceUtils.getRealScreenWidth(context);
        realHeight = DeviceUtils.getRealScreenHeight(context);

        Logger.info("LiveComponentViewAdapter", "sw=" + realWidth + ",sh=" + realHeight);
    }

    /**
     * Rebuilds every component from scratch, and the map is cleared first so ids dropped from
     * locations leave no holder behind. SparseArray keeps its keys in ascending order, so views
     * reach the callback in id order, for example 1, 2, 4, 8, 16.
     */
    public void buildComponents(ViewCallback callback) {
        components.clear();
        for (int i = 0; i < locations.size(); i++) {
            int key = locations.keyAt(i);
            ComponentHolder holder = createComponent(key, locations.get(key));
            components.put(key, holder);
            callback.onView(holder.getView());
        }
    }

    /**
     * Ids 1, 2, 4, 8 and 16 each map to one component; any other id falls through the switch to an
     * empty placeholder View, so the map still gets an entry for it.
     */
    private ComponentHolder createComponent(int view, RectF location) {
        Logger.info("LiveComponentViewAdapter", "view : " + view + " , location : " + location);
        switch (view) {
            case 1:
                return new SimpleComponent(createInfoView(horizontal, location));

            case 2:
                // The rank view runs a loop, so hiding it also stops that loop and showing it
                // starts it again.
                return new ComponentHolder(createRankView(location)) {

                    @Override
                    public void setVisible(boolean visible) {
                        DonationRankView view = (DonationRankView) getView();
                        view.setLoopRunning(visible);
                        view.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                };

            case 8:
                return new SimpleComponent(createAudienceView(location));

            case 4:
                // The argument is not used here: visibility and content are derived again from the
                // goal switches in state through bindGoal.
                return new ComponentHolder(createGoalView(location)) {
                    @Override
                    public void setVisible(boolean visible) {
                        DonationGoalViewGroup group = (DonationGoalViewGroup) getView();
                        bindGoal(group);
                    }
                };

            case 16:
                return new SimpleComponent(createChatView(horizontal, location));
        }
        return new SimpleComponent(new View(context));
    }

    /**
     * Location values are used directly as pixel margins, not scaled by screen size. Landscape
     * pins the image to the top-right corner using top and right, and portrait pins it to the
     * bottom-left using left and bottom, so the other two values are ignored in each case.
     */
    public View createChatView(boolean horizontal, RectF location) {
        ImageView view = new ImageView(context);
        view.setFocusable(false);
        if (horizontal) {
            view.setImageResource(R.drawable.durec_live_tools_chat_landscape);
        } else {
            view.setImageResource(R.drawable.durec_live_tools_chat_portrait);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        if (horizontal) {
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.topMargin = (int) location.top;
            params.rightMargin = (int) location.right;
        } else {
            params.gravity = Gravity.LEFT | Gravity.BOTTOM;
            params.leftMargin = (int) location.left;
            params.bottomMargin = (int) location.bottom;

        }
        view.setLayoutParams(params);
        return view;
    }
    /**
     * The group shows when at least one goal is switched on. Slot 0 is the donation goal and slot
     * 1 the sub goal; an enabled slot gets fixed preview values and a disabled one gets nulls and
     * 0, so both slots are set on every call.
     */
    private void bindGoal(DonationGoalViewGroup group) {
        boolean donationGoalEnabled = state.isDonationGoalEnabled();

        boolean subGoalEnabled = state.isSubGoalEnabled();

        group.setVisibility((donationGoalEnabled) || (subGoalEnabled) ? View.VISIBLE : View.GONE);
        if (donationGoalEnabled)
            group.updateGoal(0, "$100", "$30", 30);
        else {
            group.updateGoal(0,null, null, 0);
        }
        if (subGoalEnabled)
            group.updateGoal(1, "100", "70", 70);
        else {
            group.updateGoal(1,null, null, 0);
        }
    }

    /**
     * The frame is 4 dp wider and taller than the group's own dimension resources. Location left
     * and top are fractions of the real size, then clamped so that the frame's right and bottom
     * edges stay within the screen size. Example: realWidth 1080, left 0.9, screenWidth 1080 and
     * frame width 300 give min(972, 780) = 780.
     */
    public View createGoalView(RectF location) {
        DonationGoalViewGroup group = new DonationGoalViewGroup(this.context);
        group.setBackgroundResource(R.drawable.live_tool_reward_info_drag_bg);
        group.setLayoutParams(new FrameLayout.LayoutParams(this.resources.getDimensionPixelOffset(R.dimen.donation_goal_progress_width), this.resources.getDimensionPixelOffset(R.dimen.donation_goal_group_height)));
        group.setTag(4);
        bindGoal(group);
        int rectWidth = DeviceUtils.dpToPx(this.context, 4.0f);
        int frameLayoutWidth = resources.getDimensionPixelOffset(R.dimen.donation_goal_progress_width) + rectWidth;
        int frameLayoutHeight = rectWidth + this.resources.getDimensionPixelOffset(R.dimen.donation_goal_group_height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frameLayoutWidth, frameLayoutHeight);
        int startX = Math.min((int) (this.realWidth * location.left), this.screenWidth - frameLayoutWidth);
        int startY = Math.min((int) (this.realHeight * location.top), this.screenHeight - frameLayoutHeight);
        params.leftMargin = startX;
        params.topMargin = startY;
        // Replaces the layout params set earlier, so only this frame size and these margins take
        // effect.
        group.setLayoutParams(params);

        group.setFocusable(true);

        return group;

    }
    /**
     * Measures the info view before placing it because the centred and right-anchored cases need
     * its width and height; the measured height is also stored per orientation in
     * LiveToolsPreferences. setScreenOrientation receives 2 in landscape and 1 otherwise.
     */
    @SuppressLint({"WrongConstant"})
    private View createInfoView(boolean isHorizontal, RectF location) {
        DonationInfoView view = new DonationInfoView(this.context);
        view.setTag(Integer.valueOf(1));
        view.bindDonation(createDonation("streamfan42", Float.valueOf(7777.0f)));
        view.setBackgroundResource(R.drawable.live_tool_reward_info_drag_bg);
        if (isHorizontal) {
            view.setScreenOrientation(2);
        } else {
            view.setScreenOrientation(1);
        }


        // AT_MOST: the view measures to its content but no larger than the real screen.
        view.measure(View.MeasureSpec.makeMeasureSpec(this.realWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(this.realHeight, View.MeasureSpec.AT_MOST));
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        LiveToolsPreferences.setInfoViewHeight(isHorizontal, height);
        int positionX = 0;
        int positionY = 0;
        // -1 marks an unset coordinate
        if (location.left != -1 && location.top != -1) {
            // Left and top both given: each is a fraction of the real size, so left 0.25 on a
            // 1080-wide screen puts x at 270.
            positionX = (int) (this.realWidth * location.left);
            positionY = (int) (this.realHeight * location.top);
        } else if (location.left == -1 && location.top == -1 && location.right == -1 && location.bottom == -1) {
            // All four unset means centred, for example x = (1080 - 200) / 2 = 440 for a view 200
            // wide.
            positionX = (this.realWidth - width) / 2;
            positionY = (this.realHeight - height) / 2;
        } else if (location.right != -1 && location.top != -1) {
            // Left unset but right and top given: right is a fraction of the real width measured
            // from the right edge, so width 1080, view width 200 and right 0.1 give x = 1080 - 200
            // - 108 = 772.
            positionX = (int) ((this.realWidth - width) - (location.right * this.realWidth));
            positionY = (int) (location.top * this.realHeight);
        } else {
            // Any other combination keeps the position at 0,0, the top-left corner.
            Logger.info("LiveComponentViewAdapter", "no default donation info location:" + location);
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = positionX;
        params.topMargin = positionY;
        view.setLayoutParams(params);

        boolean enableReminder = state.isReminderEnabled();
        Logger.info("LiveComponentViewAdapter","donation info visible:" + enableReminder);
        // 0 and 8 are the values of View.VISIBLE and View.GONE.
        view.setVisibility(enableReminder ? 0 : 8);
        view.setFocusable(true);
        return view;
    }

    /**
     * Placeholder donations fill the rank so the preview shows content. Its loop and visibility
     * follow state.isShowRankToUser, and a repaint timer runs only while the view is attached to a
     * window.
     */
    private View createRankView(RectF location) {
        DonationRankView view = new DonationRankView(this.context);
        view.setTopDonationAreaVisible(LiveToolsPreferences.isTopMaxDonation());
        view.setBackgroundResource(R.drawable.live_tool_reward_info_drag_bg);
        view.setTag(2);
        view.setVisibility(View.VISIBLE);
        DonationInfo d1 = createDonation("Alex Sample", 3925.0f);
        DonationInfo d2 = createDonation("Jordan", 977.8f);
        DonationInfo d3 = createDonation("Casey", 46.3f);
        view.showDonation(d1);
        view.showDonation(d2);
        view.showDonation(d3);
        int frameWidth = LiveToolsPreferences.getMaxSideComponentSize(this.context);
        int frameHeight = LiveToolsPreferences.getDonationComponentHeight(this.context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(frameWidth, frameHeight);
        // -1 marks an unset side, placed as createInfoView places it: centred when all are unset,
        // else anchored to the right edge when left is unset. Then clamped as the goal view is.
        boolean unset = location.left == -1 && location.top == -1 && location.right == -1 && location.bottom == -1;
        // Example: left unset, right 0.05, realWidth 1080 and a frame 400 wide give 1080 - 400 -
        // 54 = 626 before clamping.
        int startX = unset ? (this.realWidth - frameWidth) / 2 : location.left != -1 ? (int) (this.realWidth * location.left)
                : (int) (this.realWidth - frameWidth - location.right * this.realWidth);
        int startY = unset ? (this.realHeight - frameHeight) / 2 : (int) (this.realHeight * location.top);
        params.leftMargin = Math.min(startX, this.screenWidth - frameWidth);
        params.topMargin = Math.min(startY, this.screenHeight - frameHeight);
        view.setLayoutParams(params);
        // Ties the repaint timer to attachment, so repainting stops once the view leaves the
        // window.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {

            @Override
            public void onViewAttachedToWindow(View v) {
                Logger.info("LiveComponentViewAdapter", "attached:" + v);
                startRefresh(v);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                Logger.info("LiveComponentViewAdapter", "detached:" + v);
                stopRefresh();
            }
        });
        boolean enableDonation = state.isShowRankToUser();
        view.setLoopRunning(enableDonation);
        view.setVisibility(enableDonation ? View.VISIBLE : View.GONE);
        view.setFocusable(true);
        return view;
    }
    /**
     * Holds only the most recently started timer, which is the one stopRefresh cancels.
     */
    private Timer refreshTimer;
    // Redraws the view every 50 ms while it is attached
    private void startRefresh(final View v) {


        refreshTimer = new Timer();

        // The task runs on the Timer's own thread, so postInvalidate queues the redraw on the UI
        // thread; the first run has no delay.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (v != null) {
                    v.postInvalidate();
                }
            }
        }, 0, 50);

    }
    private void stopRefresh() {
        // Covers a detach with no timer ever started; after cancel the field still refers to the
        // cancelled timer.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }
    /**
     * Inflated without a parent, so its layout params are set here; the clamp uses the layout's
     * width and height dimension resources even though the params wrap content. The count 189 is
     * preview text, and the final visibility follows state.isLiveListingShown, overriding the
     * VISIBLE set earlier.
     */
    private View createAudienceView(RectF location) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.durec_live_info_location_layout, null);
        view.setTag(Integer.valueOf(8));
        TextView audienceText = view.findViewById(R.id.live_audience_text);
        audienceText.setText("189");
        view.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        int frameWidth = this.resources.getDimensionPixelOffset(R.dimen.durec_live_info_location_layout_width);
        int frameHeight = this.resources.getDimensionPixelOffset(R.dimen.durec_live_info_location_layout_height);
        int startX = Math.min((int) (this.realWidth * location.left), this.screenWidth - frameWidth);
        int startY = Math.min((int) (this.realHeight * location.top), this.screenHeight - frameHeight);
        params.leftMargin = startX;
        params.topMargin = startY;
        view.setLayoutParams(params);
        view.setFocusable(true);
        view.setVisibility(this.state.isLiveListingShown() ? View.VISIBLE : View.GONE);

        return view;
    }


    /**
     * Builds a preview donation with the given name and amount and type 0.
     */
    private DonationInfo createDonation(String name, Float amount) {

        DonationInfo info = new DonationInfo();
        info.setName(name);
        info.setAmount(amount);
        info.setType(0);
        return info;
    }


    /**
     * Receives each view built by buildComponents, once per location entry.
     */
    public interface ViewCallback {
        void onView(View view);
    }
}
