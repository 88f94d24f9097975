package com.calravio.pickit.connect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.calravio.pickit.R;
import com.calravio.pickit.preview.PreviewActivity;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;

import hosts.printer.PrinterStandIn;
import hosts.services.ServicesServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * Test support: the services stand-in over a folder of photos (an album "holiday" with a
 * landscape and a square photo, and a portrait photo beside it), waiting for the app's
 * background work, and printing from the preview that the app opened.
 */
public class OnlineServices {

	public static ServicesServer start() throws Exception {
		File folder = Files.createTempDirectory("services").toFile();
		new File(folder, "holiday").mkdir();
		// Sizes set the shape: beach 60×40 landscape, sunset 50×50 square, cat 30×60 portrait.
		image(new File(folder, "holiday/beach.png"), 60, 40, Color.BLUE);
		image(new File(folder, "holiday/sunset.png"), 50, 50, Color.ORANGE);
		image(new File(folder, "cat.png"), 30, 60, Color.GREEN);
		ServicesServer server = ServicesServer.start(folder);
		// Two per page makes three photos need two requests, so paging is exercised.
		server.pageSize = 2;
		return server;
	}

	static void image(File f, int w, int h, Color c) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		ImageIO.write(img, "png", f);
	}

	/** Runs the main looper until the condition holds (background tasks post to it). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			// The condition is checked after each idle, so one that already holds returns without
			// sleeping.
			if (condition.getAsBoolean()) {
				return;
			}
			// A timeout is raised only after a final idle and check.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Gives background threads time to post their results between idles.
			Thread.sleep(20);
		}
	}

	/** The WebView's part of a sign-in: where the page at url redirects to. */
	public static String redirectOf(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Not following redirects keeps the first hop's Location, the URL the app's WebView client
		// expects to receive.
		c.setInstanceFollowRedirects(false);
		c.getResponseCode();
		// Null when the response has no Location header.
		return c.getHeaderField("Location");
	}

	/**
	 * The preview screen that the app started prints on the printer stand-in, found by the app's
	 * services with 127.0.0.1 as the Wi-Fi gateway; returns the printed page.
	 */
	public static Bitmap printFromPreview(Intent preview) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PrinterStandIn printer = new PrinterStandIn();
		printer.folder = Files.createTempDirectory("printer").toFile();
		printer.printMs = 50;
		printer.start();
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f;
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		// availableDevices is static and outlives a test, so it is emptied to make the wait below
		// see only a printer found in this run.
		P2PService.availableDevices.clear();
		ServiceController<P2PService> p2p = Robolectric.buildService(P2PService.class).create().startCommand(0, 1);
		ServiceController<PrintService> print = Robolectric.buildService(PrintService.class).create().startCommand(0, 1);
		try {
			waitFor(() -> !P2PService.availableDevices.isEmpty());
			assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
			Activity activity = Robolectric.buildActivity(PreviewActivity.class, preview).setup().get();
			activity.findViewById(R.id.btn_titlebar_print).performClick();
			// Waiting for both the copy count and no current job means the print file is complete
			// and the service idle before it is read.
			waitFor(() -> printer.copiesPrinted == 1 && PrintService.getCurrentJob() == null);
			return BitmapFactory.decodeFile(printer.lastPrint.getPath());
		} finally {
			p2p.destroy();
			print.destroy();
			printer.stop();
		}
	}
}
