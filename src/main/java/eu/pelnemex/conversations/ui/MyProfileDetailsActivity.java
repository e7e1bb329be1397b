/*
 * Shows one dating-style user profile, in one of two modes: the signed-in user's own profile,
 * which can be edited, or another user's profile, which is read-only and offers like, invite, chat
 * and report actions. loadProfile works out whose profile this is from intent extras or shared
 * preferences and lays out the views. reloadProfile, the base activity's hook, then reads the
 * profilesinfo node from Firebase Realtime Database, listens to the like counter and the "pc"
 * picture children, and refreshes every section. Dialog edits go straight into preferences and are
 * also gathered in pendingUpdates, which saveProfileInfo pushes when the activity pauses with
 * pendingSave set. Pictures travel from the picker or camera through attachImage into
 * ProfilePictureUploader, and swiping moves picIndex around profilePics.
 */
package eu.pelnemex.conversations.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.threebytes.callapi.CallService;

import eu.pelnemex.conversations.AppConfig;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.firebase.ProfilePictureUploader;
import eu.pelnemex.conversations.firebase.model.FirebaseProfileInfo;
import eu.pelnemex.conversations.firebase.model.FirebaseProfilePics;
import eu.pelnemex.conversations.firebase.model.FirebaseUserProfile;
import eu.pelnemex.conversations.friends.FriendRequestManager;
import eu.pelnemex.conversations.device.DeviceInfo;
import eu.pelnemex.conversations.utils.TimeUtils;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.threebytes.Custom_CameraActivity;
import eu.pelnemex.conversations.ui.threebytes.DeviceUtils;
import eu.pelnemex.conversations.ui.threebytes.FirebaseUser;
import eu.pelnemex.conversations.ui.threebytes.LandingActivity;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;

import tech.azhar.android.livetalk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MyProfileDetailsActivity extends XmppActivity {
    /**
     * Image view found in updateViews. The upload callback and the swipe handlers reuse it to
     * reload whichever picture currentPicUrl selects.
     */
    ImageView profileImageView;
    /**
     * Identity of the displayed profile. For the own profile, profileId is "ar" plus the stored
     * USER_ID, while city, country, last-seen and picture count arrive only as intent extras for
     * other users. picBasePath is the remote-config base, plus profileId, plus "%2F", the
     * URL-encoded slash, so a stored picture name can be appended directly.
     */
    private String profileName, profileId, profileFbId, profileCity, profileCountry, profileLastSeen, profilePicCount, picBasePath;
    /**
     * waitDialog covers the one-shot profile read in loadProfileInfo. uploadDialog covers a
     * picture upload and can cancel the uploader.
     */
    ProgressDialog waitDialog,uploadDialog;
    /**
     * Listener handles are kept so removeListeners can detach them from likesRef, picsRef and the
     * server time offset on pause, on stop and before a reload adds new ones.
     */
    ValueEventListener likesListener;
    ChildEventListener picsListener;
    ValueEventListener picsValueListener;
    ValueEventListener offsetListener;
    /**
     * Preference keys for the own profile's fields. Each numeric field is stored as a long that
     * indexes the matching string array, both in the spinners and in the update*View methods.
     */
    final String lookingForKey="p_lookingfor";
    final String relationshipKey="p_relationship";
    final String eyeColorKey="p_eyecolor";
    final String hairColorKey="p_haircolor";
    final String heightKey="p_height";
    final String bodyTypeKey="p_bodytype";
    final String smokingKey="p_smoking";
    final String drinkingKey="p_drinking";
    final String livingKey="p_living";
    final String kidsKey="p_kids";
    final String educationKey="p_education";
    final String statusKey="p_status";
    final String ageKey="p_age";
    final String cityNameKey="CITY_NAME";
    final String nameKey="p_name";
    final String likesKey="p_likes";
    final String userIdKey="p_userid";

    private boolean profileLoading = false;
    /**
     * Selects the mode. When true, values are read from shared preferences and the edit icons are
     * shown. When false, values come from profileInfo and the invite and report controls are
     * shown.
     */
    boolean ownProfile = false;
    /**
     * Blocks a second like from this activity instance only. onNewIntent resets it when another
     * profile is opened, and nothing here stores it.
     */
    boolean alreadyLiked = false;
    /**
     * When true, onPause calls saveProfileInfo. setProfileInfo sets it on every edit path except
     * copy and share, and reloadProfile sets it when the own profile is fetched for the first
     * time.
     */
    boolean pendingSave = false;
    /**
     * Data of the profile being viewed, deserialized from the profilesinfo node. It starts empty,
     * so every null field makes the views fall back to index 0 or a placeholder until the read
     * completes.
     */
    FirebaseProfileInfo profileInfo = new FirebaseProfileInfo();
    /**
     * URIs waiting to be uploaded. For the camera, the target URI is stored before the camera
     * activity starts. If the service is not bound when a result arrives, the URI stays here until
     * reloadProfile uploads it.
     */
    private final List<Uri> pendingUris = new ArrayList<>();
    /**
     * Which picture is shown. It holds a stored picture name that is resolved against picBasePath,
     * a full URL containing "://", or the fb id. null means the fb id or computed default is
     * shown.
     */
    private String currentPicUrl = null;
    /**
     * Pictures the swipe handlers cycle through. An fb entry with a null key may be seeded at
     * index 0, and listenProfilePics inserts each database picture at the front, so the newest
     * added child comes first.
     */
    private ArrayList<FirebaseProfilePics> profilePics = new ArrayList<>();
    /**
     * Current position in profilePics. It wraps at both ends in the swipe handlers.
     */
    private int picIndex= 0;
    /**
     * The set-id dialog. claimProfileId dismisses it after a successful claim.
     */
    AlertDialog dialog= null;
    /**
     * Cleared when the user cancels the upload dialog, so a late success callback still records
     * the URL but shows no toast and does not reload the image.
     */
    boolean uploadEnabled= true;

    /**
     * The "pc" child of profileRef. Kept so removeListeners can detach picsListener from it.
     */
    public DatabaseReference picsRef = null;


    /**
     * Changed fields keyed by the short names of the profilesinfo node (for example "ht" for
     * height, "st" for status). saveProfileInfo sends them with updateChildren. Nothing here
     * removes entries, so values queued earlier are sent again on each later save.
     */
    HashMap<String,Object> pendingUpdates = new HashMap<>();
    /**
     * Set by initRefs(false) to profilesinfo/<bare id>. Every read and write of the profile node
     * goes through it.
     */
    public DatabaseReference profileRef = null;
    /**
     * Set by initRefs(true) to profilesinfo/<bare id>/lk, the like counter used by listenLikes and
     * incrementLikes.
     */
    public DatabaseReference likesRef = null;

    /**
     * The layout must be inflated before loadProfile, because updateViews looks up its views right
     * away. The ads load afterwards into placeholders in the same layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_image);
        loadProfile();
        loadTopAd();
       loadBottomAd();

    }

    /**
     * Works out whose profile is shown and lays out the static views. It loads no remote data,
     * which happens later in reloadProfile. profileId must end up non-null, because the
     * own-profile check calls equals on it.
     */
    private void loadProfile() {
        ownProfile = getIntent().getBooleanExtra("ownProfile",false);
        if (ownProfile) {
            profileName = getPreferences().getString("USER_NAME","My Profile");
            // A stored USER_NAME equal to the "My Profile" placeholder counts as unset, so
            // PET_NAME is tried next with the same default.
            if (profileName.equals("My Profile")) profileName = getPreferences().getString("PET_NAME","My Profile");
            profileId = "ar"+getPreferences().getString("USER_ID","");
            profileFbId = getPreferences().getString("USER_FB_ID",null);
        }
        else {
            profileName = getIntent().getStringExtra("profileName");
            profileId = getIntent().getStringExtra("profileId");
            profileFbId = getIntent().getStringExtra("profileFbId");
            profileCity = getIntent().getStringExtra("profileCity");
            profileCountry = getIntent().getStringExtra("profileCountry");
            profileLastSeen = getIntent().getStringExtra("profileLastSeen");
            profilePicCount = getIntent().getStringExtra("profilePicCount");
        }

        // An intent that names the signed-in user's own id switches to own mode even when the
        // ownProfile extra was false. For example, profileId "ar42" with USER_ID "42" gives the
        // editable view.
        if (profileId.equals("ar"+getPreferences().getString("USER_ID",""))) {
            ownProfile = true;
            profileName = getPreferences().getString("USER_NAME","My Profile");
            profileFbId = getPreferences().getString("USER_FB_ID",null);
        }
        // Reads remote config through xmppConnectionService, so that field has to be set by the
        // time loadProfile runs.
        picBasePath = xmppConnectionService.remoteConfig.getString("vivid_heat_profile_base_path")+profileId+"%2F";
        if (ownProfile) {
            currentPicUrl = getPreferences().getString("DEFAULT_PICTURE",null);
            // An empty DEFAULT_PICTURE is treated as unset and written back as null, so the later
            // null checks in setDefaultPicture and recordLike see a single "no default" state.
            if (currentPicUrl!=null && currentPicUrl.equals("")) {
                currentPicUrl = null;
                getPreferences().edit().putString("DEFAULT_PICTURE",null).apply();
            }
        }
        if (getActionBar()!=null) getActionBar().setTitle(profileName);
        // The list is rebuilt from scratch. For the own profile with an fb id, that id becomes a
        // keyless first entry, and it becomes the shown picture when no default picture is stored.
        profilePics = new ArrayList<FirebaseProfilePics>();
        if (ownProfile) {
            if (profileFbId!=null) {
                FirebaseProfilePics fbPic = new FirebaseProfilePics(null,profileFbId,null);
                profilePics.add(0,fbPic);
                if (currentPicUrl==null) currentPicUrl = profileFbId;
            }
        }
        // Sets up visibility, touch handling and the first image load from the identity fields
        // just resolved.
        updateViews();

    }

    /**
     * Resets picture browsing and detaches old listeners before fresh ones are attached. Without
     * this, each reload would add duplicate children to profilePics. It also re-seeds the fb
     * entry, because clear() removed the one loadProfile added.
     */
    @Override
    void reloadProfile() {
        profileLoading = true;
        picIndex = 0;
        profilePics.clear();
        removeListeners();

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        if (ownProfile) {
            if (profileFbId!=null) {
                FirebaseProfilePics fbPic = new FirebaseProfilePics(null,profileFbId,null);
                profilePics.add(0,fbPic);
                if (currentPicUrl==null) currentPicUrl = profileFbId;
            }
        }
        // p_fetchprofile starts true and is set false once the remote profile has been read or
        // found empty. Only the first own-profile reload therefore fetches from the server, and
        // later reloads render from preferences.
        boolean fetchProfile = getPreferences().getBoolean("p_fetchprofile",true);
        if (ownProfile) {
            // For the own profile, preferences already hold the data, so the sections are drawn
            // before any network work.
            refreshAll();
            if (fetchProfile) {
                // After the first fetch, applyProfileInfo merges remote values into preferences.
                // pendingSave makes onPause write the merged state, including verification type
                // and name, back to the node.
                pendingSave = true;
                showWaitDialog();
                loadProfileInfo();
            } else listenLikes();
            // Uploads picker or camera results that arrived while the service was unbound.
            // Iterator.remove lets the loop drain the list without a concurrent modification
            // error.
            for (Iterator<Uri> i = pendingUris.iterator(); i.hasNext(); ) {
                Uri uri = i.next();
                uploadPicture(uri);
                i.remove();
            }
        }
        else {
            showWaitDialog();
            loadProfileInfo();
        }
        // Pictures are listened to in both modes. The "pc" child exists under every profile node.
        listenProfilePics();
    }

    /**
     * The Cancel button only dismisses the dialog, draws what is already known and hides the
     * spinner. The outstanding Firebase read is not cancelled, and its callback will still refresh
     * the views later.
     */
    public void showWaitDialog() {
        waitDialog = new ProgressDialog(this);
        waitDialog.setMessage("Please wait...");
        waitDialog.setCancelable(true);
        waitDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                refreshAll();
                ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);
            }
        });
        waitDialog.show();
    }

    /**
     * Clears the field after dismissing, so onStop does not dismiss the same dialog a second time.
     */
    public void hideWaitDialog() {
        if (waitDialog!=null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            waitDialog=null;
        }
    }

    /**
     * Dismisses a still-visible wait dialog, so a dialog attached to a stopped activity does not
     * stay on screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        removeListeners();

        if (waitDialog!=null && waitDialog.isShowing()) {
            waitDialog.dismiss();
            waitDialog=null;
        }
    }
    /**
     * Saves before detaching listeners. saveProfileInfo uses profileRef, not the listeners, so
     * this order only matters for readability.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (pendingSave) saveProfileInfo();
        removeListeners();
    }

    /**
     * Detaches the listeners whose handles are stored. Each ref and listener pair is checked for
     * null, because either may never have been created for this profile.
     */
    private void removeListeners() {
        if (likesRef!=null && likesListener!=null) {
            likesRef.removeEventListener(likesListener);
        }
        if (picsRef!=null && picsListener!=null) {
            picsRef.removeEventListener(picsListener);
        }
        if (picsRef!=null && picsValueListener!=null) {
            picsRef.removeEventListener(picsValueListener);
        }
        if (offsetListener!=null) {
            FirebaseDatabase.getInstance().getReference(".info/serverTimeOffset").removeEventListener(offsetListener);
        }
    }

    @Override
    protected void onRefreshEmpty() {
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    /**
     * Rebuilds the options menu, so the settings item and the friend-requests item reflect the
     * current mode and state.
     */
    @Override
    public void onResume() {
        super.onResume();
        invalidateOptionsMenu();
    }

    /**
     * Handles the activity being reused for a different profile through the SINGLE_TOP flags used
     * in showUpdatePrompt. An intent that names the same profileId, or no profileId, is ignored.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent!=null && profileId!=null) {
            if (intent.getStringExtra("profileId")!=null && !profileId.equals(intent.getStringExtra("profileId"))) {
                this.setIntent(intent);
                profileInfo = new FirebaseProfileInfo();

                // ownProfile is reset before loadProfile, so the mode is derived again from the
                // new intent and from the own-id comparison rather than kept from the previous
                // profile.
                ownProfile = false;
                alreadyLiked = false;
                pendingSave = false;
                picIndex = 0;
                profilePics.clear();
                currentPicUrl = null;

                loadProfile();
                // Scrolls back to the top, so the view shows the new profile from its start.
                final ScrollView scrollView = (ScrollView)findViewById(R.id.profile_scrollview);
                this.runOnUiThread(new Runnable() {
                    public void run() {
                        scrollView.scrollTo(0,0);
                    }
                });
                // Only an intent that asks for the own profile triggers a data reload here. Other
                // profiles opened this way show only the fields loadProfile sets from the extras.
                if (intent.getBooleanExtra("ownProfile",false)) {
                    reloadProfile();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shared click handler for the edit icons and the id row, dispatched by view id. Every path
     * except copy and share sets pendingSave, so the next onPause pushes whatever the opened
     * dialog changes.
     */
    public void setProfileInfo(View v){
        if(v.getId()==R.id.profile_status_edit){
            showStatusDialog();
        }else if(v.getId()==R.id.profile_education_edit){
            showEducationDialog();
        }else if(v.getId()==R.id.profile_verify_edit){
            showLoginPrompt();
        }else if(v.getId()==R.id.profile_basicinfo_edit){
            showBasicInfoDialog();
        }else if(v.getId()==R.id.profile_moreinfo_edit){
            showMoreInfoDialog();
        }else if(v.getId()==R.id.profile_myid_values || v.getId()==R.id.profile_myuserid_share ||
                v.getId()==R.id.profile_myuserip_copy){

            // The id actions need a claimed p_userid. Without one, any of the three views opens
            // the set-id dialog. With one, tapping the id text itself does nothing except set
            // pendingSave.
            String userId = getPreferences().getString("p_userid",null);
            if(userId==null){
                showSetIdDialog();
            }else{
                if(v.getId()==R.id.profile_myuserip_copy){
                    copyProfileId();
                    return;
                }else if(v.getId()==R.id.profile_myuserid_share){
                    shareProfileLink();
                    return;
                }
            }

        }

        pendingSave = true;
    }


    /**
     * Builds the dialog to claim a public profile id. A failure anywhere while building it, such
     * as an email without "@", where substring(0,-1) throws, is caught and the dialog simply does
     * not appear.
     */
    private void showSetIdDialog(){
        try{
        android.app.AlertDialog.Builder dialogBuilder = new     android.app.AlertDialog.Builder(this);
        dialogBuilder.setTitle("Set Profile Id");
        View dialogLayout = getLayoutInflater().inflate(R.layout.profile_profileid, null);
        final EditText editText = (EditText) dialogLayout.findViewById(R.id.profile_myprofileid_edittext);
        TextView title = (TextView) dialogLayout.findViewById(R.id.profile_myprofileid_errorview);
        // Suggests the part of the account email before "@", with dots removed. For example,
        // "a.b.c@host" gives "abc". Without an email the field starts empty.
        String email = CallService.getDefaultInstance().getEmail(getApplicationContext());
        String userId =  null;
        if(email!=null){
            userId = email.substring(0,email.indexOf("@"));
            userId= userId.replace(".","");
        }else {
            userId = null;
        }
        editText.setText(userId);
        dialogBuilder.setView(dialogLayout);
        dialogBuilder.setNeutralButton(getString(R.string.cancel),null);
        // This placeholder listener is replaced after show() by a View.OnClickListener on the
        // button itself, which keeps the dialog open when the id is rejected.
        dialogBuilder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });

        dialog = dialogBuilder.create();
        dialog.show();

        // Can only run after dialog.show(), because getButton returns the button only once the
        // dialog has been created and shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                showToast("Verifying id. Please wait...");
                String ID = null;

                if(editText.getText()!=null){
                    ID = editText.getText().toString().toLowerCase();
                    // The id is lowercased and must be longer than 5 characters, so "abcde" is
                    // rejected and "abcdef" goes to claimProfileId.
                    if(ID.length()>5){
                        claimProfileId(ID);
                    }else{
                        showToast("Id minimum length should be 5 char");
                    }
                }else {
                    showToast("Id minimum length should be 5 char");
                }

            }
        });

        }catch (Exception e){

        }
    }


    /**
     * Posts the toast to the UI thread, because it is called from Firebase transaction code as
     * well as from click handlers.
     */
    public void showToast(final String message){
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MyProfileDetailsActivity.this,message,Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Claims profileids/<id> with a transaction, so two users cannot take the same id. The node is
     * written only when it is still empty, and the value written is the current profile's id, name
     * and fb id. The id is trimmed only for the database path.
     */
    public void claimProfileId(final String profileIdValue){
        FirebaseDatabase database = FirebaseDatabase.getInstance(xmppConnectionService.getFirebaseApp());
        DatabaseReference ref = database.getReference("profileids").child(profileIdValue.trim());
        if(ref!=null){
            ref.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {

                    // doTransaction may be run again with fresh data if the node changes
                    // concurrently. An empty node is claimed, and an existing one aborts, which
                    // makes onComplete report success as false.
                    if(mutableData.getValue()==null){
                        mutableData.setValue(new FirebaseUserProfile(profileId,profileName,profileFbId));
                        return Transaction.success(mutableData);
                    }else{
                        showToast("Entered profile id already assigned to other user.");
                        return Transaction.abort();
                    }

                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean success, DataSnapshot dataSnapshot) { // This method will be called once with the results of the transaction.
                    Log.d("conversations", "firebase profile liked postTransaction:onComplete:" + databaseError);
                    // Only a committed claim updates local state. Storing p_userid makes later id
                    // taps copy or share instead of reopening the dialog, and makes
                    // saveProfileInfo send it as "pd".
                    if(success){

                         if(dialog!=null){
                            showToast("Successfully updated.");
                            dialog.dismiss();
                        }
                        getPreferences().edit().putString(userIdKey,profileIdValue).apply();
                        updateUserIdView();



                    }

                }
            });
        }


    }
    /**
     * Builds the share link by replacing "_ah/api/" in the CallService server URL with "pid/" and
     * appending the claimed id. For example, "<host>/_ah/api/" with id "abcdef" becomes
     * "<host>/pid/abcdef".
     */
    private void shareProfileLink() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        String urlProfile = CallService.getDefaultInstance().getServerUrl(("ar"),getApplicationContext()).replace("_ah/api/","pid/");
        String message = "click to chat with me: "+urlProfile+getPreferences().getString(userIdKey,null);
        // The greeting includes the name unless it is still the "My Profile" placeholder.
        if(!profileName.equals("My Profile")){
            message = "Hi, My name is "+profileName+", click to chat with me: "+urlProfile+getPreferences().getString(userIdKey,null);
        }
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getString(R.string.invite_contact)));

    }

    /**
     * Puts the claimed p_userid on the clipboard under the label "p_userid". Nothing is copied and
     * no toast is shown when the clipboard service is unavailable.
     */
    public void copyProfileId(){
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        String userId = getPreferences().getString(userIdKey,null);
        ClipData clip = null;
        if (clipboard != null) {
            clip = ClipData.newPlainText(userIdKey, userId);
           clipboard.setPrimaryClip(clip);
            Toast.makeText(getApplicationContext(), "ProfileId Copied. Share it with friends and ask them to add.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Updates the count on screen first, then increments the server counter in a transaction and
     * records who liked. A null local count is treated as 0, so the first like shows 1.
     */
    public void onProfileLiked(View v) {
        if (alreadyLiked) {
            Toast.makeText(getApplicationContext(),"You already liked the profile.", Toast.LENGTH_SHORT).show();
        } else if (ownProfile) {
            Toast.makeText(getApplicationContext(),"You liked your own profile!!", Toast.LENGTH_SHORT).show();
        } else {
            alreadyLiked = true;
            if (profileInfo.lk==null) profileInfo.lk = 0L;
            profileInfo.lk = profileInfo.lk+1;
            updateLikesView();
            incrementLikes();
        }
    }

    /**
     * For the own profile, the same button opens the picture menu. For others, it runs the
     * friend-request flow on the statuses kept by FriendRequestManager. An accepted or self-sent
     * request, or one of the two fixed service ids, opens chat. Otherwise the user is sent to
     * login, told the request is pending, asked to accept, or an invite is sent.
     */
    public void onProfileInvited(View v) {
        if (ownProfile) {
            showUploadMenu();
        } else {
            final FriendRequestManager manager = FriendRequestManager.getInstance(getApplicationContext());
            Jid jid = null;
            try {
                // The JID is the profile id at the stored XMPP_SERVER. A parse failure leaves jid
                // null, and the invite branch below then skips sending the request.
                jid = Jid.fromString(profileId+"@"+(getPreferences().getString("XMPP_SERVER","")));
            } catch (InvalidJidException e) {
                e.printStackTrace();
            }
            // jid is reassigned in the try block, so it is not effectively final. This final copy
            // lets the accept dialog's listener use it.
            final Jid jidCopy = jid;
            // request states: "0" invited by me, "1" invitation received, "3" accepted
            if ((manager.hasStatus(profileId,"3")
                    || manager.hasStatus(profileId,"0")
                    || profileId.equals("dvtalk2strangers")
                    || profileId.equals("dvsupport"))) {
                // Profiles whose id contains "liveuser" cannot be opened for chat from here, even
                // when a request is recorded.
                if (profileId.contains("liveuser")) {
                    Toast.makeText(getApplicationContext(),"You can't chat till user accept your friend request.", Toast.LENGTH_SHORT).show();
                } else {
                    // The contact is looked up in the roster of the first account only. finish()
                    // closes this profile, so back navigation returns to the screen before it.
                    Contact contact = xmppConnectionService.getAccounts().get(0).getRoster().getContact(jid);
                    switchToConversation(xmppConnectionService.createConversation(contact.getName(), contact.getJid(), false));
                    finish();
                }
            } else {
                // A user with neither a USER_ID nor a stored referrer, or without a USER_NAME, is
                // not set up to send invites. This profile is stored as the referrer so the login
                // flow can pick it up, and the login prompt is shown.
                String userId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID",null);
                String referrer = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("referrer",null);
                if ((userId==null && referrer==null) || getPreferences().getString("USER_NAME",null)==null) {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("referrer",profileId).apply();
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("referrerName",profileName).apply();
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("referrerFbId",profileFbId).apply();
                    showLoginPrompt();
                } else if (manager.hasStatus(profileId,"0")) {
                    Toast.makeText(getApplicationContext(),"You already invited the user.", Toast.LENGTH_SHORT).show();
                } else if (manager.hasStatus(profileId,"1")) {
                    // Status "1" means this user received a request from the profile. Accepting
                    // stores status "3" and sends the reply through sendFriendRequest with the
                    // accept flag set to true.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    // set title
                    alertDialogBuilder.setTitle("Request");

                    // set dialog message
                    alertDialogBuilder
                            .setMessage("Are you sure to accept friend request?")
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if (dialog!=null) {
                                        dialog.dismiss();
                                    }
                                    manager.saveRequest(profileName, profileId+"@"+(getPreferences().getString("XMPP_SERVER","")), "3",profileFbId);
                                    if (jidCopy != null) {
                                        xmppConnectionService.sendFriendRequest(profileName, jidCopy, true);
                                    }
                                    Toast.makeText(getApplicationContext(), "Friend request accepted.", Toast.LENGTH_SHORT).show();
                                    ((ImageView) findViewById(R.id.profile_invite)).setBackgroundResource(R.drawable.firebase_add_friend_chat);
                                }
                            })
                            .setNeutralButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (dialog!=null) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                    // create alert dialog
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();
                }  else {
                    // Every fifth invite, with a count of 5, 10 and so on, from a user with no fb
                    // id and no default picture shows the update prompt instead of sending. The
                    // count is incremented either way, so at count 5 the prompt appears, 6 is
                    // stored, and the next tap sends.
                    int count = getPreferences().getInt("inviteCount",0);
                    if (getPreferences().getString("USER_FB_ID",null)==null && getPreferences().getString("DEFAULT_PICTURE",null)==null && count>0 && count%5==0) {
                        getPreferences().edit().putInt("inviteCount",count+1).apply();
                        showUpdatePrompt(null);
                    } else {
                        getPreferences().edit().putInt("inviteCount",count+1).apply();
                        // Status "0" is stored before the XMPP request is sent, so the icon and
                        // later taps treat the user as invited even if jid parsing failed and
                        // nothing was sent.
                        manager.saveRequest(profileName,profileId+"@"+(getPreferences().getString("XMPP_SERVER","")), "0",profileFbId);
                        if (jid!=null) xmppConnectionService.sendFriendRequest(profileName, jid, false);
                        Toast.makeText(getApplicationContext(),"Invite request sent.", Toast.LENGTH_SHORT).show();
                        ((ImageView)findViewById(R.id.profile_invite)).setBackgroundResource(R.drawable.firebase_add_friend_chat);
                    }
                }
            }
        }
    }


    /**
     * Users without a USER_ID get the login prompt instead. Otherwise "Update Now" restarts this
     * activity on the own profile. CLEAR_TOP together with SINGLE_TOP delivers the intent to
     * onNewIntent when this activity is already on top, and onNewIntent then reloads.
     */
    private void showUpdatePrompt(String message) {
        if (getPreferences().getString("USER_ID",null)==null) {
            showLoginPrompt();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Update Profile");
            // A null message selects the default text about pictures and verification. The swipe
            // handlers pass their own message.
            if (message!=null) builder.setMessage(message);
            else builder.setMessage("To increase your visibility and get more requests, update your profile with pictures or verify login with facebook.");
            builder.setNeutralButton(getString(R.string.cancel), null);
            builder.setPositiveButton("Update Now", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    Intent intent = new Intent(MyProfileDetailsActivity.this, MyProfileDetailsActivity.class);
                    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("ownProfile",true);
                    intent.putExtra("profileId","ar"+ getPreferences().getString("USER_ID",""));
                    startActivity(intent);
                }
            });
            builder.create().show();
        }
    }

    /**
     * The menu is anchored to the upload view and does nothing if that view is missing.
     * Set-default and delete act on currentPicUrl, the picture currently on screen. Returning
     * false leaves closing the menu to PopupMenu's default handling.
     */
    private void showUploadMenu() {
        View root = findViewById(R.id.profile_upload);
        if (root!=null) {
            final PopupMenu choices = new PopupMenu(this, root);
            choices.inflate(R.menu.attachment_choices_profile);

            choices.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.attach_choose_picture) {
                        startPicker(769,0);
                    } else if (item.getItemId() == R.id.attach_take_picture) {
                        startPicker(770,0);
                        choices.dismiss();
                   }else if (item.getItemId() == R.id.choose_file_set_default) {
                        setDefaultPicture(currentPicUrl);
                    } else if (item.getItemId() == R.id.choose_file_delete) {
                        deletePicture(currentPicUrl);
                    }
                    return false;
                }
            });
            choices.show();
        }
    }

    // request 769 picks a profile picture from the gallery, 770 takes one with the camera
    protected void startPicker(int request,int mode) {
        // Any earlier selection is discarded first, so a result always refers to this launch. The
        // mode argument is not read.
        pendingUris.clear();
        Intent attachFileIntent = new Intent();
        boolean chooser = false;

        switch (request) {
            case 769:
                attachFileIntent.setAction(Intent.ACTION_GET_CONTENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    attachFileIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                }
                attachFileIntent.setType("image/*");
                chooser = true;
                break;
            case 770:
                // The camera target URI is created and stored before launch. onActivityResult for
                // 770 reads it back from pendingUris, because the camera activity is given only
                // its path as an extra.
                Uri uri = xmppConnectionService.getFileBackend().getTakePictureUri();
                pendingUris.clear();
                pendingUris.add(uri);
                attachFileIntent = new Intent(this,Custom_CameraActivity.class);
                attachFileIntent.putExtra("uri", uri.getPath().toString());
                break;
        }
        // Nothing is launched when no installed activity can handle the intent. A pending camera
        // URI then stays in the list until the next startPicker or result.
        if (attachFileIntent.resolveActivity(getPackageManager()) != null) {
            if (chooser) {
                startActivityForResult(Intent.createChooser(attachFileIntent, getString(R.string.perform_action_with)), request);
            }else {
                startActivityForResult(attachFileIntent, request);
            }
        }
    }

    /**
     * Any result other than RESULT_OK discards pending URIs. When the service is not bound, a
     * successful result leaves its URI in pendingUris, and reloadProfile uploads it later.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 769) {
                pendingUris.clear();
                pendingUris.addAll(extractUris(data));
                // Only the first picked URI is uploaded, which matches EXTRA_ALLOW_MULTIPLE being
                // false in startPicker.
                if (pendingUris.size() > 0) {
                    Uri uri = pendingUris.get(0);
                    if (xmppConnectionServiceBound) {
                        uploadPicture(uri);
                        pendingUris.clear();
                    }
                }
            }else if (requestCode == 770) {
                Log.d("file test","call back called");

                // A camera result is used only when exactly one URI, the one stored at launch, is
                // pending. Otherwise the list is cleared and nothing is uploaded.
                if (pendingUris.size() == 1) {
                    Uri uri = pendingUris.get(0);
                    if (xmppConnectionServiceBound) {
                        uploadPicture(uri);
                        pendingUris.clear();
                    }
                    // Asks the media scanner to index the new photo so it appears in the gallery.
                    // This runs whether or not the upload could start.
                    Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    scanIntent.setData(uri);
                    this.sendBroadcast(scanIntent);
                }else{
                    pendingUris.clear();
                }

            }
        } else {
            pendingUris.clear();
        }
    }

    /**
     * Uses getData() when present. On API 18 and later, a null data URI means the picker returned
     * its selection in ClipData, and every item is read from there. The result intent must not be
     * null.
     */
    @SuppressLint("NewApi")
    private static List<Uri> extractUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        Uri uri = data.getData();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && uri == null) {
            ClipData clipData = data.getClipData();
            for (int i = 0; i < clipData.getItemCount(); ++i) {
                uris.add(clipData.getItemAt(i).getUri());
            }
        } else {
            uris.add(uri);
        }
        return uris;
    }

    /**
     * Creates a conversation with the first account's own bare JID only so attachImage can copy
     * and prepare the image. The prepared message that attachImage passes back is what gets
     * uploaded.
     */
    private void uploadPicture(Uri uri) {
        Conversation conversation = new Conversation("Self",xmppConnectionService.getAccounts().get(0),xmppConnectionService.getAccounts().get(0).getJid().toBareJid(),0);
        Message message = new Message(conversation,"",0);
        message.setCounterpart(conversation.getContactJid());
        message.setStatus(1);
        xmppConnectionService.attachImage(conversation, uri, new MessageCallback<Message>() {
            @Override
            public void onFileSaved(final Message fileMessage) {
                // attachImage reports back off the UI thread, and startUpload creates and shows
                // dialogs, so the call is posted to the UI thread.
                MyProfileDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startUpload(fileMessage);
                    }
                });
            }

            @Override
            public void onFileError(int code, Message failedMessage) {
                displayErrorDialog(code);
            }
        });
    }


    /**
     * Starts the upload, then shows a cancellable progress dialog. The Cancel button and a
     * back-press cancel both stop the uploader and clear uploadEnabled.
     */
    public void startUpload(Message message){
        uploadEnabled = true;
        final ProfilePictureUploader uploader = new ProfilePictureUploader(MyProfileDetailsActivity.this,xmppConnectionService,new ProfilePictureUploader.UploadCallback() {
            @Override
            public void onUploadSuccess(String downloadUrl) {
                // The progress dialog is dismissed on either outcome. currentPicUrl is updated
                // even after a cancel, but only an upload that was not cancelled reloads the
                // image.
                if (uploadDialog!=null) uploadDialog.dismiss();
                currentPicUrl = downloadUrl;
                if (uploadEnabled) {
                    Toast.makeText(getApplicationContext(), "Profile picture uploaded.", Toast.LENGTH_SHORT).show();
                    loadProfileImage(profileImageView);
                }
            }

            @Override
            public void onUploadError(Exception exception) {
                if (uploadDialog!=null) uploadDialog.dismiss();
                Toast.makeText(getApplicationContext(), exception.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
        uploader.upload(message);
        uploadDialog = new ProgressDialog(MyProfileDetailsActivity.this);
        uploadDialog.setMessage("Uploading...");
        uploadDialog.setCancelable(true);
        uploadDialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Cancel",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                uploader.cancel();
                uploadEnabled = false;
            }
        });
        uploadDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                uploader.cancel();
                uploadEnabled = false;
            }
        });
        uploadDialog.show();
    }

    /**
     * The parameter shadows the field, and the method acts on the picture passed in. A non-fb
     * picture sends its name as the new default. The fb picture sends null, which is also what is
     * stored, and loadProfile and recordLike read a null default as "use the fb picture".
     */
    private void setDefaultPicture(String currentPicUrl) {
        if (currentPicUrl==null) {
            Toast.makeText(getApplicationContext(), "First upload profile picture", Toast.LENGTH_SHORT).show();
        } else {
            final String url = currentPicUrl;
            String fbId = getPreferences().getString("USER_FB_ID",null);
            String defaultId = getPreferences().getString("DEFAULT_PICTURE",null);
            // Choosing the picture that is already the default only shows a toast and makes no
            // server call.
            if (url.equals(defaultId)) {
                Toast.makeText(getApplicationContext(), "Already setted as default", Toast.LENGTH_SHORT).show();
            } else {
                String pictureToSet = null;
                // When the fb picture is the only entry, it is treated as already the default, and
                // nothing is sent.
                if (fbId!=null && fbId.equals(url)) {
                    if (profilePics.size()<=1) {
                        Toast.makeText(getApplicationContext(), "Already setted facebook profile as default", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } else pictureToSet = url;
                final String defaultPicture= pictureToSet;
                // substring(2) removes the "ar" prefix, so the server receives the bare USER_ID.
                // For example, "ar42" becomes "42".
                CallService.getDefaultInstance().setProfilePicture(profileId.substring(2),defaultPicture,getApplicationContext(),new CallService.Callback(){
                    @Override
                    public void onSuccess() {
                        getPreferences().edit().putString("DEFAULT_PICTURE",defaultPicture).apply();
                        // CHANGE_PIC_COUNT is incremented on each successful change. recordLike
                        // sends it as the liker's pc field.
                        int changePicCount = getPreferences().getInt("CHANGE_PIC_COUNT",0);
                        getPreferences().edit().putInt("CHANGE_PIC_COUNT",changePicCount+1).apply();
                        Toast.makeText(getApplicationContext(), "Picture setted as default", Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(Exception exception) {
                        Toast.makeText(getApplicationContext(), "Picture not setted as default, try again.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * The default picture and the fb picture cannot be deleted. Any other picture has its database
     * entry removed under pc/<key> and its stored file deleted at picBasePath plus its name.
     */
    private void deletePicture(String currentPicUrl) {
        if (currentPicUrl==null) {
            Toast.makeText(getApplicationContext(), "First upload profile picture", Toast.LENGTH_SHORT).show();
        } else {
            String fbId = getPreferences().getString("USER_FB_ID",null);
            String defaultId = getPreferences().getString("DEFAULT_PICTURE",null);
            if (currentPicUrl.equals(defaultId)) {
                Toast.makeText(getApplicationContext(), "You can not delete default profile picture.", Toast.LENGTH_SHORT).show();
            } else if (fbId!=null && fbId.equals(currentPicUrl)) {
                Toast.makeText(getApplicationContext(), "You can not delete facebook profile picture.", Toast.LENGTH_SHORT).show();
            } else {
                initRefs(false);
                if (profileRef!=null) {
                    String key = null;
                    // Finds the database key by URL. If several entries share the URL, the last
                    // one wins. The fb entry has a null key, but it was already excluded above.
                    for (int i = 0; i < profilePics.size(); i++) {
                        if (currentPicUrl.equals(profilePics.get(i).url)) key = profilePics.get(i).key;
                    }
                    if (key != null) {
                        // The child is removed from inside its own value listener, once the first
                        // snapshot arrives. listenProfilePics then receives onChildRemoved and
                        // moves to another picture.
                        profileRef.child("pc").child(key).addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                if (dataSnapshot != null) {
                                    dataSnapshot.getRef().removeValue();
                                    Log.i("FirebaseProfile", "removed key" + dataSnapshot.getKey());
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                Log.i("FirebaseProfile", "canceled");
                            }
                        });
                    }

                    ProfilePictureUploader uploader = new ProfilePictureUploader(MyProfileDetailsActivity.this, xmppConnectionService, null);
                    // The stored file is deleted and the toast shown without waiting for either
                    // deletion to finish, and even when no database key was found.
                    uploader.delete(picBasePath + currentPicUrl);
                    Toast.makeText(getApplicationContext(), "Profile picture deleted.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * After confirmation, reports the profile once. If it is already marked as reported, only the
     * toast is shown. Status "2" is saved locally before the report call, which marks the profile
     * as reported for the isReported check.
     */
    public void reportUser(View v) {
        AlertDialog.Builder reportDialogBuilder = new AlertDialog.Builder(this);
        reportDialogBuilder.setTitle("Alert");
        reportDialogBuilder.setMessage("Are you sure to report this user?");
        reportDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (dialog!=null) {
                    dialog.dismiss();
                }
                MyProfileDetailsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "Reported.", Toast.LENGTH_SHORT).show();
                    }
                });

                FriendRequestManager manager = FriendRequestManager.getInstance(getApplicationContext());
                if (!manager.isReported(profileId)) {
                    Jid jid = null;
                    try {
                        jid = Jid.fromString(profileId + "@" + (getPreferences().getString("XMPP_SERVER","")));
                    } catch (InvalidJidException e) {
                        e.printStackTrace();
                    }
                    manager.saveRequest(profileName, jid != null ? jid.toString() : profileId + "@" + (getPreferences().getString("XMPP_SERVER","")), "2",profileFbId);
                    CallService.getDefaultInstance().reportUser(profileId,MyProfileDetailsActivity.this);
                }
            }
        });
        reportDialogBuilder.setNeutralButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (dialog!=null) {
                    dialog.dismiss();
                }
            }
        });
        // create alert dialog
        AlertDialog reportDialog = reportDialogBuilder.create();
        // show it
        reportDialog.show();
    }

    public void whoLikedMe(View v) {
        Intent intent = DeviceUtils.createContactSearchIntent(getApplicationContext());
        intent.putExtra("multiple", true);
        // The search type "profileliked/<profileId>" names the same node that recordLike appends
        // likers to.
        intent.putExtra("searchType", "profileliked/"+profileId);
        intent.putExtra("profileName", profileName);
        startActivity(intent);
    }

    /**
     * The message differs by whether a USER_ID exists: creating a profile first, or logging in to
     * verify an existing one.
     */
    @Override
    public void showLoginPrompt() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Login");
        builder.setIconAttribute(android.R.attr.alertDialogIcon);
        if(getPreferences().getString(("USER_ID"),null) ==null){
            builder.setMessage("First login and create your profile to continue") ;
        }else builder.setMessage("You need login to verify profile");
        builder.setNeutralButton(getString(R.string.cancel),null);
        builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openLoginScreen();
            }
        });
        builder.create().show();
    }
    /**
     * Loads the landing activity by class name and then finishes this one, so back does not return
     * to the profile.
     */
    private void openLoginScreen() {
        Class landingActivity = null;
        try {
            landingActivity = Class.forName("eu.pelnemex.conversations.ui.threebytes.LandingActivity");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(this, landingActivity);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("fourceFBLogin",false);
        startActivity(intent);
        finish();
    }
    /**
     * Each spinner starts at its stored index when that index is above 0, and otherwise at its
     * first entry. On Done, each field whose position differs from the stored value is saved to
     * preferences and queued in pendingUpdates under its short key, then the section is redrawn.
     * Pressing Done with nothing changed queues nothing.
     */
    private void showMoreInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("More Information");
        View layout = getLayoutInflater().inflate(R.layout.profile_moreinformation, null);

        final long interestIn = getPreferences().getLong("p_interestin",0);
        ArrayAdapter<CharSequence> interestedAdapter = ArrayAdapter.createFromResource(this,
                R.array.interested_in_array, android.R.layout.simple_spinner_item);
        interestedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner interestedSpinner = (Spinner)layout.findViewById(R.id.spinner_interestedin);
        interestedSpinner.setAdapter(interestedAdapter);

        // The stored value is a long, but the index range is set by the string array, so the cast
        // to int does not lose information for valid data.
        if (interestIn > 0) interestedSpinner.setSelection((int) interestIn);

        final long lookingFor = getPreferences().getLong(lookingForKey,0);
        ArrayAdapter<CharSequence> lookingAdapter = ArrayAdapter.createFromResource(this,
                R.array.looking_for_array, android.R.layout.simple_spinner_item);
        lookingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner lookingSpinner = (Spinner)layout.findViewById(R.id.spinner_lookingfor);
        lookingSpinner.setAdapter(lookingAdapter);

        if (lookingFor > 0) lookingSpinner.setSelection((int) lookingFor);

        final long relationship = getPreferences().getLong(relationshipKey,0);
        ArrayAdapter<CharSequence> relationAdapter = ArrayAdapter.createFromResource(this,
                R.array.relationship_array, android.R.layout.simple_spinner_item);
        relationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner relationSpinner = (Spinner)layout.findViewById(R.id.spinner_relationship);
        relationSpinner.setAdapter(relationAdapter);

        if (relationship > 0) relationSpinner.setSelection((int) relationship);

        final long eyeColor = getPreferences().getLong(eyeColorKey,0);
        ArrayAdapter<CharSequence> eyeColorAdapter = ArrayAdapter.createFromResource(this,
                R.array.eye_color_array, android.R.layout.simple_spinner_item);
        eyeColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner eyeColorSpinner = (Spinner)layout.findViewById(R.id.spinner_eyecolor);
        eyeColorSpinner.setAdapter(eyeColorAdapter);

        if (eyeColor > 0) eyeColorSpinner.setSelection((int) eyeColor);

        final long hairColor = getPreferences().getLong(hairColorKey,0);
        ArrayAdapter<CharSequence> hairColorAdapter = ArrayAdapter.createFromResource(this,
                R.array.hair_color_array, android.R.layout.simple_spinner_item);
        hairColorAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner hairColorSpinner = (Spinner)layout.findViewById(R.id.spinner_haircolor);
        hairColorSpinner.setAdapter(hairColorAdapter);

        if (hairColor>0) hairColorSpinner.setSelection((int) hairColor);

        final long height = getPreferences().getLong(heightKey,0);
        ArrayAdapter<CharSequence> heightAdapter = ArrayAdapter.createFromResource(this,
                R.array.height_array, android.R.layout.simple_spinner_item);
        heightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner heightSpinner = (Spinner)layout.findViewById(R.id.spinner_height);
        heightSpinner.setAdapter(heightAdapter);

        if (height>0) heightSpinner.setSelection((int) height);

        final long bodyType = getPreferences().getLong(bodyTypeKey,0);
        ArrayAdapter<CharSequence> bodyTypeAdapter = ArrayAdapter.createFromResource(this,
                R.array.bodytype_array, android.R.layout.simple_spinner_item);
        bodyTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner bodyTypeSpinner = (Spinner)layout.findViewById(R.id.spinner_bodytype);
        bodyTypeSpinner.setAdapter(bodyTypeAdapter);

        if (bodyType>0) bodyTypeSpinner.setSelection((int) bodyType);

        final long smoking = getPreferences().getLong(smokingKey,0);
        ArrayAdapter<CharSequence> smokingAdapter = ArrayAdapter.createFromResource(this,
                R.array.smoking_array, android.R.layout.simple_spinner_item);
        smokingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner smokingSpinner = (Spinner)layout.findViewById(R.id.spinner_smoking);
        smokingSpinner.setAdapter(smokingAdapter);

        if (smoking>0) smokingSpinner.setSelection((int) smoking);

        final long drinking = getPreferences().getLong(drinkingKey,0);
        ArrayAdapter<CharSequence> drinkingAdapter = ArrayAdapter.createFromResource(this,
                R.array.drinking_array, android.R.layout.simple_spinner_item);
        drinkingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner drinkingSpinner = (Spinner)layout.findViewById(R.id.spinner_drinking);
        drinkingSpinner.setAdapter(drinkingAdapter);

        if (drinking>0) drinkingSpinner.setSelection((int) drinking);

        final long living = getPreferences().getLong(livingKey,0);
        ArrayAdapter<CharSequence> livingAdapter = ArrayAdapter.createFromResource(this,
                R.array.living_array, android.R.layout.simple_spinner_item);
        livingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner livingSpinner = (Spinner)layout.findViewById(R.id.spinner_living);
        livingSpinner.setAdapter(livingAdapter);

        if (living>0) livingSpinner.setSelection((int) living);


        final long kids = getPreferences().getLong(kidsKey,0);
        ArrayAdapter<CharSequence> kidsAdapter = ArrayAdapter.createFromResource(this,
                R.array.kids_array, android.R.layout.simple_spinner_item);
        kidsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner kidsSpinner = (Spinner)layout.findViewById(R.id.spinner_kids);
        kidsSpinner.setAdapter(kidsAdapter);

        if (kids>0) kidsSpinner.setSelection((int) kids);

        builder.setView(layout);
        builder.setNeutralButton(getString(R.string.cancel),null);

        // The save runs in order through all eleven spinners. For example, with p_height stored as
        // 3 and 5 chosen, p_height becomes 5 and "ht" is queued as 5. pendingSave was already set
        // by setProfileInfo, so onPause sends it.
        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // getSelectedItemPosition returns -1 when nothing is selected, and the check on -1
                // skips that field.
                int selecetedint = interestedSpinner.getSelectedItemPosition();
                if(selecetedint>-1 && getPreferences().getLong("p_interestin",0)!=selecetedint){
                    pendingUpdates.put("in",selecetedint);
                    getPreferences().edit().putLong("p_interestin",selecetedint).apply();
                }
                selecetedint =lookingSpinner.getSelectedItemPosition();
                if(selecetedint >-1 && getPreferences().getLong(lookingForKey,0)!=selecetedint){
                    pendingUpdates.put("lo",selecetedint);
                    getPreferences().edit().putLong(lookingForKey,selecetedint).apply();
                }
                selecetedint =relationSpinner.getSelectedItemPosition();
                if(selecetedint>-1 && getPreferences().getLong(relationshipKey,0)!=selecetedint){
                    pendingUpdates.put("rp",selecetedint);
                    getPreferences().edit().putLong(relationshipKey,selecetedint).apply();
                }
                selecetedint =eyeColorSpinner.getSelectedItemPosition();
                if(selecetedint>-1 && getPreferences().getLong(eyeColorKey,0)!=selecetedint){
                    pendingUpdates.put("ey",selecetedint);
                    getPreferences().edit().putLong(eyeColorKey,selecetedint).apply();
                }
                selecetedint =hairColorSpinner.getSelectedItemPosition();
                if(selecetedint>-1 && getPreferences().getLong(hairColorKey,0)!=selecetedint){
                    pendingUpdates.put("hr",selecetedint);
                    getPreferences().edit().putLong(hairColorKey,selecetedint).apply();
                }
                selecetedint =heightSpinner.getSelectedItemPosition();
                if(selecetedint>-1 && getPreferences().getLong(heightKey,0)!=selecetedint){
                    pendingUpdates.put("ht",selecetedint);
                    getPreferences().edit().putLong(heightKey,selecetedint).apply();
                }
                selecetedint =bodyTypeSpinner.getSelectedItemPosition();
                if(selecetedint>-1 && getPreferences().getLong(bodyTypeKey,0)!=selecetedint){
                    pendingUpdates.put("bd",selecetedint);
                    getPreferences().edit().putLong(bodyTypeKey,selecetedint).apply();
                }
                selecetedint =smokingSpinner.getSelectedItemPosition();
                if(selecetedint>-1 && getPreferences().getLong(smokingKey,0)!=selecetedint){
                    pendingUpdates.put("sm",selecetedint);
                    getPreferences().edit().putLong(smokingKey,selecetedint).apply();
                }
                selecetedint =drinkingSpinner.getSelectedItemPosition();
                if(selecetedint>-1 && getPreferences().getLong(drinkingKey,0)!=selecetedint){
                    pendingUpdates.put("dr",selecetedint);
                    getPreferences().edit().putLong(drinkingKey,selecetedint).apply();
                }
                selecetedint =livingSpinner.getSelectedItemPosition();
                if(selecetedint>-1 && getPreferences().getLong(livingKey,0)!=selecetedint){
                    pendingUpdates.put("lv",selecetedint);
                    getPreferences().edit().putLong(livingKey,selecetedint).apply();
                }
                selecetedint =kidsSpinner.getSelectedItemPosition();
                if(selecetedint>-1 && getPreferences().getLong(kidsKey,0)!=selecetedint){
                    pendingUpdates.put("kd",selecetedint);
                    getPreferences().edit().putLong(kidsKey,selecetedint).apply();
                }

                updateMoreInfoView();
            }
        });
        builder.create().show();
    }

    /**
     * Edits name, age and gender. The Done button is wired after show(), like the set-id dialog,
     * so a rejected input keeps the dialog open.
     */
    private void showBasicInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Basic Info");
        View layout = getLayoutInflater().inflate(R.layout.profile_basicinfo, null);

        final EditText nameEditText = (EditText)layout.findViewById(R.id.profile_myname_edittext);
        // The stored USER_NAME is preferred, with the current title name as fallback. A stored age
        // of 0 means unset and leaves the field empty.
        nameEditText.setText(getPreferences().getString("USER_NAME",profileName));

        final EditText ageEditText = (EditText)layout.findViewById(R.id.profile_myage_edittext);
        long age = getPreferences().getLong(ageKey,0);
        if(age!=0) ageEditText.setText(String.valueOf(age));

        final RadioGroup radioGenderGroup = (RadioGroup) layout.findViewById(R.id.radioSex);
        // p_gender is 1 for male and 2 for female. Any other value leaves both radio buttons
        // unchecked.
        long gender = getPreferences().getLong("p_gender",0);
        if (gender==1) {
            radioGenderGroup.check(R.id.radioMale);
        } else if (gender==2) {
            radioGenderGroup.check(R.id.radioFemale);
        }

        builder.setView(layout);
        builder.setNeutralButton(getString(R.string.cancel),null);

        builder.setPositiveButton(getString(R.string.done), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Runs the checks in order: age, then name, then gender. Age is saved as soon as it
        // passes, so a name rejected after that still leaves the new age stored.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long ageValue =  0;
                // Empty age text is allowed and keeps the stored age. Non-empty text goes to
                // Long.parseLong, so it must be digits. A value of 16 or less is rejected, so 16
                // fails and 17 passes.
                if(ageEditText.getText()!=null && !ageEditText.getText().toString().equals("")){
                    ageValue =  Long.parseLong(ageEditText.getText().toString());
                    if(ageValue<=16){
                        Toast.makeText(MyProfileDetailsActivity.this,"Your must not be under 16.",Toast.LENGTH_SHORT).show();
                        return;
                    }else{
                        pendingUpdates.put("ag",Long.valueOf(ageValue));
                        getPreferences().edit().putLong("p_age",ageValue).apply();
                    }
                }
                String nameValue =  null;
                if(nameEditText.getText()!=null){
                    nameValue = nameEditText.getText().toString();
                    // The landing screen's validator returns null for an acceptable name, or the
                    // message to show.
                    String validationMessage =LandingActivity.validateName(nameValue);
                    if(validationMessage!=null){
                        Toast.makeText(MyProfileDetailsActivity.this,validationMessage,Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                int radioButtonID =   radioGenderGroup.getCheckedRadioButtonId();
                RadioButton radioGenderButton = (RadioButton) layout.findViewById(radioButtonID);
                // With no button checked there is no label, and the blank gives 0.
                String radioValue = radioGenderButton != null ? radioGenderButton.getText().toString() : " ";
                // Gender comes from the first letter of the checked button's label: "M" gives 1,
                // "F" gives 2, anything else 0, which fails the check below.
                radioValue = radioValue.substring(0,1);
                long genderValue =  0;

                if(radioValue.equals("M")){
                    genderValue =  1;
                }else if(radioValue.equals("F")){
                    genderValue = 2;
                }
                if(nameValue==null || genderValue==0){
                    Toast.makeText(MyProfileDetailsActivity.this,"Enter valid name and gener",Toast.LENGTH_SHORT).show();
                }else{
                    dialog.dismiss();
                    String name = getPreferences().getString("USER_NAME",null);
                    long gen = getPreferences().getLong("p_gender",0);
                    // CallService is called only when the name or gender actually changed.
                    // Preferences, the title and pendingUpdates are updated every time.
                    if(!nameValue.equals(name) || gen!=genderValue){
                        CallService.getDefaultInstance().updateProfileInfo(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("USER_ID",null),
                                nameValue,radioGenderButton.getText().toString().toLowerCase(),
                                null, DeviceInfo.getDeviceId(getApplicationContext()), getApplicationContext(),null);
                    }
                    getPreferences().edit().putString("USER_NAME",nameValue).apply();
                    if (getActionBar()!=null) getActionBar().setTitle(nameValue);
                    getPreferences().edit().putLong("p_gender",genderValue).apply();
                    getPreferences().edit().putString("USER_GENDER",radioGenderButton.getText().toString()).apply();
                    pendingUpdates.put("gr",Long.valueOf(genderValue));
                    updateBasicInfoView();
                }
            }
        });

    }

    /**
     * Shows the status labels. The item picked indexes a parallel values array, whose entry is
     * parsed as a long and stored. The list starts with nothing checked (-1), and choosing the
     * current value does not queue an update.
     */
    private void showStatusDialog() {
        String[] statusStrings = getResources().getStringArray(R.array.profile_status_array);
        final String[] statusValueStrings = getResources().getStringArray(R.array.profile_status_array_values);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Status");
        builder.setSingleChoiceItems(statusStrings, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String value = statusValueStrings[item];
                dialog.cancel();
                if(getPreferences().getLong(statusKey,0)!=Long.parseLong(value)){
                    pendingUpdates.put("st",Long.valueOf(value));
                    getPreferences().edit().putLong(statusKey,Long.parseLong(value)).apply();
                }
                updateStatusView();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Same flow as the status dialog, using the parallel education label and value arrays, with
     * the result stored under p_education and queued as "ed".
     */
    private void showEducationDialog() {
        String[] educationStrings = getResources().getStringArray(R.array.education_array);
        final String[] educationStringsValues = getResources().getStringArray(R.array.education_array_values);


        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Education");
        builder.setSingleChoiceItems(educationStrings, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                String value = educationStringsValues[item];
                dialog.cancel();
                if(getPreferences().getLong(educationKey,0)!=Long.parseLong(value)){
                    pendingUpdates.put("ed",Long.valueOf(value));
                    getPreferences().edit().putLong(educationKey,Long.parseLong(value)).apply();
                }
                updateEducationView();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sets visibility for the mode and wires picture gestures. It uses only fields and
     * preferences, so it can run before any remote data arrives.
     */
    private void updateViews() {
        RelativeLayout userIdLayout =(RelativeLayout) findViewById(R.id.myuserid_include);
        if (ownProfile) {
            userIdLayout.setVisibility(View.VISIBLE);
            if(getPreferences().getString(userIdKey,null)!=null){
                TextView idTextView =(TextView) findViewById(R.id.profile_myid_values);
                idTextView.setEnabled(false);
                idTextView.setText(getPreferences().getString(userIdKey,null));
            }
        }
        else {
            userIdLayout.setVisibility(View.GONE);
        }

        profileImageView = (ImageView)findViewById(R.id.profile_icon);
        // A tap opens the fullscreen photo. A fling right goes to the previous picture and a fling
        // left to the next, matching the handler names.
        profileImageView.setOnTouchListener(new GestureTouchListener(getApplicationContext()) {
            @Override
            public void onTap() {
                showFullscreenPhoto();
            }

            @Override
            public void onFlingRight() {
                onSwipeRightProfile(null);
            }

            @Override
            public void onFlingLeft() {
                onSwipeLeftProfile(null);
            }
        });
        loadProfileImage(profileImageView);
        if (ownProfile) {
            ImageView inviteView = (ImageView) findViewById(R.id.profile_invite);
            inviteView.setVisibility(View.GONE);
            inviteView = (ImageView) findViewById(R.id.profile_upload);
            inviteView.setVisibility(View.VISIBLE);
            Button reportView = (Button) findViewById(R.id.report_user_button);
            reportView.setVisibility(View.GONE);
            ImageView editView = (ImageView)findViewById(R.id.profile_basicinfo_edit);
            editView.setVisibility(View.VISIBLE);
            editView = (ImageView)findViewById(R.id.profile_status_edit);
            editView.setVisibility(View.VISIBLE);
            editView = (ImageView)findViewById(R.id.profile_education_edit);
            editView.setVisibility(View.VISIBLE);
            editView = (ImageView)findViewById(R.id.profile_moreinfo_edit);
            editView.setVisibility(View.VISIBLE);

        } else {
            ImageView editView = (ImageView) findViewById(R.id.profile_verify_edit);
            editView.setVisibility(View.GONE);
            editView = (ImageView)findViewById(R.id.profile_basicinfo_edit);
            editView.setVisibility(View.GONE);
            Button reportView = (Button) findViewById(R.id.report_user_button);
            reportView.setVisibility(View.VISIBLE);
            editView = (ImageView)findViewById(R.id.profile_status_edit);
            editView.setVisibility(View.GONE);
            editView = (ImageView)findViewById(R.id.profile_education_edit);
            editView.setVisibility(View.GONE);
            editView = (ImageView)findViewById(R.id.profile_moreinfo_edit);
            editView.setVisibility(View.GONE);
            ImageView inviteView = (ImageView) findViewById(R.id.profile_upload);
            inviteView.setVisibility(View.GONE);

            // The invite icon shows the chat image for an accepted, received or sent request and
            // for the two service ids, and the add-friend image only when no request is recorded.
            FriendRequestManager manager = FriendRequestManager.getInstance(getApplicationContext());
            inviteView = (ImageView) findViewById(R.id.profile_invite);
            if ((manager.hasStatus(profileId,"3")
                    || profileId.equals("dvtalk2strangers")
                    || profileId.equals("dvsupport"))) {
                inviteView.setBackgroundResource(R.drawable.firebase_add_friend_chat);
            } else if (manager.hasStatus(profileId,"1")) {
                inviteView.setBackgroundResource(R.drawable.firebase_add_friend_chat);
            } else if (manager.hasStatus(profileId,"0")) {
                inviteView.setBackgroundResource(R.drawable.firebase_add_friend_chat);
            } else {
                inviteView.setBackgroundResource(R.drawable.firebase_add_friend);
            }

            inviteView.setVisibility(View.VISIBLE);
        }
        // The arrow buttons become INVISIBLE rather than GONE, so they keep their place in the
        // layout. listenProfilePics shows them again when a picture arrives.
        if (profilePics.size() > 0) {
            ImageView arrowView = (ImageView)findViewById(R.id.nextProfilePics);
            arrowView.setVisibility(View.VISIBLE);
            arrowView = (ImageView)findViewById(R.id.previousProfilePics);
            arrowView.setVisibility(View.VISIBLE);
        } else {
            ImageView arrowView = (ImageView)findViewById(R.id.nextProfilePics);
            arrowView.setVisibility(View.INVISIBLE);
            arrowView = (ImageView)findViewById(R.id.previousProfilePics);
            arrowView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Resolves which image to show, then loads it while the shared progress bar is visible. A
     * currentPicUrl that is set and is not the fb id wins. Otherwise the fb id is used, or a URL
     * computed from the profile id and picture count.
     */
    private void loadProfileImage(ImageView profileImageView) {
        if (profileImageView != null){


            String url=null;
            if (currentPicUrl!=null && !currentPicUrl.equals(profileFbId)) {
                String picName = currentPicUrl;
                String basePath = "";
                // A bare stored name is prefixed with picBasePath, while a value containing "://"
                // is already complete. For example, "p1.jpg" on profile "ar42" becomes the remote
                // base plus "ar42%2Fp1.jpg".
                if (!picName.contains("://")) basePath = picBasePath;
                url = basePath+picName;
            } else {
                url = profileFbId;
                if (url==null || url.equals("")) url = XmppConnectionService.getProfilePicUrl(profileId, getApplicationContext(), "large", profilePicCount);
                // An http URL is loaded as it is. The special value "support" shows the platform
                // help icon, and no URL at all shows the default avatar. Any other value is taken
                // as an fb id and turned into a Graph API picture URL.
                if (url!=null && url.startsWith("http")) {

                } else if (url!=null && url.equals("support")) {
                    Glide.with(this).load(Integer.valueOf(android.R.drawable.ic_menu_help)).signature(new com.bumptech.glide.signature.StringSignature("0")).into(profileImageView);
                    return;
                } else if (url==null){
                    Glide.with(this).load(Integer.valueOf(R.drawable.default_avatar_large)).placeholder(R.drawable.default_avatar_large).into(profileImageView);
                    return;
                } else {
                    url = "https://graph.facebook.com/v2.5/" + url + "/picture?type=large";
                }
            }


            // The progress bar is shown just before the load, and both load callbacks below hide
            // it again.
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);

            Glide.with(this).load(url).centerCrop().placeholder(R.drawable.default_avatar_large).signature(new com.bumptech.glide.signature.StringSignature(AppConfig.getCacheKey())).dontAnimate().listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
                @Override
                public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                               boolean isFirstResource) {
                    // Returning false leaves the default handling in place after the progress bar
                    // is hidden.
                    progressBar.setVisibility(View.GONE);
                    return false;
                }
                @Override
                public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model,
                                                  Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                                  boolean isFromMemoryCache, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }
            }).into(profileImageView);


        }
    }

    /**
     * Turns raw touches on the profile image into tap, left-fling and right-fling callbacks.
     * updateViews subclasses it inline and overrides the three empty hooks at the end of the
     * class.
     */
    class GestureTouchListener implements View.OnTouchListener {
        private final GestureDetector gestureDetector;

        public GestureTouchListener(Context applicationContext) {
            gestureDetector = new GestureDetector(applicationContext, new GestureListener());
        }

        public boolean onTouch(View v, MotionEvent event) {
            // Every event goes to the GestureDetector, and its answer is returned, so the view
            // keeps receiving a gesture only while the detector consumes it.
            return gestureDetector.onTouchEvent(event);
        }

        private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

            /**
             * Minimum horizontal travel, and minimum speed or distance, before a fling counts as a
             * swipe, in pixels and pixels per second.
             */
            private static final int SWIPE_THRESHOLD = 50;
            private static final int SWIPE_VELOCITY_THRESHOLD = 50;

            /**
             * Returning true on the down event is required. Otherwise GestureDetector never
             * receives the rest of the gesture, and no fling or tap is reported.
             */
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            /**
             * The single-tap callback fires only after the double-tap timeout confirms no second
             * tap, so onTap is delayed slightly.
             */
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap();
                return false;
            }

            /**
             * A swipe needs horizontal travel larger than vertical travel, longer than 50 px, and
             * faster than 50. For example, a 120 px rightward drag at 300 px/s calls onFlingRight.
             * Anything that misses these limits is treated as a tap.
             */
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                boolean result;
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_THRESHOLD
                        && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        onFlingRight();
                    } else {
                        onFlingLeft();
                    }
                    result = true;
                } else {
                    onTap();
                    result = false;
                }
                return result;
            }
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                boolean result = false;
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // When a single scroll step moves more than 50 px horizontally, the step distances
                // are passed as the velocities to onFling. Direction still comes from the e1 and
                // e2 positions, so a fast drag can switch pictures before the finger lifts.
                if (Math.abs(distanceX) > 50) {
                    onFling(e1, e2, distanceX, distanceY);
                    result = true;
                }
                return result;
            }

        }


        public void onTap(){
        }
        public void onFlingRight(){
        }
        public void onFlingLeft(){
        }
    }


    /**
     * Moves to the next picture, wrapping from the last index to 0. Landing on the picture already
     * shown recurses to skip it when there are more than two pictures, and shows "No more" when
     * there is just one.
     */
    public void onSwipeLeftProfile(View v) {
        if (profilePics.size() > 0) {
            picIndex++;
            if (picIndex >= profilePics.size()) picIndex = 0;
            if (currentPicUrl!=null && currentPicUrl.equals(profilePics.get(picIndex).url) && profilePics.size() == 1) {
                Toast.makeText(this,"No more profile pictures",Toast.LENGTH_SHORT).show();
            } else if (currentPicUrl!=null && currentPicUrl.equals(profilePics.get(picIndex).url) && profilePics.size() > 2) {
                onSwipeLeftProfile(null);
            } else {
                currentPicUrl = profilePics.get(picIndex).url;
                loadProfileImage(profileImageView);
                // Users with no fb id and no default picture are prompted to upload once browsing
                // passes index 2 in a list of more than two. For example, with 5 pictures the
                // prompt appears at indexes 3 and 4.
                if (getPreferences().getString("USER_FB_ID",null)==null && getPreferences().getString("DEFAULT_PICTURE",null)==null && profilePics.size()>2) {
                    if (picIndex>2)  showUpdatePrompt("To view more picture, upload your profile pictures to view user's pictures");
                }
            }
        } else {
            Toast.makeText(this,"No more profile pictures",Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Mirror of onSwipeLeftProfile that steps backwards, wrapping from index 0 to the last entry.
     * The skip and prompt rules are the same.
     */
    public void onSwipeRightProfile(View v) {
        if (profilePics.size()>0) {
            picIndex--;
            if (picIndex< 0) picIndex = profilePics.size()-1;
            if (currentPicUrl!=null && currentPicUrl.equals(profilePics.get(picIndex).url) && profilePics.size() == 1) {
                Toast.makeText(this,"No more profile pictures",Toast.LENGTH_SHORT).show();
            } else if (currentPicUrl!=null && currentPicUrl.equals(profilePics.get(picIndex).url) && profilePics.size() > 2) {
                onSwipeRightProfile(null);
            } else {
                currentPicUrl = profilePics.get(picIndex).url;
                loadProfileImage(profileImageView);
                if (getPreferences().getString("USER_FB_ID",null)==null && getPreferences().getString("DEFAULT_PICTURE",null)==null && profilePics.size()>2) {
                    if (picIndex>2)  showUpdatePrompt("To view more picture, upload your profile pictures to view user's pictures");
                }
            }
        } else {
            Toast.makeText(this,"No more profile pictures",Toast.LENGTH_SHORT).show();
        }
    }

    private void updateVerifiedView() {
        if (ownProfile) {
            // The own profile always reads "Yes". Other profiles take their text from
            // profile_verify_array.
            String messageStr="Yes";
            ((TextView) findViewById(R.id.profile_verified_values)).setText(messageStr);

        } else {
            String[] verifyTypeArr = getResources().getStringArray(R.array.profile_verify_array);
            long verifyValue =0;
            if (profileInfo.pr != null ) {
                if(verifyTypeArr.length>profileInfo.pr){
                    verifyValue = profileInfo.pr;
                }
            }
            String messageStr=verifyTypeArr[(int)verifyValue];

            ((TextView) findViewById(R.id.profile_verified_values)).setText(messageStr);

        }
    }

    /**
     * Redraws every section from the current preferences or profileInfo. It can be called
     * repeatedly, which is why both the fetch callback and the wait dialog's Cancel button use it.
     */
    private void refreshAll() {
        updateUserIdView();
        updateLikesView();
        updateLastLoginView();
        updateStatusView();
        updateVerifiedView();
        updateBasicInfoView();
        updateLocationView();
        updateEducationView();
        updateMoreInfoView();
    }
    /**
     * Same layout logic as the id part of updateViews. claimProfileId calls it after a successful
     * claim, so the new id appears without a full refresh.
     */
    private void updateUserIdView(){


        if (ownProfile) {
            RelativeLayout userIdLayout =(RelativeLayout) findViewById(R.id.myuserid_include);
            userIdLayout.setVisibility(View.VISIBLE);
            if(getPreferences().getString("p_userid",null)!=null){
                TextView idTextView =(TextView) findViewById(R.id.profile_myid_values);
                idTextView.setEnabled(false);
                idTextView.setText(getPreferences().getString("p_userid",null));
            }
        } else {
            RelativeLayout userIdLayout =(RelativeLayout) findViewById(R.id.myuserid_include);
            userIdLayout.setVisibility(View.GONE);

        }

    }

    /**
     * The own count comes from p_likes, which listenLikes and applyProfileInfo keep up to date.
     * Another user's count comes from profileInfo.lk. For another user with zero likes, the
     * who-liked row is hidden and the count is not clickable.
     */
    private void updateLikesView() {
        if (ownProfile) {
            long likeCounter = getPreferences().getLong("p_likes",0);
            ((TextView) findViewById(R.id.profile_likes_count)).setText(String.valueOf(likeCounter));
            ((RelativeLayout)findViewById(R.id.liked_me_layout)).setVisibility(View.VISIBLE);
            ((LinearLayout)findViewById(R.id.profile_likes_thumb_count)).setClickable(true);
        }
        else {
            if (profileInfo.lk == null) profileInfo.lk = 0L;
            ((TextView) findViewById(R.id.profile_likes_count)).setText(String.valueOf(profileInfo.lk));
            if(profileInfo.lk ==0){
                ((RelativeLayout)findViewById(R.id.liked_me_layout)).setVisibility(View.GONE);
                ((LinearLayout)findViewById(R.id.profile_likes_thumb_count)).setClickable(false);
            }else{

                ((RelativeLayout)findViewById(R.id.liked_me_layout)).setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(R.id.profile_likes_thumb_count)).setClickable(true);
            }
        }
    }
    /**
     * Fills name, gender and age. Own values come from preferences, and other values from
     * profileInfo, with profileName as the fallback name.
     */
    private void updateBasicInfoView() {
       String name = profileName;
        if (ownProfile) {

            name = getPreferences().getString("USER_NAME",profileName);
        } else {


           name = profileInfo.nm!=null ? profileInfo.nm: name;

        }

        ((TextView) findViewById(R.id.profile_basic_info_name_values)).setText(name);

        String[] genderArray = getResources().getStringArray(R.array.gender_array);
        long genderValue =  0;
        if (ownProfile) {
            // For the own profile, USER_GENDER is turned into p_gender on every refresh: "MALE" in
            // any case gives 1, and any other non-null text gives 2. Gender is also queued, so it
            // is resent on the next save.
            String genderString = getPreferences().getString("USER_GENDER",null);
            if(genderString!=null){
                if(genderString.toUpperCase().equals("MALE")){
                    genderValue =  1;
                    getPreferences().edit().putLong("p_gender",1).apply();
                    pendingUpdates.put("gr",1l);
                }else{
                    genderValue =  2;
                    getPreferences().edit().putLong("p_gender",2).apply();
                    pendingUpdates.put("gr",2l);
                }
            }

            // The value drawn is read back from p_gender, so a profile with no USER_GENDER still
            // shows its stored code. 0 selects the first entry of gender_array.
            genderValue = getPreferences().getLong("p_gender",0);
        } else {
           genderValue =  profileInfo.gr != null ? profileInfo.gr: genderValue;
        }
        ((TextView) findViewById(R.id.profile_basic_info_gender_values)).setText(genderArray[(int)genderValue]);

        String ageString = getResources().getString(R.string.not_filled);
        // A stored own age of 0 falls through to profileInfo.ag. That field is only filled after a
        // fetch, so until then the "not filled" text is shown.
        if (ownProfile && getPreferences().getLong("p_age",0)!=0) {
            ageString = String.valueOf(getPreferences().getLong("p_age",0));
        } else {
            ageString = profileInfo.ag != null ? String.valueOf(profileInfo.ag) : ageString;

        }
        ((TextView) findViewById(R.id.profile_basic_info_age_values)).setText(ageString);


    }
    private void updateStatusView(){
        String[] statusArray = getResources().getStringArray(R.array.profile_status_array);
        long statusValue =  0;

        if (ownProfile) {
            // Own status comes from preferences and another user's from profileInfo, and the value
            // is used directly as an index into the status labels.
            statusValue = getPreferences().getLong("p_status",0);

        } else {
            statusValue = profileInfo.st != null ? profileInfo.st: statusValue;

        }

        // A value at or beyond the array length falls back to index 0 rather than reading past the
        // end.
        if(statusArray.length<=statusValue){
            statusValue=0;
        }

        ((TextView) findViewById(R.id.profile_status_values)).setText(statusArray[(int)statusValue]);
    }
    /**
     * Shows the last-seen time of another user: profileInfo.lg first, then the profileLastSeen
     * extra. A positive value is moved by the server time offset saved by listenServerTimeOffset.
     * For example, lg 1000 with offset -200 gives 800. The own profile and the fixed stranger-chat
     * id are formatted from 0.
     */
    private void updateLastLoginView(){
        TextView lastLoginView = (TextView) findViewById(R.id.profile_lastlogin_values);
        long lg = 0;
        if (!ownProfile && !profileId.equals("dvtalk2strangers")) {
            if (profileInfo.lg != null) {
                lg = profileInfo.lg;
                if (lg >0) lg+=(getPreferences().getLong("offset",0));
            }
            else if (profileLastSeen !=null) {
                lg = Long.parseLong(profileLastSeen);
                if (lg >0) lg+=(getPreferences().getLong("offset",0));
            } else {
                if (profileId.equals("dvtalk2strangers")) lg= 0;
                else {
                    // With neither a remote nor an intent timestamp, a placeholder text is shown
                    // instead of a formatted time.
                    lastLoginView.setText("not calculated");
                    return;
                }
            }
        } else {
            lg = 0;
        }
        lastLoginView.setText(TimeUtils.formatTimestamp(getApplicationContext(), lg));
    }
    /**
     * Fills country and city. The country code is looked up in the parallel country_code and
     * country_name arrays, and "--" is shown when it is not listed.
     */
    private void updateLocationView(){
        String[] countryNameArray = getResources().getStringArray(R.array.country_name);
        List<String> countryCodeList = Arrays.asList(getResources().getStringArray(R.array.country_code));
        String countryCode = "ZZ";
        boolean isModified = false;
        if (ownProfile) {
            countryCode = getPreferences().getString("COUNTRY_CODE","ZZ");
            // "ZZ" is the stored default and is never looked up. It is replaced by the device
            // locale's country, such as "DE" for a German locale.
            if (countryCode.equals("ZZ")) {
                countryCode = getResources().getConfiguration().locale.getCountry().toUpperCase();
            }
        } else {
            // Remote location wins. When a field is missing remotely and the intent supplied one,
            // isModified is set so saveLocation writes the intent values to that user's profile
            // node.
            if (profileInfo.cn != null) countryCode = profileInfo.cn;
            else if (profileCountry != null) {
                countryCode = profileCountry;
                isModified = true;
            }
        }

        int countryIndex = countryCodeList.indexOf(countryCode);
        String countryName = "--";
        if(countryIndex>-1)
        {
            countryName = countryNameArray[countryIndex];
        }

        ((TextView) findViewById(R.id.profile_basic_info_country_values)).setText(countryName);

        String cityName = "--";
        if (ownProfile) {
            cityName = getPreferences().getString(cityNameKey, "--");
        } else {
            if (profileInfo.ct != null) cityName = profileInfo.ct;
            else if (profileCity != null) {
                cityName = profileCity;
                isModified = true;
            }
        }

        ((TextView) findViewById(R.id.profile_basic_info_city_values)).setText(cityName);
        if (isModified) saveLocation();
    }
    private void updateEducationView(){
        String[] educationArray = getResources().getStringArray(R.array.education_array);
        long educationValue =  0;
        if (ownProfile) {
            // Same pattern as the status view: own value from preferences, other value from
            // profileInfo, and 0 for an out-of-range value.
            educationValue = getPreferences().getLong(educationKey,0);

        } else {
            educationValue = profileInfo.ed != null ? profileInfo.ed: educationValue;

        }

        if(educationArray.length<=educationValue){
            educationValue=0;
        }

        ((TextView) findViewById(R.id.profile_education_values)).setText(educationArray[(int)educationValue]);
    }
    /**
     * Draws the eleven more-info fields with one repeated pattern per field. It reads the same
     * preference keys and short profileInfo fields that showMoreInfoDialog and applyProfileInfo
     * write, and each value indexes its string array.
     */
    private void updateMoreInfoView(){
        String[] interestInArray = getResources().getStringArray(R.array.interested_in_array);
        long interestedInValue =  0;
        if (ownProfile) {
            interestedInValue = getPreferences().getLong("p_interestin",0);

        } else {
            interestedInValue = profileInfo.in != null ? profileInfo.in: interestedInValue;

        }

        // Values at or past the array length display entry 0 instead of reading past the end.
        if(interestInArray.length<=interestedInValue){
            interestedInValue=0;
        }
        ((TextView) findViewById(R.id.profile_basic_moreinfo_interested_values)).setText(interestInArray[(int)interestedInValue]);


        String[] lookingForArray = getResources().getStringArray(R.array.looking_for_array);
        long lookingForValue =  0;
        if (ownProfile) {
            lookingForValue = getPreferences().getLong(lookingForKey,0);

        } else {
            lookingForValue = profileInfo.lo != null ? profileInfo.lo: lookingForValue;

        }

        if(lookingForArray.length<=lookingForValue){
            lookingForValue=0;
        }
        ((TextView) findViewById(R.id.profile_basic_info_looking_values)).setText(lookingForArray[(int)lookingForValue]);



        String[] relationshipArray = getResources().getStringArray(R.array.relationship_array);
        long relationValue =  0;
        if (ownProfile) {
            relationValue = getPreferences().getLong(relationshipKey,0);

        } else {
            relationValue = profileInfo.rp != null ? profileInfo.rp: relationValue;

        }

        if(relationshipArray.length<=relationValue){
            relationValue=0;
        }
        ((TextView) findViewById(R.id.profile_basic_info_relation_values)).setText(relationshipArray[(int)relationValue]);

        String[] eyeColorArray = getResources().getStringArray(R.array.eye_color_array);
        long eyeColorValue =  0;
        if (ownProfile) {
            eyeColorValue = getPreferences().getLong(eyeColorKey,0);

        } else {
            eyeColorValue = profileInfo.ey != null ? profileInfo.ey: eyeColorValue;

        }

        if(eyeColorArray.length<=eyeColorValue){
            eyeColorValue=0;
        }
        ((TextView) findViewById(R.id.profile_basic_info_eyecolor_values)).setText(eyeColorArray[(int)eyeColorValue]);


        String[] hairColorArray = getResources().getStringArray(R.array.hair_color_array);
        long hairColorValue =  0;
        if (ownProfile) {
            hairColorValue = getPreferences().getLong(hairColorKey,0);

        } else {
            hairColorValue = profileInfo.hr != null ? profileInfo.hr: hairColorValue;

        }

        if(hairColorArray.length<=hairColorValue){
            hairColorValue=0;
        }
        ((TextView) findViewById(R.id.profile_basic_info_haircolor_values)).setText(hairColorArray[(int)hairColorValue]);



        String[] heightArray = getResources().getStringArray(R.array.height_array);
        long heightValue =  0;
        if (ownProfile) {
            heightValue = getPreferences().getLong(heightKey,0);

        } else {
            heightValue = profileInfo.ht != null ? profileInfo.ht: heightValue;

        }

        if(heightArray.length<=heightValue){
            heightValue=0;
        }
        ((TextView) findViewById(R.id.profile_basic_info_height_values)).setText(heightArray[(int)heightValue]);

        String[] bodyTypeArray = getResources().getStringArray(R.array.bodytype_array);
        long bodyTypeValue =  0;
        if (ownProfile) {
            bodyTypeValue = getPreferences().getLong(bodyTypeKey,0);

        } else {
            bodyTypeValue = profileInfo.bd != null ? profileInfo.bd: bodyTypeValue;

        }

        if(bodyTypeArray.length<=bodyTypeValue){
            bodyTypeValue=0;
        }
        ((TextView) findViewById(R.id.profile_basic_info_bodytype_values)).setText(bodyTypeArray[(int)bodyTypeValue]);


        String[] smokingTypeArray = getResources().getStringArray(R.array.smoking_array);
        long smokingTypeValue =  0;
        if (ownProfile) {
            smokingTypeValue = getPreferences().getLong(smokingKey,0);

        } else {
            smokingTypeValue = profileInfo.sm != null ? profileInfo.sm: smokingTypeValue;

        }

        if(smokingTypeArray.length<=smokingTypeValue){
            smokingTypeValue=0;
        }
        ((TextView) findViewById(R.id.profile_basic_info_smoking_values)).setText(smokingTypeArray[(int)smokingTypeValue]);



        String[] drinkingTypeArray = getResources().getStringArray(R.array.drinking_array);
        long drinkingTypeValue =  0;
        if (ownProfile) {
            drinkingTypeValue = getPreferences().getLong(drinkingKey,0);

        } else {
            drinkingTypeValue = profileInfo.dr != null ? profileInfo.dr: drinkingTypeValue;

        }

        if(drinkingTypeArray.length<=drinkingTypeValue){
            drinkingTypeValue=0;
        }
        ((TextView) findViewById(R.id.profile_basic_info_drinking_values)).setText(drinkingTypeArray[(int)drinkingTypeValue]);


        String[] livingTypeArray = getResources().getStringArray(R.array.living_array);
        long livingTypeValue =  0;
        if (ownProfile) {
            livingTypeValue = getPreferences().getLong(livingKey,0);

        } else {
            livingTypeValue = profileInfo.lv != null ? profileInfo.lv: livingTypeValue;

        }

        if(livingTypeArray.length<=livingTypeValue){
            livingTypeValue=0;
        }
        ((TextView) findViewById(R.id.profile_basic_info_living_values)).setText(livingTypeArray[(int)livingTypeValue]);



        String[] kidsTypeArray = getResources().getStringArray(R.array.kids_array);
        long kidsTypeValue =  0;
        if (ownProfile) {
            kidsTypeValue = getPreferences().getLong(kidsKey,0);

        } else {
            kidsTypeValue = profileInfo.kd != null ? profileInfo.kd: kidsTypeValue;

        }

        if(kidsTypeArray.length<=kidsTypeValue){
            kidsTypeValue=0;
        }
        ((TextView) findViewById(R.id.profile_basic_info_kids_values)).setText(kidsTypeArray[(int)kidsTypeValue]);

    }
    /**
     * Attaches a lasting listener to the special .info/serverTimeOffset location and saves each
     * offset, in milliseconds, to preferences. This uses the default Firebase instance, not
     * getFirebaseApp(). The listener is stored, so removeListeners detaches it.
     */
    public void listenServerTimeOffset() {
        FirebaseDatabase database = FirebaseDatabase.getInstance();
        DatabaseReference offsetRef = database.getReference(".info/serverTimeOffset");
        offsetListener = offsetRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // The value is unboxed straight to long, so this callback assumes the offset
                // location always holds a number.
                long offset = snapshot.getValue(Long.class);
                getPreferences().edit().putLong("offset",offset).apply();
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
    }

    /**
     * Reads the profile node once. The wait dialog is hidden and every section redrawn on success,
     * on an empty node and on error alike.
     */
    public void loadProfileInfo() {
        initRefs(false);
        if (profileRef!=null) {

            // A stored offset of 0 is taken as "not yet known", so the offset listener is only
            // attached until a non-zero offset has been saved.
            long offset = getPreferences().getLong("offset", 0l);
            if (offset == 0l) {
                listenServerTimeOffset();
            }
            profileRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // A missing or empty node for the own profile still clears p_fetchprofile, so
                    // later reloads stop trying to fetch it.
                    if (dataSnapshot == null || dataSnapshot.getChildrenCount() == 0) {
                        hideWaitDialog();
                        refreshAll();
                        if(ownProfile){
                            getPreferences().edit().putBoolean("p_fetchprofile",false).apply();
                        }
                    } else {
                        // Another user's data stays only in profileInfo. For the own profile, it
                        // is also copied into preferences, which is what refreshAll reads in own
                        // mode.
                        profileInfo = dataSnapshot.getValue(FirebaseProfileInfo.class);
                        Log.d("FirebaseProfile", "Profile Info Entity found");
                        if (ownProfile) {
                            applyProfileInfo(profileInfo);
                        }
                        hideWaitDialog();
                        refreshAll();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d("FirebaseProfile", "FirebaseDatabase profiles Error");
                    hideWaitDialog();
                    refreshAll();
                }
            });
        }
    }

    /**
     * Keeps p_likes and the counter view in step with profilesinfo/<id>/lk for as long as the
     * listener stays attached. A null value is only logged and leaves the previous count.
     */
    public void listenLikes() {
        initRefs(true);
        if (likesRef!=null) {
            likesListener = likesRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() == null) {
                        Log.i("FirebaseProfileLikes", "onDataChange: no data");
                    } else {
                        // The counter is unboxed as a Long, matching the Long that incrementLikes
                        // writes.
                        long likes = (Long) dataSnapshot.getValue();
                        Log.i("FirebaseProfileLikes", "onDataChange: likes:" + likes);
                        getPreferences().edit().putLong("p_likes",likes).apply();
                        updateLikesView();
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.i("FirebaseProfileLikes", "canceled");

                }
            });
        }
    }

    /**
     * Tracks the pictures under the pc child of the profile node. Each added child is
     * deserialized, given its key and pushed to the front of profilePics, and a removed child is
     * dropped by key. A second, value listener hides the progress bar even when there are no
     * children, because onChildAdded then never fires.
     */
    public void listenProfilePics() {
        initRefs(false);
        if (profileRef!=null) {

            picsRef = profileRef.child("pc");
            picsListener = picsRef.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                    // A child with no fields is not treated as a picture. It hides the spinner and
                    // detaches this listener, so later additions are not seen until the next
                    // reload.
                    if (dataSnapshot != null && dataSnapshot.getChildrenCount() != 0) {
                        String key = dataSnapshot.getKey();
                        FirebaseProfilePics pic = dataSnapshot.getValue(FirebaseProfilePics.class);
                        pic.key = key;
                        Log.i("ProfilePics",pic.key+" "+pic.url+" "+pic.lks);
                        // The key is kept on the object, because deletePicture and onChildRemoved
                        // find database entries by it.
                        profilePics.add(0, pic);
                        if (profilePics.size()==1) {
                            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                            progressBar.setVisibility(View.GONE);
                        }
                        // With no picture shown and no picture count from the intent, the first
                        // arriving picture is displayed right away by advancing the swipe index.
                        if (currentPicUrl==null && profilePics.size()<=1 && profilePicCount==null) {
                            onSwipeLeftProfile(null);
                        }
                        if (profilePics.size() > 0) {
                            ImageView arrowView = (ImageView)findViewById(R.id.nextProfilePics);
                            arrowView.setVisibility(View.VISIBLE);
                            arrowView = (ImageView)findViewById(R.id.previousProfilePics);
                            arrowView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                        progressBar.setVisibility(View.GONE);
                        if (picsRef!=null && picsListener!=null) {
                            picsRef.removeEventListener(picsListener);
                        }
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
                    Log.d("FirebaseProfile", "FirebaseDatabase profiles pics changed");
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                    Log.d("FirebaseProfile", "FirebaseDatabase profiles pics removed");
                    String key = dataSnapshot.getKey();
                    for (int i = 0; i < profilePics.size(); i++) {
                        if (key.equals(profilePics.get(i).key)) profilePics.remove(i);
                    }
                    // Clearing currentPicUrl before advancing makes the swipe handler load
                    // whatever picture now sits at the next index, rather than skipping a match.
                    currentPicUrl = null;
                    onSwipeLeftProfile(null);
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.d("FirebaseProfile", "FirebaseDatabase profiles pics Error");
                }
            });

            picsValueListener = picsRef.addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot == null) {
                        Log.i("FirebaseProfile","pics data not available");
                    } else {
                        Log.i("FirebaseProfile","pics data available");
                    }
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                    progressBar.setVisibility(View.GONE);
                }
                @Override
                public void onCancelled(DatabaseError databaseError) {
                    Log.i("FirebaseProfile", "canceled");
                }
            });
        }
    }

    /**
     * Adds the derived fields to the queued edits and sends them all in one updateChildren call.
     * pendingSave is then cleared without waiting for the write to complete.
     */
    public void saveProfileInfo() {
        initRefs(false);
        if (profileRef!=null) {
            // verification type: 4 facebook and mobile, 3 facebook, 2 mobile, 1 no name set
            Long vType = null;
            // The first matching case wins: fb id plus verified mobile, fb id alone, mobile alone,
            // and no user name. A user with a name but neither check gets no "pr" entry.
            if (getPreferences().getString("USER_FB_ID",null)!=null && getPreferences().getString("mobileverified","N").equals("Y")) {
                vType = 4L;
            } else if (getPreferences().getString("USER_FB_ID",null)!=null) {
                vType = 3L;
            } else if (getPreferences().getString("mobileverified","N").equals("Y")) {
                vType = 2L;
            }  else if(getPreferences().getString("USER_NAME",null)==null){
                vType = 1L;
            }
            if (vType != null) pendingUpdates.put("pr",vType);

            // The placeholder name is never sent. City, country, claimed id and a non-zero gender
            // are added only when stored.
            if(!getPreferences().getString("USER_NAME",profileName).equals("My Profile")){
                pendingUpdates.put("nm",getPreferences().getString("USER_NAME",profileName));
            }
            if (getPreferences().getString(cityNameKey,null)!= null)  pendingUpdates.put("ct",getPreferences().getString(cityNameKey,null));
            if (getPreferences().getString("COUNTRY_CODE",null)!= null)  pendingUpdates.put("cn",getPreferences().getString("COUNTRY_CODE",null));
            if (getPreferences().getString(userIdKey,null)!= null) {
                pendingUpdates.put("pd",getPreferences().getString(userIdKey,null));
            }
            if (getPreferences().getLong("p_gender",0l)!= 0){
                pendingUpdates.put("gr",getPreferences().getLong("p_gender",0l));
            }
            // Nothing is sent when the map is empty. Entries are kept after sending, so a later
            // save repeats them.
            if(pendingUpdates.size()>0){
                profileRef.updateChildren(pendingUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.d("conversations", "My profile info updated:" );

                    }
                });
            }

            pendingSave = false;
        }
    }

    /**
     * Writes the city and country that came with the intent onto the viewed user's profile node.
     * Only non-null values are sent, and nothing is sent when both are null.
     */
    public void saveLocation() {
        initRefs(false);
        if (profileRef!=null) {
            HashMap<String,Object> locationUpdate = new HashMap<>();
            if (profileCountry!= null)  { locationUpdate.put("cn",profileCountry);
            }
            if (profileCity!= null) {locationUpdate.put("ct",profileCity);
            }
            if(locationUpdate.size()>0){
                profileRef.updateChildren(locationUpdate).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Log.d("conversations", "user profile locations updated:" );
                    }
                });
            }

        }
    }
    /**
     * Increments the like counter atomically, so concurrent likes from different users are all
     * counted. A missing counter starts at 1. recordLike runs right after the transaction is
     * started, not after it commits.
     */
    public void incrementLikes() {
        initRefs(true);
        if (likesRef!=null) {
            likesRef.runTransaction(new Transaction.Handler() {
                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    if (mutableData.getValue() == null) {
                        mutableData.setValue(1l);
                    } else {
                        // The stored counter is cast to Long, which is the type this code writes.
                        mutableData.setValue((Long) mutableData.getValue() + 1l);
                    }
                    return Transaction.success(mutableData);
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean committed, DataSnapshot dataSnapshot) {
                    Log.d("conversations", "firebase profile liked postTransaction:onComplete:" + databaseError);
                }
            });
            recordLike();
        }
    }

    public void recordLike() {
        FirebaseDatabase database = FirebaseDatabase.getInstance(xmppConnectionService.getFirebaseApp());
        if (database != null) {
            // Any "@domain" suffix is removed, so "ar42@host" records under "ar42", the same id
            // used by initRefs and by the who-liked search.
            String userId = this.profileId;
            if (profileId.indexOf("@")>-1) userId = this.profileId.substring(0,this.profileId.indexOf("@"));

            // Each like adds a child under profileliked/<id> with a push() key, so repeated likes
            // add separate records instead of overwriting each other.
            DatabaseReference ref = database.getReference("profileliked").child(userId);

            FirebaseUser user = new FirebaseUser();
            // The liker record carries the own id with the "ar" prefix, a name (USER_NAME or else
            // PET_NAME), and the country code as ge.
            user.id =  "ar"+getPreferences().getString(("USER_ID"),null);
            if(getPreferences().getString(("USER_NAME"),null) ==null){
                user.name = getPreferences().getString(("PET_NAME"),null);
            }else{
                user.name = getPreferences().getString(("USER_NAME"),null);
            }
            // The fb id is sent only when no default picture is set, matching the rule that a null
            // default means the fb picture is shown.
            if (getPreferences().getString("DEFAULT_PICTURE",null)==null) user.fbId = getPreferences().getString("USER_FB_ID",null);
            user.ge = getPreferences().getString("COUNTRY_CODE",null);
            // pc carries CHANGE_PIC_COUNT as text, the counter that setDefaultPicture increments.
            user.pc = String.valueOf(getPreferences().getInt("CHANGE_PIC_COUNT",0));
            String key = ref.push().getKey();
            ref.child(key).setValue(user).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Log.d("conversations", "profile liked info updated");
                }
            });

        }
    }

    /**
     * Copies the fetched own profile into the preference keys the own-mode views read. The fetch
     * flag is cleared first, so it stays cleared even when info is null.
     */
    private void applyProfileInfo(FirebaseProfileInfo info) {
        getPreferences().edit().putBoolean("p_fetchprofile",false).apply();
        if (info!=null) {
            // Only non-null remote fields overwrite local ones, so values missing on the server
            // keep their local state.
            if (info.pd!=null) getPreferences().edit().putString(userIdKey,info.pd).apply();
            if (info.lk!=null)getPreferences().edit().putLong(likesKey,info.lk).apply();
            if (info.st!=null) getPreferences().edit().putLong(statusKey,info.st).apply();
            // Age is taken from the server only when gender is present too.
            if(info.gr!=null && info.ag!=null){
                getPreferences().edit().putLong(ageKey,info.ag).apply();
            }
            if (info.ed!=null) getPreferences().edit().putLong(educationKey,info.ed).apply();
            if (info.in!=null) getPreferences().edit().putLong("p_interestin",info.in).apply();
            if (info.lo!=null) getPreferences().edit().putLong(lookingForKey,info.lo).apply();
            if (info.rp!=null) getPreferences().edit().putLong(relationshipKey,info.rp).apply();
            if (info.ey!=null) getPreferences().edit().putLong(eyeColorKey,info.ey).apply();
            if (info.hr!=null) getPreferences().edit().putLong(hairColorKey,info.hr).apply();
            if (info.ht!=null) getPreferences().edit().putLong(heightKey,info.ht).apply();
            if (info.bd!=null) getPreferences().edit().putLong(bodyTypeKey,info.bd).apply();
            if (info.sm!=null) getPreferences().edit().putLong(smokingKey,info.sm).apply();
            if (info.dr!=null) getPreferences().edit().putLong(drinkingKey,info.dr).apply();
            if (info.lv!=null) getPreferences().edit().putLong(livingKey,info.lv).apply();
            if (info.kd!=null) getPreferences().edit().putLong(kidsKey,info.kd).apply();
        }
    }


    public void initRefs(boolean getLikesRef) {
        if (getLikesRef) {
            FirebaseDatabase database = FirebaseDatabase.getInstance(xmppConnectionService.getFirebaseApp());
            String userId = this.profileId;
            if (profileId.indexOf("@")>-1) userId = this.profileId.substring(0,this.profileId.indexOf("@"));

            likesRef = database.getReference("profilesinfo").child(userId).child("lk");
        } else{
            FirebaseDatabase database = FirebaseDatabase.getInstance(xmppConnectionService.getFirebaseApp());
            String userId = this.profileId;
            if (profileId.indexOf("@")>-1) userId = this.profileId.substring(0,this.profileId.indexOf("@"));

            profileRef = database.getReference("profilesinfo").child(userId);
        }
    }
    /**
     * Shows a banner in the top placeholder only when the showAdmobAds preference, which defaults
     * to true, is on and remote config names GOOGLE as the ads network. The ad unit id also comes
     * from remote config.
     */
    public void loadTopAd() {
        FrameLayout mFrameLayout = findViewById(R.id.fl_adplaceholdersmall);

        boolean showAdmobAds = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("showAdmobAds", true);
        if(showAdmobAds && xmppConnectionService.remoteConfig.getString("native_ads_network").equals("GOOGLE")) {

            AdView adView = new AdView(getApplicationContext());
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(xmppConnectionService.remoteConfig.getString("admob_ads_id_banner_on_profile_top_ar"));

            // The size was just set, so this condition is always true and an ad request is always
            // made.
            if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                // request an ad
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("6BB3729ACE044C1E4570719A15CE1D4C")
                        .build();
                adView.loadAd(adRequest);
            }
            mFrameLayout.setVisibility(View.VISIBLE);
            // Old views are removed first, and the new AdView is detached from any parent, because
            // addView throws if the view already has a parent.
            mFrameLayout.removeAllViews();
            ViewParent adViewParent = adView.getParent();
            if (adViewParent != null) {
                ((ViewGroup) adViewParent).removeView(adView);
        }

            mFrameLayout.addView(adView);
    }
    }
    /**
     * Same flow as loadTopAd for the bottom placeholder, with a different remote-config ad unit
     * key.
     */
    public void loadBottomAd() {
        FrameLayout mFrameLayout = findViewById(R.id.fl_adplaceholder);
        String adsNetwork = xmppConnectionService.remoteConfig.getString("native_ads_network");
        boolean showAdmobAds = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("showAdmobAds", true);
        if(adsNetwork.equals("GOOGLE") && showAdmobAds) {

            AdView adView = new AdView(getApplicationContext());
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId(xmppConnectionService.remoteConfig.getString("admob_ads_id_banner_on_profile_bottom_ar"));

            if (adView.getAdSize() != null || adView.getAdUnitId() != null) {
                // request an ad
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("6BB3729ACE044C1E4570719A15CE1D4C")
                        .build();
                adView.loadAd(adRequest);
            }
            mFrameLayout.setVisibility(View.VISIBLE);
            mFrameLayout.removeAllViews();
            ViewParent adViewParent = adView.getParent();
            if (adViewParent != null) {
                ((ViewGroup) adViewParent).removeView(adView);
            }


            mFrameLayout.addView(adView);
        }
    }

    /**
     * Shows the current picture in a dialog. A fallback URL is worked out first from the fb id or
     * the computed profile picture URL, and hasUrl records whether either gave one. The dialog is
     * shown before the image starts loading into it.
     */
    public void showFullscreenPhoto() {
        String name = profileName;
        String url = profileId;
        final int[] hasUrl = {0};
        // The fb id is preferred. The computed URL is used next, and the bare profile id is kept
        // only so the special "support" value can be matched below.
        if(profileFbId!=null){
            url = profileFbId;
            hasUrl[0] = 1;
        }else {
            url = XmppConnectionService.getProfilePicUrl(url, this, "large", profilePicCount);
            if (url != null) {
                hasUrl[0] = 1;
            }else{
                url = profileId;
            }
        }


        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.contact_fullscreen_photo, null);
        ImageView photoView = (ImageView) layout.findViewById(R.id.fb_image);
        builder.setTitle(name).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (dialog!=null) {
                    dialog.dismiss();
                }

            }
        });
        builder.setView(layout);
        builder.create().show();
        // A selected non-fb picture is resolved exactly as in loadProfileImage, using picBasePath
        // unless the value contains "://".
        if (currentPicUrl!=null && !currentPicUrl.equals(profileFbId)) {
            String picName = currentPicUrl;
            String basePath = "";
            if (!picName.contains("://")) basePath = picBasePath;
            url = basePath+picName;
        } else {

            // A fallback that is not http shows the help icon for "support" and the default avatar
            // when no URL was found. Otherwise it is taken as an fb id and turned into a Graph API
            // picture URL.
            if(!url.startsWith("http")){
                if(url.equals("support")){
                    Glide.with(this).load(Integer.valueOf(android.R.drawable.ic_menu_help)).placeholder(R.drawable.default_avatar_large).signature(new com.bumptech.glide.signature.StringSignature("0")).into(photoView);
                    return;
                }else if(hasUrl[0] ==0){
                    Glide.with(this).load(Integer.valueOf(R.drawable.default_avatar_large)).placeholder(R.drawable.default_avatar_large).signature(new com.bumptech.glide.signature.StringSignature("0")).into(photoView);
                    return;
                }else {
                    url = "https://graph.facebook.com/v2.5/" + url + "/picture?type=large";
                }
            }
        }
        // The progress bar belongs to the dialog layout, not the activity, so it tracks only this
        // load.
        final ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
       Glide.with(this).load(url).centerCrop().placeholder(R.drawable.default_avatar_large).signature(new com.bumptech.glide.signature.StringSignature(AppConfig.getCacheKey())).dontAnimate().listener(new com.bumptech.glide.request.RequestListener<String, com.bumptech.glide.load.resource.drawable.GlideDrawable>() {
           @Override
           public boolean onException(Exception e, String model, Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,boolean isFirstResource) {
               progressBar.setVisibility(View.GONE);
               return false;
             }
           @Override
           public boolean onResourceReady(com.bumptech.glide.load.resource.drawable.GlideDrawable resource, String model,
                                             Target<com.bumptech.glide.load.resource.drawable.GlideDrawable> target,
                                             boolean isFromMemoryCache, boolean isFirstResource) {
               progressBar.setVisibility(View.GONE);
               return false;
           }
       }).into(photoView);

    }

    /**
     * Settings are visible only on the own profile. The friend-requests item is set up by the base
     * activity's helper, and onResume rebuilds this menu when the screen returns.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.myprofile_menu, menu);


        MenuItem friendRequestsItem = menu.findItem(R.id.action_friend_requests);
        if (ownProfile) {
            menu.findItem(R.id.action_settings).setVisible(true);
        }
        else {
            menu.findItem(R.id.action_settings).setVisible(false);
        }
        configureFriendRequestsItem(friendRequestsItem, getApplicationContext());
        return true;
    }
}
