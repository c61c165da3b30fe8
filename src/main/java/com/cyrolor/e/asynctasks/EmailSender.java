/*
 * Builds an EmailModel from the first SharedDevice given to execute and POSTs it as UTF-8 JSON on
 * a background thread. It then reports the outcome on the UI thread. The device is kept in a field
 * so onPostExecute can hand the same object back to the listener, which must be set before the
 * task finishes to be called. Any 2xx status counts as sent; any other status or any exception
 * counts as a failure.
 */
package com.cyrolor.e.asynctasks;

import android.os.AsyncTask;
import android.util.Log;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.EmailModel;
import com.cyrolor.e.models.firebaseModels.SharedDevice;
import com.google.gson.Gson;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Tells an observer by e-mail that a device was shared with them (isAdd) or no longer is. Posts
 * EmailModel JSON to the e-mail service (R.string.server_email + "/mail") with the user's Firebase
 * id token as bearer token; the listener gets the same SharedDevice back.
 */
public class EmailSender extends AsyncTask<SharedDevice, Void, Boolean> {

    public static final String TAG = EmailSender.class.getSimpleName();

    public interface OnEmailSentListener {
        void onSuccess(SharedDevice sharedDevice);

        void onError(SharedDevice sharedDevice);
    }

    private final boolean isAdd;
    private final String firebaseIdToken;
    private final String url;
    private OnEmailSentListener listener;
    private SharedDevice sharedDevice;

    public EmailSender(boolean isAdd, String firebaseIdToken) {
        this.isAdd = isAdd;
        this.firebaseIdToken = firebaseIdToken;
        this.url = Tecla.resources.getString(R.string.server_email) + "/mail";
    }

    public void setOnEmailSentListener(OnEmailSentListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(SharedDevice... devices) {
        sharedDevice = devices[0];
        EmailModel email = new EmailModel();
        email.setMailShared(sharedDevice.getMailShared());
        email.setName(sharedDevice.getName());
        // isAdd tells the service whether the observer is being added to or removed from the
        // device.
        email.setShouldAddObserver(isAdd);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The id token passed to the constructor is sent unchanged as the bearer credential.
            connection.setRequestProperty("Authorization", "Bearer " + firebaseIdToken);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new Gson().toJson(email).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            Log.d(TAG, "E-mail to " + email.getMailShared() + ": " + code);
            // Integer division groups status codes by their first digit: 204 / 100 is 2, so it
            // counts as sent, while 302 / 100 is 3 and counts as failure.
            return code / 100 == 2;
        } catch (Exception e) {
            Log.e(TAG, "E-mail not sent: " + e);
            return false;
        } finally {
            // Runs on success and failure alike; connection is still null if building or opening
            // the URL threw.
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Boolean sent) {
        // Without a listener the result is dropped.
        if (listener == null) return;
        if (sent) listener.onSuccess(sharedDevice);
        else listener.onError(sharedDevice);
    }
}
