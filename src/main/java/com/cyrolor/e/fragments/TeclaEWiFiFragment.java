/*
 * Asks the linked hardware, through the activity's hardware manager, for the WiFi access points it
 * can see, lists them, and sends the chosen network's SSID and password back as a JSON login
 * payload. onCreateView fires the SSID request, and hardwareOperationSucceeded reads the raw reply
 * from the manager's packetResponses map, then builds the list on the UI thread. Tapping an open
 * network logs in at once; any other type opens the password dialog, whose callbacks store the
 * typed text and visibility choice in this fragment. The login reply's cx flag sets the connected
 * state shown in the configuration dialog. Both dialogs are held in fields so they can be rebuilt
 * on a configuration change and dismissed on detach.
 */
package com.cyrolor.e.fragments;

import android.bluetooth.BluetoothDevice;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.adapters.WiFiRecyclerAdapter;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.CustomDividerItemDecoration;
import com.cyrolor.e.models.WiFiResponse;
import com.cyrolor.e.models.comunicationModels.WiFiListResponse;
import com.cyrolor.e.models.comunicationModels.WiFiLogin;
import com.cyrolor.e.models.comunicationModels.WiFiStatus;
import com.cyrolor.e.services.TeclaEHardwareManager;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.List;

public class TeclaEWiFiFragment extends Fragment
        implements TeclaEHardwareManager.HardwareManagerCallback, TeclaEHardwareManager.TeclaLinkCallback, WiFiRecyclerAdapter.OnItemClickListener, TeclaEWiFiPasswordFragment.PasswordEditListener {

    public static final String TAG = TeclaEWiFiFragment.class.getSimpleName();

    MainActivity activity;

    private View rootView;
    private LinearLayout resultLayout;
    private LinearLayout resultGraphic;
    private LinearLayout bottomLayout;
    private RecyclerView wifiListRecyclerView;
    private TextView apNumberHeader;

    TeclaEWiFiPasswordFragment teclaEWiFiPasswordFragment;
    TeclaEWiFiConfigurationFragment teclaEWiFiConfigurationFragment;
    private WiFiResponse selectedWiFi;

    /**
     * Password visibility choice kept for rebuilding the dialog: -1 means no choice yet, 0 means
     * the show-password box is checked, 1 means unchecked; reset to -1 on each new selection and
     * when the dialog closes.
     */
    int isCheckedPass = -1;
    /**
     * Null means nothing typed yet; an open network uses the empty string so the login JSON still
     * carries a password.
     */
    String passwordText;
    /**
     * Set from the login reply (cx equal to 1) and read when the configuration dialog is shown or
     * rebuilt.
     */
    boolean isWiFiConfigured = true;
    /**
     * Cleared when a login is sent and set when its reply arrives; the delayed check in resetWait
     * reads it to decide whether to reset the wait indicator.
     */
    boolean triedToConnect = false;

    /**
     * Passed to the hardware manager as the callback for requests and link events.
     */
    private TeclaEWiFiFragment mInstance;
    Gson gson;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        mInstance = this;
        gson = new GsonBuilder().disableHtmlEscaping().create();
        rootView = inflater.inflate(R.layout.fragment_teclae_wifi, container, false);

        // The root view must be focusable and focused for its key listener to receive the back
        // key.
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = true;
                // Only the release of the back key pops the screen and is consumed; the back
                // key-down and every other key return false so normal handling continues.
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP){
                    onBackPress();
                }else{
                    consumed = false;
                }
                return consumed;
            }
        });

        wifiListRecyclerView = (RecyclerView) rootView.findViewById(R.id.wifi_list);

        resultLayout = (LinearLayout) rootView.findViewById(R.id.result_layout);
        TextView graphicTV = (TextView) resultLayout.findViewById(R.id.graphic_message);
        graphicTV.setText(R.string.wifi_no_found_message);

        resultGraphic = (LinearLayout) resultLayout.findViewById(R.id.result_graphic);

        bottomLayout = (LinearLayout) resultLayout.findViewById(R.id.bottom_layout);
        bottomLayout.findViewById(R.id.button_message).setVisibility(View.GONE);
        View btnCont = bottomLayout.findViewById(R.id.button_container);

        Button scanAgainButton = (Button) btnCont.findViewById(R.id.button);
        scanAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startRequestForWiFi();
            }
        });
        scanAgainButton.setText(getString(R.string.scan_again));

        apNumberHeader = (TextView) rootView.findViewById(R.id.wifi_number_header);
        apNumberHeader.setVisibility(View.GONE);

        // A scan is started every time the view is created, and again from the scan-again button.
        startRequestForWiFi();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        activity.showTeclaHeader(R.string.wifi_title);

        activity.setTeclaHeaderOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPress();
            }
        });

        // Registered on each resume so a lost link reaches onUnlinked and closes the settings
        // screen.
        activity.mTeclaEHardwareManager.setTeclaLinkCallback(mInstance);
    }

    private void onBackPress(){
        activity.getSupportFragmentManager().popBackStack();
    }

    // Send a request for WiFi APs
    private void startRequestForWiFi() {
        // Everything is hidden until the reply arrives; updateUI decides which parts to show
        // again.
        wifiListRecyclerView.setVisibility(View.GONE);
        resultGraphic.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
        apNumberHeader.setVisibility(View.GONE);

        Tecla.getInstance().showWait(R.string.please_wait);

        // The reply comes back later through hardwareOperationSucceeded or
        // hardwareOperationFailed.
        activity.mTeclaEHardwareManager.makeRequest(TeclaEHardwareManager.Packet.PACKET_GET_WIFI_SSIDS, mInstance);
    }

    // Send a request for WiFi Login
    private void startRequestForWiFiLogin() {
        triedToConnect = false;
        // The JSON is built from the current SSID and passwordText, so passwordText must be set
        // before this call; onFinish clears it only afterwards.
        final String wifiJson = gson.toJson( new WiFiLogin(selectedWiFi.getSSID(), passwordText));
        activity.mTeclaEHardwareManager.sendPayload(TeclaEHardwareManager.Packet.PACKET_SET_WIFI_LOGIN, wifiJson, mInstance);

        Tecla.getInstance().showWait(R.string.please_wait);
        resetWait();
    }

    /**
     * Posts a check 21000 ms ahead on a Handler bound to the calling thread; if no login reply has
     * set triedToConnect by then, the wait indicator is reset to auto-hide.
     */
    private void resetWait(){
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!triedToConnect) Tecla.getInstance().resetWaitAutoHide();
            }
        }, 21 * 1000);
    }

    @Override
    public void hardwareOperationSucceeded(TeclaEHardwareManager.Packet packet_id) {
        // The manager keeps the last raw response string per packet type; this reads it for
        // logging and parsing.
        String str = activity.mTeclaEHardwareManager.packetResponses.get(packet_id);
        Log.d(TAG, "Received " + packet_id + " " +  str);

        // Packet types other than these two are logged and otherwise ignored.
        switch (packet_id) {
            case PACKET_SET_WIFI_LOGIN:
                WiFiStatus wifiStatus = gson.fromJson( activity.mTeclaEHardwareManager.packetResponses.get(packet_id), WiFiStatus.class );
                //Try to connect
                triedToConnect = true;
                // A cx of 1 counts as connected; any other value shows the dialog in the
                // not-connected state.
                isWiFiConfigured = ( wifiStatus.getCx() == 1 );
                activity.runOnUiThread(showConfigurationRunnable);
                break;

            case PACKET_GET_WIFI_SSIDS:
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUI();
                    }
                });
                break;
        }
    }

    private Runnable showConfigurationRunnable = new Runnable() {
        @Override
        public void run() {
            showWiFiConfiguration(isWiFiConfigured);
        }
    };

    @Override
    public void hardwareOperationFailed(TeclaEHardwareManager.Packet packet_id, int bleStatus) {
        Log.e(TAG, packet_id + " request failed");
        // The wait indicator is hidden before the error message is posted to the UI thread.
        Tecla.getInstance().hideWait();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Tecla.showCommunicationErrorMessage(bleStatus);
            }
        });
    }

    private void updateUI(){
        WiFiListResponse ssids = new Gson().fromJson(
                activity.mTeclaEHardwareManager.packetResponses.get(TeclaEHardwareManager.Packet.PACKET_GET_WIFI_SSIDS),
                WiFiListResponse.class
        );

        List<WiFiResponse> apList = ssids.constructWiFiList();
        // With no access points the result layout fills the screen, showing the not-found graphic
        // and the scan-again button.
        if( apList.size() == 0 ){
            resultLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            resultGraphic.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            apNumberHeader.setVisibility(View.GONE);
        }else{
            // With results the result layout shrinks to its content and is pinned to the bottom,
            // leaving room for the list above it.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            resultLayout.setLayoutParams(lp);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

            WiFiRecyclerAdapter adapter = new WiFiRecyclerAdapter(activity, apList);
            wifiListRecyclerView.setLayoutManager(layoutManager);
            // The divider is added only once, so repeated scans do not stack extra dividers.
            if (wifiListRecyclerView.getItemDecorationCount() == 0)
                wifiListRecyclerView.addItemDecoration(new CustomDividerItemDecoration(activity));
            wifiListRecyclerView.setAdapter(adapter);
            adapter.setOnItemClickListener(this);

            // One result uses a fixed string; otherwise the count fills the format string, so 4
            // results give the plural message with 4.
            if(apList.size() == 1) apNumberHeader.setText(R.string.wifi_one_found);
            else {
                String str = getString(R.string.wifi_more_found);
                String teclasStr = String.format(str, apList.size());
                apNumberHeader.setText(teclasStr);
            }

            wifiListRecyclerView.setVisibility(View.VISIBLE);
            resultGraphic.setVisibility(View.GONE);
            apNumberHeader.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
        }

        Tecla.getInstance().hideWait();
    }

    // Item in the RecyclerView clicked by the user
    @Override
    public void onItemClick(WiFiResponse item) {
        // Text and visibility choice from an earlier selection are dropped so they are not
        // restored into the new network's dialog.
        selectedWiFi = item;
        passwordText = null;
        isCheckedPass = -1;
        switch( item.getType() ){
            case OPEN:
                passwordText = "";
                startRequestForWiFiLogin();
                break;
            default:
                showWiFiPassword();
                break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change an open dialog is dismissed and shown again, rebuilt from
        // the password, visibility choice and connection flag stored here.
        if(teclaEWiFiPasswordFragment!=null) {
            teclaEWiFiPasswordFragment.dismiss();
            showWiFiPassword();
        }

        if(teclaEWiFiConfigurationFragment!=null){
            teclaEWiFiConfigurationFragment.dismiss();
            showWiFiConfiguration(isWiFiConfigured);
        }
    }

    //Show a password edit dialog fragment
    private void showWiFiPassword(){
        teclaEWiFiPasswordFragment = new TeclaEWiFiPasswordFragment();
        teclaEWiFiPasswordFragment.setListener(this);
        // Restores text typed before a rebuild; a fresh selection has null here, so the field
        // starts empty.
        if(passwordText != null) teclaEWiFiPasswordFragment.setPasswordText(passwordText);
        if(isCheckedPass != -1) teclaEWiFiPasswordFragment.setIsCheckedPass(isCheckedPass);
        Bundle args = new Bundle();
        args.putString("SSID", selectedWiFi.getSSID());
        teclaEWiFiPasswordFragment.setArguments(args);
        teclaEWiFiPasswordFragment.show(activity.getSupportFragmentManager(), TeclaEWiFiPasswordFragment.TAG);
    }

    //Show a configuration fragment
    private void showWiFiConfiguration(boolean validPassword){
        teclaEWiFiConfigurationFragment = new TeclaEWiFiConfigurationFragment();
        final TeclaEWiFiConfigurationFragment.ConfigurationListener listener = new TeclaEWiFiConfigurationFragment.ConfigurationListener() {
            @Override
            public void onFinish(boolean shouldReturn) {
                dismissConfigurationFragment(shouldReturn);
            }

            @Override
            public void onCancel() {
                Tecla.showMessage(R.string.cancelled);
                dismissConfigurationFragment(false);
            }
        };
        // The connection flag must be set before show so the dialog is built in the right state.
        teclaEWiFiConfigurationFragment.setConnected(validPassword);
        teclaEWiFiConfigurationFragment.setListener(listener);
        Bundle args = new Bundle();
        args.putString("SSID", selectedWiFi.getSSID());
        teclaEWiFiConfigurationFragment.setArguments(args);
        teclaEWiFiConfigurationFragment.show(activity.getSupportFragmentManager(), TeclaEWiFiConfigurationFragment.TAG);
        // Hides the wait indicator started when the login was sent.
        Tecla.getInstance().hideWait();
    }

    @Override
    public void onCheckPassword(boolean checkPass) {
        // True maps to 0 and false to 1, keeping -1 free to mean no choice; the password dialog
        // maps back with a test for 0.
        isCheckedPass = (checkPass) ? 0 : 1;
    }

    @Override
    public void onPasswordTyped(String password) {
        this.passwordText = password;
    }

    /**
     * Order matters: the login is sent while passwordText still holds the typed text, and only
     * then does dismissPasswordFragment clear it.
     */
    @Override
    public void onFinish() {
        Tecla.getInstance().showWait(R.string.please_wait);
        startRequestForWiFiLogin();
        dismissPasswordFragment();
    }

    @Override
    public void onCancel() {
        Tecla.showMessage(R.string.cancelled);
        dismissPasswordFragment();
    }

    //Close configuration fragment
    private void dismissConfigurationFragment(boolean shouldReturn){
        // Called only from the configuration listener, so the field is set at that point.
        teclaEWiFiConfigurationFragment.dismiss();
        teclaEWiFiConfigurationFragment = null;
        if( shouldReturn ) onBackPress();
    }

    //Close password fragment
    private void dismissPasswordFragment(){
        if(teclaEWiFiPasswordFragment!=null) teclaEWiFiPasswordFragment.dismiss();
        teclaEWiFiPasswordFragment = null;
        passwordText = null;
        isCheckedPass = -1;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // dismissPasswordFragment also clears the stored text and visibility choice.
        if(teclaEWiFiPasswordFragment!=null) dismissPasswordFragment();

        if (teclaEWiFiConfigurationFragment != null) {
            teclaEWiFiConfigurationFragment.dismiss();
            teclaEWiFiConfigurationFragment = null;
        }
    }

    @Override
    public void onLinked(BluetoothDevice device) {
    }

    @Override
    public void onUnlinked(BluetoothDevice device) {
        // Losing the hardware link closes the whole settings screen.
        activity.closeSettingsFragment();
    }

    @Override
    public void onLinkError(TeclaEHardwareManager.AppError error){
    }
}
