package com.calrevel.channel.mobvista;

import com.calrevel.nativead.MatrixNativeAdListener;
import com.mobvista.msdk.out.Campaign;
import com.mobvista.msdk.out.Frame;

import java.util.List;

class MobVistaNativeCalreVel$1 {
    final MobVistaNativeCalreVel matrix;

    MobVistaNativeCalreVel$1(MobVistaNativeCalreVel matrix) {
        this.matrix = matrix;
    }

    public void onAdFramesLoaded(List<Frame> list) {

    }

    public void onAdLoadError(String error) {
        if(matrix.getListener() != null) {
            ((MatrixNativeAdListener) matrix.getListener()).onAdFailedToLoad(matrix, matrix.channel, error, 0);
        }
    }

    public void onAdLoaded(List<Campaign> list, int type) {

    }

    public void onLoggingImpression(int type) {
        if(matrix.getListener() != null) {
            ((MatrixNativeAdListener) matrix.getListener()).onAdImpression(matrix);
        }
    }
}
