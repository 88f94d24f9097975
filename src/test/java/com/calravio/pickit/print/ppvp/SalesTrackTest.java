/*
 * Checks that a device check in P2PService, once a printer is listed, starts SalesTrackService,
 * which sends the printer's id to a local ServicesServer and records the outcome in its shared
 * preferences. Each test resets P2PService's static fields, lists a printer by hand and calls
 * check(), which runs the started service to its end and reports whether one was started. One test
 * sends with the server up and expects no second send; the other fails with no server, then
 * resends the cached id on a later check.
 */
package com.calravio.pickit.print.ppvp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calravio.pickit.other.SalesTrackService;

import hosts.services.SalesTrack;
import hosts.services.ServicesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Arrays;
import java.util.Collections;

/** P2PService's device check reports the printer to the sales-track stand-in through SalesTrackService. */
@RunWith(RobolectricTestRunner.class)
public class SalesTrackTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * Robolectric gives each test a fresh application, so these prefs start empty; the tests read
	 * SalesTrackService's sent flag and cached id from them.
	 */
	SharedPreferences prefs = app.getSharedPreferences(SalesTrackService.sharedPrefsName, Context.MODE_PRIVATE);
	ServicesServer server;
	P2PService p2p;

	/** P2PService as its onCreate registers it, without its discovery thread: the test runs its device check. */
	@Before
	public void p2pService() {
		// P2PService keeps this state in static fields, which outlive a test, so each test starts
		// with sending on, no MAC sent and no devices.
		SalesTrack.received.clear();
		P2PService.sendYupixSalesTrack = true;
		P2PService.lastYupixSalesMac = null;
		P2PService.availableDevices.clear();
		// get() without create() leaves onCreate unrun, so no discovery thread starts; the next
		// line sets the static instance onCreate would.
		p2p = Robolectric.buildService(P2PService.class).get();
		P2PService.p2pService = p2p;
	}

	@After
	public void stop() {
		if (server != null) server.stop();
		P2PService.p2pService = null;
		P2PService.availableDevices.clear();
		P2PService.sendYupixSalesTrack = false;
	}

	/** The printer as WiFiHandler's answer "Cube-1A2B,20,800" lists it. */
	void printerFound() {
		// PrinterDevice is an inner class, so it needs the service instance p2p.
		P2PService.PrinterDevice d = p2p.new PrinterDevice();
		d.deviceName = "Cube-1A2B";
		d.deviceType = 20;
		d.batteryLevel = 800;
		P2PService.availableDevices.add(d);
	}

	/** One device check; runs the SalesTrackService it started (as Android would) to its end. */
	boolean check() throws Exception {
		p2p.checkForDevices();
		// Null when the check started no service, which check() reports as false.
		Intent i = shadowOf(app).getNextStartedService();
		if (i == null) return false;
		assertEquals(SalesTrackService.class.getName(), i.getComponent().getClassName());
		ServiceController<SalesTrackService> c = Robolectric.buildService(SalesTrackService.class, i).create().startCommand(0, 1);
		// Polls every 50 ms, at most 200 times (10 s), for the service to stop itself; it returns
		// true even if it never did.
		for (int t = 0; !shadowOf(c.get()).isStoppedBySelf() && t < 200; t++) Thread.sleep(50);
		return true;
	}

	@Test
	public void sendsThePrintersMacIdOnce() throws Exception {
		server = ServicesServer.start(tmp.newFolder());
		printerFound();
		assertTrue(check());
		// The listed name "Cube-1A2B" must arrive as "1A2B", exactly once.
		assertEquals(Collections.singletonList("1A2B"), SalesTrack.received);
		assertTrue(prefs.getBoolean(SalesTrackService.salesTrackBoolean, false));

		// With the send recorded, later checks start no service although the printer is still
		// listed.
		assertFalse(check());
		assertFalse(check());
		assertEquals(1, SalesTrack.received.size());
	}

	@Test
	public void aFailedSendIsSentAgainLater() throws Exception {
		// No server is running yet, so this send fails.
		printerFound();
		assertTrue(check());
		assertEquals("1A2B", prefs.getString(SalesTrackService.cachedSalesTrackString, null));
		assertFalse(prefs.getBoolean(SalesTrackService.salesTrackBoolean, false));

		server = ServicesServer.start(tmp.newFolder());
		// With no device listed, the second send can only come from the cached id.
		P2PService.availableDevices.clear();
		assertTrue(check());
		assertEquals(Arrays.asList("1A2B"), SalesTrack.received);
		assertTrue(prefs.getBoolean(SalesTrackService.salesTrackBoolean, false));
		// A successful send also removes the cached id.
		assertNull(prefs.getString(SalesTrackService.cachedSalesTrackString, null));
	}
}
