// Stand-in for Firebase Realtime Database (not served here): in-memory, no network.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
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

    public boolean exists() {
        return value != null;
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String part : Repo.normalize(path).split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return new DataSnapshot(Repo.child(this.path, path), node);
    }

    /** The children in key order. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(Repo.child(path, (String) e.getKey()), e.getValue()));
            }
        }
        return children;
    }
}
