/*
 * Native ad for the MobVista channel, built from options that supply the ad unit id and enabled
 * flag. Its nested listener forwards load errors and impressions to the registered listener when
 * one is set, with this ad as the source.
 */
package com.calrevel.channel.mobvista;

import android.content.Context;

import com.calrevel.nativead.GenericNativeAd;
import com.calrevel.nativead.MatrixNativeAdListener;
import com.calrevel.nativead.options.MobVistaNativeOptions;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;

import java.util.List;

public class MobVistaNativeCalreVel extends GenericNativeAd {

    public MobVistaNativeCalreVel(Context context, MobVistaNativeOptions options, MatrixNativeAdListener listener) {
        super(context, options.getAdUnitId(), options.isEnabled(), listener);
    }

    @Override
    public void load() {
    }

    static class MobVistaNativeListener {
        final MobVistaNativeCalreVel matrix;

        MobVistaNativeListener(MobVistaNativeCalreVel matrix) {
            this.matrix = matrix;
        }

        public void onAdFramesLoaded(List<Frame> list) {

        }

        public void onAdLoadError(String error) {
            if(matrix.getListener() != null) {
                // The failure is reported with the ad's channel field, which may be null, and an
                // error code of 0.
                matrix.getListener().onAdFailedToLoad(matrix, matrix.channel, error, 0);
            }
        }

        public void onAdLoaded(List<Campaign> list, int type) {

        }

        /**
         * The type argument is not passed on; only the impression itself is reported.
         */
        public void onLoggingImpression(int type) {
            if(matrix.getListener() != null) {
                matrix.getListener().onAdImpression(matrix);
            }
        }
    }
}
