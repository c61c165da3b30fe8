/*
 * Shows a countdown dialog while the hardware manager waits for the user to press a physical
 * switch, then hands the detected port to the listener. When the activity is created, the scan
 * starts three things together: a CountDownTimer that empties a progress bar over SCAN_TIMEOUT
 * seconds and dismisses the dialog, a select-switch request with this fragment as the callback,
 * and a delayed cancel-selection request. When the select request succeeds, the stored JSON
 * response is parsed on the UI thread, its sel value goes to onPortReceived, and the countdown and
 * the pending cancel are cleared. Failures only show an error message.
 */
package com.cyrolor.e.fragments.switchConfigurationFragments;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.fragments.TeclaDialog;
import com.cyrolor.e.services.TeclaEHardwareManager;
import com.cyrolor.e.utils.SwitchConfigActionListener;
import com.google.gson.Gson;

public class ConfigureSwitchFragment extends TeclaDialog implements TeclaEHardwareManager.HardwareManagerCallback {


    /**
     * Timeout in seconds; the timer, the progress bar and the delayed cancel all multiply it by
     * 1000 to get milliseconds.
     */
    public static final int SCAN_TIMEOUT = 15;
    public static final String TAG = ConfigureSwitchFragment.class.getSimpleName();
    SwitchConfigActionListener listener;
    public void setListener(SwitchConfigActionListener listener){
        this.listener = listener;
    }

    private ProgressBar scanTimeoutBar;
    /**
     * Holds this fragment so the anonymous Runnable can pass it as the callback, because inside
     * the Runnable "this" refers to the Runnable.
     */
    ConfigureSwitchFragment mInstance;

    /**
     * Ticks every 100 ms for 15000 ms and sets progress to the time left; with 7 s remaining the
     * bar shows 7000 of 15000. scanTimeoutBar is assigned in onCreateDialog, which runs before
     * onActivityCreated starts the timer.
     */
    CountDownTimer scanTimer = new CountDownTimer(SCAN_TIMEOUT * 1000, 100) {
        public void onTick(long millisUntilFinished) {
            scanTimeoutBar.setProgress((int) millisUntilFinished);
            scanTimeoutBar.invalidate();
        }

        public void onFinish() {
            // Dismisses only while the fragment is still attached.
            if(!isDetached()){
                dismiss();
            }

        }
    };

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    Handler mHandler = new Handler();

    Runnable cancelSelectSwitchRunnable = new Runnable() {
        @Override
        public void run() {
            // The cancel request also reports back to this fragment, but only PACKET_SELECT_SWITCH
            // is handled on success, so a successful cancel causes no further action.
            activity.mTeclaEHardwareManager.makeRequest(TeclaEHardwareManager.Packet.PACKET_CANCEL_SWITCH_SELECTION_MODE, mInstance);
            Tecla.showMessage("Switch selection cancelled");
        }
    };

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        // Must be set before startScan runs, since both the select request and the cancel Runnable
        // pass mInstance as the callback.
        mInstance = this;

        setTitle(R.string.teclae_switch_configure_title);

        title.findViewById(R.id.back).setVisibility(View.INVISIBLE);
        title.findViewById(R.id.cancel).setVisibility(View.INVISIBLE);

        root.findViewById(R.id.search).setVisibility(View.GONE);
        root.findViewById(R.id.buttons).setVisibility(View.GONE);


        FrameLayout content = root.findViewById(R.id.content);

        View.inflate(getContext(), R.layout.fragment_switch_configure, content);

        scanTimeoutBar = root.findViewById(R.id.timeout);
        // Max and progress start equal, so the bar begins full and the timer drains it.
        scanTimeoutBar.setMax(SCAN_TIMEOUT * 1000);
        scanTimeoutBar.setProgress(SCAN_TIMEOUT * 1000);


        return builder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        startScan();


    }

    /**
     * Each call starts the timer again and posts one more delayed cancel; stopScanning removes
     * every pending cancel for this Runnable.
     */
    public void startScan(){
        scanTimer.start();

        activity.mTeclaEHardwareManager.makeRequest(TeclaEHardwareManager.Packet.PACKET_SELECT_SWITCH, mInstance);

        Tecla.showMessage("Press a switch!");

        // Leave switch selection mode if nothing is pressed before the timeout
        mHandler.postDelayed(cancelSelectSwitchRunnable, SCAN_TIMEOUT*1000);
    }

    @Override
    public void hardwareOperationSucceeded(TeclaEHardwareManager.Packet packet_id) {

        Log.d(TAG, "Request " + packet_id + " succeeded!");

        switch(packet_id){

            case PACKET_SELECT_SWITCH:

                // Parsing and the listener call are moved onto the UI thread, because the listener
                // goes on to drive the dialog flow.
                activity.runOnUiThread(
                        new Runnable(){

                            @Override
                            public void run() {

                                Gson responseGson = new Gson();

                                // A stored response such as {"sel":2} becomes a SwitchSelection
                                // whose sel is 2, and that port number is then passed on.
                                SwitchSelection selectedSwitch = responseGson.fromJson(activity.mTeclaEHardwareManager.packetResponses.get(TeclaEHardwareManager.Packet.PACKET_SELECT_SWITCH), SwitchSelection.class);
                                listener.onPortReceived(selectedSwitch.sel);
                                // The port is delivered before the timeout and pending cancel are
                                // cleared.
                                stopScanning();

                            }
                        });


            default: break;
        }
    }

    public void stopScanning(){
        // Stops the delayed cancel so the device is not told to leave selection mode after a
        // switch was found, and cancelling the timer keeps onFinish from dismissing the dialog.
        mHandler.removeCallbacks(cancelSelectSwitchRunnable);
        scanTimer.cancel();
    }



    @Override
    public void hardwareOperationFailed(TeclaEHardwareManager.Packet packet_id, int errorCode) {

        Tecla.showCommunicationErrorMessage(errorCode);
    }

    /**
     * Gson target for the select-switch response; the field name sel must match the JSON key.
     */
    private class SwitchSelection {
        private int sel;
    }
}
