/*
 * Starts a PrintController when the P2PService device list changes to exactly one usable printer,
 * so a button press on that printer can lead to a print. getInstance keeps the latest activity and
 * registers the change handler again on every call. pauseListening stops any running controller
 * and blocks new ones until resumeListening, which AccessoryHandler calls after it opens an
 * accessory. notifyEasyButtonPressed passes presses to the stored activity. Controllers are
 * created only in accessory mode or when listenOnWiFiAlso is set.
 */
package com.calravio.pickit.print.ppvp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calravio.pickit.commonui.PickitActivity;

import java.util.List;

// Class handles the button press event from Bluetooth/WiFi/Accessory devices
public class DeviceButtonListener {
	static DeviceButtonListener deviceButtonListener = null;

	PrintJob	job;
	PrintController	pc;

	Context context;
	
	/**
	 * Starts true, so the first list change can open a controller before any resume call.
	 */
	static boolean isListening = true;
	public static boolean	listenOnWiFiAlso = false;
	
	// Listen to the shutter button press event from the applicable devices then start the print action

	private DeviceButtonListener(Context c) {
		pc = null;
		this.context = c;
		// The job is made here only in these modes; the handler creates one later if it is still
		// null.
		if (P2PService.useAccessoryMode || listenOnWiFiAlso) {
			job = new PrintJob();	
			// Register for messages from P2PService
			P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
		}
	}

	List<P2PService.PrinterDevice>	printerDeviceList;
	List<P2PService.PrinterDevice>	printerList;

	Object lock = new Object();

	PickitActivity activity = null;

	public static DeviceButtonListener getInstance(PickitActivity activity) {
		if (deviceButtonListener == null) {
			// The singleton stores the application context, while the activity is held in its own
			// field and replaced on each call.
			deviceButtonListener = new DeviceButtonListener(activity.getApplicationContext());
		}
		deviceButtonListener.activity = activity;
		P2PService.registerDeviceListChangeHandler(deviceButtonListener.deviceListChangedHandler);
		
		return deviceButtonListener;
	}

	public static void pauseListening() {
		if (deviceButtonListener != null && deviceButtonListener.pc != null) {
			// The controller is stopped and dropped, so the next accepted list change builds a new
			// one.
			deviceButtonListener.pc.forceStop();
			deviceButtonListener.pc = null;
		}

		isListening = false;
	}

	public static void resumeListening() {
		isListening = true;
	}
	
	Handler deviceListChangedHandler = new Handler() {
		@Override
		public void handleMessage(Message inputMessage) {

			try {
				synchronized(lock) {
					if (!P2PService.useAccessoryMode && !listenOnWiFiAlso) return;
					
					if (!isListening) return;
					
					printerDeviceList = P2PService.availableDevices;
					// At most one controller runs at a time; a finished one may be replaced.
					if (pc == null || !pc.isRunning()) {
						// Connection type 2 is the USB accessory connection
						if (printerDeviceList.size() == 1 && (printerDeviceList.get(0).connectionType == 2
								|| listenOnWiFiAlso ) )
						{
							Log.d("test", "Opening print controller...");
							if (job == null) {
								job = new PrintJob();	
							}
							// The reused job is refilled from the single device on each start.
							job.address = printerDeviceList.get(0).address;
							job.bluetoothDevice = printerDeviceList.get(0).bluetoothDevice;
							job.connectionType = printerDeviceList.get(0).connectionType;
							try {
								pc = new PrintController(context, job, printControllerHandler, null);
								pc.ignoreFirmware = true;
								pc.start();
							} catch (Exception ex) {
								// Leaving pc null lets the next list change try again.
								pc = null;
							}
						}						
					}
				}
			} catch (Exception ex) {

			}
		}
	};

	public static void notifyEasyButtonPressed() {
		// Presses are dropped until getInstance has stored an activity.
		if (deviceButtonListener == null || deviceButtonListener.activity == null) return;
		try {
			deviceButtonListener.activity.printButtonPressedEvent();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	
	// Handle message from PrintController thread

	public Handler printControllerHandler = new Handler() {
		@Override
		public void handleMessage(Message inputMessage) {
		}
	};

	
		
	/**
	 * getInstance must have been called first. Returns null when no controller was started or
	 * after pauseListening.
	 */
	public static PrintController getPrintController() {
		return	deviceButtonListener.pc;
	}

}
