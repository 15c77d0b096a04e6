// Stand-in for Firebase (not served): the API is not available on this device.
package com.google.firebase;

public class FirebaseApiNotAvailableException extends Exception {
    public FirebaseApiNotAvailableException(String message) { super(message); }
}
