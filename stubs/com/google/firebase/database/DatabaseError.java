// Stand-in for Firebase Realtime Database (not served here): in-memory, no network.
package com.google.firebase.database;

/** An error passed to onCancelled / onComplete. The in-memory database raises none itself. */
public class DatabaseError {

    private DatabaseError() {
    }

    public String getMessage() {
        return null;
    }
}
