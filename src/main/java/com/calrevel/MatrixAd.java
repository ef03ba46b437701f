/*
 * Holds one ad of a given kind and moves it along an ordered list of ad channels until one channel
 * can serve it. A Builder collects the context, per-channel options, the priority list, the
 * starting channel and a listener. The constructor copies these and builds the first ad through
 * setChannel, which asks the subclass's createAd for the current channel. When no ad can be made,
 * or the ad is disabled, dispatchChannel picks the next entry in adPriority, and validateAd
 * repeats this before each load.
 */
package com.calrevel;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.calrevel.options.GenericAdListener;
import com.calrevel.options.GenericOptions;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * MatrixAd
 */

public abstract class MatrixAd<G extends GenericAd, L extends GenericAdListener> {
    public static final String TAG = "CalreVel";

    protected Context context;
    protected boolean isEnabled;
    protected GenericOptions fanOptions;
    protected GenericOptions adMobOptions;
    protected GenericOptions mobVistaOptions;
    protected GenericOptions yeahMobiOptions;
    protected GenericOptions appLovinOptions;
    protected GenericOptions moPubOptions;
    protected GenericOptions adXOptions;
    protected Channel channel;
    protected Channel initChannel;
    protected List<Channel> adPriority;
    protected L listener;
    protected G ad;
    protected boolean isAdLoaded;
    protected String adPlacementName;
    // Position of the current channel in adPriority when reached by dispatchChannel, else -1.
    private int priorityPos = -1;
    /**
     * Position that dispatchChannel hands to the next setChannel call. setChannel moves it into
     * priorityPos and clears it, so a channel set from anywhere else gets a priorityPos of -1.
     */
    private int pendingPos = -1;

    protected MatrixAd() {
    }

    protected MatrixAd(@NonNull Builder builder) {
        try {
            context = builder.context;
            isEnabled = builder.isEnabled;
            fanOptions = builder.fanOptions;
            adMobOptions = builder.adMobOptions;
            mobVistaOptions = builder.mobVistaOptions;
            yeahMobiOptions = builder.yeahMobiOptions;
            appLovinOptions = builder.appLovinOptions;
            moPubOptions = builder.moPubOptions;
            adXOptions = builder.adXOptions;
            initChannel = builder.initChannel;
            adPriority = builder.adPriority;
            listener = (L) builder.listener;

            // Builds the first ad now. If the initial channel yields no ad, ad may already belong
            // to a later channel when construction ends.
            setChannel(initChannel);

            isAdLoaded = false;
            adPlacementName = builder.adPlacementName;
            if (TextUtils.isEmpty(adPlacementName)) {
                Log.e(TAG, "MatrixAd: AdPlacementName must be set");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected abstract G createAd();

    /**
     * The options set for the channel, or null when it has none.
     */
    protected GenericOptions optionsOf(Channel channel) {
        // Maps each channel to the options set on the builder. A channel whose options were never
        // set, or any channel not listed here, gives null.
        switch (channel) {
            case GAD:
                return adMobOptions;
            case FAN:
                return fanOptions;
            case YM:
                return yeahMobiOptions;
            case MVT:
                return mobVistaOptions;
            case AL:
                return appLovinOptions;
            case MP:
                return moPubOptions;
            case ADX:
                return adXOptions;
            default:
                return null;
        }
    }

    /**
     * Builds the current channel's ad class, named className, through its (Context, options,
     * listener) constructor with this as the listener. Null when the channel has no options or its
     * class is not in the build.
     */
    protected Object createChannelAd(String className, Class<?> listenerType) {
        GenericOptions options = optionsOf(channel);
        if (options == null) {
            return null;
        }
        try {
            Class<?> adClass = context.getClassLoader().loadClass(className);
            // getDeclaredConstructor matches exact types, so the channel class must declare its
            // constructor with the options object's runtime class and with listenerType, not with
            // a supertype of either.
            Constructor<?> constructor = adClass.getDeclaredConstructor(Context.class, options.getClass(), listenerType);
            if (!constructor.isAccessible()) constructor.setAccessible(true);
            // this is passed as the listener, so it must be an instance of listenerType; otherwise
            // newInstance throws and null is returned.
            return constructor.newInstance(context, options, this);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    protected boolean dispatchChannel() {
        boolean isDispatched = false;

        // Prefers the remembered position over indexOf so that duplicate channels advance
        // correctly. With adPriority [GAD, FAN, GAD, MP] and priorityPos 2, the next channel is
        // MP, whereas indexOf(GAD) would give 0 and send the ad back to FAN. The remembered value
        // is used only while it is in range and still points at the current channel.
        int channelPos = priorityPos >= 0 && priorityPos < adPriority.size() && adPriority.get(priorityPos) == channel
                ? priorityPos : adPriority.indexOf(channel);

        // Nothing is dispatched when the current channel is absent from the list (-1) or is its
        // last entry, so the caller gets false.
        if (channelPos != -1 && channelPos + 1 < adPriority.size()) {
            isDispatched = true;

            Channel channel = adPriority.get(channelPos + 1);

            pendingPos = channelPos + 1;
            setChannel(channel);
        }

        return isDispatched;
    }

    public G getAd() {
        return ad;
    }

    public String getAdPlacementName() {
        return adPlacementName;
    }

    public List<Channel> getAdPriority() {
        return adPriority;
    }

    public Channel getChannel() {
        return channel;
    }

    public Context getContext() {
        return context;
    }

    public Channel getInitChannel() {
        return initChannel;
    }

    public L getListener() {
        return listener;
    }

    public boolean isAdLoaded() {
        return isAdLoaded;
    }

    /**
     * Does nothing when disabled. Otherwise validateAd may first move to a later channel. If no
     * channel is usable, the listener gets onAdFailedToLoad with the current, possibly null, ad
     * and code 0. Exceptions are printed, not rethrown.
     */
    public void load() {
        if (isEnabled) {
            try {
                if (validateAd()) {
                    ad.load();
                } else {
                    if (listener != null) {
                        listener.onAdFailedToLoad(ad, channel, "All ads are disabled/failed to load", 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void releaseListener() {
        listener = null;

        if (ad != null) {
            ad.setListener(null);
        }
    }

    public void reload() {
        reset();

        load();
    }

    /**
     * Returns to the initial channel and builds a fresh ad for it; the old ad is dropped without
     * any call on it.
     */
    public void reset() {
        isAdLoaded = false;

        setChannel(initChannel);
    }

    public void setAdPlacementName(String adPlacementName) {
        this.adPlacementName = adPlacementName;
    }

    /**
     * Every channel change goes through here. It records the position handed over by
     * dispatchChannel and creates the subclass's ad for the channel. When createAd gives null, it
     * advances at once, recursing through setChannel until an ad is made or the list ends. If
     * createAd throws, channel is already updated but ad keeps its old value.
     */
    public void setChannel(@NonNull Channel channel) {
        try {
            this.channel = channel;
            priorityPos = pendingPos;
            pendingPos = -1;

            ad = createAd();

            if (ad != null) {
                ad.setChannel(this.channel);
            } else {
                dispatchChannel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void setContext(Context context) {
        this.context = context;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    protected boolean validateAd() {
        boolean isValid;

        // Exits with true once the current ad exists and is enabled, and with false once
        // dispatchChannel has no further channel. Each pass that does not exit moves at least one
        // entry along adPriority.
        while (true) {
            if (ad != null && ad.isEnabled()) {
                isValid = true;
                break;
            } else if (!dispatchChannel()) {
                isValid = false;
                break;
            }
        }

        return isValid;
    }

    //class builder
    public static abstract class Builder<M extends MatrixAd, B extends Builder<M, B, L>, L extends GenericAdListener> {
        protected Context context;
        protected boolean isEnabled;
        protected GenericOptions fanOptions;
        protected GenericOptions adMobOptions;
        protected GenericOptions mobVistaOptions;
        protected GenericOptions yeahMobiOptions;
        protected GenericOptions appLovinOptions;
        protected GenericOptions moPubOptions;
        protected GenericOptions adXOptions;
        protected List<Channel> adPriority;
        protected Channel initChannel;
        protected L listener;
        protected String adPlacementName;

        /**
         * The no-argument constructor always throws, so a builder can only be made with a Context.
         */
        public Builder() {
            throw new RuntimeException("Can not create Builder!");
        }

        /**
         * Defaults are: enabled, no channel options, priority GAD, FAN, YM, MVT, AL, MP, ADX,
         * starting at GAD, and an empty placement name, which the MatrixAd constructor logs as an
         * error.
         */
        public Builder(@NonNull Context context) {
            this.context = context;

            isEnabled = true;

            fanOptions = null;
            adMobOptions = null;
            mobVistaOptions = null;
            yeahMobiOptions = null;
            appLovinOptions = null;
            moPubOptions = null;
            adXOptions = null;

            adPriority = new ArrayList<Channel>() {
                {
                    add(Channel.GAD);
                    add(Channel.FAN);
                    add(Channel.YM);
                    add(Channel.MVT);
                    add(Channel.AL);
                    add(Channel.MP);
                    add(Channel.ADX);
                }
            };

            initChannel = adPriority.get(0);

            adPlacementName = "";
        }

        public abstract M build();

        public B setAdMobOptions(@NonNull GenericOptions options) {
            this.adMobOptions = options;

            return (B) this;
        }

        public B setAdPlacementName(@NonNull String name) {
            this.adPlacementName = name;

            return (B) this;
        }

        /**
         * Parses a comma-separated list such as "MP, GAD" into [MP, GAD] and sets the initial
         * channel to MP. Entries are trimmed, and any entry whose parse throws is printed and
         * skipped. An empty string, or one with no valid entry, keeps the previous list and
         * initial channel. Calling setChannel afterwards overrides the initial channel chosen
         * here.
         */
        public B setAdPriority(@NonNull String adPriority) {
            if (!adPriority.isEmpty()) {
                List<Channel> channels = new LinkedList<>();

                for (String channel : adPriority.split(",")) {
                    try {
                        channels.add(Channel.fromString(channel.trim()));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (channels.size() > 0) {
                    this.adPriority = channels;

                    setChannel(this.adPriority.get(0));
                }
            }

            return (B) this;
        }

        public B setAdXOptions(@NonNull GenericOptions options) {
            this.adXOptions = options;

            return (B) this;
        }

        public B setAppLovinOptions(@NonNull GenericOptions options) {
            this.appLovinOptions = options;

            return (B) this;
        }

        /**
         * Sets only the starting channel; it is not added to adPriority, and a channel missing
         * from that list cannot dispatch onward.
         */
        public B setChannel(@NonNull Channel channel) {
            this.initChannel = channel;

            return (B) this;
        }

        public B setEnabled(boolean isEnabled) {
            this.isEnabled = isEnabled;

            return (B) this;
        }

        public B setFANOptions(@NonNull GenericOptions options) {
            this.fanOptions = options;

            return (B) this;
        }

        public B setListener(@NonNull L listener) {
            this.listener = listener;

            return (B) this;
        }

        public B setMoPubOptions(@NonNull GenericOptions options) {
            this.moPubOptions = options;

            return (B) this;
        }

        public B setMobVistaOptions(@NonNull GenericOptions options) {
            this.mobVistaOptions = options;

            return (B) this;
        }

        public B setYeahMobiOptions(@NonNull GenericOptions options) {
            this.yeahMobiOptions = options;

            return (B) this;
        }
    }
}
