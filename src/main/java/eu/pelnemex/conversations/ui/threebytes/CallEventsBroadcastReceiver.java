package eu.pelnemex.conversations.ui.threebytes;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives the calling service's events ("com.threebytes.callapi.EVENT", extra "event") and turns
 * them into the screens' intents: an incoming call opens IncomingCallActivity, a finished call is
 * broadcast as "ACTION_STRING_FINISH", a found match peer as "com.quaviro.livetalk.REMOTE_FOUND".
 * The last event is kept in wakefulIntent for the call screens' completeWakefulIntent.
 */
public class CallEventsBroadcastReceiver extends WakefulBroadcastReceiver {

    public static Intent wakefulIntent;

    @Override
    public void onReceive(Context context, Intent intent) {
        wakefulIntent = intent;
        String event = intent.getStringExtra("event");
        if ("INCOMING_CALL".equals(event)) {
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
        }
    }
}
