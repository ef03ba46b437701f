/*
 * Builds a heads-up style floating window showing an icon, a title, content text, a small button
 * and a row of icon action buttons. Callers fill a Builder, whose setters each return the same
 * Builder for chaining, then call build, which passes the Builder to the constructor. The
 * constructor checks the actions and inflates the whole view at once. show later reads overlay
 * from the same Builder object, so only that setting is taken at show time.
 */
package com.tordefen.screenrecorder.screen.recorder.main.recorder.headsup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.ui.BaseFloatingWindow;
import com.tordefen.screenrecorder.screen.recorder.utils.BitmapUtils;
import com.tordefen.screenrecorder.screen.recorder.utils.DeviceUtils;

public class HeadsUpFloatingWindow extends BaseFloatingWindow {

    /**
     * One button in the action row: iconRes is the drawable shown and listener runs on tap; a null
     * listener leaves the button with no click handler.
     */
    public static class Action {
        public int iconRes;
        public View.OnClickListener listener;
    }

    /**
     * Public fields are read directly by the window. Unset int resource fields stay 0, and title,
     * content and button text go to TextView.setText(int), so those three must hold real string
     * resources before build.
     */
    public static class Builder {
        public int id;
        public Bitmap icon;
        public int titleRes;
        public int contentRes;
        public View.OnClickListener contentClickListener;
        public int buttonTextRes;

        public boolean showPlayButton;

        public boolean showCornerMark;

        public boolean overlay;

        /**
         * Must be non-null with at least one element, or the constructor throws
         * IllegalArgumentException.
         */
        public Action[] actions;

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setIcon(Bitmap icon) {
            this.icon = icon;
            return this;
        }

        public Builder setTitle(int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public Builder setContent(int contentRes) {
            this.contentRes = contentRes;
            return this;
        }

        public Builder setContentClickListener(View.OnClickListener contentClickListener) {
            this.contentClickListener = contentClickListener;
            return this;
        }

        public Builder setButtonText(int buttonTextRes) {
            this.buttonTextRes = buttonTextRes;
            return this;
        }

        public Builder setShowPlayButton(boolean show) {
            showPlayButton = show;
            return this;
        }

        public Builder setShowCornerMark(boolean show) {
            showCornerMark = show;
            return this;
        }

        public Builder setOverlay(boolean alsoShowOverlay) {
            this.overlay = alsoShowOverlay;
            return this;
        }

        public Builder setActions(Action[] actions) {
            this.actions = actions;
            return this;
        }

        /**
         * Each call makes a new window that keeps a reference to this same Builder.
         */
        public HeadsUpFloatingWindow build(Context context) {
            return new HeadsUpFloatingWindow(this, context);
        }
    }

    private Builder builder;

    /**
     * Validation runs before any view is inflated, so null or empty actions never produce a
     * window.
     */
    public HeadsUpFloatingWindow(Builder builder, Context context) {
        super(context);
        if (builder.actions == null) {
            throw new IllegalArgumentException("you must set actions!");
        }
        if (builder.actions.length < 1) {
            throw new IllegalArgumentException("you must set one action at least!");
        }
        this.builder = builder;
        windowId = this.builder.id;
        setContentView(createContentView());
    }

    @Override
    public void show() {
        // FLAG_NOT_FOCUSABLE keeps key input and focus with the window behind, and
        // FLAG_NOT_TOUCH_MODAL lets touches outside this window's bounds reach windows behind it.
        // The flags are assigned rather than OR-ed, replacing any flags already on layoutParams.
        if (builder.overlay) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        }
        super.show();
    }

    private View createContentView() {
        View view = LayoutInflater.from(context).inflate(R.layout.durec_recorder_noti_layout, null);
        view.setBackgroundColor(Color.WHITE);
        // In bindViews the small button gets the same contentClickListener, so a tap on the card
        // or on that button runs one handler.
        view.setOnClickListener(builder.contentClickListener);
        bindViews(view);
        addActionButtons(view, builder.actions);
        return view;
    }

    private void bindViews(View view) {
        // The icon is cropped to a durec_cn_icon_size square with rounded corners; with no icon,
        // or if cropping returns null, the ImageView keeps what the layout defines.
        if (builder.icon != null) {
            Resources resources = context.getResources();
            Bitmap icon = BitmapUtils.cropRoundedBitmap(builder.icon,
                    resources.getDimensionPixelOffset(R.dimen.durec_cn_icon_size),
                    resources.getDimensionPixelOffset(R.dimen.durec_cn_icon_size),
                    resources.getDimension(R.dimen.durec_cn_icon_corner_radius));
            if (icon != null) {
                ((ImageView) view.findViewById(R.id.durec_cn_icon)).setImageBitmap(icon);
            }
        }
        TextView title = view.findViewById(R.id.durec_cn_title);
        // Both texts are black with partial alpha, 222 of 255 for the title and 138 for the
        // content, so the content reads lighter.
        title.setTextColor(Color.argb(222, 0, 0, 0));
        title.setText(builder.titleRes);

        TextView content = view.findViewById(R.id.durec_cn_content);
        content.setTextColor(Color.argb(138, 0, 0, 0));
        content.setText(builder.contentRes);

        // Half the status bar height goes above and half below; a 72 px bar gives 36 px top and
        // bottom, and integer division makes 73 also give 36 and 36.
        int paddingV = DeviceUtils.getStatusBarHeight(context);
        view.findViewById(R.id.durec_cn_normal_layout).setPadding(0, paddingV / 2, 0, paddingV / 2);

        TextView smallButton = view.findViewById(R.id.durec_cn_small_button);
        smallButton.setText(builder.buttonTextRes);
        smallButton.setOnClickListener(builder.contentClickListener);

        // GONE rather than INVISIBLE, so a hidden play button or corner mark takes no layout
        // space.
        view.findViewById(R.id.durec_cn_play).setVisibility(builder.showPlayButton ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.durec_cn_corner_mark).setVisibility(builder.showCornerMark ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies each Action's icon and listener into parallel arrays, then adds one ImageView per
     * action in array order.
     */
    private void addActionButtons(View view, Action[] actions) {
        if (actions == null) {
            return;
        }
        int[] iconIds = new int[actions.length];
        View.OnClickListener[] actionListeners = new View.OnClickListener[actions.length];
        for (int i = 0; i < actions.length; ++i) {
            iconIds[i] = actions[i].iconRes;
            actionListeners[i] = actions[i].listener;
        }

        if (iconIds.length != actionListeners.length) {
            throw new IllegalArgumentException("The length of action string resource array isn't equal to the lenght of listeners array");
        }

        LinearLayout buttonLayout = view.findViewById(R.id.buttons);
        // One LayoutParams instance is shared by every button; width 0 with weight 1 splits a
        // horizontal row equally, so five actions get one fifth each.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.weight = 1.0f;
        for (int i = 0; i < actions.length; i++) {
            ImageView button = (ImageView) LayoutInflater.from(context).inflate(
                    R.layout.durec_noti_action_btn_layout, null);
            button.setImageResource(iconIds[i]);
            button.setLayoutParams(lp);
            button.setOnClickListener(actionListeners[i]);
            buttonLayout.addView(button);
        }
    }

    @Override
    protected String getReportName() {
        return "DuHeadsUpFloatingWindow";
    }
}
