// Stand-in for Firebase (com.google.firebase.FirebaseNetworkException): the service can't be
// reached. The in-memory stand-ins are always reachable, so none is raised.
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {

    public FirebaseNetworkException(String message) {
        super(message);
    }
}
