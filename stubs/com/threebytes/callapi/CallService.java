/*
 * Stand-in for the calling SDK com.threebytes.callapi.CallService and its server (not available).
 * The server is one static in-process registry shared by every "device" of the process. Events for
 * a user go out as the broadcast "com.threebytes.callapi.EVENT" (extra "event") sent with the
 * context that user registered from. Call media (camera, renderer) is not rebuilt.
 * Callbacks arrive on the main looper.
 *
 * Rule for "INVALID_AUDIO": an audio call to a user who is still ringing for another caller
 * (INCOMING_CALL sent less than RING_MS ago and not yet answered) is refused with INVALID_AUDIO;
 * a video call to that user rings as usual.
 */
package com.threebytes.callapi;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The calling SDK: registered users and their profiles, and calls between them. */
public class CallService {

    /** Outcome of an SDK request. */
    public interface Callback {
        void onSuccess();

        void onError(Exception e);
    }

    /** A registered user as the server keeps it. */
    public static final class User {
        public final String id;
        public String name, gender, phone, senderId, deviceDetails, picture;
        /** The app (context) the user is on; events for the user are sent with it. */
        public Context context;
        /** Jids of the users who invited this user. */
        public final List<String> invites = new ArrayList<>();
        int reports, reportsSeen;
        String ringingFrom, session;
        long ringingSince;

        User(String id) {
            this.id = id;
        }
    }

    public static final String EVENT = "com.threebytes.callapi.EVENT";
    /** The prefix the app shows before user ids ("ar42"). */
    static final String APP_PREFIX = "ar";
    static final String XMPP_SERVER = "livetalk.localhost";
    static final long RING_MS = 30000;
    /** Country (ISO) to dialling code. */
    private static final String PREFIXES = "US=1,CA=1,GB=44,IE=353,IN=91,PK=92,BD=880,LK=94,NP=977,DE=49,FR=33,"
            + "IT=39,ES=34,PT=351,NL=31,BE=32,CH=41,AT=43,SE=46,NO=47,DK=45,PL=48,RU=7,UA=380,TR=90,EG=20,"
            + "NG=234,ZA=27,KE=254,SA=966,AE=971,CN=86,JP=81,KR=82,ID=62,PH=63,MY=60,SG=65,TH=66,VN=84,"
            + "AU=61,NZ=64,BR=55,MX=52,AR=54,CO=57";

    private static final Map<String, User> users = new ConcurrentHashMap<>();
    private static final Map<String, String> chatIds = new ConcurrentHashMap<>();
    private static long lastId;
    private static final CallService instance = new CallService();

    private String[] callActivityStatus;
    private String gcmListenerServiceStatus;

    public static CallService getDefaultInstance() {
        return instance;
    }

    // ---- users and profiles ----

    /** Registers (or re-registers) a user; a null/empty userId gets a new numeric id. */
    public void registerForChat(String userId, String name, String gender, String phone, String senderId,
                                String deviceDetails, Activity activity, Callback cb) {
        User u;
        synchronized (CallService.class) {
            // The server gives each chat id (the device's) one numeric user id.
            String id = userId == null || userId.isEmpty() ? null : chatIds.get(userId);
            if (id == null) {
                do {
                    id = String.valueOf(++lastId);
                } while (users.containsKey(id));
                if (userId != null && !userId.isEmpty()) chatIds.put(userId, id);
            }
            u = users.get(id);
            if (u == null) {
                u = new User(id);
                users.put(id, u);
            }
        }
        u.name = name;
        u.gender = gender;
        u.phone = phone;
        u.senderId = senderId;
        u.deviceDetails = deviceDetails;
        u.context = activity.getApplicationContext();
        prefs(activity).edit().putString("USER_ID", u.id).putString("userId", userId)
                .putString("XMPP_SERVER", XMPP_SERVER).apply();
        reply(cb, null);
    }

    /** Updates the given (non-null) profile fields of a registered user. */
    public void updateProfileInfo(String userId, String name, String gender, String phone, String deviceDetails,
                                  Context ctx, Callback cb) {
        User u = get(userId);
        if (u == null) {
            reply(cb, new Exception("INVALID_USER"));
            return;
        }
        if (name != null) u.name = name;
        if (gender != null) u.gender = gender;
        if (phone != null) u.phone = phone;
        if (deviceDetails != null) u.deviceDetails = deviceDetails;
        u.context = ctx.getApplicationContext();
        reply(cb, null);
    }

    /** Records the user's default picture name (null: the Facebook picture). */
    public void setProfilePicture(String userId, String picName, Context ctx, Callback cb) {
        User u = get(userId);
        if (u == null) {
            reply(cb, new Exception("INVALID_USER"));
            return;
        }
        u.picture = picName;
        reply(cb, null);
    }

    /** Records a report against the user (id with or without the app prefix). */
    public void reportUser(String profileId, Context ctx) {
        User u = findUser(profileId);
        if (u != null) {
            synchronized (CallService.class) {
                u.reports++;
            }
        }
    }

    /** The id registered from this app, null before registration. */
    public String getUserId(Context ctx) {
        return prefs(ctx).getString("USER_ID", null);
    }

    /** The device's first Google account name, or null. */
    public String getEmail(Context ctx) {
        Account[] accounts = AccountManager.get(ctx).getAccountsByType("com.google");
        return accounts != null && accounts.length > 0 ? accounts[0].name : null;
    }

    /** Writes COUNTRY_CODE: the SIM's country if known, else the locale's. */
    public void getCountryCode(Activity activity) {
        TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        String cc = tm != null ? tm.getSimCountryIso() : null;
        if (cc == null || cc.isEmpty()) {
            cc = Locale.getDefault().getCountry();
        }
        prefs(activity).edit().putString("COUNTRY_CODE", cc.toUpperCase(Locale.ROOT)).apply();
    }

    /** Writes PREFIX_DETAILS ("US:+1") for COUNTRY_CODE; an unknown country is an error. */
    public void loadPrefixDetails(Activity activity, Callback cb) {
        if (prefs(activity).getString("COUNTRY_CODE", null) == null) {
            getCountryCode(activity);
        }
        String cc = prefs(activity).getString("COUNTRY_CODE", "");
        for (String entry : PREFIXES.split(",")) {
            if (entry.startsWith(cc + "=")) {
                prefs(activity).edit().putString("PREFIX_DETAILS", cc + ":+" + entry.substring(cc.length() + 1)).apply();
                reply(cb, null);
                return;
            }
        }
        reply(cb, new Exception("UNKNOWN_COUNTRY"));
    }

    /** The setting "server_url_"+key, else the default for "ar", else null. */
    public String getServerUrl(String key, Context ctx) {
        String url = prefs(ctx).getString("server_url_" + key, null);
        if (url == null && APP_PREFIX.equals(key)) {
            url = "http://localhost:8080/_ah/api/";
        }
        return url;
    }

    // ---- calls ----

    /** Rings remoteId with an INCOMING_CALL from this app's user. */
    public void initiateCall(String remoteId, boolean video, Activity activity, String appPrefix, Callback cb) {
        User remote = get(remoteId);
        User me = get(getUserId(activity));
        if (remote == null) {
            reply(cb, new Exception("INVALID_REMOTE"));
            return;
        }
        if (me == null) {
            reply(cb, new Exception("INVALID_USER"));
            return;
        }
        synchronized (remote) {
            long now = System.currentTimeMillis();
            if (!video && remote.ringingFrom != null && !remote.ringingFrom.equals(me.id)
                    && now - remote.ringingSince < RING_MS) {
                reply(cb, new Exception("INVALID_AUDIO"));
                return;
            }
            remote.ringingFrom = me.id;
            remote.ringingSince = now;
        }
        Bundle extras = new Bundle();
        extras.putString("remoteId", me.id);
        extras.putString("remoteName", me.name);
        extras.putBoolean("videoStatus", video);
        extras.putString("appPrefix", appPrefix);
        reply(cb, null);
        sendEvent(remote.id, "INCOMING_CALL", extras);
    }

    /** Answers the call of remoteId; the caller gets CALL_FINISHED with answered = accept. */
    public void callResponse(String remoteId, boolean accept, Activity activity, String appPrefix, Callback cb) {
        User caller = get(remoteId);
        if (caller == null) {
            reply(cb, new Exception("INVALID_REMOTE"));
            return;
        }
        String myId = getUserId(activity);
        User me = get(myId);
        if (me != null) {
            synchronized (me) {
                if (remoteId.equals(me.ringingFrom)) me.ringingFrom = null;
            }
        }
        Bundle extras = new Bundle();
        extras.putString("remoteId", myId);
        extras.putBoolean("answered", accept);
        reply(cb, null);
        sendEvent(caller.id, "CALL_FINISHED", extras);
    }

    /** Starts the call session with remoteId (answered call); records it. */
    public void start(String remoteId, boolean video, Activity activity, String uId, Callback cb) {
        if (get(remoteId) == null) {
            reply(cb, new Exception("INVALID_REMOTE"));
            return;
        }
        startSession(activity, remoteId, cb);
    }

    /** Starts the matched session sessionId; records it. */
    public void start(String sessionId, boolean video, Context ctx, String uId, boolean match, Callback cb) {
        startSession(ctx, sessionId, cb);
    }

    private void startSession(Context ctx, String session, Callback cb) {
        User me = get(getUserId(ctx));
        if (me == null) {
            reply(cb, new Exception("INVALID_USER"));
            return;
        }
        me.session = session;
        reply(cb, null);
    }

    /**
     * Records an invitation from fromJid for user id (toId is its jid form) and sends that user
     * FRIEND_REQUEST with the sender's jid and name; notify marks an acceptance ("accepted").
     */
    public void inviteFriend(String id, boolean notify, String fromJid, String toId, Context ctx, Callback cb) {
        User u = get(id);
        if (u == null) {
            reply(cb, new Exception("INVALID_REMOTE"));
            return;
        }
        synchronized (u.invites) {
            u.invites.add(fromJid);
        }
        User from = findUser(fromJid.split("@")[0]);
        Bundle extras = new Bundle();
        extras.putString("remoteJid", fromJid);
        extras.putString("remoteName", from != null ? from.name : null);
        extras.putBoolean("accepted", notify);
        reply(cb, null);
        sendEvent(u.id, "FRIEND_REQUEST", extras);
    }

    /** Records the match peer handed over by the match server. */
    public void setCallActivityStatus(String peerId, String peerName, String peerDetails, String callToken,
                                      String callData, String message) {
        callActivityStatus = new String[]{peerId, peerName, peerDetails, callToken, callData, message};
    }

    /** Records the match server's wait message. */
    public void setMyGcmListenerServiceStatus(String status) {
        gcmListenerServiceStatus = status;
    }

    // ---- server side, shared with the match server stand-in ----

    /** The user with this id, or with this id less the app prefix; null if none. */
    public static User findUser(String id) {
        User u = get(id);
        if (u == null && id != null && id.startsWith(APP_PREFIX)) {
            u = get(id.substring(APP_PREFIX.length()));
        }
        return u;
    }

    /** True once per batch of reports made against the user since the last time. */
    public static boolean takeReport(User u) {
        synchronized (CallService.class) {
            boolean reported = u.reports > u.reportsSeen;
            u.reportsSeen = u.reports;
            return reported;
        }
    }

    /** Sends an event broadcast to the registered user's app (on the main looper). */
    public static void sendEvent(String userId, String event, Bundle extras) {
        User u = get(userId);
        if (u == null || u.context == null) return;
        final Context c = u.context;
        final Intent intent = new Intent(EVENT).setPackage(c.getPackageName()).putExtra("event", event);
        if (extras != null) intent.putExtras(extras);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                c.sendBroadcast(intent);
            }
        });
    }

    private static User get(String id) {
        return id == null ? null : users.get(id);
    }

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    private static void reply(final Callback cb, final Exception error) {
        if (cb == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) cb.onSuccess();
                else cb.onError(error);
            }
        });
    }
}
