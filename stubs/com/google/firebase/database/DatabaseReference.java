// Stand-in for the Firebase Realtime Database (not served): a location in the in-memory database.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {
    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, null);
    }

    /**
     * Unlike Firebase, this stub does not reject '.', '#', '$', '[' or ']' in a path.
     */
    public DatabaseReference child(String pathString) {
        List<String> childPath = new ArrayList<>(path);
        for (String segment : pathString.split("/"))
            if (!segment.isEmpty()) childPath.add(segment);
        return new DatabaseReference(database, childPath);
    }

    /** A child with a new unique key that sorts after all keys pushed before it. */
    public DatabaseReference push() { return child(database.pushKey()); }

    /** The last segment of the path; null for the root. */
    public String getKey() { return path.isEmpty() ? null : path.get(path.size() - 1); }

    public void setValue(Object value) { setValue(value, null); }

    public void setValue(Object value, CompletionListener listener) { database.write(this, value, listener); }

    public void removeValue() { setValue(null, null); }
}
