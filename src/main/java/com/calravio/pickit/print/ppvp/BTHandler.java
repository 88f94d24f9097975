/*
 * Holds one Bluetooth serial-port link to a printer in a lazily created singleton. The constructor
 * registers a receiver that adds discovered devices with matching names to availableDevices.
 * checkAndConnectToDevice is meant to be called again and again: while no device is chosen it
 * picks a bonded match or starts discovery, and once one is chosen it opens or reopens the RFCOMM
 * socket through connectBluetoothSocket. The socket and its state are guarded by lock, and
 * getConnectedBluetoothDevice reports the device only while that socket is connected.
 */
package com.calravio.pickit.print.ppvp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class BTHandler {

	private BluetoothSocket	bluetoothSocket = null;
	private BluetoothAdapter		bluetoothAdapter;
	private BluetoothDevice		connectedBluetoothDevice = null;
	private Set<BluetoothDevice>	pairedDevices;
	private Object lock = new Object();

	/**
	 * The standard Serial Port Profile service UUID.
	 */
	private static final UUID	SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	Context context;

	// Singleton object
	static BTHandler btHandler = null;

	// Bluetooth device available in vicinity

	private ArrayList<BluetoothDevice> availableDevices = new ArrayList<BluetoothDevice>();

	private BTHandler(Context context) {
		this.context = context;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST);
		filter.addAction(BluetoothDevice.ACTION_FOUND);

		context.registerReceiver(mReceiver, filter);
	}

	/**
	 * The context from the first call is the one kept and used to register the receiver; contexts
	 * passed later are ignored.
	 */
	public static BTHandler getBtHandler(Context context) {
		if (btHandler == null) {
			btHandler = new BTHandler(context);
		}
		return	btHandler;
	}

	public void destroy() {
		synchronized(lock) {
			context.unregisterReceiver(mReceiver);

			try {
				bluetoothSocket.close();
			} catch (Exception ex) {

			}
		}
		// With the device cleared, the next checkAndConnectToDevice searches the bonded devices
		// again.
		connectedBluetoothDevice = null;
	}

	public ArrayList<BluetoothDevice> getAvailableDevices() {
		return	availableDevices;
	}

	public void closeSocket() {
		synchronized(lock) {
			try {
				Log.d("test", "Closing bluetooth socket");
				bluetoothSocket.close();
				// If close throws, this line is skipped and the old socket object stays in place.
				bluetoothSocket = null;
			} catch (Exception ex) {

			}			
		}
	}
	
	void connectBluetoothSocket() {
		synchronized(lock) {
			try {
				Log.d("test", "Connecting bluetooth socket...");

				// The socket does not require an authenticated link key. connect blocks until it
				// succeeds or throws, and the lock is held for that whole time.
				bluetoothSocket = connectedBluetoothDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
				bluetoothSocket.connect();
				// Discovery results are dropped once a link exists.
				availableDevices.clear();
			} catch (Exception ex) {
				Log.d("test", "Could not connect to socket");
				try {
					bluetoothSocket.close();
				} catch (Exception ex2) {
				}
				bluetoothSocket = null;
				
				try {
					 // After a failed connect the device is unpaired through the hidden removeBond
					 // method, then forgotten below, so the next check must find and pair a device
					 // again.
					 Method m = connectedBluetoothDevice.getClass().getMethod("removeBond", (Class[]) null);
					 m.invoke(connectedBluetoothDevice, (Object[]) null);
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
				connectedBluetoothDevice = null;
			}			
		}
	}

	public void checkAndConnectToDevice() {
		// Look for Paired bluetooth devices if a connected device is not available

		if (connectedBluetoothDevice == null) {
			pairedDevices = bluetoothAdapter.getBondedDevices();

			for(BluetoothDevice d:pairedDevices) {
				String d_name = d.getName();
				String d_address = d.getAddress();
				
				Log.d("test", "BT Device found: " + d_name + ", " + d_address);
				// A paired device whose name holds "MiniShot" or "Mini2" is taken; the first match
				// wins. A paired device with no name is passed over.
				if (d_name != null && (d_name.contains("MiniShot") || d_name.contains("Mini2"))) {
					connectedBluetoothDevice = d;
					bluetoothSocket = null;

					availableDevices.clear();
					break;
				}
			}
			if (connectedBluetoothDevice == null) {
				// Results come back through mReceiver into availableDevices, not into this call.
				if (!bluetoothAdapter.isDiscovering()) {
					bluetoothAdapter.startDiscovery();
				}

				// Check if this device is present in the list of available devices
				for(BluetoothDevice d:availableDevices) {
					try {
						String d_name = d.getName();
						String d_address = d.getAddress();

						if (d_name.contains("MiniShot") || d_name.contains("Mini2")) {

						}
					} catch (Exception ex) {

					}
				}
			}
		} else 	if (bluetoothSocket == null) {
			// Check if device is there in paired list
			if (connectedBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {				
				connectBluetoothSocket();
			}
		} else {
			synchronized(lock) {
				// An existing socket that has dropped is replaced by a new connection.
				if (!bluetoothSocket.isConnected()) {
					connectBluetoothSocket();
				}
			}
		}
	}

	/**
	 * Connects on demand. Returns null when the connect fails or no device is chosen, because
	 * connectBluetoothSocket then catches the error and clears its fields.
	 */
	public BluetoothSocket getBluetoothSocket() {

		synchronized(lock) {
			if (bluetoothSocket == null) {
				connectBluetoothSocket();
			}
			return	bluetoothSocket;
		}
	}

	public BluetoothDevice getConnectedBluetoothDevice() {
		synchronized(lock) {
			if (bluetoothSocket == null || !bluetoothSocket.isConnected()) return null; else {
				return	connectedBluetoothDevice;
			}
		}
	}

	// Create a BroadcastReceiver for ACTION_FOUND and ACTION_PAIRING_REQUEST
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				Log.d("test", "BTDevice found: " + device.getName() + " - " + device.getBluetoothClass());
				boolean printer = false;

				try {
					// A device with no name throws here; the throw is caught and the device is not
					// counted as a printer.
					if (device.getName().contains("MiniShot")) {
						printer = true;
					}
				} catch (Exception ex) {

				}

				// Accept only printers for now
				if (printer && !availableDevices.contains(device)) {
					availableDevices.add(device);
				}
			}
			
			if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
			    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			    // Pairing requests are only logged; nothing answers them.
			    Log.d("test", "Pairing request....");
			}
		}
	};
}
