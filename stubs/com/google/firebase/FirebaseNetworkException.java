// Stand-in for Firebase (not served): a failure caused by the network.
package com.google.firebase;

public class FirebaseNetworkException extends Exception {
    public FirebaseNetworkException(String message) { super(message); }
}
