package com.cyrolor.e.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.util.Log;

import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.DeviceInfo;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Facts about this phone and the location of a Tecla-e.
 */
public class DeviceUtil {

    public static final String TAG = DeviceUtil.class.getSimpleName();

    /**
     * The id this phone is registered under, the same as Persistence.getDeviceUuid().
     */
    public static String getDeviceID() {
        return Tecla.persistence.getDeviceUuid();
    }

    public static String getSystemInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
    }

    /**
     * Sets the coordinates and, when a geocoder can resolve them, the address. Blocking: call it
     * off the UI thread.
     */
    public static void setLocation(Context context, DeviceInfo deviceInfo, String lat, String lon) {
        double latitude = Double.parseDouble(lat);
        double longitude = Double.parseDouble(lon);
        deviceInfo.setLat(latitude);
        deviceInfo.setLon(longitude);
        if (!Geocoder.isPresent()) {
            return;
        }
        try {
            List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                StringBuilder text = new StringBuilder();
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    if (i > 0) {
                        text.append(", ");
                    }
                    text.append(address.getAddressLine(i));
                }
                deviceInfo.setAddress(text.toString());
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "No address for " + lat + "," + lon + ": " + e.getMessage());
        }
    }
}
