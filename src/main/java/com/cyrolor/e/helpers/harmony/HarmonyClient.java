/*
 * Talks to the hub service's HTTP API on behalf of the app. getAuthorizationUrl builds the consent
 * url. requestToken trades the returned code for an access token and saves it in
 * Tecla.persistence. Every later request reads that token and sends it as a Bearer header, so
 * requestToken has to succeed before the hub calls are authorized. Replies are parsed from JSON
 * through the Gson-backed factory. Each public call builds a Call whose call() runs on an
 * AsyncTask background thread, and its result or exception reaches the listener from onPostExecute
 * on the UI thread.
 */
package com.cyrolor.e.helpers.harmony;

import android.os.AsyncTask;
import android.util.Log;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.harmony.model.ActivityState;
import com.cyrolor.e.helpers.harmony.model.HubState;
import com.cyrolor.e.helpers.harmony.model.Hubs;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;
import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Harmony cloud client: OAuth link, the hubs' activities, and start/stop/toggle of an activity.
 * Calls run in the background; listeners are called on the UI thread.
 */
public class HarmonyClient {

    public static final String TAG = HarmonyClient.class.getSimpleName();
    /**
     * The authorize url and the token request both send this one constant, so the two redirect
     * uris always match.
     */
    private static final String REDIRECT_URI = "http://localhost:8080";
    private static final String CLIENT_ID = "tecla";
    /**
     * activityStatus values that mean the activity is starting or running.
     */
    private static final int ACTIVITY_STARTING = 1, ACTIVITY_STARTED = 2;

    private static HarmonyClient instance;
    /**
     * Shared by every call; it parses each reply stream directly into GenericJson or a model
     * class.
     */
    private final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    public interface OnTokenListener {
        void onSuccess(String token);

        void onError(Exception e);
    }

    public interface OnActivitiesListener {
        void onSuccess(ArrayList<HarmonyActivityEntity> list);

        void onError(Exception e);
    }

    public interface OnCommandListener {
        void onSuccess();

        void onError(Exception e);
    }

    public static synchronized HarmonyClient getInstance() {
        if (instance == null) {
            instance = new HarmonyClient();
        }
        return instance;
    }

    public String getAuthorizationUrl() {
        // The redirect uri is url-encoded, so its colon and slashes travel as a single query
        // value.
        return server() + "/oauth/authorize?client_id=" + CLIENT_ID + "&response_type=code&redirect_uri="
                + encode(REDIRECT_URI);
    }

    /**
     * Trades the authorization code for a token, which is kept in persistence.
     */
    public void requestToken(final String code, final OnTokenListener listener) {
        new Call<String>() {
            @Override
            String call() throws Exception {
                // Posted as an url-encoded form. The code and the redirect uri are encoded; the
                // fixed client id is sent as it is.
                GenericJson json = jsonFactory.fromInputStream(request("POST", "/oauth/token",
                        "grant_type=authorization_code&code=" + encode(code) + "&redirect_uri=" + encode(REDIRECT_URI)
                                + "&client_id=" + CLIENT_ID), GenericJson.class);
                String token = (String) json.get("access_token");
                // A reply whose access_token is missing or empty becomes an IOException that
                // reaches onError, and nothing is saved.
                if (token == null || token.isEmpty()) {
                    throw new IOException("No access token");
                }
                // Saved before returning, so request() sends it on every following call.
                Tecla.persistence.setHarmonyToken(token);
                return token;
            }

            @Override
            void onSuccess(String token) {
                listener.onSuccess(token);
            }

            @Override
            void onError(Exception e) {
                listener.onError(e);
            }
        }.execute();
    }

    public void getActivities(final OnActivitiesListener listener) {
        new Call<ArrayList<HarmonyActivityEntity>>() {
            @Override
            ArrayList<HarmonyActivityEntity> call() throws Exception {
                // A single authorized GET of /hubs; the list comes from the Hubs model's
                // getActivities.
                return jsonFactory.fromInputStream(request("GET", "/hubs", null), Hubs.class).getActivities();
            }

            @Override
            void onSuccess(ArrayList<HarmonyActivityEntity> list) {
                listener.onSuccess(list);
            }

            @Override
            void onError(Exception e) {
                listener.onError(e);
            }
        }.execute();
    }

    /**
     * action is "start", "stop" or "toggle"; toggle reads the hub's state and stops the activity
     * if it is running, else starts it.
     */
    public void sendAction(final String hubId, final String activityId, final String action,
                           final OnCommandListener listener) {
        new Call<Void>() {
            @Override
            Void call() throws Exception {
                String command = action;
                // For toggle, the command is decided from the hub's state, which costs one extra
                // GET. A state of 1 (starting) or 2 (started) sends stop, and any other state,
                // such as 0, sends start.
                if ("toggle".equals(action)) {
                    int state = jsonFactory.fromInputStream(request("GET", "/hubs/" + hubId + "/state", null),
                            HubState.class).getHubState(activityId);
                    command = state == ACTIVITY_STARTING || state == ACTIVITY_STARTED ? "stop" : "start";
                }
                int code = jsonFactory.fromInputStream(request("POST", "/hubs/" + hubId + "/activities/" + activityId
                        + "/" + command, null), ActivityState.class).getState();
                // The state parsed from the reply is compared with 200. Any other value throws, so
                // the listener's onError receives it even though the HTTP call itself returned
                // 2xx.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("Harmony " + command + " failed: " + code);
                }
                return null;
            }

            @Override
            void onSuccess(Void result) {
                listener.onSuccess();
            }

            @Override
            void onError(Exception e) {
                listener.onError(e);
            }
        }.execute();
    }

    private String server() {
        return Tecla.resources.getString(R.string.server_harmony);
    }

    private static String encode(String value) {
        try {
            // UTF-8 is always supported, so the checked exception is rethrown unchecked instead of
            // being declared.
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends a request with the stored token (and an url-encoded form, if given) and returns the
     * body of a 2xx reply.
     */
    private InputStream request(String method, String path, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(server() + path).openConnection();
        // Both timeouts use the same app-wide wait. An unreachable or slow server ends in an
        // IOException that Call routes to onError.
        conn.setConnectTimeout(Tecla.MsWait.MS_WAIT_NET_REQUEST);
        conn.setReadTimeout(Tecla.MsWait.MS_WAIT_NET_REQUEST);
        conn.setRequestMethod(method);
        String token = Tecla.persistence.getHarmonyToken();
        // With an empty stored token, as before requestToken has succeeded, no Authorization
        // header is sent.
        if (!token.isEmpty()) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        // Only a form gives the request a body. The GETs and the action POSTs pass null and send
        // none.
        if (form != null) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        int responseCode = conn.getResponseCode();
        // A non-2xx reply throws with the method, path and status in its message, for example
        // "Harmony GET /hubs: HTTP 401".
        if (responseCode < 200 || responseCode > 299) {
            throw new IOException("Harmony " + method + " " + path + ": HTTP " + responseCode);
        }
        return conn.getInputStream();
    }

    /**
     * One call in the background; its result or error goes to the UI thread.
     */
    private abstract static class Call<T> extends AsyncTask<Void, Void, T> {
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask orders these two steps,
         * so the UI thread sees the value.
         */
        private Exception error;

        abstract T call() throws Exception;

        abstract void onSuccess(T result);

        abstract void onError(Exception e);

        @Override
        protected T doInBackground(Void... voids) {
            try {
                return call();
            } catch (Exception e) {
                Log.e(TAG, "Harmony call failed", e);
                error = e;
                // Returns null as the result, so onPostExecute decides by error and not by result.
                // A Void call also returns null when it succeeds.
                return null;
            }
        }

        @Override
        protected void onPostExecute(T result) {
            // At most one listener method runs per call: onError if anything threw, otherwise
            // onSuccess with the result.
            if (error != null) {
                onError(error);
            } else {
                onSuccess(result);
            }
        }
    }
}
