// Stand-in for Firebase Realtime Database (not served here): in-memory, no network.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/** A path in the in-memory database; reads through listeners, writes apply at once. */
public class DatabaseReference extends Query {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final Random RANDOM = new Random();
    private static final int[] lastRandChars = new int[12];
    private static long lastPushTime;

    DatabaseReference(String path) {
        super(Repo.normalize(path), 0);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(Repo.child(path, pathString));
    }

    /** A child with a new time-ordered key: 8 chars of milliseconds, then 12 random chars. */
    public DatabaseReference push() {
        return child(nextPushKey());
    }

    /** Last path segment, null at the root. */
    public String getKey() {
        return Repo.key(path);
    }

    /** null removes; Map, primitives and objects with public fields (through Gson) are stored. */
    public Task<Void> setValue(Object value) {
        Repo.write(path, Repo.toTree(value));
        return Tasks.forResult(null);
    }

    /** Writes each value at path/key in one step; keys may be multi-segment ("a/b"). */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<String, Object> absolute = new HashMap<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            absolute.put(Repo.child(path, e.getKey()), Repo.toTree(e.getValue()));
        }
        Repo.write(absolute);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /**
     * Runs doTransaction on the current value, stores the result when it succeeds and posts
     * onComplete(null, committed, value now at the path) to the main looper.
     */
    public void runTransaction(final Transaction.Handler handler) {
        final Transaction.Result result;
        final DataSnapshot snapshot;
        synchronized (Repo.class) {
            result = handler.doTransaction(new MutableData(Repo.read(path)));
            if (result.success) Repo.write(path, result.data.value);
            snapshot = new DataSnapshot(path, Repo.read(path));
        }
        Repo.post(null, new Runnable() {
            @Override
            public void run() {
                handler.onComplete(null, result.success, snapshot);
            }
        });
    }

    private static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == lastPushTime;
        lastPushTime = now;
        char[] time = new char[8];
        for (int i = 7; i >= 0; i--) {
            time[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (sameTime) {
            // Same millisecond: count the random part up by one so keys still sort in push order.
            int i = 11;
            while (i >= 0 && lastRandChars[i] == 63) {
                lastRandChars[i] = 0;
                i--;
            }
            lastRandChars[i]++;
        } else {
            for (int i = 0; i < 12; i++) {
                lastRandChars[i] = RANDOM.nextInt(64);
            }
        }
        StringBuilder key = new StringBuilder(20).append(time);
        for (int c : lastRandChars) {
            key.append(PUSH_CHARS.charAt(c));
        }
        return key.toString();
    }
}
