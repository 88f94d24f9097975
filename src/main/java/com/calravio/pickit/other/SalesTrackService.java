package com.calravio.pickit.other;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.IBinder;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Reports the printer that this app first connected to (the "MacId" extra) to the sales-track
 * server. A report that went through is remembered under salesTrackBoolean; one that failed is
 * kept under cachedSalesTrackString and sent when the service is started again without an extra.
 */
public class SalesTrackService extends Service {
	/**
	 * The preferences file that holds both the sent flag and the MacId still waiting to be
	 * reported.
	 */
	public static final String sharedPrefsName = "salesTrack";
	public static final String salesTrackBoolean = "salesTrackSent";
	public static final String cachedSalesTrackString = "cachedSalesTrackMacId";
	static final String salesTrackUrl = "http://www.salestrack-host.example/track?MacId=";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final SharedPreferences prefs = getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		// Without the extra, the MacId cached by an earlier failed report is sent instead. With
		// neither, the service stops at once.
		String mac = intent == null ? null : intent.getStringExtra("MacId");
		if(mac == null)
			mac = prefs.getString(cachedSalesTrackString, null);
		if(mac == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		final String macId = mac;
		new Thread(new Runnable() {
			public void run() {
				Editor e = prefs.edit();
				try {
					// URL-encoding keeps the colons and any other reserved characters of the MacId
					// inside the query value.
					HttpURLConnection conn = (HttpURLConnection) new URL(salesTrackUrl + URLEncoder.encode(macId, "UTF-8")).openConnection();
					int code = conn.getResponseCode();
					conn.disconnect();
					// Any answer but 200 counts as a failure, so the MacId is cached for the next
					// start.
					if(code != HttpURLConnection.HTTP_OK)
						throw new Exception("sales track answered " + code);
					Log.d("test", "SALES TRACK SENT: " + macId);
					e.putBoolean(salesTrackBoolean, true);
					e.remove(cachedSalesTrackString);
				} catch(Exception ex) {
					Log.d("test", "SALES TRACK FAILED, CACHED: " + macId);
					e.putString(cachedSalesTrackString, macId);
				}
				e.commit();
				// stopSelf(startId) stops the service only if no later start has come in since, so
				// a newer report is not cut off.
				stopSelf(startId);
			}
		}).start();
		return START_NOT_STICKY;
	}
}
