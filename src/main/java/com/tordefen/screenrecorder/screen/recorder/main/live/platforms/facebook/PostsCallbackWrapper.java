package com.tordefen.screenrecorder.screen.recorder.main.live.platforms.facebook;

/**
 * Keeps the given PostsCallback in a final field set at construction.
 */
final class PostsCallbackWrapper {

    private final FacebookApi.PostsCallback listener;

    PostsCallbackWrapper(FacebookApi.PostsCallback postsCallback) {
        this.listener = postsCallback;
    }
}
