/*
 * Shows live-stream chat in a floating window that takes no touches until its history list is
 * taller than the window. Each incoming PollItem goes to two lists: a live list of at most five
 * items, each fading out seven seconds after it is bound, and a history list with no limit.
 * setVisible swaps which RecyclerView is shown. true reveals the history with a grow animation and
 * lets the window take touches once the content overflows; false returns to the fading live list
 * and blocks touches again. The portrait flag decides the window position, the layout direction
 * and where the empty-history prompt sits.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.floating;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DefaultItemAnimator;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.LiveManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.common.analytics.poll.PollItem;
import com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.chat.CenteredImageSpan;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.LiveToolsPreferences;
import com.tordefen.screenrecorder.screen.recorder.ui.FloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class CommentBoxFloatingWindow extends FloatingWindow {
    /**
     * Recent comments shown while the history is hidden; addToCommentList keeps this at five
     * entries at most.
     */
    private List<PollItem> commentList;
    /**
     * Every comment received since construction, in arrival order. It is never trimmed, and it
     * backs both the history view and the empty-prompt check.
     */
    private List<PollItem> historicalList;

    private LiveCommentAdapter commentAdapter;
    private HistoricalCommentAdapter historicalAdapter;
    private RecyclerView commentRecyclerView;
    private RecyclerView historicalRecyclerView;
    private LinearLayoutManager historicalLayoutManager;
    private LinearLayoutManager commentLayoutManager;

    /**
     * Height of the separate history panel window; updatePosition offsets this window by it,
     * upward in portrait and downward in landscape.
     */
    private int historicalPanelHeight;
    private int commentWindowX;
    private int commentWindowY;
    private int statusBarHeight;
    private TextView firstPromptView;
    private boolean portrait;
    private boolean visible = false;
    /**
     * True while the history list is scrolled to its last item. Only then do new history entries
     * pull the list to the bottom, so reading older entries is not interrupted.
     */
    private boolean autoScroll = true;
    private ObjectAnimator slideAnimator;

    /**
     * Latches true once the history's attached children outgrow the window height, and is never
     * reset afterwards.
     */
    private boolean contentOverflowed = false;

    /**
     * Recomputes autoScroll on each scroll state change: true only if the last adapter position is
     * the last visible one and at least one child is attached. Example: with 20 items and position
     * 19 visible it gives true; scrolling up until 15 is the last visible gives false.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            int totalItemCount = recyclerView.getAdapter().getItemCount();
            int visibleItemCount = layoutManager.getChildCount();
            if (lastVisibleItem == totalItemCount - 1 && visibleItemCount > 0) {
                autoScroll = true;
            } else {
                autoScroll = false;

            }
        }
    };

    public CommentBoxFloatingWindow(Context context) {
        super(context);

        setWidth(this.context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_box_width));
        setHeight(this.context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_box_height));
        portrait = DeviceUtils.getScreenWidth(this.context) < DeviceUtils.getScreenHeight(this.context);

        // Order matters here. createView builds the layout managers that updateLayoutDirection
        // changes, updatePosition needs the size and dimensions read above, and the window starts
        // unfocusable and passing touches through.
        initDimensions();
        initLists();
        setContentView(createView());
        updateLayoutDirection();

        updatePosition();
        setNotTouchable();
    }

    private void initDimensions() {
        commentWindowY = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_window_y);
        statusBarHeight = DeviceUtils.getStatusBarHeight(context);
        historicalPanelHeight = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_historical_comment_panel_height);
        commentWindowX = context.getResources().getDimensionPixelOffset(R.dimen.durec_live_comment_window_x);
    }

    /**
     * Portrait pins the window to the left inset and lifts it above the panel band. For example,
     * screen height 1920, window height 600, y inset 40 and panel 120 give Y = 1920 - 600 - 40 -
     * 120 = 1160. Landscape pins it to the right inset, just below the status bar plus the panel
     * height.
     */
    private void updatePosition() {
        if (portrait) {
            setX(commentWindowX);
            setY(DeviceUtils.getScreenHeight(context) - getHeight() - commentWindowY - historicalPanelHeight);
        } else {
            setX(DeviceUtils.getScreenWidth(context) - getWidth() - commentWindowX);
            setY(statusBarHeight + historicalPanelHeight);
        }


    }

    private View createView() {
        RelativeLayout contentView = (RelativeLayout) LayoutInflater.from(context).inflate(
                R.layout.durec_live_comment_box_floating_window, null);

        commentRecyclerView = contentView.findViewById(R.id.live_display_comment_recycler_view);

        // The live list cannot be scrolled by the user, because canScrollVertically returns false,
        // and it stacks from the end. scrollCommentsToBottom moves it in code instead, and a null
        // item animator makes the inserts and removals at the five-item cap snap.
        commentLayoutManager = createCommentLayoutManager(context);
        commentRecyclerView.setLayoutManager(commentLayoutManager);
        commentLayoutManager.setStackFromEnd(true);
        commentRecyclerView.setItemAnimator(null);

        commentAdapter = new LiveCommentAdapter();
        commentRecyclerView.setAdapter(commentAdapter);

        historicalRecyclerView = contentView.findViewById(R.id.live_historical_comment_recycler_view);
        historicalLayoutManager = new LinearLayoutManager(context);
        historicalLayoutManager.setStackFromEnd(true);
        historicalRecyclerView.setLayoutManager(historicalLayoutManager);
        // Each finished insert animation rechecks overflow, so touches are enabled as soon as the
        // visible history grows past the window height.
        historicalRecyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public void onAddFinished(RecyclerView.ViewHolder holder) {
                if (visible && hasBlockingFlags() && checkContentOverflow()) {
                    clearBlockingFlags();
                }
            }
        });

        historicalAdapter = new HistoricalCommentAdapter();
        historicalRecyclerView.setAdapter(historicalAdapter);

        historicalRecyclerView.addOnScrollListener(scrollListener);
        firstPromptView = contentView.findViewById(R.id.live_comment_first_prompt);
        return contentView;
    }

    private LinearLayoutManager createCommentLayoutManager(Context context) {
        LinearLayoutManager ret = new LinearLayoutManager(context) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        return ret;
    }

    /**
     * Shown only while no comment has arrived yet. It is aligned to the bottom in portrait and to
     * the top in landscape.
     */
    private void showFirstPrompt() {
        if (historicalList.size() <= 0) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) firstPromptView.getLayoutParams();
            if (portrait) {
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            }
            firstPromptView.setLayoutParams(params);
            firstPromptView.setVisibility(View.VISIBLE);
        }
    }

    private void hideFirstPrompt() {
        if (firstPromptView.getVisibility() == View.VISIBLE) {
            firstPromptView.setVisibility(View.GONE);
        }
    }

    private void initLists() {
        commentList = new ArrayList<PollItem>();
        historicalList = new ArrayList<PollItem>();
    }

    /**
     * The window neither takes focus nor receives touches, so input goes to whatever is beneath
     * it; refresh is called so the changed flags reach the window.
     */
    private void setNotTouchable() {
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        refresh();
    }


    /**
     * True if any one of the three flags is set; clearBlockingFlags uses this to skip a refresh
     * when there is nothing to clear.
     */
    private boolean hasBlockingFlags() {
        return (layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0
                || (layoutParams.flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0
                || (layoutParams.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL) != 0;
    }

    private void clearBlockingFlags() {
        if (hasBlockingFlags()) {
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
            layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
            refresh();
        }
    }

    @Override
    protected String getReportName() {
        return "LiveCommentBoxFloatingWindow";
    }

    /**
     * Scrolls so the last position is shown; an empty list falls back to position 0.
     */
    private void scrollCommentsToBottom() {
        int firstVisibleIndex = commentList.size() > 0 ? commentList.size() - 1 : 0;
        commentLayoutManager.scrollToPositionWithOffset(firstVisibleIndex, 0);
    }

    private void scrollHistoricalToBottom() {
        int firstVisibleIndex = historicalList.size() > 0 ? historicalList.size() - 1 : 0;
        historicalLayoutManager.scrollToPositionWithOffset(firstVisibleIndex, 0);
    }

    /**
     * Caps the live list at five. With five items, the oldest at index 0 is removed and announced
     * before the new one is appended at index 4, so each notify matches the adapter count at that
     * moment.
     */
    private void addToCommentList(PollItem comment) {
        if (commentList.size() >= 5) {
            commentList.remove(0);
            commentAdapter.notifyItemRemoved(0);
        }
        commentList.add(comment);
        commentAdapter.notifyItemInserted(commentList.size() - 1);
        scrollCommentsToBottom();
    }

    /**
     * The history grows without limit and only follows new items while autoScroll is on.
     */
    private void addToHistoricalList(PollItem comment) {
        historicalList.add(comment);
        historicalAdapter.notifyItemInserted(historicalList.size() - 1);
        if (autoScroll) {
            scrollHistoricalToBottom();
        }
    }

    /**
     * Every comment goes to both lists, and any comment hides the empty prompt.
     */
    public void addComment(PollItem comment) {
        addToCommentList(comment);
        addToHistoricalList(comment);
        hideFirstPrompt();
    }

    /**
     * Null or empty input is ignored; otherwise the items are added one by one in list order.
     */
    public void addComments(List<PollItem> comments) {
        if (comments == null || comments.size() == 0) {
            return;
        }
        for (int i = 0; i < comments.size(); i++) {
            addComment(comments.get(i));
        }
    }

    /**
     * Landscape reverses the layout of both lists and portrait keeps the normal order; this is
     * called from the constructor and from setPortrait.
     */
    private void updateLayoutDirection() {
        if (portrait) {
            commentLayoutManager.setReverseLayout(false);
            historicalLayoutManager.setReverseLayout(false);
        } else {
            commentLayoutManager.setReverseLayout(true);
            historicalLayoutManager.setReverseLayout(true);

        }
    }

    /**
     * true shows the history in place of the live list, jumps to its newest entry and turns
     * auto-follow back on before the grow animation. false returns to the live list at its bottom
     * and blocks touches again.
     */
    public void setVisible(boolean v) {
        visible = v;
        hideFirstPrompt();
        if (visible) {
            historicalRecyclerView.setVisibility(View.VISIBLE);
            commentRecyclerView.setVisibility(View.INVISIBLE);
            scrollHistoricalToBottom();
            autoScroll = true;
            // The animator is built once and reused. It scales the history from zero to full
            // height over 500 ms with the pivot at the left edge.
            if (slideAnimator == null) {
                slideAnimator = ObjectAnimator.ofFloat(historicalRecyclerView, "scaleY",
                        new float[]{0, 1});
                slideAnimator.setDuration(500);
                historicalRecyclerView.setPivotX(0);
            }
            // Portrait grows upward from the bottom edge, and landscape grows downward from the
            // top.
            if (portrait) {
                historicalRecyclerView.setPivotY(historicalRecyclerView.getMeasuredHeight());
            } else {
                historicalRecyclerView.setPivotY(0);
            }
            slideAnimator.start();
            slideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // When the grow finishes, touches are enabled if the history already overflows
                    // the window.
                    if (visible && hasBlockingFlags() && checkContentOverflow()) {
                        clearBlockingFlags();
                    }
                }
            });
            // Only when LiveManager is ready does this call setChatEnabled(false) and try the
            // empty prompt, which appears only if the history is still empty.
            if (LiveManager.isReady()) {
                LiveManager.setChatEnabled(false);
                showFirstPrompt();
            }
        } else {
            scrollCommentsToBottom();
            commentRecyclerView.setVisibility(View.VISIBLE);
            historicalRecyclerView.setVisibility(View.INVISIBLE);
            setNotTouchable();
        }
    }

    /**
     * Sums the measured heights of the attached history children only, not of every item, and
     * compares that sum with the window height. Example: a 600 px window with three 250 px
     * children sums to 750, so the flag latches true and later calls return true without
     * measuring.
     */
    private boolean checkContentOverflow() {
        if (!contentOverflowed) {
            int totalHeight = 0;
            if (historicalRecyclerView != null) {
                for (int i = 0; i < historicalLayoutManager.getChildCount(); i++) {
                    View child = historicalLayoutManager.getChildAt(i);
                    if (child != null) {
                        totalHeight += child.getMeasuredHeight();
                    }
                }
            }
            if (totalHeight > getHeight()) {
                contentOverflowed = true;
            }
        }
        return contentOverflowed;
    }

    /**
     * Binds historicalList by position; the text is set as spannable, keeping the icon and color
     * spans from buildCommentText.
     */
    class HistoricalCommentAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((HistoricalCommentViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return createHolder(parent, position);
        }

        public HistoricalCommentViewHolder createHolder(ViewGroup parent, int position) {
            View convertView = LayoutInflater.from(context).inflate(
                    R.layout.durec_live_comment_box_recycler_view_item, parent, false);
            return new HistoricalCommentViewHolder(convertView);
        }

        public void bindHolder(HistoricalCommentViewHolder listHolder, int position) {
            listHolder.text.setText(buildCommentText(historicalList.get(position)), TextView.BufferType.SPANNABLE);
        }


        @Override
        public int getItemCount() {
            return historicalList.size();
        }

        class HistoricalCommentViewHolder extends RecyclerView.ViewHolder {
            TextView text;

            public HistoricalCommentViewHolder(View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.live_recycler_item);
            }
        }

    }

    /**
     * Binds the capped commentList; each bind restarts the holder's fade, so a rebound view
     * becomes opaque again.
     */
    class LiveCommentAdapter extends RecyclerView.Adapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((LiveCommentViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int position) {
            return createHolder(parent, position);
        }

        public LiveCommentViewHolder createHolder(ViewGroup parent, int position) {
            View convertView = LayoutInflater.from(context).inflate(
                    R.layout.durec_live_comment_box_recycler_view_item, parent, false);
            return new LiveCommentViewHolder(convertView);
        }

        public void bindHolder(LiveCommentViewHolder listHolder, int position) {
            listHolder.text.setText(buildCommentText(commentList.get(position)));
            listHolder.startFade();

        }


        @Override
        public int getItemCount() {
            return commentList.size();
        }

        class LiveCommentViewHolder extends RecyclerView.ViewHolder {
            TextView text;
            ValueAnimator fadeAnimator;

            public LiveCommentViewHolder(View itemView) {
                super(itemView);
                text = itemView.findViewById(R.id.live_recycler_item);
                // Stays opaque for 6 seconds, then fades out during the last second
                fadeAnimator = ValueAnimator.ofInt(0, 700).setDuration(7000);
                fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Alpha stays 1 up to t = 600 and drops linearly to 0 at t = 700. For
                        // example, t = 650 (6.5 s) gives 1 - 50/100 = 0.5.
                        int t = (Integer) animation.getAnimatedValue();
                        if (t > 600) {
                            text.setAlpha(1F - (t - 600) / 100F);
                        }
                    }
                });
            }

            /**
             * Alpha is reset before the restart because a recycled holder may still be faded from
             * its previous item.
             */
            void startFade() {
                if (fadeAnimator != null) {
                    text.setAlpha(1F);
                    fadeAnimator.start();
                }
            }
        }
    }


    /**
     * Builds "name : message", taking the name from the item's id and the message from its title,
     * with the name in the user-name color. When the item's url equals the stored user id, an
     * image span covering the first four characters of an "icon " prefix leads the text. A null
     * item yields an empty builder.
     */
    private SpannableStringBuilder buildCommentText(PollItem actualComment) {
        SpannableStringBuilder ret = new SpannableStringBuilder();
        if (actualComment != null) {
            String commentUserName = actualComment.id;
            String commentMessage = actualComment.title;
            if (isCurrentUser(actualComment.url)) {
                ret.append("icon ");
                ret.setSpan(new CenteredImageSpan(DuRecorderApplication.getAppContext(),
                                R.drawable.durec_robot_message_icon, 1),
                        0, "icon ".length() - 1, 1);
            }
            SpannableString userNameSpan = new SpannableString(commentUserName);
            userNameSpan.setSpan(new ForegroundColorSpan(
                            context.getResources().getColor(R.color.durec_live_comment_user_name_color)),
                    0, userNameSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ret.append(userNameSpan).append(" : ").append(commentMessage);
        }
        return ret;
    }

    /**
     * TextUtils.equals treats two nulls as equal and a single null as different.
     */
    private boolean isCurrentUser(String userId) {
        return TextUtils.equals(userId, LiveToolsPreferences.getUserId());
    }

    /**
     * Reapplies layout direction and position for the new orientation, then refreshes the window.
     */
    public void setPortrait(boolean portrait) {
        this.portrait = portrait;
        updateLayoutDirection();
        updatePosition();
        refresh();
    }

    @Override
    public void show() {
        super.show();
    }
}
