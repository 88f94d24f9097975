/*
 * Runs print jobs one after another from a static queue that activities reach without binding to
 * the service. addPrintJob appends a job and starts it when nothing runs; startNextJob builds a
 * PrintController for the head of the queue from the file's bytes, and the controller reports back
 * through handler, where a stopped controller's job is removed and the next one started. Every
 * change to the queue happens under the jobs lock. The device button listener is paused while a
 * job holds the printer and resumed when the queue empties or the service is destroyed.
 */
package com.calravio.pickit.print.ppvp;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.calravio.pickit.R;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.common.Utils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the queue of print jobs and sends them one at a time, each through its own
 * PrintController. The controller's messages: 0 a status changed, 1 the firmware update is done,
 * 2 older firmware was found and the user is asked whether to update it.
 */
public class PrintService extends Service {
	/**
	 * Set in onCreate and cleared in onDestroy; jobs only start while it is set.
	 */
	static PrintService printService = null;
	/**
	 * Also serves as the lock for the queue, currentJob and pc; the head of the list is the
	 * running job.
	 */
	static List<PrintJob> jobs = new ArrayList<PrintJob>();
	static PrintJob currentJob = null;
	static PrintController pc = null;
	/**
	 * The job that ended or failed last, kept so the status text can tell how it ended once
	 * currentJob is null.
	 */
	static PrintJob lastJob = null;
	/**
	 * Set when the printer reports a finished firmware update, cleared each time a new job is
	 * queued.
	 */
	static boolean firmwareUpdated = false;

	@Override
	public void onCreate() {
		printService = this;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		synchronized (jobs) {
			// Stops the running controller and drops every queued job.
			if (pc != null) pc.forceStop();
			pc = null;
			currentJob = null;
			jobs.clear();
		}
		DeviceButtonListener.resumeListening();
		printService = null;
	}

	public static void addPrintJob(String path, int copies, P2PService.PrinterDevice device) {
		PrintJob job = new PrintJob();
		job.fileName = path;
		job.numCopies = copies;
		job.address = device.address;
		job.bluetoothDevice = device.bluetoothDevice;
		job.connectionType = device.connectionType;
		synchronized (jobs) {
			firmwareUpdated = false;
			jobs.add(job);
			Log.d("test", "Print job added: " + path + " x" + copies + ", in queue: " + jobs.size());
			// If a job is running, this one waits; the handler starts it when the current
			// controller stops.
			if (currentJob == null) startNextJob();
		}
	}

	/** Called with the jobs lock held. */
	static void startNextJob() {
		// Without a running service the job stays queued and is tried again on the next
		// addPrintJob; an empty queue ends the run and gives the printer back to the button
		// listener.
		if (jobs.isEmpty() || printService == null) {
			DeviceButtonListener.resumeListening();
			return;
		}
		currentJob = jobs.get(0);
		// the printer takes one connection at a time: the button listener lets go of it
		DeviceButtonListener.pauseListening();
		try {
			// The whole file is read into memory before the controller starts, and the controller
			// reports through the service's handler.
			pc = new PrintController(printService, currentJob, printService.handler, readFile(currentJob.fileName));
			pc.start();
		} catch (Exception ex) {
			ex.printStackTrace();
			// A job that cannot start is dropped and kept as lastJob with no success status, so
			// the status screen shows printer not found; the next job is tried, and the recursion
			// ends when the queue is empty.
			lastJob = jobs.remove(0);
			currentJob = null;
			pc = null;
			startNextJob();
		}
	}

	static byte[] readFile(String path) throws Exception {
		InputStream is = new FileInputStream(path);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		Utils.copyFile(is, bos);
		is.close();
		return bos.toByteArray();
	}

	public static PrintJob getCurrentJob() {
		return currentJob;
	}

	public static boolean printInProgress() {
		return currentJob != null;
	}

	public static void sendResume() {
		// Read once into a local so pc being cleared on another thread can't null it between the
		// check and the write.
		PrintController p = pc;
		if (p != null) p.sendResume = true;
	}

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Log.d("test", "Firmware update done");
				synchronized (jobs) {
					firmwareUpdated = true;
					// the printer restarts with the new firmware; the queue is not sent
					jobs.clear();
				}
			}
			final PrintController p = pc;
			if (p == null) return;
			// Message 2 waits for the user, whose answer in askFirmwareUpdate tells the controller
			// how to go on.
			if (msg.what == 2) {
				askFirmwareUpdate(p);
			}
			// Any message from a stopped controller ends its job; checking pc == p under the lock
			// keeps a late message from an older controller from removing a newer job.
			if (!p.isRunning()) {
				synchronized (jobs) {
					if (pc == p) {
						// Removed by object rather than by index, so it also works after a
						// firmware update cleared the queue.
						jobs.remove(currentJob);
						lastJob = currentJob;
						currentJob = null;
						pc = null;
						startNextJob();
					}
				}
			}
		}
	};

	void askFirmwareUpdate(final PrintController p) {
		Context activity = PickitApplication.currentActivity;
		// With no activity on screen no dialog can be shown, so printing goes on without the
		// update.
		if (activity == null) {
			goOnWithoutUpdate(p);
			return;
		}
		String message = getString(R.string.new_firmware_availabe) + " " + p.currentJob.extraInfo + "\n"
				+ getString(R.string.new_firmware_availabe_extra);
		new AlertDialog.Builder(activity).setCancelable(false).setMessage(message)
				.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						p.resumeFirmwareUpdate();
					}
				}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						goOnWithoutUpdate(p);
					}
				}).show();
	}

	static void goOnWithoutUpdate(PrintController p) {
		// Tells the controller to skip the update and stop waiting for the user's answer.
		p.ignoreFirmware = true;
		p.waitingForConfirmation = false;
	}

	/** The text for a job's last status; without a job, how the last one ended. */
	public static String getStatusTextForJob(Context ctx, PrintJob job) {
		if (job == null) {
			if (firmwareUpdated) return ctx.getString(R.string.update_successful);
			// A last job that did not end in PRINT_SUCCESS is reported as printer not found; one
			// that did, or no last job at all, gives all prints done.
			if (lastJob != null && !(lastJob.currentStatus == PrintController.PPVP_CMD_STATUS
					&& lastJob.statusParam1 == PrintController.PPVP_STATE_PRINT_SUCCESS)) {
				return ctx.getString(R.string.printer_not_found);
			}
			return ctx.getString(R.string.all_prints_done);
		}
		// Counts the jobs queued behind the current one: with 3 in the list the suffix shows 2 and
		// the prints-in-queue text.
		String queue = jobs.size() > 1 ? "\n" + (jobs.size() - 1) + " " + ctx.getString(R.string.prints_in_queue) : "";
		switch (job.currentStatus) {
		case PrintController.PPVP_CMD_STATUS:
			switch (job.statusParam1) {
			case PrintController.PPVP_STATE_WAITING_FOR_JOB:
				return ctx.getString(R.string.starting_print) + queue;
			case PrintController.PPVP_STATE_WAITING_FOR_DATA:
				return ctx.getString(R.string.transferring) + queue;
			case PrintController.PPVP_STATE_PRINTING:
				return ctx.getString(R.string.printing) + " " + job.numCopiesPrinted + "/" + job.numCopies + queue;
			case PrintController.PPVP_STATE_RECOVERABLE_ERROR:
				// statusParam2 picks the error text; a recoverable error asks the user to press
				// resume, an unrecoverable one to restart the printer.
				return errorText(ctx, job.statusParam2) + "\n" + ctx.getString(R.string.press_resume_print_message);
			case PrintController.PPVP_STATE_UNRECOVERABLE_ERROR:
				return errorText(ctx, job.statusParam2) + "\n" + ctx.getString(R.string.restart_printer);
			case PrintController.PPVP_STATE_PRINT_SUCCESS:
				return ctx.getString(R.string.all_prints_done) + queue;
			case PrintController.PPVP_STATE_CANCELLING:
				return ctx.getString(R.string.cancelling_print);
			case PrintController.PPVP_STATE_CARTRIDGE_OLD:
				return ctx.getString(R.string.replace_cartridge);
			case PrintController.PPVP_STATE_INSERT_CARTRIDGE:
				return ctx.getString(R.string.insert_cartridge);
			default:
				return ctx.getString(R.string.printer_is_busy);
			}
		case PrintController.PPVP_CMD_ACK:
			return ctx.getString(R.string.starting_print) + queue;
		case PrintController.PPVP_CMD_REQUEST_PARTIAL_DATA:
			return ctx.getString(R.string.transferring) + " " + percent(job) + "%" + queue;
		case PrintController.PPVP_CMD_GET_FIRMWARE_CHUNK:
			return ctx.getString(R.string.updating_firmware) + " " + percent(job) + "%\n" + ctx.getString(R.string.dont_turn_off_printer);
		case PrintController.PPVP_CMD_FIRMWARE_UPDATE_STATUS:
			if (job.statusParam1 == 1) return ctx.getString(R.string.update_successful);
			return ctx.getString(R.string.updating_firmware);
		default:
			return ctx.getString(R.string.waiting) + queue;
		}
	}

	static int percent(PrintJob job) {
		if (job.dataTotalSize <= 0) return 0;
		// Long math keeps 100 times a large byte count in range: 3,000,000 of 12,000,000 bytes
		// gives 25.
		return (int) (100L * job.dataTransferred / job.dataTotalSize);
	}

	static String errorText(Context ctx, int code) {
		// Codes 1 to 3 and the unsupported-cartridge code have their own text; any other code
		// gives unknown error.
		switch (code) {
		case 1:
			return ctx.getString(R.string.paper_jammed);
		case 2:
			return ctx.getString(R.string.pickup_failed_error);
		case 3:
			return ctx.getString(R.string.temperature_error);
		case PrintController.PPVP_ERROR_UNSUPPORTED_CARTRIDGE:
			return ctx.getString(R.string.replace_cartridge);
		default:
			return ctx.getString(R.string.unknown_error);
		}
	}
}
