/*
 * Robolectric tests drive the settings screen and the conversation block menu through their real
 * UI, pressing list rows and AlertDialog buttons and calling Host.idle after each step so posted
 * work finishes first. The settings tests link the main screen to SettingsActivity by keeping, in
 * settingsIntent, the intent the main screen started for a result. They then hand a result code
 * back to the main screen by hand and check whether it closes. The block tests open
 * ConversationActivity for a user or a bare domain address and read the blocked state from both
 * the roster contact and the service's blockList.
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.threebytes.callapi.CallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.Phone;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.IncomingCallActivity;
import eu.pelnemex.conversations.ui.threebytes.LandingActivity;
import eu.pelnemex.conversations.xmpp.jid.Jid;
import tech.azhar.android.livetalk.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsAndBlockTest {

    /**
     * Set in setUp from Host.device; the block tests read the account roster and blockList through
     * it.
     */
    private XmppConnectionService service;
    /** The intent the main screen started settings with (for its result). */
    private Intent settingsIntent;

    @Before
    public void setUp() {
        // The returned service is the one whose roster and blockList the block tests check, so it
        // is kept in a field.
        service = Host.device("user@gmail.com");
        // USER_ID and XMPP_SERVER are stored before any activity starts, so the screens open as a
        // registered user. apply updates the in-memory preferences at once even though the disk
        // write is asynchronous.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("USER_ID", "7").putString("XMPP_SERVER", "livetalk.localhost").apply();
    }

    /**
     * Main screen menu -> settings; own profile entry; quit -> confirm -> flag, result 500, main
     * screen closes; another user's call then opens no screen until the app is opened again.
     */
    @Test
    public void settingsOpenProfileAndQuit() {
        Phone me = Phone.register("Me", false);
        Phone bob = Phone.register("Bob", true);
        StartConversationActivity main = Host.launch(new Intent(Host.app(), StartConversationActivity.class));
        // openSettings also stores settingsIntent, which the quit step later uses as the request
        // the result answers.
        SettingsActivity settings = openSettings(main);

        // The profile row must start MyProfileDetailsActivity with ownProfile set; the default
        // false in the read makes a missing extra fail the test.
        clickPreference(settings, "myprofile_details");
        Intent profile = Host.nextStarted(settings);
        assertEquals(MyProfileDetailsActivity.class.getName(), profile.getComponent().getClassName());
        assertTrue(profile.getBooleanExtra("ownProfile", false));

        // The quit row only shows a confirmation dialog. Only its positive button sets
        // has_been_quit and ends settings with result code 500.
        clickPreference(settings, "has_been_quit");
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("has_been_quit", false));
        assertEquals(500, shadowOf(settings).getResultCode());
        assertTrue(settings.isFinishing());

        // Robolectric does not pass the settings result back by itself, so it is delivered here by
        // hand. Idling lets the main screen's result handling run before isFinishing is read.
        shadowOf(main).receiveResult(settingsIntent, 500, null);
        Host.idle();
        assertTrue(main.isFinishing());

        // With has_been_quit set, a call from bob must start no screen at all.
        assertNull(callFrom(bob, me));
        // Name and gender are stored so LandingActivity sees a complete profile; the test expects
        // that opening it makes the same call start IncomingCallActivity again.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("USER_NAME", "Me").putString("USER_GENDER", "female").apply();
        Robolectric.buildActivity(LandingActivity.class).setup();
        assertEquals(IncomingCallActivity.class.getName(), callFrom(bob, me).getComponent().getClassName());
    }

    /** Forgets the screens started so far; the caller calls; the screen that the call starts, or null. */
    private static Intent callFrom(Phone caller, Phone callee) {
        // The empty loop drains every intent started by earlier steps, so the value returned below
        // can come only from this call.
        while (Host.nextStarted(null) != null) {
        }
        // The callee's id is dialled with video set to true and prefix ar, and the caller Phone is
        // passed as the calling side.
        CallService.getDefaultInstance().initiateCall(callee.id(), true, caller, "ar", null);
        Host.idle();
        // Null when the call started no screen.
        return Host.nextStarted(null);
    }

    /** Rules: cancelling the quit dialog quits nothing; leaving settings without a quit keeps the main screen. */
    @Test
    public void settingsWithoutQuitKeepsApp() {
        StartConversationActivity main = Host.launch(new Intent(Host.app(), StartConversationActivity.class));
        SettingsActivity settings = openSettings(main);
        clickPreference(settings, "has_been_quit");
        // Negative button: the flag must stay false and settings must stay open.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Host.app()).getBoolean("has_been_quit", false));
        assertFalse(settings.isFinishing());

        // RESULT_CANCELED is what an activity reports when it finishes without setting a result,
        // so the main screen must not close on it.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        Host.idle();
        assertFalse(main.isFinishing());
    }

    /** Conversation menu block -> confirm -> contact blocked; again -> unblock. */
    @Test
    public void blockAndUnblockContact() throws Exception {
        // A user address in the ar-prefixed form, on the livetalk.localhost server stored in
        // setUp.
        Jid bob = Jid.fromString("ar77@livetalk.localhost");
        ConversationActivity conversation = openConversation(bob.toString());
        // The contact is fetched once and checked again after each dialog, so blocking and
        // unblocking must change this same object in place.
        Contact contact = service.getAccounts().get(0).getRoster().getContact(bob);

        // The dialog title shows which action the menu item offers: block contact while the
        // contact is not blocked.
        AlertDialog dialog = blockDialog(conversation);
        assertEquals(conversation.getString(R.string.action_block_contact), shadowOf(dialog).getTitle().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(contact.isBlocked());
        assertTrue(service.blockList.isBlocked(bob.toString()));

        // The same menu item again must now offer unblock, which the positive button applies to
        // both the contact and the blockList.
        dialog = blockDialog(conversation);
        assertEquals(conversation.getString(R.string.action_unblock_contact), shadowOf(dialog).getTitle().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(contact.isBlocked());
        assertFalse(service.blockList.isBlocked(bob.toString()));
    }

    /**
     * Rules: cancel sends nothing; a domain conversation blocks the whole domain; a contact of a
     * blocked domain is offered (and gets) the domain unblock.
     */
    @Test
    public void blockDomainAndCancel() throws Exception {
        // A bare domain address opens a conversation whose block action covers the whole domain.
        ConversationActivity domain = openConversation("spam.example");
        AlertDialog dialog = blockDialog(domain);
        // Cancelling first shows that the dialog on its own blocks nothing.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(service.blockList.isBlocked("ar5@spam.example"));

        dialog = blockDialog(domain);
        assertEquals(domain.getString(R.string.action_block_domain), shadowOf(dialog).getTitle().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        // Any user of the blocked domain now counts as blocked, while the same local part on
        // another domain does not.
        assertTrue(service.blockList.isBlocked("ar5@spam.example"));
        assertFalse(service.blockList.isBlocked("ar5@livetalk.localhost"));

        // For a user of a blocked domain, the menu must offer unblock domain rather than block
        // contact.
        ConversationActivity member = openConversation("ar5@spam.example");
        dialog = blockDialog(member);
        assertEquals(member.getString(R.string.action_unblock_domain), shadowOf(dialog).getTitle().toString());
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(service.blockList.isBlocked("ar5@spam.example"));
        // A second user of the domain is unblocked too, which shows that the whole domain block
        // was lifted, not just one address.
        assertFalse(service.blockList.isBlocked("ar6@spam.example"));
    }

    /**
     * Presses Settings in the main screen's menu and requires that SettingsActivity was started
     * for a result. It keeps that intent in settingsIntent and launches it. The read fails if
     * nothing was started for a result.
     */
    private SettingsActivity openSettings(Activity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        settingsIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        return Host.launch(settingsIntent);
    }

    /** Clicks the settings list row of the preference, as a tap does. */
    private static void clickPreference(SettingsActivity settings, String key) {
        // The settings fragment sits in android.R.id.content; the cast fails if settings shows
        // anything else there.
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // The row is found by identity in the root adapter, because a preference's position
        // depends on the categories and order of the screen.
        for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
            if (screen.getRootAdapter().getItem(i) == screen.findPreference(key)) {
                // Header views shift positions in the ListView, so the header count is added; with
                // no headers the adapter index is used as it is.
                list.performItemClick(null, i + list.getHeaderViewsCount(), i);
                Host.idle();
                return;
            }
        }
        // Reached only when no row holds that key, for example a mistyped one.
        throw new AssertionError("no preference " + key);
    }

    /**
     * Every opened conversation gets the same display name; the tests check dialog titles through
     * string resources, not through this name.
     */
    private static ConversationActivity openConversation(String jid) {
        return Host.launch(new Intent(Host.app(), ConversationActivity.class)
                .putExtra("conversationJid", jid).putExtra("conversationName", "Bob"));
    }

    /**
     * Idling after the press lets work queued by the button's handler finish before the test
     * checks anything.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idle();
    }

    /**
     * Returns the latest AlertDialog shown anywhere. If the block item showed none, an older
     * dialog would come back and the title check would catch it.
     */
    private static AlertDialog blockDialog(Activity conversation) {
        shadowOf(conversation).clickMenuItem(R.id.action_block);
        Host.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
