/*
 * Tests TemplateService's sync and a template's download against a host folder served by
 * ServicesServer. Before each test the folder gets version 3 and six category indexes, each
 * listing t1 and a template "new", with a zip only for pet's "new"; TemplateHost.folder points at
 * it and the static template table is cleared. syncFromLanding launches LandingActivity, runs the
 * TemplateService it started and waits for syncInProgress to clear; the tests then compare the
 * cache, the table and the stored version. A newer host version replaces the bundled indexes, an
 * equal version or a missing server keeps them, and pet's "new" downloads into the cache and
 * deletes again.
 */
package com.calravio.pickit.stickit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.calravio.pickit.LandingActivity;

import hosts.services.ServicesServer;
import hosts.services.TemplateHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The template sync that LandingActivity starts, against the template host stand-in, and a template's download. */
@RunWith(RobolectricTestRunner.class)
public class TemplateServiceTest {
	/**
	 * The order matches TemplateService.templates: the tests expect templates[i].name to equal
	 * CATEGORIES[i], so pet is index 3.
	 */
	static final String[] CATEGORIES = {"namecard", "daily", "baby", "pet", "event", "holiday"};
	/**
	 * Both zip entries hold these four bytes; the download test compares the unpacked template.png
	 * with them.
	 */
	static final byte[] PICTURE = {1, 2, 3, 4};

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The sync stores the host's version under "version" here; 0 stands for nothing stored.
	 */
	SharedPreferences versionPrefs = app.getSharedPreferences("templateVersion", Context.MODE_PRIVATE);
	ServicesServer server;
	File host;

	/** The host: version 3, each category with t1 (also bundled) and a new template "new"; pet's "new" as a zip. */
	@Before
	public void hostFolder() throws Exception {
		host = tmp.newFolder("host");
		// Version 3 is above the 0 of fresh prefs, so a sync fetches unless a test stores 3 first.
		Files.write(new File(host, "version").toPath(), "3".getBytes());
		for (String c : CATEGORIES) {
			new File(host, c).mkdir();
			Files.write(new File(host, c + "/index.json").toPath(),
					("{\"name\":\"" + c + "\",\"templates\":[{\"id\":\"t1\"},{\"id\":\"new\"}]}").getBytes());
		}
		// Only pet gets a zip, so only templates[3]'s "new" can be downloaded.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(host, "pet/new.zip")));
		for (String name : new String[] {"thumb.png", "template.png"}) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(PICTURE);
		}
		// Closing writes the zip's central directory; without it the archive could not be read.
		zip.close();
		TemplateHost.folder = host;
		// The table is static and outlives a test, so it is cleared to keep earlier results from
		// passing the checks.
		Arrays.fill(TemplateService.templates, null);
	}

	@After
	public void stopHost() {
		if (server != null) server.stop();
	}

	void hostUp() throws Exception {
		// The server gets its own folder; the templates come from TemplateHost.folder set above.
		server = ServicesServer.start(tmp.newFolder("photos"));
	}

	/** Launches the landing screen (it unpacks the bundled stickit), runs the TemplateService it starts, waits for the sync. */
	void syncFromLanding() throws Exception {
		Robolectric.buildActivity(LandingActivity.class).setup();
		Intent i;
		do {
			i = shadowOf(app).getNextStartedService();
		} while (!i.getComponent().getClassName().equals(TemplateService.class.getName()));
		Robolectric.buildService(TemplateService.class, i).create().startCommand(0, 1);
		// Waits at most 200 × 50 ms, 10 s, for the sync to finish.
		for (int t = 0; TemplateService.syncInProgress && t < 200; t++) Thread.sleep(50);
		assertFalse(TemplateService.syncInProgress);
	}

	String cachedIndex(String category) throws Exception {
		return new String(Files.readAllBytes(new File(app.getCacheDir(), "stickit/" + category + "/index.json").toPath()));
	}

	@Test
	public void newerVersionFetchesTheSixCategoriesAndKeepsTheVersion() throws Exception {
		hostUp();
		syncFromLanding();
		for (int i = 0; i < 6; i++) {
			// Each cached index must equal the host's file byte for byte.
			assertEquals(new String(Files.readAllBytes(new File(host, CATEGORIES[i] + "/index.json").toPath())), cachedIndex(CATEGORIES[i]));
			assertEquals(CATEGORIES[i], TemplateService.templates[i].name);
			// Index 1 being "new" shows the host's list replaced the bundled one.
			assertEquals("new", TemplateService.templates[i].templates.get(1).id);
		}
		assertEquals(3, versionPrefs.getInt("version", 0));
	}

	@Test
	public void sameVersionFetchesNothing() throws Exception {
		// commit() writes at once, so the version is stored before LandingActivity starts the
		// sync.
		versionPrefs.edit().putInt("version", 3).commit();
		hostUp();
		syncFromLanding();
		for (int i = 0; i < 6; i++) {
			// The bundled indexes list only t1, so neither the cache nor the table holds "new".
			assertFalse(cachedIndex(CATEGORIES[i]).contains("new"));
			assertEquals(1, TemplateService.templates[i].templates.size());
		}
	}

	@Test
	public void hostDownReadsTheBundledTemplates() throws Exception {
		// No hostUp: with no server, the sync falls back to the bundled templates.
		syncFromLanding();
		for (int i = 0; i < 6; i++) {
			Templates.Template t1 = TemplateService.templates[i].templates.get(0);
			assertEquals(CATEGORIES[i], TemplateService.templates[i].name);
			assertTrue(t1.isAvailbleLocally);
			// A bundled template's thumb is a real file, not a web address.
			assertTrue(new File(t1.thumb).isFile());
		}
		// Nothing was fetched, so no version was stored.
		assertEquals(0, versionPrefs.getInt("version", 0));
	}

	@Test
	public void templateDownloadsThenDeletes() throws Exception {
		hostUp();
		syncFromLanding();
		Templates.Template t = TemplateService.templates[3].templates.get(1);
		String webThumb = "http://www.templates-host.example/stickit/pet/new/thumb.png";
		// Before download, thumb is the web address built from the category and the template id.
		assertFalse(t.isAvailbleLocally);
		assertEquals(webThumb, t.thumb);

		TemplateService.downloadTemplate(3, 1);
		// Status 1 marks a running download; waits at most 10 s for it to change.
		for (int i = 0; t.status == 1 && i < 200; i++) Thread.sleep(50);
		File dir = new File(app.getCacheDir(), "stickit/pet/new");
		assertTrue(t.isAvailbleLocally);
		// After download, thumb points into the cache folder stickit/pet/new.
		assertEquals(new File(dir, "thumb.png").getPath(), t.thumb);
		assertArrayEquals(PICTURE, Files.readAllBytes(new File(dir, "template.png").toPath()));

		// Delete removes the cache folder and restores the web thumb.
		TemplateService.deleteTemplate(3, 1);
		assertFalse(dir.exists());
		assertFalse(t.isAvailbleLocally);
		assertEquals(webThumb, t.thumb);
	}
}
