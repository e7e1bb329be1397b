// Stand-in for Firebase Realtime Database (not served here): in-memory, no network.
package com.google.firebase.database;

/** The value a transaction works on; a private copy of the data at the transaction's path. */
public class MutableData {

    Object value;

    MutableData(Object value) {
        this.value = value;
    }

    /** Map, Long, Double, String or Boolean; null when there is no data. */
    public Object getValue() {
        return Repo.copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return Repo.convert(value, valueType);
    }

    public void setValue(Object value) {
        this.value = Repo.toTree(value);
    }
}
