/*
 * Base for the API tasks: call runs compute, reports any Exception through ErrorReporter and then
 * rethrows that same exception, while Errors pass through unreported.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request;

import java.util.concurrent.Callable;

public abstract class YoutubeTask<V> implements Callable<V> {
    @Override
    public final V call() throws Exception {
        try {
            return compute();
        } catch (Exception e) {
            ErrorReporter.reportError(e);
            throw e;
        }
    }

    protected abstract V compute() throws Exception;
}
