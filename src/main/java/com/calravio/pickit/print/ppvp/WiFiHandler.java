package com.calravio.pickit.print.ppvp;

import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks a printer on the Wi-Fi network for its "name,type,battery".
 */
public class WiFiHandler {
	WifiManager wifiManager;
	public List<String> printerNameList = new ArrayList<String>();
	public List<InetAddress> printerAddressList = new ArrayList<InetAddress>();

	public WiFiHandler(WifiManager wifiManager) {
		this.wifiManager = wifiManager;
	}

	/**
	 * target null: the Wi-Fi gateway, the printer's own access point.
	 */
	public void start(P2PService p2pService, InetAddress target) throws Exception {
	}
}
