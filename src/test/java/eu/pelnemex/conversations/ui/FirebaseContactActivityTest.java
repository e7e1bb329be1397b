/*
 * Robolectric tests of FirebaseContactActivity's people lists. Each test pushes FirebaseUser rows
 * under a list path (newf, trendingf, nearbyf/country/<code>, profileliked/<id>), opens the
 * activity with a searchType extra, then reads the adapter's display names and the action bar
 * title. setUp resets the shared database and builds a device whose bound service lets block reach
 * a roster; signIn writes the preferences the screen reads. Friend requests are checked through
 * FriendRequestManager statuses, and one test delivers a second Phone's received events to the
 * app's receiver on that phone.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.Phone;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.ContactEntry;
import eu.pelnemex.conversations.friends.FriendRequestManager;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.DeviceUtils;
import eu.pelnemex.conversations.ui.threebytes.FirebaseUser;
import eu.pelnemex.conversations.ui.threebytes.LandingActivity;
import eu.pelnemex.conversations.xmpp.jid.Jid;
import tech.azhar.android.livetalk.R;

@RunWith(RobolectricTestRunner.class)
public class FirebaseContactActivityTest {

    private static final String SERVER = "livetalk.localhost";
    /**
     * Every activity a test opens, so tearDown can end each one's lifecycle after the test.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Device service from Host.device; block uses its first account's roster.
     */
    private XmppConnectionService service;

    @Before
    public void setUp() {
        // Rows pushed by an earlier test would otherwise still be in the database and appear in
        // this test's lists.
        Host.resetDatabase();
        service = Host.device("user@gmail.com");
    }

    @After
    public void tearDown() {
        // pause, stop, destroy follows the lifecycle order backwards from the resumed state that
        // setup reached.
        for (ActivityController<?> c : controllers) c.pause().stop().destroy();
    }

    /** The main screen's People item opens the new list: each written person once, newest first, live. */
    @Test
    public void newListShowsEachPersonOnceNewestFirst() {
        signIn("101", "Ann");
        put("newf", "ar201", "Bob", "US");
        put("newf", "ar202", "Cid", "DE");
        // Bob is pushed a second time after Cid; the expected Dan, Cid, Bob keeps him once, at the
        // place of his first push.
        put("newf", "ar201", "Bob", "US");
        put("newf", "ar203", "Dan", "FR");
        ActivityController<StartConversationActivity> main = Robolectric.buildActivity(StartConversationActivity.class).setup();
        controllers.add(main);
        // Lets the main screen finish its queued work before its menu item is clicked.
        Host.idle();
        shadowOf(main.get()).clickMenuItem(R.id.action_people);
        // The People item starts the list activity; nextStarted finds that intent and open builds
        // it.
        FirebaseContactActivity fca = open(Host.nextStarted(main.get()));
        assertEquals(Arrays.asList("Dan", "Cid", "Bob"), shown(fca));
        assertEquals("New people", title(fca));
        // Pushed after the screen opened: the list must update without reopening.
        put("newf", "ar204", "Eve", "IT");
        Host.idle();
        assertEquals(Arrays.asList("Eve", "Dan", "Cid", "Bob"), shown(fca));
    }

    /** Trending list, and the FAB menu (fab2/fab4/fab3) switching query and title. */
    @Test
    public void fabMenuSwitchesListAndTitle() {
        signIn("102", "Ann");
        // Sets the country that fab4's nearby list reads, i.e. nearbyf/country/DE.
        prefs().edit().putString("COUNTRY_CODE", "DE").apply();
        put("trendingf", "ar211", "Tia", "US");
        put("newf", "ar212", "Ned", "US");
        put("nearbyf/country/DE", "ar213", "Kai", "Berlin");
        FirebaseContactActivity fca = open(people("trending"));
        assertEquals(Arrays.asList("Tia"), shown(fca));
        assertEquals("Trending", title(fca));
        // fab2 switches to the new list, fab4 to nearby and fab3 back to trending, each with its
        // own title.
        fca.findViewById(R.id.fab2).performClick();
        Host.idle();
        assertEquals(Arrays.asList("Ned"), shown(fca));
        assertEquals("New people", title(fca));
        fca.findViewById(R.id.fab4).performClick();
        Host.idle();
        assertEquals(Arrays.asList("Kai"), shown(fca));
        assertEquals("Nearby - DE", title(fca));
        fca.findViewById(R.id.fab3).performClick();
        Host.idle();
        assertEquals(Arrays.asList("Tia"), shown(fca));
        assertEquals("Trending", title(fca));
    }

    /** Nearby reads nearbyf/country/&lt;COUNTRY_CODE&gt; (country = the code); the country dialog switches it. */
    @Test
    public void nearbyFollowsCountryPreferenceAndDialog() {
        signIn("103", "Ann");
        prefs().edit().putString("COUNTRY_CODE", "FR").apply();
        // Only the FR row should show; the DE row proves the path follows the preference.
        put("nearbyf/country/FR", "ar221", "Luc", "Paris");
        put("nearbyf/country/DE", "ar222", "Uwe", "Hamburg");
        FirebaseContactActivity fca = open(people("nearby"));
        assertEquals(Arrays.asList("Luc"), shown(fca));
        // The country comes from the path's code, not from the row's ge, which here holds Paris.
        assertEquals("FR", ((Contact) fca.getItems().get(0)).getCountry());
        assertEquals("Nearby - FR", title(fca));
        shadowOf(fca).clickMenuItem(R.id.action_locations);
        // The dialog's items follow the country_code array, so the index of DE is the item to
        // click.
        int de = Arrays.asList(fca.getResources().getStringArray(R.array.country_code)).indexOf("DE");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(de);
        Host.idle();
        assertEquals(Arrays.asList("Uwe"), shown(fca));
        assertEquals("Nearby - DE", title(fca));
    }

    /** Liked-by list opened as the profile screen does: "Likes - &lt;name&gt;", every liker (blocked and own too); none -> message. */
    @Test
    public void likedByListsEveryLiker() throws Exception {
        signIn("104", "Ann");
        // Bea is blocked yet still listed: the liked-by list keeps blocked likers, and the own
        // ar104 too.
        block("ar231");
        put("profileliked/104", "ar104", "Ann", "US");
        put("profileliked/104", "ar231", "Bea", "US");
        put("profileliked/104", "ar232", "Cal", "US");
        FirebaseContactActivity fca = open(likedBy("104", "Ann"));
        assertEquals(Arrays.asList("Cal", "Bea", "Ann"), shown(fca));
        assertEquals("Likes - Ann", title(fca));
        // Id 105 has no likes, so the empty view shows its message.
        FirebaseContactActivity none = open(likedBy("105", "Zoe"));
        assertEquals(0, shown(none).size());
        assertEquals("Not enough data to display.", ((TextView) none.findViewById(android.R.id.empty)).getText().toString());
    }

    /** Tapping a person asks to confirm; Yes records request "0", the person leaves the list and
     *  Mia's phone records the request as received ("1") from Ann. */
    @Test
    public void tapSendsFriendRequest() {
        // Ann is on the app's own phone; her id forms the jid Mia should receive.
        String ann = Phone.register("Ann", false).id();
        // A USER_NAME is needed to send; the guest test shows a missing one is refused.
        prefs().edit().putString("USER_NAME", "Ann").apply();
        // Mia's phone has its own settings prefix, so her requests are stored apart from Ann's.
        Phone mia = Phone.register("Mia", true);
        put("newf", "ar" + mia.id(), "Mia", "US");
        put("newf", "ar242", "Max", "US");
        FirebaseContactActivity fca = open(people("new"));
        // Newest first the list is Max, Mia, so position 1 is Mia.
        fca.getListView().performItemClick(null, 1, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Friend request", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(FriendRequestManager.getInstance(fca).hasStatus("ar" + mia.id(), "0"));
        // Max was not tapped, so no request is recorded for him.
        assertFalse(FriendRequestManager.getInstance(fca).hasStatus("ar242", "0"));
        assertEquals(Arrays.asList("Max"), shown(fca));
        assertEquals("Friend request sent.", ShadowToast.getTextOfLatestToast());
        // Hands Mia's queued broadcasts to the event receiver with her prefixed context, which
        // records the request as received (status 1).
        mia.deliver();
        FriendRequestManager.Request received = FriendRequestManager.getInstance(mia.getApplicationContext()).getRequests("1").get(0);
        assertEquals("Ann", received.name);
        assertEquals("ar" + ann + "@" + SERVER, received.jid);
    }

    /** Multi-select (as LandingActivity opens the list) and Invite: status "0" for each pick, the picks leave the list, the selection ends. */
    @Test
    public void multiSelectInvitesEachPick() {
        signIn("107", "Ann");
        put("newf", "ar251", "Ida", "US");
        put("newf", "ar252", "Jon", "US");
        put("newf", "ar253", "Kim", "US");
        // The multiple extra makes the list use a selection action mode.
        FirebaseContactActivity fca = open(people("new").putExtra("multiple", true));
        // Newest first the list is Kim, Jon, Ida; positions 0 and 2 pick Kim (ar253) and Ida
        // (ar251), leaving Jon.
        assertTrue(submit(fca, 0, 2));
        Host.idle();
        FriendRequestManager requests = FriendRequestManager.getInstance(fca);
        assertTrue(requests.hasStatus("ar251", "0") && requests.hasStatus("ar253", "0"));
        assertFalse(requests.hasStatus("ar252", "0"));
        assertEquals(Arrays.asList("Jon"), shown(fca));
        assertEquals("Friend requests sent.", ShadowToast.getTextOfLatestToast());
        // A checked count of 0 means the action mode ended after Invite.
        assertEquals(0, fca.getListView().getCheckedItemCount());
    }

    /**
     * Login gate: the guest's temp "abc.com" account (tap) and a missing USER_NAME (Invite) ask to
     * log in and send nothing; Login opens LandingActivity with fourceFBLogin=false.
     */
    @Test
    public void guestIsSentToLogin() {
        // No signIn here, so USER_ID and XMPP_SERVER are not written; only the guest name is.
        prefs().edit().putString("USER_NAME", "Guest").apply();
        put("newf", "ar261", "Noa", "US");
        FirebaseContactActivity guest = open(people("new"));
        assertEquals(Arrays.asList("Noa"), shown(guest));
        guest.getListView().performItemClick(null, 0, 0);
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Login", shadowOf(login).getTitle().toString());
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent next = Host.nextStarted(guest);
        assertEquals(LandingActivity.class.getName(), next.getComponent().getClassName());
        // The default passed is true, so false proves the screen put the extra explicitly.
        assertFalse(next.getBooleanExtra("fourceFBLogin", true));
        assertTrue(guest.isFinishing());

        prefs().edit().remove("USER_NAME").apply();
        // A null name leaves USER_NAME absent after the removal above.
        signIn("108", null);
        FirebaseContactActivity nameless = open(people("new").putExtra("multiple", true));
        // submit returns false here since Invite is refused and nothing is sent.
        assertFalse(submit(nameless, 0));
        assertEquals("Login", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(Arrays.asList("Noa"), shown(nameless));
        // Neither part of the test may leave an outgoing request with status 0.
        assertTrue(FriendRequestManager.getInstance(guest).getRequests("0").isEmpty());
    }

    /** Rule: COUNTRY_CODE "ZZ" (the default) falls back to the locale's country; an empty country shows a message, later rows still arrive. */
    @Test
    public void nearbyUnsetCountryUsesLocale() {
        signIn("109", "Ann");
        prefs().edit().putString("COUNTRY_CODE", "ZZ").apply();
        FirebaseContactActivity fca = open(people("nearby"));
        assertEquals("Users not found for selected country.", ((TextView) fca.findViewById(android.R.id.empty)).getText().toString());
        // US is the locale's country under this test runner, used in place of ZZ.
        assertEquals("Nearby - US", title(fca));
        // A row arriving later still reaches the list opened on the empty country.
        put("nearbyf/country/US", "ar271", "Sam", "NYC");
        Host.idle();
        assertEquals(Arrays.asList("Sam"), shown(fca));
    }

    /** Rules: the new list skips blocked contacts (sendBlockRequest), the own account and an id that forms no address; lastSeen comes from the push key, country from ge. */
    @Test
    public void rowsSkipBlockedAndOwnAndTakeKeyTime() throws Exception {
        signIn("110", "Ann");
        block("ar281");
        long seen = 1700000000000L;
        // The own id ar110, the blocked ar281 and the empty id below must all be skipped, leaving
        // Cal.
        put("newf", "ar110", "Ann", "US");
        put("newf", "ar281", "Bea", "US");
        put("newf", "", "Dee", "US");
        FirebaseUser cal = new FirebaseUser();
        cal.id = "ar282";
        cal.name = "Cal";
        cal.ge = "PL";
        // Written under a hand-made key instead of push so its time part is known; lastSeen must
        // decode back to seen.
        FirebaseDatabase.getInstance().getReference("newf").child(keyAt(seen)).setValue(cal);
        FirebaseContactActivity fca = open(people("new"));
        assertEquals(Arrays.asList("Cal"), shown(fca));
        Contact shownCal = (Contact) fca.getItems().get(0);
        assertEquals(seen, shownCal.lastSeen.time);
        assertEquals("PL", shownCal.getCountry());
    }

    /**
     * Writes the ids the screen reads; a null name leaves any existing USER_NAME untouched.
     */
    private void signIn(String userId, String name) {
        SharedPreferences.Editor editor = prefs().edit().putString("USER_ID", userId).putString("XMPP_SERVER", SERVER);
        if (name != null) editor.putString("USER_NAME", name);
        editor.apply();
    }

    /**
     * Looks up the contact id@SERVER in the first account's roster and blocks it through the
     * service.
     */
    private void block(String id) throws Exception {
        Account own = service.getAccounts().get(0);
        service.sendBlockRequest(own.getRoster().getContact(Jid.fromString(id + "@" + SERVER)));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    /**
     * push creates a key that sorts after the earlier ones, which gives the newest-first order;
     * fbId is derived from the id.
     */
    private static void put(String path, String id, String name, String ge) {
        FirebaseUser user = new FirebaseUser();
        user.id = id;
        user.name = name;
        user.fbId = "fb" + id;
        user.ge = ge;
        DatabaseReference row = FirebaseDatabase.getInstance().getReference(path).push();
        row.setValue(user);
    }

    /** A push key whose first 8 characters hold the given milliseconds. */
    private static String keyAt(long millis) {
        // 64 characters, so each one is a 6-bit digit; the 8 digits cover 48 bits, more than the
        // millis used here.
        String chars = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
        StringBuilder key = new StringBuilder("abcdefghijkl");
        // Each pass takes the lowest digit and inserts it in front, so the key begins with the
        // most significant digit; e.g. 65 gives six '-' then 00, then the 12-character tail.
        for (int i = 0; i < 8; i++, millis /= 64) key.insert(0, chars.charAt((int) (millis % 64)));
        return key.toString();
    }

    private static Intent people(String searchType) {
        return new Intent(Host.app(), FirebaseContactActivity.class).putExtra("searchType", searchType);
    }

    /**
     * Built as the profile screen's intent; profileName supplies the "Likes - <name>" title.
     */
    private static Intent likedBy(String id, String name) {
        return DeviceUtils.createContactSearchIntent(Host.app()).putExtra("multiple", true)
                .putExtra("searchType", "profileliked/" + id).putExtra("profileName", name);
    }

    private FirebaseContactActivity open(Intent intent) {
        // setup runs the activity up to resumed; idle then delivers the database data to its
        // lists.
        ActivityController<FirebaseContactActivity> c = Robolectric.buildActivity(FirebaseContactActivity.class, intent).setup();
        controllers.add(c);
        Host.idle();
        return c.get();
    }

    /** Checks the rows in the list's action mode and presses its Invite item. */
    private static boolean submit(FirebaseContactActivity fca, int... positions) {
        ListView list = fca.getListView();
        for (int p : positions) list.setItemChecked(p, true);
        // Checking rows in the list's choice mode starts an action mode held in a private ListView
        // field; its Invite item is pressed directly.
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        // The return is whether the item was handled; the guest test expects false.
        return mode.getMenu().performIdentifierAction(R.id.selection_submit, 0);
    }

    private static List<String> shown(FirebaseContactActivity fca) {
        ListAdapter adapter = fca.getListView().getAdapter();
        List<String> names = new ArrayList<>();
        // Names in adapter order, which is the order on screen.
        for (int i = 0; i < adapter.getCount(); i++) names.add(((ContactEntry) adapter.getItem(i)).getDisplayName());
        return names;
    }

    private static String title(FirebaseContactActivity fca) {
        // String.valueOf turns a missing title into the text null rather than throwing.
        return String.valueOf(fca.getActionBar().getTitle());
    }
}
