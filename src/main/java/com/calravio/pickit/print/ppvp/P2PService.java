/*
 * Keeps a static list of nearby printers found over plain Wi-Fi, Wi-Fi Direct, an accessory link
 * or Bluetooth, and tells registered handlers when the list changes. The first onCreate stores the
 * instance in p2pService, registers a P2PReceiver and starts DeviceDiscoveryThread, which loops
 * every 500 ms while serviceActive. On armed passes it runs checkForDevices (two WiFiHandler scans
 * merged into availableDevices) and checkForBTDevices, ages entries through correctDeviceList and
 * notifies deviceListChangedHandlers. checkWiDi runs a Wi-Fi Direct discovery and posts
 * DISCOVERY_DONE to handler, which filters peers and may call startConnection. Writers of
 * availableDevices lock on the list itself, and much of the state is static so other classes can
 * read it without binding.
 */
package com.calravio.pickit.print.ppvp;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.other.SalesTrackService;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Iterator;
import java.util.List;

public class P2PService extends Service {
	
	public static int printerType = 20;
	/**
	 * One of the name fragments a Wi-Fi Direct peer may contain to be kept in p2pList when
	 * specificPrinter is null.
	 */
	public static String brandName = "Cube";
	public static String manufacturer = "Calravio";
	
	/**
	 * Typed as Object and cast to P2PReceiver at each use; stays null until createP2PReceiver
	 * succeeds and is reset to null by destroyP2PReceiver.
	 */
	public static Object p2pReceiver = null;
	
	/**
	 * Values of Message.what that handler branches on; checkWiDi sends DISCOVERY_DONE.
	 */
	public static final int DISCOVERY_DONE = 0;
	public static final int WIDI_CONNECTED = 1;
	public static final int WIDI_NOTCONNECTED = 2;
	public static final int WIDI_CANCELLED = 3;

	/**
	 * Milliseconds after connectStartTime after which checkForDevices cancels a Wi-Fi Direct
	 * connection still marked in progress.
	 */
	final static int CONNECTION_TIMEOUT = 30000;
	/**
	 * With 0, DISCOVERY_DONE is acted on once at least 1 ms has passed since reconnectTime.
	 */
	final static int RECONNECTION_DELAY  = 0;
	
	static long connectStartTime;
	
	private boolean serviceActive = false;
	
	public static P2PService p2pService = null;	
	
	public static String connectingP2PDeviceName = null;
	
	private final IntentFilter intentFilter = new IntentFilter();
	
	public static List<PrinterDevice> availableDevices = new ArrayList<PrinterDevice>();
	public static List<Object> p2pList = new ArrayList<Object>();
	
	/**
	 * checkInProgress is true while checkForDevices runs, so the discovery loop does not start
	 * another check; doCheckForDevices arms one scan pass and is set again by the loop counter and
	 * by handler.
	 */
	public boolean checkInProgress = false;
	public boolean doCheckForDevices = true;
	
	/**
	 * When true, checkForDevices merges only the Wi-Fi Direct scan results and skips the plain
	 * Wi-Fi ones.
	 */
	boolean widiConnected = false;
	
	/**
	 * A plain HashSet, so every access locks on it; deviceListChangedHandlers is a copy-on-write
	 * set that is iterated without a lock, each handler getting an empty message 0 per update.
	 */
	private static HashSet<Handler> nfcTapHandlers = new HashSet<Handler>();
	private static Set<Handler> deviceListChangedHandlers = new CopyOnWriteArraySet<Handler>();

	
	public static boolean widiConnectionInProgress = false;
	public static boolean widiConnectionCheckInProgress = false;
	/**
	 * Starts at -1; the first WIDI_NOTCONNECTED turns it into 0 rather than a timestamp, and later
	 * ones store the current time.
	 */
	static long reconnectTime = -1; 
	
	/**
	 * When set, DISCOVERY_DONE keeps only peers whose name contains this text, and no other name
	 * fragments are tried.
	 */
	static String specificPrinter = null;
	
	static boolean isLollipop = false;
	
	public static boolean cannotConnect = false;
			

	
    @SuppressLint("InlinedApi")
    @Override
    public void onCreate() {
    	// Only the first instance initialises; another onCreate while p2pService is set leaves
    	// that instance with serviceActive false, no receiver and no thread.
    	if(p2pService == null){
    		p2pService = this;
    		serviceActive = true;
    		
    		if(Build.VERSION.SDK_INT > 20)
    			isLollipop = true;
    		
    		if(useAccessoryMode)
    			AccessoryHandler.registerPermission(p2pService);
    		
    		if(! disableWifiWidi) {
		        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		        
		        createP2PReceiver();

    		}
	        
	        // The loop creates the receiver itself on any pass where p2pReceiver is still null, so
	        // a failed registration here is retried.
	        discoveryThread = new DeviceDiscoveryThread();
	        discoveryThread.start();
	        
	        if(useBluetoothMode)
	        	btHandler = BTHandler.getBtHandler(this);
    	}
    }
    
    
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system will not recreate the service after killing it; it lives as long as clients
        // start or bind it.
        return Service.START_NOT_STICKY;
    }
    
    @SuppressLint("InlinedApi")
	void createP2PReceiver() {
    	// Below API 17 no receiver is made, so p2pReceiver stays null and Wi-Fi Direct paths are
    	// skipped by their null checks.
    	if(android.os.Build.VERSION.SDK_INT >= 17) {
    		try {
    			p2pReceiver = new P2PReceiver(this);
     			registerReceiver((P2PReceiver)p2pReceiver, intentFilter);
     			// Resetting the counter makes the discovery loop hold off checkWiDi for the next
     			// six armed passes.
     			firstTime = 0;
		   	} catch(Exception ex) {
		   		ex.printStackTrace();
		   	} catch(Error t) {
		   		t.printStackTrace();
		   	}
    	}
    }
    
    void destroyP2PReceiver() {
    	try{
			if(p2pReceiver != null) {
				unregisterReceiver((P2PReceiver)p2pReceiver);
				
				((P2PReceiver)p2pReceiver).destroy();
			}
	    } catch(Exception ex) {
	    	ex.printStackTrace();
	   	}  catch(Error t) {
	   		t.printStackTrace();
	   	}
	    // Cleared outside the try so a failed unregister still lets the loop create a fresh
	    // receiver.
	    p2pReceiver = null;

    	try{if(btHandler != null)btHandler.destroy();}catch(Exception ex){}
	    btHandler = null;
    }
    
    @Override
    public void onDestroy() {
    	// Cleared first so DeviceDiscoveryThread leaves its loop after the current pass.
    	serviceActive = false;
    	Log.d("P2PService", "Destroy called");
    	destroyP2PReceiver();
    	// Clearing the static lets a later onCreate initialise again.
    	p2pService = null;
    }
	
    private final IBinder mBinder = new LocalBinder();
    public class LocalBinder extends Binder {
        P2PService getService() {
            // Return this instance so clients can call public methods
            return P2PService.this;
        }
    }

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	
		
	/**
	 * Accepts either a WifiP2pDevice or a PrinterDevice: the cast to WifiP2pDevice throws for a
	 * PrinterDevice, and the catch handles it as Bluetooth.
	 */
	public static void startConnection(Object o) {
		try{
			cannotConnect = false;
			// On API above 20 a peer whose primaryDeviceType ends in "5" is not connected; only
			// cannotConnect is raised for callers to read.
			if(isLollipop &&   ((WifiP2pDevice)o).primaryDeviceType.endsWith("5"         )) {
				cannotConnect = true;
			} else {
				connectingP2PDeviceName = ((WifiP2pDevice)o).deviceName;
				((P2PReceiver)p2pReceiver).startConnect((WifiP2pDevice)o);
				// Read by checkForDevices to apply CONNECTION_TIMEOUT.
				connectStartTime = System.currentTimeMillis();
				widiConnectionInProgress = true;
			}
				
		}catch(Exception ex){
			// Not a Wi-Fi Direct device: treat it as a Bluetooth printer
			PrinterDevice d = (PrinterDevice)o;
			Log.d("test", "Start connection to: "+ d.deviceName);
			// Starts pairing; widiConnectionInProgress is raised as for Wi-Fi Direct, and
			// checkForBTDevices clears it once a connected device appears.
			d.bluetoothDevice.createBond();
			connectingP2PDeviceName = d.deviceName;
			widiConnectionInProgress = true;
		}

	}
	 
	/**
	 * The no-argument Handler uses the Looper of the thread that constructs the service, so all
	 * branches run there, not on the discovery threads.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if(msg.what == DISCOVERY_DONE && p2pReceiver != null){
				
				if(System.currentTimeMillis() - reconnectTime > RECONNECTION_DELAY){

			    	// A new list replaces the old one, so a reader still holding the previous list
			    	// is unaffected.
			    	p2pList = new ArrayList<Object>();
			    	P2PReceiver p = ((P2PReceiver)p2pReceiver);
			    	if(p.peers.size() > 0){
			    		for(WifiP2pDevice d : p.peers){
			    			if(specificPrinter != null){
			    				if(d.deviceName.contains(specificPrinter))
			    					p2pList.add(d);
			    			} else if(d.deviceName.contains(brandName)||d.deviceName.contains("Pickit")||d.deviceName.contains("Cube")||
			    					d.deviceName.contains("Kodak")||d.deviceName.contains("SkyMall")||d.deviceName.contains("ePrie")){
			    				p2pList.add(d);
			    			}
			    		}
			    		
			    		// With zero or several matches no connection is started here.
			    		if(p2pList.size() == 1){
			    			startConnection(p2pList.get(0));
			    		}
			    	}
				}
	    	}else if(msg.what == WIDI_CONNECTED || msg.what == WIDI_NOTCONNECTED){		    	
				// Both outcomes empty the lists and re-arm doCheckForDevices so the next loop pass
				// rescans from scratch.
				p2pList .clear();
				synchronized(availableDevices){
					availableDevices.clear();
				}				
				widiConnectionInProgress = false;
				
				doCheckForDevices = true;
				
				// Example: reconnectTime -1 and WIDI_NOTCONNECTED gives 0; a second
				// WIDI_NOTCONNECTED stores now, so DISCOVERY_DONE waits until the clock moves on;
				// WIDI_CONNECTED always gives 0.
				if(msg.what == WIDI_NOTCONNECTED && reconnectTime >= 0){
						reconnectTime = System.currentTimeMillis();
				}else
					reconnectTime = 0;

				if(msg.what == WIDI_CONNECTED){										
					widiConnected = true;
				} else{
					widiConnected = false;
				}
	    	}else if(msg.what == WIDI_CANCELLED){
	    		widiConnected = false;
	    		
				p2pList .clear();
				synchronized(availableDevices){
					availableDevices.clear();
				}	  

				// Toggle Wi-Fi off and on to reset the cancelled connection
				final WifiManager wifi = (WifiManager)getBaseContext().getSystemService(Context.WIFI_SERVICE);
				wifi.setWifiEnabled(false);
				
				// Wi-Fi is turned on again two seconds later, posted so that the handler's thread is
				// not blocked meanwhile.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						wifi.setWifiEnabled(true);
						
						// Cleared only once Wi-Fi is back on, so no new connection starts while it
						// is off.
						widiConnectionInProgress = false;
					}
				}, 2000);
	    	}
		}
	};
	

		
	/**
	 * Every call ages each entry by one, and refreshes elsewhere reset life to 0. An accessory
	 * entry (type 2) is dropped when life reaches 2, any other type when it reaches 6; e.g. a
	 * Wi-Fi entry not seen again survives five calls and is removed on the sixth.
	 */
	void correctDeviceList() {
		synchronized(availableDevices) {		
			Iterator<PrinterDevice> iter = availableDevices.iterator();
			while(iter.hasNext()) {
				PrinterDevice device = iter.next();
				device.life++;
				if((device.connectionType == 2 && device.life > 1) || (device.connectionType != 2 && device.life > 5))
					iter.remove();
			}
		}
	}
	
	/**
	 * Exact, case-insensitive name match; it iterates without locking, so callers hold the
	 * availableDevices lock, as checkForDevices does around addDevicesFromWiFiHandler.
	 */
	PrinterDevice getDeviceInList(String name) {
		for(PrinterDevice device : availableDevices) {
			if(device.deviceName.equalsIgnoreCase(name))
				return device;
		}
		return null;
	}
	

	
	/**
	 * Entries of printerNameList are comma-separated "name,deviceType,batteryLevel", matched by
	 * index to printerAddressList. Example: "Desk,3,42" gives name Desk, type 3, battery 42;
	 * "Desk" alone gives type 0 and battery 800.
	 */
	void addDevicesFromWiFiHandler(WiFiHandler w, boolean fromWidi) {
		
		PrinterDevice device;
		String s[];
		
		for(int i=0; i< w.printerNameList.size(); i++) {
			device = getDeviceInList(w.printerNameList.get(i).split(",")[0]);
			
			if(device == null) {
				device = new PrinterDevice();

				device.address = w.printerAddressList.get(i);
				
				String[] temp = w.printerNameList.get(i).split(",");
				
				device.deviceName = temp[0];
				device.connectionType = 0;
				// Results from the group-owner scan become type 1 (Wi-Fi Direct), the rest type 0
				// (Wi-Fi).
				if(fromWidi)
					device.connectionType = 1;
				
				try {
					device.deviceType = Integer.parseInt(temp[1]);
				}
				catch (Exception e) {
					device.deviceType = 0;
				}
				
				try {
					device.batteryLevel = Integer.parseInt(temp[2]);
				}
				catch (Exception e) {
					device.batteryLevel = 800;
				}
				
				
				// The lookup above uses the unreplaced first field; the case-insensitive compare
				// in getDeviceInList still matches the stored lowercased name next time.
				try { device.deviceName = device.deviceName.replace("ePrie", "eprie");}catch(Exception e){}
			
				availableDevices.add(device);

			}
			else {
				// A known device only has its battery refreshed; address, type and name stay as
				// first recorded.
				s = w.printerNameList.get(i).split(",");
				try {
					device.batteryLevel = Integer.parseInt(s[2]);
				}
				catch (Exception e) {
					device.batteryLevel = 800;
				}
			}
			
			// Resetting life keeps a device seen in this scan from being aged out by
			// correctDeviceList.
			device.life = 0;
		}
	}
	
	/**
	 * Runs on a new thread and skips when a check is already flagged. Discovery starts only when
	 * there is no group owner and no connection in progress; it polls every 100 ms for up to 15000
	 * ms (150 polls), then posts DISCOVERY_DONE.
	 */
	public void checkWiDi() {
		if(!widiConnectionCheckInProgress) {
			new Thread(new Runnable() {
				public void run() {
					if(!disableWifiWidi){
						widiConnectionCheckInProgress = true;
						try {
							if(((P2PReceiver)p2pReceiver).getGroupOwnerAddress() == null
									&& !((P2PReceiver)p2pReceiver).isConnectionInProgress()
									&& ((P2PReceiver)p2pReceiver).getGroupOwnerAddress() == null) {
								((P2PReceiver)p2pReceiver).startDiscovery();
								int time = 15000;
								while(((P2PReceiver)p2pReceiver).getDiscoveryStatus() && time > 0) {
									time -= 100;
									Thread.sleep(100);
								}
								
								handler.sendEmptyMessage(DISCOVERY_DONE);
			
								// The flag stays set one more second, so a call arriving just
								// after DISCOVERY_DONE is skipped.
								Thread.sleep(1000);
					
							}
						}catch(Exception ex) {
							ex.printStackTrace();
						}
						catch(Error t) {
							t.printStackTrace();
						}
						widiConnectionCheckInProgress = false;
					}
				}
			}).start();
		}
	}
	

	public class DeviceDiscoveryThread extends Thread {
		public void run() {
			int i = 0;
			
			while(serviceActive) {
				
				boolean dontSleep = false;
				
				if(p2pReceiver == null && !disableWifiWidi){
					createP2PReceiver();
				}
			
				if(doCheckForDevices) {
					// While an accessory is running, the list is replaced each pass by one type-2
					// entry named from a string resource, then aged, announced and followed by a 2
					// s pause; Wi-Fi and Bluetooth scans are skipped.
					if(useAccessoryMode) {
						AccessoryHandler.checkAccessories(p2pService, true);
						if(AccessoryHandler.running()){
							synchronized(availableDevices){
								try {availableDevices.clear();} catch(Exception e){}
								try{

									PrinterDevice d = new PrinterDevice();
									d.address = InetAddress.getLocalHost();
									d.deviceName = getApplicationContext().getString(R.string.connected);
									d.connectionType = 2;
									d.deviceType = 0;
									d.p2pDevice = null;
									d.batteryLevel = 800;
									
									d.life = 0; 
									
									availableDevices.add(d);
								}catch(Exception e){}
							}
						}
						
						correctDeviceList();
						
						for(Handler h : deviceListChangedHandlers) {
							h.sendEmptyMessage(0);
						}
						try{
							Thread.sleep(2000);
						}catch(Exception e){}

					}
					
					if(!AccessoryHandler.running()) {
						
						if (!disableWifiWidi) {
							if (firstTime > 5)
								checkWiDi();
							else
								firstTime++;
						}
						
						// Cleared before scanning so the next pass does nothing until the counter
						// or handler re-arms it.
						doCheckForDevices = false;
						
						try{
							if(!checkInProgress){
								// Runs on this thread and blocks until both scan threads finish,
								// which lengthens the pass.
								if(!disableWifiWidi)
									p2pService.checkForDevices();

								if(useBluetoothMode)
									checkForBTDevices();
							}
						} catch(Exception ex) {
							ex.printStackTrace();
						}	
						
					}						
					
				}
				
				// Re-enable the device check on every second pass
				i++;
				if(i > 1){
					i = 0;
					doCheckForDevices = true;
				}
			    if( ! dontSleep){
			    	try { Thread.sleep(500); } 
					catch (InterruptedException e) { 
						e.printStackTrace();
					}
			    }
			}
		}
	}
	
	DeviceDiscoveryThread discoveryThread;
	
	
	// ------------------------ COMMON ---------------------------------

	public class PrinterDevice {
		public WifiP2pDevice p2pDevice;
		public String deviceName;
		public int batteryLevel = 0;
		public int deviceType = 0;
		public InetAddress address = null;
		public BluetoothDevice bluetoothDevice = null;
		int life = 0;
		public int connectionType = 0;	//0-Wifi, 1-Widi, 2-AOA, 3-bluetooth
		
		/**
		 * Gives the name when the object is turned into text, e.g. by a list that shows printers.
		 */
		public String toString() {
			return deviceName;
		}
	}
	
	public void checkForDevices() {
		try {
			if(disableWifiWidi) return;
			
			Log.d("test", "checkForDevices");
			
			checkInProgress = true;
			
			// Two handlers so both scans can run at once: t1 scans with a null address, t2 with
			// the group-owner address when a Wi-Fi Direct group exists.
			final WiFiHandler wifiHandler1 = new WiFiHandler((WifiManager)p2pService.getSystemService(Context.WIFI_SERVICE));	
			final WiFiHandler wifiHandler2 = new WiFiHandler((WifiManager)p2pService.getSystemService(Context.WIFI_SERVICE));
			
			
    		Thread t1 = new Thread(new Runnable(){
    			public void run() {
    				try{
    					wifiHandler1.start(p2pService, null);
    				}catch(Exception | Error e){}
    			}
    		});
    		
    		Thread t2 = new Thread(new Runnable(){
    			public void run() {
    				try{

    					if(p2pReceiver != null){
				    		if(widiConnectionInProgress) {
				    			// A connection older than 30 s is cancelled instead of scanned;
				    			// the scan waits for a later pass.
				    			if(System.currentTimeMillis() - connectStartTime > CONNECTION_TIMEOUT) {
				    				((P2PReceiver)p2pReceiver).cancelConnect();
				    			}
				    		} else {
					    		if( ((P2PReceiver)p2pReceiver).getGroupOwnerAddress() != null  ){
					    			wifiHandler2.start(p2pService, ((P2PReceiver)p2pReceiver).getGroupOwnerAddress());
					    		}
				    		}
				    	}
    					
	    			} catch(Exception e) {
	    		    	e.printStackTrace();
	    		    } catch(Error r) {}
	    		}
    		});
    		
    		t1.start();
    		t2.start();
    		
    		// Both joins must finish before merging, since the handlers' result lists are read
    		// only after this.
    		t1.join();
    		t2.join();
    		
		    synchronized(availableDevices){  
		    	// Wi-Fi Direct results go in first, so a name found by both scans keeps type 1.
		    	addDevicesFromWiFiHandler(wifiHandler2, true);
		    
		    	if(availableDevices.size() < 0 || !widiConnected) {
		    		addDevicesFromWiFiHandler(wifiHandler1, false);
		    	}
		    }
		    
		    // The first entry is taken as the current printer, and its type is published to
		    // Constants and saved in preferences.
		    if(availableDevices.size() > 0) {
		    	PrinterDevice p = availableDevices.get(0);
		    	Constants.currentPrinterType = p.deviceType;
			    
		    	SharedPreferences prefs = getSharedPreferences(Constants.PRINTER_TYPE_PREFS, Context.MODE_PRIVATE);
			    Editor e = prefs.edit();
			    e.putInt(Constants.PRINTER_TYPE_PREFS, p.deviceType);
			    e.commit();
			    
			   
			    // Sends once per device name while the stored flag is false. Example: name
			    // "Printer-A1B2" sends "A1B2" as MacId.
			    if(sendYupixSalesTrack ){
			    	if(lastYupixSalesMac != p.deviceName){
			    		SharedPreferences mSharedPref = getApplicationContext().getSharedPreferences(SalesTrackService.sharedPrefsName, Context.MODE_PRIVATE);
				    	if( ! mSharedPref.getBoolean(SalesTrackService.salesTrackBoolean, false)){
				    		lastYupixSalesMac = p.deviceName;
				    		String mac = p.deviceName.substring(p.deviceName.length() - 4);
				    		Intent msgIntent = new Intent(getApplicationContext(), SalesTrackService.class);
				    		msgIntent.putExtra("MacId", mac);
				    		getApplicationContext().startService(msgIntent);
				    	}
			    	}
			    }
		    } else{
		    	// With no devices, a stored true flag turns tracking off, and otherwise a cached
		    	// record restarts SalesTrackService without extras.
		    	SharedPreferences mSharedPref = getApplicationContext().getSharedPreferences(SalesTrackService.sharedPrefsName, Context.MODE_PRIVATE);
		    	if(sendYupixSalesTrack ){
			    	if( mSharedPref.getBoolean(SalesTrackService.salesTrackBoolean, false)){
			    		sendYupixSalesTrack = false;
			    	}
			    	else if(mSharedPref.getString(SalesTrackService.cachedSalesTrackString, null) != null){
			    		Intent msgIntent = new Intent(getApplicationContext(), SalesTrackService.class);
			    		getApplicationContext().startService(msgIntent);
			    	}
			    }
		    }
		    correctDeviceList();		    
		    
		    for (Handler h: deviceListChangedHandlers) {
		    	h.sendEmptyMessage(0);
		    }
  
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Outside the try, so a failed check still lets the loop start the next one.
		checkInProgress = false;
	}
	
	
	/**
	 * The handler set is safe to change while the discovery and check threads iterate over it.
	 */
	public static void registerDeviceListChangeHandler(Handler h) {
		if(!deviceListChangedHandlers.contains(h))
			deviceListChangedHandlers.add(h);
	}
	
	public static void unRegisterDeviceListChangeHandler(Handler h) {
		deviceListChangedHandlers.remove(h);
	}
	
	public static void registerNFCTapHandler(Handler h){
		synchronized(nfcTapHandlers){
			nfcTapHandlers.add(h);
		}
	}
	
	public static void unRegisterNFCTapHandler(Handler h){
		synchronized(nfcTapHandlers){
			nfcTapHandlers.remove(h);
		}
	}
	

	
	/**
	 * If the first listed device's name differs from newPrinter, only the NFC handlers are
	 * notified after 200 ms on a new thread and specificPrinter stays as it was. Otherwise a
	 * changed name is stored, and a Wi-Fi Direct link to a device whose name lacks it is dropped.
	 * Exceptions are swallowed.
	 */
	public static void changeSpecificPrinter(String newPrinter){
		try{
		if(availableDevices.size() > 0 && availableDevices.get(0).deviceName.compareTo(newPrinter) != 0 ){

			new Thread(new Runnable() {
				public void run() {
					try {
						Thread.sleep(200);
						synchronized(nfcTapHandlers){
							for (Handler h: nfcTapHandlers) {
						    	h.sendEmptyMessage(0);
						    }
						}
					} catch(Exception e){}
				}
			}).start();

		} else if(specificPrinter == null || newPrinter == null || newPrinter.compareTo(specificPrinter) != 0 ){
			specificPrinter = newPrinter;
			if(p2pService != null && p2pService.serviceActive){
				if(p2pService.widiConnected && !connectingP2PDeviceName.contains(specificPrinter)){
					((P2PReceiver)p2pReceiver).disconnect();
				}
			}
		}
		}catch(Exception e){}
		
	}


	
	/**
	 * Counts armed passes before checkWiDi may run; createP2PReceiver resets it.
	 */
	static int firstTime = 0;
	
	/**
	 * Turned off by checkForDevices once the stored flag shows tracking is done; lastYupixSalesMac
	 * holds the last name sent.
	 */
	public static boolean sendYupixSalesTrack = false;
	static String lastYupixSalesMac = null;



	/**
	 * Mode switches read in onCreate and on every loop pass.
	 */
	public static boolean useAccessoryMode = false;
	public static boolean disableWifiWidi = false;
	
	public static boolean useBluetoothMode = false;
	
	public static BTHandler btHandler = null;

	
	
	/**
	 * Three outcomes, each notifying the list handlers. A connected device replaces the list as
	 * one type-3 entry; otherwise two or more discovered devices go into p2pList while
	 * availableDevices is emptied; one or none just empties the list.
	 */
	public void checkForBTDevices() {
		try {
			btHandler.checkAndConnectToDevice();
			
			BluetoothDevice currentPairedDevice = btHandler.getConnectedBluetoothDevice();
		    
		    if (currentPairedDevice != null) {
				// A connected device ends any Bluetooth connection that startConnection began.
				widiConnectionInProgress = false;
				synchronized(availableDevices) {
					availableDevices.clear();
					
					PrinterDevice d = new PrinterDevice();
					d.bluetoothDevice = currentPairedDevice;
					d.deviceName = currentPairedDevice.getName();
					d.connectionType = 3;
					d.deviceType = 1;
					d.p2pDevice = null;
					d.batteryLevel = 800;
					
					d.life = 0; 
					
					availableDevices.add(d);
				
				    correctDeviceList();
				    
				    for (Handler h: deviceListChangedHandlers) {
				    	h.sendEmptyMessage(0);
				    }
				}
		    } else {
			    // These entries are not added to availableDevices, so correctDeviceList does not
			    // age them.
			    ArrayList<BluetoothDevice> unpairedDevices = btHandler.getAvailableDevices();
			    if(unpairedDevices.size() > 1) {
					synchronized(availableDevices) { 	
						p2pList.clear();
						availableDevices.clear();
						for(BluetoothDevice lastScannedAdapter : unpairedDevices){
							PrinterDevice d = new PrinterDevice();
						    
							d.bluetoothDevice = lastScannedAdapter;
							d.deviceName = lastScannedAdapter.getName();
							d.connectionType = 3;
							d.deviceType = 1;
							d.p2pDevice = null;
							d.batteryLevel = 800;
							
							d.life = 0; 
							
							p2pList .add(d);
						}
						
					    for (Handler h: deviceListChangedHandlers) {
					    	h.sendEmptyMessage(0);
					    }
					}
				} else {
					synchronized(availableDevices) { 	
						availableDevices.clear();
	
					    for (Handler h: deviceListChangedHandlers) {
					    	h.sendEmptyMessage(0);
					    }
					}
				}
		    }
		} catch(Exception ex) {ex.printStackTrace();}

	}
}
