package com.calravio.pickit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;
import com.calravio.sharperimagemini.R;

import hosts.printer.PrinterStandIn;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the phone's launcher does (the package's launcher intent), with the printer
 * stand-in on the phone's Wi-Fi (its gateway 127.0.0.1, as on the printer's own access point), and
 * writes what the screen shows to target/landing.png once the printer is found. Run by the README's
 * start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PrinterStandIn printer = new PrinterStandIn();
		printer.start();
		DhcpInfo dhcp = new DhcpInfo();
		// DhcpInfo holds the address in little-endian byte order, so 0x0100007F reads from its low
		// byte up as 7F.00.00.01, that is 127.0.0.1.
		dhcp.gateway = 0x0100007F; // 127.0.0.1
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity a = Robolectric.buildActivity(screen, launch).setup().get();
		// the services that the screen started run as the phone runs them
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			String c = i.getComponent().getClassName();
			// Robolectric records started services without running them, so each is built and
			// started here; services of any other class stay unrun.
			if (c.equals(P2PService.class.getName())) Robolectric.buildService(P2PService.class, i).create().startCommand(0, 1);
			if (c.equals(PrintService.class.getName())) Robolectric.buildService(PrintService.class, i).create().startCommand(0, 1);
		}
		TextView status = (TextView) a.findViewById(R.id.textview_connection);
		// Waits at most 15 s of wall-clock time, idling the main looper every 100 ms. If the
		// printer is not found by then, the screen is still written, and the status line shows
		// whatever it reached.
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end
				&& !status.getText().toString().equals(a.getString(R.string.printer_found));) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// Two seconds of looper time let delayed posts run before the screen is drawn.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		View root = a.getWindow().getDecorView();
		// createBitmap throws if the decor view has not been laid out to a non-zero size.
		Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		// The target directory must already exist; FileOutputStream does not create it.
		try (FileOutputStream o = new FileOutputStream("target/landing.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("Screen of " + screen.getSimpleName() + " (status: " + status.getText() + ") written to target/landing.png");
		printer.stop();
	}
}
