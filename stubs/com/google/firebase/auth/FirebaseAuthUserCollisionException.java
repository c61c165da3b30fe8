// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuthUserCollisionException): the e-mail belongs to another account.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
