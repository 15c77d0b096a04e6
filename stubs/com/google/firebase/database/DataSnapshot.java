// Stand-in for the Firebase Realtime Database (not served): an immutable copy of the data at a location.
package com.google.firebase.database;

public class DataSnapshot {
    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() { return key; }

    /** Maps, lists, Long, Double, Boolean or String, as Firebase gives them; null when there is no data. */
    public Object getValue() { return value; }

    public boolean exists() { return value != null; }
}
