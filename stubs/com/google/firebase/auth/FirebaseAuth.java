// Stand-in for Firebase Authentication (not served here): in-memory, no network.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.UUID;

/** Anonymous sign-in; the signed-in user is kept per process. */
public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** null until signed in. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /**
     * Signs in on the main looper with a new user with a random uid (or keeps the anonymous user
     * already signed in) and completes the task with it.
     */
    public Task<AuthResult> signInAnonymously() {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final FirebaseUser user;
                synchronized (FirebaseAuth.this) {
                    if (currentUser == null) {
                        currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""));
                    }
                    user = currentUser;
                }
                source.setResult(new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return user;
                    }
                });
            }
        });
        return source.getTask();
    }
}
