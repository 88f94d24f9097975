package com.calravio.pickit.print.ppvp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi Direct discovery and connection of printers; tells p2pService.handler the outcome.
 */
public class P2PReceiver extends BroadcastReceiver {
	P2PService p2pService;
	public List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

	public P2PReceiver(P2PService p2pService) {
		this.p2pService = p2pService;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	public void startDiscovery() {
	}

	/** True while a discovery runs. */
	public boolean getDiscoveryStatus() {
		return false;
	}

	public void startConnect(WifiP2pDevice device) {
	}

	public void cancelConnect() {
	}

	public void disconnect() {
	}

	public InetAddress getGroupOwnerAddress() {
		return null;
	}

	public boolean isConnectionInProgress() {
		return false;
	}

	public void destroy() {
	}
}
