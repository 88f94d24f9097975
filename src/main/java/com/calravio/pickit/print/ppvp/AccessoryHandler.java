/*
 * Keeps one USB accessory connection in static state that every method guards with the same lock.
 * registerPermission must run first to fetch the UsbManager. checkAccessories then looks at the
 * first attached accessory; when its manufacturer string is accepted, permission is granted and
 * enough time has passed since the last stop, openAccessory wraps it in a new USBData, starts it
 * and resumes device button listening. stop, close and connectToServer act on the current USBData,
 * and the activity itself only hands control back to the app and finishes.
 */
package com.calravio.pickit.print.ppvp;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.commonui.PickitActivity;

public class AccessoryHandler extends PickitActivity {

	private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

	public static PendingIntent	mPermissionIntent;
	public static boolean waitingForPermission = false;
	/**
	 * Set once by registerPermission; while it is null, checkAccessories and openAccessory throw
	 * inside their try blocks and do nothing.
	 */
	public static UsbManager	mUsbManager;

	static USBData usbData = null;
	public static boolean	permissionSet = false;
	/**
	 * Compared with the clock in checkAccessories, which waits more than 2000 ms after a stop
	 * before opening again.
	 */
	public static long lastStoppedTime = 0;
	/**
	 * Java monitors are reentrant, so checkAccessories can hold this lock and still call stop and
	 * openAccessory, which take it again.
	 */
	static Object lock = new Object();
	
	public static void stop() {
		synchronized(lock) {
			try {
				// running is cleared before close and stop. If usbData is null this throws and is
				// swallowed, and the field is still cleared and the time still recorded.
				usbData.running = false;
				usbData.close();
				usbData.stop();
			} catch (Exception ex) {

			}
			usbData = null;
			lastStoppedTime = System.currentTimeMillis();			
		}
	}
	
	// Open Accessory
	private static void openAccessory(UsbAccessory accessory) {

		synchronized(lock) {
			// A live connection is kept as it is, so repeated checks don't reopen it.
			if (usbData != null && usbData.running) return;
			try {
				Log.d("test", "openAccessory: " + accessory);
				if (usbData != null) {
					// A USBData that exists but is no longer running is stopped before it is
					// replaced.
					usbData.stop();
				}
				usbData = null;
				System.gc();
				usbData = new USBData();
				usbData.pfd = mUsbManager.openAccessory(accessory);
				usbData.start();

				// Listening resumes only after the USB thread starts, so a PrintController can be
				// opened for the accessory device.
				DeviceButtonListener.resumeListening();
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}	
		}
	}

	/**
	 * Run from the message queue after onResume returns. It restarts the app's main screen if the
	 * app is no longer active, then always closes this activity.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message inputMessage) {
			if (!PickitApplication.stillActive()) {
				PickitApplication.startActivityWithGallery(AccessoryHandler.this);
			}
			AccessoryHandler.this.finish();
		}
	};

	public static void registerPermission(Context c) {
		synchronized(lock) {
			try {
				// Only the first call fetches the manager. Later calls, or any call while a
				// USBData exists, change nothing.
				if (usbData != null || mUsbManager != null) {
					return;
				} else {
					mUsbManager = (UsbManager) c.getSystemService(Context.USB_SERVICE);
				}
			} catch (Exception ex) {

			} catch (Error er) {

			}	
		}
	}

	public static void checkAccessories(Context c, boolean openIfAvailable) {

		// Check available devices

		synchronized(lock) {
			try {
				UsbAccessory [] accessory = mUsbManager.getAccessoryList();
				int numberOfAccessories = 0;
				if (accessory != null) {
					numberOfAccessories = accessory.length;
				}
				// Example: a stop at 10000 ms and a check at 11500 ms give 1500, which does not
				// exceed 2000, so nothing opens; a check at 12100 ms gives 2100 and opens.
				if (numberOfAccessories > 0) {

					// Only the first accessory is considered
					if ((accessory[0].getManufacturer().compareTo(P2PService.manufacturer) == 0
							|| accessory[0].getManufacturer().compareTo("Calravio") == 0
							|| accessory[0].getManufacturer().compareTo("VuPoint") == 0
							|| accessory[0].getManufacturer().compareTo("SharperImage") == 0)
							&& mUsbManager.hasPermission(accessory[0]) && openIfAvailable
							&& (System.currentTimeMillis() - lastStoppedTime) > 2000) {

						// Start USB Thread immediately
						openAccessory(accessory[0]);
					}

				} else {
					// No accessory attached means the connection is torn down, and that also
					// restarts the 2000 ms wait.
					stop();
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (Error er) {
				er.printStackTrace();
			}			
		}
	}

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.d("test", "Accessory handler activity");

		// Queues the message that the handler above acts on.
		handler.sendEmptyMessage(0);
	}

	public static boolean running() {
		synchronized(lock) {
			return usbData != null && usbData.running;			
		}
	}
	
	public static synchronized void close() {
		synchronized(lock) {
			Log.d("test", "AccessoryHandler close()");
			if (usbData != null) {
				usbData.close();	
			}			
		}
	}

	public static synchronized void connectToServer() {
		synchronized(lock) {
			try {
				// With no USBData this throws and the call silently does nothing.
				usbData.connectToServer();	
			} catch (Exception ex) {
				
			}			
		}
	}
}
