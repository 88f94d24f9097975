package com.calravio.pickit.commonui;

import android.support.v4.app.FragmentActivity;

import com.calravio.pickit.application.PickitApplication;

/**
 * Base of every screen: tells PickitApplication which activity is in front, and receives the
 * printer's own print button through printButtonPressedEvent.
 */
public class PickitActivity extends FragmentActivity {

	@Override
	protected void onResume() {
		super.onResume();
		// Reported on every resume, including a return from another screen.
		PickitApplication.activityResumed(this);
	}

	@Override
	protected void onPause() {
		PickitApplication.activityPaused();
		super.onPause();
	}

	/**
	 * Called by DeviceButtonListener when the printer's print button is pressed; screens that can
	 * print override it.
	 */
	public void printButtonPressedEvent() {
	}
}
