// Stand-in for Firebase (com.google.firebase.FirebaseException): base of the services' failures.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }
}
