package com.calravio.pickit.print.ppvp;

import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the printer at one address for its "name,type,battery" line. Without a target address the
 * Wi-Fi gateway is asked, since on the printer's own access point the gateway is the printer.
 */
public class WiFiHandler {
	public static final int PRINTER_INFO_PORT=56066;
	public static final String PRINTER_INFO_QUESTION="INFO";
	static final int TIMEOUT=2000;
	
	public List<String> printerNameList=new ArrayList<String>();
	public List<InetAddress> printerAddressList=new ArrayList<InetAddress>();
	
	WifiManager wifiManager;
	
	public WiFiHandler(WifiManager wifiManager){
		this.wifiManager=wifiManager;
	}
	
	public void start(P2PService service,InetAddress target){
		Socket socket=new Socket();
		try{
			if(target==null){
				DhcpInfo dhcp=wifiManager.getDhcpInfo();
				// the gateway is stored with its first byte lowest
				if(dhcp==null||dhcp.gateway==0) return;
				int g=dhcp.gateway;
				// For example, the stored int 0x0101A8C0 gives the bytes 192, 168, 1, 1.
				target=InetAddress.getByAddress(new byte[]{(byte)g,(byte)(g>>8),(byte)(g>>16),(byte)(g>>24)});
			}
			socket.connect(new InetSocketAddress(target,PRINTER_INFO_PORT),TIMEOUT);
			// Reading the answer waits at most TIMEOUT, as connecting does.
			socket.setSoTimeout(TIMEOUT);
			OutputStream os=socket.getOutputStream();
			os.write((PRINTER_INFO_QUESTION+"\n").getBytes("US-ASCII"));
			os.flush();
			// Only the first line of the answer is used.
			String info=new BufferedReader(new InputStreamReader(socket.getInputStream(),"US-ASCII")).readLine();
			// A missing or empty answer adds nothing. Both lists grow together, so the same index
			// pairs a name with its address.
			if(info!=null&&info.length()>0){
				Log.d("test","Printer at "+target+": "+info);
				printerNameList.add(info);
				printerAddressList.add(target);
			}
		}catch(Exception ex){
			Log.d("test","No printer at "+target+": "+ex);
		}
		try{
			socket.close();
		}catch(Exception ex){
		}
	}
}
