/*
 * Polls the print queue every UPDATE_INTERVAL milliseconds while visible and shows the current
 * job's status text and a progress bar from 0 to 100. The poll runs on the main thread's handler,
 * starts in onResume and is removed in onPause. The cancel button only closes this screen and does
 * not touch the queue.
 */
package com.calravio.pickit.print;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calravio.pickit.R;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintJob;
import com.calravio.pickit.print.ppvp.PrintService;

/**
 * Shows the current print job's status and progress (the file's transfer, then the copies
 * printed) until the queue is done.
 */
public class PrintStatus extends PickitActivity implements View.OnClickListener {
	static final int UPDATE_INTERVAL = 500;

	TextView statusText;
	ProgressBar progress;
	Handler handler = new Handler();

	Runnable update = new Runnable() {
		@Override
		public void run() {
			PrintJob job = PrintService.getCurrentJob();
			statusText.setText(PrintService.getStatusTextForJob(PrintStatus.this, job));
			// With no job the bar is full, and the text tells how the last job ended.
			if (job == null) {
				progress.setProgress(progress.getMax());
			} else if (job.currentStatus == PrintController.PPVP_CMD_STATUS
					&& job.statusParam1 == PrintController.PPVP_STATE_PRINTING && job.numCopies > 0) {
				// While printing, progress counts copies: 2 of 3 printed gives 100*2/3 = 66.
				progress.setProgress(progress.getMax() * job.numCopiesPrinted / job.numCopies);
			} else if (job.dataTotalSize > 0) {
				// Otherwise it follows the file transfer, multiplying first so integer division
				// keeps the fraction: 100*1500/6000 = 25; with no total size known the bar is left
				// as it is.
				progress.setProgress(progress.getMax() * job.dataTransferred / job.dataTotalSize);
			}
			// Schedules the next poll; onPause removes the one pending.
			handler.postDelayed(this, UPDATE_INTERVAL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_print_status);
		statusText = (TextView) findViewById(R.id.textview_print_status);
		progress = (ProgressBar) findViewById(R.id.status_print_progress);
		progress.setMax(100);
		findViewById(R.id.button_print_status_cancel).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		handler.post(update);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(update);
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		finish();
	}
}
