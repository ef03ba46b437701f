/*
 * Broadcast receiver that only logs each receipt under tag "scr"; it does not read the intent or
 * use the context.
 */
package com.tordefen.screenrecorder.screen.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordefen.screenrecorder.screen.recorder.utils.Logger;

public class ShortcutReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.info("scr", "ShortcutReceiver onReceive");
	}
}
