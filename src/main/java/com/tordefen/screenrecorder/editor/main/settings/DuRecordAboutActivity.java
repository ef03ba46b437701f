/*
 * About screen. It fills the toolbar with a title and a back listener, and shows the app's version
 * name from the package manager. It also adds an underlined protocol link that opens
 * DuRecordProtocolActivity.
 */
package com.tordefen.screenrecorder.editor.main.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.tordefen.screenrecorder.editor.BaseActivity;
import com.tordefen.screenrecorder.editor.R;

/**
 * 
 * 关于页，显示版本以及相关信息
 */
public class DuRecordAboutActivity extends BaseActivity implements View.OnClickListener {
	
	private TextView appNameText;
	
	private TextView versionText;
	
	private TextView protocolText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.durec_about_activity);
        initToolbar();
        initViews();
    }

	@Override
	public String getPageTitle() {
		return "关于我们页";
	}

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.durecord_about_title_bar);
        toolbar.setTitle("");
        // The toolbar is passed to the inherited method a before its title view and back button
        // are set up.
        a(toolbar);

        TextView title = (TextView) toolbar.findViewById(R.id.durec_title);
		title.setText(R.string.durec_menu_about);
        toolbar.findViewById(R.id.durec_back).setOnClickListener(new AboutBackClickListener(this));
    }

	private void initViews() {
		appNameText = (TextView) findViewById(R.id.durecord_about_app_name);
		
		versionText = (TextView) findViewById(R.id.durecord_about_version);
		versionText.setText(getAppVersion(this));
		
		protocolText = (TextView) findViewById(R.id.durecord_about_protocol);
		// setFlags replaces every paint flag with underline alone; it does not add underline to
		// the flags already set.
		protocolText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// This listener is set only on the protocol text; the identity check in onClick depends on
		// that.
		protocolText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v == protocolText) {
			Intent intent = new Intent();
			intent.setClass(this, DuRecordProtocolActivity.class);
			startActivity(intent);
		}
	}
	
	/**
	 * Returns an empty string if the package lookup fails, and the stack trace is printed.
	 */
	private static String getAppVersion(Context context) {
		String version = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}
}
