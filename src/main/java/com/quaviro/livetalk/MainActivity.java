/*
 * Runs the matching screen, which starts matching when it opens: it asks a backend through
 * ApiClient to pair the user with a peer and, on a SUCCESS reply, hands the session to
 * CallService. A value read once from Firebase Realtime Database fills the static flurryAppId and
 * signatureHash, and the match, disconnect and report requests carry signatureHash. If a match is
 * requested before that read finishes, configPending and connectPending park it until onDataChange
 * or onCancelled runs. A WAIT reply keeps the spinner up until a REMOTE_FOUND broadcast arrives,
 * and TOKEN_EXPIRED refreshes the Firebase ID token and retries once. Cancel, back, or leaving
 * while matching runs disconnectFromServer, which finishes the activity; onResume also sends any
 * pending user report or friend invite stored in shared preferences.
 */
package com.quaviro.livetalk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.server.api.client.ApiClient;
import com.server.api.client.model.ApiResponse;
import com.server.api.client.model.CallRequest;
import com.server.api.client.model.DisconnectRequest;
import com.server.api.client.model.ReportUserRequest;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.threebytes.callapi.CallService;
import com.wang.avi.AVLoadingIndicatorView;

import eu.pelnemex.conversations.friends.FriendRequestManager;
import eu.pelnemex.conversations.services.CallStateReporter;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.DeviceUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import tech.azhar.android.livetalk.R;

public class MainActivity extends Activity {

	/**
	 * Built in onStart only while null; set back to null when loading fails or in onDestroy, so a
	 * later onStart can build a new banner.
	 */
	AdView adView;
	AVLoadingIndicatorView loadingIndicator;
	/**
	 * True from the moment a match request starts until a SUCCESS, SUSPENDED or error reply, a
	 * REMOTE_FOUND broadcast or a disconnect clears it; a WAIT reply leaves it true. The
	 * countdown, onPause and onUserLeaveHint all test it.
	 */
	Boolean isMatching = false;
	/**
	 * Set only when a first match attempt gets a null reply, so tokenListener retries only in that
	 * case; disconnectFromServer clears it so a token refresh that finishes later does not restart
	 * matching.
	 */
	Boolean tokenExpired = false;
	public boolean matchRequested = false;

	private ShimmerFrameLayout shimmerContainer;

	/**
	 * Static, so the Firebase read runs once per process; null means the value has not arrived yet
	 * and onCreate starts the read.
	 */
	public static String flurryAppId = null;
	/**
	 * HMAC-SHA256 of the user id keyed by the decoded Firebase value; reportUser does nothing
	 * while it is null.
	 */
	public static String signatureHash = null;

	/**
	 * Read once per process; requests send it as their version and put its value modulo 100000 in
	 * the application name, e.g. 1234567 gives "ar/34567".
	 */
	public static Integer appVersionCode;

	/**
	 * Set when a SUCCESS reply starts a call, so the next onUserLeaveHint does not treat leaving
	 * as abandoning the match; onUserLeaveHint clears it again.
	 */
	public static Boolean callStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		if (getActionBar()!= null){
			getActionBar().show();
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(false);
			getActionBar().setTitle(R.string.app_name);
		}

		// Only the instance that starts the read sets configPending, and performRequest parks
		// match requests until one of the two callbacks below clears it.
		if (flurryAppId == null) {
			configPending = true;
			FirebaseDatabase mFirebaseDatabase = FirebaseDatabase.getInstance();
			mFirebaseDatabase.getReference().child("flurry_app_id").addListenerForSingleValueEvent(new ValueEventListener() {
				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					String id = dataSnapshot.getValue(String.class);
					String tempApp = "";
					// the value is a sequence of three-digit character codes
					for (int i=0; i<id.length(); i+=3) {
						tempApp += (char) Integer.valueOf(id.substring(i, i + 3)).intValue();
					}
					// signatureHash is assigned before flurryAppId, so once flurryAppId is
					// non-null the signature is ready.
					signatureHash = MainActivity.hmacSha256(UserSession.getUserId(MainActivity.this), tempApp);
					flurryAppId = tempApp;

					// Cleared under configLock, the lock performRequest holds while it tests
					// configPending and sets connectPending, so a background request either parks
					// itself before this runs or sees the flag cleared and proceeds.
					synchronized (configLock) {
						configPending = false;
					}
					// A match attempt that found the config pending set connectPending and
					// returned WAIT; it is replayed here now that signatureHash exists.
					if (connectPending) {
						connectPending = false;
						startMatching(MainActivity.this, false);
					}
				}

				@Override
				public void onCancelled(DatabaseError databaseError) {
					synchronized (configLock) {
						configPending = false;
					}
					// The parked match is dropped: skipServer true resets the state and finishes
					// the activity without calling the server.
					if (connectPending) {
						connectPending = false;
						disconnectFromServer(MainActivity.this, true);
						Toast.makeText(MainActivity.this, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		if (appVersionCode == null) {
			try {
				appVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		// Receives the force-refreshed ID token asked for on TOKEN_EXPIRED and stores it in
		// UserSession, where performRequest reads it. Matching is retried with retry true, so a
		// second null reply becomes a plain error instead of another refresh.
		tokenListener = new OnCompleteListener<GetTokenResult>() {
			@Override
			public void onComplete(Task<GetTokenResult> task) {
				if (task.isSuccessful()) {
					String idToken = task.getResult().getToken();
					UserSession.saveToken(idToken, MainActivity.this);
					if (tokenExpired) {
						tokenExpired = false;
						startMatching(MainActivity.this, true);
					}
				}
			}
		};

		shimmerContainer = (ShimmerFrameLayout) findViewById(R.id.shimmer_view_container);
		shimmerContainer.setBaseAlpha(0.8f);

		// matchRequested is set so that a later onResume restarts matching through the countdown.
		findViewById(R.id.btn_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startMatching(MainActivity.this, false);
				matchRequested = true;
			}
		});

		// Stops any countdown, then disconnects; the server is told only while a match request is
		// outstanding (isMatching), otherwise skipServer is true. The activity finishes either
		// way.
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				matchRequested = false;
				if (countdownThread != null) {
					countdownThread.interrupt();
					countdownThread = null;
				}
				if (isMatching) {
					disconnectFromServer(MainActivity.this, false);
				} else {
					disconnectFromServer(MainActivity.this, true);
				}
			}
		});

		loadingIndicator = (AVLoadingIndicatorView) findViewById(R.id.avloadingIndicatorView);
		setRandomIndicator();
	}

	@Override
	protected void onStart() {
		super.onStart();

		FrameLayout flAdplaceholder = (FrameLayout) findViewById(R.id.fl_adplaceholder_live);
			// The banner is built only if none exists, the "showAdmobAds" preference is not false
			// and remote config names GOOGLE as the native ad network.
			if (adView == null && (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("showAdmobAds", true)) && XmppConnectionService.remoteConfig.getString("native_ads_network").equals("GOOGLE")) {

				adView = new AdView(this);
				adView.setAdSize(AdSize.SMART_BANNER);
				adView.setAdUnitId(XmppConnectionService.remoteConfig.getString("admob_ads_id_banner_ar"));

				if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
					AdRequest request = new AdRequest.Builder().addTestDevice("6BBDA0EB6409D9CA81A71E69BF88A15F").build();
					adView.loadAd(request);
				}

				flAdplaceholder.setVisibility(View.VISIBLE);
				// Clearing the placeholder and detaching adView from any earlier parent keeps one
				// banner on screen; addView throws if the view still has a parent.
				flAdplaceholder.removeAllViews();
				ViewGroup parent;

				parent = (ViewGroup) adView.getParent();
				if (parent != null) {
					parent.removeView(adView);
				}
				flAdplaceholder.addView(adView);

				// After a load failure the banner is destroyed and dropped so the next onStart can
				// try again; the placeholder stays visible.
				adView.setAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int error) {
						Log.d("NativeAd", "onError admob:" + error + ", start fb ad");

						if (adView != null) {
							adView.destroy();
						}
						adView = null;
					}
				});
			}



	}

	@Override
	protected void onResume() {
		super.onResume();

		// If the user asked for a match and nothing is in flight, matching restarts after a 5 to 7
		// second countdown. Otherwise, on the first resume or while a request is still
		// outstanding, a new match request goes out at once.
		if (matchRequested && !isMatching){
			startCountdown();
		} else {
			startMatching(MainActivity.this, false);
			matchRequested = true;
		}

		try {
			// Registered here and unregistered in onPause, so REMOTE_FOUND is handled only while
			// the activity is in the foreground.
			IntentFilter filter = new IntentFilter("com.quaviro.livetalk.REMOTE_FOUND");
			registerReceiver(remoteFoundReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Both run in the background and return early unless a report or invite is waiting in
		// preferences.
		reportUser(getApplicationContext());

		sendInvites(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();

		shimmerContainer.stopShimmerAnimation();
		// Registered again by onResume.
		try {
			unregisterReceiver(remoteFoundReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Turning the screen off while a match request is outstanding counts as abandoning it: the
		// server gets a disconnect and the activity finishes.
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {  // isInteractive() is available from API level 20
			isScreenOn = pm.isInteractive();
		} else {
			isScreenOn = pm.isScreenOn();
		}
		if (!isScreenOn && isMatching) {
			disconnectCall(this);
		}
	}

	/**
	 * Same teardown as the cancel button, done before the default back handling.
	 */
	@Override
	public void onBackPressed() {
		matchRequested = false;
		if (countdownThread != null) {
			countdownThread.interrupt();
			countdownThread = null;
		}
		if (isMatching) {
			disconnectFromServer(this, false);
		} else {
			disconnectFromServer(this, true);
		}
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
		// Leaving during matching disconnects unless callStarted shows that a SUCCESS reply just
		// started a call; callStarted is then cleared so the next leave is judged afresh.
		if (!callStarted) {
			if (isMatching) {
				matchRequested = false;
				if (countdownThread != null) {
					countdownThread.interrupt();
					countdownThread = null;
				}
				disconnectCall(this);
			}
		}
		callStarted = false;
	}

	/**
	 * Sends one match request on an AsyncTask. onPreExecute puts the UI in its matching state on
	 * the main thread, and performRequest calls the server in the background. It returns an
	 * Exception whose message is a status code, and handleResult maps that code back to UI state.
	 * retry is true only for the attempt made after a token refresh.
	 */
	private void startMatching(final Context context, final boolean retry) {
		new AsyncTask<Void, Void, Exception>() {

			// Replaced by the server's message on SUSPENDED; written in the background step and
			// read in handleResult, which AsyncTask runs afterwards.
			String suspendedMessage = "Your account has been suspended. Please try after some time.";

			@Override
			protected void onPreExecute() {
				isMatching = true;
				CallStateReporter.reportState("Y", context);
				findViewById(R.id.btn_start).setVisibility(View.GONE);
				// Cancel stays disabled until a WAIT result enables it.
				findViewById(R.id.btn_cancel).setEnabled(false);
				findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
				TextView matchingTxt = (TextView) findViewById(R.id.mainMatchingTxt);
				matchingTxt.setText("MATCHING...");
				AVLoadingIndicatorView indicatorView = (AVLoadingIndicatorView) findViewById(R.id.avloadingIndicatorView);
				indicatorView.show();
				findViewById(R.id.mainLoadingLayout).setVisibility(View.VISIBLE);

			}

			@Override
			protected Exception doInBackground(Void... params) {
				return performRequest(params);
			}

			@Override
			protected void onPostExecute(Exception error) {
				handleResult(error);
			}

			protected Exception performRequest(Void... params) {

				// Until the Firebase read finishes, the request is parked. connectPending makes
				// onDataChange call startMatching again, and returning WAIT lets the user cancel
				// in the meantime.
				synchronized (configLock) {
					if (configPending) {
						connectPending = true;
						return new Exception("WAIT");
					}
				}

				ApiClient api = new ApiClient.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
						.setApplicationName("ar/" + (appVersionCode % 100000))
						.build();
				CallRequest request = new CallRequest();
				request.setToken(UserSession.getToken(context));
				request.setAccountName(UserSession.getAccountName(context));
				request.setUserId(UserSession.getUserId(context));

				// If ANDROID_ID is null, the device id falls back to whatever the new request
				// object already holds.
				String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				if (deviceId == null) {
					deviceId = request.getDeviceId();
				}
				request.setDeviceId(deviceId);

				if (DeviceUtils.isEnabled(context)) {
					request.setClientType("ar1");
				} else {
					request.setClientType("ar0");
				}

				request.setVersion(appVersionCode);
				request.setSignature(signatureHash);
				ApiResponse response = null;
				try {
					response = api.requestMatch(request).execute();
				} catch (IOException e) {
					e.printStackTrace();
					return e;
				}

				// parse results
				if (response == null) {
					if (retry) {
						return new Exception("Token is expired - after reattempt");
					} else {
						tokenExpired = true;
						return new Exception("TOKEN_EXPIRED");
					}
				} else if ("SUCCESS".equals(response.getStatus())) {
					// callStarted is set before the call starts, so the onUserLeaveHint that
					// follows does not send a disconnect.
					CallService.getDefaultInstance().setCallActivityStatus(response.getPeerId(),response.getPeerName(),response.getPeerDetails(),response.getCallToken(),response.getCallData(),response.getMessage());
					callStarted = true;
					CallService.getDefaultInstance().start(
							response.getSessionId(), true, context, null, true, new CallService.Callback() {
								@Override
								public void onSuccess() {

								}

								@Override
								public void onError(Exception e) {

								}
							});
					return new Exception("SUCCESS");
				} else if ("WAIT".equals(response.getStatus())) {
					CallService.getDefaultInstance().setMyGcmListenerServiceStatus(response.getMessage());
					return new Exception("WAIT");
				} else if ("SUSPENDED".equals(response.getStatus())) {
					suspendedMessage = response.getMessage();
					return new Exception("SUSPENDED");
				}
				// Any other status returns null, which handleResult ignores, leaving the matching
				// screen up with cancel disabled.
				return null;
			}

			protected void handleResult(Exception error) {
				// Handles five cases. SUSPENDED resets the UI and shows the alert. Any message
				// other than the four codes, such as an IOException or a failed retry, resets the
				// UI and shows the toast. WAIT enables cancel, SUCCESS hides the loading layout,
				// and TOKEN_EXPIRED starts a token refresh.
				if (error != null && error.getMessage() != null) {
					if (error.getMessage().equals("SUSPENDED")) {
						isMatching = false;
						showAlert("Account Alert", suspendedMessage);
						CallStateReporter.reportState("N", context);
						findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
						findViewById(R.id.btn_cancel).setEnabled(false);
						findViewById(R.id.btn_cancel).setVisibility(View.GONE);
						findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
					} else if (!error.getMessage().equals("SUCCESS") && !error.getMessage().equals("WAIT") && !error.getMessage().equals("TOKEN_EXPIRED")){
						isMatching = false;
						CallStateReporter.reportState("N", context);
						Toast.makeText(context, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT).show();
						findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
						findViewById(R.id.btn_cancel).setEnabled(false);
						findViewById(R.id.btn_cancel).setVisibility(View.GONE);
						findViewById(R.id.btn_start).setVisibility(View.VISIBLE);
					} else if (error.getMessage().equals("WAIT")) {
						try {
							findViewById(R.id.btn_cancel).setEnabled(true);
						} catch (Exception e) {
							e.printStackTrace();
						}
						//cancel enabled
					} else if (error.getMessage().equals("SUCCESS")) {
						isMatching = false;
						findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
						findViewById(R.id.btn_cancel).setEnabled(false);
					} else if (error.getMessage().equals("TOKEN_EXPIRED")) {
						// The refresh is forced; tokenListener stores the new token and, since
						// tokenExpired is set, calls startMatching with retry true.
						FirebaseAuth.getInstance().getCurrentUser().getIdToken(true).addOnCompleteListener(tokenListener);
					}
				}
			}
		}.execute();
	}

	private void disconnectCall(Context context) {
		disconnectFromServer(context, false);
	}

	/**
	 * onPreExecute clears isMatching and tokenExpired, reports "N", shows CANCELLING and calls
	 * finish(). The background step tells the server unless skipServer is set or a match was
	 * parked, and handleResult hides the loading layout and calls finish() again. The server call
	 * still runs after the first finish() because the task keeps its own reference to the
	 * activity.
	 */
	private void disconnectFromServer(final Context context, final boolean skipServer) {
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected void onPreExecute() {
				Log.d("disconnect", "onPreExecute");
				isMatching = false;
				CallStateReporter.reportState("N", context);
				tokenExpired = false;

				try {
					findViewById(R.id.btn_cancel).setEnabled(false);
					TextView matchingTxt = (TextView) findViewById(R.id.mainMatchingTxt);
					matchingTxt.setText("CANCELLING...");
				} catch (Exception e) {

				}
				finish();
			}

			@Override
			protected Exception doInBackground(Void... params) {
				return performRequest(params);
			}

			@Override
			protected void onPostExecute(Exception error) {
				handleResult(error);
			}

			protected Exception performRequest(Void... params) {
				Log.d("disconnect", "doInBackground start");
				// A parked match never reached the server, so there is nothing to disconnect;
				// clearing connectPending also keeps onDataChange from replaying it.
				if (skipServer || connectPending) {
					connectPending = false;
					return null;
				}
				ApiClient api = new ApiClient.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
						.setApplicationName("ar/" + (appVersionCode % 100000))
						.build();
				DisconnectRequest request = new DisconnectRequest();
				request.setUserId(UserSession.getUserId(context));
				request.setVersion(appVersionCode);
				request.setSignature(signatureHash);
				try {
					api.disconnect(request).execute();
				} catch (IOException e) {
					e.printStackTrace();
					return e;
				}
				Log.d("disconnect", "doInBackground end");
				return null;
			}

			protected void handleResult(Exception error) {
				Log.d("disconnect", "onPostExecute start");
				try {
					findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
					findViewById(R.id.btn_cancel).setEnabled(false);
				} catch (Exception e) {

				}

				Log.d("disconnect", "onPostExecute end");
				finish();
			}
		}.execute();
	}


	/**
	 * A REMOTE_FOUND broadcast ends the matching state; with isMatching false, onPause and
	 * onUserLeaveHint no longer disconnect, and the next onResume takes the countdown path.
	 */
	private final BroadcastReceiver remoteFoundReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.quaviro.livetalk.REMOTE_FOUND")) {
				isMatching = false;
				try {
					findViewById(R.id.mainLoadingLayout).setVisibility(View.GONE);
					findViewById(R.id.btn_cancel).setEnabled(false);
				} catch (Exception e) {

				}
			}
		}
	};

	/**
	 * Interrupted by cancel, back and onUserLeaveHint, and replaced by startCountdown; it is null
	 * when no countdown is running.
	 */
	private Thread countdownThread;
	int counter = 0;

	private void startCountdown() {
		// A countdown left over from before a pause is replaced, so only one can start matching.
		if (countdownThread != null) {
			countdownThread.interrupt();
		}
		countdownThread = new Thread() {
			@Override
			public void run() {
				// nextInt(3) gives 0 to 2, so the countdown lasts 5, 6 or 7 seconds; with 1 it
				// shows 6 down to 1, one tick per second, then starts matching.
				int count = 5 + new Random().nextInt(3);
				while (count > 0) {
					// Ticks update the screen only while the user still wants a match and no
					// request is outstanding.
					if (matchRequested && !isMatching) {
						showCountdown(count);
					}
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						return;
					}
					count--;
					// On the last tick the conditions are checked again, and startMatching runs on
					// the UI thread because it touches views.
					if (count == 0) {
						if (matchRequested && !isMatching) {
							runOnUiThread(new Thread(new Runnable() {
								@Override
								public void run() {
										startMatching(MainActivity.this, false);
								}
							}));
						}
						break;
					}
					// An interrupt that arrives between sleeps only sets the flag; this check ends
					// the loop there.
					if (Thread.currentThread().isInterrupted())
						break;
				}
			}
		};
		countdownThread.start();
	}

	/**
	 * Called from the countdown thread, so the view changes are posted to the UI thread; cancel is
	 * enabled so the countdown can be stopped.
	 */
	private void showCountdown(final int count) {
		runOnUiThread(new Thread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.btn_start).setVisibility(View.GONE);
				findViewById(R.id.btn_cancel).setEnabled(true);
				findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
				TextView matchingTxt = (TextView) findViewById(R.id.mainMatchingTxt);
				matchingTxt.setVisibility(View.VISIBLE);
				matchingTxt.setText("STARTING IN " + count + " SEC");
				findViewById(R.id.mainLoadingLayout).setVisibility(View.VISIBLE);
			}
		}));
	}

	/**
	 * Returns null if the HMAC cannot be computed. With URL_SAFE | NO_WRAP | NO_PADDING, a
	 * 32-byte digest becomes a 43-character string with no '=' padding and no line break.
	 */
	public static String hmacSha256(String data, String key) {
		String signature = null;
		try {
			Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
			SecretKeySpec secret_key = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");
			sha256_HMAC.init(secret_key);

			byte[] digest = sha256_HMAC.doFinal(data.getBytes("UTF-8"));
			byte[] base64Digest = Base64.encode(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
			signature = new String(base64Digest, "UTF-8");
		} catch (UnsupportedEncodingException | InvalidKeyException | NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		return signature;
	}

	private static final String[] indicatorNames = {"BallClipRotateMultipleIndicator", "BallPulseIndicator", "BallGridPulseIndicator", "SquareSpinIndicator", "BallPulseRiseIndicator",
			"BallRotateIndicator", "CubeTransitionIndicator", "BallZigZagIndicator", "BallZigZagDeflectIndicator",
			"BallTrianglePathIndicator", "BallScaleIndicator", "LineScaleIndicator", "LineScalePartyIndicator",
			"BallScaleMultipleIndicator", "BallPulseSyncIndicator", "BallBeatIndicator", "LineScalePulseOutIndicator", "LineScalePulseOutRapidIndicator",
			"BallScaleRippleIndicator", "BallScaleRippleMultipleIndicator", "BallSpinFadeLoaderIndicator", "LineSpinFadeLoaderIndicator", "TriangleSkewSpinIndicator", "PacmanIndicator"};


	private void setRandomIndicator() {
		Random random = new Random();
		int index = random.nextInt(indicatorNames.length - 1) + 1;
		String indicator = indicatorNames[index];
		loadingIndicator.setIndicator("BallScaleRippleMultipleIndicator");
		loadingIndicator.show();
	}

	/**
	 * Sends the user id stored under "reportedUser" in default preferences. It waits for
	 * signatureHash, and the key is cleared only after the call returns without an IOException, so
	 * a report that is queued early or fails stays stored for a later onResume.
	 */
	private void reportUser(final Context context) {
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				return performRequest(params);
			}

			protected Exception performRequest(Void... params) {
				if (signatureHash == null) {
					return null;
				}
				String reportedUser = PreferenceManager.getDefaultSharedPreferences(context).getString("reportedUser", null);
				Log.d("MainActivity", "user reported:" + reportedUser);
				if (reportedUser == null) {
					return null;
				}
				ApiClient api = new ApiClient.Builder(AndroidHttp.newCompatibleTransport(), new AndroidJsonFactory(), null)
						.setApplicationName("ar/" + (appVersionCode % 100000))
						.build();
				ReportUserRequest request = new ReportUserRequest();
				request.setUserId(UserSession.getUserId(context));
				request.setVersion(appVersionCode);
				request.setSignature(signatureHash);
				request.setReportedUser(reportedUser);
				try {
					api.reportUser(request).execute();
				} catch (IOException e) {
					e.printStackTrace();
					return e;
				}
				PreferenceManager.getDefaultSharedPreferences(context).edit().putString("reportedUser", null).apply();
				return null;
			}

		}.execute();
	}

	public void showAlert(String title, String message) {
		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
		alertDialogBuilder.setIconAttribute(android.R.attr.alertDialogIcon);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});
		android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Sends a pending invite stored in preferences; nothing happens, and the invite stays stored,
	 * while USER_ID or invitedUserId is missing.
	 */
	private void sendInvites(Context context) {
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				return performRequest(params);
			}

			protected Exception performRequest(Void... params) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				String myJId = preferences.getString("USER_ID", null);
				String jId = preferences.getString("invitedUserId", null);
				String jName = preferences.getString("invitedUserName", null);
				String domain = preferences.getString("XMPP_SERVER", "");

				if (myJId == null || jId == null) {
					return null;
				}
				Log.d("MainActivity", "user invited" + jId);
				FriendRequestManager.getInstance(MainActivity.this.getApplicationContext()).addContact(jName, jId + "@" + domain, "0", null);

				// Ids without "liveuser" also get a CallService invite, using the id minus its
				// first two characters (e.g. "ab123" becomes "123") and the caller address "ar" +
				// USER_ID + "@" + domain.
				if (!jId.contains("liveuser")) {
					final String temp = jId.substring(2);
					CallService.getDefaultInstance().inviteFriend(temp, true, "ar" + myJId + "@" + domain, jId, context, new CallService.Callback() {
						@Override
						public void onSuccess() { }
						@Override
						public void onError(Exception e) { }
					});
				}
				// Both invite keys are cleared without waiting for the CallService callback, so
				// each stored invite is sent at most once.
				preferences.edit().putString("invitedUserId", null).apply();
				preferences.edit().putString("invitedUserName", null).apply();
				return null;
			}

		}.execute();
	}

	/**
	 * The home arrow acts like back and cancels matching; every item is reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	@Override
	protected void onDestroy() {

		if (adView != null) {
			adView.destroy();
			adView = null;
		}

		super.onDestroy();
	}

	/**
	 * Built in onCreate so it captures this instance; handleResult passes it to the token refresh.
	 */
	OnCompleteListener<GetTokenResult> tokenListener;
	/**
	 * True while the Firebase read started by onCreate is in flight; performRequest reads it under
	 * configLock on a background thread.
	 */
	private Boolean configPending = false;
	private final Object configLock = new Object();
	/**
	 * Set by a parked match request; onDataChange, onCancelled or a disconnect clears it.
	 */
	private boolean connectPending = false;

}
