/*
 * Mutable holder for one print job: file, copies, transfer progress, media counts, Bluetooth or
 * network target, and status values; it has no behaviour of its own.
 */
package com.calravio.pickit.print.ppvp;

import android.bluetooth.BluetoothDevice;

import java.net.InetAddress;

public class PrintJob {
	public int statusParam1, statusParam2, statusParam3;

	int connectionType;
	public String fileName; 
	public int currentStatus = -1;
	
	public int numCopies;
	public int numCopiesPrinted;
	
	public int dataTotalSize;
	public int dataTransferred;
	public byte[] currentData;
	
	public int paperValue;
	public int cartridgeType;
	public byte paperCountCalculated;
	public byte paperCountCounted;

	public InetAddress address;
	public BluetoothDevice bluetoothDevice;
	public String extraInfo;
}
