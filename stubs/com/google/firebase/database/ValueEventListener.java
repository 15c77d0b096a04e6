// Stand-in for the Firebase Realtime Database (not served): listener for the whole value of a query.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);
    void onCancelled(DatabaseError error);
}
