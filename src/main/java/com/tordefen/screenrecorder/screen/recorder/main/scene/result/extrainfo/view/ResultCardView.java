/*
 * Base FrameLayout for result-page cards. Subclasses inflate a layout through setContentView in
 * their constructors, then receive entries through setExtraInfoData, which stores the entry and
 * calls their bindData on the main thread. Taps are reported to an optional OnHandledListener
 * through notifyHandled.
 */
package com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.view;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.tordefen.screenrecorder.screen.recorder.main.scene.result.extrainfo.data.ExtraInfoData;
import com.tordefen.screenrecorder.screen.recorder.utils.ThreadUtils;

/**
 * 展示在录像结果页面的信息卡片。
 */
public abstract class ResultCardView extends FrameLayout {

    protected ExtraInfoData extraInfoData;
    protected View contentView;
    private OnHandledListener handledListener;

    public ResultCardView(Context context) {
        super(context);
    }

    public void setContentView(int layoutId) {
        removeAllViews();
        // With this card as root, the layout is attached and the card itself is returned, so
        // contentView refers to this card.
        contentView = View.inflate(getContext(), layoutId, this);
    }

    public void setContentView(View view) {
        removeAllViews();
        if (view != null) {
            addView(view);
        }
        // A null view leaves the card empty and contentView null.
        contentView = view;
    }

    /**
     * 子线程和主线程调用都可，子线程调用时经 ThreadUtils 转交到主线程后回调。
     */
    public void setExtraInfoData(final ExtraInfoData data) {
        extraInfoData = data;
        // The field is set at once on the calling thread, while the views are only touched on the
        // main thread, so on a worker thread getExtraInfoData can return the entry before it is
        // bound.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bindData(data);
                }
            });
        } else {
            bindData(data);
        }
    }

    public ExtraInfoData getExtraInfoData() {
        return extraInfoData;
    }

    /**
     * 将数据绑定到卡片视图。
     */
    protected abstract void bindData(ExtraInfoData data);

    public void setOnHandledListener(OnHandledListener handledListener) {
        this.handledListener = handledListener;
    }

    /**
     * Does nothing when no listener is registered.
     */
    protected void notifyHandled() {
        if (handledListener != null) {
            handledListener.onHandled(this);
        }
    }

    public interface OnHandledListener {
        /**
         * 当卡片点击后回调通知已被处理
         */
        void onHandled(ResultCardView cardView);
    }
}
