/*
 * Builds a state URL from the device-cloud base string and the first id given to execute, then
 * GETs it with the access token as bearer. A JSON body's known fields are mapped onto a new
 * DeviceInfo. setAccessToken and setDeviceReadListener must be called before execute: the token is
 * read in the background, and onPostExecute calls the listener without a null check. A non-200
 * status, an unparsable body or any exception yields null, which reaches the listener as onError.
 */
package com.cyrolor.e.asynctasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.DeviceInfo;
import com.cyrolor.e.utils.DeviceUtil;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the last state a Tecla-e posted to the device cloud (battery, temperature, motion, light
 * and location) for the cloud device id given to execute. The listener is called on the UI
 * thread.
 */
public class LoadDeviceInfo extends AsyncTask<String, Void, DeviceInfo> {

    public static final String TAG = LoadDeviceInfo.class.getSimpleName();

    private Context context;
    private String accessToken;
    private OnDeviceReadListener deviceReadListener;

    public interface OnDeviceReadListener {
        void onSuccess(DeviceInfo deviceInfo);

        void onError();
    }

    public LoadDeviceInfo(Context context) {
        this.context = context;
    }

    public void setDeviceReadListener(OnDeviceReadListener deviceReadListener) {
        this.deviceReadListener = deviceReadListener;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    protected DeviceInfo doInBackground(String... deviceIds) {
        try {
            URL url = new URL(context.getString(R.string.server_device_cloud) + "/devices/" + deviceIds[0] + "/state");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Both timeouts share one wait, so a stalled server ends the request with an exception
            // (caught below) instead of holding the task.
            conn.setConnectTimeout(Tecla.MsWait.MS_WAIT_NET_REQUEST);
            conn.setReadTimeout(Tecla.MsWait.MS_WAIT_NET_REQUEST);
            conn.setRequestProperty("Authorization", "Bearer " + accessToken);
            int responseCode = conn.getResponseCode();
            // Only exactly 200 is accepted; a 204 with an empty body, for example, goes to
            // onError.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Device " + deviceIds[0] + " state: HTTP " + responseCode);
                return null;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            // readLine strips line breaks, so a multi-line body is joined into one string; JSON
            // allows whitespace between tokens, so parsing still works.
            for (String line; (line = in.readLine()) != null; ) {
                body.append(line);
            }
            in.close();

            JSONObject state = new JSONObject(body.toString());
            DeviceInfo deviceInfo = new DeviceInfo();
            // Each field is set only when present, so missing keys leave DeviceInfo's defaults.
            // getInt also accepts numeric strings, but a non-numeric value throws and fails the
            // whole read.
            if (state.has("bat")) deviceInfo.setBatt(state.getInt("bat"));
            if (state.has("tmp")) deviceInfo.setTemp(state.getInt("tmp"));
            if (state.has("mtn")) deviceInfo.setMotion(state.getInt("mtn"));
            if (state.has("l8t")) deviceInfo.setLight(state.getInt("l8t"));
            // Location is set only when both coordinates exist; they are read as strings and
            // handed to DeviceUtil with the context.
            if (state.has("lat") && state.has("lon")) {
                DeviceUtil.setLocation(context, deviceInfo, state.getString("lat"), state.getString("lon"));
            }
            return deviceInfo;
        } catch (Exception e) {
            Log.e(TAG, "Could not read device state", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(DeviceInfo deviceInfo) {
        // Every failure path above returns null, so null alone selects onError.
        if (deviceInfo != null) {
            deviceReadListener.onSuccess(deviceInfo);
        } else {
            deviceReadListener.onError();
        }
    }
}
