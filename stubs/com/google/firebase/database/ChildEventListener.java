// Stand-in for Firebase Realtime Database (not served here): in-memory, no network.
package com.google.firebase.database;

/** Receives the children of a location (or of a limited query) as they are added, changed and removed. */
public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
