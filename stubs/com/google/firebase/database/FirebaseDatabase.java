// Stand-in for Firebase Realtime Database (not served here): in-memory, no network.
package com.google.firebase.database;

import com.google.firebase.FirebaseApp;

/** Entry point to the one in-memory database of the process (shared by every FirebaseApp). */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public static FirebaseDatabase getInstance(FirebaseApp app) {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(path);
    }

    /** "https://host/a/b" -> the reference at "a/b". */
    public DatabaseReference getReferenceFromUrl(String url) {
        String afterScheme = url.substring(url.indexOf("://") + 3);
        int slash = afterScheme.indexOf('/');
        return new DatabaseReference(slash < 0 ? "" : afterScheme.substring(slash));
    }
}
