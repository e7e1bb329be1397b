/*
 * Shows an incoming-call screen over the lock screen and alerts the user until the call is
 * accepted, ignored or times out. onCreate reads the caller from the intent extras into static
 * fields, loads the avatar, then either plays a looping ringtone or vibrates, depending on the
 * ringer mode. It also registers a settings observer and schedules a 20-second timeout. Accepting,
 * ignoring and the timeout each stop the alert, cancel the shared static timer, post a chat
 * message through XmppConnectionService and close the screen. Accept and ignore also answer
 * through CallService. The callPending flag tells onStop whether the call was left unanswered.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.threebytes.callapi.CallService;
import com.wang.avi.AVLoadingIndicatorView;

import eu.pelnemex.conversations.friends.FriendRequestManager;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ActivityTracker;

import java.util.Timer;
import java.util.TimerTask;

import tech.azhar.android.livetalk.R;

public class IncomingCallActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Static so that the static cancelCallTimer can reach it; each new onCreate cancels the
     * previous timer before replacing this reference.
     */
    public static Timer callTimer;
    private MediaPlayer ringtonePlayer;
    private Vibrator vibrator;
    /**
     * Stays true until accept, ignore or the timeout clears it; onStop only tears the screen down
     * while it is still true.
     */
    private boolean callPending = true;
    private String appPrefix;

    /**
     * These three are static so the static sendCallMessage can read videoCall; every onCreate
     * overwrites them with the newest caller.
     */
    public static String remoteId = null;
    public static String remoteName = null;
    public static boolean videoCall = true;

    /**
     * Ringer mode captured when the alert starts, so stopRinging undoes the same kind of alert
     * that was started.
     */
    private int ringerMode;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_incoming_call);
        getSupportActionBar().hide();
        // Show the call over the lock screen and wake the device
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                        WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        // The launching intent must carry extras; if getExtras returned null, the first getString
        // would throw.
        Bundle extras = getIntent().getExtras();
        remoteId = extras.getString("remoteId");
        remoteName = extras.getString("remoteName");
        // Boolean.valueOf is true only for the text "true" in any case; a missing or other value
        // makes this an audio call.
        videoCall = Boolean.valueOf(extras.getString("videoStatus"));
        appPrefix = extras.getString("appPrefix");

        // The prefix is joined to remoteId for the avatar lookup, the chat address and the
        // invalidRemotes key, so it falls back to "ar" when absent.
        if(appPrefix == null)
            appPrefix = "ar";

        ImageView imgaeView= (ImageView) findViewById(R.id.imageAvatar);

        // The lookup key is prefix plus id, for example "ar" and "42" give "ar42".
        String avatarPictureURL = XmppConnectionService.getAvatarURL(appPrefix+remoteId, getApplicationContext(),"large");

        // A value starting with "http" is loaded directly as a full image URL.
        if(avatarPictureURL!=null && avatarPictureURL.startsWith("http")) {

            final ImageView avatarView = imgaeView;
                Glide.with(this)
                        .load(avatarPictureURL)
                        .asBitmap()
                        .centerCrop()
                        .placeholder(R.drawable.default_avatar_large)
                        .dontAnimate().into(new com.bumptech.glide.request.target.BitmapImageViewTarget(imgaeView) {

                    // Replaces the plain bitmap with a circular drawable so the avatar shows as a
                    // round picture.
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), resource);
                        circularBitmapDrawable.setCircular(true);
                        avatarView.setImageDrawable(circularBitmapDrawable);
                    }
                });

        }
        else if(avatarPictureURL!=null) {

            final ImageView avatarView = imgaeView;

            Glide.with(this)
                    .load("https://graph.facebook.com/v2.5/"+avatarPictureURL+"/picture?type=large")
                    .asBitmap()
                    .centerCrop()
                    .placeholder(R.drawable.default_avatar_large)
                    .dontAnimate().into(new com.bumptech.glide.request.target.BitmapImageViewTarget(imgaeView) {

                @Override
                protected void setResource(Bitmap resource) {
                    RoundedBitmapDrawable circularBitmapDrawable = RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), resource);
                    circularBitmapDrawable.setCircular(true);
                    avatarView.setImageDrawable(circularBitmapDrawable);
                }
            });

        }else{
            // With no avatar at all, the default image is shown without cropping.
            Glide.with(this)
                    .load(R.drawable.default_avatar_large)
                    .placeholder(R.drawable.default_avatar_large)
                    .into(imgaeView);
        }



        TextView textLabel = (TextView)findViewById(R.id.textLabel);

        // Only the button backgrounds differ between video and audio calls; both kinds use the
        // same handlers.
        if(videoCall) {
            findViewById(R.id.imageBtnIgnore).setBackgroundResource(R.drawable.ic_ignore_video);
            findViewById(R.id.imageBtnAccept).setBackgroundResource(R.drawable.ic_accept_video);
        }else {
            findViewById(R.id.imageBtnIgnore).setBackgroundResource(R.drawable.ic_ignore);
            findViewById(R.id.imageBtnAccept).setBackgroundResource(R.drawable.ic_accept);
        }

        textLabel.setText("Call from "+remoteName);

        // The observer snapshots ring volume and ringer mode when it is built, which is before any
        // sound starts; stopRinging unregisters it.
        volumeObserver = new VolumeObserver(this, new Handler());
        // Passing true also reports changes under descendant URIs of the system settings, not just
        // the root URI.
        this.getApplicationContext().getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volumeObserver);

        // Any failure while setting up the alert, such as an unparsable ringtone URI or a prepare
        // error, is swallowed, leaving the screen without sound or vibration.
        try {

            String ringtone = "";
            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            Boolean showNotification = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("show_notification", true);

            if (showNotification) {
                try {
                    // If reading the preference throws, the code falls back to "default", which
                    // keeps the system default ringtone URI.
                    ringtone = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("notification_ringtone_audiovideo", "");
                } catch (java.lang.Exception ex) {
                    ringtone = "default";
                }
                // An empty setting turns off sound only; in vibrate mode the phone still vibrates.
                if (ringtone != null && ringtone.equals("")) {
                    // an empty ringtone setting means silent
                    showNotification = false;
                } else if (ringtone != null && !ringtone.equals("default")) {
                    alert = Uri.parse(ringtone);
                }

            }

            ringtonePlayer = new MediaPlayer();

            // The data source is set even when nothing will play, but prepare is only called when
            // playing, so this player may never reach a playing state.
            ringtonePlayer.setDataSource(this, alert);

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            ringerMode = audioManager.getRingerMode();
            // Sound plays only in normal ringer mode with notifications on; silent mode gives
            // neither sound nor vibration.
            if (ringerMode == AudioManager.RINGER_MODE_NORMAL && showNotification) {


                ringtonePlayer.setAudioStreamType(AudioManager.STREAM_RING);
                ringtonePlayer.setLooping(true);
                ringtonePlayer.prepare();
                ringtonePlayer.start();

            }
            else if(ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                // The pattern is a 0 ms wait, then 2000 ms on, 1000 ms off, 2000 ms on, 1000 ms
                // off; repeat index 1 loops from the first vibration until cancelled.
                long[] pattern = {0, 2000, 1000, 2000, 1000};
                vibrator.vibrate(pattern, 1);

            }

        }
        catch (Exception ex) {
        }


        // A cancelled Timer cannot schedule again, so a fresh one is created for each incoming
        // call.
        cancelCallTimer();
        callTimer = new Timer();

        // The call counts as missed if it is not answered in time
        CallTimeoutTask task = new CallTimeoutTask();
        // The task gets the caller values as they are at scheduling time.
        task.remoteName = remoteName;
        task.remoteId = remoteId;
        task.context = getApplicationContext();

        // Fires once after 20 × 1000 = 20000 ms unless accept or ignore cancels the timer first.
        callTimer.schedule(task, (long)(20*1000));
    }

    /**
     * Runs on the Timer's own background thread, not the UI thread. It treats the call as missed
     * and closes the screen.
     */
    class CallTimeoutTask extends TimerTask {

        public String remoteName;
        public String remoteId;
        public Context context;

        @Override
        public void run() {
            notifyMissedCall(remoteName, remoteId);

            // Reports the same state that ignoreCall reports.
            eu.pelnemex.conversations.services.CallStateReporter.reportState("N", context);

            // Cleared so a later onStop does not repeat the cleanup.
            callPending = false;

            stopRinging();
            finish();
        }
    }

    /**
     * The timer is cancelled before the asynchronous response is sent, so the timeout cannot mark
     * an accepted call as missed while waiting.
     */
    public void acceptCall(View view) {
        sendCallMessage(remoteName, remoteId,false, getApplicationContext(), appPrefix);

        view.setEnabled(false);
        callPending = false;

        stopRinging();

        cancelCallTimer();

        TextView textLabel = (TextView)findViewById(R.id.textLabel);

        textLabel.setText("Connecting to "+remoteName);

        view.setVisibility(View.INVISIBLE);
        findViewById(R.id.imageBtnIgnore).setVisibility(View.INVISIBLE);

        final AVLoadingIndicatorView avLoadingIndicatorViewIgnore = (AVLoadingIndicatorView) findViewById(R.id.avloadingIndicatorViewIgnore);
        avLoadingIndicatorViewIgnore.hide();

        final AVLoadingIndicatorView acceptIndicatorView = (AVLoadingIndicatorView) findViewById(R.id.avloadingIndicatorViewAccept);
        acceptIndicatorView.hide();

        // The screen stays open, showing only the label, until callResponse reports success or
        // error; both outcomes finish it.
        CallService.getDefaultInstance().callResponse(remoteId, true, this, appPrefix,new CallService.Callback() {
            @Override
            public void onSuccess() {

                    // The stored user id is forwarded only for the "ar" prefix and only when the
                    // caller is a friend; otherwise start receives null.
                    String uId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("userId", null);

                    String uIdToSend = null;
                    if (uId != null && appPrefix.equals("ar")) {
                        if(uId == null || FriendRequestManager.getInstance(getApplicationContext()).isFriend(remoteId))
                            uIdToSend = uId;
                    }

                    CallService.getDefaultInstance().start(remoteId, videoCall, IncomingCallActivity.this, uIdToSend, new CallService.Callback() {

                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });

                    // Completes the wakeful intent held in the receiver's static field on both
                    // success and error, before the screen closes.
                    CallEventsBroadcastReceiver.completeWakefulIntent(CallEventsBroadcastReceiver.wakefulIntent);

                    // A successful response removes the remote from invalidRemotes; an error whose
                    // message is "INVALID_REMOTE" records it with the current time.
                    if(XmppConnectionService.invalidRemotes !=null)
                        XmppConnectionService.invalidRemotes.remove(appPrefix+remoteId);

                    IncomingCallActivity.this.finish();


            }

            @Override
            public void onError(Exception ex) {

                ex.printStackTrace();
                if(ex.getMessage()!=null && ex.getMessage().equals("INVALID_REMOTE")){

                    if(XmppConnectionService.invalidRemotes!=null)
                        XmppConnectionService.invalidRemotes.put(appPrefix+remoteId, new java.util.Date(System.currentTimeMillis()));
                }

                CallEventsBroadcastReceiver.completeWakefulIntent(CallEventsBroadcastReceiver.wakefulIntent);
                IncomingCallActivity.this.finish();
            }

        });

    }

    /**
     * Unlike acceptCall, this finishes at once without waiting for callResponse; the callbacks
     * only update invalidRemotes.
     */
    public void ignoreCall(View view) {

        sendCallMessage(remoteName, remoteId,false, getApplicationContext(), appPrefix);

        view.setEnabled(false);

        stopRinging();
        callPending = false;
        cancelCallTimer();
        eu.pelnemex.conversations.services.CallStateReporter.reportState("N", getApplicationContext());

        CallService.getDefaultInstance().callResponse(remoteId, false, this, appPrefix,new CallService.Callback() {
            @Override
            public void onSuccess() {

                if(XmppConnectionService.invalidRemotes!=null)
                    XmppConnectionService.invalidRemotes.remove(appPrefix+remoteId);

            }

            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                if(ex.getMessage()!=null && ex.getMessage().equals("INVALID_REMOTE")){

                    if(XmppConnectionService.invalidRemotes!=null)
                        XmppConnectionService.invalidRemotes.put(appPrefix+remoteId, new java.util.Date(System.currentTimeMillis()));
                }
            }

        });

        CallEventsBroadcastReceiver.completeWakefulIntent(CallEventsBroadcastReceiver.wakefulIntent);

        IncomingCallActivity.this.finish();
    }

    /**
     * A pending call whose screen stops while the display is on means the user left it, so the
     * alert stops and the screen closes; with the display off, ringing continues.
     */
    @Override
    protected void onStop() {
        super.onStop();
        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
        boolean isScreenOn = pm.isScreenOn();

        if(callPending && isScreenOn){
            stopRinging();
            CallEventsBroadcastReceiver.completeWakefulIntent(CallEventsBroadcastReceiver.wakefulIntent);
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // don't allow back press
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    /**
     * This can run more than once: from the observer, a button, the timeout or onStop. Nulling the
     * player after release makes repeat calls skip the player.
     */
    private void stopRinging() {

        this.getApplicationContext().getContentResolver().unregisterContentObserver(volumeObserver);

        // A player that was never prepared, as with a silent ringtone, is not playing and can't
        // be stopped.
        if(ringerMode == AudioManager.RINGER_MODE_NORMAL && ringtonePlayer != null && ringtonePlayer.isPlaying())
            ringtonePlayer.stop();
        else if(ringerMode == AudioManager.RINGER_MODE_VIBRATE && vibrator != null)
            vibrator.cancel();
        if(ringtonePlayer != null) {
            ringtonePlayer.release();
            ringtonePlayer = null;
        }
    }

    /**
     * Builds the chat address as prefix, id, "@" and the XMPP_SERVER preference; for example "ar"
     * and "42" give "ar42@" followed by the server.
     */
    public static void sendCallMessage(String remoteName,String remoteId,boolean setAsMissed,Context context,String appPrefix) {


        String rId = appPrefix + remoteId + "@" + PreferenceManager.getDefaultSharedPreferences(context).getString("XMPP_SERVER", "");

        String body = "You were on call.";

        // Only the missed case changes the text, and it reads the static videoCall to pick the
        // video wording.
        if(setAsMissed) {
            body = "You missed call.";

            if(videoCall)
                body = "You missed video call.";
        }

        if(body == null || body.equals(""))
            return;

        // The message is handed to XmppConnectionService as a CHAT_MESSAGE action carrying
        // address, name and body.
        Intent intentCallResult = new Intent(context, XmppConnectionService.class);
        intentCallResult.setAction("CHAT_MESSAGE");
        intentCallResult.putExtra("remoteId", rId);
        intentCallResult.putExtra("remoteName", remoteName);
        intentCallResult.putExtra("body", body);
        context.startService(intentCallResult);
    }

    /**
     * Used by the timeout task, the only caller that marks the call as missed.
     */
    private void notifyMissedCall(String remoteName,String remoteId) {
            sendCallMessage(remoteName,remoteId,true, getApplicationContext(), appPrefix);
    }


    /**
     * Decrements the shared ActivityTracker counter; when it reaches -1, handleUserLeave runs and
     * the counter is reset to 0.
     */
    @Override
    protected void onUserLeaveHint() {
        ActivityTracker.counter--;
        if (ActivityTracker.counter == -1) {
            ActivityTracker.handleUserLeave(this);
            ActivityTracker.counter = 0;
        }
    }

    /**
     * An inner class so that onChange can call the activity's stopRinging.
     */
    public class VolumeObserver extends ContentObserver {
        int initialVolume;
        int initialRingerMode;
        Context context;

        public VolumeObserver(Context c, Handler handler) {
            super(handler);
            context = c;

            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            initialVolume = audio.getStreamVolume(AudioManager.STREAM_RING);

            initialRingerMode = audio.getRingerMode();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            int currentVolume = audio.getStreamVolume(AudioManager.STREAM_RING);

            // Any change in ring volume or ringer mode from the snapshot stops the alert; for
            // example, pressing volume down while ringing silences it.
            if (audio.getRingerMode() != initialRingerMode || currentVolume != initialVolume)
                stopRinging();
        }
    }

    private VolumeObserver volumeObserver;

    /**
     * Static so other code can stop the timeout without an instance; it does nothing before the
     * first timer exists.
     */
    public static void cancelCallTimer() {
        if(callTimer != null)
            callTimer.cancel();
    }
}
