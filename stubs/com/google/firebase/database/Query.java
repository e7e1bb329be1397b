// Stand-in for Firebase Realtime Database (not served here): in-memory, no network.
package com.google.firebase.database;

/** A location, optionally limited to its last n children by key, that listeners attach to. */
public class Query {

    final String path;
    final int limit;

    Query(String path, int limit) {
        this.path = path;
        this.limit = limit;
    }

    public Query limitToLast(int limit) {
        return new Query(path, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Repo.add(new Repo.Registration(path, limit, listener, false, false));
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        Repo.add(new Repo.Registration(path, limit, listener, true, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        Repo.add(new Repo.Registration(path, limit, listener, false, true));
    }

    public void removeEventListener(ValueEventListener listener) {
        Repo.remove(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        Repo.remove(path, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }
}
