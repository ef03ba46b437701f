/*
 * Fetches a channel's donation settings from the donate service through a Retrofit call. It can
 * run asynchronously, delivering results to a DonateInfoCallback, or synchronously, returning a
 * DonateInfo or null. The async path stores its call in a shared static field, so clearDonateInfo
 * can cancel it along with any RequestManager requests tagged "dntmng". Both paths turn a body
 * whose isDonatable() is true into a fresh DonateInfo, copying canDonate and url from the nested
 * result.
 */
package com.tordefen.screenrecorder.screen.recorder.main.videos.live.channel;

import com.android.volley.VolleyError;
import com.tordefen.screenrecorder.editor.R;
import com.tordefen.screenrecorder.screen.recorder.DuRecorderApplication;
import com.tordefen.screenrecorder.screen.recorder.network.RequestManager;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.DonateApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.DonatableResponse;
import com.tordefen.screenrecorder.screen.recorder.main.videos.live.model.DonateInfo;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;

public class DonateInfoFetcher {

    /**
     * Holds the most recent asynchronous call and is volatile, so a cancel from another thread
     * sees the latest value; each new async request overwrites it, so only the last one started
     * can be canceled here.
     */
    private static volatile Call<DonatableResponse> sPendingCall;

    public static void clearDonateInfo() {
        RequestManager.cancelAll("dntmng");
        // The field is copied into a local, so a concurrent replacement cannot change it between
        // the null check and cancel().
        Call<DonatableResponse> pending = sPendingCall;
        if (pending != null) {
            pending.cancel();
        }
    }

    public static void fetchDonateInfo(String channelId, final DonateInfoCallback callback) {
        String lang = DuRecorderApplication.getAppContext().getString(
                R.string.durec_current_language);
        Logger.info("dntmng", "channelId = " + channelId);
        requestDonateInfo(channelId, lang, callback);
    }

    private static void requestDonateInfo(String channelId, String language, final DonateInfoCallback callback) {
        Logger.info("dntmng", "getDonateInfoOfChannelFromCMS");
        DonateApi api = ApiClient.getService(DonateApi.class);
        Call<DonatableResponse> call = api.getDonatable(channelId);
        sPendingCall = call;
        call.enqueue(new Callback<DonatableResponse>() {
                   @Override
                   public void onResponse(Call<DonatableResponse> call, Response<DonatableResponse> response) {
                       Logger.info("dntmng", "onResponse");
                       // A response that arrives after clearDonateInfo canceled the call is
                       // dropped, so the caller gets neither onSuccess nor onError.
                       if (call.isCanceled()) {
                           return;
                       }
                       if (callback == null) {
                           Logger.info("dntmng", "callback is null");
                       } else {
                           DonatableResponse body = response.body();
                           // A missing body and a body that is not donatable are both reported as
                           // the same "empty body" error.
                           if (body != null && body.isDonatable()) {
                               DonatableResponse.DonatableResult donatable = body.donatable;
                               DonateInfo info = new DonateInfo();
                               info.canDonate = donatable.isDonate();
                               info.url = donatable.url;

                               callback.onSuccess(info);
                           } else {
                               callback.onError(new VolleyError("empty body"));
                               Logger.info("dntmng", "empty body");
                           }
                       }
                   }

                   @Override
                   public void onFailure(Call<DonatableResponse> call, Throwable t) {
                       Logger.infoWithError("dntmng", "onFail", t);
                       // Failures caused by cancellation are logged but never delivered to the
                       // callback.
                       if (callback != null && !call.isCanceled()) {
                           callback.onError(new VolleyError(t.getMessage()));
                       }
                   }
               });
    }


    /**
     * Blocks on call.execute(), so on Android it cannot run on the main thread. It returns null
     * for a non-200 status, a missing or non-donatable body, or an IOException. This call is not
     * stored in sPendingCall, so clearDonateInfo cannot cancel it.
     */
    public static DonateInfo fetchDonateInfoSync(String channelId) {
        Logger.info("dntmng", "getDonateInfoOfChannelSync");
        DonateInfo info = null;
        try {
            DonateApi api = ApiClient.getService(DonateApi.class);
            Call<DonatableResponse> call = api.getDonatable(channelId);
            Response<DonatableResponse> response = call.execute();
            Logger.info("dntmng", "onResponse");

            // Only an exact 200 counts, so another 2xx code such as 204 also yields null.
            if (response.code() != 200) {
                Logger.info("dntmng", "not 200");
            } else {
                DonatableResponse body = response.body();
                if (body != null && body.isDonatable()) {
                    DonatableResponse.DonatableResult donatable = body.donatable;
                    info = new DonateInfo();
                    info.canDonate = donatable.isDonate();
                    info.url = donatable.url;

                } else {
                    Logger.info("dntmng", "empty body");
                }
            }
        } catch (IOException e) {
            Logger.infoWithError("dntmng", "onFail", e);
        }

        return info;
    }

    /**
     * For an async request that is not canceled and has a non-null callback, exactly one of these
     * two methods is called.
     */
    public interface DonateInfoCallback {
        void onSuccess(DonateInfo donateInfo);

        void onError(VolleyError volleyError);
    }
}
