// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseUser): an account of the in-memory
// sign-in service (its password kept plainly, as a stand-in).
package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

public class FirebaseUser {

    private final FirebaseAuth mAuth;
    private final String mUid;
    private String mEmail;
    private String mPassword;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        mAuth = auth;
        mUid = uid;
        mEmail = email;
        mPassword = password;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        synchronized (mAuth) {
            return mEmail;
        }
    }

    void checkPassword(String password) throws FirebaseAuthException {
        if (!mPassword.equals(password)) {
            throw new FirebaseAuthInvalidCredentialsException("The password is invalid or the user does not have a password.");
        }
    }

    public Task<Void> reauthenticate(AuthCredential credential) {
        try {
            synchronized (mAuth) {
                if (mAuth.account(credential.mEmail) != this) {
                    throw new FirebaseAuthInvalidUserException("The supplied credentials do not correspond to the previously signed in user.");
                }
                checkPassword(credential.mPassword);
            }
            return Tasks.forResult(null);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> updatePassword(String password) {
        try {
            // No recent-sign-in check is made here, unlike real Firebase, where changing the
            // password of an old sign-in fails with FirebaseAuthRecentLoginRequiredException.
            FirebaseAuth.checkPassword(password);
            synchronized (mAuth) {
                mPassword = password;
            }
            return Tasks.forResult(null);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Void> updateEmail(String email) {
        try {
            synchronized (mAuth) {
                mAuth.changeEmail(this, email);
                mEmail = email;
            }
            return Tasks.forResult(null);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    /** An unsigned JWT naming the user, issued now and valid for an hour. */
    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        // forceRefresh is ignored and a new token is built on every call, while real Firebase
        // returns a cached token and asks the server for a new one only when forced or expired.
        long now = System.currentTimeMillis() / 1000;
        try {
            JSONObject claims = new JSONObject().put("user_id", mUid).put("email", getEmail()).put("iat", now).put("exp", now + 3600);
            return Tasks.forResult(new GetTokenResult(encode("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + encode(claims.toString()) + "."));
        } catch (JSONException e) {
            return Tasks.forException(e);
        }
    }

    private static String encode(String s) {
        return Base64.encodeToString(s.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
