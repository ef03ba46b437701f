package com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.WindowUtils;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.animation.DefaultMenuAnimator;
import com.tordefen.screenrecorder.screen.recorder.main.recorder.floatingwindow.menu.animation.MenuAnimator;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * 可以灵活定制子菜单位置的悬浮菜单窗口
 * <p/>
 * 位置计算规则：以用户指定点为圆心画一段圆弧，圆周为子菜单中线所在的轨迹。
 * 用户添加的子菜单按顺序排列在轨迹上。
 */
public class FloatingActionMenu extends FrameLayout {
    /**
     * When set before construction, the menu window gets an opaque blue background that shows its
     * bounds.
     */
    public static boolean debug;

    private ViewBounds anchor; // 真实要显示菜单的 view
    private List<SubActionItem> items;
    private MenuStateListener stateListener;
    private final MenuAnimator animator;

    private final Backdrop backdrop;
    private final WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams; // 根容器

    private int startAngle;
    private int endAngle;
    private int radius;

    private MenuState state = MenuState.CLOSED;
    private Point center;  // 位置中心点

    /**
     * Every item needs a nonzero width and height, or a RuntimeException is thrown. The items list
     * is kept by reference. A null animator falls back to DefaultMenuAnimator.
     */
    public FloatingActionMenu(Context context, ViewBounds anchor, int startAngle, int endAngle, int radius,
                              List<SubActionItem> items, MenuAnimator animator, MenuStateListener listener) {
        super(context);

        this.anchor = anchor;
        this.startAngle = startAngle;
        this.endAngle = endAngle;
        this.radius = radius;
        this.items = items;
        this.stateListener = listener;
        for (SubActionItem item : items) {
            if (item.width == 0 || item.height == 0) {
                throw new RuntimeException("Sub action views cannot be added without definite width and height.");
            }
        }
        if (animator == null) {
            animator = new DefaultMenuAnimator();
        }
        this.animator = animator;
        // During animated open and close, state changes arrive only through these animator
        // callbacks.
        this.animator.setListener(new MenuStateListener() {
            @Override
            public void onOpened() {
                setStateOpened();
            }

            @Override
            public void onOpening() {
                setStateOpening();
            }

            @Override
            public void onClosed() {
                setStateClosed();
            }

            @Override
            public void onClosing() {
                setStateClosing();
            }
        });
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        layoutParams = getDefaultSystemWindowParams();
        backdrop = new Backdrop(context);

        if (debug) {
            setBackgroundColor(0xFF0000FF);
        }
    }

    private MenuState getState() {
        return state;
    }

    /**
     * 展开子菜单
     *
     * @param animation      是否需要动画
     * @param displayBackdrop 是否显示背后暗淡效果
     */
    public void open(boolean animation, boolean displayBackdrop) {
        // Ignored when already open. An animated open is also ignored mid-animation; a
        // non-animated one goes ahead and jumps straight to OPENED.
        if (isOpened() || animation && (isOpening() || isClosing())) {
            return;
        }

        // Must come first: it recomputes the center and item positions and sizes the window, and
        // the layout below reads those.
        prepareToOpen();
        setVisibility(View.VISIBLE);

        if (displayBackdrop) {
            backdrop.fadeIn();
        }

        if (animation) {
            layoutItemsAtCenter(); // 调整子菜单的初始位置（圆心），然后通知动画播放完成时布局到设定位置
            animator.open(center, items);
        } else {
            layoutItemsAtPositions();
            setStateOpened();
        }
    }

    // 布局子菜单
    private void layoutItemsAtCenter() {
        // Stacks every item at the menu center, converted to window-local margins. e.g. center x
        // 500, window x 380 and width 80 give a left margin of 80.
        removeAllViews();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        for (int i = 0; i < items.size(); ++i) {
            LayoutParams layoutParams = new LayoutParams(items.get(i).width, items.get(i).height, Gravity.LEFT | Gravity.TOP);
            layoutParams.setMargins(center.x - params.x - items.get(i).width / 2,
                    center.y - params.y - items.get(i).height / 2,
                    0, 0);
            addChildView(items.get(i).view, layoutParams);
        }
    }

    private void layoutItemsAtPositions() {
        removeAllViews();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        for (int i = 0; i < items.size(); ++i) {
            LayoutParams layoutParams = new LayoutParams(items.get(i).width, items.get(i).height, Gravity.LEFT | Gravity.TOP);
            // Item x and y are screen coordinates; subtracting the window origin makes them local
            // to this container.
            layoutParams.setMargins(items.get(i).x - params.x, items.get(i).y - params.y, 0, 0);
            items.get(i).view.setLayoutParams(layoutParams);
            addChildView(items.get(i).view, layoutParams);
        }
    }

    /**
     * 收起子菜单
     *
     * @param animation 是否需要动画
     */
    public void close(boolean animation) {
        // An animated close is ignored mid-animation. A non-animated close forces CLOSED and hides
        // the backdrop at once.
        if (isClosed()) {
            return;
        }

        if (animation) {
            if (isOpening() || isClosing()) {
                return;
            }
            animator.close(center, items);
            backdrop.fadeOut(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the state may change during the 300 ms fade.
                    if (isClosed()) {
                        backdrop.setVisibility(GONE);
                    }
                }
            });
        } else {
            setStateClosed();
            backdrop.setVisibility(GONE);
        }
    }

    /**
     * 更新该菜单的显示位置
     */
    public void updatePosition() {
        // Moves the window origin to the anchor center. The menu must already be in a window;
        // otherwise this only logs.
        Point point = anchor.getCenter();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
        if (params == null) {
            Logger.error("FloatingActionMenu", "You need call init() before this");
            return;
        }

        params.x = point.x;
        params.y = point.y;
        try {
            windowManager.updateViewLayout(this, params);
        } catch (Exception e) {
            Logger.info("FloatingActionMenu", "update view position failed: " + e.getMessage());
        }
    }

    /**
     * 设置子菜单显示的撑开半径
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    /**
     * 获取撑开半径
     */
    public int getRadius() {
        return radius;
    }

    /**
     * 设置排列子菜单的起始角度
     */
    public void setStartAngle(int startAngle) {
        this.startAngle = startAngle;
    }

    /**
     * 设置排列子菜单的结束角度
     */
    public void setEndAngle(int endAngle) {
        this.endAngle = endAngle;
    }

    /**
     * 增加子菜单
     */
    public void addItem(int index, SubActionItem item) {
        // An item already in the list is not added again.
        if (!items.contains(item)) {
            items.add(index, item);
        }
    }

    /**
     * 删除指定子菜单
     */
    public void removeItem(SubActionItem item) {
        items.remove(item);
        removeView(item.view);
    }

    /**
     * 显示菜单，需要指定一个位置
     */
    public void show(int x, int y) {
        // Adds the hidden backdrop first, then this window as GONE at the given origin. Failures,
        // such as adding twice without removeFromWindow, are only logged.
        backdrop.addToWindow();
        setVisibility(View.GONE);
        layoutParams.x = x;
        layoutParams.y = y;
        try {
            windowManager.addView(this, layoutParams);
        } catch (Exception e) {
            Logger.warn("FloatingActionMenu", "init failed:" + e.getMessage());
            Logger.warn("FloatingActionMenu", "every init need release");
        }
    }

    public void removeFromWindow() {
        try {
            // If removing the menu throws, the backdrop stays in its window.
            windowManager.removeView(this);
            backdrop.removeFromWindow();
        } catch (Exception e) {
            Logger.warn("FloatingActionMenu", "release the window failed:" + e.getMessage());
        }
    }

    private void prepareToOpen() {
        center = anchor.getCenter(); // 每次更新悬浮菜单时，都需要重新计算其中心点
        // 根据展开半径和角度计算各个子菜单的位置
        if (items.size() > 0) {
            layoutItemsOnArc(); // 按照角度位置
        } else {
            layoutItemsAroundCenter(); // 子菜单个数为0 时，四方环绕布局
        }
        addToWindow();
    }

    /**
     * Detaches the child from this container first so that it can be re-added with new params.
     */
    private void addChildView(View childView, ViewGroup.LayoutParams layoutParams) {
        try {
            removeView(childView);
        } catch (Exception e) {
            // ignored
        }
        addView(childView, layoutParams);
    }

    /**
     * Re-sizes the window on every open; the first call adds it, later calls update it. Errors are
     * swallowed.
     */
    private void addToWindow() {
        WindowManager.LayoutParams params = computeWindowBounds();
        if (this.getParent() == null) { // 该悬浮菜单未添加到 window 上时，需要添加进去
            try {
                windowManager.addView(this, params);
            } catch (Exception e) {
                // ignored
            }
        } else {
            try {
                windowManager.updateViewLayout(this, params);
            } catch (Exception e) {
                // ignored
            }
            Logger.warn("FloatingActionMenu", "悬浮菜单已经添加到 Window 上");
        }
    }

    private void hideView() {
        try {
            setVisibility(View.GONE);
        } catch (Exception e) {
            Logger.warn("FloatingActionMenu", "update view layout failed：" + e.getMessage());
        }
    }

    /**
     * Toggles only the items; the container's own enabled flag is left unchanged.
     */
    @Override
    public void setEnabled(boolean enabled) {
        if (items != null) {
            for (SubActionItem item : items) {
                item.view.setEnabled(enabled);
            }
        }
    }

    /**
     * Bounding box of all items plus the anchor, in screen coordinates, written into the shared
     * layoutParams. e.g. items spanning x 100..180 and an anchor spanning 150..250 give x 100 and
     * width 150.
     */
    private WindowManager.LayoutParams computeWindowBounds() {
        int left = 9999;
        int top = 9999;
        int right = 0;
        int bottom = 0;
        for (int i = 0; i < items.size(); ++i) {
            int x = items.get(i).x;
            int y = items.get(i).y;
            if (x < left) {
                left = x;
            }
            if (y < top) {
                top = y;
            }

            int rightPosition = x + items.get(i).width;
            if (rightPosition > right) {
                right = rightPosition;
            }

            int bottomPosition = y + items.get(i).height;
            if (bottomPosition > bottom) {
                bottom = bottomPosition;
            }
        }

        // 与主菜单的大小进行比较，确定整个悬浮菜单的实际大小
        int anchorLeft = anchor.getLeft();
        int anchorTop = anchor.getTop();
        if (anchorLeft < left) {
            left = anchorLeft;
        }
        if (anchorTop < top) {
            top = anchorTop;
        }
        int anchorRightPosition = anchorLeft + anchor.getWidth();
        if (anchorRightPosition > right) {
            right = anchorRightPosition;
        }
        int anchorBottomPosition = anchorTop + anchor.getHeight();
        if (anchorBottomPosition > bottom) {
            bottom = anchorBottomPosition;
        }

        layoutParams.width = (right - left);
        layoutParams.height = (bottom - top);
        layoutParams.x = left;
        layoutParams.y = top;
        return layoutParams;
    }

    // 按照设定圆弧的起始角度和结束角度平均排列子菜单
    private void layoutItemsOnArc() {
        // 以 center 为圆心，radius 为半径，计算子菜单的位置
        RectF bounds = new RectF(center.x - radius, center.y - radius, center.x + radius, center.y + radius);
        Path path = new Path();
        path.addArc(bounds, startAngle, endAngle - startAngle);
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float distance = pathMeasure.getLength();
        int step = items.size();
        // A partial arc places items at both ends, so n items split it into n-1 gaps. A full
        // circle uses n gaps so the last item does not land on the first. e.g. 0..90 degrees with
        // 3 items gives 0, 45 and 90.
        if (Math.abs(endAngle - startAngle) < 360 && items.size() > 1) {
            step = items.size() - 1;
        }
        for (int i = 0; i < items.size(); ++i) {
            float[] pos = new float[]{0, 0};
            // Spacing is by arc length. Each item is centered on its path point, so its top-left
            // is offset by half its size.
            float estimateDistance = i * distance / step;
            pathMeasure.getPosTan(estimateDistance, pos, null);
            items.get(i).x = (int) pos[0] - items.get(i).width / 2;
            items.get(i).y = (int) pos[1] - items.get(i).height / 2;
        }
    }

    private void layoutItemsAroundCenter() {
        int nearestEdge = WindowUtils.getNearestEdge(getContext(), anchor.getLeft(), anchor.getTop());
        for (int i = 0; i < items.size(); ++i) {
            float x = 0;
            float y = 0;
            if (nearestEdge == 1) {
                x = center.x + (i + 1) * radius;
                y = center.y;
            } else if (nearestEdge == 2) {
                x = center.x - (i + 1) * radius;
                y = center.y;
            } else if (nearestEdge == 0) {
                x = center.x;
                y = center.y + (i + 1) * radius;
            } else if (nearestEdge == 3) {
                x = center.x;
                y = center.y - (i + 1) * radius;
            }

            items.get(i).x = (int) x - items.get(i).width / 2;
            items.get(i).y = (int) y - items.get(i).height / 2;
        }
    }

    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * x and y are the item's top-left in screen coordinates, filled in by the layout passes.
     */
    public static class SubActionItem {
        public View view;
        public int x = 0;
        public int y = 0;
        public int width;
        public int height;
        public float alpha; // 保存原始的透明度

        public SubActionItem(View view, int width, int height) {
            this.width = width;
            this.height = height;
            alpha = view.getAlpha();
            this.view = view;
        }
    }

    /**
     * Overlay params whose window type comes from PermissionHelperProvider. The window takes no
     * focus and lets outside touches pass. format replaces the TRANSLUCENT passed above with
     * RGBA_8888.
     */
    private static WindowManager.LayoutParams getDefaultSystemWindowParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                PermissionHelperProvider.getInstance().getWindowType(DuRecorderApplication.getAppContext()),
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        params.format = PixelFormat.RGBA_8888;
        params.gravity = Gravity.LEFT | Gravity.TOP;
        WindowUtils.disableMoveAnimation(params);
        return params;
    }

    public boolean isOpening() {
        return state == MenuState.OPENING;
    }

    public boolean isOpened() {
        return state == MenuState.OPENED;
    }

    public boolean isClosing() {
        return state == MenuState.CLOSING;
    }

    public boolean isClosed() {
        return state == MenuState.CLOSED;
    }

    public boolean isAnimating() {
        return isClosing() || isOpening();
    }

    private void setStateOpening() {
        state = MenuState.OPENING;
        if (stateListener != null) {
            stateListener.onOpening();
        }
    }

    private void setStateOpened() {
        state = MenuState.OPENED;
        layoutItemsAtPositions();
        if (stateListener != null) {
            stateListener.onOpened();
        }
    }

    private void setStateClosing() {
        state = MenuState.CLOSING;
        if (stateListener != null) {
            stateListener.onClosing();
        }
    }

    private void setStateClosed() {
        state = MenuState.CLOSED;
        hideView();
        if (stateListener != null) {
            stateListener.onClosed();
        }
    }

    public static class Builder {
        private ViewBounds anchor;
        private List<SubActionItem> items;
        private int radius;
        private int startAngle;
        private int endAngle;
        private MenuStateListener listener;

        private final Context context;

        public Builder(Context context) {
            this.context = context;
            items = new ArrayList<>();
            radius = 200;
            startAngle = 0;
            endAngle = 90;
        }

        public Builder setStartAngle(int angle) {
            startAngle = angle;
            return this;
        }

        public Builder setEndAngle(int angle) {
            endAngle = angle;
            return this;
        }

        public Builder addItem(SubActionItem item) {
            items.add(item);
            return this;
        }

        public Builder addItem(View view, int width, int height) {
            items.add(new SubActionItem(view, width, height));
            return this;
        }

        public Builder addItem(View view, ViewGroup.LayoutParams layoutParams) {
            items.add(new SubActionItem(view, layoutParams.width, layoutParams.height));
            return this;
        }

        public Builder setListener(MenuStateListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setAnchor(ViewBounds anchor) {
            this.anchor = anchor;
            return this;
        }

        public FloatingActionMenu build() {
            return new FloatingActionMenu(context, anchor, startAngle, endAngle, radius, items, null, listener);
        }
    }

    /**
     * Full-screen black window at 40% alpha behind the menu; tapping it starts an animated close.
     */
    private class Backdrop {
        View view;

        Backdrop(Context context) {
            view = new View(context);
            view.setBackgroundColor(0xFF000000);
            view.setAlpha(0.4f);

            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    close(true);
                }
            });
        }

        private void addToWindow() {
            // Added hidden; fadeIn makes it visible.
            view.setVisibility(GONE);
            WindowManager.LayoutParams params = FloatingActionMenu.getDefaultSystemWindowParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            try {
                windowManager.addView(view, params);
            } catch (Exception e) {
                Logger.warn("FloatingActionMenu", "init failed:" + e.getMessage());
                Logger.warn("FloatingActionMenu", "every init need release");
            }
        }

        void setVisibility(int visibility) {
            view.setVisibility(visibility);
        }

        private void fadeIn() {
            // Fades only when not already shown, so repeated opens do not restart the fade.
            if (!view.isShown()) {
                setVisibility(VISIBLE);
                // 背后暗淡效果
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.0f, 0.4f);
                animator.setDuration(300);
                animator.start();
            }
        }

        private void fadeOut(final Runnable callback) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0.4f, 0.0f);
            animator.setDuration(300);
            animator.start();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (callback != null) {
                        callback.run();
                    }
                }
            });
        }

        public void removeFromWindow() {
            try {
                windowManager.removeView(view);
            } catch (Exception e) {
                // ignored
            }
        }
    }
}
