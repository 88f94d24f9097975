package com.calravio.pickit.other;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Reports the printer's "MacId" to the sales-track server once.
 */
public class SalesTrackService extends Service {
	public static final String sharedPrefsName = "sales_track";
	public static final String salesTrackBoolean = "sales_track_sent";
	public static final String cachedSalesTrackString = "sales_track_cached";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
