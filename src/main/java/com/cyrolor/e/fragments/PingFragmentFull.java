/*
 * Feeds the base display from the locally linked hardware and the phone's own location. On
 * activity creation it shows a wait indicator, registers as link callback and requests sensor
 * data. hardwareOperationSucceeded parses the JSON reply into a new deviceInfo, then on the UI
 * thread localBehavior picks a provider, sends the last known fix to LocationAsync, subscribes to
 * updates and fills the layout. Each later fix goes through LocationAsync, which stores latitude
 * and longitude via DeviceUtil in the background and refills the layout afterward. A failed
 * request pops the screen, and an unlink closes the settings fragment.
 */
package com.cyrolor.e.fragments;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.DeviceInfo;
import com.cyrolor.e.models.LocalSensorsModel;
import com.cyrolor.e.models.MonitorDevice;
import com.cyrolor.e.services.TeclaEHardwareManager;
import com.cyrolor.e.utils.DeviceUtil;
import com.google.gson.Gson;

import java.util.List;

public class PingFragmentFull extends PingFragment implements LocationListener,
        TeclaEHardwareManager.TeclaLinkCallback, TeclaEHardwareManager.HardwareManagerCallback {

    private LocationManager locationManager;
    /**
     * Always the same object as this; passed as the callback from inside the method bodies.
     */
    private PingFragmentFull mInstance;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mInstance = this;

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // Hidden again by localBehavior after data arrives or by hardwareOperationFailed.
        Tecla.getInstance().showWait(R.string.please_wait);
        // The link callback is set before the request goes out.
        activity.mTeclaEHardwareManager.setTeclaLinkCallback(mInstance);
        startRequestForSensorData();
    }

    @Override
    public void onDestroyView() {
        // Registered by localBehavior and the provider callbacks; each new view registers again.
        locationManager.removeUpdates(this);
        super.onDestroyView();
    }

    private void startRequestForSensorData() {
        // This fragment is also the result callback; both outcome methods move to the UI thread
        // before touching views.
        activity.mTeclaEHardwareManager.makeRequest(TeclaEHardwareManager.Packet.PACKET_GET_SENSOR_DATA, mInstance);
    }

    private void localBehavior() {
        if (locationManager != null) {
            // GPS is preferred when enabled; the network provider is used otherwise without
            // checking that it is enabled.
            String provider = LocationManager.NETWORK_PROVIDER;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            }
            // Without permission no fix or subscription is made, yet the layout is still filled
            // and the wait hidden.
            if (Tecla.isLocationPermissionGranted()) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Falls back to the most accurate fix among all enabled providers.
                if(location == null)
                    location = getLastKnownLocation();

                // The location may still be null; LocationAsync then skips the update but still
                // refills the layout.
                new LocationAsync().execute(location);

                // Updates come at most every 120,000 ms and after 100 m of movement; onDestroyView
                // removes them.
                locationManager.requestLocationUpdates(
                        provider,
                        (1000 * 60 * 2),
                        100, this);
            }
        }

        // Fills with the sensor values at once, before the asynchronous location lands;
        // LocationAsync refills afterward.
        fillLayout();
        Tecla.getInstance().hideWait();
    }

    /**
     * Keeps the fix with the smallest accuracy radius: with 50 m and 12 m fixes it returns the 12
     * m one. Returns null when no enabled provider has a fix.
     */
    private Location getLastKnownLocation() {
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        for (String provider : providers) {
            Location l = locationManager.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                bestLocation = l;
            }
        }
        return bestLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        new LocationAsync().execute(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {
        // The old subscription is dropped and the newly enabled provider registered, but only when
        // both fine and coarse permission are granted.
        locationManager.removeUpdates(this);
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(
                    provider,
                    (1000 * 60 * 2),
                    100, this);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Switches to the other provider: a disabled GPS moves updates to network, and any other
        // disabled provider moves them to GPS.
        locationManager.removeUpdates(this);
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if(provider.equals(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    (1000 * 60 * 2),
                    100, this);
            else
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    (1000 * 60 * 2),
                    100, this);
        }
    }

    /**
     * doInBackground writes the coordinates into the current deviceInfo off the main thread;
     * onPostExecute runs on the UI thread, so the refill there can touch views.
     */
    private class LocationAsync extends AsyncTask<Location, Void, Void> {

        @Override
        protected Void doInBackground(Location... location) {
            if(location[0] != null)
                DeviceUtil.setLocation(activity, deviceInfo, String.valueOf(location[0].getLatitude()),
                        String.valueOf(location[0].getLongitude()));

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            fillLayout();
        }
    }

    @Override
    public void onLinked(BluetoothDevice tecla) {

    }

    @Override
    public void onLinkError(TeclaEHardwareManager.AppError error) {

    }

    @Override
    public void onUnlinked(BluetoothDevice tecla) {
        activity.closeSettingsFragment();
    }

    @Override
    public void hardwareOperationSucceeded(TeclaEHardwareManager.Packet packet_id) {
        // Only the sensor-data packet is handled; other successful packets are ignored.
        if(packet_id.equals(TeclaEHardwareManager.Packet.PACKET_GET_SENSOR_DATA)) {
            DeviceInfo localDeviceInfo = new DeviceInfo();

            // The raw reply is read from the manager's packetResponses map, keyed by packet.
            LocalSensorsModel response = new Gson().fromJson(activity.mTeclaEHardwareManager.packetResponses.get(TeclaEHardwareManager.Packet.PACKET_GET_SENSOR_DATA),
                            LocalSensorsModel.class);

            // Only the four sensor readings are copied; address, image and coordinates are left
            // unset here.
            localDeviceInfo.setBatt(response.getBat());
            localDeviceInfo.setLight(response.getL8t());
            localDeviceInfo.setMotion(response.getMtn());
            localDeviceInfo.setTemp(response.getTmp());

            // Wraps the readings in a MonitorDevice and runs the same copy as the base
            // onCreateView, so deviceInfo is built the same way on both paths.
            monitorDevice = new MonitorDevice();
            monitorDevice.setDeviceInfo(localDeviceInfo);

            deviceInfo = constructDeviceInfoFromMonitorDevice(monitorDevice.getDeviceInfo());

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    localBehavior();
                }
            });
        }
    }

    @Override
    public void hardwareOperationFailed(final TeclaEHardwareManager.Packet packet_id, int errorCode) {
        // Any failure, for any packet, hides the wait and leaves the screen.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tecla.getInstance().hideWait();
                activity.getSupportFragmentManager().popBackStack();
            }
        });
    }
}
