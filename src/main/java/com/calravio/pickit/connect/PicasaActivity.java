/*
 * Gets a Google auth token for the Picasa scope through AccountManager and stores the account name
 * and token in the activity's private preferences. It then hosts a PicasaGridFragment built from
 * the token. dance() either goes straight to the fragment when both values are stored, or asks
 * AccountManager for a token, with run() receiving the answer. The title-bar apply button switches
 * between logout and apply through showPrintButton. On apply, the selected image is saved as a
 * JPEG and, unless the square mode is chosen, opened in PreviewActivity. A token error removes the
 * fragment and invalidates the token.
 */
package com.calravio.pickit.connect;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calravio.pickit.R;
import com.calravio.pickit.common.Constants;
import com.calravio.pickit.common.Utils;
import com.calravio.pickit.commonui.ButtonWithText;
import com.calravio.pickit.commonui.PickitActivity;
import com.calravio.pickit.preview.PreviewActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

public class PicasaActivity extends PickitActivity 
										 implements AccountManagerCallback<Bundle>,
										 View.OnClickListener, PicasaGridFragment.IPicasaItemSelectedListener {

	public static final String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";

	private final String LOGTAG = getClass().getName();
	/**
	 * Keys into getPreferences, a preferences file private to this activity.
	 */
	static final String PREFKEY_ACCOUNT_NAME = "pref1_name";
	static final String PREFKEY_AUTH_TOKEN = "pref2_token";
	/**
	 * Scope requested for the token; it must match what invalidateAuthToken later drops.
	 */
	private final String AUTH_TOKEN_TYPE = "oauth2:http://picasaweb.google.com/data/";
	private final String ACCOUNT_TYPE = "com.google";
	private HttpURLConnection connection;
	private AccountManager aManager;
	private SharedPreferences settings;
	private String accountName;
	private String authToken;
	ButtonWithText closeButton;
	ButtonWithText applyButton;
	Button loginButton;
	TextView errorMessageTextView;
	RelativeLayout progressBar = null;
	PicasaGridFragment fragment = null;
	boolean showingLogout = true;
	/**
	 * Set on the first apply press; from then on, each new fragment reopens its pager at
	 * lastSelectedItem.
	 */
	boolean printPressed = false;
	int lastSelectedItem = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_picasa);
		closeButton = (ButtonWithText)findViewById(R.id.btn_titlebar_close);
		closeButton.setOnClickListener(this);
		applyButton = (ButtonWithText)findViewById(R.id.btn_titlebar_apply);
		applyButton.setText(getResources().getString(R.string.apply));
		applyButton.setVisibility(View.GONE);
		applyButton.replacePushPull(
				R.drawable.logout,
				R.drawable.logout);
		applyButton.setText(getString(R.string.logout));
		applyButton.setOnClickListener(this);
		errorMessageTextView = (TextView)findViewById(R.id.instagram_error_message);
		progressBar = (RelativeLayout) findViewById(R.id.progress_preview);
		loginButton = (Button) findViewById(R.id.login_button);
		loginButton.setOnClickListener(this);
		loginButton.setVisibility(View.INVISIBLE);
		settings = getPreferences(MODE_PRIVATE);
		accountName = settings.getString(PREFKEY_ACCOUNT_NAME, null);
		authToken = settings.getString(PREFKEY_AUTH_TOKEN, null);
		aManager = AccountManager.get(this);
		dance();
	}

	/**
	 * A stored name and token skip AccountManager entirely, with no check that the token still
	 * works. If the token is missing but the account is known and still on the device, that
	 * account is asked for a token. Otherwise getAuthTokenByFeatures lets AccountManager pick or
	 * add an account. Both calls pass this as the activity, so AccountManager can show its own
	 * screens, and as the callback that lands in run().
	 */
	public void dance() {
		Log.v(LOGTAG, "dance()");
		progressBar.setVisibility(View.VISIBLE);
		if ( accountName != null &&	authToken != null ) {
			albumUpdatedHandler.sendEmptyMessage(0);
		} else {
			Account account = null;
			if (accountName != null) {
				// If the stored name no longer matches any Google account on the device, account
				// stays null and the chooser path below is used.
				Account[] accounts = aManager.getAccountsByType(ACCOUNT_TYPE);
				for (Account acc : accounts) {
					if (acc.name.equals(accountName)) {
						account = acc;
						break;
					}
				}
			}
			Bundle bundle = new Bundle();
			if (account != null) {
				aManager.getAuthToken(account, AUTH_TOKEN_TYPE, bundle, this, this, null);
			} else {
				Log.v(LOGTAG, "chooseAccount()");
				aManager.getAuthTokenByFeatures(ACCOUNT_TYPE, AUTH_TOKEN_TYPE, null, this, bundle, null, this, null);
	  }
	}
	}

	/**
	 * If the result bundle carries no token, nothing is stored and no fragment is created.
	 */
	public void run(AccountManagerFuture<Bundle> future) {
		Log.v(LOGTAG, "AccountManagerCallback.run()");
		try {
			Bundle authTokenBundle = future.getResult();
			if (authTokenBundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
				SharedPreferences.Editor edit = settings.edit();
				authToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);
				Log.v(LOGTAG, "setAuthToken()");
				edit.putString(PREFKEY_AUTH_TOKEN, authToken);
				accountName = authTokenBundle.getString(AccountManager.KEY_ACCOUNT_NAME);
				Log.v(LOGTAG, "setAccountName()" + accountName);
				edit.putString(PREFKEY_ACCOUNT_NAME, accountName);
				// Written synchronously, so the next launch finds the pair and skips the account
				// request.
				edit.commit();
				// Uses the same handler message as the stored-token path in dance, so both reach
				// listAlbums the same way.
				albumUpdatedHandler.sendEmptyMessage(0);
			}
		} catch (AuthenticatorException e) {
			e.printStackTrace();
			progressBar.setVisibility(View.GONE);
			loginButton.setVisibility(View.VISIBLE);
		} catch (OperationCanceledException e) {
			progressBar.setVisibility(View.GONE);
			loginButton.setVisibility(View.VISIBLE);
			e.printStackTrace();
		} catch (IOException e) {
			progressBar.setVisibility(View.GONE);
			loginButton.setVisibility(View.VISIBLE);
			e.printStackTrace();
		}
	}

	public void listAlbums(boolean areTheseNewAlbums) {
		// Start a specialised grid view to display the photos
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Each call adds another fragment to the container rather than replacing the old one.
		fragment = new PicasaGridFragment(authToken, this);
		if (printPressed) {
			fragment.setLastSelectedItem(lastSelectedItem);
		}
		fragmentTransaction.add(R.id.layout_picasa_fragment_container, fragment);
		fragmentTransaction.commit();
	}

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and may touch views. Only message 0 does anything beyond hiding the spinner.
	 */
	Handler albumUpdatedHandler = new Handler() {
		public void handleMessage(Message msg) {
			progressBar.setVisibility(View.GONE);
			if ( msg.what == 0 ) {
				loginButton.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.GONE);
				listAlbums(true);
			} else if (msg.what == 1) {
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_titlebar_close ) {
			// Quit this dialog
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		} else if (v.getId() == R.id.btn_titlebar_apply) {
			// In logout mode, the button does nothing here.
			if (showingLogout) {
				
			} else {
				try {
					progressBar.setVisibility(View.VISIBLE);
					printPressed = true;
					Bitmap bm = fragment.getSelectedBitmap();
					// Recorded before the save, so a later fragment can reopen on this item.
					lastSelectedItem = fragment.getSelectedItem();
					fragment.getSelectedPicasaItem();
					if (bm != null) {
						String filePath = Utils
								.getTempCollageFilePath(PicasaActivity.this);
						FileOutputStream fos = new FileOutputStream(
								filePath);
						// Quality 80; the file at the temporary path is overwritten on each apply.
						bm.compress(Bitmap.CompressFormat.JPEG, 80, fos);
						fos.flush();
						fos.close();
						// Mode 2 (square) saves the file but opens no preview; mode 1 passes
						// PORTRAIT_IF_SQUARE as true and mode 0 as false.
						if ( fragment.printAreaMode != 2 ) {
							// Open preview activity
							Intent intent = new Intent();
							intent.setClass(PicasaActivity.this,
									PreviewActivity.class);
							intent.putExtra(Constants.CAMERA_CAPTURE_FILE_URI,
									filePath);
							intent.putExtra(Constants.PORTRAIT_IF_SQUARE,
									fragment.printAreaMode==1);
							startActivity(intent);
						}
						progressBar.setVisibility(View.GONE);
					} else {
						// Error message
						Toast.makeText(PicasaActivity.this,
								"Cannot load image",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					Toast.makeText(PicasaActivity.this,
							"Cannot load image",
							Toast.LENGTH_SHORT).show();
				}
				// Reached on every path, including after an exception, so the spinner is always
				// hidden.
				progressBar.setVisibility(View.GONE);
			}
		} else if (v.getId() == R.id.login_button) {
			dance();
		}
	}

	@Override
	public void picasaItemSelected(int position) {
	}

	@Override
	public void showPrintButton(boolean show) {
		if (show) {
			applyButton.setVisibility(View.VISIBLE);
			applyButton.replacePushPull(
					R.drawable.apply_btn_pull,
					R.drawable.apply_btn_push);
			applyButton.setText(getString(R.string.apply));
			showingLogout = false;
		} else {
			applyButton.setVisibility(View.GONE);
			applyButton.replacePushPull(
					R.drawable.logout,
					R.drawable.logout);
			applyButton.setText(getString(R.string.logout));
			showingLogout = true;
		}
	}

	@Override
	public void accessTokenError() {
		if ( fragment != null ) {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction trans = fm.beginTransaction();
			trans.remove(fragment);
			trans.commit();
		}
		// The refused token is dropped, so that the login button asks the account for a new one
		aManager.invalidateAuthToken(ACCOUNT_TYPE, authToken);
		authToken = null;
		loginButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed() {
		if (fragment != null) {
			Log.d("test",
					"Fragment state: " + fragment.showingAlbumList + ", "
							+ fragment.showingAlbum);
			if (fragment.showingAlbumList) {
				finish();
			} else {
				if (!fragment.showingAlbum) {
					fragment.showGrid();
				} else {
					fragment.startSearch();
				}
			}
		} else {
			finish();
		}
	}
}
