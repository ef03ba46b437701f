/*
 * Runs submitted tasks on a cached thread pool that starts threads as needed and reuses idle ones;
 * a task's exception reaches the caller wrapped by Future.get.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.youtube.request;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TaskExecutor {
    static ExecutorService executor = Executors.newCachedThreadPool();

    public static <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }
}
