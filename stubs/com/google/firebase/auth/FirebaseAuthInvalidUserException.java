// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuthInvalidUserException): no account for the e-mail, or credentials of another user.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {

    public FirebaseAuthInvalidUserException(String message) {
        super(message);
    }
}
