package com.calravio.pickit.print;

import android.app.Activity;
import android.os.Handler;

/**
 * The print bar: copies, polaroid toggle (sends -2 on, -3 off) and print (sends -1) to handler.
 */
public class PrintDialog {
	Activity activity;
	Handler handler;
	int copies = 1;
	int polaroidMode = 0;

	public PrintDialog(Activity activity, Handler handler, boolean showCopies, boolean showPolaroid) {
		this.activity = activity;
		this.handler = handler;
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/** 0 - normal print, otherwise polaroid. */
	public int isPolaroidMode() {
		return polaroidMode;
	}

	public int getCopies() {
		return copies;
	}
}
