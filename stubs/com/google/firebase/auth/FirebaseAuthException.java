// Stand-in for Firebase Auth (com.google.firebase.auth.FirebaseAuthException): a refusal of the
// sign-in service.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    public FirebaseAuthException(String message) {
        super(message);
    }
}
