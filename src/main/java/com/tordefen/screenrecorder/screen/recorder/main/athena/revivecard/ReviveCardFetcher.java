/*
 * Runs the revive-card requests and forwards each request's success or error to ReviveCardListener
 * callbacks, ignoring onStart. fetchReviveCard and fetchReviveCardByCode start a new request on
 * every call and answer only the listener they were given. addListenerAndFetch instead shares one
 * request among every caller waiting at the time, through the static listener list.
 */
package com.tordefen.screenrecorder.screen.recorder.main.athena.revivecard;

import java.util.ArrayList;
import java.util.List;

import com.tordefen.screenrecorder.screen.recorder.main.athena.api.revive.ReviveCardResponse;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.revive.ReviveCodeRequest;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.revive.invite.ReviveCodeByCodeRequest;
import com.tordefen.screenrecorder.screen.recorder.main.athena.api.revive.subscribe.ReviveCardRequest;
import com.tordefen.screenrecorder.screen.recorder.main.live.tools.BaseBdussRequest;

public class ReviveCardFetcher {

    /**
     * Static and shared across the process: holds callers waiting on the current
     * addListenerAndFetch request and is emptied once that request answers.
     */
    private static List<ReviveCardListener> listeners = new ArrayList<>();

    public static void fetchReviveCard(final ReviveCardListener listener) {
        new ReviveCodeRequest(new BaseBdussRequest.RequestCallback<ReviveCardResponse
                .ReviveCardInfo>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(ReviveCardResponse.ReviveCardInfo reviveCardInfo) {
                listener.onSuccess(reviveCardInfo);
            }

            @Override
            public void onError(String msg) {
                listener.onFailure(msg);
            }
        }).execute();
    }

    /**
     * Same forwarding as fetchReviveCard, but the request is built around the given code.
     */
    public static void fetchReviveCardByCode(String code, final ReviveCardListener listener) {
        new ReviveCodeByCodeRequest(code, new BaseBdussRequest.RequestCallback<ReviveCardResponse
                .ReviveCardInfo>() {

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(ReviveCardResponse.ReviveCardInfo reviveCardInfo) {
                listener.onSuccess(reviveCardInfo);
            }

            @Override
            public void onError(String msg) {
                listener.onFailure(msg);
            }
        }).execute();
    }

    /**
     * A request starts only when nobody is already waiting. For example, caller A finds the list
     * empty, starts the request and is added; caller B arrives before the response and is only
     * added. The single result then reaches A and then B in order.
     */
    public static void addListenerAndFetch(final ReviveCardListener listener) {
        // add listener
        if (listeners.isEmpty()) {
            new ReviveCardRequest(new BaseBdussRequest.RequestCallback<ReviveCardResponse
                    .ReviveCardInfo>() {
                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(ReviveCardResponse.ReviveCardInfo reviveCardInfo) {
                    for (ReviveCardListener l : listeners) {
                        l.onSuccess(reviveCardInfo);
                    }
                    // Cleared after every listener has been notified, so each waiting caller gets
                    // one result and the next call starts a new request.
                    listeners.clear();
                }

                @Override
                public void onError(String msg) {
                    for (ReviveCardListener l : listeners) {
                        l.onFailure(msg);
                    }
                    listeners.clear();
                }
            }).execute();
        }
        listeners.add(listener);
    }

    public interface ReviveCardListener {
        void onSuccess(ReviveCardResponse.ReviveCardInfo reviveCardInfo);

        void onFailure(String msg);
    }
}
