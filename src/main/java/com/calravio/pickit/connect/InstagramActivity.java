package com.calravio.pickit.connect;

import com.calravio.pickit.commonui.PickitActivity;

/**
 * Signs in to Instagram and hosts InstagramGridFragment; apply prints the selected photo.
 */
public class InstagramActivity extends PickitActivity implements InstagramGridFragment.IInstagramItemSelectedListener {

	@Override
	public void instagramItemSelected(int position) {
	}

	@Override
	public void showPrintButton(boolean show) {
	}

	@Override
	public void accessTokenError() {
	}
}
