/*
 * Holds the Wi-Fi Direct state for P2PService: the peer list, whether discovery or a connection is
 * under way, and the printer's address once a group forms. System broadcasts arrive in onReceive,
 * which updates the peers or the connection, and the manager's callbacks run on the service's main
 * looper given to initialize. getGroupOwnerAddress is non-null only from WIDI_CONNECTED until the
 * connection is lost or disconnect runs. disconnect, cancelConnect and destroy each reset part of
 * this state.
 */
package com.calravio.pickit.print.ppvp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi Direct side of P2PService: discovers peers, connects to the one chosen, and reports the
 * group owner (the printer) once the group is formed. Results go to p2pService.handler as
 * WIDI_CONNECTED, WIDI_NOTCONNECTED and WIDI_CANCELLED.
 */
public class P2PReceiver extends BroadcastReceiver implements WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener {
	P2PService p2pService;
	WifiP2pManager manager;
	WifiP2pManager.Channel channel;
	
	/**
	 * Replaced by a new list on each peer update rather than edited, so a reference taken earlier
	 * keeps the older peers; cleared when Wi-Fi Direct leaves the enabled state or destroy runs.
	 */
	public List<WifiP2pDevice> peers=new ArrayList<WifiP2pDevice>();
	
	boolean discoveryInProgress=false;
	boolean connectionInProgress=false;
	InetAddress groupOwnerAddress=null;
	
	public P2PReceiver(P2PService p2pService){
		this.p2pService=p2pService;
		manager=(WifiP2pManager)p2pService.getSystemService(Context.WIFI_P2P_SERVICE);
		// The channel uses the service's main looper, so the listener callbacks below run on the
		// main thread.
		channel=manager.initialize(p2pService,p2pService.getMainLooper(),null);
	}
	
	@Override
	public void onReceive(Context context,Intent intent){
		String action=intent.getAction();
		if(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)){
			WifiP2pDeviceList list=intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
			if(list!=null){
				onPeersAvailable(list);
			}else{
				// Without a list in the broadcast, the peers are requested; the answer arrives
				// through onPeersAvailable.
				manager.requestPeers(channel,this);
			}
		}else if(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)){
			NetworkInfo networkInfo=intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			WifiP2pInfo info=intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
			if(networkInfo!=null&&networkInfo.isConnected()&&info!=null){
				onConnectionInfoAvailable(info);
			}else if(connectionInProgress||groupOwnerAddress!=null){
				Log.d("test","Wi-Fi Direct disconnected");
				connectionInProgress=false;
				groupOwnerAddress=null;
				p2pService.handler.sendEmptyMessage(P2PService.WIDI_NOTCONNECTED);
			}
		}else if(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)){
			// Any state other than enabled, including a missing extra read as -1, drops the known
			// peers.
			if(intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,-1)!=WifiP2pManager.WIFI_P2P_STATE_ENABLED){
				peers.clear();
			}
		}
	}
	
	@Override
	public void onPeersAvailable(WifiP2pDeviceList list){
		peers=new ArrayList<WifiP2pDevice>(list.getDeviceList());
		Log.d("test","Peers: "+peers.size());
		// Receiving a peer list is taken as the end of discovery.
		discoveryInProgress=false;
	}
	
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info){
		// Info without a formed group or an owner address is ignored, and connectionInProgress
		// then stays set.
		if(info.groupFormed&&info.groupOwnerAddress!=null){
			Log.d("test","Wi-Fi Direct group owner: "+info.groupOwnerAddress);
			groupOwnerAddress=info.groupOwnerAddress;
			connectionInProgress=false;
			p2pService.handler.sendEmptyMessage(P2PService.WIDI_CONNECTED);
		}
	}
	
	public void startDiscovery(){
		// Set before the request and cleared only on failure, on an exception, or when peers
		// arrive, so getDiscoveryStatus stays true until then.
		discoveryInProgress=true;
		try{
			manager.discoverPeers(channel,new WifiP2pManager.ActionListener(){
				public void onSuccess(){
				}
				public void onFailure(int reason){
					Log.d("test","Discovery failed: "+reason);
					discoveryInProgress=false;
				}
			});
		}catch(Exception ex){
			ex.printStackTrace();
			discoveryInProgress=false;
		}
	}
	
	public boolean getDiscoveryStatus(){
		return discoveryInProgress;
	}
	
	public void startConnect(WifiP2pDevice device){
		WifiP2pConfig config=new WifiP2pConfig();
		config.deviceAddress=device.deviceAddress;
		// Push-button setup, so no PIN is typed on either device.
		config.wps.setup=WpsInfo.PBC;
		connectionInProgress=true;
		manager.connect(channel,config,new WifiP2pManager.ActionListener(){
			public void onSuccess(){
			}
			public void onFailure(int reason){
				Log.d("test","Connect failed: "+reason);
				connectionInProgress=false;
				// A rejected connect request is reported the same way as a lost connection.
				p2pService.handler.sendEmptyMessage(P2PService.WIDI_NOTCONNECTED);
			}
		});
	}
	
	public void cancelConnect(){
		try{
			// Errors from the manager are ignored, so the flag is still cleared and WIDI_CANCELLED
			// still sent.
			manager.cancelConnect(channel,null);
		}catch(Exception ex){
			ex.printStackTrace();
		}
		connectionInProgress=false;
		p2pService.handler.sendEmptyMessage(P2PService.WIDI_CANCELLED);
	}
	
	public void disconnect(){
		// The address is cleared and WIDI_NOTCONNECTED sent at once, without waiting for the group
		// removal's result.
		manager.removeGroup(channel,null);
		groupOwnerAddress=null;
		p2pService.handler.sendEmptyMessage(P2PService.WIDI_NOTCONNECTED);
	}
	
	public InetAddress getGroupOwnerAddress(){
		return groupOwnerAddress;
	}
	
	public boolean isConnectionInProgress(){
		return connectionInProgress;
	}
	
	public void destroy(){
		try{
			// Any error from stopping discovery is ignored so the state below is always reset.
			manager.stopPeerDiscovery(channel,null);
		}catch(Exception ex){
		}
		discoveryInProgress=false;
		peers.clear();
	}
}
