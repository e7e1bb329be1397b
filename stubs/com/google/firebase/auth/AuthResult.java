// Stand-in for Firebase Authentication (not served here): in-memory, no network.
package com.google.firebase.auth;

/** The outcome of a sign-in. */
public interface AuthResult {

    FirebaseUser getUser();
}
