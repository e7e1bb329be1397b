/*
 * Robolectric tests cover the ways into the landing screen: guest sign-up, a returning registered
 * user, a registered user with no name, importing friends from a callhistory.db file, and a
 * guest's profile invite carried through sign-up. State passes between steps through default
 * SharedPreferences, CallService's user registry and FriendRequestManager, so setUp resets the
 * database for each test. Dialogs are found by title among the shown dialogs and driven through
 * their buttons. Each click is followed by Host.idle so posted work runs. nameRules calls
 * validateName and its two helper checks directly.
 */
package eu.pelnemex.conversations.ui.threebytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.google.android.gms.iid.InstanceID;
import com.google.firebase.auth.FirebaseAuth;
import com.quaviro.livetalk.LiveTalkUtils;
import com.quaviro.livetalk.MainActivity;
import com.server.api.client.ApiClient;
import com.threebytes.callapi.CallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.Phone;
import eu.pelnemex.conversations.friends.FriendRequestManager;
import eu.pelnemex.conversations.ui.InviteContactActivity;
import eu.pelnemex.conversations.ui.MyProfileDetailsActivity;
import eu.pelnemex.conversations.ui.StartConversationActivity;
import tech.azhar.android.livetalk.R;

@RunWith(RobolectricTestRunner.class)
public class LandingActivityTest {

    @Before
    public void setUp() {
        // Device account first, then an empty database, then idle so setup work finishes before
        // the test body.
        Host.device("user@gmail.com");
        Host.resetDatabase();
        Host.idle();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    /**
     * Searches every dialog shown so far but skips closed ones, so a dismissed dialog with the
     * same title is never returned. A null title reads as "null" through String.valueOf; the
     * method throws if no dialog matches.
     */
    private static AlertDialog dialogTitled(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) return (AlertDialog) d;
        }
        throw new AssertionError("no dialog " + title);
    }

    /**
     * Idling lets the work the button queues finish before the caller asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idle();
    }


    /** Fills the Basic Info dialog and presses Done. */
    private static void fillBasicInfo(AlertDialog dialog, String name, int genderId) {
        ((EditText) dialog.findViewById(R.id.profile_myname_edittext)).setText(name);
        ((RadioButton) dialog.findViewById(genderId)).setChecked(true);
        // Done runs validation; on a refused name or missing gender the dialog stays open.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Guest sign-up and the new user's country: a guest from the launcher accepts the agreement, fills Basic
     * Info, is registered through CallService and lands on the main screen; then the push token is got,
     * Firebase signs in anonymously, the server's "flurry_app_id" key signs USER_ID as the match server
     * checks it, and the token is sent.
     */
    @Test
    public void guestSignUpRegistersSignsInAndSendsToken() throws Exception {
        // FirebaseAuth's static currentUser is cleared by reflection, so a signed-in user later
        // can only come from this sign-up. flurryAppId and signatureHash are cleared for the same
        // reason.
        Field current = FirebaseAuth.class.getDeclaredField("currentUser");
        current.setAccessible(true);
        current.set(null, null);
        MainActivity.flurryAppId = null;
        MainActivity.signatureHash = null;

        // setup runs create, start and resume, so the landing buttons are live.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // The guest button shows a dialog fragment; pressing its positive button leads to Basic
        // Info.
        landing.findViewById(R.id.continue_guest_button).performClick();
        Host.idle();
        click((AlertDialog) landing.dialogFragment.getDialog(), DialogInterface.BUTTON_POSITIVE);
        fillBasicInfo(dialogTitled("Basic Info"), "Maria Lopez", R.id.radioFemale);

        String userId = prefs().getString("USER_ID", null);
        assertEquals("user", prefs().getString("userId", null));
        assertEquals("livetalk.localhost", prefs().getString("XMPP_SERVER", null));
        // The registered CallService user must carry the name and gender from Basic Info, with
        // gender as text.
        CallService.User user = CallService.findUser(userId);
        assertEquals("Maria Lopez", user.name);
        assertEquals("female", user.gender);
        // The country code is set during sign-up, and PREFIX_DETAILS must begin with it followed
        // by ":+"; for a code US that would be "US:+".
        String country = prefs().getString("COUNTRY_CODE", null);
        assertNotNull(country);
        assertTrue(prefs().getString("PREFIX_DETAILS", "").startsWith(country + ":+"));
        assertEquals(StartConversationActivity.class.getName(),
                Host.nextStarted(landing).getComponent().getClassName());
        // The landing screen closes once the main screen has started.
        assertTrue(landing.isFinishing());

        // The rest runs in the background; await polls until push registration is recorded.
        Host.await(() -> LiveTalkUtils.isGcmRegistered(Host.app()));
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // signatureHash must be the HMAC-SHA256 of USER_ID under ApiClient.KEY, computed by the
        // same helper.
        assertEquals(MainActivity.hmacSha256(userId, ApiClient.KEY), MainActivity.signatureHash);
        // The saved GCM_TOKEN must equal the token InstanceID returns for that sender id and the
        // GCM scope.
        assertEquals(InstanceID.getInstance(Host.app()).getToken("YOUR_GCM_SENDER_ID", "GCM", null),
                prefs().getString("GCM_TOKEN", null));
    }

    /** A registered user with name and gender goes straight to the main screen, opened once. */
    @Test
    public void registeredUserOpensMainScreen() {
        // A complete profile: id, server, name and gender are all present.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("USER_ID", "7").putString("XMPP_SERVER", "livetalk.localhost")
                .putString("USER_NAME", "Ann").putString("USER_GENDER", "female").apply();
        // Finished in onCreate, so Android runs none of its later lifecycle steps.
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).create().get();
        // Exactly one start: the main screen comes first and the queue is then empty.
        Intent next = Host.nextStarted(landing);
        assertEquals(StartConversationActivity.class.getName(), next.getComponent().getClassName());
        assertNull(Host.nextStarted(landing));
        StartConversationActivity main = Host.launch(next);
        // The main screen must open with a non-empty title.
        assertTrue(main.getTitle().length() > 0);
    }

    /**
     * Basic Info rules: a registered user without a name gets the Basic Info dialog on the open
     * landing screen; no gender or a refused name keeps it open (the gender is saved already); a valid
     * one updates the profile on the server.
     */
    @Test
    public void registeredUserWithoutNameFillsBasicInfo() {
        // Registration runs from a plain Activity, so a user exists while no name is stored. The
        // nanoTime suffix gives each run a distinct first argument.
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        CallService.getDefaultInstance().registerForChat("chat" + System.nanoTime(), null, null, null, "s", "d",
                other, null);
        Host.idle();
        String userId = prefs().getString("USER_ID", null);
        LandingActivity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // No start and no finish: the landing screen stays open to show the dialog.
        assertNull(Host.nextStarted(landing));
        assertFalse(landing.isFinishing());
        AlertDialog basicInfo = dialogTitled("Basic Info");
        // The name field is prefilled with "user", the local part of the device address, and the
        // age row is hidden.
        assertEquals("user", ((EditText) basicInfo.findViewById(R.id.profile_myname_edittext)).getText().toString());
        assertEquals(View.GONE, basicInfo.findViewById(R.id.agelayout).getVisibility());
        // Done with no gender picked: a "Select gender" toast, and the dialog stays open.
        click(basicInfo, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Select gender", ShadowToast.getTextOfLatestToast());
        assertTrue(basicInfo.isShowing());

        // A gender is picked but "asdf" is refused. The gender is saved before the name check, so
        // USER_GENDER is already male while USER_NAME stays null.
        fillBasicInfo(basicInfo, "asdf", R.id.radioMale);
        assertEquals("Enter valid name", ShadowToast.getTextOfLatestToast());
        assertTrue(basicInfo.isShowing());
        assertEquals("male", prefs().getString("USER_GENDER", null));
        assertNull(prefs().getString("USER_NAME", null));

        fillBasicInfo(basicInfo, "Nadia Stone", R.id.radioFemale);
        assertFalse(basicInfo.isShowing());
        assertEquals("Nadia Stone", prefs().getString("USER_NAME", null));
        // Gender is also kept as a long under p_gender, where female is stored as 2.
        assertEquals(2L, prefs().getLong("p_gender", 0));
        assertEquals("Nadia Stone", CallService.findUser(userId).name);
        assertEquals("female", CallService.findUser(userId).gender);
        // Only after a valid name does the landing screen start the main screen.
        assertEquals(StartConversationActivity.class.getName(),
                Host.nextStarted(landing).getComponent().getClassName());
    }

    /** A device flagged isRegisteredWithUs imports flagged callhistory.db rows as friends and drops the db. */
    @Test
    public void oldFriendsImportedFromCallHistory() {
        // Creates callhistory.db through its helper and fills contactlist with two rows flagged 1
        // and one flagged 0.
        CallHistoryDbHelper helper = new CallHistoryDbHelper(Host.app());
        SQLiteDatabase db = helper.getWritableDatabase();
        String insert = "INSERT INTO contactlist (friendname, friendnumber, flag) VALUES (?, ?, ?)";
        db.execSQL(insert, new Object[] { "Omar", "+1 (555) 123-4567", 1 });
        db.execSQL(insert, new Object[] { "Lina", "555-0101", 1 });
        db.execSQL(insert, new Object[] { "Zed", "+44 20 7946 0958", 0 });
        helper.close();
        // isRegisteredWithUs makes LandingActivity import the old rows when it starts.
        prefs().edit().putBoolean("isRegisteredWithUs", true).apply();

        Robolectric.buildActivity(LandingActivity.class).setup();
        List<String> friends = new ArrayList<>();
        // Imported friends are read back as requests filed under status "3", rendered as name=jid.
        for (FriendRequestManager.Request r : FriendRequestManager.getInstance(Host.app()).getRequests("3")) {
            friends.add(r.name + "=" + r.jid);
        }
        Collections.sort(friends);
        // Numbers keep only digits and lose the +1: "+1 (555) 123-4567" becomes 5551234567 and
        // "555-0101" becomes 5550101. The flag-0 row is skipped; sorting makes the order fixed.
        assertEquals("[Lina=5550101, Omar=5551234567]", friends.toString());
        assertTrue(FriendRequestManager.getInstance(Host.app()).isFriend("5551234567"));
        // The database file is deleted once its rows are imported.
        assertFalse(Host.app().getDatabasePath("callhistory.db").exists());
    }

    /**
     * A guest's invite on a profile stores the referrer, sends nothing and asks to log
     * in, which opens the landing screen; its invite button
     * opens InviteContactActivity; once the guest has signed up, the referrer gets the request.
     */
    @Test
    public void guestInviteFromProfileReachesReferrerAfterSignUp() {
        Phone kemal = Phone.register("Kemal", true);
        // Profile ids are ar followed by the phone's id.
        String kemalId = "ar" + kemal.id();
        Intent profile = new Intent(Host.app(), MyProfileDetailsActivity.class).putExtra("profileId", kemalId)
                .putExtra("profileName", "Kemal").putExtra("profileCountry", "TR");
        MyProfileDetailsActivity details = Host.launch(profile);
        // A guest's invite stores the profile id as referrer, files no status "0" request and
        // shows the Login dialog.
        details.findViewById(R.id.profile_invite).performClick();
        Host.idle();
        assertEquals(kemalId, prefs().getString("referrer", null));
        assertFalse(FriendRequestManager.getInstance(Host.app()).hasStatus(kemalId, "0"));
        AlertDialog login = dialogTitled("Login");
        assertEquals("First login and create your profile to continue", shadowOf(login).getMessage().toString());
        // The Login dialog's positive button must start LandingActivity from the profile screen.
        click(login, DialogInterface.BUTTON_POSITIVE);

        Intent next = Host.nextStarted(details);
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        LandingActivity landing = Host.launch(next);
        // The invite button must be visible on the landing screen opened this way.
        View invite = landing.findViewById(R.id.invite_notifcation_button);
        assertEquals(View.VISIBLE, invite.getVisibility());
        invite.performClick();
        Host.idle();
        // Accepting the dialog fragment must start InviteContactActivity with the stored referrer
        // as an extra.
        click((AlertDialog) landing.dialogFragment.getDialog(), DialogInterface.BUTTON_POSITIVE);
        next = Host.nextStarted(landing);
        assertEquals(InviteContactActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(kemalId, next.getStringExtra("referrer"));

        // No dialog fragment click this time: the test expects Basic Info straight after the guest
        // button, since the fragment was accepted on the invite path.
        landing.findViewById(R.id.continue_guest_button).performClick();
        Host.idle();
        fillBasicInfo(dialogTitled("Basic Info"), "Maria Lopez", R.id.radioFemale);
        // The main screen is launched before the referrer's queued messages are delivered.
        Host.launch(Host.nextStarted(landing));
        kemal.deliver();
        // The referrer sees a status "1" request naming the new user, whose jid is ar plus USER_ID
        // on livetalk.localhost. On this side a status "0" request is filed and the referrer key
        // is removed.
        List<FriendRequestManager.Request> received = FriendRequestManager.getInstance(kemal.getApplicationContext()).getRequests("1");
        assertEquals("Maria Lopez", received.get(0).name);
        assertEquals("ar" + prefs().getString("USER_ID", null) + "@livetalk.localhost", received.get(0).jid);
        assertTrue(FriendRequestManager.getInstance(Host.app()).hasStatus(kemalId, "0"));
        assertNull(prefs().getString("referrer", null));
    }

    /** Rule: validateName with hasSequentialChars / hasRepeatedChars, accepted and refused names. */
    @Test
    public void nameRules() {
        // Each of these names passes, so validateName returns null for it.
        for (String ok : new String[] { "Maria Lopez", "J. Smith", "mnoq", "Saaam", "Anna" }) {
            assertNull(ok, LandingActivity.validateName(ok));
        }
        // Pairs of input and expected message. For example, "Jo3y" has the 4 characters that "Bob"
        // lacks but is refused for its digit; "Saaam" passes and "Saaaam" fails on four equal
        // letters.
        String[][] refused = {
                { null, "Enter valid name" }, { "", "Enter valid name" }, { "my name", "Enter valid name" },
                { "xabcdx", "Enter valid name" }, { "Sexy Sam", "Name must not contains vulgar word" },
                { "12345", "Name must be contains char only" }, { "Bob", "Name length should be 4 char" },
                { "ABCD", "4 or more consecutive sequential characters not allowed in name" },
                { "Saaaam", "4 or more consecutive equal characters not allowed in name" },
                { "Jo3y", "Name must be contains char only" } };
        for (String[] r : refused) {
            // The input is also the assert message, so a failure shows which name broke.
            assertEquals(r[0], r[1], LandingActivity.validateName(r[0]));
        }
        // Sequential means 4 letters rising by one: "xmnop" holds "mnop", while "mnoq" breaks at
        // q.
        assertTrue(LandingActivity.hasSequentialChars("xmnop"));
        assertFalse(LandingActivity.hasSequentialChars("mnoq"));
        // Repeated means 4 equal letters in a row: "baaaa" has four, "aaab" only three.
        assertTrue(LandingActivity.hasRepeatedChars("baaaa"));
        assertFalse(LandingActivity.hasRepeatedChars("aaab"));
    }
}
