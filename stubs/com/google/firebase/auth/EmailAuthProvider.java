// Stand-in for Firebase Auth (com.google.firebase.auth.EmailAuthProvider).
package com.google.firebase.auth;

public class EmailAuthProvider {

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        // Empty or null e-mail and password pass unchecked here, unlike Firebase, which throws.
        return new AuthCredential(email, password);
    }
}
