/*
 * Shows the app name followed by the installed version name, and closes with a slide animation
 * when the close button is tapped.
 */
package com.calravio.pickit;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.sharperimagemini.R;

/**
 * Shows the app's version.
 */
public class InfoActivity extends PickitActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info);

		TextView version = (TextView) findViewById(R.id.textview_info_version);
		try {
			// If the lookup throws NameNotFoundException, only the stack trace is printed and the
			// label keeps the text the layout gave it.
			String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			version.setText(getString(R.string.app_name) + " " + versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		findViewById(R.id.closeButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.closeButton) {
			finish();
			// Set right after finish so the closing uses the slide animations.
			overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
		}
	}
}
