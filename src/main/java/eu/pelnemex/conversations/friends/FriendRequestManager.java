package eu.pelnemex.conversations.friends;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.threebytes.callapi.CallService;

import java.util.ArrayList;
import java.util.List;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.xmpp.jid.Jid;

/**
 * The friend requests of this install, kept in the SQLite database "friends.db": one row per
 * bare jid "local@domain" with the person's name, Facebook id and request status:
 * "0" invited by me, "1" received, "2" reported, "3" accepted. Ids such as "ar42" match the
 * local part of the stored jid.
 */
public class FriendRequestManager extends SQLiteOpenHelper {

    private static final String TABLE = "requests";
    private static final String MATCH_ID = "status = ? AND (jid = ? OR substr(jid, 1, length(?) + 1) = ?)";

    private static FriendRequestManager instance;

    private final Context appContext;

    /** One request row. */
    public static class Request {
        public final String name;
        public final String jid;
        public final String status;
        public final String fbId;

        Request(String name, String jid, String status, String fbId) {
            this.name = name;
            this.jid = jid;
            this.status = status;
            this.fbId = fbId;
        }
    }

    private FriendRequestManager(Context appContext) {
        super(appContext, "friends.db", null, 1);
        this.appContext = appContext;
    }

    /** The manager of the given context's application. */
    public static synchronized FriendRequestManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new FriendRequestManager(app);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (jid TEXT PRIMARY KEY, name TEXT, status TEXT, fbId TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Stores the request for a person, replacing what was stored for the same jid. */
    public void saveRequest(String name, String jid, String status, String fbId) {
        ContentValues values = new ContentValues();
        values.put("jid", jid);
        values.put("name", name);
        values.put("status", status);
        values.put("fbId", fbId);
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** Records a request sent from the account to bareJid ("local@domain") and has it delivered. */
    public void sendRequest(Account account, String bareJid, String status, String displayName) {
        saveRequest(displayName, bareJid, status, null);
        invite(account, bareJid.split("@")[0], "3".equals(status));
    }

    /** Has the calling service deliver the account's request, or its acceptance, to id ("ar42"). */
    public void invite(Account account, final String id, boolean accept) {
        CallService.getDefaultInstance().inviteFriend(id.substring(2), accept, account.getJid().toBareJid().toString(), id,
                appContext, new CallService.Callback() {
                    @Override
                    public void onSuccess() {
                        Log.d("FriendRequestManager", "invite delivered to " + id);
                    }

                    @Override
                    public void onError(Exception e) {
                        Log.w("FriendRequestManager", "invite to " + id + " failed", e);
                    }
                });
    }

    /**
     * Adds the person to the account's roster and records the request with the contact's name and
     * Facebook id: accepted ("3") or invited by me ("0").
     */
    public void addFriendRequest(Account account, Jid bareJid, boolean accept) {
        Contact contact = account.getRoster().getContact(bareJid);
        saveRequest(contact.getDisplayName(), bareJid.toString(), accept ? "3" : "0", contact.getFbId());
    }

    /** Adds a person invited from the match screen. */
    public void addContact(String name, String jid, String status, String fbId) {
        saveRequest(name, jid, status, fbId);
    }

    /** Adds a friend imported from the old call history, keyed by id; accepted ones get "3". */
    public void addFriend(String name, String number, boolean accepted, String id, String fbId, String country) {
        saveRequest(name, id, accepted ? "3" : "0", fbId);
    }

    /** Whether the person with this id (e.g. "ar42") has a request with this status. */
    public boolean hasStatus(String id, String status) {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, MATCH_ID,
                new String[] { status, id, id, id + "@" }) > 0;
    }

    /** Whether the request with this person is accepted; the id may lack the "ar" prefix. */
    public boolean isFriend(String id) {
        return hasStatus(id, "3") || hasStatus("ar" + id, "3");
    }

    public boolean isReported(String id) {
        return hasStatus(id, "2");
    }

    /** The requests with this status. */
    public List<Request> getRequests(String status) {
        List<Request> requests = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(TABLE, new String[] { "name", "jid", "status", "fbId" },
                "status = ?", new String[] { status }, null, null, null);
        try {
            while (cursor.moveToNext()) {
                requests.add(new Request(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3)));
            }
        } finally {
            cursor.close();
        }
        return requests;
    }
}
