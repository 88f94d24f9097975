package com.calravio.pickit;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.sharperimagemini.R;

/**
 * How to connect the phone to the printer; shown on the first start, from the help button and
 * when no printer is found.
 */
public class HelpActivity extends PickitActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		// The hint names the default brand, as on the landing screen
		TextView connectWifi = (TextView) findViewById(R.id.text_help_connect_wifi);
		String text = getString(R.string.help_page_connect_to_wifi);
		// Only the literal "Direct-Pickit-xxxx" is replaced. A translation without it is shown
		// unchanged.
		text = text.replace("Direct-Pickit-xxxx", "Direct-" + P2PService.brandName + "-xxxx");
		connectWifi.setText(text);

		findViewById(R.id.helpCloseButton).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.helpCloseButton) {
			finish();
			// Set right after finish, so the close slides instead of using the default transition.
			overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
		}
	}
}
