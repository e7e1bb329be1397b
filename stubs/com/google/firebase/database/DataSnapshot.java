// Stand-in for Firebase Realtime Database (not served here): in-memory, no network.
package com.google.firebase.database;

import java.util.Map;

/** An immutable copy of the data at a path, taken when the event was raised. */
public class DataSnapshot {

    private final String path;
    private final Object value;

    DataSnapshot(String path, Object value) {
        this.path = path;
        this.value = value;
    }

    /** Map&lt;String,Object&gt;, Long, Double, String or Boolean; null when there is no data. */
    public Object getValue() {
        return Repo.copy(value);
    }

    /** The data mapped onto a class with public fields, or onto String / Long / Boolean / Double. */
    public <T> T getValue(Class<T> valueType) {
        return Repo.convert(value, valueType);
    }

    public String getKey() {
        return Repo.key(path);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(path);
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }
}
