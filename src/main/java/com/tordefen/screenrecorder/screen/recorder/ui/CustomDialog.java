/*
 * Builds and shows a modal card dialog on one shared layout that holds a title panel, a message or
 * custom content view, a close icon and up to two text buttons. Builder collects options through
 * chained setters, and build() copies each option that was set onto a new CustomDialog; show()
 * builds and shows in one step. The dialog's own setters switch panels on and off and keep two
 * margins in step. The positive button's left margin depends on whether the negative button is
 * visible, and the content's top margin depends on the title panel and the close icon. Dim,
 * gravity and animation options go to the dialog's Window.
 */
package com.tordefen.screenrecorder.screen.recorder.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.R;

public class CustomDialog extends Dialog {
    /**
     * Left margin of the positive button as inflated, saved in the constructor so it can be
     * restored after being set to zero while the positive button shows alone.
     */
    private int buttonMargin = 0;
    private OnClickListener closeListener;
    /**
     * Top margin of the content panel as inflated, which updateContentMargin puts back whenever
     * the title is visible or the close icon is hidden.
     */
    private int contentMargin = 0;
    private View container;
    /**
     * Kept here so getDismissListener can hand back the listener that was also passed to Dialog.
     */
    private OnDismissListener dismissListener;
    private ImageView closeButton;
    private View buttonPanel;
    private FrameLayout contentPanel;
    private View titlePanel;
    protected TextView positiveButton;
    protected TextView negativeButton;
    private TextView titleView;
    private final View quickActionLine;
    private TextView messageView;

    /**
     * Nothing touches a dialog until build(), so the setters can be called in any order and the
     * same builder can build more than one dialog.
     */
    public static class Builder {
        private boolean cancelable;
        private boolean closeButtonVisible;
        private Context context;
        private String message;
        private String negativeText;
        private String positiveText;
        private String title;
        private View customView;
        private OnClickListener positiveListener;
        private OnClickListener negativeListener;
        private OnDismissListener dismissListener;
        private OnCancelListener cancelListener;
        private int width;
        private int height;
        private float dimAmount;
        private int gravity;
        private int windowAnimations;
        private boolean flatCard;

        public Builder(Context context) {
            this.context = context;
            this.closeButtonVisible = false;
            this.cancelable = false;
            // These values mark options as unset. A width or height of -100 fails the size check
            // in build(), which accepts only positive sizes, -1 or -2. The -1 for dim, gravity and
            // animations fails their "> 0" checks, so the window keeps its theme values.
            this.width = -100;
            this.height = -100;
            this.dimAmount = -1.0f;
            this.gravity = -1;
            this.windowAnimations = -1;
        }

        public Builder setMessage(int msgId) {
            // getText returns a CharSequence, and the cast holds only for plain text; a styled
            // string resource is not a String and would throw ClassCastException here.
            this.message = (String) this.context.getText(msgId);
            return this;
        }

        public Builder setTitle(int titleId) {
            this.title = (String) this.context.getText(titleId);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        // setTitle3, setTitle2, setView, setOnDismissListener2 and show4 are the names some
        // callers use for setTitle, setCustomView, setOnDismissListener and show.
        public Builder setTitle3(String title) {
            return setTitle(title);
        }

        public Builder setTitle2(int titleId) {
            return setTitle(titleId);
        }

        public Builder setView(View customView) {
            return setCustomView(customView);
        }

        public Builder setOnDismissListener2(OnDismissListener listener) {
            return setOnDismissListener(listener);
        }

        public CustomDialog show4() {
            return show();
        }

        public Builder setCustomView(View customView) {
            this.customView = customView;
            return this;
        }

        public Builder setCancelable(boolean cancel) {
            this.cancelable = cancel;
            return this;
        }

        public Builder setPositiveButton(int textId, OnClickListener listener) {
            this.positiveText = (String) this.context.getText(textId);
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, OnClickListener listener) {
            this.negativeText = (String) this.context.getText(textId);
            this.negativeListener = listener;
            return this;
        }

        public Builder setOnDismissListener(OnDismissListener listener) {
            this.dismissListener = listener;
            return this;
        }

        public Builder setOnCancelListener(OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public Builder setCloseButtonVisible(boolean visible) {
            this.closeButtonVisible = visible;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setWindowAnimations(int windowAnimations) {
            this.windowAnimations = windowAnimations;
            return this;
        }

        public Builder setFlatCard(boolean flatCard) {
            this.flatCard = flatCard;
            return this;
        }

        public CustomDialog build() {
            // Uses the context passed to the Builder constructor.
            return build(context);
        }

        /**
         * The context passed here themes the dialog, while resource text has already been resolved
         * with the builder's own context in the setters.
         */
        public CustomDialog build(Context context) {
            CustomDialog dialog = new CustomDialog(context);
            if (this.message != null) {
                dialog.setMessage(this.message);
            }
            if (this.title != null) {
                dialog.setTitleText(this.title);
            }
            if (this.positiveText != null) {
                dialog.setPositiveButton(this.positiveText, this.positiveListener);
            }
            if (this.negativeText != null) {
                dialog.setNegativeButton(this.negativeText, this.negativeListener);
            }
            if (this.customView != null) {
                dialog.setCustomView(this.customView);
            }
            // Close visibility and cancelable are always applied, so a builder with neither set
            // gives a dialog with no close icon that ignores the back key and outside touches.
            dialog.setCloseButtonVisible(this.closeButtonVisible);
            dialog.setCancelable(this.cancelable);
            // Outside-touch cancel is only ever switched on here; when the dialog is not
            // cancelable, the false set in the constructor stays.
            if (this.cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            if (this.dismissListener != null) {
                dialog.setOnDismissListener(this.dismissListener);
            }
            if (this.cancelListener != null) {
                dialog.setOnCancelListener(this.cancelListener);
            }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; with the -100 default this is skipped
            // and the layout's own size stays.
            if (this.width > 0 || this.width == -1 || this.width == -2) {
                dialog.setWidth(this.width);
            }
            if (this.height > 0 || this.height == -1 || this.height == -2) {
                dialog.setHeight(this.height);
            }
            // The amount is written into the window attributes, and FLAG_DIM_BEHIND is needed for
            // the window behind to be dimmed at all.
            if (this.dimAmount > 0.0f) {
                Window window = dialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.dimAmount = this.dimAmount;
                    window.setAttributes(params);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                }
            }
            if (this.gravity > 0) {
                Window window = dialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.gravity = this.gravity;
                    window.setAttributes(params);
                }
            }
            if (this.windowAnimations > 0) {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.setWindowAnimations(this.windowAnimations);
                }
            }
            if (this.flatCard) {
                dialog.flattenCard();
            }
            return dialog;
        }

        /**
         * The exception is caught here as well as in CustomDialog.show(), so the built dialog is
         * returned even when its window could not be added.
         */
        public CustomDialog show() {
            CustomDialog dialog = build();
            try {
                dialog.show();
            } catch (WindowManager.BadTokenException e) {
            }
            return dialog;
        }
    }

    public CustomDialog(Context context) {
        // Every view below must exist in this layout, and pos_btn and content_panel must sit in
        // LinearLayouts, because their params are cast to LinearLayout.LayoutParams further down.
        super(context, R.style.DurecTheme_CustomDialog);
        setContentView(R.layout.durec_common_dialog_layout);
        // Outside touches never cancel unless Builder turns this on for a cancelable dialog.
        setCanceledOnTouchOutside(false);
        this.container =  findViewById(R.id.container);
        this.titleView = findViewById(R.id.title);
        this.titlePanel =  findViewById(R.id.title_panel);
        this.quickActionLine =  findViewById(R.id.dugame_quickaction_line);
        this.messageView = findViewById(R.id.message);
        this.contentPanel = findViewById(R.id.content_panel);
        this.positiveButton = (TextView)  findViewById(R.id.pos_btn);
        this.negativeButton = (TextView)  findViewById(R.id.neg_btn);
        this.buttonPanel =  findViewById(R.id.btn_panel);
        this.closeButton = (ImageView)  findViewById(R.id.dialog_close);
        // With a closeListener set, the close icon passes 5 as the which value and leaves the rest
        // to the listener. Otherwise it calls cancel(), so any cancel listener runs and the dialog
        // is then dismissed.
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CustomDialog.this.closeListener != null) {
                    CustomDialog.this.closeListener.onClick(CustomDialog.this, 5);
                } else {
                    CustomDialog.this.cancel();
                }
            }
        });
        // Both margins are read once from the inflated layout, so that later visibility changes
        // can zero them and restore them.
        this.buttonMargin = ((LinearLayout.LayoutParams) this.positiveButton.getLayoutParams()).leftMargin;
        this.contentMargin = ((LinearLayout.LayoutParams) this.contentPanel.getLayoutParams()).topMargin;
    }

    @Override
    public void show() {
        try {
            // A BadTokenException is swallowed, so showing from a context whose window token is no
            // longer valid leaves the dialog hidden instead of crashing.
            super.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }

    public void setMessage(String message) {
        // A null message hides the message view; setCustomView hides it as well.
        if (message == null) {
            this.messageView.setVisibility(View.GONE);
            return;
        }
        if (this.messageView.getVisibility() != View.VISIBLE) {
            this.messageView.setVisibility(View.VISIBLE);
        }
        this.messageView.setText(message);
    }

    @Override
    public void setTitle(int titleId) {
        setTitleText(getContext().getString(titleId));
    }

    public void setTitleText(String title) {
        // A null title hides the whole title panel. Otherwise the panel, the title text and the
        // quick-action line are all made visible. Both paths recompute the content top margin,
        // because that margin depends on whether the title panel is visible.
        if (title == null) {
            this.titlePanel.setVisibility(View.GONE);
            updateContentMargin();
            return;
        }
        if (this.titlePanel.getVisibility() != View.VISIBLE) {
            this.titlePanel.setVisibility(View.VISIBLE);
        }
        this.titleView.setVisibility(View.VISIBLE);
        quickActionLine.setVisibility(View.VISIBLE);
        this.titleView.setText(title);
        updateContentMargin();
    }

    public void setCustomView(View view) {
        // A null view is ignored and the message stays as it was. Each call adds another child to
        // the content panel, so calling this twice stacks both views.
        if (view != null) {
            this.messageView.setVisibility(View.GONE);
            this.contentPanel.addView(view);
        }
    }

    public void setPositiveButton(int textId, OnClickListener listener) {
        setPositiveButton(getContext().getString(textId), listener);
    }

    public void setPositiveButton(String text, final OnClickListener listener) {
        // Text is shown upper-cased. The left margin is restored only when the negative button is
        // already visible (0 is View.VISIBLE), so a lone positive button sits flush. The button
        // panel is hidden only when neither button is visible.
        if (text != null) {
            this.positiveButton.setVisibility(View.VISIBLE);
            this.positiveButton.setText(text.toUpperCase());
            ((LinearLayout.LayoutParams) this.positiveButton.getLayoutParams()).leftMargin = this.negativeButton.getVisibility() == 0 ? this.buttonMargin : 0;
            this.buttonPanel.setVisibility(View.VISIBLE);
        } else {
            this.positiveButton.setVisibility(View.GONE);
            if (this.negativeButton.getVisibility() != View.VISIBLE) {
                this.buttonPanel.setVisibility(View.GONE);
            }
        }
        // A null listener keeps whatever click handler was set before; if none was set, clicking
        // the button does nothing.
        if (listener != null) {
            this.positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 is DialogInterface.BUTTON_POSITIVE, the same value styleButton checks
                    // for.
                    listener.onClick(CustomDialog.this, -1);
                }
            });
        }
    }

    public void setNegativeButton(int textId, OnClickListener listener) {
        setNegativeButton(getContext().getString(textId), listener);
    }

    public void setNegativeButton(String text, final OnClickListener listener) {
        // Works like setPositiveButton, but it fixes the positive button's margin from this side,
        // so the gap comes out right whichever button is set first.
        if (text != null) {
            this.negativeButton.setVisibility(View.VISIBLE);
            this.negativeButton.setText(text.toUpperCase());
            if (this.positiveButton.getVisibility() == View.VISIBLE) {
                ((LinearLayout.LayoutParams) this.positiveButton.getLayoutParams()).leftMargin = this.buttonMargin;
            }
            this.buttonPanel.setVisibility(View.VISIBLE);
        } else {
            this.negativeButton.setVisibility(View.GONE);
            if (this.positiveButton.getVisibility() == View.VISIBLE) {
                ((LinearLayout.LayoutParams) this.positiveButton.getLayoutParams()).leftMargin = 0;
            } else {
                this.buttonPanel.setVisibility(View.GONE);
            }
        }
        // The click handler is always replaced. With a null listener the button calls dismiss(),
        // so the dismiss listener runs but the cancel listener does not.
        this.negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(CustomDialog.this, -2);
                } else {
                    CustomDialog.this.dismiss();
                }
            }
        });
    }

    /**
     * Changes the text only: unlike setNegativeButton it neither upper-cases the text nor touches
     * visibility or the click handler.
     */
    public void setNegativeButtonText(int textId) {
        String negativeText = getContext().getString(textId);
        this.negativeButton.setText(negativeText);
    }

    public void setCloseButtonVisible(boolean visible) {
        this.closeButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        // The content top margin depends on the close icon, so it is recomputed after every
        // toggle.
        updateContentMargin();
    }

    /**
     * 对-1，-2两个按钮设置自定义style
     */
    public void styleButton(int whichButton) {
        // Any value other than the two button constants leaves button null, and nothing changes.
        TextView button = null;
        if (whichButton == DialogInterface.BUTTON_POSITIVE) {
            button = positiveButton;
        } else if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
            button = negativeButton;
        }
        if (button != null) {
            Resources res = button.getResources();
            button.setBackgroundResource(R.drawable.durec_common_ok_btn_bg_reverse);
            button.setTextColor(res.getColorStateList(R.color.durec_common_ok_btn_text_color_reverse));
        }
    }

    public void setTitleVisible(boolean visible) {
        setTitlePanelVisible(visible);
    }

    public void setIconVisible(boolean visible) {
        setCloseButtonVisible(visible);
    }

    /**
     * Only shows or hides the panel, leaving the title text and the quick-action line as they are.
     */
    public void setTitlePanelVisible(boolean visible) {
        this.titlePanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        updateContentMargin();
    }

    public void setWidth(int width) {
        // Accepts positive pixel sizes, -1 or -2 and ignores zero and any other negative value.
        // The container's params are edited in place, so the change takes effect at the next
        // layout pass.
        if (width > 0 || width == -1 || width == -2) {
            this.container.getLayoutParams().width = width;
        }
    }

    public void setHeight(int height) {
        if (height > 0 || height == -1 || height == -2) {
            this.container.getLayoutParams().height = height;
        }
    }

    /**
     * Unlike Builder, this applies any amount, including zero.
     */
    public void setDimAmount(float amount) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = amount;
            window.setAttributes(params);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    public void setGravity(int gravity) {
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = gravity;
            window.setAttributes(params);
            // Besides the gravity, this also sets FLAG_DIM_BEHIND, as setDimAmount does.
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    public void setWindowAnimations(int style) {
        Window window = getWindow();
        if (window != null) {
            window.setWindowAnimations(style);
        }
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        this.contentPanel.setPadding(left, top, right, bottom);
    }

    public void flattenCard() {
        // The layout's container must be a CardView or this cast throws. Zero elevation, zero
        // radius and colour 0 (transparent) leave only the content to draw the card's look.
        CardView card = (CardView) this.container;
        card.setCardElevation(0.0f);
        card.setPreventCornerOverlap(false);
        card.setRadius(0.0f);
        card.setBackgroundColor(0);
    }

    @Override
    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
        super.setOnDismissListener(listener);
    }

    public OnDismissListener getDismissListener() {
        return this.dismissListener;
    }

    public void setButtonEnabled(int which, boolean enable) {
        // 1 selects the positive button and 2 the negative one; any other value, including -1 and
        // -2, changes nothing.
        if (which == 1) {
            this.positiveButton.setEnabled(enable);
        } else if (which == 2) {
            this.negativeButton.setEnabled(enable);
        }
    }

    // Content sits flush at the top only when the close button is shown without a title
    private void updateContentMargin() {
        // Called after every change to the visibility of the title or the close icon. The params
        // are changed in place, so the new margin appears at the next layout.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.contentPanel.getLayoutParams();
        if (this.titlePanel.getVisibility() == View.VISIBLE || this.closeButton.getVisibility() != View.VISIBLE) {
            layoutParams.topMargin = this.contentMargin;
        } else {
            layoutParams.topMargin = 0;
        }
    }
}
