/*
 * Shows a device's battery, temperature, motion and light readings with its location on a shared
 * layout, and keeps a relative "last updated" label current. onCreateView inflates the layout,
 * copies the DeviceInfo of the MonitorDevice passed in the arguments into deviceInfo, labels the
 * rows and starts a one-minute timer that posts setupTime to the UI thread. Subclasses replace
 * deviceInfo and call fillLayout, which formats the fields through setFieldValues and writes them
 * into the views. onDestroyView stops the timer and any runnable a subclass posted through
 * callHandler and callRunnable.
 */
package com.cyrolor.e.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.DeviceInfo;
import com.cyrolor.e.models.MonitorDevice;

import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class PingFragment extends Fragment {

    /**
     * Display strings computed by setFieldValues and read straight afterward by fillLayout; they
     * carry nothing between fills.
     */
    private String age, address, battery, temp, motion, light;
    private Bitmap image;
    /**
     * Drawable resource id for the map pin, chosen by whether an image exists.
     */
    private int mapPing;
    protected View rootView;
    protected MainActivity activity;

    protected DeviceInfo deviceInfo;
    protected MonitorDevice monitorDevice;

    private Timer timer;
    private TimerTask timerTask;
    /**
     * Wall-clock millis that setupTime measures elapsed minutes from; set at view creation and
     * reset by subclasses when fresh data arrives.
     */
    protected long lastUpdateTimestamp;

    /**
     * Only subclasses assign these; stopBackgroundProcesses removes callRunnable from callHandler
     * whenever callRunnable is non-null.
     */
    protected Handler callHandler;
    protected Runnable callRunnable;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();

        rootView = inflater.inflate(R.layout.fragment_feed_ping, container, false);

        // A missing "LOCAL_TECLAE" entry leaves monitorDevice and deviceInfo null, which
        // setFieldValues renders as "NA" and empty text.
        monitorDevice = (MonitorDevice) getArguments().getSerializable("LOCAL_TECLAE");
        if (monitorDevice != null) {
            deviceInfo = constructDeviceInfoFromMonitorDevice(monitorDevice.getDeviceInfo());
        }

        ((TextView) rootView.findViewById(R.id.status_header).findViewById(R.id.text)).setText(R.string.status);
        ((TextView) rootView.findViewById(R.id.location_header).findViewById(R.id.text)).setText(R.string.location);
        // Only the location header's text loses its background; the status header keeps its own.
        rootView.findViewById(R.id.location_header).findViewById(R.id.text).setBackground(null);

        ((TextView) rootView.findViewById(R.id.battery).findViewById(R.id.label)).setText(R.string.battery);
        ((TextView) rootView.findViewById(R.id.temp).findViewById(R.id.label)).setText(R.string.temperature);
        ((TextView) rootView.findViewById(R.id.motion).findViewById(R.id.label)).setText(R.string.motion);
        ((TextView) rootView.findViewById(R.id.light).findViewById(R.id.label)).setText(R.string.light);

        ((ImageView) rootView.findViewById(R.id.battery).findViewById(R.id.icon))
                .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_battery_std));
        ((ImageView) rootView.findViewById(R.id.temp).findViewById(R.id.icon))
                .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_temp));
        ((ImageView) rootView.findViewById(R.id.motion).findViewById(R.id.icon))
                .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_timeline));
        ((ImageView) rootView.findViewById(R.id.light).findViewById(R.id.icon))
                .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_wb_sunny_black));

        // The age clock starts when the screen opens, so until a subclass records an update the
        // label counts from here.
        lastUpdateTimestamp = Calendar.getInstance().getTimeInMillis();
        // The first tick has no delay, so the age label is filled at once.
        startTimer();

        // This listener replaces any earlier one on the shared header each time a view is created.
        activity.setTeclaHeaderOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Popbacking
                activity.getSupportFragmentManager().popBackStack();
            }
        });

        return rootView;
    }

    /**
     * Builds a new DeviceInfo and copies each non-null field of response into it, so null fields
     * keep the new object's defaults. A null response still yields an empty DeviceInfo, which
     * means deviceInfo is never null after this call.
     */
    protected DeviceInfo constructDeviceInfoFromMonitorDevice(DeviceInfo response) {
        DeviceInfo ping = new DeviceInfo();
        if(response != null) {
            if(response.getAddress() != null)
                ping.setAddress(response.getAddress());

            if(response.getAge() != null)
                ping.setAge(response.getAge());

            if(response.getImage() != null)
                ping.setImage(response.getImage());

            if(response.getBatt() != null)
                ping.setBatt(response.getBatt());

            if(response.getTemp() != null)
                ping.setTemp(response.getTemp());

            if(response.getMotion() != null)
                ping.setMotion(response.getMotion());

            if(response.getLight() != null)
                ping.setLight(response.getLight());

            if(response.getLat() != null)
                ping.setLat(response.getLat());

            if(response.getLon() != null)
                ping.setLon(response.getLon());
        }
        return ping;
    }

    @Override
    public void onDestroyView() {
        // The timer must stop before the view goes, since each tick posts setupTime, which looks
        // up views in rootView.
        stopBackgroundProcesses();
        super.onDestroyView();
    }

    /**
     * The null checks let this run whether or not a timer or a handler loop was ever started.
     */
    private void stopBackgroundProcesses() {
        if(callRunnable != null)
            callHandler.removeCallbacks(callRunnable);

        if(timer != null)
            timer.cancel();

        if(timerTask != null)
            timerTask.cancel();
    }

    /**
     * Cancelling first means repeated calls, such as one after each successful load in a subclass,
     * leave one timer running. The TimerTask runs on the Timer's background thread, so it hops to
     * the UI thread before setupTime touches views.
     */
    protected void startTimer() {
        if(timer != null)
            timer.cancel();
        if(timerTask != null)
            timerTask.cancel();

        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupTime();
                    }
                });
            }
        };
        // The period is 60,000 ms, one tick a minute.
        timer.schedule( timerTask, 0, (1000 * 60) ); //Every one minute.
    }

    /**
     * Must run on the UI thread because it sets view contents; the fields it reads are refreshed
     * by setFieldValues on each call.
     */
    protected void fillLayout() {
        setFieldValues();

        ((TextView) rootView.findViewById(R.id.address)).setText(address);
        ((ImageView) rootView.findViewById(R.id.map)).setImageBitmap(image);
        ((ImageView) rootView.findViewById(R.id.map_ping)).setImageResource(mapPing);
        ((TextView) rootView.findViewById(R.id.battery).findViewById(R.id.value)).setText(battery);
        ((TextView) rootView.findViewById(R.id.temp).findViewById(R.id.value)).setText(temp);
        ((TextView) rootView.findViewById(R.id.motion).findViewById(R.id.value)).setText(motion);
        ((TextView) rootView.findViewById(R.id.light).findViewById(R.id.value)).setText(light);
    }

    private void setFieldValues() {
        DeviceInfo ping = deviceInfo;

        // A battery of 85 gives "85%" and a temperature of 23 gives "23℃"; a missing ping or value
        // gives "NA".
        battery = ping != null && ping.getBatt() != null ? String.format(Locale.getDefault(), "%d%%", ping.getBatt()) : "NA";
        temp = ping != null && ping.getTemp() != null ? String.format(Locale.getDefault(), "%d\u2103", ping.getTemp()) : "NA";
        motion = ping != null && ping.getMotion() != null ? String.format(Locale.getDefault(), "%d%%", ping.getMotion()) : "NA";
        light = ping != null && ping.getLight() != null ? String.format(Locale.getDefault(), "%d%%", ping.getLight()) : "NA";
        address = ping != null && ping.getAddress() != null ? ping.getAddress() : "";
        image = ping != null && ping.getImage() != null ? ping.getImage() : null;
        // The pin icon depends on whether an image is present, not on latitude or longitude.
        mapPing = ping != null && ping.getImage() != null ? R.drawable.ic_location : R.drawable.ic_no_location;
    }

    private void setupTime() {
        long currentTimestamp = Calendar.getInstance().getTimeInMillis();

        // While no update timestamp has been persisted, the label shows the first age state
        // however much time has passed.
        if(Tecla.persistence.getDeviceUpdateTimestamp() == 0) {
            String time = activity.getResources().getStringArray(R.array.age_states)[0];
            ((TextView) rootView.findViewById(R.id.age)).setText(time);
        } else {
            // Example: an update at 10:00:00 and a tick at 10:03:30 give 210,000 ms, so 3 minutes,
            // and the third age state is formatted with 3. An update 90 s ago gives 1 minute and
            // the second state.
            long diff=currentTimestamp - lastUpdateTimestamp;
            long diffInMinutes = TimeUnit.MILLISECONDS.toMinutes(diff);

            String time;
            // toMinutes truncates, so anything under 60,000 ms, including a negative difference,
            // lands in this first case.
            if(diffInMinutes < 1) {
                time = activity.getResources().getStringArray(R.array.age_states)[0];
            } else if(diffInMinutes >= 1 && diffInMinutes < 2) {
                time = activity.getResources().getStringArray(R.array.age_states)[1];
            } else {
                time = String.format(activity.getResources().getStringArray(R.array.age_states)[2], diffInMinutes);
            }
            ((TextView) rootView.findViewById(R.id.age)).setText(time);
        }
    }
}
