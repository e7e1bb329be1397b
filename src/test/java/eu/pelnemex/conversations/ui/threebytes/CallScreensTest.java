/*
 * Robolectric tests run the call screens against the in-process CallService. Registered Phone
 * objects place, answer and decline calls, and each test checks the intents started, the
 * broadcasts sent and the messages written. Incoming calls arrive as started IncomingCallActivity
 * intents. Outgoing calls start OutgoingCallActivity either from a conversation menu or from a
 * hand-built intent with the same extras. setUp clears the database and the static invalidRemotes
 * map, so no test sees failures recorded by another one.
 */
package eu.pelnemex.conversations.ui.threebytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.threebytes.callapi.CallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import eu.pelnemex.conversations.Host;
import eu.pelnemex.conversations.Phone;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationActivity;
import eu.pelnemex.conversations.xmpp.jid.Jid;
import tech.azhar.android.livetalk.R;

@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

    private Phone me;
    private Phone bob;

    @Before
    public void setUp() {
        Host.device("me@gmail.com");
        Host.resetDatabase();
        // invalidRemotes is static and outlives a single test; leftover keys would change the
        // outgoing failure checks below.
        XmppConnectionService.invalidRemotes.clear();
        // Every media source reports a 60000 ms length and no preparation delay, so the players
        // the screens create can prepare at once under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        me = Phone.register("Me", false);
        bob = Phone.register("Bob", true);
    }

    /** The caller's call opens IncomingCallActivity; accept finishes it and the caller hears answered=true. */
    @Test
    public void incomingCallAccepted() {
        // me is the callee; bob calls with video true and prefix ar.
        CallService.getDefaultInstance().initiateCall(me.id(), true, bob, "ar", null);
        Host.idle();
        // The call must start the ring screen carrying the caller's id and name, the video flag
        // and the prefix.
        Intent ring = Host.nextStarted(null);
        assertEquals(IncomingCallActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals(bob.id(), ring.getStringExtra("remoteId"));
        assertEquals("Bob", ring.getStringExtra("remoteName"));
        // videoStatus reaches the ring screen as the string "true", not as a boolean extra.
        assertEquals("true", ring.getStringExtra("videoStatus"));
        assertEquals("ar", ring.getStringExtra("appPrefix"));
        IncomingCallActivity screen = Host.launch(ring);
        // Host.texts collects the texts shown in the window; the ring screen must name the caller.
        assertTrue(Host.texts(screen.getWindow().getDecorView()).contains("Call from Bob"));

        // acceptCall is called directly, with the accept button as the clicked view.
        screen.acceptCall(screen.findViewById(R.id.imageBtnAccept));
        Host.idle();
        assertTrue(screen.isFinishing());
        // bob.last is the newest event bob received: the finished call from me with answered true.
        assertEquals("CALL_FINISHED", bob.last().getStringExtra("event"));
        assertEquals(me.id(), bob.last().getStringExtra("remoteId"));
        assertTrue(bob.last().getBooleanExtra("answered", false));
    }

    /** An unanswered video call times out (20 s) with "You missed video call."; ignore tells the caller answered=false and notes "You were on call.". */
    @Test
    public void incomingCallMissedThenIgnored() throws Exception {
        // The first ring is left unanswered; its timeout runs on real time, so the test sleeps
        // instead of advancing the looper clock.
        IncomingCallActivity missed = ringFromBob(true);
        // A 25000 ms limit leaves 5 s of slack over the 20 s timeout; the loop ends early once the
        // screen finishes.
        long end = System.currentTimeMillis() + 25000;
        while (!missed.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // After a short extra wait, the service starts queued by the finishing screen are
        // delivered; the message checks below depend on them.
        Thread.sleep(100);
        Host.deliverServiceStarts();
        assertTrue(missed.isFinishing());
        // The conversation address is ar plus bob's id on livetalk.localhost; it must exist and
        // carry the caller's name.
        Conversation conversation = Host.service.findConversation(Jid.fromString("ar" + bob.id() + "@livetalk.localhost"));
        assertEquals("Bob", conversation.getName());
        assertEquals("You missed video call.", lastBody(conversation));

        // The second ring is audio only. Ignoring it must report answered false to the caller and
        // add a second note.
        IncomingCallActivity screen = ringFromBob(false);
        screen.ignoreCall(screen.findViewById(R.id.imageBtnIgnore));
        Host.idle();
        Host.deliverServiceStarts();
        assertTrue(screen.isFinishing());
        // Reading with default true makes the check fail if the answered extra is missing, not
        // only if it is true.
        assertFalse(bob.last().getBooleanExtra("answered", true));
        assertEquals("You were on call.", lastBody(conversation));
        // Both notes land in the same conversation, the missed one and the on-call one, so it
        // holds exactly 2 messages.
        assertEquals(2, conversation.getMessages().size());
    }

    /** Error path: a pushed call from a user the SDK does not know; accept records the invalid remote and closes. */
    @Test
    public void incomingCallFromUnknownCaller() {
        // A raw INCOMING_CALL broadcast skips initiateCall, so remote "0" was never registered
        // with CallService; here videoStatus is sent as a boolean.
        Host.app().sendBroadcast(new Intent(CallService.EVENT).setPackage(Host.app().getPackageName())
                .putExtra("event", "INCOMING_CALL").putExtra("remoteId", "0").putExtra("remoteName", "Ghost")
                .putExtra("videoStatus", false).putExtra("appPrefix", "ar"));
        Host.idle();
        // The broadcast alone must start the ring screen.
        IncomingCallActivity screen = Host.launch(Host.nextStarted(null));
        screen.acceptCall(screen.findViewById(R.id.imageBtnAccept));
        Host.idle();
        assertTrue(screen.isFinishing());
        // The key is the prefix joined to the remote id: "ar" + "0" gives ar0.
        assertTrue(XmppConnectionService.invalidRemotes.containsKey("ar0"));
    }

    /** Conversation video call -> OutgoingCallActivity rings the peer; the peer accepts -> ACTION_STRING_FINISH closes the screen. */
    @Test
    public void outgoingVideoCallAnswered() {
        ConversationActivity conversation = Host.launch(new Intent(Host.app(), ConversationActivity.class)
                .putExtra("conversationJid", "ar" + bob.id() + "@livetalk.localhost").putExtra("conversationName", "Bob"));
        // The video call menu item of a conversation with bob must start the outgoing screen aimed
        // at bob.
        shadowOf(conversation).clickMenuItem(R.id.action_video_call);
        Intent call = Host.nextStarted(conversation);
        assertEquals(OutgoingCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(bob.id(), call.getStringExtra("remoteId"));
        // On this path videoStatus is a boolean extra, unlike the string on the incoming ring
        // intent.
        assertTrue(call.getBooleanExtra("videoStatus", false));
        OutgoingCallActivity screen = Host.launch(call);
        // With no ad shown, hang-up stays at the bottom, below "Calling Bob...".
        assertTrue(screen.findViewById(R.id.imageBtnIgnore).getTop() > screen.findViewById(R.id.textLabel).getBottom());
        // Launching the screen rings the peer: bob's newest event is INCOMING_CALL with my id.
        assertEquals("INCOMING_CALL", bob.last().getStringExtra("event"));
        assertEquals(me.id(), bob.last().getStringExtra("remoteId"));

        // bob answers my call with true. The screen's own ACTION_STRING_FINISH broadcast must
        // follow, and no toast may appear.
        CallService.getDefaultInstance().callResponse(me.id(), true, bob, "ar", null);
        Host.idle();
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        // Only the newest broadcast is checked.
        assertEquals("ACTION_STRING_FINISH", sent.get(sent.size() - 1).getAction());
        assertTrue(screen.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /** Ends: a declined call shows the decline toast and closes; an unanswered one shows the not-answered text after 25 s;
     *  one left before the call is placed never rings. */
    @Test
    public void outgoingCallDeclinedOrNotAnswered() {
        // bob's false response declines the call; the screen closes with the decline toast.
        OutgoingCallActivity declined = outgoing(bob.id(), true);
        CallService.getDefaultInstance().callResponse(me.id(), false, bob, "ar", null);
        Host.idle();
        assertTrue(declined.isFinishing());
        assertEquals("Bob has declined your call.", ShadowToast.getTextOfLatestToast());

        OutgoingCallActivity unanswered = outgoing(bob.id(), true);
        // Advances the main looper clock by 25 s without real waiting, which fires the
        // not-answered timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        TextView error = unanswered.findViewById(R.id.textViewErr);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Bob has not answered your call right now.\nPlease try after sometime", error.getText().toString());
        // On no answer the screen stays open, showing the error text instead of closing.
        assertFalse(unanswered.isFinishing());

        // The screen is paused and stopped before Host.idle runs, so the call is never placed; the
        // speakerphone staying off shows that nothing rang.
        Robolectric.buildActivity(OutgoingCallActivity.class, call(bob.id(), true)).create().start().resume().pause().stop();
        Host.idle();
        assertFalse(((AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
    }

    /** Failures: unknown remote -> offline text and invalidRemotes; INVALID_AUDIO (peer ringing) -> audio-only text, not recorded. */
    @Test
    public void outgoingCallRefused() {
        // Remote "0" was never registered, so the offline text is shown and ar0 is recorded as
        // invalid.
        TextView error = outgoing("0", true).findViewById(R.id.textViewErr);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().startsWith("Oops, it looks like Bob's phone has been off/disconnected"));
        assertTrue(XmppConnectionService.invalidRemotes.containsKey("ar0"));

        // carol calls bob first, so bob is already ringing when the audio call below reaches him.
        Phone carol = Phone.register("Carol", true);
        CallService.getDefaultInstance().initiateCall(bob.id(), true, carol, "ar", null);
        Host.idle();
        // An audio-only call to the busy bob gets the older-version audio text.
        error = outgoing(bob.id(), false).findViewById(R.id.textViewErr);
        assertEquals("Could not make audio call, your friend is on older version of this app", error.getText().toString());
        // This refusal must not be recorded in invalidRemotes, unlike the unknown-remote case
        // above.
        assertFalse(XmppConnectionService.invalidRemotes.containsKey("ar" + bob.id()));
    }

    /**
     * Launches whatever the call started; the queue of started intents is not drained first, so
     * earlier starts must already have been taken.
     */
    private IncomingCallActivity ringFromBob(boolean video) {
        CallService.getDefaultInstance().initiateCall(me.id(), video, bob, "ar", null);
        Host.idle();
        return Host.launch(Host.nextStarted(null));
    }

    /** The screen as ConversationActivity starts it. */
    private static OutgoingCallActivity outgoing(String remoteId, boolean video) {
        return Host.launch(call(remoteId, video));
    }

    /**
     * The remote name and prefix are fixed; only the id and the video flag vary between tests.
     */
    private static Intent call(String remoteId, boolean video) {
        return new Intent(Host.app(), OutgoingCallActivity.class).putExtra("remoteId", remoteId)
                .putExtra("remoteName", "Bob").putExtra("videoStatus", video).putExtra("appPrefix", "ar");
    }

    /**
     * Body of the newest message; an empty conversation makes get throw.
     */
    private static String lastBody(Conversation conversation) {
        List<Message> messages = conversation.getMessages();
        return messages.get(messages.size() - 1).getBody();
    }
}
