// Stand-in for Firebase Auth (com.google.firebase.auth.GetTokenResult): a user's ID token.
package com.google.firebase.auth;

public class GetTokenResult {

    private final String mToken;

    GetTokenResult(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }
}
