/*
 * Exercises the profile screen's actions under Robolectric by calling MyProfileDetailsActivity's
 * handlers directly with a null view, then checking the screen, toasts, preferences,
 * FriendRequestManager statuses and nodes under profilesinfo and profileliked. Other users come
 * from Phone.register, and deliver() is called on their phone before their side is asserted. setUp
 * gives every test the same device account, a reset database and the default SharedPreferences,
 * which the helpers and the activity share for USER_ID, USER_NAME and picture settings. The
 * helpers run a fixed order: register the signed-in user, open a profile, then act through choose,
 * upload or report, each ending with Host.idle().
 */
package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.quaviro.livetalk.MainActivity;
import com.server.api.client.ApiClient;
import com.server.api.client.model.CallRequest;
import com.server.api.client.model.DisconnectRequest;
import com.threebytes.callapi.CallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Map;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.Phone;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.friends.FriendRequestManager;
import eu.pelnemex.conversations.ui.threebytes.Custom_CameraActivity;
import eu.pelnemex.conversations.xmpp.jid.Jid;
import tech.azhar.android.livetalk.R;

/** Like, invite, chat, picture and report actions of the profile screen. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileActionsTest {

    private SharedPreferences prefs;

    /**
     * Every test depends on this reset: likeAndDeleteRules expects lk to be 1 after one like,
     * which holds only when no earlier test left a count behind.
     */
    @Before
    public void setUp() {
        Host.device("ann@gmail.com");
        Host.resetDatabase();
        Host.idle();
        prefs = PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    /** A like counts +1 on the server and the screen and records the liker; the liked user's who-liked-me list shows the liker. */
    @Test
    public void likeAndWhoLikedMe() {
        // Bob is a separate registered user, and his raw id gets the "ar" prefix wherever a
        // database path or profile id is built.
        String bob = Phone.register("Bob", true).id();
        String me = register("Ann");
        // The seeded count of 4 is read when the screen opens; one like then has to show 4 + 1 = 5
        // on screen and in the database.
        FirebaseDatabase.getInstance().getReference("profilesinfo/ar" + bob + "/lk").setValue(4L);
        MyProfileDetailsActivity profile = open("ar" + bob, "Bob");
        assertEquals("4", text(profile, R.id.profile_likes_count));

        profile.onProfileLiked(null);
        Host.idle();
        assertEquals("5", text(profile, R.id.profile_likes_count));
        assertEquals(5L, Host.read("profilesinfo/ar" + bob + "/lk"));
        // Liker entries sit under keys the test does not know, so it checks that there is exactly
        // one entry and reads that entry's id and name.
        Map<?, ?> likers = (Map<?, ?>) Host.read("profileliked/ar" + bob);
        assertEquals(1, likers.size());
        Map<?, ?> liker = (Map<?, ?>) likers.values().iterator().next();
        assertEquals("ar" + me, liker.get("id"));
        assertEquals("Ann", liker.get("name"));

        // Bob, signed in on this device, opens his own profile and who liked him.
        prefs.edit().putString("USER_ID", bob).putString("USER_NAME", "Bob").apply();
        // Once USER_ID is switched to Bob, the own-profile screen reads Bob's node, so it shows
        // the 5 likes written above.
        MyProfileDetailsActivity own = open(null, null);
        assertEquals("5", text(own, R.id.profile_likes_count));
        own.whoLikedMe(null);
        Intent list = Host.nextStarted(own);
        assertEquals(FirebaseContactActivity.class.getName(), list.getComponent().getClassName());
        // The searchType extra carries the database path that the contact list shows, here Bob's
        // profileliked node.
        assertEquals("profileliked/ar" + bob, list.getStringExtra("searchType"));
        Activity people = Host.launch(list);
        assertTrue(Host.texts(people.getWindow().getDecorView()).contains("Ann"));
    }

    /**
     * Invite saves "0", switches the icon and reaches Bob's phone as a request ("1"). Carl's
     * request from his phone shows under "Friend requests"; accepted from his profile, both phones
     * hold "3" and the main screen lists him as a friend; his profile then opens the chat.
     */
    @Test
    public void inviteAcceptAndChat() throws Exception {
        Phone bob = Phone.register("Bob", true);
        Phone carl = Phone.register("Carl", true);
        String me = register("Ann");
        FriendRequestManager manager = FriendRequestManager.getInstance(Host.app());

        MyProfileDetailsActivity profile = open("ar" + bob.id(), "Bob");
        // The invite icon is identified by the resource id its background drawable was created
        // from; it changes from add-friend to add-friend-chat once the invite is saved.
        assertEquals(R.drawable.firebase_add_friend, icon(profile));
        profile.onProfileInvited(null);
        Host.idle();
        assertTrue(manager.hasStatus("ar" + bob.id(), "0"));
        assertEquals(R.drawable.firebase_add_friend_chat, icon(profile));
        // Bob's status for Ann is checked only after deliver(); at that point Bob's phone holds
        // her request as "1" while Ann's side holds "0".
        bob.deliver();
        assertTrue(FriendRequestManager.getInstance(bob.getApplicationContext()).hasStatus("ar" + me, "1"));

        // Carl's account JID uses the same "ar" + id + "@livetalk.localhost" form that the chat
        // intent carries at the end of this test.
        Account carlAccount = new Account(Jid.fromString("ar" + carl.id() + "@livetalk.localhost"), "");
        FriendRequestManager.getInstance(carl.getApplicationContext())
                .sendRequest(carlAccount, "ar" + me + "@livetalk.localhost", "0", "Ann");
        Host.idle();
        StartConversationActivity main = Host.launch(new Intent(Host.app(), StartConversationActivity.class));
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        // The menu title counts pending requests; Carl's single request gives "(1)".
        assertEquals("Friend requests (1)", menu.findItem(R.id.action_friend_requests).getTitle().toString());
        shadowOf(main).clickMenuItem(R.id.action_friend_requests);
        PendingInviteContactActivity requests = Host.launch(Host.nextStarted(main));
        ListView list = requests.findViewById(R.id.contact_list);
        assertEquals("Carl", list.getAdapter().getItem(0));
        // Clicking row 0 of the requests list starts Carl's profile, which is launched from the
        // next started intent.
        list.performItemClick(null, 0, 0);
        profile = Host.launch(Host.nextStarted(requests));
        // On a profile that has a pending incoming request, the invite handler shows an accept
        // dialog instead of sending a new invite.
        profile.onProfileInvited(null);
        Host.idle();
        AlertDialog accept = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure to accept friend request?", shadowOf(accept).getMessage().toString());
        accept.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Accepting replaces Carl's status: "3" is set and "1" is no longer present.
        assertTrue(manager.hasStatus("ar" + carl.id(), "3"));
        assertFalse(manager.hasStatus("ar" + carl.id(), "1"));
        carl.deliver();
        assertTrue(FriendRequestManager.getInstance(carl.getApplicationContext()).hasStatus("ar" + me, "3"));
        main = Host.launch(new Intent(Host.app(), StartConversationActivity.class));
        assertEquals("Carl - friend", ((ListView) main.findViewById(R.id.contact_list)).getAdapter().getItem(0));

        // A third press, now that the two are friends, starts ConversationActivity for Carl's JID
        // and finishes the profile screen.
        profile.onProfileInvited(null);
        Intent chat = Host.nextStarted(profile);
        assertEquals(ConversationActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("ar" + carl.id() + "@livetalk.localhost", chat.getStringExtra("conversationJid"));
        assertTrue(profile.isFinishing());
    }

    /** Gallery pictures are uploaded and listed, swiped through, one set default, another deleted; the camera starts for 770. */
    @Test
    public void pictureUploadSwipeDefaultDelete() throws Exception {
        String me = register("Ann");
        MyProfileDetailsActivity own = open(null, null);
        // Both uploads wait until the pc node holds n entries, so they must run in order with n =
        // 1 and then n = 2.
        String p1 = upload(own, me, 1);
        String p2 = upload(own, me, 2);
        // Picture URLs are file URIs, so their path shows whether the stored copy exists on disk.
        File stored2 = new File(Uri.parse(p2).getPath());
        assertTrue(stored2.exists());

        own.onSwipeLeftProfile(null);          // newest first: p2, p1 -> p1
        // Setting p1 as default writes it to DEFAULT_PICTURE and to the calling-service user's
        // picture, and raises CHANGE_PIC_COUNT from 0 to 1.
        choose(own, R.id.choose_file_set_default);
        assertEquals(p1, prefs.getString("DEFAULT_PICTURE", null));
        assertEquals(p1, CallService.findUser(me).picture);
        assertEquals(1, prefs.getInt("CHANGE_PIC_COUNT", 0));

        own.onSwipeRightProfile(null);         // back to p2
        // Deleting the current picture p2 leaves one pc entry, p1, and removes p2's file while
        // p1's file stays.
        choose(own, R.id.choose_file_delete);
        Map<?, ?> pics = (Map<?, ?>) Host.read("profilesinfo/ar" + me + "/pc");
        assertEquals(1, pics.size());
        assertEquals(p1, ((Map<?, ?>) pics.values().iterator().next()).get("url"));
        assertFalse(stored2.exists());
        assertTrue(new File(Uri.parse(p1).getPath()).exists());

        // The camera item of the same popup starts Custom_CameraActivity for result with request
        // code 770 and a "uri" extra.
        choose(own, R.id.attach_take_picture);
        ShadowActivity.IntentForResult camera = shadowOf(own).getNextStartedActivityForResult();
        assertEquals(770, camera.requestCode);
        assertEquals(Custom_CameraActivity.class.getName(), camera.intent.getComponent().getClassName());
        assertNotNull(camera.intent.getStringExtra("uri"));
    }

    /** A report marks the user "2" and reports him to the server, whose match server then suspends him; a second report records nothing. */
    @Test
    public void reportUserOnce() throws Exception {
        String bob = Phone.register("Bob", true).id();
        register("Ann");
        MyProfileDetailsActivity profile = open("ar" + bob, "Bob");
        // A confirmed report marks Bob as reported in this device's FriendRequestManager; the
        // match request that follows returns SUSPENDED.
        report(profile);
        assertTrue(FriendRequestManager.getInstance(Host.app()).isReported("ar" + bob));
        // The ApiClient is built with null builder arguments and then queried directly as Bob.
        ApiClient server = new ApiClient.Builder(null, null, null).build();
        assertEquals("SUSPENDED", server.requestMatch(match(bob)).execute().getStatus());

        // A second confirmed report only shows the "Reported." toast; Bob's next match request is
        // then not SUSPENDED.
        report(profile);
        assertEquals("Reported.", ShadowToast.getTextOfLatestToast());
        assertNotEquals("SUSPENDED", server.requestMatch(match(bob)).execute().getStatus());
        // The disconnect is signed the same way as match(): HMAC-SHA256 of Bob's id under
        // ApiClient.KEY.
        DisconnectRequest leave = new DisconnectRequest();
        leave.setUserId(bob);
        leave.setSignature(MainActivity.hmacSha256(bob, ApiClient.KEY));
        server.disconnect(leave).execute();
    }

    /**
     * Rules: a second like from the same screen and a like of one's own profile change nothing;
     * the default picture cannot be deleted.
     */
    @Test
    public void likeAndDeleteRules() {
        String bob = Phone.register("Bob", true).id();
        String me = register("Ann");
        MyProfileDetailsActivity profile = open("ar" + bob, "Bob");
        // Both likes run before any idle; only the first is counted, so lk is 1 with one liker and
        // the second press shows the already-liked toast.
        profile.onProfileLiked(null);
        profile.onProfileLiked(null);
        Host.idle();
        assertEquals("You already liked the profile.", ShadowToast.getTextOfLatestToast());
        assertEquals(1L, Host.read("profilesinfo/ar" + bob + "/lk"));
        assertEquals(1, ((Map<?, ?>) Host.read("profileliked/ar" + bob)).size());

        // Picture k1 is seeded and made the default, so the delete at the end is refused and k1
        // stays.
        FirebaseDatabase.getInstance().getReference("profilesinfo/ar" + me + "/pc/k1")
                .setValue(Collections.singletonMap("url", "p1.jpg"));
        prefs.edit().putString("DEFAULT_PICTURE", "p1.jpg").apply();
        MyProfileDetailsActivity own = open(null, null);
        // A like on one's own profile only toasts: no lk count and no profileliked node is
        // created, so both read as null.
        own.onProfileLiked(null);
        Host.idle();
        assertEquals("You liked your own profile!!", ShadowToast.getTextOfLatestToast());
        assertNull(Host.read("profilesinfo/ar" + me + "/lk"));
        assertNull(Host.read("profileliked/ar" + me));

        choose(own, R.id.choose_file_delete);
        assertEquals("You can not delete default profile picture.", ShadowToast.getTextOfLatestToast());
        assertNotNull(Host.read("profilesinfo/ar" + me + "/pc/k1"));
    }

    // ---- helpers ----

    /** Registers a user with the calling service (which writes USER_ID/XMPP_SERVER) and names him. */
    private String register(String name) {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // registerForChat is given a bare Robolectric Activity and nulls for every other argument
        // except the name and gender.
        CallService.getDefaultInstance().registerForChat(null, name, "male", null, null, null, activity, null);
        prefs.edit().putString("USER_NAME", name).apply();
        // The id is read back from the preferences that registration wrote, and returns null if
        // nothing was written.
        return prefs.getString("USER_ID", null);
    }

    /** Opens another user's profile, or the own one when profileId is null. */
    private static MyProfileDetailsActivity open(String profileId, String name) {
        Intent intent = new Intent(Host.app(), MyProfileDetailsActivity.class);
        // The ownProfile extra selects the signed-in user's profile; otherwise profileId and
        // profileName choose whose profile is shown.
        if (profileId == null) intent.putExtra("ownProfile", true);
        else intent.putExtra("profileId", profileId).putExtra("profileName", name);
        // setup() takes the activity through create, start and resume, and the idle lets its first
        // database reads finish.
        MyProfileDetailsActivity activity = Robolectric.buildActivity(MyProfileDetailsActivity.class, intent).setup().get();
        Host.idle();
        return activity;
    }

    /** Picks picture number n in the gallery for the own profile; returns its URL once it is listed. */
    private String upload(MyProfileDetailsActivity own, String me, int n) throws Exception {
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        shadowOf(Host.app().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), gallery);
        choose(own, R.id.attach_choose_picture);
        ShadowActivity.IntentForResult pick = shadowOf(own).getNextStartedActivityForResult();
        assertEquals(769, pick.requestCode);
        // A 2x2 PNG in the cache directory stands for the file the gallery returns; n keeps each
        // upload's file separate.
        File png = new File(Host.app().getCacheDir(), "pic" + n + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The pick result comes back as RESULT_OK with the PNG's file URI as its data, which
        // starts the upload.
        shadowOf(own).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        String path = "profilesinfo/ar" + me + "/pc";
        // Uploading finishes asynchronously, so the test waits until the pc map holds exactly n
        // entries.
        Host.await(() -> Host.read(path) instanceof Map && ((Map<?, ?>) Host.read(path)).size() == n);
        assertEquals("Profile picture uploaded.", ShadowToast.getTextOfLatestToast());
        String url = null;
        // The URL returned is the one that sorts last; with p1 already stored, the second upload
        // returns its own new URL p2.
        for (Object pic : ((Map<?, ?>) Host.read(path)).values()) {
            String u = (String) ((Map<?, ?>) pic).get("url");
            if (url == null || u.compareTo(url) > 0) url = u;   // file names carry the time
        }
        return url;
    }

    /** Opens the own profile's picture menu and chooses an item. */
    private static void choose(MyProfileDetailsActivity own, int item) {
        // On the own profile, the invite handler opens the picture PopupMenu instead of inviting.
        own.onProfileInvited(null);
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The item is found in the popup's menu and passed straight to its click listener, so the
        // popup is never shown or tapped.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        Host.idle();
    }

    private static void report(MyProfileDetailsActivity profile) {
        // Reporting asks for confirmation, and only the positive button goes ahead with the
        // report.
        profile.reportUser(null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * A match request signed with the HMAC of the user id under ApiClient.KEY, with a fixed token
     * "t".
     */
    private static CallRequest match(String userId) {
        CallRequest request = new CallRequest();
        request.setUserId(userId);
        request.setToken("t");
        request.setSignature(MainActivity.hmacSha256(userId, ApiClient.KEY));
        return request;
    }

    private static int icon(Activity activity) {
        // Returns the drawable resource the invite button's background came from, which tells the
        // two invite icons apart.
        return shadowOf(((ImageView) activity.findViewById(R.id.profile_invite)).getBackground()).getCreatedFromResId();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
