/*
 * Runs the app's first screen and sign-in. onCreate checks for a Google account, then sends a user
 * already known to CallService on to StartConversationActivity, and otherwise shows sign-in
 * buttons that lead through a user agreement dialog and a name-and-gender dialog. completeSetup
 * calls registerUser, which either updates the stored profile when USER_ID is present or registers
 * for chat under an id built from ANDROID_ID or an email. Default SharedPreferences carry the
 * state shared between these steps and across launches: USER_ID, USER_NAME, USER_GENDER,
 * user_agreement and the syncInProcess guard. After a successful registration, registerGcmAndAuth
 * gets a GCM token, signs in to Firebase if needed and calls fetchAppKey, which reads a key from
 * the Firebase Realtime Database and derives a signature hash from it.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaviro.livetalk.LiveTalkUtils;
import com.quaviro.livetalk.MainActivity;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.threebytes.callapi.CallService;

import eu.pelnemex.conversations.AppConfig;
import eu.pelnemex.conversations.device.DeviceInfo;
import eu.pelnemex.conversations.friends.FriendRequestManager;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.FirebaseContactActivity;
import eu.pelnemex.conversations.ui.InviteContactActivity;
import eu.pelnemex.conversations.ui.StartConversationActivity;

import java.io.IOException;
import java.util.Random;
import java.util.regex.Pattern;

import tech.azhar.android.livetalk.R;

/**
 * Entry screen that registers the user, collects basic profile info and syncs prefix details from the server.
 */
public class LandingActivity extends Activity {

	/**
	 * The facebook and guest buttons are shown and hidden together by hideButtons and
	 * updateButtonVisibility; the invite button is handled separately by each caller.
	 */
	RelativeLayout facebookButton;
	RelativeLayout guestButton;
	RelativeLayout phoneNumberButton;
	RelativeLayout inviteButton;
	/**
	 * Agreement dialog and its two listeners are kept in fields so the negative listeners can
	 * clear all three when the user declines.
	 */
	protected UserAgreementDialog dialogFragment;
	protected DialogInterface.OnClickListener positiveListener;
	protected DialogInterface.OnClickListener negativeListener;
	/**
	 * Written on the AsyncTask worker thread in registerGcmAndAuth and read later in fetchAppKey;
	 * it stays null if the token request failed.
	 */
	String gcmToken;
	private String userId, userName, userPhone, gender;
	/**
	 * loginInProgress and facebookLogin stop onStart and onResume from showing buttons or
	 * finishing during a login flow; phoneLogin picks finishPhoneSetup over openContactPicker when
	 * the basic info dialog is confirmed.
	 */
	private boolean loginInProgress = false, facebookLogin = false, countryCodeRequested = false, phoneLogin = false;
	/**
	 * Last name typed in the basic info dialog, also preloaded from USER_NAME in onCreate; it
	 * fills the dialog and feeds registerUser when userName is null.
	 */
	private String enteredName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing);
		if (getActionBar() != null)
			getActionBar().hide();
		phoneNumberButton = (RelativeLayout) findViewById(R.id.phone_number_button);
		facebookButton = (RelativeLayout) findViewById(R.id.connect_facebook_button);
		guestButton = (RelativeLayout) findViewById(R.id.continue_guest_button);
		inviteButton = (RelativeLayout) findViewById(R.id.invite_notifcation_button);

		// With no "com.google" account on the device, the user is sent to the system add-account
		// screen and the sign-in buttons stay hidden.
		if (hasNoGoogleAccount()) {
			Toast toast = Toast.makeText(this, "No account found on this device. Add account first to continue!", Toast.LENGTH_SHORT);
			toast.show();
			Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(Settings.EXTRA_ACCOUNT_TYPES, new String[] { "com.google" });
			getApplicationContext().startActivity(intent);
			hideButtons();
			inviteButton.setVisibility(View.GONE);
		}
		else{
			// From here on a Google account exists, so the screen sets up normally.
			showVersion();
			// Reset so this instance asks CallService for a country code once if none is stored.
			countryCodeRequested = false;
			XmppConnectionService.initialized = false;

			requestCountryCode();

			// force FB login
			if (getIntent().getBooleanExtra("fourceFBLogin", false) == true && CallService.getDefaultInstance().getUserId(getApplicationContext()) != null) {
				hideButtons();
				facebookButton.setVisibility(View.VISIBLE);
				inviteButton.setVisibility(View.GONE);
				facebookLogin = true;
				connectFacebookOnClickListener(null);
			} else if (CallService.getDefaultInstance().getUserId(getApplicationContext()) != null) {
				showAgreementIfNeeded();
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_FB_ID", null) != null) {

				}
				SharedPreferences defaultSharedPrefs = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				// Both flags are cleared on every launch of a registered user, before the sync
				// starts. A syncInProcess left true by an earlier process would otherwise block
				// syncPrefixDetails.
				defaultSharedPrefs.edit().putBoolean("has_been_quit", false).apply();
				defaultSharedPrefs.edit().putBoolean("syncInProcess", false).apply();
				syncPrefixDetails();
				// A missing name or gender holds the user on this screen: facebookLogin is set so
				// neither start-conversation block below runs, and the dialog's Done button
				// finishes the flow.
				if (defaultSharedPrefs.getString("USER_NAME", null) == null || defaultSharedPrefs.getString("USER_GENDER", null) == null) {
					facebookLogin = true;
					showBasicInfoDialog();
				} else {
					if (!facebookLogin) {
						Intent intent = new Intent(getApplicationContext(), StartConversationActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						getApplicationContext().startActivity(intent);
						finish();
					}

				}
				// StartConversationActivity is opened once: not while the basic info dialog is up
				// (its Done opens it), nor again after the check above has opened it.
				AppConfig.launchState = 0;
				if (!facebookLogin && !isFinishing()) {
					Intent intent = new Intent(getApplicationContext(), StartConversationActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					getApplicationContext().startActivity(intent);
					finish();
				}
			} else {
				// A user registered under the older flag has old friends migrated, gets the id
				// saved under "userId" and goes straight into the phone number flow.
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
						"isRegisteredWithUs", false) == true) {
					SharedPreferences defaultSharedPrefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					migrateOldFriends(getApplicationContext());
					userId = defaultSharedPrefs.getString("userId", null);
					connectPhoneNumberOnClickListener(null);
					hideButtons();
				}
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putString("firebaseRosterPushed", "Y").apply();
				// The invite button is offered only to a user who came with a referrer and has no
				// USER_ID yet.
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null) != null
						&& PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
								"USER_ID", null) == null) {
					inviteButton.setVisibility(View.VISIBLE);
				}

				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putBoolean("canAddFriendLIVETALK", true).apply();
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putString("XMPP_USER_PREFIX", "ar").apply();
				// IS_REGISTERED without a USER_ID is cleared and the token is sent with null
				// values; when GENDER and USER_NAME are both stored, setup completes without
				// showing any dialog.
				if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
						"USER_ID", null) == null
						&& PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
								"IS_REGISTERED", false) == true) {
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
							.putBoolean("IS_REGISTERED", false).apply();
					LiveTalkUtils.sendToken(null, null,
							getApplicationContext());
					SharedPreferences defaultSharedPrefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					defaultSharedPrefs.edit().putBoolean("user_agreement", true).apply();
					// Reads "GENDER", not "USER_GENDER"; the value is copied into USER_GENDER just
					// below so the rest of the code finds it there.
					gender = defaultSharedPrefs.getString("GENDER", null);
					enteredName = defaultSharedPrefs.getString("USER_NAME", null);
					userName = enteredName;
					if (gender != null && enteredName != null) {
						defaultSharedPrefs.edit().putString("USER_GENDER", gender).apply();
						hideButtons();
						guestButton.setVisibility(View.INVISIBLE);
						completeSetup(getApplicationContext());
					}

				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Buttons are restored only for a user who is not registered, not mid-login and has a
		// Google account, so returning from another screen does not undo hideButtons.
		if (!isRegistered() && !loginInProgress && !facebookLogin && !hasNoGoogleAccount()) {
			updateButtonVisibility();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared on each resume so a phone flow abandoned before Done does not send a later guest
		// login through finishPhoneSetup.
		phoneLogin = false;
		// A user CallService already knows skips the buttons: setup completes and this screen
		// closes, unless a facebook login is in progress.
		if (CallService.getDefaultInstance().getUserId(getApplicationContext()) != null && !facebookLogin && !hasNoGoogleAccount()) {
			hideButtons();
			inviteButton.setVisibility(View.GONE);
			completeSetup(getApplicationContext());
			finish();
		}

		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer", null) != null
				&& PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID",
						null) == null && inviteButton != null) {
			inviteButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 1 must return the id as the "userId" string extra; any other result is
		// ignored.
		case 1:
			if (data != null && data.getExtras() != null && data.getExtras().getString("userId") != null) {
				userId = data.getExtras().getString("userId");
				completeSetup(getApplicationContext());
			}
			break;
		}
	}

	// CONNECT TO FACEBOOK LOGIC
	public void connectFacebookOnClickListener(View view) {
		// The agreement comes first; on accept, the positive listener stores the flag and goes on
		// to the same step the else branch takes.
		if (!isAgreementAccepted()) {
			positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					acceptAgreement();
					prepareFacebookLogin();
				}
			};
			negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Declining clears the stored dialog and listeners and puts the buttons back.
					positiveListener = null;
					negativeListener = null;
					dialogFragment = null;
					dialog.dismiss();
					updateButtonVisibility();
				}
			};
			showAgreementDialog(positiveListener, negativeListener);
		} else {
			prepareFacebookLogin();
		}
	}

	/**
	 * Only hides the buttons and sets loginInProgress, which keeps onStart from showing them
	 * again.
	 */
	private void prepareFacebookLogin() {
		hideButtons();
		inviteButton.setVisibility(View.GONE);
		loginInProgress = true;

	}

	protected void showAgreementDialog(DialogInterface.OnClickListener positiveListener,
			DialogInterface.OnClickListener negativeListener) {
		dialogFragment = UserAgreementDialog.newInstance(positiveListener, negativeListener);
		dialogFragment.show(getFragmentManager(), null);
	}

	/**
	 * Registration runs first; has_been_quit and launchState are reset afterwards regardless of
	 * which branch registerUser took. The ctx argument is not used.
	 */
	protected void completeSetup(Context ctx) {
		registerUser();

		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putBoolean("has_been_quit", false).apply();
		AppConfig.launchState = 0;
	}

	protected void acceptAgreement() {
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("user_agreement",
				true).apply();
	}

	/**
	 * Callers treat a false result as the cue to show the agreement dialog.
	 */
	protected boolean isAgreementAccepted() {
		boolean agreed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
				"user_agreement", false);
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("user_agreement",
				true).apply();
		return agreed;
	}

	/**
	 * Either source counts as registered: a CallService user id or the older isRegisteredWithUs
	 * flag.
	 */
	protected boolean isRegistered() {
		return CallService.getDefaultInstance().getUserId(getApplicationContext()) != null
				|| PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean(
						"isRegisteredWithUs", false);
	}

	private void showVersion() {
		TextView version = (TextView) findViewById(R.id.version);
		version.setText(getString(R.string.lnd_version, DeviceInfo.getVersionName(getApplicationContext())));
	}

	// GUEST USER LOGIC
	public void guestOnClickListener(View view) {
		// Guest flow: after the agreement, the basic info dialog leads to openContactPicker
		// because phoneLogin is false.
		if (!isAgreementAccepted()) {
			positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					acceptAgreement();
					showBasicInfoDialog();
				}
			};
			negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					positiveListener = null;
					negativeListener = null;
					dialogFragment = null;
					dialog.dismiss();
				}
			};
			showAgreementDialog(positiveListener, negativeListener);
		} else {
			showBasicInfoDialog();
		}
	}

	/**
	 * With a typed name and a CallService email, the id is the email's local part with dots
	 * removed, e.g. "first.last7" gives "firstlast7", and setup completes at once; otherwise the
	 * contact picker opens with searchType taken from this screen's intent or "new".
	 */
	private void openContactPicker() {
		syncPrefixDetails();
		hideButtons();
		inviteButton.setVisibility(View.GONE);
		loginInProgress = false;
		if (enteredName != null) {
			userName = enteredName;
			String email = CallService.getDefaultInstance().getEmail(getApplicationContext());
			if (email != null) {
				userId = email.substring(0, email.indexOf("@")).replace(".", "");
				completeSetup(getApplicationContext());
				return;
			}
		}

		Intent intent = new Intent(getApplicationContext(), FirebaseContactActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("filter_contacts", "");
		intent.putExtra("conversation", "");
		intent.putExtra("multiple", true);
		if (getIntent().getStringExtra("searchType") != null) {
			intent.putExtra("searchType", getIntent().getStringExtra("searchType"));
		} else {
			intent.putExtra("searchType", "new");
		}
		getApplicationContext().startActivity(intent);
	}

	public void inviteNotificationOnClickListener(View view) {
		// Same agreement gate as the other buttons; both branches open InviteContactActivity with
		// the stored referrer.
		if (!isAgreementAccepted()) {
			positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					acceptAgreement();
					Intent intent = new Intent(getApplicationContext(), InviteContactActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("multiple", true);
					intent.putExtra("referrer", PreferenceManager.getDefaultSharedPreferences(
							getApplicationContext()).getString("referrer", null));
					getApplicationContext().startActivity(intent);
				}
			};
			negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					positiveListener = null;
					negativeListener = null;
					dialogFragment = null;
					dialog.dismiss();
				}
			};
			showAgreementDialog(positiveListener, negativeListener);
		} else {
			Intent intent = new Intent(getApplicationContext(), InviteContactActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("multiple", true);
			intent.putExtra("referrer", PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("referrer", null));
			getApplicationContext().startActivity(intent);
		}

	}

	private void registerUser() {
		// Unless the caller has set one, the id is built from ANDROID_ID. Values shorter than 14
		// characters are replaced by "000000" plus a random number from 100000 to 999998.
		// Example: "000000123456" gives "ar000000123456ar".
		if (userId == null) {
			userId = Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			if (userId.length() < 14) {
				userId = "000000" + (new Random().nextInt(899999) + 100000);
			}
			userId = "ar" + userId + "ar";
		}

		// Set before either branch so a profile fetch is requested whatever path registration
		// takes.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("p_fetchprofile", true)
				.apply();
		// The name prefers userName, falling back to enteredName; gender comes from the field set
		// by the basic info dialog or onCreate.
		String name = userName != null ? userName : enteredName;
		String gender = this.gender;
		// A stored USER_ID means the account already exists, so only the profile is updated and
		// the user moves on without a chat registration.
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID", null) != null) {
			String mail_userid = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
					"USER_ID", null);
			CallService.getDefaultInstance().updateProfileInfo(mail_userid, name, gender, userPhone,
					DeviceInfo.getDeviceDetails(getApplicationContext()), getApplicationContext(), null);
			Intent intent = new Intent(getApplicationContext(), StartConversationActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			getApplicationContext().startActivity(intent);
			finish();
		} else if (userId != null) {
			if (facebookLogin) {
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
						.putBoolean("REGID_SEND_TO_SERVER", false).apply();
			}
			// An id saved earlier under "userId" takes precedence over the one built from
			// ANDROID_ID or an email.
			String saved_userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
					"userId", null);
			if (saved_userId != null) {
				userId = saved_userId;
			}
			// Non-cancelable dialog stays up until one of the callbacks dismisses it.
			final ProgressDialog progress = ProgressDialog.show(this, "Registering", "Please wait...", true);

			CallService.getDefaultInstance().registerForChat(userId, name != null || "FB".equals("FB") ? name
					: DeviceInfo.getDisplayName(getApplicationContext()), gender, userPhone, "YOUR_CHAT_SENDER_ID",
					DeviceInfo.getDeviceDetails(getApplicationContext()), this, new CallService.Callback() {

						@Override
						public void onSuccess() {
							// On success the prefix sync is retried, GCM and Firebase setup runs
							// only when no GCM registration is stored, and the user goes on to the
							// conversation screen.
							if (progress != null && progress.isShowing()) {
								progress.dismiss();
							}
							syncPrefixDetails();
							if(false ==LiveTalkUtils.isGcmRegistered(getApplicationContext()))
								registerGcmAndAuth(getApplicationContext());
							Intent intent = new Intent(getApplicationContext(), StartConversationActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
							getApplicationContext().startActivity(intent);
							finish();
						}

						@Override
						public void onError(Exception ex) {
							ex.printStackTrace();
							progress.dismiss();
							Toast.makeText(LandingActivity.this, "Failed to register! Try again.", Toast.LENGTH_SHORT)
									.show();
							// On failure the buttons come back and loginInProgress is cleared so
							// onStart will show them again.
							updateButtonVisibility();
							loginInProgress = false;
						}
					});
		}
	}

	/**
	 * Asks only when no COUNTRY_CODE is stored and this instance has not asked yet; the result is
	 * not awaited here.
	 */
	private void requestCountryCode() {
		String cc = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
				"COUNTRY_CODE", null);
		if (cc == null && !countryCodeRequested) {
			countryCodeRequested = true;
			CallService.getDefaultInstance().getCountryCode(this);
		}
	}

	/*
	 * Stores the app prefix and loads the prefix details from the server, unless they are already stored or a sync
	 * is already running.
	 */
	private void syncPrefixDetails() {
		// APP_PREFIX is written on every call, even when no sync starts.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
				.putString("APP_PREFIX", "ar").apply();
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String prefixDetails = prefs.getString("PREFIX_DETAILS", null);
		boolean syncInProcess = prefs.getBoolean("syncInProcess", false);
		if (prefixDetails == null && syncInProcess == false) {// Only sync if
																// previous
																// prefix
																// details are
																// null and call
																// is not in
																// progress
			prefs.edit().putBoolean("syncInProcess", true).apply();
			CallService.getDefaultInstance().loadPrefixDetails(this, new CallService.Callback() {
				@Override
				public void onSuccess() {
					prefs.edit().putBoolean("syncInProcess", false).apply();
				}

				@Override
				public void onError(Exception ex) {
					prefs.edit().putBoolean("syncInProcess", false).apply();
				}
			});
		}
	}

	/**
	 * Phone flow: phoneLogin routes the basic info dialog's Done to finishPhoneSetup; it is set in
	 * both branches because a declined agreement must leave it unset.
	 */
	public void connectPhoneNumberOnClickListener(View view) {
		if (!isAgreementAccepted()) {
			positiveListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					acceptAgreement();
					phoneLogin = true;
					showBasicInfoDialog();
				}
			};
			negativeListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					positiveListener = null;
					negativeListener = null;
					dialogFragment = null;
					dialog.dismiss();
					updateButtonVisibility();
				}
			};
			showAgreementDialog(positiveListener, negativeListener);
		} else {
			phoneLogin = true;
			showBasicInfoDialog();
		}
	}

	/**
	 * Setup completes only when userId is already known, from the "userId" preference in onCreate
	 * or from onActivityResult; otherwise only the prefix sync runs.
	 */
	private void finishPhoneSetup() {
		syncPrefixDetails();
		if (enteredName != null) {
			userName = enteredName;

		}
		if (userId != null) {
			completeSetup(getApplicationContext());
		}
	}

	/**
	 * Moves each row with flag 1 from the contactlist table of the old call history database into
	 * FriendRequestManager, then deletes that database only if at least one row was found. Any
	 * exception is logged and the rest is skipped.
	 */
	public static void migrateOldFriends(Context c) {

		try {
			// Column order matters: index 0 is the name and index 1 the number in the loop below.
			String[] selectionArgs = { "friendname", "friendnumber" };
			String where = " flag = 1 ";
			CallHistoryDbHelper cmHelper = new CallHistoryDbHelper(c);
			SQLiteDatabase cmDb = cmHelper.getReadableDatabase();
			Cursor cursor = cmDb.query("contactlist", selectionArgs, where, null, null, null, null, null);
			int count = cursor.getCount();
			Log.d("conversations", "old friends:" + count);
			if (count != 0) {
				cursor.moveToFirst();
				FriendRequestManager mFriendRequestManager = FriendRequestManager.getInstance(c);
				for (int i = 0; i < count; i++) {
					String number_str = cursor.getString(1).toString();
					// Strip separators such as '-', '(', ')' and other special characters
					number_str = number_str.replaceAll("[^a-zA-Z0-9*#+]", "");

					// \W also removes the '*', '#' and '+' the first pass kept, leaving only
					// letters, digits and '_'. Example: "+1 (555) 123-4567" becomes
					// "+15551234567", then "15551234567", and the cut below keeps "5551234567".
					number_str = number_str.replaceAll("\\W", "");

					// Only the last ten characters are kept, so longer numbers lose their leading
					// digits such as a country code.
					if (number_str.length() > 10) {
						number_str = number_str.substring(number_str.length() - 10);
					}

					// The cleaned number is passed both as the number and as the fourth argument.
					mFriendRequestManager.addFriend(cursor.getString(0).toString(), number_str, true,
							number_str, null, null);
					cursor.moveToNext();
				}
				// Dropping the old database keeps the migration from running twice on the same
				// rows.
				c.deleteDatabase("callhistory.db");
			}
			cursor.close();
			cmHelper.close();
		} catch (Exception e) {
			Log.d("conversations", "Error while reading old databse:" + e.getMessage());
		}
	}

	/**
	 * The dialog is shown with no listeners and the flag is stored right away, so it appears at
	 * most once whatever the user taps.
	 */
	protected void showAgreementIfNeeded() {
		boolean agreed = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("user_agreement", false);
		if (!agreed) {
			UserAgreementDialog dialogFragment = UserAgreementDialog.newInstance(null, null);
			dialogFragment.show(getFragmentManager(), null);
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("user_agreement",
					true).apply();
		}
	}

	/**
	 * Builds the name-and-gender dialog. The Done button's listener is replaced after show() so
	 * that a tap no longer dismisses the dialog on its own; it closes only when a gender is picked
	 * and the name passes validateName.
	 */
	private void showBasicInfoDialog() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Basic Info");
			LayoutInflater inflater = getLayoutInflater();
			final View layout = inflater.inflate(R.layout.profile_basicinfo, null);

			final EditText nametext = (EditText) layout.findViewById(R.id.profile_myname_edittext);
			nametext.setMaxEms(20);
			nametext.setSingleLine();
			nametext.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });

			String goggleDisplayName = "FB".equals("FB") ? null : DeviceInfo.getDisplayName(getApplicationContext());
			String prevusername = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
					"USER_NAME", null);
			String petname = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
					"PET_NAME", null);

			// The first non-null source fills the name: USER_NAME, then PET_NAME, then
			// enteredName, then the display name, then the email local part.
			if (prevusername != null)
				nametext.setText(prevusername);
			else if (petname != null)
				nametext.setText(petname);
			else if (enteredName != null) {
				nametext.setText(enteredName);
			} else if (goggleDisplayName != null)
				nametext.setText(goggleDisplayName);
			else {
				String email = CallService.getDefaultInstance().getEmail(getApplicationContext());
				if (email != null) {
					// Dots become spaces and digits are removed, e.g. "first.last7" gives "first
					// last".
					nametext.setText(email.substring(0, email.indexOf("@")).replace(".", " ").replaceAll("[0-9]", ""));
				}
			}

			final LinearLayout age = (LinearLayout) layout.findViewById(R.id.agelayout);
			age.setVisibility(View.GONE);
			final RadioGroup genderGroup = (RadioGroup) layout.findViewById(R.id.radioSex);

			builder.setView(layout);
			builder.setNeutralButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (dialog != null) {
						dialog.dismiss();
					}
				}
			});

			// Empty on purpose here; the real handler is set on the button after show().
			builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			final AlertDialog dialog = builder.create();

			dialog.show();
			Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					if (nametext.getText() != null) {
						enteredName = nametext.getText().toString();
						String error_msg = validateName(enteredName);
						int radioButtonId = genderGroup.getCheckedRadioButtonId();
						RadioButton rd = (RadioButton) layout.findViewById(radioButtonId);
						// The first letter of the checked radio label picks the gender: "M" maps
						// to 1 and "male", "F" to 2 and "female". Any other letter leaves
						// gender_long at 0.
						// With no button checked there is no label, and gender_long stays 0.
						String currentgender = rd != null ? rd.getText().toString().substring(0, 1) : "";
						long gender_long = 0;
						SharedPreferences sharedPreferences = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						SharedPreferences.Editor editor = sharedPreferences.edit();

						if (currentgender.equals("M")) {
							gender_long = 1;
							gender = "male";
							LiveTalkUtils.saveGender("male",
									getApplicationContext());
						} else if (currentgender.equals("F")) {
							gender_long = 2;
							gender = "female";
							LiveTalkUtils.saveGender("female",
									getApplicationContext());
						}

						if (gender_long == 0) {
							Toast.makeText(LandingActivity.this, "Select gender", Toast.LENGTH_SHORT).show();
						} else {
							// Gender is saved as soon as one is picked, before the name check
							// below, so an invalid name still leaves USER_GENDER and p_gender
							// stored.
							editor.putString("USER_GENDER", gender).apply();
							editor.putLong("p_gender", gender_long).apply();
							if (dialog != null && error_msg == null) {
								dialog.dismiss();
								InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
								imm.hideSoftInputFromWindow(nametext.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
								editor.putString("USER_NAME", enteredName).apply();
								PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
										.putBoolean("p_fetchprofile", true).apply();
								// With a USER_ID the profile is updated and the user moves on;
								// without one, phoneLogin decides between the phone flow and the
								// contact picker.
								if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString(
										"USER_ID", null) != null) {
									CallService.getDefaultInstance().updateProfileInfo(
											PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
													.getString("USER_ID", null), enteredName, gender, null,
											DeviceInfo.getDeviceDetails(getApplicationContext()),
											getApplicationContext(), null);
									Intent intent = new Intent(getApplicationContext(),
											StartConversationActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
											| Intent.FLAG_ACTIVITY_SINGLE_TOP);
									getApplicationContext().startActivity(intent);
									finish();
								} else {
									if (phoneLogin) {
										finishPhoneSetup();
										phoneLogin = false;
									} else
										openContactPicker();
								}
							} else {
								Toast.makeText(LandingActivity.this, error_msg, Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			});

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Returns null for an acceptable name, or the message for the first failing rule. The
	 * placeholder check runs on the name as typed; the rest run on its lower-case form. Example:
	 * "Bob" passes the first three checks and fails the length check, since 3 <= 3; "123456" fails
	 * the digits-only check first.
	 */
	public static String validateName(String name) {
		String error = null;
		if (name == null || name.equals("") || name.contains("abcd") || name.contains("aabbcc")
				|| name.contains("my name") || name.contains("xxx") || name.contains("xyz") || name.contains("xxyyzz")
				|| name.contains("asdf")) {
			error = "Enter valid name";
		} else {
			name = name.toLowerCase();
			if (name.equals("sexy") || name.contains("sex") || name.contains("lund") || name.contains("chut")
					|| name.contains("sex sex") || name.contains("fuck") || name.contains("dick")
					|| name.contains("pussy") || name.contains("bitch") || name.contains("asshole")
					|| name.contains("cock")) {
				error = "Name must not contains vulgar word";
			} else {
				// A digits-only name gets this message before the length check, so "12" reports
				// the characters rule rather than the length rule.
				if (Pattern.matches("[0-9]+", name)) {
					error = "Name must be contains char only";
				} else {
					if (name.length() <= 3) {
						error = "Name length should be 4 char";
					} else {
						if (hasSequentialChars(name)) {
							error = "4 or more consecutive sequential characters not allowed in name";
						} else if (hasRepeatedChars(name)) {
							error = "4 or more consecutive equal characters not allowed in name";
						} else if (!name.matches("[a-zA-Z. ]*")) {
							error = "Name must be contains char only";
						}
					}
				}

			}

		}
		return error;
	}

	/**
	 * True when four characters in a row each have a code one above the one before. Example: for
	 * "mnop", 'n', 'o' and 'p' each match the pre-incremented last, so inc reaches 3 at 'p'. The
	 * first character is compared against 1, so it almost never counts.
	 */
	public static boolean hasSequentialChars(String str) {
		int inc = 0;
		int last = 0;
		boolean exists = false;
		char[] arrayString = str.toCharArray();
		for (char c : arrayString) {
			if (++last == (int) c) {
				inc++;
				if (inc >= 3) {
					exists = true;
					break;
				}
			} else {
				inc = 0;
			}
			last = (int) c;
		}
		return exists;
	}

	/**
	 * True when four equal characters appear in a row. Example: "aaaa" leaves cont at 0 on the
	 * first 'a' and reaches 3 on the fourth. Starting last at 0 means the first character never
	 * counts as a repeat.
	 */
	public static boolean hasRepeatedChars(String str) {
		char last = 0;
		int cont = 0;
		boolean exists = false;
		char[] arrayString = str.toCharArray();
		for (char c : arrayString) {
			if (last == c) {
				cont++;
				if (cont >= 3) {
					exists = true;
					break;
				}
			} else {
				cont = 0;
			}
			last = c;
		}
		return exists;
	}

	private boolean hasNoGoogleAccount() {
		AccountManager manager = AccountManager.get(getApplicationContext());
		Account[] accounts = manager.getAccountsByType("com.google");
		if (accounts == null || accounts.length <= 0)
			return true;
		else
			return false;
	}

	/**
	 * Fetches the GCM token off the main thread; onPostExecute then runs on the main thread. Only
	 * an IOException is returned as a failure, which shows a toast and skips the Firebase steps.
	 */
	private void registerGcmAndAuth(final Context context) {
		new AsyncTask<Void, Void, Exception>() {
			@Override
			protected void onPreExecute() {

			}

			@Override
			protected Exception doInBackground(Void... params) {
				try {
					InstanceID instanceID = InstanceID.getInstance(context.getApplicationContext());
					LiveTalkUtils.saveSenderId(
							"YOUR_GCM_SENDER_ID",
							context.getApplicationContext());
					gcmToken = instanceID.getToken("YOUR_GCM_SENDER_ID",
							"GCM", null);
				} catch (IOException e) {
					return e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Exception ex) {
				if (ex != null) {
					Toast.makeText(context, "Could not reach server, check your internet connection.", Toast.LENGTH_SHORT).show();
				} else {
					// With no Firebase user, an anonymous sign-in comes first and fetchAppKey runs
					// only if it succeeds; an already signed-in user fetches only when no app key
					// is stored.
					FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
					if (firebaseAuth.getCurrentUser() == null) {
						firebaseAuth.signInAnonymously().addOnCompleteListener(LandingActivity.this, new OnCompleteListener<AuthResult>() {
							@Override
							public void onComplete(Task<AuthResult> task) {
								if (task.isSuccessful()) {
									fetchAppKey();
								} else {
									Toast.makeText(context,
											"Could not reach server, check your internet connection.", Toast.LENGTH_SHORT)
											.show();
								}
							}
						});
					} else {
						if (LiveTalkUtils.getStoredAppKey(LandingActivity.this) == null) {
							fetchAppKey();
						}
					}
				}
			}
		}.execute();
	}

	/**
	 * Reads the flurry_app_id node once and only when no value is held yet. The value is kept only
	 * when USER_ID is stored, so without it flurryAppId stays null and a later call fetches again.
	 */
	private void fetchAppKey() {
		// Fetch from firebase only if not already loaded
		if (MainActivity.flurryAppId == null) {
			FirebaseDatabase database = FirebaseDatabase.getInstance();
			DatabaseReference myRef = database.getReference().child("flurry_app_id");
			myRef.addListenerForSingleValueEvent(new ValueEventListener() {

				@Override
				public void onDataChange(DataSnapshot dataSnapshot) {
					// The value is stored as three-digit character codes
					String value = dataSnapshot.getValue(String.class);
					String encrpString = "";
					// Each group of three digits is parsed as a number and appended as the
					// character with that code, e.g. "065066" gives two characters with codes 65
					// and 66. The length is expected to be a multiple of three.
					for (int i = 0; i < value.length(); i += 3) {
						String srt = value.substring(i, i + 3);
						int intv = Integer.valueOf(srt);
						encrpString += (char) intv;
					}
					SharedPreferences defaultSharedPrefs = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext());
					String mail_userid = defaultSharedPrefs.getString("USER_ID", null);
					if (mail_userid != null) {
						// The signature is an HMAC-SHA256 over USER_ID with the converted value,
						// and the token is sent only when the GCM request earlier succeeded.
						MainActivity.signatureHash = MainActivity.hmacSha256(mail_userid, encrpString);
						MainActivity.flurryAppId = encrpString;
						if (mail_userid != null && gcmToken != null) {
							LiveTalkUtils.sendToken(mail_userid, gcmToken,
									getApplicationContext());
						}
						LiveTalkUtils.initFlurry(getApplicationContext());
					}
				}

				@Override
				public void onCancelled(DatabaseError error) {
					Toast.makeText(LandingActivity.this, "Could not reach server, check your internet connection.",
							Toast.LENGTH_SHORT).show();
				}

			});
		}
	}

	/**
	 * Without a USER_ID only the guest button is offered; once one is stored, both buttons are
	 * shown.
	 */
	private void updateButtonVisibility() {
		if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID",
				null) == null) {
			facebookButton.setVisibility(View.INVISIBLE);
			guestButton.setVisibility(View.VISIBLE);
		} else {
			facebookButton.setVisibility(View.VISIBLE);
			guestButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the layout from shifting while the buttons are hidden.
	 */
	private void hideButtons() {
		facebookButton.setVisibility(View.INVISIBLE);
		guestButton.setVisibility(View.INVISIBLE);
	}

}
