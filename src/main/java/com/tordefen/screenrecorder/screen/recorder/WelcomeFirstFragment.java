/*
 * onCreateView inflates the page and fills its three texts, then buildLayout creates the menu
 * views in code and places them from the screen size. buildLayout sets the container field,
 * computes the centre button's corner and lays the four sub-buttons evenly on an arc around its
 * middle, writing each corner into an OrbitButton record. layoutLabels then reads those records to
 * size and place a label beside each button, so it must run after buildLayout. Views are placed
 * with setX and setY, and labels are measured by hand, because none of them has been laid out yet.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.ui.FontTextView;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * First welcome page. It draws a static floating menu: a centre button at the right screen edge
 * and four sub-buttons on an arc, each with a label to its left. A tap anywhere forwards to
 * WelcomeActivity.nextPage.
 */
public class WelcomeFirstFragment extends BaseFragment {
    private FrameLayout container;
    private View recButton;
    private View liveButton;
    private View homeButton;
    private View toolsButton;

    public static WelcomeFirstFragment newInstance() {
        return new WelcomeFirstFragment();
    }

    @Override
    public String getPageName() {
        return "wgff";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.durec_layout_welcome_guide_first, container, false);
        bindTexts(root);
        buildLayout(root);
        return root;
    }

    private void bindTexts(View root) {
        TextView titleView = root.findViewById(R.id.durec_cn_title);
        TextView contentView = root.findViewById(R.id.durec_cn_content);
        TextView btnView = root.findViewById(R.id.durec_cn_small_button);
        titleView.setText(R.string.durec_recorder_noti_ready);
        contentView.setText(R.string.durec_recorder_noti_ready_sub);
        btnView.setText(R.string.durec_recorder_noti_start);
    }

    private void buildLayout(View root) {
        Resources res = getResources();
        container = root.findViewById(R.id.durec_welcome_view1);
        // A tap anywhere on the container advances only when the host is a WelcomeActivity;
        // otherwise it is ignored.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null && activity instanceof WelcomeActivity) {
                    ((WelcomeActivity) activity).nextPage();
                }
            }
        });
        // The outer frame and the icon inside it take their sizes from two different dimension
        // resources, and gravity centres the icon.
        int diameter = res.getDimensionPixelSize(R.dimen.durec_float_center_size);
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(diameter, diameter);
        FrameLayout centerCircleButton = new FrameLayout(root.getContext());
        centerCircleButton.setLayoutParams(lps);
        centerCircleButton.setBackgroundResource(R.drawable.durec_float_center_bg_selector);
        diameter = res.getDimensionPixelSize(R.dimen.durec_floating_window_center_view_size);
        lps = new FrameLayout.LayoutParams(diameter, diameter);
        lps.gravity = Gravity.CENTER;
        ImageView circleIcon = new ImageView(root.getContext());
        circleIcon.setLayoutParams(lps);
        circleIcon.setImageResource(R.drawable.durec_float_center_rec_selector);
        centerCircleButton.addView(circleIcon);

        // All four buttons get the same outer size from makeSubButton and differ only in icon and
        // inner margin.
        recButton = makeSubButton(root.getContext(), R.drawable.durec_float_rec_start_selector, R.dimen.durec_sub_action_button_content_margin);
        homeButton = makeSubButton(root.getContext(), R.drawable.durec_rec_noti_home_selector, R.dimen.durec_sub_action_button_content_margin);
        toolsButton = makeSubButton(root.getContext(), R.drawable.durec_float_tools_selector, R.dimen.durec_sub_action_button_content_toolbox_margin);
        liveButton = makeSubButton(root.getContext(), R.drawable.durec_float_live_selector, R.dimen.durec_sub_action_button_content_margin);

        // The add order sets the drawing order, so the labels that layoutLabels adds later draw
        // over these buttons.
        container.addView(centerCircleButton);
        container.addView(recButton);
        container.addView(homeButton);
        container.addView(toolsButton);
        container.addView(liveButton);
        // This is the centre button's top-left corner, not its middle.
        PointF centerPoint = computeCenterPoint(root.getContext(), centerCircleButton);

        List<OrbitButton> subButtons = new ArrayList<OrbitButton>();
        // Each record copies its view's layout size now; x and y stay zero until layoutOnArc fills
        // them.
        subButtons.add(new OrbitButton(recButton, 0, 0));
        subButtons.add(new OrbitButton(homeButton, 0, 0));
        subButtons.add(new OrbitButton(toolsButton, 0, 0));
        subButtons.add(new OrbitButton(liveButton, 0, 0));
        int[] angles = WindowUtils.getSubButtonAngles(2);
        int radius = WindowUtils.getSubButtonSpacing(res, subButtons.size());
        // The arc is centred on the middle of the centre button. On a 1080 by 1920 screen with a
        // 150 px button, the corner (930, 960) gives an arc centre of (1005, 1035).
        layoutOnArc(centerPoint.x + centerCircleButton.getLayoutParams().width / 2f,
                centerPoint.y + centerCircleButton.getLayoutParams().height / 2f, subButtons, angles[0],
                angles[1], radius);

        // setX and setY place each view by its left and top edge inside the container, using the
        // corners just computed.
        centerCircleButton.setX(centerPoint.x);
        centerCircleButton.setY(centerPoint.y);
        recButton.setX(subButtons.get(0).x);
        recButton.setY(subButtons.get(0).y);
        homeButton.setX(subButtons.get(1).x);
        homeButton.setY(subButtons.get(1).y);
        toolsButton.setX(subButtons.get(2).x);
        toolsButton.setY(subButtons.get(2).y);
        liveButton.setX(subButtons.get(3).x);
        liveButton.setY(subButtons.get(3).y);

        layoutLabels(root.getContext(), subButtons);
    }

    /**
     * Puts the centre button flush with the right screen edge and its top edge at half the screen
     * height, so its middle sits half a button below the vertical centre.
     */
    private PointF computeCenterPoint(Context context, View centerView) {
        int screenWidth = DeviceUtils.getScreenWidth(context);
        int screenHeight = DeviceUtils.getScreenHeight(context);

        float x = screenWidth - centerView.getLayoutParams().width;
        float y = screenHeight * 0.5f;

        return new PointF(x, y);
    }

    /**
     * The local container here is the new button frame, not the field of the same name. The icon
     * fills the frame, less the innerResId margin on all four sides.
     */
    private View makeSubButton(Context context, int resId, int innerResId) {
        Resources res = getResources();
        int diameter = res.getDimensionPixelSize(R.dimen.durec_sub_action_button_size);
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(diameter, diameter);
        FrameLayout container = new FrameLayout(context);
        container.setLayoutParams(lps);
        container.setBackgroundResource(R.drawable.durec_float_sub_button_bg_selector);

        lps = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        int padding = res.getDimensionPixelSize(innerResId);
        lps.setMargins(padding, padding, padding, padding);
        ImageView imageView = new ImageView(context);
        imageView.setLayoutParams(lps);
        imageView.setImageResource(resId);
        container.addView(imageView);

        return container;
    }

    /**
     * Builds a white 16 sp label that is capped at the caller's width. With two lines, an end
     * ellipsis and right gravity, long text wraps or is cut while its right end stays next to the
     * button.
     */
    private View makeLabel(Context context, int widthLimit, int resId) {
        FrameLayout.LayoutParams lps = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        TextView textView = new FontTextView(context);
        textView.setTextSize(16f);
        textView.setTextColor(context.getResources().getColor(R.color.durec_white));
        textView.setLayoutParams(lps);
        textView.setMaxWidth(widthLimit);
        textView.setText(resId);
        textView.setMaxLines(2);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.RIGHT);

        return textView;
    }

    /**
     * Each label's width limit is a button's left x, which is the room between the screen's left
     * edge and that button.
     */
    private void layoutLabels(Context context, List<OrbitButton> buttons) {
        int recNamePlanWidth = (int) buttons.get(0).x;
        int homeButtonPlanWidth = (int) buttons.get(1).x;
        int liveButtonPlanWidth = (int) buttons.get(3).x;
        View recName = makeLabel(context, recNamePlanWidth, R.string.durec_recorder_noti_start);
        View homeButtonName = makeLabel(context, homeButtonPlanWidth, R.string.durec_guide_videos);
        View toolsButtonName = makeLabel(context, homeButtonPlanWidth, R.string.durec_record_toolbox);
        View liveButtonName = makeLabel(context, liveButtonPlanWidth, R.string.durec_start_live);
        container.addView(recName);
        container.addView(homeButtonName);
        container.addView(toolsButtonName);
        container.addView(liveButtonName);

        int screenWidth = DeviceUtils.getScreenWidth(context);
        // The gaps between a label and its button are fractions of the screen width, roughly 20
        // and 40 px on a 1080 px wide screen.
        int spacing1 = (int) (screenWidth * 0.018518519f);
        int[] recNameSize = measureView(recName);
        float point1X = buttons.get(0).x;
        float point1Y = buttons.get(0).y;
        // The label's left edge is the button's left edge less the label width and the gap,
        // clamped to 10 px from the screen edge.
        float x1 = point1X - recNameSize[0] - spacing1;
        if (x1 < 10) {
            x1 = 10;
        }
        // This label is centred on the button's top edge; the next two add half a button height so
        // they centre on the button's middle.
        float y1 = point1Y - (recNameSize[1] / 2f);
        // The width is reset to the room actually left before the gap. With the button at x 700
        // and a 20 px gap, a 300 px label stays at x 380 and 300 px wide, while a 700 px label is
        // clamped to x 10 and narrowed to 670 px.
        setViewWidth(recName, (int) (point1X - x1 - spacing1));
        recName.setX(x1);
        recName.setY(y1);

        int spacing2 = (int) (screenWidth * 0.037037037f);
        int[] homeButtonNameSize = measureView(homeButtonName);
        float point2X = buttons.get(1).x;
        // Using homeButton's height here and for the tools label gives the same result as any
        // sub-button's height, since makeSubButton gives all four the same size.
        float point2Y = buttons.get(1).y + homeButton.getLayoutParams().height / 2;
        float x2 = point2X - homeButtonNameSize[0] - spacing2;
        if (x2 < 10) {
            x2 = 10;
        }
        float y2 = point2Y - (homeButtonNameSize[1] / 2f);
        setViewWidth(homeButtonName, (int) (point2X - x2 - spacing2));
        homeButtonName.setX(x2);
        homeButtonName.setY(y2);

        int[] toolsButtonNameSize = measureView(toolsButtonName);
        float point3X = buttons.get(2).x;
        float point3Y = buttons.get(2).y + homeButton.getLayoutParams().height / 2;
        float x3 = point3X - toolsButtonNameSize[0] - spacing2;
        if (x3 < 10) {
            x3 = 10;
        }
        float y3 = point3Y - (toolsButtonNameSize[1] / 2f);
        setViewWidth(toolsButtonName, (int) (point3X - x3 - spacing2));
        toolsButtonName.setX(x3);
        toolsButtonName.setY(y3);

        int[] liveButtonNameSize = measureView(liveButtonName);
        float point4X = buttons.get(3).x;
        float point4Y = buttons.get(3).y;
        float x4 = point4X - liveButtonNameSize[0] - spacing1;
        if (x4 < 10) {
            x4 = 10;
        }
        // The live label goes below its button: its top edge lands half a label height below the
        // button's middle.
        float y4 = point4Y + liveButton.getLayoutParams().height / 2f + liveButtonNameSize[1] / 2f;
        setViewWidth(liveButtonName, (int) (point4X - x4 - spacing1));
        liveButtonName.setX(x4);
        liveButtonName.setY(y4);

    }

    /**
     * UNSPECIFIED on both axes asks the view for its preferred size. This works before layout,
     * when getWidth and getHeight would still return zero.
     */
    private int[] measureView(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int h = view.getMeasuredHeight();
        return new int[] { view.getMeasuredWidth(), h };
    }

    private void setViewWidth(View view, int width) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        lp.width = width;
        lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        view.setLayoutParams(lp);
    }

    /**
     * Spaces the positions by equal distance along the arc path rather than computing them from
     * angles. Android arcs start at 0 degrees on the right of the circle, and a positive sweep
     * runs clockwise on screen. An empty list leaves slot at zero, but then the loop never runs,
     * and a single view sits at the arc start.
     */
    private List<OrbitButton> layoutOnArc(float centerX, float centerY, List<OrbitButton> views, int angleFrom,
                                          int angleTo, int radius) {
        RectF bounds = new RectF(centerX - radius, centerY - radius, radius + centerX, radius + centerY);
        Path dst = new Path();
        dst.addArc(bounds, angleFrom, angleTo - angleFrom);
        PathMeasure measure = new PathMeasure(dst, false);

        // On a full circle the first and last positions coincide, so the path is split into
        // views.size() spans; on a partial arc it is split into views.size() - 1 spans.
        int slot = Math.abs(angleTo - angleFrom) < 360 && views.size() > 1 ? views.size() - 1 : views.size();
        for (int i = 0; i < views.size(); i++) {
            float[] coordinate = new float[] { 0, 0 };
            // With four views on a partial arc, slot is 3, so the points sit at 0, 1/3, 2/3 and
            // all of the path length: the first at the arc start and the last at its end.
            measure.getPosTan(i * measure.getLength() / slot, coordinate, null);
            // The point is truncated to whole pixels, then half the button size is subtracted to
            // turn the middle into a top-left corner; the records passed in are changed in place.
            views.get(i).x = (int) coordinate[0] - views.get(i).width / 2;
            views.get(i).y = (int) coordinate[1] - views.get(i).height / 2;
        }
        return views;
    }

    private class OrbitButton {
        float x;
        float y;
        int width;
        int height;
        View view;

        public OrbitButton(View view, float x, float y) {
            super();
            this.view = view;
            this.x = x;
            this.y = y;
            // These are the fixed pixel sizes that makeSubButton sets; a view with MATCH_PARENT or
            // WRAP_CONTENT params would give those negative constants instead.
            width = view.getLayoutParams().width;
            height = view.getLayoutParams().height;
        }

    }
}
