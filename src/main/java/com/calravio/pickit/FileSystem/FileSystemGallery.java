package com.calravio.pickit.FileSystem;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintJob;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Browses the printer's storage through PrintController's file-system calls: a folder's folders
 * and photos, the photos' thumbnails loaded by ImageDownloaderTask; a folder opens, back goes up;
 * a photo is fetched and opens in PreviewActivity, which prints it. Nothing in the app starts it:
 * an explicit intent does.
 * The handler hears the controller: 1 a listing or a file is complete, 2 an error, 5 a thumbnail
 * is complete, 6 a print is running. Listings and files are asked on the serial executor that runs
 * ImageDownloaderTask, so only one request is in flight at a time.
 */
public class FileSystemGallery extends PickitActivity implements AdapterView.OnItemClickListener {
	/** Thumbnails already fetched, by "directory/filename". */
	static Map<String, byte[]> thumbStore = new HashMap<String, byte[]>();
	/** Counted down when the printer's reply to a thumbnail request arrives. */
	static CountDownLatch latch = null;

	PrintController pc;
	/**
	 * "0:" is the root. onBackPressed sees no '/' after index 0 here, so back from the root leaves
	 * the screen.
	 */
	String currentDirectory = "0:";
	/** Set while a listing or file is asked: thumbnail loads still queued return at once. */
	boolean stopOthers = false;

	List<PrintController.CalravioFile> entries = new ArrayList<PrintController.CalravioFile>();
	ListView listView;
	Adapter adapter;

	/** The last request: the directory asked and the file in it, null for its listing. */
	String requestedDirectory;
	PrintController.CalravioFile requestedFile;
	/** Counted down when the printer has answered the last request. */
	volatile CountDownLatch answer = null;

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// requestedFile null means the reply is a listing. Both fields were set on the
				// executor thread before the request went out.
				if (requestedFile == null) {
					currentDirectory = requestedDirectory;
					// A copy, so the adapter's list changes only here, on the main thread.
					entries = new ArrayList<PrintController.CalravioFile>(pc.files);
					stopOthers = false;
					adapter.notifyDataSetChanged();
					listView.setSelection(0);
				} else {
					openPhoto(requestedFile);
				}
				// Lets the executor thread waiting in request go on, so the next queued request is
				// sent.
				release(answer);
				break;
			case 5:
				release(latch);
				break;
			case 6:
				Toast.makeText(FileSystemGallery.this, R.string.cannot_browse_when_printing, Toast.LENGTH_SHORT).show();
				// Queued thumbnail loads return at once, and getView starts no new ones until a
				// listing arrives.
				stopOthers = true;
				release(latch);
				release(answer);
				break;
			case 2:
				Log.d("test", "File system error");
				Toast.makeText(FileSystemGallery.this, R.string.could_not_read_from_usb, Toast.LENGTH_SHORT).show();
				release(latch);
				release(answer);
				break;
			}
		}
	};

	/**
	 * Null before the first request. Counting down a latch already at zero does nothing, so a
	 * double release is harmless.
	 */
	static void release(CountDownLatch l) {
		if (l != null) l.countDown();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_filesystem_gallery);
		listView = (ListView) findViewById(R.id.list);
		adapter = new Adapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Only the first printer found is browsed. With none there is nothing to show.
		if (P2PService.availableDevices.size() == 0) {
			Toast.makeText(this, R.string.printer_not_found, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		PrintJob job = new PrintJob();
		job.address = P2PService.availableDevices.get(0).address;
		pc = new PrintController(this, job, handler, null);
		pc.fileSystemMode = true;
		pc.fileSystemHandler = handler;
		pc.start();
		request(currentDirectory, null);
	}

	@Override
	protected void onDestroy() {
		// Frees any thread still waiting on a reply, so the shared serial executor moves on after
		// this screen is gone.
		stopOthers = true;
		release(latch);
		release(answer);
		if (pc != null) {
			pc.fileSystemHandler = null;
			pc.forceStop();
		}
		super.onDestroy();
	}

	/** Asks the printer for a directory's listing (file null) or for a file in it. */
	void request(final String directory, final PrintController.CalravioFile file) {
		// Set at once, on the main thread, so no thumbnail loads are started while this request
		// waits in the queue.
		stopOthers = true;
		AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				// Requests still queued when the screen closes are dropped.
				if (isFinishing()) return;
				requestedDirectory = directory;
				requestedFile = file;
				// Made before the call, so even an immediate reply finds the latch of this
				// request.
				answer = new CountDownLatch(1);
				try {
					pc.fileSystemGet(directory, file, false);
					// After 30 s with no reply, message 2 reports an error.
					if (!answer.await(30, TimeUnit.SECONDS)) handler.sendEmptyMessage(2);
				} catch (Exception ex) {
					ex.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		});
	}

	/** The fetched photo goes to the preview, which prints it. */
	void openPhoto(PrintController.CalravioFile file) {
		String path = Utils.getTempPreviewFilePath(this);
		try {
			FileOutputStream out = new FileOutputStream(path);
			// Only the first file.size bytes of usbFileData are the photo.
			out.write(pc.usbFileData, 0, file.size);
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			// When the file cannot be written, no preview opens.
			return;
		}
		Intent intent = new Intent(this, PreviewActivity.class);
		intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, path);
		startActivity(intent);
	}

	static boolean isDirectory(PrintController.CalravioFile file) {
		// Attribute bit 0x10 marks a folder.
		return (file.attributes & 0x10) == 0x10;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PrintController.CalravioFile file = entries.get(position);
		if (isDirectory(file)) {
			// For example, "0:" and "DCIM" give "0:/DCIM".
			request(currentDirectory + "/" + file.filename, null);
		} else {
			request(currentDirectory, file);
		}
	}

	@Override
	public void onBackPressed() {
		// "0:/DCIM/100" goes back to "0:/DCIM", and "0:/DCIM" to "0:". At "0:" there is no slash
		// (-1), so the screen closes.
		int slash = currentDirectory.lastIndexOf('/');
		if (slash > 0) {
			request(currentDirectory.substring(0, slash), null);
		} else {
			super.onBackPressed();
		}
	}

	class Adapter extends BaseAdapter {
		@Override
		public int getCount() {
			return entries.size();
		}

		@Override
		public Object getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.list_item_filesystem, parent, false);
			}
			PrintController.CalravioFile file = entries.get(position);
			((TextView) convertView.findViewById(R.id.text1)).setText(file.filename);
			ImageView icon = (ImageView) convertView.findViewById(R.id.list_item_file_system_icon);
			// the view may be reused: the load started for its last file must not fill it
			ImageDownloaderTask last = (ImageDownloaderTask) icon.getTag();
			// Cancelling without interrupting still keeps its result away from this view.
			if (last != null) last.cancel(false);
			icon.setTag(null);
			if (isDirectory(file)) {
				icon.setImageResource(R.drawable.folder_icon);
			} else if (file.bitmap != null) {
				icon.setImageBitmap(file.bitmap);
			} else {
				icon.setImageResource(R.drawable.image_item);
				// While a request is pending the placeholder stays; the load starts the next time
				// the row is bound.
				if (!stopOthers) {
					ImageDownloaderTask task = new ImageDownloaderTask(FileSystemGallery.this, icon);
					icon.setTag(task);
					task.execute(file);
				}
			}
			return convertView;
		}
	}
}
