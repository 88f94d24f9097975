package com.calravio.pickit.FileSystem;

import android.os.Handler;

import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.print.ppvp.PrintController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Browses the printer's storage through PrintController's file-system calls.
 */
public class FileSystemGallery extends PickitActivity {
	/** Thumbnails already fetched, by "directory/filename". */
	static Map<String, byte[]> thumbStore = new HashMap<String, byte[]>();
	/** Counted down when the printer's reply to a thumbnail request arrives. */
	static CountDownLatch latch = null;

	PrintController pc;
	String currentDirectory = "0:";
	boolean stopOthers = false;
	Handler handler = new Handler();
}
