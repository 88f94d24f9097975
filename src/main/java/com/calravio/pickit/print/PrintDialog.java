/*
 * Wires the print controls found in the host activity's layout and reports user actions to that
 * activity's handler as messages. The copies count stays between 1 and MAX_COPIES, and its text is
 * refreshed after every click. The host calls onResume and onPause so that, while the screen is
 * visible, the print button's enabled state follows the shared printer list in P2PService.
 */
package com.calravio.pickit.print;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calravio.pickit.R;
import com.calravio.pickit.print.ppvp.P2PService;

/**
 * The print bar inside the activity's layout: the number of copies, the polaroid switch (sends -2
 * when it turns on, -3 when off) and the print button, enabled while a printer is there (sends -1).
 */
public class PrintDialog implements View.OnClickListener {
	public static final int MAX_COPIES = 9;

	Activity activity;
	Handler handler;
	int copies = 1;
	int polaroidMode = 0;

	View printButton;
	ToggleButton polaroidButton;
	TextView copiesText;

	/**
	 * Finds its views by id in the activity, so it must be built after setContentView, and the
	 * layout must hold every id of the bar.
	 */
	public PrintDialog(Activity activity, Handler handler, boolean showCopies, boolean showPolaroid) {
		this.activity = activity;
		this.handler = handler;
		printButton = activity.findViewById(R.id.btn_titlebar_print);
		polaroidButton = (ToggleButton) activity.findViewById(R.id.btn_titlebar_polaroid);
		copiesText = (TextView) activity.findViewById(R.id.btn_titlebar_copies);
		View plus = activity.findViewById(R.id.btn_titlebar_plus);
		View minus = activity.findViewById(R.id.btn_titlebar_minus);

		printButton.setOnClickListener(this);
		polaroidButton.setOnClickListener(this);
		plus.setOnClickListener(this);
		minus.setOnClickListener(this);
		int copiesVisibility = showCopies ? View.VISIBLE : View.GONE;
		plus.setVisibility(copiesVisibility);
		minus.setVisibility(copiesVisibility);
		copiesText.setVisibility(copiesVisibility);
		polaroidButton.setVisibility(showPolaroid ? View.VISIBLE : View.GONE);
		copiesText.setText("" + copies);
	}

	public void onResume() {
		// Each change of the printer list reaches deviceListChangedHandler, which runs showPrinter
		// again; it is also called here because the list may have changed while paused.
		P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
		showPrinter();
	}

	public void onPause() {
		P2PService.unRegisterDeviceListChangeHandler(deviceListChangedHandler);
	}

	/**
	 * Returns 0 when the switch is off and 1 when it is on.
	 */
	public int isPolaroidMode() {
		return polaroidMode;
	}

	public int getCopies() {
		return copies;
	}

	Handler deviceListChangedHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			showPrinter();
		}
	};

	void showPrinter() {
		printButton.setEnabled(P2PService.availableDevices.size() > 0);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// At 9 copies a plus click changes nothing, and at 1 a minus click changes nothing; such a
		// click matches none of the later ids either.
		if (id == R.id.btn_titlebar_plus && copies < MAX_COPIES) {
			copies++;
		} else if (id == R.id.btn_titlebar_minus && copies > 1) {
			copies--;
		} else if (id == R.id.btn_titlebar_polaroid) {
			// The state is kept here and pushed to the button, so the shown state always follows
			// polaroidMode.
			polaroidMode = polaroidMode == 0 ? 1 : 0;
			polaroidButton.setChecked(polaroidMode != 0);
			handler.sendEmptyMessage(polaroidMode != 0 ? -2 : -3);
		} else if (id == R.id.btn_titlebar_print) {
			// Checked again at click time because the list can empty after the button was enabled.
			if (P2PService.availableDevices.size() > 0) {
				handler.sendEmptyMessage(-1);
			} else {
				Toast.makeText(activity, R.string.printer_not_found, Toast.LENGTH_SHORT).show();
			}
		}
		// Runs after every click, including print and polaroid clicks.
		copiesText.setText("" + copies);
	}
}
