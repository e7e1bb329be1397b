// Stand-in for Firebase Realtime Database (not served here): in-memory, no network.
package com.google.firebase.database;

/** An error passed to onCancelled / onComplete. The in-memory database raises none itself. */
public class DatabaseError {

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
