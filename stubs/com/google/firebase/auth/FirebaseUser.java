// Stand-in for Firebase Authentication (not served here): in-memory, no network.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** A signed-in (anonymous) user of this process. */
public class FirebaseUser {

    private final String uid;
    private int tokenCount;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /** A completed task with a fresh token "&lt;uid&gt;.&lt;counter&gt;". */
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        tokenCount++;
        return Tasks.forResult(new GetTokenResult(uid + "." + tokenCount));
    }
}
