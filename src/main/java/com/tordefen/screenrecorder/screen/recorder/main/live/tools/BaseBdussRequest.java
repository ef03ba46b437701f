/*
 * Runs one API call that needs a valid bduss session and delivers a converted result to a
 * RequestCallback. When the stored session looks invalid, execute first waits on BdussLoginManager
 * for a login and then sends the call. When the session looks valid, it sends the call directly.
 * If the server then answers unauthorized, the session is cleared and the call is repeated once
 * after a fresh login. Subclasses supply the Retrofit call and a converter that maps the response
 * or the error to a RequestResult.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.tools;

import com.tordefen.screenrecorder.screen.recorder.main.live.tools.donate.ApiResponse;
import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class BaseBdussRequest<T extends ApiResponse, R extends  ApiResponse.BaseResult> {

    /**
     * True from the moment any execute method runs until onResult or onError clears it; callers
     * can read it through isStarted.
     */
    private boolean started = false;

    private final RequestCallback<R> callback;

    protected abstract Call<T> createCall();
    protected abstract ResultConverter<T, R> createConverter();

    public BaseBdussRequest(RequestCallback<R> cb) {
        this.callback = cb;
    }

    /**
     * Only execute calls onStart; executeWithBduss and executeRequest, when called directly, skip
     * it.
     */
    public void execute() {
        started = true;
        if (callback != null) {
            callback.onStart();
        }

        if (! BdussLoginManager.isBdussValid()) {
            executeWithBduss();
        } else {
            Call<T> call = createCall();
            call.enqueue(new ResponseCallback(createConverter(), false));
        }
    }

    /**
     * Queues a listener and, if no login is already pending, starts one; the call is sent only
     * after the login succeeds, and a login failure goes straight to onError.
     */
    public void executeWithBduss() {
        started = true;
        BdussLoginManager.addListener(new BdussLoginManager.BdussListener() {
            @Override
            public void onSuccess() {
                executeRequest();
            }

            @Override
            public void onFailure(String message) {
                Logger.error("RequestWithBDUSS", message);
                onError(message);
            }
        });
    }

    /**
     * Passes retried as true, so an unauthorized answer to this call is handed to the converter
     * instead of starting another login.
     */
    public void executeRequest() {
        started = true;
        Call<T> call = createCall();
        call.enqueue(new ResponseCallback(createConverter(), true));
    }

    public boolean isStarted() {
        return started;
    }

    private void onResult(R result) {
        if (callback != null) {
            callback.onSuccess(result);
        }
        started = false;
    }

    private void onError(String msg) {
        Logger.error("RequestWithBDUSS", msg);
        if (callback != null) {
            callback.onError(msg);
        }
        started = false;
    }

    private class ResponseCallback implements Callback<T> {

        /**
         * False only for the first attempt made by execute on an already valid session; it is what
         * limits the re-login to one per execute.
         */
        boolean retried = false;
        private ResultConverter<T, R> converter;

        ResponseCallback(ResultConverter<T, R> converter, boolean retried) {
            this.converter = converter;
            this.retried = retried;
        }

        @Override
        public void onResponse(Call<T> call, Response<T> response) {
            ApiResponse body = response.body();
            // On an unauthorized answer, clear the bduss, log in again and retry once.
            if (body != null && body.isUnauthorized() && ! retried) {
                // Clearing the stored name drops the bduss header and makes isBdussValid false
                // until the login below stores a new value.
                LiveToolsPreferences.setSessionUserName("");
                BdussLoginManager.addListener(new BdussLoginManager.BdussListener() {
                    @Override
                    public void onSuccess() {
                        executeRequest();
                    }

                    @Override
                    public void onFailure(String message) {
                        onError(message);
                    }
                });
            } else {
                // Any other body, a null body included, goes to the converter, which decides
                // whether this counts as success or error.
                RequestResult<R> result = converter.convert(response);
                if (result.isSuccess()) {
                    onResult(result.getData());
                } else {
                    onError(result.getMessage());
                }
            }
        }

        @Override
        public void onFailure(Call<T> call, Throwable t) {
            // Reached on transport errors, including the StatusCodeException thrown for non-2xx
            // responses, so the converter also shapes HTTP status failures.
            RequestResult<R> result = converter.convertError(t);
            onError(result.getMessage());
        }
    }


    public interface ResultConverter<T extends ApiResponse, R extends ApiResponse.BaseResult> {
        RequestResult<R> convert(Response<T> response);
        RequestResult<R> convertError(Throwable t);
    }

    /**
     * success follows whichever setter ran last: setData marks it true and setMessage marks it
     * false; a result on which neither was called reads as a failure with a null message.
     */
    public static class RequestResult<R extends ApiResponse.BaseResult> {
        private boolean success = false;
        private String message;
        private R data;

        public R getData() {
            return data;
        }

        public void setData(R data) {
            this.data = data;
            this.success = true;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
            this.success = false;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    public interface RequestCallback<R extends ApiResponse.BaseResult> {
        void onStart();
        void onSuccess(R result);
        void onError(String message);
    }
}
