/*
 * Shortcut entry point with no screen of its own: it reports the shortcut launch, prepares and
 * sends a PastaReporter report, then finishes at once.
 */
package com.tordefen.screenrecorder.editor.main.scene.shortcut;

import android.app.Activity;
import android.os.Bundle;

import com.tordefen.screenrecorder.editor.report.PastaReporter;
import com.tordefen.screenrecorder.editor.report.analytics.Analytics;

/**
 *
 * 快捷方式跳转转发 Activity
 */
public class ScreenRecordProxyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.getInstance().reportShortcutLaunch();

		PastaReporter.getInstance(this).prepare();
		PastaReporter.getInstance(this).report();

		finish();
	}
}
