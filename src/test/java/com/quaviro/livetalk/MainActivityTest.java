package com.quaviro.livetalk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.server.api.client.ApiClient;
import com.server.api.client.model.ApiResponse;
import com.server.api.client.model.CallRequest;
import com.server.api.client.model.DisconnectRequest;
import com.server.api.client.model.ReportUserRequest;
import com.threebytes.callapi.CallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import eu.pelnemex.conversations.Host;
import tech.azhar.android.livetalk.R;

/** Random match through MainActivity, the match server stand-in and the calling SDK's events. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        Host.device("ann@gmail.com");
        Host.resetDatabase();
        // The match pool is static: match away whoever an earlier test left waiting.
        CallRequest drain = request("drain-" + UUID.randomUUID());
        while ("SUCCESS".equals(api().requestMatch(drain).execute().getStatus())) {
        }
        DisconnectRequest leave = new DisconnectRequest();
        leave.setUserId(drain.getUserId());
        leave.setSignature(drain.getSignature());
        api().disconnect(leave).execute();
    }

    /** The first resume starts matching (WAIT: matching UI); a second device's request gets
     *  SUCCESS with this user as peer, whose REMOTE_FOUND event ends the searching UI. */
    @Test
    public void secondUserIsMatchedWithWaitingUser() throws Exception {
        String me = register();
        UserSession.saveToken("token-" + me, Host.app());
        MainActivity a = open();
        assertTrue(a.findViewById(R.id.btn_cancel).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.mainLoadingLayout).getVisibility());
        assertEquals("MATCHING...", ((TextView) a.findViewById(R.id.mainMatchingTxt)).getText().toString());

        ApiResponse other = api().requestMatch(request("b-" + UUID.randomUUID())).execute();
        assertEquals("SUCCESS", other.getStatus());
        assertEquals(me, other.getPeerId());
        Host.idle();
        assertEquals(View.GONE, a.findViewById(R.id.mainLoadingLayout).getVisibility());
        assertFalse(a.findViewById(R.id.btn_cancel).isEnabled());
    }

    /** Cancel: btn_cancel while waiting disconnects from the server and finishes; a later
     *  second user then waits instead of being matched with this one. */
    @Test
    public void cancelTakesUserOutOfPool() throws Exception {
        String me = register();
        UserSession.saveToken("token-" + me, Host.app());
        MainActivity a = open();
        a.findViewById(R.id.btn_cancel).performClick();
        settle();
        assertTrue(a.isFinishing());
        assertEquals("WAIT", api().requestMatch(request("b-" + UUID.randomUUID())).execute().getStatus());
    }

    /** Suspended: after another user's report the next request shows the server's message in the
     *  "Account Alert" dialog; start is offered again and pressing it matches anew. */
    @Test
    public void reportedUserSeesAccountAlert() throws Exception {
        String me = register();
        UserSession.saveToken("token-" + me, Host.app());
        String other = "b-" + UUID.randomUUID();
        ReportUserRequest report = new ReportUserRequest();
        report.setUserId(other);
        report.setVersion(1);
        report.setSignature(MainActivity.hmacSha256(other, ApiClient.KEY));
        report.setReportedUser(me);
        api().reportUser(report).execute();

        MainActivity a = open();
        List<String> texts = Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Account Alert")
                && texts.contains("Your account has been suspended after a report. Please try after some time."));
        assertEquals(View.GONE, a.findViewById(R.id.mainLoadingLayout).getVisibility());
        View start = a.findViewById(R.id.btn_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        start.performClick();
        settle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.mainLoadingLayout).getVisibility());
        assertTrue(a.findViewById(R.id.btn_cancel).isEnabled());
    }

    /** With no token the server answers no content (TOKEN_EXPIRED); MainActivity gets
     *  a fresh id token from the signed-in Firebase user, saves it, retries and now waits. */
    @Test
    public void expiredTokenIsRefreshedAndMatchRetried() throws Exception {
        FirebaseAuth.getInstance().signInAnonymously();
        Host.idle();
        register();
        MainActivity a = open();
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertTrue(UserSession.getToken(Host.app()).startsWith(uid + "."));
        assertTrue(a.findViewById(R.id.btn_cancel).isEnabled());
        assertEquals(View.VISIBLE, a.findViewById(R.id.mainLoadingLayout).getVisibility());
    }

    /** Rule: hmacSha256 is HMAC-SHA256 in URL-safe Base64 without padding or line break
     *  (this vector's standard Base64 has '+' and '='). */
    @Test
    public void hmacSha256IsUrlSafeBase64() throws Exception {
        String data = "The quick brown fox jumps over the lazy dog";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("key".getBytes("UTF-8"), "HmacSHA256"));
        String expected = Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(data.getBytes("UTF-8")));
        assertEquals(expected, MainActivity.hmacSha256(data, "key"));
    }

    /** Rule: the server's answers as MainActivity reads them. SUCCESS to the second user ends the
     *  search and hands over to the call (callStarted); a status it does not know (INVALID, the
     *  refusal of a wrong signature) is ignored: no toast, the matching UI stays, and the refused
     *  user is not in the pool for the next one. */
    @Test
    public void serverAnswersAsRead() throws Exception {
        String me = register();
        UserSession.saveToken("token-" + me, Host.app());
        assertEquals("WAIT", api().requestMatch(request("b-" + UUID.randomUUID())).execute().getStatus());
        MainActivity.callStarted = false;
        MainActivity a = open();
        assertEquals(View.GONE, a.findViewById(R.id.mainLoadingLayout).getVisibility());
        assertFalse(a.findViewById(R.id.btn_cancel).isEnabled());
        assertTrue(MainActivity.callStarted);

        MainActivity.signatureHash = MainActivity.hmacSha256(me, "wrong-key");
        MainActivity b = open();
        assertEquals(View.VISIBLE, b.findViewById(R.id.mainLoadingLayout).getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("WAIT", api().requestMatch(request("c-" + UUID.randomUUID())).execute().getStatus());
    }

    /** Registers a user with the calling SDK as LandingActivity does; the screen then reads the key
     *  from the server's data and signs this id. Returns the user id. */
    private static String register() {
        CallService.getDefaultInstance().registerForChat("chat-" + UUID.randomUUID(), "Ann", "female", null,
                "YOUR_CHAT_SENDER_ID", "device", Robolectric.buildActivity(Activity.class).get(), null);
        String id = UserSession.getUserId(Host.app());
        MainActivity.flurryAppId = null;
        MainActivity.signatureHash = null;
        return id;
    }

    private static ApiClient api() {
        return new ApiClient.Builder(null, null, null).setApplicationName("ar/1").build();
    }

    /** A match request as another device sends it. */
    private static CallRequest request(String userId) {
        CallRequest r = new CallRequest();
        r.setToken("token-" + userId);
        r.setUserId(userId);
        r.setClientType("ar1");
        r.setVersion(1);
        r.setSignature(MainActivity.hmacSha256(userId, ApiClient.KEY));
        return r;
    }

    private static MainActivity open() throws InterruptedException {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return a;
    }

    /** Lets queued AsyncTasks (serial executor) finish and runs what they post, a few rounds. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 4; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
            Host.idle();
        }
    }
}
