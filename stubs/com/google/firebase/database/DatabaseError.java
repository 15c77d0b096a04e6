// Stand-in for the Firebase Realtime Database (not served): an error reported to listeners.
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    private DatabaseError(String message) { this.message = message; }

    public static DatabaseError fromException(Throwable e) { return new DatabaseError(String.valueOf(e.getMessage())); }

    public String getMessage() { return message; }
}
