/*
 * Covers the profile screen's editing and display rules under Robolectric: own-profile dialogs for
 * status, education, basic info, more info and the profile id, and showing another user's
 * profilesinfo node. setUp takes a fresh user id from a static counter for each test and writes
 * USER_ID, XMPP_SERVER and USER_NAME to the default SharedPreferences before the screen is opened.
 * Tests open the screen through open(), drive the latest AlertDialog, and destroy the controller
 * before reading profilesinfo/ar<id>, because edits only reach the database on pause. Some values,
 * such as age and the profile id, are checked in preferences as soon as a dialog accepts them.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import eu.pelnemex.conversations.Host;
import tech.azhar.android.livetalk.R;

import static org.robolectric.Shadows.shadowOf;

/** The profile screen: own profile edited and saved, another user shown, profile id claimed. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileDetailsActivityTest {

    /**
     * The counter is static and grows with every setUp and with the extra id taken in
     * otherProfileShownFromDatabase, so every user is new, for example ar4100, then ar4101.
     */
    private static int nextId = 4100;
    private String userId;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Host.device("ann.ie7@gmail.com");
        Host.resetDatabase();
        Host.idle();
        userId = String.valueOf(nextId++);
        prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // The screen reads the signed-in user from these preferences; USER_NAME "Annie" is also
        // what the own profile starts from.
        prefs.edit().putString("USER_ID", userId).putString("XMPP_SERVER", "livetalk.localhost")
                .putString("USER_NAME", "Annie").apply();
    }

    /** Status, education, basic info (gender required) and more info edited in their dialogs are saved to profilesinfo on pause. */
    @Test
    public void ownProfileEditsSavedOnPause() {
        ActivityController<MyProfileDetailsActivity> c = open(own());
        MyProfileDetailsActivity a = c.get();

        a.findViewById(R.id.profile_status_edit).performClick();
        // Status item 2 is stored as st 2 and shown as "Busy"; education item 3 is stored as ed 3.
        shadowOf(dialog()).clickOnItem(2);
        a.findViewById(R.id.profile_education_edit).performClick();
        shadowOf(dialog()).clickOnItem(3);
        Host.idle();

        a.findViewById(R.id.profile_basicinfo_edit).performClick();
        AlertDialog basic = dialog();
        ((EditText) basic.findViewById(R.id.profile_myname_edittext)).setText("Bella");
        ((EditText) basic.findViewById(R.id.profile_myage_edittext)).setText("30");
        // With no gender chosen, the positive button only shows a toast and leaves the dialog
        // open, so the name and age are not taken yet.
        basic.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Enter valid name and gener", ShadowToast.getTextOfLatestToast());
        assertTrue(basic.isShowing());
        // Choosing Female is stored as gr 2, and the same code shows "Female" on another user's
        // profile.
        basic.findViewById(R.id.radioFemale).performClick();
        basic.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        a.findViewById(R.id.profile_moreinfo_edit).performClick();
        AlertDialog more = dialog();
        ((Spinner) more.findViewById(R.id.spinner_height)).setSelection(5);
        ((Spinner) more.findViewById(R.id.spinner_smoking)).setSelection(2);
        // The spinner indices are saved as they are: height 5 becomes ht 5 and smoking 2 becomes
        // sm 2.
        more.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("Busy", text(a, R.id.profile_status_values));
        assertEquals("Bella", text(a, R.id.profile_basic_info_name_values));

        // The node is read only after pause, stop and destroy, because the queued edits are
        // written on pause.
        c.pause().stop().destroy();
        Host.idle();
        Map<?, ?> node = (Map<?, ?>) Host.read("profilesinfo/ar" + userId);
        assertEquals("Bella", node.get("nm"));
        // Numeric fields come back from the database as Long, so the age is compared as 30L.
        assertEquals(30L, node.get("ag"));
        assertEquals(2L, node.get("gr"));
        assertEquals(2L, node.get("st"));
        assertEquals(3L, node.get("ed"));
        assertEquals(5L, node.get("ht"));
        assertEquals(2L, node.get("sm"));
    }

    /** Another user's profilesinfo node is shown: name, status, more-info labels, likes count. */
    @Test
    public void otherProfileShownFromDatabase() {
        // The other user's id also consumes the counter, so it never matches this test's own
        // userId.
        String other = "ar" + (nextId++);
        Map<String, Object> info = new HashMap<>();
        info.put("nm", "Zoe");
        info.put("st", 3L);
        info.put("ht", 4L);
        info.put("sm", 1L);
        info.put("lk", 7L);
        info.put("gr", 2L);
        info.put("ag", 25L);
        FirebaseDatabase.getInstance().getReference("profilesinfo/" + other).setValue(info);
        Host.idle();

        Intent intent = new Intent(Host.app(), MyProfileDetailsActivity.class);
        intent.putExtra("profileId", other);
        intent.putExtra("profileName", "Z");
        ActivityController<MyProfileDetailsActivity> c = open(intent);
        MyProfileDetailsActivity a = c.get();

        assertEquals("Zoe", text(a, R.id.profile_basic_info_name_values));
        // The stored codes map to labels: gr 2 is "Female", st 3 is "Looking to chat", ht 4 is
        // "170 - 179 cm" and sm 1 is "Never".
        assertEquals("Female", text(a, R.id.profile_basic_info_gender_values));
        assertEquals("25", text(a, R.id.profile_basic_info_age_values));
        assertEquals("Looking to chat", text(a, R.id.profile_status_values));
        assertEquals("170 - 179 cm", text(a, R.id.profile_basic_info_height_values));
        assertEquals("Never", text(a, R.id.profile_basic_info_smoking_values));
        assertEquals("7", text(a, R.id.profile_likes_count));
        c.pause().stop().destroy();
    }

    /** A taken profile id is refused, a free one claimed in profileids, then copied and shared. */
    @Test
    public void profileIdClaimedCopiedShared() {
        // The share link is built from this server address without its "_ah/api/" path, followed
        // by pid/ and the profile id.
        prefs.edit().putString("server_url_ar", "https://calls.example/_ah/api/").apply();
        Map<String, Object> owner = new HashMap<>();
        owner.put("id", "ar999");
        owner.put("name", "Someone");
        // The taken id is stored under its lower-case key, and ids are compared in lower case, so
        // "TakenOne" matches "takenone".
        FirebaseDatabase.getInstance().getReference("profileids/takenone").setValue(owner);
        ActivityController<MyProfileDetailsActivity> c = open(own());
        MyProfileDetailsActivity a = c.get();

        a.findViewById(R.id.profile_myid_values).performClick();
        AlertDialog set = dialog();
        EditText edit = (EditText) set.findViewById(R.id.profile_myprofileid_edittext);
        // The id dialog opens already filled with "annie7", which is asserted before being
        // replaced.
        assertEquals("annie7", edit.getText().toString());
        edit.setText("TakenOne");
        set.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("Entered profile id already assigned to other user.", ShadowToast.getTextOfLatestToast());
        // A refused id leaves p_userid unset and the existing owner of profileids/takenone
        // unchanged.
        assertNull(prefs.getString("p_userid", null));
        assertEquals("ar999", ((Map<?, ?>) Host.read("profileids/takenone")).get("id"));

        edit.setText("Annie77");
        // "Annie77" is lower-cased to "annie77", saved to p_userid, claimed under profileids with
        // owner "ar" + userId, and the dialog closes.
        set.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(set.isShowing());
        assertEquals("annie77", prefs.getString("p_userid", null));
        assertEquals("ar" + userId, ((Map<?, ?>) Host.read("profileids/annie77")).get("id"));
        assertEquals("annie77", text(a, R.id.profile_myid_values));

        // The copy button puts the current id on the clipboard, and the share button starts an
        // ACTION_SEND chooser whose text ends with the link.
        a.findViewById(R.id.profile_myuserip_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("annie77", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        a.findViewById(R.id.profile_myuserid_share).performClick();
        Intent chooser = Host.nextStarted(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT),
                send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://calls.example/pid/annie77"));
        c.pause().stop().destroy();
    }

    /** Rules: age 16 refused (17 taken) in basic info; an id of 5 chars refused (6 claimed) in the id dialog. */
    @Test
    public void ageAndIdLengthChecks() {
        // Age 40 and gender 1 are seeded, so the dialog already has a gender and only the age
        // check decides the result.
        prefs.edit().putLong("p_age", 40).putLong("p_gender", 1).apply();
        ActivityController<MyProfileDetailsActivity> c = open(own());
        MyProfileDetailsActivity a = c.get();

        a.findViewById(R.id.profile_basicinfo_edit).performClick();
        AlertDialog basic = dialog();
        EditText age = (EditText) basic.findViewById(R.id.profile_myage_edittext);
        age.setText("16");
        basic.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Age 16 is refused and p_age stays 40; 17 is accepted and written to p_age at once,
        // before any pause.
        assertEquals("Your must not be under 16.", ShadowToast.getTextOfLatestToast());
        assertEquals(40, prefs.getLong("p_age", 0));
        assertTrue(basic.isShowing());
        age.setText("17");
        basic.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(17, prefs.getLong("p_age", 0));
        assertFalse(basic.isShowing());

        a.findViewById(R.id.profile_myid_values).performClick();
        AlertDialog set = dialog();
        EditText edit = (EditText) set.findViewById(R.id.profile_myprofileid_edittext);
        edit.setText("abcde");
        set.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Five characters are refused and nothing is claimed or saved; six characters, "abcdef",
        // are accepted into p_userid.
        assertEquals("Id minimum length should be 5 char", ShadowToast.getTextOfLatestToast());
        assertNull(Host.read("profileids/abcde"));
        assertNull(prefs.getString("p_userid", null));
        edit.setText("abcdef");
        set.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals("abcdef", prefs.getString("p_userid", null));
        c.pause().stop().destroy();
    }

    /**
     * Rules: a fetched own profile restores every more-info field, smoking "sm" included;
     * the more-info dialog then starts at the stored values and queues only the spinners changed.
     */
    @Test
    public void moreInfoRestoredAndOnlyChangesSaved() {
        Map<String, Object> info = new HashMap<>();
        info.put("sm", 3L);
        info.put("ht", 2L);
        // Seeded sm 3 and ht 2 are copied into p_smoking and p_height when the own profile opens,
        // and sm 3 is shown as "Often".
        FirebaseDatabase.getInstance().getReference("profilesinfo/ar" + userId).setValue(info);
        ActivityController<MyProfileDetailsActivity> c = open(own());
        assertEquals(3, prefs.getLong("p_smoking", 0));
        assertEquals(2, prefs.getLong("p_height", 0));
        assertEquals("Often", text(c.get(), R.id.profile_basic_info_smoking_values));
        c.pause().stop().destroy();
        Host.idle();

        // With the node removed, the preferences still hold 3 and 2, so the more-info dialog
        // starts at those values.
        FirebaseDatabase.getInstance().getReference("profilesinfo/ar" + userId).removeValue();
        c = open(own());
        MyProfileDetailsActivity a = c.get();
        a.findViewById(R.id.profile_moreinfo_edit).performClick();
        AlertDialog more = dialog();
        ((Spinner) more.findViewById(R.id.spinner_kids)).setSelection(1);
        // Only the kids spinner was changed, to index 1, so the saved node holds kd 1 and has no
        // sm, ht or in keys.
        more.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        c.pause().stop().destroy();
        Host.idle();
        Map<?, ?> node = (Map<?, ?>) Host.read("profilesinfo/ar" + userId);
        assertEquals(1L, node.get("kd"));
        assertFalse(node.containsKey("sm"));
        assertFalse(node.containsKey("ht"));
        assertFalse(node.containsKey("in"));
    }

    private Intent own() {
        Intent intent = new Intent(Host.app(), MyProfileDetailsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("ownProfile", true);
        return intent;
    }

    private static ActivityController<MyProfileDetailsActivity> open(Intent intent) {
        ActivityController<MyProfileDetailsActivity> c =
                Robolectric.buildActivity(MyProfileDetailsActivity.class, intent).setup();
        // The controller is idled twice before it is returned, so the database reads started
        // during setup have finished before the test makes its assertions.
        Host.idle();
        Host.idle();
        return c;
    }

    private static AlertDialog dialog() {
        // Each edit opens a new dialog, so the latest AlertDialog is the one the last click
        // opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(MyProfileDetailsActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

}
