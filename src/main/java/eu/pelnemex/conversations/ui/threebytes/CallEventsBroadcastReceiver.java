package eu.pelnemex.conversations.ui.threebytes;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import eu.pelnemex.conversations.friends.FriendRequestManager;

/**
 * Receives the calling service's events ("com.threebytes.callapi.EVENT", extra "event") and turns
 * them into the screens' intents: an incoming call opens IncomingCallActivity (none while the app
 * is quit, "has_been_quit"), a finished call is broadcast as "ACTION_STRING_FINISH", a found match
 * peer as "com.quaviro.livetalk.REMOTE_FOUND". A friend request from another user is recorded as
 * received ("1"), or as accepted ("3") when it answers one of ours.
 * The last event is kept in wakefulIntent for the call screens' completeWakefulIntent.
 */
public class CallEventsBroadcastReceiver extends WakefulBroadcastReceiver {

    public static Intent wakefulIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        wakefulIntent = intent;
        String event = intent.getStringExtra("event");
        if ("INCOMING_CALL".equals(event)
                && !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("has_been_quit", false)) {
            Intent call = new Intent(context, IncomingCallActivity.class);
            call.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            call.putExtra("remoteId", intent.getStringExtra("remoteId"));
            call.putExtra("remoteName", intent.getStringExtra("remoteName"));
            call.putExtra("videoStatus", String.valueOf(intent.getBooleanExtra("videoStatus", false)));
            call.putExtra("appPrefix", intent.getStringExtra("appPrefix"));
            context.startActivity(call);
        } else if ("CALL_FINISHED".equals(event)) {
            Intent finished = new Intent("ACTION_STRING_FINISH");
            finished.putExtra("remoteId", intent.getStringExtra("remoteId"));
            finished.putExtra("answered", intent.getBooleanExtra("answered", true));
            context.sendBroadcast(finished);
        } else if ("REMOTE_FOUND".equals(event)) {
            context.sendBroadcast(new Intent("com.quaviro.livetalk.REMOTE_FOUND"));
        } else if ("FRIEND_REQUEST".equals(event)) {
            FriendRequestManager.getInstance(context).saveRequest(intent.getStringExtra("remoteName"),
                    intent.getStringExtra("remoteJid"), intent.getBooleanExtra("accepted", false) ? "3" : "1", null);
        }
    }
}
