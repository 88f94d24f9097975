package com.calravio.pickit.print;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.print.ppvp.P2PService;

/**
 * The print bar inside the activity's layout: the printer's name, the number of copies, the
 * polaroid switch (sends -2 when it turns on, -3 when off) and the print button (sends -1 when a
 * printer is there).
 */
public class PrintDialog implements View.OnClickListener {
	public static final int MAX_COPIES = 9;

	Activity activity;
	Handler handler;
	int copies = 1;
	int polaroidMode = 0;

	View printButton;
	View polaroidButton;
	TextView copiesText;
	TextView printerName;

	public PrintDialog(Activity activity, Handler handler, boolean showCopies, boolean showPolaroid) {
		this.activity = activity;
		this.handler = handler;
		printButton = activity.findViewById(R.id.btn_titlebar_print);
		polaroidButton = activity.findViewById(R.id.btn_titlebar_polaroid);
		copiesText = (TextView) activity.findViewById(R.id.text_copies_num);
		printerName = (TextView) activity.findViewById(R.id.textview_titlebar_printername);

		printButton.setOnClickListener(this);
		polaroidButton.setOnClickListener(this);
		activity.findViewById(R.id.btn_titlebar_plus).setOnClickListener(this);
		activity.findViewById(R.id.btn_titlebar_minus).setOnClickListener(this);
		activity.findViewById(R.id.layout_copies).setVisibility(showCopies ? View.VISIBLE : View.GONE);
		polaroidButton.setVisibility(showPolaroid ? View.VISIBLE : View.GONE);
		copiesText.setText("" + copies);
	}

	public void onResume() {
		P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
		showPrinter();
	}

	public void onPause() {
		P2PService.unRegisterDeviceListChangeHandler(deviceListChangedHandler);
	}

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
		if (P2PService.availableDevices.size() > 0) {
			printerName.setText(P2PService.availableDevices.get(0).deviceName);
		} else {
			printerName.setText(R.string.printer_not_found);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_titlebar_plus && copies < MAX_COPIES) {
			copies++;
		} else if (id == R.id.btn_titlebar_minus && copies > 1) {
			copies--;
		} else if (id == R.id.btn_titlebar_polaroid) {
			polaroidMode = polaroidMode == 0 ? 1 : 0;
			polaroidButton.setSelected(polaroidMode != 0);
			handler.sendEmptyMessage(polaroidMode != 0 ? -2 : -3);
		} else if (id == R.id.btn_titlebar_print) {
			if (P2PService.availableDevices.size() > 0) {
				handler.sendEmptyMessage(-1);
			} else {
				Toast.makeText(activity, R.string.printer_not_found, Toast.LENGTH_SHORT).show();
			}
		}
		copiesText.setText("" + copies);
	}
}
