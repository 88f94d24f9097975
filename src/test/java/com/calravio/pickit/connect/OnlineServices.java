package com.calravio.pickit.connect;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import hosts.services.ServicesServer;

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
 * landscape and a square photo, and a portrait photo beside it), and waiting for the app's
 * background work.
 */
public class OnlineServices {

	public static ServicesServer start() throws Exception {
		File folder = Files.createTempDirectory("services").toFile();
		new File(folder, "holiday").mkdir();
		image(new File(folder, "holiday/beach.png"), 60, 40, Color.BLUE);
		image(new File(folder, "holiday/sunset.png"), 50, 50, Color.ORANGE);
		image(new File(folder, "cat.png"), 30, 60, Color.GREEN);
		ServicesServer server = ServicesServer.start(folder);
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
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** The WebView's part of a sign-in: where the page at url redirects to. */
	public static String redirectOf(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		c.getResponseCode();
		return c.getHeaderField("Location");
	}
}
