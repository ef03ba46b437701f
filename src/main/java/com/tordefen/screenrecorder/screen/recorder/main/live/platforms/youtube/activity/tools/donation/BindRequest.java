/*
 * Changes one donation setting per request and returns the user info the server sends back. The
 * setting can be the email, the donatable flag or the minimum reward amount. The caller first
 * calls a setter, which builds the matching DonateApi call and stores it, then starts the request.
 * createCall simply hands that stored call to the base class. The converter yields data only when
 * the body reports success and contains a user.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.activity.tools.donation;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.ApiClient;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.DonateApi;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.UpdateResponse;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.UserInfo;

import retrofit2.Call;
import retrofit2.Response;

public class BindRequest extends BaseBdussRequest<UpdateResponse, UserInfo> {
    // Chosen by one of the setters below before the request is executed
    private Call<UpdateResponse> call;

    public BindRequest(RequestCallback<UserInfo> callback) {
        super(callback);
    }

    @Override
    protected Call<UpdateResponse> createCall() {
        // Returns whichever call the most recent setter built, or null if no setter ran.
        return call;
    }

    @Override
    protected ResultConverter<UpdateResponse, UserInfo> createConverter() {
        return new ResultConverter<UpdateResponse, UserInfo>() {
            @Override
            public RequestResult<UserInfo> convert(Response<UpdateResponse> response) {

                UpdateResponse body = response.body();
                RequestResult<UserInfo> result = new RequestResult<>();
                // Retrofit also leaves the body null for non-2xx statuses, so those end here.
                if (body == null) {
                    result.setMessage("body is null");
                    return result;
                } else {
                    if (body.isSuccess()) {
                        // A success code alone is not enough; without a user object the result
                        // carries "result is null:" instead of data.
                        if (body.user != null) {
                            result.setData(body.user);
                        } else {
                            result.setMessage("result is null:");
                            return result;
                        }
                    } else {
                        // Unlike the other requests, the body's code is not appended, so the
                        // message ends at the colon.
                        result.setMessage("code is not 200:");
                        return result;
                    }
                }
                return result;
            }

            @Override
            public RequestResult<UserInfo> convertError(Throwable throwable) {
                RequestResult<UserInfo> result = new RequestResult<>();
                result.setMessage(throwable.getMessage());
                return result;
            }
        };

    }

    /**
     * Throws once the base request reports it has started, so the stored call cannot be replaced
     * mid-flight.
     */
    private void checkNotStarted() {
        if (isStarted()) {
            throw new IllegalStateException("You must call this before execute");
        }
    }

    /**
     * Each setter returns this for chaining, but chained setters overwrite one another's call.
     * Only the last one called takes effect.
     */
    public BindRequest setEmail(String email) {
        checkNotStarted();
        call = ApiClient.getService(DonateApi.class).updateEmail(email);

        return this;
    }

    public BindRequest setDonatable(boolean donatable) {
        checkNotStarted();
        // The flag is sent as 1 for true and 0 for false.
        call = ApiClient.getService(DonateApi.class).updateDonatable(donatable ? 1 : 0);
        return this;
    }

    public BindRequest setMinRewardAmount(long minRewardAmount) {
        checkNotStarted();
        // The amount is passed through unchanged; no range or sign check happens here.
        call = ApiClient.getService(DonateApi.class).updateMinRewardAmount(minRewardAmount);
        return this;
    }

}
