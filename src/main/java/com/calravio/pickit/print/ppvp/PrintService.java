package com.calravio.pickit.print.ppvp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Queue of print jobs, each sent to its printer by a PrintController.
 */
public class PrintService extends Service {
	static PrintJob currentJob = null;

	public static void addPrintJob(String path, int copies, P2PService.PrinterDevice device) {
	}

	public static PrintJob getCurrentJob() {
		return currentJob;
	}

	public static boolean printInProgress() {
		return currentJob != null;
	}

	public static void sendResume() {
	}

	/**
	 * Text for the job's status; job may be null.
	 */
	public static String getStatusTextForJob(Context context, PrintJob job) {
		return "";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
