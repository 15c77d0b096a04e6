// Stand-in for Firebase Authentication (not served): anonymous sign-in keeps one uid per install (in SharedPreferences); a custom token signs in as its "uid" claim.
package com.google.firebase.auth;

import android.content.SharedPreferences;
import android.util.Base64;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import java.util.UUID;
import org.json.JSONObject;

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

    public FirebaseUser getCurrentUser() { return currentUser; }

    public Task<AuthResult> signInAnonymously() {
        String uid = prefs.getString("anonymousUid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("anonymousUid", uid).commit();
        }
        return signIn(uid);
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        try {
            String claims = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), "UTF-8");
            return signIn(new JSONObject(claims).getString("uid"));
        } catch (Exception e) {
            Task<AuthResult> task = new Task<>();
            task.complete(null, e);
            return task;
        }
    }

    private Task<AuthResult> signIn(String uid) {
        currentUser = new FirebaseUser(uid);
        Task<AuthResult> task = new Task<>();
        task.complete(new AuthResult(currentUser), null);
        return task;
    }
}
