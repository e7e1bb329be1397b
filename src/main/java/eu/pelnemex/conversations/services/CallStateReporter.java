package eu.pelnemex.conversations.services;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.database.FirebaseDatabase;

/**
 * Records whether the signed-in user is in a call ("Y") or not ("N") at callstate/ar&lt;USER_ID&gt; in
 * the realtime database.
 */
public final class CallStateReporter {

    private CallStateReporter() {
    }

    public static void reportState(String state, Context context) {
        String userId = PreferenceManager.getDefaultSharedPreferences(context).getString("USER_ID", null);
        if (userId != null) {
            FirebaseDatabase.getInstance().getReference("callstate").child("ar" + userId).setValue(state);
        }
    }
}
