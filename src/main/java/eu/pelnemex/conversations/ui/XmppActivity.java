package eu.pelnemex.conversations.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.friends.FriendRequestManager;
import eu.pelnemex.conversations.services.XmppConnectionService;

import tech.azhar.android.livetalk.R;

/**
 * Base of the app's screens: binds XmppConnectionService while started and, on each connection,
 * runs the subclass's load hooks (loadItems, reloadProfile, onLoadComplete). It also holds the
 * helpers the screens share (default preferences, push-key time, conversation switch, the
 * friend-requests and settings menu items).
 */
public abstract class XmppActivity extends Activity {

    static final int REQUEST_SETTINGS = 0x501;
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    protected XmppConnectionService xmppConnectionService;
    protected boolean xmppConnectionServiceBound;
    protected FriendRequestManager friendStore;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            xmppConnectionService = ((XmppConnectionService.XmppConnectionBinder) service).getService();
            xmppConnectionServiceBound = true;
            // The subclasses detach their listeners on stop, so every (re)connection loads again.
            loadItems();
            reloadProfile();
            onLoadComplete();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            xmppConnectionServiceBound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        XmppConnectionService.remoteConfig.setDefaults(R.xml.remote_config_defaults);
        friendStore = FriendRequestManager.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!xmppConnectionServiceBound) {
            Intent intent = new Intent(this, XmppConnectionService.class);
            startService(intent);
            bindService(intent, connection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindService(connection);
        xmppConnectionServiceBound = false;
    }

    void loadItems() {
    }

    void reloadProfile() {
    }

    public void onLoadComplete() {
    }

    protected void onRefreshEmpty() {
    }

    public void showLoginDialog() {
    }

    public void showLoginPrompt() {
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /** The creation time in milliseconds held in the first 8 characters of a push key. */
    protected long getTimestampFromKey(String key) {
        long time = 0;
        for (int i = 0; i < 8; i++) {
            time = time * 64 + PUSH_CHARS.indexOf(key.charAt(i));
        }
        return time;
    }

    /** Shows or clears the "Please wait.." text of the screen's empty list view. */
    protected void showPrompt(boolean show) {
        View empty = findViewById(android.R.id.empty);
        if (empty instanceof TextView) {
            ((TextView) empty).setText(show ? "Please wait.." : "");
        }
    }

    protected void switchToConversation(Conversation conversation) {
        Intent intent = new Intent(this, ConversationActivity.class);
        intent.putExtra("conversationJid", conversation.getContactJid().toBareJid().toString());
        intent.putExtra("conversationName", conversation.getName());
        startActivity(intent);
    }

    /** May be called off the UI thread (attachImage callbacks). */
    protected void displayErrorDialog(final int errorCode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(XmppActivity.this)
                        .setTitle("Error")
                        .setMessage("The picture could not be prepared (error " + errorCode + ").")
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
    }

    protected void configureFriendRequestsItem(MenuItem item, Context context) {
        item.setTitle("Friend requests (" + friendStore.getRequests("1").size() + ")");
        item.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_friend_requests) {
            // FirebaseContactActivity starts this screen itself before calling super.
            if (!(this instanceof FirebaseContactActivity)) {
                Intent intent = new Intent(this, PendingInviteContactActivity.class);
                intent.putExtra("multiple", false);
                startActivity(intent);
            }
            return true;
        } else if (id == R.id.action_settings) {
            startActivityForResult(new Intent(this, SettingsActivity.class), REQUEST_SETTINGS);
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Settings ends with result 500 after a quit: the app's screens close. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS && resultCode == 500) {
            finishAffinity();
        }
    }

    /**
     * Stops the service; it ends once the screens unbind. The caller (SettingsFragment.quitApp)
     * sets result 500 and finishes the activity itself, since a result set after finish is lost.
     */
    public static void shutdown(Activity activity) {
        activity.stopService(new Intent(activity, XmppConnectionService.class));
    }
}
