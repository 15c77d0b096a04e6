// Stand-in for Firebase Authentication (not served): anonymous sign-in keeps one uid per install (in SharedPreferences); custom tokens are refused.
package com.google.firebase.auth;

import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private final SharedPreferences prefs;
    private FirebaseUser currentUser;

    private FirebaseAuth(FirebaseApp app) {
        prefs = app.getApplicationContext().getSharedPreferences("FirebaseAuth", 0);
    }

    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        if (instance == null) instance = new FirebaseAuth(app);
        return instance;
    }

    /**
     * Null until a sign-in in this process, unlike Firebase, which restores the signed-in user
     * across launches.
     */
    public FirebaseUser getCurrentUser() { return currentUser; }

    public Task<AuthResult> signInAnonymously() {
        String uid = prefs.getString("anonymousUid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("anonymousUid", uid).commit();
        }
        currentUser = new FirebaseUser(uid);
        Task<AuthResult> task = new Task<>();
        task.complete(new AuthResult(currentUser), null);
        return task;
    }

    /** Fails: only Firebase's servers can verify a custom token, and this stand-in has none. */
    public Task<AuthResult> signInWithCustomToken(String token) {
        Task<AuthResult> task = new Task<>();
        task.complete(null, new UnsupportedOperationException("Custom tokens need Firebase Authentication's servers"));
        return task;
    }
}
