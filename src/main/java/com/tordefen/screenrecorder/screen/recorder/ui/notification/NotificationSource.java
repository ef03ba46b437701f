/*
 * Contract for anything that supplies a notification's click intent and its content RemoteViews.
 */
package com.tordefen.screenrecorder.screen.recorder.ui.notification;

import android.content.Intent;
import android.widget.RemoteViews;

/**
 * 用于构造notification
 *
 */
interface NotificationSource {
    Intent getClickIntent();
    RemoteViews createRemoteViews();
}
