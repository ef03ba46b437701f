/*
 * Base for presenters that holds an application context and a PresenterCallback view. Lifecycle
 * hooks do nothing unless overridden, and detach() clears the view.
 */
package com.tordefen.screenrecorder.screen.recorder.main.live.common.presenter;

import android.content.Context;

public abstract class BasePresenter {
    public PresenterCallback view;
    protected Context context;
    public BasePresenter(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setView(PresenterCallback view) {
        this.view = view;
    }



    public void onStart() {
    }

    public void onResume() {
    }

    public void onStop() {
    }

    public void detach() {
        view = null;
    }

}
