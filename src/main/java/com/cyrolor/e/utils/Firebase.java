package com.cyrolor.e.utils;

import android.content.Intent;
import android.util.Log;

import com.cyrolor.e.activities.LoginActivity;
import com.cyrolor.e.app.Tecla;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

/**
 * Access to the Firebase authentication of the signed-in user.
 */
public class Firebase {

    public static final String TAG = Firebase.class.getSimpleName();

    private static Firebase sInstance;
    private FirebaseAuth mAuth;

    public static synchronized Firebase getInstance() {
        if (sInstance == null) {
            sInstance = new Firebase();
        }
        return sInstance;
    }

    public void init() {
        mAuth = FirebaseAuth.getInstance();
        Log.d(TAG, "Firebase initialized, logged: " + isLogged());
    }

    public FirebaseAuth getAuth() {
        if (mAuth == null) {
            mAuth = FirebaseAuth.getInstance();
        }
        return mAuth;
    }

    /**
     * The signed-in user, or null when nobody is signed in.
     */
    public FirebaseUser getUser() {
        return getAuth().getCurrentUser();
    }

    public boolean isLogged() {
        return getUser() != null;
    }

    /**
     * Signs out and shows the login screen as the only activity.
     */
    public void logOut() {
        getAuth().signOut();
        Intent intent = new Intent(Tecla.getInstance(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        Tecla.getInstance().startActivity(intent);
    }
}
