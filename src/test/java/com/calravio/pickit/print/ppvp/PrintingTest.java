/*
 * Runs the app's Wi-Fi printing end to end against a PrinterStandIn on the loopback address. reset
 * clears the static job, device and application state before each test. A test may start the
 * printer with option pairs and set the DHCP gateway. launch then builds LandingActivity, starts
 * the services it asked for, and optionally waits for the printer-found status. The tests drive
 * the screens directly: capture and copies, the preview's area, the recoverable-error dialog, the
 * firmware update, the printer's button, the no-printer status and the Wi-Fi Direct chooser. After
 * each test the printer stops and each service is destroyed, its discovery thread joined.
 */
package com.calravio.pickit.print.ppvp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.calravio.pickit.LandingActivity;
import com.calravio.sharperimagemini.R;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.camera.CameraPreviewActivity;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.preview.PreviewActivity;

import hosts.printer.PrinterStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Printing jobs of the app against the printer stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintingTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	Application app = RuntimeEnvironment.getApplication();
	PrinterStandIn printer;
	ActivityController<LandingActivity> landing;
	List<ServiceController<?>> services = new ArrayList<>();

	@Before
	public void reset() {
		// a fresh process for each test
		PrintService.jobs.clear();
		PrintService.lastJob = null;
		P2PService.availableDevices.clear();
		P2PService.p2pList.clear();
		P2PService.cannotConnect = false;
		P2PService.widiConnectionInProgress = false;
		PickitApplication.activityPaused();
		PickitApplication.closeOnResume = false;
		PickitApplication.showUpgradeSuccess = false;
		// Only printersButtonReachesTheScreenInFront turns this on, so every other test starts
		// with the listener off Wi-Fi and listening.
		DeviceButtonListener.listenOnWiFiAlso = false;
		DeviceButtonListener.resumeListening();
	}

	@After
	public void stop() throws Exception {
		if (printer != null) printer.stop();
		for (ServiceController<?> s : services) {
			// The discovery thread is taken before destroy and joined afterwards for up to 10 s,
			// so it cannot report into the next test.
			Thread discovery = s.get() instanceof P2PService ? ((P2PService) s.get()).discoveryThread : null;
			s.destroy();
			if (discovery != null) discovery.join(10000);
		}
		PickitApplication.closeOnResume = false;
	}

	@Test
	public void statusShowsThePrinterFoundWithItsBattery() throws Exception {
		// Battery value 745 is expected to show the battery_70 drawable.
		startPrinter("--battery", "745");
		launch(true);
		assertEquals(R.drawable.battery_70,
				shadowOf(landing.get().findViewById(R.id.connectionStatusButton).getBackground()).getCreatedFromResId());
		assertEquals("Cube-1234", P2PService.availableDevices.get(0).deviceName);
	}

	@Test
	public void statusShowsNoPrinterWithTheHint() throws Exception {
		// The gateway points at loopback but no printer is started, so discovery finds nothing.
		gateway("127.0.0.1");
		launch(false);
		String none = app.getString(R.string.no_printers_found) + app.getString(R.string.no_printers_click);
		// The no-printer status is the two strings joined, and it may take up to 15 s to appear.
		waitFor("not found", () -> status().equals(none), 15000);
	}

	@Test
	public void severalPrintersChooserConnectsTheChosenOne() throws Exception {
		startPrinter("--name", "Cube-2222");
		gateway("0.0.0.0"); // not on the printer's access point: it is reached over Wi-Fi Direct
		launch(false);
		WifiP2pDeviceList peers = new WifiP2pDeviceList();
		peers.update(peer("Cube-1111", "02:00:00:00:11:11", "10-0050F204-5"));
		peers.update(peer("Cube-2222", "02:00:00:00:22:22", "6-0050F204-1"));
		// The peers are broadcast as the platform would after discovery; with two of them, the
		// status offers the chooser that choose opens.
		app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peers));

		// the first cannot be connected from this Android version: the alert tells so
		choose("Cube-1111");
		waitFor("cannot-connect alert", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000);
		ShadowDialog.getLatestDialog().dismiss();
		choose("Cube-2222");
		waitFor("connecting", () -> status().equals(app.getString(R.string.connecting_to) + " Cube-2222"), 10000);

		NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
		app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, connected).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
		waitFor("found", () -> status().equals(app.getString(R.string.printer_found)), 15000);
		// The device found carries the chosen name.
		assertEquals("Cube-2222", P2PService.availableDevices.get(0).deviceName);

		// a connection cancelled (as on its timeout) turns Wi-Fi off, and on 2 s later, without blocking the screen
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		long start = System.currentTimeMillis();
		((P2PReceiver) P2PService.p2pReceiver).cancelConnect();
		shadowOf(Looper.getMainLooper()).idle();
		// Under 2 s of real time shows that cancelConnect does not wait out the delay on the main
		// thread.
		assertTrue(System.currentTimeMillis() - start < 2000);
		assertFalse(wifi.isWifiEnabled());
		// Advancing the looper clock 2 s runs the delayed task that turns Wi-Fi back on.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void cameraPhotoPrintsWithTheCopiesAsked() throws Exception {
		startPrinter();
		launch(true);
		landing.get().findViewById(R.id.cameraButton).performClick();
		// The camera is started for a result; the test writes the photo to its EXTRA_OUTPUT path,
		// as a camera app would, then returns RESULT_OK.
		Intent camera = shadowOf(landing.get()).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		writePhoto(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(landing.get()).receiveResult(camera, Activity.RESULT_OK, new Intent());

		// Of the activities the landing screen started, the CameraPreviewActivity intent is the
		// one built.
		CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class,
				started(landing.get(), CameraPreviewActivity.class)).setup().get();
		// One press of plus before print, and both the job's copies and the copies printed are
		// then expected to be 2.
		preview.findViewById(R.id.btn_titlebar_plus).performClick();
		preview.findViewById(R.id.btn_titlebar_print).performClick();
		waitFor("printed", () -> printer.copiesPrinted == 2 && PrintService.getCurrentJob() == null, 20000);

		assertEquals(2, printer.lastCopies);
		assertEquals(2, printer.copiesPrinted);
		// The first print*.jpg in the cache folder is the prepared file; the printer must have
		// received exactly its bytes.
		File prepared = app.getCacheDir().listFiles((d, n) -> n.startsWith("print") && n.endsWith(".jpg"))[0];
		assertArrayEquals(Files.readAllBytes(prepared.toPath()), Files.readAllBytes(printer.lastPrint.toPath()));
		// With a null class, started takes whichever activity the preview started next, and it is
		// built as PrintStatus.
		Activity status = Robolectric.buildActivity(com.calravio.pickit.print.PrintStatus.class, started(preview, null)).setup().get();
		assertEquals(app.getString(R.string.all_prints_done),
				((TextView) status.findViewById(R.id.textview_print_status)).getText().toString());
	}

	@Test
	public void editOpensThePreviewWhichPrintsTheAreaItShows() throws Exception {
		startPrinter();
		launch(true);
		// A square 600 x 600 photo.
		File photo = writePhoto(tmp.newFile("square.jpg"), 600, 600);
		CameraPreviewActivity camera = Robolectric.buildActivity(CameraPreviewActivity.class, new Intent(app, CameraPreviewActivity.class)
				.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, Uri.fromFile(photo).toString())).setup().get();
		camera.findViewById(R.id.btn_titlebar_edit).performClick();
		Activity preview = Robolectric.buildActivity(PreviewActivity.class, started(camera, PreviewActivity.class)).setup().get();
		waitFor("landscape area", () -> preview.findViewById(R.id.imageview_area_landscape).getVisibility() == View.VISIBLE, 10000);
		preview.findViewById(R.id.btn_titlebar_print).performClick();
		waitFor("printed", () -> printer.copiesPrinted == 1 && PrintService.getCurrentJob() == null, 20000);
		Bitmap printed = BitmapFactory.decodeFile(printer.lastPrint.getPath());
		// The printed image is landscape: its width is PRINT_HEIGHT and its height PRINT_WIDTH.
		assertEquals(Constants.PRINT_HEIGHT, printed.getWidth());
		assertEquals(Constants.PRINT_WIDTH, printed.getHeight());
	}

	@Test
	public void recoverableErrorDialogResumesThePrint() throws Exception {
		// The printer is started with error code 1, which the dialog below must show as a paper
		// jam.
		startPrinter("--error", "1");
		launch(true);
		printPhoto();
		// Waits until the current job holds a status command carrying the recoverable-error state.
		waitFor("error", () -> PrintService.getCurrentJob() != null && PrintService.getCurrentJob().currentStatus == PrintController.PPVP_CMD_STATUS
				&& PrintService.getCurrentJob().statusParam1 == PrintController.PPVP_STATE_RECOVERABLE_ERROR, 20000);
		Dialog dialog = timerDialog();
		assertTrue(((TextView) dialog.findViewById(R.id.textview_dialog_connect)).getText().toString()
				.startsWith(app.getString(R.string.paper_jammed)));
		// Nothing is printed before the user confirms the dialog.
		assertEquals(0, printer.copiesPrinted);
		dialog.findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
		waitFor("printed after resume", () -> printer.copiesPrinted == 1 && PrintService.getCurrentJob() == null, 20000);
	}

	@Test
	public void olderFirmwareIsUpdatedWhenTheUserAgrees() throws Exception {
		// The printer reports 9.80, and the question must offer 9.80 -> 9.82.
		startPrinter("--firmware", "9.80");
		launch(true);
		Activity preview = printPhoto();
		waitFor("update question", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && shadowOf((AlertDialog) ShadowDialog.getLatestDialog())
				.getMessage().toString().startsWith(app.getString(R.string.new_firmware_availabe) + " (9.80 -> 9.82)"), 20000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits for the firmware file to reach the printer and for the application's success flag.
		waitFor("firmware sent", () -> printer.firmwareFile != null && PickitApplication.showUpgradeSuccess, 30000);
		try (InputStream asset = app.getAssets().open("firmware_mrvl.png")) {
			// The bytes sent must equal the app's firmware_mrvl.png asset.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(printer.firmwareFile.toPath()));
		}
		// the success dialog comes on the first tick at least 12 s after a tick sees the flag, and the main thread is not blocked meanwhile
		long start = System.currentTimeMillis();
		// Twenty seconds of looper time cover the 12 s wait and the ticks around it; the real-time
		// check shows that none of it sleeps on the main thread.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(20));
		assertTrue(System.currentTimeMillis() - start < 12000);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.update_successful),
				((TextView) dialog.findViewById(R.id.textview_dialog_connect)).getText().toString());
		dialog.findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
		// Confirming the success dialog finishes the preview and leaves closeOnResume set.
		assertTrue(preview.isFinishing());
		assertTrue(PickitApplication.closeOnResume);
	}

	@Test
	public void printersButtonReachesTheScreenInFront() throws Exception {
		// With the listener on Wi-Fi as well, it connects to the printer, which then counts one
		// connection.
		DeviceButtonListener.listenOnWiFiAlso = true;
		startPrinter();
		launch(true);
		waitFor("button listener connected", () -> printer.connected() == 1, 10000);
		printer.pressButton();
		// With the landing screen in front, a press only shows this toast.
		waitFor("landing toast", () -> "Default print button pressed event".equals(ShadowToast.getTextOfLatestToast()), 10000);

		File photo = writePhoto(tmp.newFile("button.jpg"));
		// Once a CameraPreviewActivity with a photo is built, the same press prints that photo.
		Robolectric.buildActivity(CameraPreviewActivity.class, new Intent(app, CameraPreviewActivity.class)
				.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, Uri.fromFile(photo).toString())).setup();
		printer.pressButton();
		waitFor("printed", () -> printer.lastPrint != null && printer.copiesPrinted == 1, 20000);
	}

	// ---- the phone around the app

	void startPrinter(String... options) throws Exception {
		// Options come in name-value pairs, and unknown names are skipped; an odd count makes
		// get(i + 1) throw IndexOutOfBoundsException.
		List<String> args = new ArrayList<>(List.of(options));
		printer = new PrinterStandIn();
		printer.folder = tmp.newFolder("printer");
		for (int i = 0; i < args.size(); i += 2) {
			String v = args.get(i + 1);
			switch (args.get(i)) {
			case "--name": printer.name = v; break;
			case "--battery": printer.battery = Integer.parseInt(v); break;
			case "--error": printer.errorCode = Integer.parseInt(v); break;
			case "--firmware": printer.setFirmware(v); break;
			}
		}
		printer.printMs = 50;
		printer.start();
		// The gateway is set to loopback so the app reaches the printer as its access point.
		gateway("127.0.0.1");
	}

	void gateway(String ip) throws Exception {
		byte[] a = InetAddress.getByName(ip).getAddress();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = (a[0] & 0xff) | (a[1] & 0xff) << 8 | (a[2] & 0xff) << 16 | (a[3] & 0xff) << 24;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	/** Launches the landing screen and starts the services it asks for, as the phone would. */
	void launch(boolean waitForPrinter) throws Exception {
		landing = Robolectric.buildActivity(LandingActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		// The status reads "searching" right after setup, before any service has run.
		assertEquals(app.getString(R.string.searching), status());
		// Robolectric only records the services the activity starts; each is built from its
		// recorded intent so it sees the same extras.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			String c = i.getComponent().getClassName();
			if (c.equals(P2PService.class.getName())) services.add(Robolectric.buildService(P2PService.class, i).create().startCommand(0, 1));
			if (c.equals(PrintService.class.getName())) services.add(Robolectric.buildService(PrintService.class, i).create().startCommand(0, 1));
		}
		if (waitForPrinter) waitFor("printer found", () -> status().equals(app.getString(R.string.printer_found)), 15000);
	}

	Activity printPhoto() throws Exception {
		File photo = writePhoto(tmp.newFile("photo.jpg"));
		CameraPreviewActivity preview = Robolectric.buildActivity(CameraPreviewActivity.class, new Intent(app, CameraPreviewActivity.class)
				.putExtra(Constants.CAMERA_CAPTURE_FILE_URI, Uri.fromFile(photo).toString())).setup().get();
		preview.findViewById(R.id.btn_titlebar_print).performClick();
		return preview;
	}

	/** PickitApplication's 5-second poll shows its dialog. */
	Dialog timerDialog() {
		// Moves the looper clock on 5 s so the poll runs once, then takes the newest dialog.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
		return ShadowDialog.getLatestDialog();
	}

	void choose(String name) {
		waitFor("chooser", () -> {
			// Each round taps the status button while it reads "multiple printers available",
			// until a showing dialog with a printer_list appears.
			if (status().equals(app.getString(R.string.multiple_printers_available))) landing.get().findViewById(R.id.connectionStatusButton).performClick();
			return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
					&& ShadowDialog.getLatestDialog().findViewById(R.id.printer_list) != null;
		}, 20000);
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.printer_list);
		for (int i = 0; i < list.getCount(); i++) {
			// Clicks every row whose item equals the name, so duplicate names are each clicked.
			if (name.equals(list.getItemAtPosition(i))) shadowOf(list).performItemClick(i);
		}
	}

	String status() {
		return ((TextView) landing.get().findViewById(R.id.textview_connection)).getText().toString();
	}

	Intent started(Activity from, Class<?> c) {
		// Started intents are drained in order, and those of another class are consumed and lost;
		// a null class takes the first.
		for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null;) {
			if (c == null || i.getComponent().getClassName().equals(c.getName())) return i;
		}
		throw new AssertionError("not started: " + c);
	}

	static WifiP2pDevice peer(String name, String address, String type) {
		WifiP2pDevice d = new WifiP2pDevice();
		d.deviceName = name;
		d.deviceAddress = address;
		d.primaryDeviceType = type;
		return d;
	}

	static File writePhoto(File f) throws Exception {
		// 640 x 480 unless a size is given.
		return writePhoto(f, 640, 480);
	}

	static File writePhoto(File f, int width, int height) throws Exception {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// One flat colour, rgb(200, 60, 40).
		b.eraseColor(Color.rgb(200, 60, 40));
		try (FileOutputStream os = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.JPEG, 90, os);
		}
		return f;
	}

	static void waitFor(String what, BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// Unlike PhoneHost.waitFor, idle runs only what is due now without moving the looper
			// clock; delayed tasks need idleFor, as in timerDialog.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting: " + what);
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}
}
