/*
 * Base class for an ad unit that holds the context, ad unit id, enabled flag and a typed listener,
 * and leaves loading to subclasses. Subclasses pass these through one of the constructors and
 * implement load(). The channel is set separately through setChannel and stays null until then.
 */
package com.calrevel;

import android.content.Context;

public abstract class GenericAd<T> {

    protected Context mContext;
    protected String mAdUnitId;
    protected T mListener;

    public Channel channel;

    protected boolean isEnabled;

    /**
     * Shorthand for the full constructor that marks the ad as enabled.
     */
    protected GenericAd(Context context, String adUnitId, T listener) {
        this(context, adUnitId, true, listener);
    }

    protected GenericAd(Context context, String adUnitId, boolean isEnabled, T listener) {
        mContext = context;
        mAdUnitId = adUnitId;
        this.isEnabled = isEnabled;
        mListener = listener;
    }

    protected String getAdUnitId() {
        return mAdUnitId;
    }

    protected Context getContext() {
        return mContext;
    }

    public T getListener() {
        return mListener;
    }

    public void setListener(T listener) {
        this.mListener = listener;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    public abstract void load();

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }
}
