/*
 * Sends an IFTTTRequest as JSON by HTTP POST to a trigger path under the server_ifttt string
 * resource, and turns the reply body into an IFTTTResponse. post writes the body, reads the
 * status, then reads either the normal stream or the error stream in full. It hands that text to
 * parseResponse, which picks a success or error subtype from the JSON keys. The status code is set
 * on the result afterwards, so callers see it whatever subtype came back. Each call opens its own
 * connection and keeps no state between calls.
 */
package com.cyrolor.e.helpers.IFTTT;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class IFTTTServiceCall {
    private static final String TRIGGER_BUTTON_PATH = "/trigger/button";

    public IFTTTResponse post(IFTTTRequest baseModel) throws Exception {

        // serializeNulls makes null request fields appear as explicit JSON nulls instead of being
        // left out of the body.
        Gson gson = new GsonBuilder().serializeNulls().create();
        URL triggerUrl = new URL(Tecla.resources.getString(R.string.server_ifttt) + TRIGGER_BUTTON_PATH);

        HttpURLConnection conn = (HttpURLConnection) triggerUrl.openConnection();
        // Connect and read use the same limit from Tecla.MsWait, and a timeout surfaces as an
        // exception thrown from post.
        conn.setReadTimeout(Tecla.MsWait.MS_WAIT_NET_REQUEST);
        conn.setConnectTimeout(Tecla.MsWait.MS_WAIT_NET_REQUEST);
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        // Add Headers
        conn.setRequestProperty("Content-Type", "application/json");

        // The body has to be written and the writer closed before getResponseCode, which is the
        // step that completes the exchange and waits for the reply.
        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
        // Building json out of request
        String jsonModel = gson.toJson(baseModel);
        wr.write(jsonModel);
        wr.close();

        // Make the API call
        conn.connect();

        // Get response code
        int responseCode = conn.getResponseCode();
        BufferedReader in;
        StringBuilder response = new StringBuilder();

        // Any 2xx code, such as 200 or 204, reads the normal stream. Other codes, such as 401,
        // read the error stream, so an error reply's JSON body still reaches parseResponse.
        if (200 <= responseCode && responseCode <= 299) {
            in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        } else {
            in = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
        }

        String inputLine;
        // readLine strips line breaks and the lines are joined directly, which is harmless for
        // JSON because breaks between tokens carry no meaning.
        while ((inputLine = in.readLine()) != null) {
            response.append(inputLine);
        }
        in.close();

        IFTTTResponse iftttResponse = parseResponse(response.toString());
        // The status is set after parsing, so every subtype, including an error built from the
        // "errors" object, carries the HTTP code.
        iftttResponse.setResponseCode(responseCode);

        return iftttResponse;
    }

    /**
     * Chooses the response type by the body's top-level keys. An "errors" object is flattened into
     * one message, and a single "error" key maps straight onto IftttResponseError. Anything else,
     * including an empty object, maps onto IftttResponseSuccess. A body that is not a JSON object
     * makes the JSONObject constructor throw JSONException.
     */
    private IFTTTResponse parseResponse(String responseStr) throws JSONException {
        Gson gson = new GsonBuilder().serializeNulls().create();
        IFTTTResponse iftttResponse;
        JSONObject response = new JSONObject(responseStr);

        // Parse through responses
        if (response.length() > 0) {
            // Check to see if it has errors
            if (response.has("errors")) {
                JSONObject errors = response.getJSONObject("errors");
                Iterator<String> errorsIter = errors.keys();
                StringBuilder errorMessage = new StringBuilder();

                // Each entry under "errors" is cast to an object. Entries with a "message" are
                // joined with a trailing comma, so messages "a" and "b" give "a,b,". Entries
                // without one are skipped.
                while (errorsIter.hasNext()) {
                    String key = errorsIter.next();
                    JSONObject error = (JSONObject) errors.get(key);
                    if (error.has("message")) {
                        String message = error.getString("message");
                        errorMessage.append(message).append(",");
                    }
                }

                IftttResponseError iftttResponseError = new IftttResponseError();
                iftttResponseError.setError(errorMessage.toString());
                iftttResponse = iftttResponseError;
            } else if (response.has("error")) {
                iftttResponse = gson.fromJson(responseStr,  IftttResponseError.class);
            } else {
                iftttResponse = gson.fromJson(responseStr,  IftttResponseSuccess.class);
            }
        } else {
            iftttResponse = gson.fromJson(responseStr,  IftttResponseSuccess.class);
        }

        return iftttResponse;
    }
}
