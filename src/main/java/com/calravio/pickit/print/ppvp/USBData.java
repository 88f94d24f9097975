package com.calravio.pickit.print.ppvp;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Joins the USB accessory's streams to PrintController's server socket. The accessory stays open
 * while running; each PrintController gets its own socket, and what the accessory sends while no
 * socket is joined is dropped.
 */
public class USBData {
	public ParcelFileDescriptor pfd;
	public boolean running = false;

	FileInputStream accessoryIn;
	FileOutputStream accessoryOut;
	Socket socket = null;

	// Reads the accessory until it is detached or stopped and passes its data to the joined socket
	public void start() {
		FileDescriptor fd = pfd.getFileDescriptor();
		accessoryIn = new FileInputStream(fd);
		accessoryOut = new FileOutputStream(fd);
		running = true;
		new Thread(new Runnable() {
			public void run() {
				// The read loop runs on its own thread, because read blocks until the accessory
				// sends data.
				byte[] buf = new byte[16384];
				try {
					while (running) {
						int n = accessoryIn.read(buf);
						// A negative count is end of stream: the accessory was detached.
						if (n < 0) break;
						// socket is read once, because close() may clear it from another thread.
						Socket s = socket;
						if (s != null) {
							try {
								// Write failures are ignored, so the accessory keeps being read
								// for the next socket.
								s.getOutputStream().write(buf, 0, n);
							} catch (Exception ex) {
							}
						}
					}
				} catch (Exception ex) {
					Log.d("test", "Accessory read failed: " + ex);
				}
				// running turns false however the loop ends, whether by detach, stop or a read
				// error.
				running = false;
			}
		}).start();
	}

	public void stop() {
		running = false;
		close();
		try {
			pfd.close();
		} catch (Exception ex) {
		}
	}

	// Lets go of the socket of the last PrintController; the accessory stays open
	public void close() {
		Socket s = socket;
		// The field is cleared before closing, so the read thread stops writing to this socket.
		socket = null;
		try {
			if (s != null) s.close();
		} catch (Exception ex) {
		}
	}

	// A new PrintController is waiting on its server socket: join the accessory to it
	public void connectToServer() {
		// Only one socket is joined at a time: the previous one is closed first.
		close();
		final Socket s = new Socket();
		try {
			// The controller's server socket listens on loopback; connecting waits at most 5
			// seconds.
			s.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), PrintController.PPVP_DEFAULT_PORT_ACCESSORY), 5000);
			s.setTcpNoDelay(true);
		} catch (Exception ex) {
			Log.d("test", "Could not join the accessory to the print controller: " + ex);
			return;
		}
		// The socket is published only after connecting, so the read thread never writes to an
		// unconnected one.
		socket = s;
		new Thread(new Runnable() {
			public void run() {
				byte[] buf = new byte[16384];
				try {
					InputStream in = s.getInputStream();
					// The controller's output is copied to the accessory until the socket closes.
					for (int n; (n = in.read(buf)) >= 0;) {
						accessoryOut.write(buf, 0, n);
					}
				} catch (Exception ex) {
				}
			}
		}).start();
	}
}
