/*
 * Wraps a SubscribeChecker listener in a Runnable whose run calls onError, so SubscribeChecker can
 * post the error callback to the main thread.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.revivecard;

final class CallbackRunnable implements Runnable {
    private final SubscribeChecker.SubscribeStateListener callback;

    private CallbackRunnable(final SubscribeChecker.SubscribeStateListener callback) {
        this.callback = callback;
    }

    static Runnable of(final SubscribeChecker.SubscribeStateListener callback) {
        return new CallbackRunnable(callback);
    }

    @Override
    public void run() {
        callback.onError();
    }
}
