/*
 * Starts LandingActivity under Robolectric and follows what each action starts or shows. Started
 * activities and services are read from the application's shadow in the order they were started. A
 * test that doesn't check one, such as the first-run help, must read it off before checking the
 * next. Views are clicked directly, and the main looper is idled where the activity posts work.
 */
package com.calravio.pickit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import org.robolectric.RuntimeEnvironment;

import com.calravio.pickit.camera.CameraPreviewActivity;
import com.calravio.pickit.connect.FacebookAlbumActivity;
import com.calravio.pickit.connect.InstagramActivity;
import com.calravio.pickit.connect.PicasaActivity;
import com.calravio.pickit.gallery.GalleryActivity;
import com.calravio.pickit.gallery.VideoGalleryActivity;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintService;
import com.calravio.pickit.search.SearchActivityWebView;
import com.calravio.pickit.stickit.TemplateService;
import com.calravio.sharperimagemini.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** The landing screen as the launcher starts it: its start, buttons, overlay, video, NFC and back. */
@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {
	Application app = RuntimeEnvironment.getApplication();

	LandingActivity launch(Intent intent) {
		ActivityController<LandingActivity> c = Robolectric.buildActivity(LandingActivity.class, intent);
		// setup runs create, start and resume; idling the main looper then runs anything posted
		// during them, so the tests see the finished state.
		LandingActivity a = c.setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return a;
	}

	LandingActivity launch() {
		// Built from the package manager, so the intent matches the app's launcher entry.
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	Intent next() {
		// Removes and returns the oldest started activity not yet read, or null when none is left.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void startStartsServicesShowsSearchingAndHelpOnlyTheFirstTime() {
		LandingActivity a = launch();
		ShadowApplication sa = shadowOf(app);
		// Each getNextStartedService call takes the next service in start order, so these lines
		// also check that the three start in this sequence.
		assertEquals(P2PService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
		assertEquals(PrintService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
		assertEquals(TemplateService.class.getName(), sa.getNextStartedService().getComponent().getClassName());
		assertEquals(a.getString(R.string.searching), ((TextView) a.findViewById(R.id.textview_connection)).getText().toString());
		assertEquals(HelpActivity.class.getName(), next().getComponent().getClassName());
		// Help must be the only activity the first launch starts.
		assertNull(next());

		// A second launch in the same test still sees whatever the first launch recorded, so none
		// of its started activities may be help.
		launch();
		Intent i;
		while ((i = next()) != null) {
			assertFalse(HelpActivity.class.getName().equals(i.getComponent().getClassName()));
		}
	}

	@Test
	public void wifiOffAsksToTurnItOn() {
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Turned off before launch so the activity finds it off while starting.
		wifi.setWifiEnabled(false);
		LandingActivity a = launch();
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.wifi_off), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets posted work run before Wi-Fi is checked again.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void buttonsOpenTheirScreens() {
		LandingActivity a = launch();
		// Discards the first-run help so the next read belongs to the first button.
		next();
		int[] ids = {R.id.infoButton, R.id.helpButton, R.id.galleryButton, R.id.videoButton, R.id.searchButton,
				R.id.layout_connect_facebook, R.id.layout_connect_instagram, R.id.layout_connect_googlephoto};
		Class<?>[] screens = {InfoActivity.class, HelpActivity.class, GalleryActivity.class, VideoGalleryActivity.class,
				SearchActivityWebView.class, FacebookAlbumActivity.class, InstagramActivity.class, PicasaActivity.class};
		// ids and screens pair by index; each click must start exactly its screen, which is read
		// before the next click.
		for (int i = 0; i < ids.length; i++) {
			a.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), next().getComponent().getClassName());
		}
		a.findViewById(R.id.productButton).performClick();
		Intent web = next();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://www.product.example/", web.getDataString());

		a.findViewById(R.id.cameraButton).performClick();
		Intent capture = next();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// Kept to check that the preview is given the same output file the camera was asked to
		// write.
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// Delivers a successful result for that capture intent; the preview then carries the uri's
		// string form as its file extra.
		shadowOf(a).receiveResult(capture, android.app.Activity.RESULT_OK, new Intent());
		Intent preview = next();
		assertEquals(CameraPreviewActivity.class.getName(), preview.getComponent().getClassName());
		assertEquals(out.toString(), preview.getStringExtra(com.calravio.pickit.common.Constants.CAMERA_CAPTURE_FILE_URI));

		// the process is killed while the camera is in front: a new landing screen has the file from its saved state
		ActivityController<LandingActivity> before = Robolectric.buildActivity(LandingActivity.class).setup();
		before.get().findViewById(R.id.cameraButton).performClick();
		out = next().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bundle saved = new Bundle();
		// The bundle holds what the activity saved while the camera was in front.
		before.saveInstanceState(saved);
		// Clearing the static field rules it out as a source, so the path can come only from the
		// saved bundle.
		ReflectionHelpers.setStaticField(LandingActivity.class, "tempFile", null);
		// Request code 1 with no data intent; the file must still reach the preview.
		Robolectric.buildActivity(LandingActivity.class).setup(saved).get().onActivityResult(1, android.app.Activity.RESULT_OK, null);
		assertEquals(out.toString(), next().getStringExtra(com.calravio.pickit.common.Constants.CAMERA_CAPTURE_FILE_URI));
	}

	@Test
	public void connectRowsOpenTheAppElseTheStoreElseTheBrowser() {
		LandingActivity a = launch();
		next();
		a.findViewById(R.id.connectButton).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_connect_apps).getVisibility());

		// Snapseed installed: its own launcher activity starts
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.niksoftware.snapseed");
		// Registered for the launcher intent limited to that package, so the package manager
		// reports the app as installed.
		ResolveInfo snapseed = new ResolveInfo();
		snapseed.activityInfo = new ActivityInfo();
		snapseed.activityInfo.packageName = "com.niksoftware.snapseed";
		snapseed.activityInfo.name = "com.niksoftware.snapseed.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(main, snapseed);
		clickConnectRow(a, R.id.layout_connect_snapseed);
		assertEquals("com.niksoftware.snapseed", next().getComponent().getPackageName());

		// Photo Wonder missing: the store page
		clickConnectRow(a, R.id.layout_connect_photowonder);
		// With the app absent, its store details page is opened by package id.
		assertEquals("market://details?id=cn.jingling.motu.photowonder", next().getDataString());

		// FotoRus missing and no store app: the browser
		shadowOf(app).checkActivities(true);
		// checkActivities(true) makes a start with no matching activity fail, so the store uri is
		// refused. The browser registered here answers https views, so the web store page starts
		// instead.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
		https.addCategory(Intent.CATEGORY_DEFAULT);
		https.addDataScheme("https");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, https);

		clickConnectRow(a, R.id.layout_connect_fotorus);
		assertEquals("https://play.google.com/store/apps/details?id=com.wantu.activity", next().getDataString());

		// Cancel hides the panel again.
		a.findViewById(R.id.textview_connect_cancel).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.layout_connect_apps).getVisibility());
	}

	void clickConnectRow(LandingActivity a, int row) {
		a.findViewById(row).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		TextView text = (TextView) d.findViewById(R.id.textview_dialog_connect);
		// Each row first asks in a dialog that names this app; OK closes it, and callers read the
		// started intent only after that.
		assertTrue(text.getText().toString().contains(a.getString(R.string.app_name)));
		d.findViewById(R.id.imageview_dialog_connect_message_ok).performClick();
		assertFalse(d.isShowing());
	}

	@Test
	public void introVideoPlaysAndClosesAndBackWalksOverlayVideoScreen() {
		LandingActivity a = launch();
		VideoView video = (VideoView) a.findViewById(R.id.videoPlayer);
		a.findViewById(R.id.playVideo).performClick();
		ShadowVideoView sv = shadowOf(video);
		// The video is the app's raw resource, addressed by package name and resource id.
		assertEquals("android.resource://" + a.getPackageName() + "/" + R.raw.video, sv.getVideoURIString());
		assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layout_videoPlayer).getVisibility());
		// A tap on the overlay stops the video and hides it.
		a.findViewById(R.id.layout_videoPlayer).performClick();
		assertEquals(ShadowVideoView.STOP, sv.getCurrentVideoState());
		assertEquals(View.GONE, a.findViewById(R.id.layout_videoPlayer).getVisibility());

		a.findViewById(R.id.connectButton).performClick();
		a.findViewById(R.id.playVideo).performClick();
		// Back closes the connect panel first and leaves the video playing.
		a.onBackPressed();
		assertEquals(View.GONE, a.findViewById(R.id.layout_connect_apps).getVisibility());
		assertEquals(ShadowVideoView.START, sv.getCurrentVideoState());
		// The next back stops the video; only the third back finishes the activity.
		a.onBackPressed();
		assertEquals(ShadowVideoView.STOP, sv.getCurrentVideoState());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());
	}

	@Test
	public void nfcTagShowsItsText() {
		Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
		// One MIME record of type text/plain; the toast shows its payload after the Found NFC
		// prefix.
		tag.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {
				new NdefMessage(NdefRecord.createMime("text/plain", "cube-42".getBytes()))});
		launch(tag);
		assertEquals("Found NFC: cube-42", ShadowToast.getTextOfLatestToast());
	}
}
