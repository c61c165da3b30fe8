/*
 * Gives one lazily created shared instance for user-facing checks, plus a static password length
 * test. The connectivity query goes through the Tecla application's system service.
 */
package com.cyrolor.e.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Patterns;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;

/**
 * Input and connectivity checks. The check* methods throw an Exception whose message can be shown
 * to the user as is.
 */
public class Validator {

    /**
     * Firebase refuses shorter passwords.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    private static Validator sInstance;

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized Validator getInstance() {
        if (sInstance == null) {
            sInstance = new Validator();
        }
        return sInstance;
    }

    public static boolean isValidPassword(String password) {
        // Counts characters against the minimum of six: "abc12" fails, "abc123" passes, and null
        // fails.
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }

    public boolean isConnectedToNetwork() {
        ConnectivityManager cm = (ConnectivityManager) Tecla.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as not
        // connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void checkEmail(String email) throws Exception {
        // The address is trimmed only for matching, so surrounding spaces pass; the caller's
        // string is left untrimmed.
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            throw new Exception(Tecla.resources.getString(R.string.invalid_email_message));
        }
    }

    public void checkNetworkConnection() throws Exception {
        if (!isConnectedToNetwork()) {
            throw new Exception(Tecla.resources.getString(R.string.network_connection_failed_message));
        }
    }
}
