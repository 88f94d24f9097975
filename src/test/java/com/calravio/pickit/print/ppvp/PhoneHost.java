/*
 * Simulates the phone around the app for the device printing tests. The constructor clears the
 * static device lists and the last job. launch builds LandingActivity, then starts the services
 * the activity asked for and waits for the printer-found status. print opens PreviewActivity with
 * a photo path and clicks its print button. waitFor advances the main looper in 20 ms steps while
 * real threads do discovery and printing. stop destroys the services, joins the discovery thread
 * and resets the mode flags the tests set.
 */
package com.calravio.pickit.print.ppvp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.calravio.pickit.LandingActivity;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.sharperimagemini.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The phone around the app in the device tests: the launcher, the services it starts, the printer's network. */
public class PhoneHost {
	public final Application app = RuntimeEnvironment.getApplication();
	public LandingActivity landing;
	final List<ServiceController<?>> services = new ArrayList<>();

	public PhoneHost() {
		// Static state from an earlier test would otherwise show up as found devices or as a
		// finished job.
		P2PService.availableDevices.clear();
		P2PService.p2pList.clear();
		PrintService.lastJob = null;
		PickitApplication.closeOnResume = false;
	}

	/** The Wi-Fi gateway: the printer's own access point, here 127.0.0.1. */
	public void gatewayOnThisMachine() {
		DhcpInfo dhcp = new DhcpInfo();
		// 127 | 1 << 24 is 0x0100007f, the first octet in the lowest byte: 127.0.0.1.
		dhcp.gateway = 127 | 1 << 24;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	/** The launcher starts the landing screen, the phone its services; waits until it shows a printer. */
	public LandingActivity launch() {
		landing = Robolectric.buildActivity(LandingActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// Robolectric records startService calls without running them; each recorded intent is
		// drained, and only P2PService and PrintService are built from it.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			String c = i.getComponent().getClassName();
			if (c.equals(P2PService.class.getName())) services.add(Robolectric.buildService(P2PService.class, i).create().startCommand(0, 1));
			if (c.equals(PrintService.class.getName())) services.add(Robolectric.buildService(PrintService.class, i).create().startCommand(0, 1));
		}
		waitFor("printer found", () -> status().equals(app.getString(R.string.printer_found)), 20000);
		return landing;
	}

	public String status() {
		return ((TextView) landing.findViewById(R.id.textview_connection)).getText().toString();
	}

	public void stop() throws Exception {
		for (ServiceController<?> s : services) {
			// The discovery thread is taken before destroy and joined afterwards for up to 10 s,
			// so it does not run into the next test.
			Thread discovery = s.get() instanceof P2PService ? ((P2PService) s.get()).discoveryThread : null;
			s.destroy();
			if (discovery != null) discovery.join(10000);
		}
		P2PService.useAccessoryMode = false;
		P2PService.useBluetoothMode = false;
		P2PService.disableWifiWidi = false;
	}

	/** Prints the photo through the preview screen's print bar and waits until the queue is done. */
	public PreviewActivity print(String path) {
		PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, new Intent(app, PreviewActivity.class)
				.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, path)).setup().get();
		preview.findViewById(R.id.btn_titlebar_print).performClick();
		// Either a job is running or one has already finished.
		waitFor("print queued", () -> PrintService.getCurrentJob() != null || PrintService.lastJob != null, 10000);
		return preview;
	}

	public static void waitPrinted() {
		// Done only when no job is current and the last job ended with print success.
		waitFor("printed", () -> PrintService.getCurrentJob() == null && PrintService.lastJob != null
				&& PrintService.lastJob.statusParam1 == PrintController.PPVP_STATE_PRINT_SUCCESS, 30000);
	}

	public static File photo(File f, int color) throws Exception {
		// A 640 x 480 JPEG at quality 90 in the one colour.
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		try (FileOutputStream os = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		return f;
	}

	public static void waitFor(String what, BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// idleFor moves the paused main looper's clock on by 20 ms and runs what falls due, so
			// delayed posts fire as the loop goes on.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean()) return;
			// The condition is checked before the deadline, so a success on the last round still
			// passes.
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting: " + what);
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}
}
