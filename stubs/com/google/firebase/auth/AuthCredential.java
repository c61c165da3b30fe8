// Stand-in for Firebase Auth (com.google.firebase.auth.AuthCredential): an e-mail and password pair.
package com.google.firebase.auth;

public class AuthCredential {

    final String mEmail;
    final String mPassword;

    AuthCredential(String email, String password) {
        mEmail = email;
        mPassword = password;
    }
}
