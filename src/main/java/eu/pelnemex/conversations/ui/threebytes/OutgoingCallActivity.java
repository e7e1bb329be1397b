/*
 * Runs the screen for an outgoing voice or video call: it reads the callee from the launching
 * intent, shows their avatar, starts the call through CallService and reacts to its callback. On
 * success it registers a receiver for the call's end, rings on the speaker at a raised
 * music-stream volume, and schedules a no-answer timeout. On error or timeout it swaps the call
 * view for a message, an invite button and a banner ad. The flags ignored, callEnded and
 * receiverRegistered let the callback, the timeout, the receiver, the back press and the lifecycle
 * methods skip cleanup that another path has already done.
 */
package eu.pelnemex.conversations.ui.threebytes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.threebytes.callapi.CallService;

import eu.pelnemex.conversations.services.CallStateReporter;
import eu.pelnemex.conversations.services.XmppConnectionService;

import java.util.Date;

import tech.azhar.android.livetalk.R;


public class OutgoingCallActivity extends Activity {

    /**
     * Static, so it is shared with other classes; a successful call start resets element 0 to
     * false.
     */
    public static Boolean stateLock [] = {false};
    /**
     * Static and overwritten from the "videoStatus" extra on each onCreate, so it holds the type
     * of the most recently started call.
     */
    public static boolean videoCall = true;
    private String remoteId = null;
    private String remoteName = null;
    private MediaPlayer ringtonePlayer;
    /**
     * Set by ignoreCall; onSuccess checks it so that a call cancelled before the callback arrives
     * neither rings nor registers the receiver.
     */
    private boolean ignored = false;
    /**
     * Set by onStop and by finishReceiver. It stops the ringtone from starting late and turns the
     * pending timeout into a no-op.
     */
    private boolean callEnded = false;
    /**
     * Tracks whether finishReceiver is registered, so that it is unregistered at most once;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    private boolean receiverRegistered = false;
    /**
     * Music-stream volume read just before the ringtone raises it; each path that stops a playing
     * ringtone writes it back.
     */
    private int savedVolume;
    public boolean callFailed = false;
    private String appPrefix;

    private AudioManager audioManager;

    /**
     * Ends the screen when an "ACTION_STRING_FINISH" broadcast arrives after a successful call
     * start.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String remoteIdRef = intent.getStringExtra("remoteId");
            // The default of true means a broadcast without the extra is treated as answered, so
            // no decline toast is shown.
            boolean answered = intent.getBooleanExtra("answered", true);
            // Unregistered from inside its own callback and the flag cleared, so neither onDestroy
            // nor ignoreCall unregisters it a second time.
            unregisterReceiver(this);
            receiverRegistered = false;
            callEnded = true;

            // The decline toast needs both ids present, answered false and the ids equal; a
            // broadcast about another remote closes the screen silently.
            if(remoteIdRef != null && remoteId != null && answered == false)
                if(remoteIdRef.equals(remoteId))
                    Toast.makeText(context, remoteName+" has declined your call.",
                            Toast.LENGTH_SHORT).show();
            clearCallWindowFlags();
            Log.d("OutgoingcallActivity","called receiver");

            if(ringtonePlayer != null) {
                Log.d("OutgoingcallActivity","called receiver & stopped media player");
                ringtonePlayer.stop();
                ringtonePlayer.release();
                ringtonePlayer = null;
            }
            // Hands the static intent stored on CallEventsBroadcastReceiver to
            // completeWakefulIntent before the activity closes.
            CallEventsBroadcastReceiver.completeWakefulIntent(CallEventsBroadcastReceiver.wakefulIntent);
            finish();
        }
    };

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outgoing_call);
        // The action bar stays hidden while calling and is shown again only on the error and
        // timeout screens.
        getActionBar().hide();
        // Lets the call screen appear over the lock screen, wake the display and keep it on;
        // clearCallWindowFlags removes the same four flags once the call stops.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            getActionBar().setIcon(android.R.color.transparent);
        callFailed = false;
        // Passing callFailed false only creates and loads the banner here; it is attached to the
        // layout later, by showAdPlaceholder on a failure path.
        loadAdBanner(false);
        String label = "Calling to ";
        Bundle bundle = getIntent().getExtras();
        // getExtras is dereferenced directly, so the activity needs an intent that carries extras.
        remoteId = bundle.getString("remoteId");
        remoteName = bundle.getString("remoteName");
        videoCall = bundle.getBoolean("videoStatus");
        appPrefix = bundle.getString("appPrefix");
        // The prefix is joined to remoteId to form the key for the avatar lookup and for
        // invalidRemotes. When the extra is absent, "ar" is used.
        if(appPrefix == null)
            appPrefix = "ar";
        if(videoCall)
        {
            findViewById(R.id.imageBtnIgnore)
                    .setBackgroundResource(R.drawable.ic_ignore_video);
        }
        else
            findViewById(R.id.imageBtnIgnore).setBackgroundResource(R.drawable.ic_ignore);
        ((TextView)findViewById(R.id.textLabel)).setText(label+remoteName+"...");

        final ImageView avatarView = (ImageView) findViewById(R.id.imageAvatar);

        // The lookup returns either an http(s) URL or another value; null falls through to the
        // bundled default avatar.
        String avatarURL = XmppConnectionService.getAvatarURL(appPrefix + remoteId, getApplicationContext(),
                "large");
        if (avatarURL!=null && avatarURL.startsWith("http"))
        {
            // Both remote branches crop the image to the center and then draw it as a circle
            // through RoundedBitmapDrawable; the placeholder shows while loading.
            Glide.with(this)
                    .load(avatarURL)
                    .asBitmap()
                    .centerCrop().placeholder(R.drawable.default_avatar_large)
                    .dontAnimate()
                    .into(new BitmapImageViewTarget(avatarView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            avatarView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }
        else if(avatarURL != null)
        {
            // Not a URL: treat the value as a Facebook user id
            Glide.with(this)
                    .load("https://graph.facebook.com/v2.5/" + avatarURL + "/picture?type=large")
                    .asBitmap()
                    .centerCrop().placeholder(R.drawable.default_avatar_large)
                    .dontAnimate()
                    .into(new BitmapImageViewTarget(avatarView) {
                        @Override
                        protected void setResource(Bitmap resource) {
                            RoundedBitmapDrawable circularBitmapDrawable =
                                    RoundedBitmapDrawableFactory.create(getApplicationContext().getResources(), resource);
                            circularBitmapDrawable.setCircular(true);
                            avatarView.setImageDrawable(circularBitmapDrawable);
                        }
                    });
        }
        else
            Glide.with(this).load(R.drawable.default_avatar_large)
                .placeholder(R.drawable.default_avatar_large)
                    .into(avatarView);
        // "Y" is reported before the call is placed; each failure, timeout or cancel path reports
        // "N".
        CallStateReporter.reportState("Y", getApplicationContext());
        // The callback runs later, so any field it reads, such as ignored or callEnded, may
        // already have been changed by the user or the lifecycle.
        CallService.getDefaultInstance().initiateCall(remoteId, videoCall, this, appPrefix, new CallService.Callback() {
            @Override
            public void onError(Exception ex) {
                ex.printStackTrace();
                // Only the "INVALID_REMOTE" message records the current time under appPrefix +
                // remoteId; a later onSuccess removes that key.
                if(ex.getMessage() != null && ex.getMessage().equals("INVALID_REMOTE") && XmppConnectionService.invalidRemotes != null)
                    XmppConnectionService.invalidRemotes.put(appPrefix + remoteId, new Date(System.currentTimeMillis()));
                CallStateReporter.reportState("N", getApplicationContext());
                getActionBar().setTitle(remoteName);
                getActionBar().setSubtitle("");
                clearCallWindowFlags();
                findViewById(R.id.imageBtnIgnore).setVisibility(View.GONE);
                getActionBar().show();
                final TextView errorView = (TextView)findViewById(R.id.textViewErr);

                // The version message is used only for an audio call failing with "INVALID_AUDIO";
                // every other error, including the same message on a video call, gets the offline
                // message.
                if(!videoCall && ex!= null && "INVALID_AUDIO".equals(ex.getMessage()))
                    errorView.setText("Could not make audio call, your friend is on older version of this app");
                else
                    errorView.setText("Oops, it looks like "+remoteName+"'s phone has been off/disconnected for a while. \n"+
                                "Retry after sometime.");
                errorView.setVisibility(View.VISIBLE);
                // Set before showAdPlaceholder, so if the banner was not created in onCreate, the
                // fallback to loadAdBanner both creates it and attaches it.
                callFailed = true;
                showAdPlaceholder();
                getActionBar().setDisplayHomeAsUpEnabled(true);
                findViewById(R.id.imageAvatar).setVisibility(View.GONE);
                findViewById(R.id.textLabel).setVisibility(View.GONE);
                findViewById(R.id.textBackground).setVisibility(View.GONE);
                final Button btnMsgYourFrnd = (Button)findViewById(R.id.btnMsgYourFrnd);
                // Opens a share chooser with an invite link built from the package name, hides the
                // button and the error text, then closes the screen through ignoreCall, which
                // reports "N" again.
                btnMsgYourFrnd.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                  String shareBody = "Hi, Video call with me : https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                  Intent sharingIntent = new Intent();
                  sharingIntent.setAction(Intent.ACTION_SEND);
                  sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                  sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Video calls");
                  sharingIntent.setType("text/plain");
                  startActivity(Intent.createChooser(sharingIntent, "Invite a friend"));
                  v.setVisibility(View.GONE);
                  errorView.setVisibility(View.GONE);
                  ignoreCall(v);
                    }
                });
                btnMsgYourFrnd.setVisibility(View.VISIBLE);

            }

            @Override
            public void onSuccess() {

                if(XmppConnectionService.invalidRemotes != null)
                    XmppConnectionService.invalidRemotes.remove(appPrefix + remoteId);
                // The user already left with ignoreCall before the call came up, so "N" is
                // reported again here and nothing else is set up.
                if(ignored) {
                  CallStateReporter.reportState("N", getApplicationContext());
                  return ; //If canceled pressed as onSuccess callback is received
                  }
                if(finishReceiver != null) {
                    // The filter matches the bare action string "ACTION_STRING_FINISH", which is
                    // what the sender must use.
                    IntentFilter f = new IntentFilter("ACTION_STRING_FINISH");
                    registerReceiver(finishReceiver, f);
                    receiverRegistered = true;
                }
                final TextView errorView = (TextView)findViewById(R.id.textViewErr);

                audioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
                // Rings only in normal ringer mode, and not once onStop has ended the call. In
                // silent or vibrate mode ringtonePlayer stays null, so the stop and restore blocks
                // are skipped everywhere.
                if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && !callEnded) {
                    ringtonePlayer = MediaPlayer.create(getApplicationContext(), R.raw.outgoing_ringtone);
                    savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Sets the stream to three quarters of its maximum using integer division, for
                    // example a maximum of 15 gives 7 + 3 = 10.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume /2 + maxVolume /4,
                                                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    ringtonePlayer.setLooping(true);
                    audioManager.setSpeakerphoneOn(true);
                    ringtonePlayer.start();
                }

                // The timeout uses these captured copies, so it stops the player that was started
                // here even if the field is changed before it fires.
                final MediaPlayer player = ringtonePlayer;
                final AudioManager localAudio = audioManager;
                // Give up on the call if it is not answered within 25 seconds
                errorView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // callEnded is set by onStop and by finishReceiver, so leaving the screen
                        // or a finish broadcast before the delay cancels all of the timeout's
                        // work.
                        if(callEnded)
                            return; //If the call has already ended
                        clearCallWindowFlags();
                        findViewById(R.id.imageBtnIgnore).setVisibility(View.GONE);
                        getActionBar().setTitle(remoteName);
                        getActionBar().setSubtitle("");
                        // player is null when the phone was not in normal ringer mode, so no
                        // volume or speaker state is restored in that case.
                        if(player != null) {
                            player.stop();
                            localAudio.setSpeakerphoneOn(false);
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
                                                         AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                        }
                        // Any exception while building the no-answer view is swallowed, which
                        // leaves the screen partly updated.
                        try {
                            TextView textViewFrndName = (TextView) findViewById(R.id.textViewFrndName);
                            textViewFrndName.setText(remoteName);
                            textViewFrndName.setVisibility(View.GONE);
                            getActionBar().show();
                            errorView.setText(remoteName + " has not answered your call right now.\n" +
                                              "Please try after sometime");
                            errorView.setVisibility(View.VISIBLE);
                            callFailed = true;
                            showAdPlaceholder();
                            findViewById(R.id.imageAvatar).setVisibility(View.GONE);
                            findViewById(R.id.textLabel).setVisibility(View.GONE);
                            findViewById(R.id.textBackground).setVisibility(View.GONE);
                            getActionBar().setDisplayHomeAsUpEnabled(true);
                            CallStateReporter.reportState("N", getApplicationContext());
                            final Button btnMsgYourFrnd = (Button) findViewById(R.id.btnMsgYourFrnd);
                            // Same invite flow as the error path, with different wording and
                            // chooser title; it ends with ignoreCall to close the screen.
                            btnMsgYourFrnd.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {
                                    String shareBody = "Hi, I invite you to call me: https://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName();
                                    Intent sharingIntent = new Intent();
                                    sharingIntent.setAction(Intent.ACTION_SEND);
                                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                                    sharingIntent.setType("text/plain");
                                    startActivity(Intent.createChooser(sharingIntent, "Share via"));
                                    v.setVisibility(View.GONE);
                                    ignoreCall(v);
                                }
                            });
                            btnMsgYourFrnd.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        }

                    }
                }, 25000);
                // Runs right after scheduling the timeout, so element 0 becomes false as soon as
                // the call has started successfully.
                synchronized (stateLock[0]) {
                    stateLock[0] = false;
                }
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("OutgoingcallActivity", "called onStopped");
        // The guard makes this cleanup run once per activity, even when onStop follows a finish
        // already triggered by the receiver or by ignoreCall.
        if(!callEnded)
        {
            callEnded = true;
            clearCallWindowFlags();
            Log.d("OutgoingcallActivity","called onStopped & stopping media player if playing");
            if(ringtonePlayer != null) {
                ringtonePlayer.stop();
                // Undoes the speakerphone and volume changes made before the ringtone started,
                // then releases the player.
                audioManager.setSpeakerphoneOn(false);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
                                             AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                ringtonePlayer.release();
                ringtonePlayer = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A receiver still registered, after a timeout or when the screen is left while ringing,
        // goes with the screen.
        if(receiverRegistered)
            unregisterReceiver(finishReceiver);
    }

    private void clearCallWindowFlags()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Used for the cancel action, for the back button (with a null view) and for both invite
     * buttons. It marks the call as ignored, reports "N" and restores audio; the player is only
     * stopped here and is released in onStop after finish.
     */
    public void ignoreCall(View v)
    {
        ignored = true;
        CallStateReporter.reportState("N", getApplicationContext());
        // Unregisters only if onSuccess registered the receiver and it has not yet unregistered
        // itself.
        if(receiverRegistered)
            unregisterReceiver(finishReceiver);
        receiverRegistered = false;
        clearCallWindowFlags();
        if(ringtonePlayer != null) {
            ringtonePlayer.stop();
            audioManager.setSpeakerphoneOn(false);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume,
                                         AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back acts as cancel, so leaving by back always reports "N" and restores audio.
        ignoreCall(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow is enabled only on the error and timeout screens, where "N" has already
            // been reported, so a plain finish is enough.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void showAdPlaceholder()
    {
        // removeAllViews empties the placeholder before the banner is added, so calling this again
        // does not fail on a view that already has this parent.
        if (adView != null) {
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_adplaceholder);
            frameLayout.setVisibility(View.VISIBLE);
            frameLayout.removeAllViews();
            frameLayout.addView(adView);
        }
        else
        {
            // Reached only when onCreate's call did not create the banner, for example when ads
            // were off then; it retries and, because callFailed is true by now, attaches the
            // banner.
            loadAdBanner(false);
        }
    }
    AdView adView = null;
    public boolean adShown = false;
    public void loadAdBanner(boolean scheduled){
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.fl_adplaceholder);
        // A banner is created only when the remote config network equals "GOOGLE" and the
        // "showAdmobAds" preference is on, which is its default.
        if (
                XmppConnectionService.remoteConfig.getString("native_ads_network").equals("GOOGLE")
                        && PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("showAdmobAds", true)
                )
        {
            // The banner is created and loaded once per activity; later calls reuse the same view.
            if (adView == null) {
                adView = new AdView(getApplicationContext());
                adView.setAdSize(AdSize.SMART_BANNER);
                adView.setAdUnitId(XmppConnectionService.remoteConfig.getString("admob_ads_id_banner_on_outgoing_ar"));
                if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                    AdRequest adRequest = new AdRequest.Builder()
                            .addTestDevice("YOUR_TEST_DEVICE_ID")
                            .build();
                    adView.loadAd(adRequest);
                }
            }
            // While the call is still in progress the loaded banner stays detached; it is moved
            // into the placeholder only after a failure.
            if (callFailed) {
                frameLayout.setVisibility(View.VISIBLE);
                frameLayout.removeAllViews();
                // A view can have only one parent, so the banner is taken out of any current
                // parent before it is added to the placeholder.
                ViewGroup parent = (ViewGroup) adView.getParent();
                if (parent != null) {
                    parent.removeView(adView);
                }
                frameLayout.addView(adView);
            }

        }
    }


}
