/*
 * Shows the shared dialog layout as a free-standing view added straight to the WindowManager,
 * using the window type that PermissionHelperProvider returns. The view itself matches its parent
 * and holds the card as its only child. Touches outside the card and the back key can dismiss it
 * once setCanceledOnTouchOutside is on, and a receiver registered while the view is attached
 * dismisses it on the home key when enabled. addToWindow and removeFromWindow are paired through
 * the shown flag. Window setters edit one params object and push it with updateViewLayout only
 * while the view is shown.
 */
package com.tordefen.screenrecorder.screen.recorder.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.R;
import com.tordefen.screenrecorder.screen.recorder.main.notification.PermissionHelperProvider;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class OverlayDialog extends FrameLayout {
    protected final WindowManager windowManager;
    /**
     * The same params object is used for the view's whole life; changes made while the view is
     * hidden are applied at the next addToWindow.
     */
    private WindowManager.LayoutParams windowParams;
    /**
     * True from a successful addToWindow until removeFromWindow. It keeps the view from being
     * added or removed twice.
     */
    private boolean shown = false;

    /**
     * Controls both outside-touch dismissal and back-key dismissal.
     */
    private boolean cancelOnTouchOutside;
    private OnOverlayCancelListener cancelListener;
    private OnOverlayDismissListener dismissListener;

    private boolean cancelWhenHomeKeyDown;
    private OnOverlayButtonClickListener closeListener;

    private View container;
    private TextView titleView;
    private View titlePanel;
    private TextView messageView;
    private FrameLayout contentPanel;

    private TextView positiveButton;
    private TextView negativeButton;
    private View closeButton;
    private View buttonPanel;
    private View quickActionLine;
    private int buttonMargin = 0;

    public interface OnOverlayCancelListener {
        void onCancel(OverlayDialog overlayDialog);
    }

    public interface OnOverlayDismissListener {
        void onDismiss(OverlayDialog overlayDialog);
    }

    /**
     * The broadcast's "reason" extra is compared with "homekey". Other reasons, or
     * cancelWhenHomeKeyDown being off, leave the overlay in place. Dismissing here also runs the
     * cancel listener.
     */
    private BroadcastReceiver homeKeyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                String reason = intent.getStringExtra("reason");
                if (OverlayDialog.this.cancelWhenHomeKeyDown && TextUtils.equals(reason, "homekey")) {
                    OverlayDialog.this.dismiss();
                }
            }
        }
    };

    public interface OnOverlayButtonClickListener {
        void onClick(OverlayDialog overlayDialog, int i);
    }

    /**
     * Nothing is on screen after construction; the view appears only when addToWindow succeeds.
     */
    public OverlayDialog(Context context) {
        super(context);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        initWindowParams();
        setContentView(com.tordefen.screenrecorder.editor.R.layout.durec_common_dialog_layout);
        initViews();
    }

    private void initViews() {
        this.container =  findViewById(com.tordefen.screenrecorder.editor.R.id.container);
        this.titleView = findViewById(com.tordefen.screenrecorder.editor.R.id.title);
        this.titlePanel =  findViewById(com.tordefen.screenrecorder.editor.R.id.title_panel);
        this.closeButton =  findViewById(com.tordefen.screenrecorder.editor.R.id.dialog_close);
        // With no close listener set, the close icon calls dismiss(), which also runs the cancel
        // listener. Otherwise 5 is passed as the which value and the listener decides what
        // happens.
        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OverlayDialog.this.closeListener != null) {
                    OverlayDialog.this.closeListener.onClick(OverlayDialog.this, 5);
                } else {
                    OverlayDialog.this.dismiss();
                }
            }
        });
        this.messageView = findViewById(com.tordefen.screenrecorder.editor.R.id.message);
        this.contentPanel = findViewById(com.tordefen.screenrecorder.editor.R.id.content_panel);
        this.positiveButton = (TextView)  findViewById(com.tordefen.screenrecorder.editor.R.id.pos_btn);
        this.negativeButton = (TextView)  findViewById(com.tordefen.screenrecorder.editor.R.id.neg_btn);
        this.buttonPanel =  findViewById(com.tordefen.screenrecorder.editor.R.id.btn_panel);
        this.quickActionLine =  findViewById(com.tordefen.screenrecorder.editor.R.id.dugame_quickaction_line);
        this.buttonMargin = ((LinearLayout.LayoutParams) this.positiveButton.getLayoutParams()).leftMargin;
    }

    private void initWindowParams() {
        int windowType = PermissionHelperProvider.getInstance().getWindowType(getContext());
        // Width and height -1 make the overlay match its parent, so it can receive touches around
        // the centred card. The dim of 0.5 stays unless setDimAmount is given a positive amount.
        this.windowParams = new WindowManager.LayoutParams(-1, -1, windowType, 258, 1);
        this.windowParams.dimAmount = 0.5f;
        this.windowParams.windowAnimations = com.tordefen.screenrecorder.editor.R.style.durec_common_dialog_anim;
        this.windowParams.gravity = 17;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The receiver is registered on each attach and unregistered on each detach, so it lives
        // only while the view is in the window.
        registerHomeKeyReceiver();
    }

    private void registerHomeKeyReceiver() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        getContext().registerReceiver(this.homeKeyReceiver, intentFilter);
    }

    private void unregisterHomeKeyReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; here that error is only logged.
        try {
            getContext().unregisterReceiver(this.homeKeyReceiver);
        } catch (Exception e) {
            Logger.info("dpdg", "unregisterHomeKeyReceiver error:" + e.getMessage());
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        unregisterHomeKeyReceiver();
    }

    private void setContentView(View view) {
        // An inflated view already has FrameLayout params, because it was inflated with this view
        // as root. So the WRAP_CONTENT params with resource side margins are built only for views
        // that come without params.
        LayoutParams layoutParams = (LayoutParams) view.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new LayoutParams(-2, -2);
            layoutParams.setMargins(getResources().getDimensionPixelSize(com.tordefen.screenrecorder.editor.R.dimen.durec_common_dialog_out_margin), 0, getResources().getDimensionPixelSize(com.tordefen.screenrecorder.editor.R.dimen.durec_common_dialog_out_margin), 0);
        }
        layoutParams.gravity = 17;
        // Touches on the dialog content must not reach the outside-touch handler
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        addView(view, layoutParams);
    }

    private void setContentView(int layoutResId) {
        // Passing this as root with attachToRoot false gives the view FrameLayout params without
        // adding it, so setContentView adds it exactly once.
        setContentView(((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, this, false));
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The back key dismisses only when outside-touch cancel is on; any other key, and back
        // when it is off, goes through normal dispatch.
        if (this.cancelOnTouchOutside && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch that reaches this method lies outside the card. Returning true even when
        // nothing is dismissed keeps the whole gesture on this view.
        if (this.cancelOnTouchOutside && event.getAction() == MotionEvent.ACTION_DOWN) {
            dismiss();
        }
        return true;
    }

    /**
     * shown is set before addView and cleared again if the add fails, so a later call can retry.
     */
    public synchronized void addToWindow() {
        if (!this.shown) {
            this.shown = true;
            try {
                this.windowManager.addView(this, this.windowParams);
            } catch (Exception e) {
                this.shown = false;
                e.printStackTrace();
            }
        }
    }

    public void removeFromWindow() {
        // shown is cleared before removal, so a failed removeView is not tried again. The dismiss
        // listener runs only when removal succeeds, and an exception it throws is swallowed
        // together with removal errors.
        if (this.shown) {
            this.shown = false;
            try {
                this.windowManager.removeView(this);
                if (this.dismissListener != null) {
                    this.dismissListener.onDismiss(this);
                }
            } catch (Exception e) {
            }
        }
    }

    public void updateWindowLayout() {
        // Does nothing while hidden; the setter that called it has already stored its change in
        // windowParams for the next add.
        if (this.shown) {
            try {
                this.windowManager.updateViewLayout(this, this.windowParams);
            } catch (Exception e) {
                Logger.warn("dpdg", "refresh failed: " + e.getMessage());
            }
        }
    }

    public void dismiss() {
        // The cancel listener runs on every call, even when the overlay is not shown, and always
        // before the dismiss listener that removeFromWindow calls.
        if (this.cancelListener != null) {
            this.cancelListener.onCancel(this);
        }
        removeFromWindow();
    }

    public void setMessage(int resId) {
        setMessage(getContext().getString(resId));
    }

    public void setMessage(String message) {
        if (message == null) {
            this.messageView.setVisibility(GONE);
            return;
        }
        if (this.messageView.getVisibility() != VISIBLE) {
            this.messageView.setVisibility(VISIBLE);
        }
        this.messageView.setText(message);
    }

    public void setTitle(String title) {
        if (title == null) {
            this.titlePanel.setVisibility(GONE);
            return;
        }
        if (this.titlePanel.getVisibility() != VISIBLE) {
            this.titlePanel.setVisibility(VISIBLE);
        }
        this.titleView.setVisibility(View.VISIBLE);
        this.quickActionLine.setVisibility(View.VISIBLE);
        this.titleView.setText(title);
    }

    public void setView(View view) {
        // A null view is ignored. Each call adds another child to the content panel, so repeated
        // calls stack views.
        if (view != null) {
            this.messageView.setVisibility(GONE);
            this.contentPanel.addView(view);
        }
    }

    public void setWidth(int width) {
        // Accepts positive pixel sizes, -1 (MATCH_PARENT) or -2 (WRAP_CONTENT); zero and any other
        // negative value are ignored.
        if (width > 0 || width == -1 || width == -2) {
            this.container.getLayoutParams().width = width;
        }
    }

    public void setHeight(int height) {
        if (height > 0 || height == -1 || height == -2) {
            this.container.getLayoutParams().height = height;
        }
    }

    public void setCanceledOnTouchOutside(boolean cancelable) {
        this.cancelOnTouchOutside = cancelable;
    }

    public void setOnCancelListener(OnOverlayCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setCloseButtonVisible(boolean visible) {
        this.closeButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnCloseListener(OnOverlayButtonClickListener listener) {
        this.closeListener = listener;
    }

    public void setWindowType(int type) {
        // A type of zero or less is ignored and the type chosen at construction stays.
        if (type > 0) {
            this.windowParams.type = type;
            updateWindowLayout();
        }
    }

    public void setDimAmount(float amount) {
        // Amounts of zero or less are ignored, so this can raise or lower the dim but never set it
        // to zero.
        if (amount > 0.0f) {
            this.windowParams.dimAmount = amount;
            updateWindowLayout();
        }
    }

    public void setGravity(int gravity) {
        // Unlike the type and dim setters, this accepts any value.
        this.windowParams.gravity = gravity;
        updateWindowLayout();
    }

    public void setWindowAnimations(int windowAnimations) {
        this.windowParams.windowAnimations = windowAnimations;
        updateWindowLayout();
    }

    public void setCancelWhenHomeKeyDown(boolean cancelOnHomeKey) {
        this.cancelWhenHomeKeyDown = cancelOnHomeKey;
    }

    public void setOnDismissListener(OnOverlayDismissListener l) {
        this.dismissListener = l;
    }
}
