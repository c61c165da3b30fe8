// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuthInvalidCredentialsException): a malformed e-mail or a wrong password.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String message) {
        super(message);
    }
}
