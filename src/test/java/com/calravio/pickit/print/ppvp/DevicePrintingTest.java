/*
 * Drives the app's USB accessory and Bluetooth printer paths against a PrinterStandIn joined
 * through a PrinterLink. For USB, a loopback socket pair takes the accessory's place:
 * WiredUsbManager gives the app the phone end's descriptor as the opened accessory, and the link
 * serves the printer on the other end. For Bluetooth, the shadow adapter reports one bonded
 * device, and the link reads and writes the shadow socket's streams. start resets the static
 * handler state and turns off Wi-Fi discovery, and stop tears down the phone, the button listener,
 * the link and both socket ends.
 */
package com.calravio.pickit.print.ppvp;

import static com.calravio.pickit.print.ppvp.PhoneHost.photo;
import static com.calravio.pickit.print.ppvp.PhoneHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.calravio.pickit.LandingActivity;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.sharperimagemini.R;

import hosts.printer.PrinterLink;
import hosts.printer.PrinterStandIn;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/** Printers on a USB accessory link and on Bluetooth, the printer stand-in at the link's far end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = DevicePrintingTest.WiredUsbManager.class)
public class DevicePrintingTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	PhoneHost phone = new PhoneHost();
	PrinterStandIn printer = new PrinterStandIn();
	/**
	 * Set only by tests that serve the printer over a link; stop closes it when it is non-null.
	 */
	PrinterLink link;
	SocketChannel phoneEnd, printerEnd;

	/** The phone's USB: the accessory it opens is one end of a socket pair; the printer holds the other. */
	@Implements(UsbManager.class)
	public static class WiredUsbManager extends ShadowUsbManager {
		/**
		 * Static because Robolectric creates the shadow itself; a test sets it before the app
		 * opens the accessory.
		 */
		static ParcelFileDescriptor accessory;

		@Implementation
		protected ParcelFileDescriptor openAccessory(UsbAccessory a) {
			// Returns the same descriptor for any accessory, or null while no test has set it.
			return accessory;
		}
	}

	@Before
	public void start() throws Exception {
		printer.folder = tmp.newFolder("printed");
		printer.printMs = 50;
		// This flag is static and would leak into later tests; PhoneHost.stop clears it again.
		P2PService.disableWifiWidi = true; // only the link under test finds the printer
		// The handlers' static state is cleared so each test starts with no accessory or Bluetooth
		// handler left over.
		AccessoryHandler.mUsbManager = null;
		AccessoryHandler.usbData = null;
		BTHandler.btHandler = null;
	}

	@After
	public void stop() throws Exception {
		phone.stop();
		DeviceButtonListener.pauseListening();
		DeviceButtonListener.resumeListening();
		if (link != null) link.close();
		if (printerEnd != null) printerEnd.close();
		// AccessoryHandler.stop runs only when usbData was set, i.e. when the accessory was
		// opened.
		if (AccessoryHandler.usbData != null) AccessoryHandler.stop();
		if (phoneEnd != null) phoneEnd.close();
	}

	@Test
	public void accessoryPrinterShowsConnectedAndPrints() throws Exception {
		P2PService.useAccessoryMode = true;
		// Port 0 lets the system choose a free loopback port; one connection is accepted and the
		// server is closed, leaving a connected pair.
		ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		phoneEnd = SocketChannel.open(server.getLocalAddress());
		printerEnd = server.accept();
		server.close();
		// The phone end's descriptor becomes what openAccessory returns to the app.
		WiredUsbManager.accessory = new ParcelFileDescriptor(fileDescriptor(phoneEnd));
		// The printer end's input and output streams are handed to the link, and the link is
		// started before the app launches.
		link = new PrinterLink(printer, printerEnd.socket().getInputStream(), printerEnd.socket().getOutputStream(), true).start();
		UsbAccessory accessory = new UsbAccessory("Calravio", "Cube", "Photo printer", "1.0", null, "0001");
		UsbManager usb = (UsbManager) phone.app.getSystemService(Context.USB_SERVICE);
		shadowOf(usb).setAttachedUsbAccessory(accessory);
		// The accessory is attached and its permission granted, so the app can open it without
		// asking the user.
		shadowOf(usb).grantPermission(accessory);

		phone.launch();
		// Over the accessory, the first device's name is the app's "connected" string rather than
		// a printer name.
		assertEquals(phone.app.getString(R.string.connected), P2PService.availableDevices.get(0).deviceName);
		assertEquals(R.drawable.battery_100,
				shadowOf(phone.landing.findViewById(R.id.connectionStatusButton).getBackground()).getCreatedFromResId());
		phone.print(photo(tmp.newFile("photo.jpg"), Color.RED).getPath());
		PhoneHost.waitPrinted();
		assertEquals(1, printer.copiesPrinted);
	}

	@Test
	public void attachedAccessoryHandsOffToTheLandingScreen() {
		Intent attached = new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).setPackage(phone.app.getPackageName());
		// The attach intent must resolve to AccessoryHandler in the manifest.
		assertEquals(AccessoryHandler.class.getName(), phone.app.getPackageManager().resolveActivity(attached, 0).activityInfo.name);
		// Waits up to 2 s until no screen of the app is active.
		waitFor("no screen of the app in front", () -> !PickitApplication.stillActive(), 2000);
		AccessoryHandler handler = Robolectric.buildActivity(AccessoryHandler.class,
				attached.setClass(phone.app, AccessoryHandler.class)).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(handler).getNextStartedActivity();
		assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
		// Default true, so a missing ShowGallery extra fails as well as a true one.
		assertFalse(next.getBooleanExtra("ShowGallery", true));
		assertTrue(handler.isFinishing());
	}

	@Test
	public void pairedBluetoothPrinterPrintsOverItsSocket() throws Exception {
		P2PService.useBluetoothMode = true;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice minishot = adapter.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(minishot).setName("MiniShot-1234");
		shadowOf(minishot).setBondState(BluetoothDevice.BOND_BONDED);
		// The bonded set holds only this device, which the launch then reports as the first
		// available device.
		shadowOf(adapter).setBondedDevices(Set.of(minishot));

		phone.launch();
		assertEquals("MiniShot-1234", P2PService.availableDevices.get(0).deviceName);
		// This is the socket the app's Bluetooth handler holds; its shadow streams are what the
		// printer uses.
		BluetoothSocket socket = P2PService.btHandler.getBluetoothSocket();
		// The printer reads what the app writes through the output sink and answers into the app's
		// input feeder.
		link = new PrinterLink(printer, shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), false).start();
		phone.print(photo(tmp.newFile("photo.jpg"), Color.BLUE).getPath());
		PhoneHost.waitPrinted();
		assertEquals(1, printer.copiesPrinted);
	}

	/** The descriptor under a socket channel, as a USB driver hands out the accessory's. */
	static FileDescriptor fileDescriptor(SocketChannel c) throws Exception {
		// Unsafe is fetched from its static theUnsafe field and then reads the channel's private
		// fd field by its offset, instead of through Field.get.
		Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		theUnsafe.setAccessible(true);
		sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
		return (FileDescriptor) unsafe.getObject(c, unsafe.objectFieldOffset(c.getClass().getDeclaredField("fd")));
	}
}
