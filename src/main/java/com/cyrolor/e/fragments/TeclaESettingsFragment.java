/*
 * Shows the settings screen for the linked device and fills it from a chain of hardware requests.
 * onStart shows a wait dialog and asks for the version. Each success in hardwareOperationSucceeded
 * then issues the next request: the Losant id, and for hardware version 4 or higher the WiFi
 * status. finishRequests hides the wait dialog and, once per instance, posts state and checks the
 * board's owner in Firebase. Any failure shows an error and leaves the screen. The link callback
 * is registered in onResume and cleared in onPause, and rows open the WiFi, status, observers or
 * switches screens through startFragment.
 */
package com.cyrolor.e.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;
import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.activities.UpgradeActivity;
import com.cyrolor.e.app.Constants;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.models.MonitorDevice;
import com.cyrolor.e.models.comunicationModels.WiFiStatus;
import com.cyrolor.e.models.firebaseModels.SharedDevice;
import com.cyrolor.e.services.TeclaEHardwareManager;
import com.google.gson.Gson;

public class TeclaESettingsFragment extends PreferenceFragmentCompat implements TeclaEHardwareManager.HardwareManagerCallback, TeclaEHardwareManager.TeclaLinkCallback {

    //STATIC ATTRIBUTES
    private static final String TAG = TeclaESettingsFragment.class.getSimpleName();

    //PRIVATE ATTRIBUTES
    private MainActivity activity;
    /**
     * Its summary shows versionFromStr, and updateFirmwareWidget swaps its widget layout to none,
     * available or updated.
     */
    private Preference firmwarePreference;
    private Handler mHandler;
    /**
     * Built as versionFrom + "-hv" + hardwareVersion, so versionFrom 12 on hardware 4 gives
     * "12-hv4". It is also the text copied to the clipboard, and stays empty until a version reply
     * arrives.
     */
    private String versionFromStr = "";
    /**
     * Set when popBackStack throws; onResume sees it and tries to leave the screen again.
     */
    private boolean performBack;
    /**
     * updateFirmwareWidget shows no update state until this is true.
     */
    private boolean isVersionReceived = false;
    /**
     * Chooses what a firmware row click does: open UpgradeActivity when true, copy the version
     * when false.
     */
    private boolean updateAvailable = false;
    /**
     * Static, so the value is shared by every instance of this fragment; a click sets it to
     * REQ_CODE_UPGRADE before UpgradeActivity starts.
     */
    private static int requestCode = RequestCode.REQ_CODE_INVALID;
    /**
     * Filled by the Firebase check with the owner's uid, or with the current user's uid when the
     * board is unpaired. It stays null until that check answers and is passed to the switches
     * screen.
     */
    private String userId;
    /**
     * Points to this fragment and is passed as the callback to makeRequest and
     * setTeclaLinkCallback. It is set in onCreatePreferences, which runs before onStart issues the
     * first request.
     */
    private TeclaESettingsFragment mInstance;
    /**
     * Makes postState and the Firebase check run only on the first finished request chain of this
     * instance, even though onStart restarts the chain each time.
     */
    private boolean isFirstTime = true;
    private Preference wifiPreference;

    /**
     * Requires a "TECLA_NAME" argument and a MainActivity host whose hardware manager already
     * knows the hardware version.
     */
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

        mInstance = this;

        this.activity = (MainActivity) getActivity();
        this.mHandler = new Handler();

        String teclaName = getArguments().getString("TECLA_NAME");

        activity.showTeclaHeader(teclaName);

        setPreferencesFromResource(R.xml.prefs_teclae_settings, null);

        firmwarePreference = getPreferenceScreen().findPreference(Constants.PREF_FIRMWARE);
        wifiPreference = getPreferenceScreen().findPreference(Constants.PREF_WIFI);

        // The WiFi row is hidden below hardware version 4, matching hardwareOperationSucceeded,
        // which only asks for WiFi status on version 4 or higher.
        if(activity.mTeclaEHardwareManager.hardwareVersion < 4)
            wifiPreference.setVisible(false);

    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {

        // The case strings must match the preference keys in the XML. A preference without a key
        // would throw here, because switching on a null String throws.
        switch (preference.getKey()) {
            case "PREF_FIRMWARE":

                if (updateAvailable) {
                    requestCode = RequestCode.REQ_CODE_UPGRADE;
                    Intent infoIntent = new Intent(activity, UpgradeActivity.class);
                    infoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(infoIntent);
                } else {
                    // Copying only happens while the device is online; otherwise the click does
                    // nothing here.
                    if (Tecla.getInstance().isDeviceOnline())
                        copyToClipboard();
                }

                break;

            case "PREF_WIFI":

                startFragment(Fragments.WIFI_FRAGMENT);

                break;

            case "PREF_STATUS":

                startFragment(Fragments.STATUS_FRAGMENT);

                break;

            case "PREF_OBSERVERS":

                startFragment(Fragments.OBSERVERS_FRAGMENT);

                break;
            case "PREF_SWITCHES":

                startFragment(Fragments.SWITCHES_FRAGMENT);

                break;
        }
        // The click is still passed to the superclass, so default preference handling runs after
        // the custom action.
        return super.onPreferenceTreeClick(preference);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void hardwareOperationSucceeded(final TeclaEHardwareManager.Packet packet_id) {

        Log.d(TAG, "Request " + packet_id + " succeeded!");

        switch (packet_id) {
            case PACKET_FW_VERSION_REQUEST:
            case PACKET_TRIPLE_VERSION_REQUEST:

                isVersionReceived = true;

                // The numeric fields are concatenated into text here, e.g. versionFrom 7 and
                // hardwareVersion 3 give "7-hv3".
                versionFromStr = activity.mTeclaEHardwareManager.versionFrom + "-hv" + activity.mTeclaEHardwareManager.hardwareVersion;

                //Actualizamos el preference.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        firmwarePreference.setSummary(String.format(getString(R.string.firmware_summary), versionFromStr));
                        // The manifest is read for this hardware version; only a successful read
                        // refreshes the firmware widget, and an error is just logged, leaving the
                        // widget unchanged.
                        activity.mTeclaEHardwareManager.readManifest(new TeclaEHardwareManager.OnManifestReadListener() {
                            @Override
                            public void onManifestRead() {
                                Log.d(TAG, "Manifest ready!");
                                updateFirmwareWidget();
                            }

                            @Override
                            public void onManifestReadError(VolleyError error) {
                                Log.e(TAG, "Error reading manifest");
                            }
                        }, activity.mTeclaEHardwareManager.hardwareVersion);
                    }
                });

                // The next request goes out at once, without waiting for the manifest read posted
                // above.
                activity.mTeclaEHardwareManager.makeRequest(TeclaEHardwareManager.Packet.PACKET_GET_LOSANT_ID, mInstance);

                break;

            case PACKET_GET_LOSANT_ID:

                // Hardware below version 4 has no WiFi row, so the chain stops after the Losant
                // id.
                if(activity.mTeclaEHardwareManager.hardwareVersion < 4){
                    finishRequests();
                    break;
                }

                activity.mTeclaEHardwareManager.makeRequest(TeclaEHardwareManager.Packet.PACKET_GET_WIFI_STATUS, mInstance);

                break;

            case PACKET_GET_WIFI_STATUS:

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // packetResponses holds the raw reply text per packet; here it is the WiFi
                        // status JSON that updateWiFiWidget parses.
                        updateWiFiWidget(activity.mTeclaEHardwareManager.packetResponses.get(packet_id));
                    }
                });

                // Runs on the calling thread while the widget update is still queued on the UI
                // thread.
                finishRequests();

                break;


        }
    }

    /**
     * Ends a request chain. The wait dialog is always hidden, but the state post and owner check
     * need network access and run only the first time.
     */
    private void finishRequests(){

        Tecla.getInstance().hideWait();

        if (Tecla.isConnectedToNetwork() && isFirstTime) {
            isFirstTime = false;
            activity.mTeclaEHardwareManager.postState();
            checkBoardSavedOnFirebase();
        }

    }

    @Override
    public void hardwareOperationFailed(TeclaEHardwareManager.Packet packet_id, final int errorCode) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Tecla.getInstance().hideWait();
                Tecla.showCommunicationErrorMessage(errorCode);
                onBackPressed();
            }
        });
    }

    /**
     * Looks up the board by the Losant id stored from the earlier reply. If another account holds
     * it, that user's id is kept and their email shown; if not, the current user's uid is kept and
     * the board is saved under it.
     */
    private void checkBoardSavedOnFirebase() {

        final String losantId = activity.mTeclaEHardwareManager.packetResponses.get(TeclaEHardwareManager.Packet.PACKET_GET_LOSANT_ID);

        //Chequeamos si la placa esta guardada en alguno de los usuarios de firebase o no, y retornamos su correo.
        FirebaseHelper.getInstance().checkSavedBoard(losantId, new FirebaseHelper.FirebaseSavedBoardListener() {
            @Override
            public void onPairedBoard(String userID) {
                userId = userID;
                FirebaseHelper.getInstance().getUserByUid(userID, new FirebaseHelper.FirebaseOperationCompleted() {
                    @Override
                    public void onSuccess(Object o) {
                        // The owner's email node may be missing.
                        if (o == null)
                            return;
                        String userMail = o.toString();

                        // getString needs the fragment to be attached, and this callback may
                        // arrive after the screen has closed.
                        if (isAdded())
                            Tecla.showMessage(String.format(getString(R.string.tecla_e_registered), userMail));
                    }

                    @Override
                    public void onError(Object o) {
                        Tecla.showMessage(o.toString());
                    }
                });
            }

            @Override
            public void onNotPairedBoard() {

                // With no owner found, the current user becomes the owner recorded for the
                // switches screen.
                userId = Tecla.firebase.getUser().getUid();

                FirebaseHelper.getInstance().saveLosantIdToUser(losantId, activity.mTeclaEHardwareManager.getDeviceName());

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * Unlinks first, then pops back past TeclaEFragment's entry. popBackStack can throw, for
     * example once state is saved, so the flag lets onResume retry.
     */
    private void onBackPressed(){

        activity.mTeclaEHardwareManager.unlink();

        try{ activity.getSupportFragmentManager().popBackStack(TeclaEFragment.TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }catch(Exception e){
            performBack = true;
        }
    }

    private static class RequestCode {
        private static final int REQ_CODE_INVALID = -1;
        private static final int REQ_CODE_UPGRADE = 1;
        private static final int REQ_CODE_WIFI = 1001;
        private static final int REQ_CODE_OBSERVERS = 1002;
    }

    @Override
    public void onStart() {
        super.onStart();

        Tecla.getInstance().showWait(R.string.please_wait);

        activity.mTeclaEHardwareManager.makeRequest(TeclaEHardwareManager.Packet.PACKET_TRIPLE_VERSION_REQUEST, mInstance);

    }

    @Override
    public void onPause() {
        super.onPause();
        activity.mTeclaEHardwareManager.setTeclaLinkCallback(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (performBack) {
            onBackPressed();
        } else {

            String teclaName = getArguments().getString("TECLA_NAME");

            activity.showTeclaHeader(teclaName);
            activity.setTeclaHeaderOnBackClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            activity.setTeclaHeaderOnActionClickListener(null);

            activity.mTeclaEHardwareManager.setTeclaLinkCallback(mInstance);
        }
    }

    @Override
    public void onLinked(BluetoothDevice tecla) {

    }

    @Override
    public void onUnlinked(BluetoothDevice tecla) {
        activity.closeSettingsFragment();
    }

    @Override
    public void onLinkError(TeclaEHardwareManager.AppError error) {
    }

    /**
     * Replaces the main container with the chosen screen and adds it to the back stack under this
     * class's TAG. The status screen gets an empty bundle, the WiFi screen none, and localTeclaE
     * is only passed to the observers screen.
     */
    private void startFragment(Fragments fragment) {

        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        Bundle args = new Bundle();

        MonitorDevice localTeclaE = new MonitorDevice(new SharedDevice(activity.mTeclaEHardwareManager.getDeviceName()), true);


        switch (fragment) {
            case STATUS_FRAGMENT:
                PingFragment pingFragment = new PingFragmentFull();

                pingFragment.setArguments(args);
                transaction.replace(R.id.fragment_container, pingFragment);

                break;
            case OBSERVERS_FRAGMENT:

                // The observers screen gets the device id from the Losant id reply and the owner
                // mail from the stored user email.
                localTeclaE.getSharedDevice().setIdDevice(activity.mTeclaEHardwareManager.packetResponses.get(TeclaEHardwareManager.Packet.PACKET_GET_LOSANT_ID));
                localTeclaE.getSharedDevice().setMailOwner(Tecla.persistence.getUserEmail());

                args.putSerializable("LOCAL_TECLAE", localTeclaE);

                AddObserverFragment observerFragment = new AddObserverFragment();
                observerFragment.setArguments(args);
                transaction.replace(R.id.fragment_container, observerFragment);
                break;
            case SWITCHES_FRAGMENT:

                TeclaESwitchesFragment switchesFragment = new TeclaESwitchesFragment();
                // userId can still be null if the Firebase check has not answered.
                args.putString("USER_ID", userId);
                switchesFragment.setArguments(args);
                transaction.replace(R.id.fragment_container, switchesFragment);
                break;
            case WIFI_FRAGMENT:

                TeclaEWiFiFragment teclaEWiFiFragment = new TeclaEWiFiFragment();
                transaction.replace(R.id.fragment_container, teclaEWiFiFragment);
                break;
        }

        transaction.addToBackStack(TAG);
        transaction.commit();
    }

    /**
     * Starts from "none" and only upgrades the widget when the device is online, a version was
     * received and versionFrom is not -1. For example, versionFrom 10 and versionTo 12 give
     * "available", while 12 and 12 give "updated". A development build always shows "available".
     */
    private void updateFirmwareWidget() {
        // Update firmware widget

        updateAvailable = false;

        firmwarePreference.setWidgetLayoutResource(R.layout.widget_firmware_none);

        if (Tecla.getInstance().isDeviceOnline() && isVersionReceived) {

            if (activity.mTeclaEHardwareManager.versionFrom != -1) {

                if (Tecla.isDevelopmentBuild() || activity.mTeclaEHardwareManager.versionTo > activity.mTeclaEHardwareManager.versionFrom) {
                    firmwarePreference.setWidgetLayoutResource(R.layout.widget_firmware_available);
                    updateAvailable = true;
                } else {
                    firmwarePreference.setWidgetLayoutResource(R.layout.widget_firmware_updated);
                }
            }
        }

        // Toggling visibility makes the list rebind this row, so the new widget layout shows.
        firmwarePreference.setVisible(false);
        firmwarePreference.setVisible(true);
    }

    /**
     * When getCx() is 1, the row shows the SSID with one of two icons chosen by getSc(). Any other
     * value shows the warning widget, the SSID, or a "not configured" text when the SSID is empty.
     */
    private void updateWiFiWidget(String statusJson){

        // statusJson must be a WiFiStatus JSON object. Gson returns null for null or empty input, and
        // the getters below would then throw.
        WiFiStatus wiFiStatus = new Gson().fromJson(statusJson, WiFiStatus.class);

        if(wiFiStatus.getCx() == 1) {

            wifiPreference.setWidgetLayoutResource(R.layout.widget_wifi_warning_none);

            wifiPreference.setSummary(wiFiStatus.getSSID());

            if(wiFiStatus.getSc() == 0)
                wifiPreference.setIcon(R.drawable.ic_signal_wifi_4_bar_black);
            else
                wifiPreference.setIcon(R.drawable.ic_signal_wifi_lock_black);
        }else{

            wifiPreference.setWidgetLayoutResource(R.layout.widget_wifi_warning);

            if(TextUtils.isEmpty(wiFiStatus.getSSID()))
                wifiPreference.setSummary(getString(R.string.wifi_summary_no_config));
            else
                wifiPreference.setSummary(wiFiStatus.getSSID());

            wifiPreference.setIcon(R.drawable.ic_signal_wifi_off_black);
        }
        // Same visibility toggle as in updateFirmwareWidget, to redraw the row.
        wifiPreference.setVisible(false);
        wifiPreference.setVisible(true);
    }

    /**
     * Copies versionFromStr, which is "" if no version reply has arrived yet.
     */
    private void copyToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(getString(R.string.firmware_clipboard_label), versionFromStr);
        clipboard.setPrimaryClip(clip);

        // Show message
        Tecla.showMessage(R.string.firmware_clipboard_text);
    }

    /**
     * Lists the screens startFragment can open.
     */
    public enum Fragments {
        WIFI_FRAGMENT,
        STATUS_FRAGMENT,
        OBSERVERS_FRAGMENT,
        SWITCHES_FRAGMENT
    }
}
