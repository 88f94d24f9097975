package com.calravio.pickit.print.ppvp;

import android.os.ParcelFileDescriptor;

/**
 * Joins the USB accessory's streams to PrintController's server socket.
 */
public class USBData {
	public ParcelFileDescriptor pfd;
	public boolean running = false;

	public void start() {
		running = true;
	}

	public void stop() {
		running = false;
	}

	public void close() {
	}

	public void connectToServer() {
	}
}
