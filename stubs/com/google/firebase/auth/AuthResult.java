// Stand-in for Firebase Auth (com.google.firebase.auth.AuthResult): the outcome of a sign-in or sign-up.
package com.google.firebase.auth;

public class AuthResult {

    private final FirebaseUser mUser;

    AuthResult(FirebaseUser user) {
        mUser = user;
    }

    public FirebaseUser getUser() {
        return mUser;
    }
}
