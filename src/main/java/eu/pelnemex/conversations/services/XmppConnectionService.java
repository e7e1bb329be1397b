package eu.pelnemex.conversations.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.BlockTarget;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.friends.FriendRequestManager;
import eu.pelnemex.conversations.ui.MessageCallback;
import eu.pelnemex.conversations.xmpp.jid.InvalidJidException;
import eu.pelnemex.conversations.xmpp.jid.Jid;
import tech.azhar.android.livetalk.R;

/**
 * Local bound service holding the signed-in account ("ar"+USER_ID at XMPP_SERVER), its roster,
 * block list, friend requests and conversations. It speaks no chat protocol: a "CHAT_MESSAGE"
 * start intent adds that message to the conversation with remoteId.
 */
public class XmppConnectionService extends Service {

    public static final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
    /** Peers whose calling client is incompatible, keyed by app prefix + id, with the time seen. */
    public static final Map<String, Date> invalidRemotes = new ConcurrentHashMap<>();
    public static boolean initialized;

    /** The signed-in account's block list, looked up by jid string. */
    public class BlockList {
        public boolean isBlocked(String jid) {
            List<Account> accounts = getAccounts();
            try {
                return !accounts.isEmpty() && accounts.get(0).isBlocked(Jid.fromString(jid));
            } catch (InvalidJidException e) {
                return false;
            }
        }
    }

    /** Hands the service to the activities that bind it. */
    public class XmppConnectionBinder extends Binder {
        public XmppConnectionService getService() {
            return XmppConnectionService.this;
        }
    }

    public final BlockList blockList = new BlockList();
    private final IBinder binder = new XmppConnectionBinder();
    private final List<Conversation> conversations = new ArrayList<>();
    private final FileBackend fileBackend = new FileBackend(this);
    private Account account;

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        initialized = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ("CHAT_MESSAGE".equals(intent.getAction())) {
            try {
                Jid jid = Jid.fromString(intent.getStringExtra("remoteId"));
                Conversation conversation = createConversation(intent.getStringExtra("remoteName"), jid, false);
                conversation.add(new Message(conversation, intent.getStringExtra("body"), 0));
            } catch (InvalidJidException e) {
                Log.w("XmppConnectionService", "CHAT_MESSAGE with invalid remoteId", e);
            }
        }
        return START_NOT_STICKY;
    }

    public FirebaseApp getFirebaseApp() {
        return FirebaseApp.initializeApp(this);
    }

    /** The signed-in account, built once USER_ID is set; empty before that. */
    public List<Account> getAccounts() {
        if (account == null) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            String userId = preferences.getString("USER_ID", null);
            if (userId == null) {
                return Collections.emptyList();
            }
            try {
                account = new Account(Jid.fromString("ar" + userId + "@" + preferences.getString("XMPP_SERVER", "")), "");
            } catch (InvalidJidException e) {
                return Collections.emptyList();
            }
        }
        return Collections.singletonList(account);
    }

    public void sendBlockRequest(BlockTarget target) {
        target.getAccount().getBlocklist().add(blockedJid(target));
    }

    public void sendUnblockRequest(BlockTarget target) {
        target.getAccount().getBlocklist().remove(blockedJid(target));
    }

    /** The domain when the target is a domain or its domain is blocked, else its bare jid (as BlockDialog words it). */
    private static String blockedJid(BlockTarget target) {
        Jid jid = target.getJid();
        if (jid.isDomainJid() || target.getAccount().isBlocked(jid.toDomainJid())) {
            return jid.toDomainJid().toString();
        }
        return jid.toBareJid().toString();
    }

    public Conversation findConversation(Jid jid) {
        for (Conversation conversation : conversations) {
            if (conversation.getContactJid().equals(jid)) {
                return conversation;
            }
        }
        return null;
    }

    /** The conversation with the jid's bare address, created for the first account when missing. */
    public Conversation createConversation(String name, Jid jid, boolean muc) {
        Conversation conversation = findConversation(jid.toBareJid());
        if (conversation == null) {
            conversation = new Conversation(name, getAccounts().get(0), jid.toBareJid(), muc ? 1 : 0);
            conversations.add(conversation);
        }
        return conversation;
    }

    /**
     * Adds the person to the roster, records the request (status "3" accepted, "0" invited by me)
     * unless already recorded so, and has the calling service deliver the invite.
     */
    public void sendFriendRequest(String name, Jid jid, boolean accept) {
        Account own = getAccounts().get(0);
        own.getRoster().getContact(jid).setName(name);
        String id = jid.getLocalpart();
        String status = accept ? "3" : "0";
        FriendRequestManager manager = FriendRequestManager.getInstance(this);
        if (!manager.hasStatus(id, status)) {
            manager.saveRequest(name, jid.toBareJid().toString(), status, null);
        }
        manager.invite(own, id, accept);
    }

    public FileBackend getFileBackend() {
        return fileBackend;
    }

    /**
     * Copies the image into filesDir/images/ on a background thread and reports the prepared
     * message (its file path set) to the callback; a failed copy reports code 1.
     */
    public void attachImage(final Conversation conversation, final Uri uri, final MessageCallback<Message> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File dir = new File(getFilesDir(), "images");
                dir.mkdirs();
                File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
                Message message = new Message(conversation, "", 0);
                message.setFilePath(file.getAbsolutePath());
                message.setCounterpart(conversation.getContactJid());
                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    callback.onFileSaved(message);
                } catch (IOException e) {
                    Log.w("XmppConnectionService", "could not copy " + uri, e);
                    callback.onFileError(1, message);
                }
            }
        }).start();
    }

    /** Same as {@link #getProfilePicUrl(String, Context, String, String)}. */
    public static String getAvatarURL(String id, Context context, String size) {
        return getProfilePicUrl(id, context, size, null);
    }

    /**
     * "support" for the support account, else the Facebook id recorded with a friend request of
     * that user (id like "ar42", with or without "@domain"), else null. There is no picture server,
     * so size and picCount pick nothing.
     */
    public static String getProfilePicUrl(String id, Context context, String size, String picCount) {
        String localpart = id.split("@")[0];
        if (localpart.equals("dvsupport")) {
            return "support";
        }
        FriendRequestManager manager = FriendRequestManager.getInstance(context);
        for (String status : new String[]{"0", "1", "2", "3"}) {
            for (FriendRequestManager.Request request : manager.getRequests(status)) {
                if (request.jid.split("@")[0].equals(localpart) && request.fbId != null && !request.fbId.isEmpty()) {
                    return request.fbId;
                }
            }
        }
        return null;
    }
}
