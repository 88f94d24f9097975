/*
 * Runs the home screen of the printing app. It starts the P2P, print and template services,
 * unpacks bundled asset archives, and routes taps on its menu buttons to the camera, gallery,
 * video, search, online-album and web screens. While resumed, it registers
 * deviceListChangedHandler with P2PService. Each list-change message reads P2PService's static
 * device lists and flags to drive a four-state printerFound machine, which sets the status text,
 * button background, battery icon and a tooltip hint. Tapping the status area then opens a printer
 * chooser or the help screen, depending on that state. The camera button stores its target file in
 * the static tempFile, which onSaveInstanceState and onCreate carry across recreation for
 * onActivityResult.
 */
package com.calravio.pickit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pDevice;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;
import com.calravio.pickit.application.PickitApplication;
import com.calravio.pickit.camera.CameraPreviewActivity;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.connect.FacebookAlbumActivity;
import com.calravio.pickit.connect.InstagramActivity;
import com.calravio.pickit.connect.PicasaActivity;
import com.calravio.pickit.gallery.GalleryActivity;
import com.calravio.pickit.gallery.VideoGalleryActivity;
import com.calravio.pickit.print.ppvp.P2PService;
import com.calravio.pickit.print.ppvp.PrintController;
import com.calravio.pickit.print.ppvp.PrintService;
import com.calravio.pickit.search.SearchActivityWebView;
import com.calravio.pickit.stickit.TemplateService;
import com.calravio.sharperimagemini.R;

import java.io.File;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LandingActivity extends PickitActivity implements View.OnClickListener, View.OnTouchListener {
	Button buttonConnectionStatus, buttonConnectionStatusBack;
	TextView textViewConnectionStatus;
	

	/**
	 * Both animations are loaded in onCreate. The handler uses them and is registered only in
	 * onResume, after they exist.
	 */
	Animation fade;
	Animation fadeOut = null;

	List<Object> p2pList;

	WifiManager wifi;
	RelativeLayout connectAppsLayout;
	/**
	 * Parallel to items: index i of each array names the same app. onClick sets selectedPackage to
	 * 0, 1 or 2, and showConnectApps uses the list row position, so both arrays must keep this
	 * order.
	 */
	final String[] packageNames = {"com.wantu.activity", "cn.jingling.motu.photowonder", "com.niksoftware.snapseed", "com.dhqsolutions.enjoyphoto" };
	final String[] items         = {"FotoRus", "Photo Wonder", "Snapseed", "Photo Effects Pro" };
	int selectedPackage = 0;
	boolean showingForFirstTime = true;
	/**
	 * States of printerFound. The handler redraws the status only when the state changes or
	 * searchRetries runs out, so UNKNOWN forces the next update to redraw.
	 */
	static final int PRINTER_FIND_STATUS_UNKNOWN = 0;
	static final int PRINTER_FIND_STATUS_NOTFOUND = 1;
	static final int PRINTER_FIND_STATUS_FOUND = 2;
	static final int PRINTER_FIND_STATUS_MULTIPLEFOUND = 3;
	int printerFound = PRINTER_FIND_STATUS_UNKNOWN;
	ToolTipView myToolTipView;
	ToolTipRelativeLayout toolTipRelativeLayout;
	/**
	 * Countdown of list updates before the handler repeats an unchanged multiple or not-found
	 * message. It is reset to 3 or 5 respectively after each redraw, and to 2 in onResume.
	 */
	int searchRetries = 0;
	private static final int TAKE_PHOTO_CODE = 1;
	/**
	 * Static, so the camera target outlives this activity instance. It stays null until the camera
	 * button is first tapped.
	 */
	private static File tempFile = null;
	AlertDialog alert;
	ViewPager pager = null;

	VideoView video = null;
	List<P2PService.PrinterDevice> printerDeviceList;
	/**
	 * Runs on the main thread for each device-list message from P2PService. Cases are checked in
	 * order: a connected printer, a failed connection, a connection in progress, discovered but
	 * unconnected peers, and finally nothing found. Only the first matching case acts.
	 */
	Handler deviceListChangedHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Skips updates while alert holds a dialog; showConnectApps clears it on dismiss.
			if (alert != null) {
				return;
			}
			printerDeviceList = P2PService.availableDevices;

			// A non-empty availableDevices means a printer is connected; a null list counts as not
			// connected.
			boolean printerConnected = (printerDeviceList!=null && printerDeviceList.size() > 0);
			if (printerConnected) {
				// connected
				if (printerFound != PRINTER_FIND_STATUS_FOUND) {
					printerFound = PRINTER_FIND_STATUS_FOUND;
					textViewConnectionStatus.setText(R.string.printer_found);
					textViewConnectionStatus.setAnimation(null);

					if (myToolTipView != null) {
						myToolTipView.remove();
						myToolTipView = null;
					}
				}
				setBatteryIcon();
			} else if(P2PService.cannotConnect){
				// The flag is cleared first, so the alert appears once per failed attempt rather
				// than on every later message.
				P2PService.cannotConnect = false;
				Utils.showLollipopAlert(LandingActivity.this);
			}else if (P2PService.widiConnectionInProgress) {
				// connecting
				String text = getString(R.string.connecting_to) + " "
						+ P2PService.connectingP2PDeviceName;
				textViewConnectionStatus.setText(text);
				textViewConnectionStatus.startAnimation(fadeOut);
				buttonConnectionStatus.startAnimation(fade);
				buttonConnectionStatusBack.setVisibility(View.INVISIBLE);
				
				buttonConnectionStatus
						.setBackgroundResource(R.drawable.connection_orange);
				
				if (myToolTipView != null) {
					myToolTipView.remove();
					myToolTipView = null;
				}			
			} else {
				// Countdown example: after a redraw sets searchRetries to 3, the next updates
				// decrement it to 2, 1 and 0. The third one redraws again and resets it, so the
				// hint is re-shown every third update while several peers stay visible.
				if (P2PService.p2pList.size() > 0) {
					searchRetries--;
					p2pList = P2PService.p2pList;
					if (printerFound != PRINTER_FIND_STATUS_MULTIPLEFOUND
							|| searchRetries <= 0) {
						printerFound = PRINTER_FIND_STATUS_MULTIPLEFOUND;
						searchRetries=3;
						String text = getString(R.string.multiple_printers_available);
						textViewConnectionStatus.setText(text);
						textViewConnectionStatus.startAnimation(fadeOut);
						buttonConnectionStatus.clearAnimation();
						buttonConnectionStatusBack.setVisibility(View.INVISIBLE);
						buttonConnectionStatus
								.setBackgroundResource(R.drawable.connection_orange);
						String temp = getString(R.string.multiple_connect_hint);
						// Swaps the placeholder network name in the hint for one built from
						// P2PService.brandName, which onCreate sets.
						temp = temp.replace("Direct-Pickit-xxxx", "Direct-"
								+ P2PService.brandName + "-xxxx");
						showToolTip(temp, R.id.connectionStatusButton);						
					}
				} else {
					// Same countdown as the multiple-peer case, with a period of five updates.
					searchRetries--;
					if (printerFound != PRINTER_FIND_STATUS_NOTFOUND
							|| searchRetries <= 0) {
						printerFound = PRINTER_FIND_STATUS_NOTFOUND;
						searchRetries=5;
						String s1 = getString(R.string.no_printers_found);
						String s2 = getString(R.string.no_printers_click);
						String text = s1 + s2;

						textViewConnectionStatus.setText(text);
						buttonConnectionStatus.startAnimation(fade);
						buttonConnectionStatusBack.setVisibility(View.INVISIBLE);
						buttonConnectionStatus
								.setBackgroundResource(R.drawable.connection_orange);
						String temp = getString(R.string.connect_to_wifi_hint)+" (PWD: 12345678)";
						
						// Same placeholder substitution as the multiple-printer hint.
						temp = temp.replace("Direct-Pickit-xxxx", "Direct-"+P2PService.brandName + "-xxxx");
						showToolTip(temp, R.id.connectionStatusButton);
					}
				}
			}
		}

	};
	

	

	

	@SuppressLint("ClickableViewAccessibility")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Reads back the path written by onSaveInstanceState. Without saved state, tempFile keeps
		// whatever static value it already has.
		if (savedInstanceState != null && savedInstanceState.getString("tempFile") != null) {
			tempFile = new File(savedInstanceState.getString("tempFile"));
		}

		setContentView(R.layout.activity_landing);
		
		// The brand name must be set before any list-change message arrives, because the handler
		// inserts it into tooltip hints.
		P2PService.brandName = "Cube";
		
		
		//MRVL Firmware version
		PrintController.FIRMWARE_MAJOR_VERSION_MRVL = 9;
		PrintController.FIRMWARE_MINOR_VERSION_MRVL = 82;
		PrintController.FIRMWARE_MRVL_CHECKSUM = 46372;
		
		buttonConnectionStatus = (Button) findViewById(R.id.connectionStatusButton);
		buttonConnectionStatusBack = (Button)findViewById(R.id.connectionStatusButtonBack);
		
		textViewConnectionStatus = (TextView) findViewById(R.id.textview_connection);
		

		{
		
		// The status button and its text share onClick's status block, which runs before the ID
		// switch.
		buttonConnectionStatus.setOnClickListener(this);
		textViewConnectionStatus.setOnClickListener(this);
		
		Button infoButton = (Button) findViewById(R.id.infoButton);
		infoButton.setOnClickListener(this);
		Button helpButton = (Button) findViewById(R.id.helpButton);
		helpButton.setOnClickListener(this);
		
		pager = (ViewPager) findViewById(R.id.viewPager);
		MenuAdapter menu = new MenuAdapter();
		// MenuAdapter inflates the button page and wires its buttons to this activity's onClick.
		pager.setAdapter(menu);
		
		video = (VideoView) findViewById(R.id.videoPlayer);
		findViewById(R.id.playVideo).setOnClickListener(this);
		findViewById(R.id.layout_videoPlayer).setOnClickListener(this);
		
		//connect apps
		connectAppsLayout = (RelativeLayout) findViewById(R.id.layout_connect_apps);
		findViewById(R.id.textview_connect_cancel).setOnClickListener(this);
		findViewById(R.id.layout_connect_facebook).setOnClickListener(this);
		findViewById(R.id.layout_connect_instagram).setOnClickListener(this);
		findViewById(R.id.layout_connect_googlephoto).setOnClickListener(this);
		findViewById(R.id.layout_connect_fotorus).setOnClickListener(this);
		findViewById(R.id.layout_connect_photowonder).setOnClickListener(this);
		findViewById(R.id.layout_connect_snapseed).setOnClickListener(this);
		// start p2p service
		Intent intent = new Intent(this, P2PService.class);

		// Both of these services are stopped in onDestroy. Calling startService on a service that
		// is already running does not create a second instance.
		this.startService(intent);

		// start print service
		intent = new Intent(this, PrintService.class);
		this.startService(intent);
		
		// Extracts bundled archives into the cache; these calls are made before TemplateService is
		// started.
		Utils.unpackZipToCache(this, "stickers");
		Utils.unpackZipToCache(this, "frames");
		Utils.unpackZipToCache(this, "collage");
		Utils.unpackZipToCache(this, "birthday");
		Utils.unpackZipToCache(this, "christmas");
		Utils.unpackZipToCache(this, "newyr");
		Utils.unpackZipToCache(this, "backgrounds");
		
		Utils.unpackZipToCache(this, "borders");
		Utils.unpackZipToCache(this, "filteroverlayimages");
		Utils.unpackZipToCache(this, "bizCards");
		Utils.unpackZipToCache(this, "stickit", false);
		
		// start template service
		intent = new Intent(this, TemplateService.class);
		this.startService(intent);
		
		
		
		fade = AnimationUtils.loadAnimation(this, R.anim.fade);
		fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_in_out_once);
		// Keeps the final frame of the one-shot text animation after it ends, instead of snapping
		// back.
		fadeOut.setFillAfter(true);
		buttonConnectionStatus.startAnimation(fade);
		
		toolTipRelativeLayout = (ToolTipRelativeLayout) findViewById(R.id.activity_main_tooltipRelativeLayout);
		// Touches on the tooltip layer or the container go to onTouch, which dismisses any
		// tooltip.
		toolTipRelativeLayout.setOnTouchListener(this);
		myToolTipView = null;
		// alert starts null, so the handler processes updates.
		alert = null;
		
		findViewById(R.id.container).setOnTouchListener(this);
		
		}
		
		//check NFC intents
		handleIntent(getIntent());
		
		// Runs after handleIntent, so a ShowGallery request and the first-run help screen can both
		// start, with help started last.
		checkFirstTime();
		

		// Logs a Base64 SHA digest of each signing certificate of another installed package. Any
		// failure, such as that package being absent, is caught and ignored.
		try{
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.calravio.kodakmini", 
					PackageManager.GET_SIGNATURES
					);
			for (Signature signature : info.signatures) {
				
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("test", "KeyHash: " + Base64.encodeToString(md.digest(), Base64.DEFAULT));
				
			}
		}catch(Exception e){
			
		}
		
	}

	
	/**
	 * Shows help only when first_time_opened is unset. commit writes the flag synchronously before
	 * help is launched, so later launches skip it.
	 */
	void checkFirstTime(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean opened = pref.getBoolean("first_time_opened", false);
		if(opened==false){
			SharedPreferences.Editor edit = pref.edit();
			edit.putBoolean("first_time_opened", true);
			edit.commit();
			
			//show help screen
			Intent intent = new Intent(this, HelpActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
		}
	}
	
	/**
	 * Single click handler for every view wired in onCreate, MenuAdapter and showToolTip. The
	 * status block runs first for the status button, its text and the tooltip; then the switch
	 * dispatches on view ID.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)@Override
	public void onClick(View view) {
		
		if (view == myToolTipView || view == buttonConnectionStatus || view==textViewConnectionStatus) {
			// With several peers, lists their device names in p2pList order so that showDialog's
			// row positions match. p2pList elements are cast to WifiP2pDevice. In NOTFOUND the
			// help screen opens instead; in UNKNOWN and FOUND nothing happens here.
			if (printerFound == PRINTER_FIND_STATUS_MULTIPLEFOUND && p2pList != null) {
				List<String> printerList = new ArrayList<String>();
				for (Object p2pDevice : p2pList) {
					printerList.add(((WifiP2pDevice) p2pDevice).deviceName);
				}
				showDialog(this,printerList);
				if (myToolTipView != null) {
					myToolTipView.remove();
				}
				myToolTipView = null;
			} else if (printerFound == PRINTER_FIND_STATUS_NOTFOUND) {
				Intent intent = new Intent(this, HelpActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
			}
		}
		
		switch (view.getId()) {
			case R.id.playVideo:
				setupVideoPlayer();
				break;
			case R.id.layout_videoPlayer:
				// Tapping the overlay stops playback and hides it, as Back does.
				video.stopPlayback();
				findViewById(R.id.layout_videoPlayer).setVisibility(View.GONE);
				break;
			case R.id.infoButton:{
				Intent intent = new Intent(this, InfoActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
				
				}break;
			case R.id.helpButton:{
				Intent intent = new Intent(this, HelpActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
				
				}break;
			case R.id.textview_connect_cancel:
				connectAppsLayout.setVisibility(View.GONE);
				break;
			case R.id.layout_connect_facebook:{
				Intent intent = new Intent(this, FacebookAlbumActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
				
				}break;
			case R.id.layout_connect_instagram:{
				Intent intent = new Intent(this, InstagramActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
				
				}break;
			// The stickit button shares the online-album path.
			case R.id.stickitButton:
			case R.id.layout_connect_googlephoto:{
				Intent intent = new Intent(this, PicasaActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
				
				}break;
			case R.id.layout_connect_fotorus:
				// selectedPackage indexes packageNames; startConnect reads it when its OK button
				// is tapped.
				selectedPackage = 0;
				startConnect();
				break;
			case R.id.layout_connect_photowonder:
				selectedPackage = 1;
				startConnect();
				break;
			case R.id.layout_connect_snapseed:
				selectedPackage = 2;
				startConnect();
				break;
			case R.id.cameraButton:
			{
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// The path is kept in a static field, and in the saved state, because
				// onActivityResult reads it after the camera returns. The camera intent itself
				// carries no result data for this.
				tempFile = getTempFile(this);
				
				// A file URI in EXTRA_OUTPUT makes the camera write the full image to tempFile
				// instead of returning a thumbnail.
				Uri uri = Uri.fromFile(tempFile);
				
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(intent, TAKE_PHOTO_CODE);
				overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
			}
				break;
			case R.id.galleryButton:{
				Intent intent = new Intent(this, GalleryActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
				}
				break;
			case R.id.videoButton:{
				Intent intent = new Intent(this, VideoGalleryActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
				
				}
				break;				
			case R.id.searchButton:{
				Intent intent = new Intent(this, SearchActivityWebView.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
				}
			break;
			case R.id.connectButton:
				connectAppsLayout.setVisibility(View.VISIBLE);
				break;
			case R.id.productButton:
			{
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.product.example/"));
				startActivity(browserIntent);
				
			}
				break;
			case R.id.shopButton:{
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("url", "http://www.shop.example/mw/goods/list.asp?gnb=4&cate=338");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
				
			}
				break;
			case R.id.diyButton:{
				// Shows a temporary badge above the tapped button.
				showComingSoon(view);
			}
				break;
			default:
				break;
			
		}		
		
	}
	
	/**
	 * Chooses the icon from the first connected device's batteryLevel. Ranges are tested in order
	 * and share their end points, so a boundary value takes the lower band: 700 gives battery_20,
	 * while 705 and 710 give battery_30. Values of 785 and above give battery_100. Zero or
	 * negative values reach the last branch, which shows the empty icon, blinks the button and
	 * reveals the back button. Callers must ensure availableDevices is not null.
	 */
	void setBatteryIcon() {
		if (P2PService.availableDevices.size() > 0) {
			P2PService.PrinterDevice pd = P2PService.availableDevices.get(0);
			int batteryLevel = pd.batteryLevel;
			buttonConnectionStatus.clearAnimation();
			if (batteryLevel > 0 && batteryLevel <= 700) {
				buttonConnectionStatus
						.setBackgroundResource(R.drawable.battery_20);
			} else if (batteryLevel >= 700 && batteryLevel <= 710) {
				buttonConnectionStatus
						.setBackgroundResource(R.drawable.battery_30);
			} else if (batteryLevel >= 710 && batteryLevel <= 720) {
				buttonConnectionStatus
						.setBackgroundResource(R.drawable.battery_40);
			} else if (batteryLevel >= 720 && batteryLevel <= 730) {
				buttonConnectionStatus
						.setBackgroundResource(R.drawable.battery_50);
			} else if (batteryLevel >= 730 && batteryLevel <= 740) {
				buttonConnectionStatus
						.setBackgroundResource(R.drawable.battery_60);
			} else if (batteryLevel >= 740 && batteryLevel <= 750) {
				buttonConnectionStatus
						.setBackgroundResource(R.drawable.battery_70);
			} else if (batteryLevel >= 750 && batteryLevel <= 765) {
				buttonConnectionStatus
						.setBackgroundResource(R.drawable.battery_80);
			} else if (batteryLevel >= 765 && batteryLevel <= 780) {
				buttonConnectionStatus
						.setBackgroundResource(R.drawable.battery_90);
			} else if (batteryLevel >= 780 && batteryLevel <= 785) {
				buttonConnectionStatus
						.setBackgroundResource(R.drawable.battery_100);
			} else if (batteryLevel >= 785) {
				buttonConnectionStatus
						.setBackgroundResource(R.drawable.battery_100);
			} else {
				buttonConnectionStatusBack.setVisibility(View.VISIBLE);
				buttonConnectionStatus.startAnimation(fade);
				buttonConnectionStatus
				.setBackgroundResource(R.drawable.battery_empty);
			}
		}
	}
	/**
	 * Created on the main thread; it carries the delayed exit posted from onResume.
	 */
	private Handler closeHandler=new Handler();
	void forceExit() {
		Log.d("test", "Force exit");
		// Ends the whole process, not just this activity.
		System.exit(0);
	}
	@Override
	protected void onResume() {
		// When the application flag asks for it, the flag is cleared and the process ends 500 ms
		// later. The rest of onResume still runs meanwhile.
		if(PickitApplication.closeOnResume==true){
			Log.d("test", "Calling System.exit in LandingActivity...");
			PickitApplication.closeOnResume = false;
			closeHandler.postDelayed(new Runnable(){

				@Override
				public void run() {
					forceExit();
				}}, 500);
		}
		super.onResume();
		findViewById(R.id.layout_videoPlayer).setVisibility(View.GONE);
		
		wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		// wifiOffAlreadyShown is an instance field, so the prompt appears at most once per
		// activity instance, whichever button is chosen.
		if(!wifi.isWifiEnabled()&&!wifiOffAlreadyShown){
			String message = getString(R.string.wifi_off);
			new AlertDialog.Builder(LandingActivity.this).setCancelable(false)
			.setMessage(message)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					wifi.setWifiEnabled(true);
				}
			})
			.setNegativeButton("No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
			   }
			})
			.setIcon(android.R.drawable.ic_dialog_alert).show();
			wifiOffAlreadyShown = true;
		}

		// Resetting to UNKNOWN makes the next handler message redraw the status, whatever the
		// outcome.
		printerFound = PRINTER_FIND_STATUS_UNKNOWN;
		searchRetries = 2;

		textViewConnectionStatus.setText(R.string.searching);

		// Paired with the unregister in onPause, so updates arrive only while this screen is
		// resumed.
		P2PService.registerDeviceListChangeHandler(deviceListChangedHandler);
		
		// Shows the connected state right away instead of waiting for the next message. The catch
		// absorbs a null device list, which the handler also allows for.
		try{
			if(P2PService.availableDevices.size()>0){
				// connected
				textViewConnectionStatus.setText(R.string.printer_found);
				textViewConnectionStatus.startAnimation(fadeOut);
				setBatteryIcon();
			}
		}catch(Exception e){}
	}

	@Override
	protected void onPause() {
		// Stops status updates while the screen is paused.
		P2PService.unRegisterDeviceListChangeHandler(deviceListChangedHandler);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the two services that onCreate started.
		this.stopService(new Intent(this, P2PService.class));
		this.stopService(new Intent(this, PrintService.class));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Kept for onActivityResult in case the process is killed while the camera is in front.
		if (tempFile != null) outState.putString("tempFile", tempFile.getPath());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed captures are ignored, as is any other request code.
		if (resultCode != RESULT_OK)
			return;
		String curImgURI;

		switch (requestCode) {
		case TAKE_PHOTO_CODE:
			File file = tempFile;
			Uri fileUri = Uri.fromFile(tempFile);

			// Asks the media scanner to index the new photo so it appears in gallery apps.
			sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));

			try {
				// The preview screen receives the file URI as a string under
				// CAMERA_CAPTURE_FILE_URI. Errors from starting it are printed and swallowed.
				curImgURI = Uri.fromFile(file).toString();
				Intent intent = new Intent();
				intent.setClass(this, CameraPreviewActivity.class);
				intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI,
						curImgURI);
				startActivity(intent);
			} catch (Exception ex) {
				ex.printStackTrace();
			} catch (Error err) {
				err.printStackTrace();
			}

			break;
		}
	}

	/**
	 * Builds, without creating the file, a .jpg path in a folder named after the app at the
	 * external storage root. Only that one folder level is made if missing. Two captures within
	 * the same second get the same name.
	 */
	private File getTempFile(Context context) {
		// Create an image file name
		File path = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name));
		if (!path.exists()) {
			path.mkdir();
		}
		// File names go down to the second, for example 05Mar2015_151522.jpg (HH is the 24-hour
		// field).
		String imageFileName = DateFormat.format("ddMMMyyyy_HHmmss", new Date()).toString();
		File image = new File(path, imageFileName+".jpg");
		return image;
	}
	/**
	 * Replaces any current tooltip with one pointing at the given view; while the video plays, it
	 * only removes the old one. The new tooltip is clickable and routes to onClick's status block.
	 */
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	private void showToolTip(String text, int viewID) {
		if (myToolTipView != null) {
			myToolTipView.remove();
		}
		myToolTipView = null;
		if(video.isPlaying()){
			return;
		}

		ToolTip toolTip = new ToolTip().withText(text).withColor(getResources().getColor(R.color.tooltip_bg_color)).withTextColor(Color.BLACK).withAnimationType(ToolTip.AnimationType.FROM_TOP);
		myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip,findViewById(viewID));
		myToolTipView.setOnClickListener(this);
	}

	
	/**
	 * Returns true only when a tooltip was dismissed, consuming that touch so it triggers nothing
	 * else.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean removed = false;
		if (myToolTipView != null) {
			myToolTipView.remove();
			myToolTipView = null;
			removed = true;
		}
		return removed;
	}

	/**
	 * Handles the launch intent and later ones from onNewIntent. For an NDEF discovery, it reads
	 * only the first record of the first message, decodes its payload with the platform default
	 * charset and shows it in a toast. Independently, a true ShowGallery extra opens the gallery.
	 */
	@SuppressLint("InlinedApi")
	private void handleIntent(Intent intent) {
		String action = intent.getAction();
		Log.d("test", "New intent: "+action+", "+intent);
		if(NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)){
			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(
			          NfcAdapter.EXTRA_NDEF_MESSAGES);
			NdefMessage msg = (NdefMessage) rawMsgs[0];
			NdefRecord relayRecord = msg.getRecords()[0];
			String nfc = new String(relayRecord.getPayload());
			Log.d("test", "TAG DISCOVERED: "+nfc);
			Toast.makeText(this, "Found NFC: "+nfc, Toast.LENGTH_SHORT).show();
		}
		
		//check if show gallery request
		boolean show = intent.getBooleanExtra("ShowGallery", false);
		if(show){
			Intent galleryIntent = new Intent(this, GalleryActivity.class);
			startActivity(galleryIntent);
			overridePendingTransition(R.anim.slide_up, R.anim.slide_down);
		}
	}
 	@Override
	protected void onNewIntent(Intent intent) {
		// getIntent still returns the original intent afterwards, since setIntent is not called.
		handleIntent(intent);
 		super.onNewIntent(intent);
	}

	/**
	 * Shows a non-cancelable message whose OK button launches the app chosen by selectedPackage.
	 * If that app is not installed, it opens the store app's page for the package. If no store app
	 * handles that URI, it opens the web store page instead.
	 */
	void startConnect(){
		final Dialog connectDialog = new Dialog(LandingActivity.this);
		connectDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // set no title
		connectDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); //set transparent background

		connectDialog.setContentView(R.layout.dialog_connect_message);

		TextView textViewConnect = (TextView) connectDialog.findViewById(R.id.textview_dialog_connect);
		String temp2 = getString(R.string.connect_apps_hint);
		// Puts the app's own name in place of the placeholder in the hint.
		temp2 = temp2.replace("PicKit Sticker", getString(R.string.app_name));
		textViewConnect.setText(temp2);
		TextView textViewOK = (TextView) connectDialog.findViewById(R.id.imageview_dialog_connect_message_ok);

		textViewOK.setOnClickListener((new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				connectDialog.dismiss();
				//launch app
				Intent launchIntent = getPackageManager()
						.getLaunchIntentForPackage(packageNames[selectedPackage]);
				if (launchIntent != null) {

					startActivity(launchIntent);
				} else {
					// not available!
					// open in play store

					try {
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("market://details?id="
										+ packageNames[selectedPackage])));
					} catch (ActivityNotFoundException e) {

						// open in browser
						startActivity(new Intent(
								Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id="
										+ packageNames[selectedPackage])));

					}

				}
			}

		}));

		connectDialog.setCancelable(false);
		connectDialog.show();
	}
	/**
	 * Lists the names in items. A tapped row position indexes packageNames directly, with the same
	 * launch-or-store fallback as startConnect. Dismissing the dialog clears alert.
	 */
	void showConnectApps() {
		final Dialog connectAppsDialog = new Dialog(LandingActivity.this);
		connectAppsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // set no title
		connectAppsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT)); //set transparent background

		connectAppsDialog.setContentView(R.layout.dialog_connect);
		connectAppsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				alert = null;
			}
		});
		ListView appList = (ListView) connectAppsDialog.findViewById(R.id.connectAppList);

		ArrayList<String> list = new ArrayList<String>();
		list.addAll(Arrays.asList(items));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.connect_app_row, list);
		appList.setAdapter(adapter);
		appList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    @Override
		    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {				    	
		    	//launch app
		    	Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageNames[position]);
		        if (launchIntent != null) {
		        	
		        	startActivity(launchIntent);
		        } else {
	        		//not available!
	        		//open in play store
	        		
	        		try{
		        		startActivity(new Intent(Intent.ACTION_VIEW,
		        	            Uri.parse("market://details?id="+packageNames[position])));
		        	}catch(ActivityNotFoundException e){

			        	//open in browser
		        		startActivity(new Intent(Intent.ACTION_VIEW,
		        				Uri.parse("https://play.google.com/store/apps/details?id="+packageNames[position])));
			
		        	}
                    
		        }
		        
		    }
		});

		connectAppsDialog.show();

	}

	/**
	 * Plays the bundled raw video in the overlay and removes any tooltip, since showToolTip will
	 * not show one while the video plays.
	 */
	void setupVideoPlayer() {

		MediaController mc = new MediaController(this);
		mc.setAnchorView(video);
		// An android.resource URI naming this package and the raw resource ID.
		Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.video);
		video.setVideoURI(uri);
		video.requestFocus();
		video.start();


		findViewById(R.id.layout_videoPlayer).setVisibility(View.VISIBLE);

		if (myToolTipView != null) {
			myToolTipView.remove();
		}
		myToolTipView = null;
	}
	
	/**
	 * Sums getLeft offsets up the parent chain until the parent is the root view. For example, a
	 * view at left 10 in a parent at left 30 that sits directly in the root gives 40.
	 */
	private int getRelativeLeft(View myView) {
	    if (myView.getParent() == myView.getRootView())
	        return myView.getLeft();
	    else
	        return myView.getLeft() + getRelativeLeft((View) myView.getParent());
	}

	/**
	 * Same walk as getRelativeLeft, using top offsets.
	 */
	private int getRelativeTop(View myView) {
	    if (myView.getParent() == myView.getRootView())
	        return myView.getTop();
	    else
	        return myView.getTop() + getRelativeTop((View) myView.getParent());
	}

	/**
	 * Removes the badge, if still present, one second after showComingSoon posts this.
	 */
	private Runnable comingSoonCloser = new Runnable(){

		@Override
		public void run() {
			if(comingSoonView!=null){
				RelativeLayout layout = (RelativeLayout) findViewById(R.id.container);
				layout.removeView(comingSoonView);
				comingSoonView = null;
			}
			
		}};
	ImageView comingSoonView=null;
	/**
	 * Shows an 80 dp square badge centred horizontally on the view, with its bottom edge at the
	 * view's top, replacing any current badge. At density 2, dp is 160 px, so a view with x 100
	 * and width 200 gives posX 100 + 100 - 80 = 120, and posY is the view's window top minus 160.
	 * posX uses the view's X within its parent, while posY uses its window position.
	 */
	void showComingSoon(View view){
		int dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, this.getResources().getDisplayMetrics());
		int dpDelta = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, this.getResources().getDisplayMetrics());
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.container);
		if(comingSoonView!=null){
			layout.removeView(comingSoonView);
			comingSoonView = null;
		}
			
		if(comingSoonView==null){
			comingSoonView = new ImageView(this);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(dp, dp);
			int loc[] = {0,0};
			view.getLocationInWindow(loc);
			int posX = (int) (view.getX())+view.getWidth()/2-dp/2;
			int posY = loc[1]-dp;
			params.setMargins(posX, posY,0,0);
			comingSoonView.setLayoutParams(params);
			comingSoonView.setImageResource(R.drawable.coming_soon);
			layout.addView(comingSoonView);
			layout.requestLayout();
	        // A Handler created here binds to the main thread; the closer runs after one second.
	        new Handler().postDelayed(comingSoonCloser, 1000); 
			
		}
	
	}
	

	/**
	 * The chooser rows are in the same order as p2pList when it opens, so a tapped position selects
	 * the matching device. Setting UNKNOWN lets the next list update redraw the status.
	 */
	private void showDialog(Activity activity,List<String> printers) {


	       ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, R.layout.item_dialog_printer, R.id.text1, printers);
	        // The rows stay as shown, so a tapped position maps to this copy and not to the live list.
	        final List<Object> devices = new ArrayList<Object>(p2pList);

	        final Dialog dialog = new Dialog(activity);
	        LayoutInflater inflater = activity.getLayoutInflater();
	     
	        View dialogView = inflater.inflate(R.layout.dialog_printer_list, null);


	        ListView lv = (ListView) dialogView
	                .findViewById(R.id.printer_list);

	        lv.setAdapter(adapter);

	        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	            @Override
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	                // Starts connecting to the chosen peer from the snapshot.
	                P2PService.startConnection(devices.get(position));
	                printerFound = PRINTER_FIND_STATUS_UNKNOWN;
	                dialog.dismiss();
	            }
	        });

	        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        dialog.setContentView(dialogView);
	        dialog.show();


	    }
	/**
	 * Back first closes the app list overlay, then a playing video, and only then leaves the
	 * screen.
	 */
	@Override
	public void onBackPressed() {
		if(connectAppsLayout.getVisibility()==View.VISIBLE){
			connectAppsLayout.setVisibility(View.GONE);
		}else if(video.isPlaying()){
			video.stopPlayback();
			findViewById(R.id.layout_videoPlayer).setVisibility(View.GONE);
		}else{
			super.onBackPressed();
		}
	}


    boolean wifiOffAlreadyShown = false;
    /**
     * Created with the activity on the main thread, so the toast runs there whatever thread calls
     * printButtonPressedEvent.
     */
    Handler printButtonHandler= new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		//run default functionality
    		Toast.makeText(getApplicationContext(), "Default print button pressed event", Toast.LENGTH_SHORT).show();
    	};
    };
    /**
     * Overrides the PickitActivity hook and defers the work to printButtonHandler.
     */
    @Override
    public void printButtonPressedEvent() {
    	printButtonHandler.sendEmptyMessage(0);
    }
    
    
    /**
     * Pager adapter for the main button page. Each instantiated page is added to the container and
     * serves as its own key, which isViewFromObject checks by identity.
     */
    class MenuAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			// One page.
			return 1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			LayoutInflater inflater = LayoutInflater.from(LandingActivity.this);
			View layout;
			// Page 0 wires the camera, gallery, video, search, connect and product buttons; the
			// other layout wires the stickit, DIY and shop buttons.
			if(position==0){
				layout = inflater.inflate(R.layout.layout_buttons_1, null);
				layout.findViewById(R.id.cameraButton).setOnClickListener(LandingActivity.this);
				layout.findViewById(R.id.galleryButton).setOnClickListener(LandingActivity.this);
				layout.findViewById(R.id.videoButton).setOnClickListener(LandingActivity.this);
				layout.findViewById(R.id.searchButton).setOnClickListener(LandingActivity.this);
				layout.findViewById(R.id.connectButton).setOnClickListener(LandingActivity.this);
				layout.findViewById(R.id.productButton).setOnClickListener(LandingActivity.this);
				container.addView(layout);
			}else{
				layout = inflater.inflate(R.layout.layout_buttons_2, null);
				layout.findViewById(R.id.stickitButton).setOnClickListener(LandingActivity.this);
				layout.findViewById(R.id.diyButton).setOnClickListener(LandingActivity.this);
				layout.findViewById(R.id.shopButton).setOnClickListener(LandingActivity.this);
				container.addView(layout);
			}
			return layout;
		}

		/**
		 * Removes the page view that instantiateItem returned.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		@Override
		public boolean isViewFromObject(View view, Object obj) {
			return view == obj;
		}
		
	}
}
