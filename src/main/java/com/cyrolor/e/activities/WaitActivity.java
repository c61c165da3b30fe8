/*
 * Gathers what one requested feature needs before it can run, then finishes with an OK or CANCELED
 * result for its caller. The needs include runtime permissions, Bluetooth, location services,
 * network, a battery-optimization exemption, accessibility and an Alexa login. When started with
 * only a wait message instead, it shows a spinner that auto-hides after a delay. onCreate reads
 * the requested action and its extras, then either finishes at once or shows a rationale dialog
 * whose OK button calls requestRequirements. Answers return through onRequestPermissionsResult,
 * onActivityResult, or onResume, which reads the static action code stored just before a settings
 * screen was opened. Every flow ends in a doFinish overload, which puts either a reason or the
 * forwarded extras on the result intent.
 */
package com.cyrolor.e.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.services.TeclaEHardwareManager;
import com.willblaschko.android.alexa.callbacks.AuthorizationCallback;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * When this activity is hosted inside a parent activity, both doFinish overloads set the result on
 * the parent rather than on this activity.
 */
public class WaitActivity extends AppCompatActivity {

    private static final String TAG = WaitActivity.class.getSimpleName();
    /**
     * The codes serve two roles. PERMISSIONS, ENABLE_BT and ENABLE_LOCATION are passed to
     * requestPermissions or startActivityForResult and return through callbacks. Most of the
     * others are stored in action so that onResume knows which settings screen the user is coming
     * back from. INVALID means no such return is expected.
     */
    public static class RequestCode{
        private static final int REQ_CODE_INVALID = -1;
        private static final int REQ_CODE_PERMISSIONS = 1;
        private static final int REQ_CODE_ENABLE_BT = 2;
        private static final int REQ_CODE_ENABLE_LOCATION = 3;
        private static final int REQ_CODE_IGNORE_BATTERY_OPTIMIZATIONS = 4;
        private static final int REQ_CODE_ACCESSIBILITY = 5;
        private static final int REQ_CODE_ALEXA_ENABLE_INTERNET = 6;
        private static final int REQ_CODE_HARMONY_ENABLE_INTERNET = 7;
        private static final int REQ_CODE_HARMONY_INITIAL_ENABLE_INTERNET = 8;
        private static final int REQ_CODE_ALEXA_LOGIN = 9;
        private static final int REQ_CODE_HARMONY = 10;
        private static final int REQ_CODE_IFTTT_ENABLE_INTERNET = 11;
        private static final int REQ_CODE_SWITCH_CONFIG_ENABLE_INTERNET = 12;
        private static final int REQ_CODE_MANDATORY_UPGRADE = 13;
    }

    /**
     * Static, so every instance of this activity shares it. onCreate resets it to INVALID so a new
     * flow does not react to a code left over from an earlier one. It is set just before a screen
     * without a result callback is opened, and onResume reads it.
     */
    private static int action;
    private ProgressDialog progressDialog;

    /**
     * The requested action string from the EXTRA_ACTION extra. onResume (for IFTTT),
     * onRequestPermissionsResult and reviewPermissions branch on it. It stays null when the
     * activity is started only to show a wait message.
     */
    private String pendingAction;
    /**
     * The extras below are copied in onCreate so they can be returned in the result once the
     * requirements are met. contactExtraInfo goes back as EXTRA_PHONE_NUMBER for a call, and
     * contactOperation goes back as EXTRA_OPERATION for getting contacts.
     */
    private String contactExtraInfo;
    private String contactOperation;
    private String alexaCommand;
    private String iftttPreference;
    /**
     * Stays false when the extra is absent, because the read is skipped. The true default given to
     * getBooleanExtra applies only when the key exists.
     */
    private boolean iftttShowDialog;

    /**
     * Runs on first start and again whenever the user returns from a settings screen opened with
     * startActivity, which gives no result callback. It re-checks the condition that the stored
     * action code names and finishes accordingly. With action INVALID, or any code that has no
     * branch here, it does nothing.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(action == RequestCode.REQ_CODE_IGNORE_BATTERY_OPTIMIZATIONS){
            if(Tecla.isIgnoringBatteryOptimizations()){
                // The battery step chains into the accessibility step. showAccessibilitySettings
                // switches action to ACCESSIBILITY, so the next resume takes the branch below
                // instead of this one.
                if(!Tecla.isAccessibilityRunning()){
                    showAccessibilitySettings();
                }
                else {
                    doFinish(Activity.RESULT_OK, null);
                }
            }
            else {
                doFinish(Activity.RESULT_CANCELED, null);
            }
        }
        else if(action == RequestCode.REQ_CODE_ACCESSIBILITY){
            if(Tecla.isAccessibilityEnabled()){
                doFinish(Activity.RESULT_OK, null);
            }
            else {
                doFinish(Activity.RESULT_CANCELED, null);
            }
        }
        else if(action == RequestCode.REQ_CODE_ALEXA_ENABLE_INTERNET){
            // Once the device is online, the Alexa login starts. showAlexaConnect switches action
            // to ALEXA_LOGIN, which has no branch here, so returning from the login does not
            // finish the activity. Its callback does.
            if(Tecla.isConnectedToNetwork()){
                showAlexaConnect();
            }
            else {
                doFinish(Activity.RESULT_CANCELED, null);
            }
        }
        else if(action == RequestCode.REQ_CODE_HARMONY_ENABLE_INTERNET){
            if(Tecla.isConnectedToNetwork()){
                doFinish(Activity.RESULT_OK, null);
            }
            else {
                doFinish(Activity.RESULT_CANCELED, null);
            }
        }
        else if(action == RequestCode.REQ_CODE_HARMONY_INITIAL_ENABLE_INTERNET){
            if(Tecla.isConnectedToNetwork()){
                doFinish(Activity.RESULT_OK, null);
            }
            else {
                doFinish(Activity.RESULT_CANCELED, null);
            }
        }
        else if(action == RequestCode.REQ_CODE_IFTTT_ENABLE_INTERNET){
            if(Tecla.isConnectedToNetwork()){
                // ACTION_IFTTT forwards the preference and the dialog flag in the result. The
                // initial IFTTT action and any other value finish OK with no extras.
                switch(pendingAction) {
                    case "com.cyrolor.com.main.ACTION_IFTTT_INITIAL":
                    default:
                        doFinish(Activity.RESULT_OK, null);
                        break;
                    case "com.cyrolor.com.main.ACTION_IFTTT":
                        doFinish(Activity.RESULT_OK, "com.cyrolor.com.main.ACTION_IFTTT", Arrays.asList("com.cyrolor.com.EXTRA_IFTTT_PREFERECE", "com.cyrolor.com.EXTRA_IFTTT_SHOW_DIALOG"), iftttPreference, iftttShowDialog);
                        break;
                }
            }
            else {
                doFinish(Activity.RESULT_CANCELED, null);
            }
        }
        else if(action == RequestCode.REQ_CODE_SWITCH_CONFIG_ENABLE_INTERNET){
            if(Tecla.isConnectedToNetwork()){
                doFinish(Activity.RESULT_OK, null);
            }
            else {
                doFinish(Activity.RESULT_CANCELED, null);
            }
        }
        else if(action == RequestCode.REQ_CODE_MANDATORY_UPGRADE){
            // The upgrade screen is opened without a result, so coming back from it always ends
            // this flow as CANCELED.
            doFinish(Activity.RESULT_CANCELED, null);
        }

    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers this instance with the application singleton. hide and resetAutoHide are
        // public, so whoever holds this reference can dismiss the wait screen or extend its timer.
        Tecla.getInstance().setWaitActivity(this);
        // Clears any code left in the shared static field by an earlier instance before this flow
        // begins.
        action = RequestCode.REQ_CODE_INVALID;
        setContentView(R.layout.activity_wait);

        final Intent intent = getIntent();
        String message;

        // There are two modes. An action extra starts a requirements flow, and otherwise a
        // wait-message extra shows the spinner. With neither extra, only the layout is shown and
        // no timer is armed.
        if(intent.hasExtra("com.cyrolor.com.EXTRA_ACTION")){
            pendingAction = intent.getStringExtra("com.cyrolor.com.EXTRA_ACTION");
            if(intent.hasExtra("com.cyrolor.com.EXTRA_INFO")){
                contactExtraInfo = intent.getStringExtra("com.cyrolor.com.EXTRA_INFO");
            }
            if(intent.hasExtra("com.cyrolor.com.EXTRA_OPERATION")){
                contactOperation = intent.getStringExtra("com.cyrolor.com.EXTRA_OPERATION");
            }
            if(intent.hasExtra("com.cyrolor.com.EXTRA_ALEXA_TEXT")){
                alexaCommand = intent.getStringExtra("com.cyrolor.com.EXTRA_ALEXA_TEXT");
            }

            if(intent.hasExtra("com.cyrolor.com.EXTRA_IFTTT_PREFERECE")){
                iftttPreference = intent.getStringExtra("com.cyrolor.com.EXTRA_IFTTT_PREFERECE");
            }
            if(intent.hasExtra("com.cyrolor.com.EXTRA_IFTTT_SHOW_DIALOG")){
                iftttShowDialog = intent.getBooleanExtra("com.cyrolor.com.EXTRA_IFTTT_SHOW_DIALOG", true);
            }

            // Scanning is the only action that can skip the rationale dialog. With location
            // permission granted and Bluetooth on, it returns OK at once. With Bluetooth off, it
            // asks the system to turn it on and the answer arrives in onActivityResult. Every
            // other action, including unknown ones through default, goes through the dialog.
            switch(pendingAction){
                case "com.cyrolor.com.main.ACTION_TECLA_SCAN":
                    if(!Tecla.isLocationPermissionGranted()){
                        showRequirementsRationale(pendingAction);
                    }
                    else if(!TeclaEHardwareManager.isBluetoothEnabled()){
                        enableBluetooth();
                    }
                    else {
                        doFinish(Activity.RESULT_OK, null);
                    }
                    break;
                case "com.cyrolor.com.main.ACTION_ALEXA_COMMAND":
                case "com.cyrolor.com.main.ACTION_ALEXA_RECORD":
                    showRequirementsRationale(pendingAction);
                    break;
                case "com.cyrolor.com.main.ACTION_RECENT_APPS":
                case "com.cyrolor.com.main.ACTION_NOTIFICATIONS":
                case "com.cyrolor.com.main.ACTION_FIRMWARE_UPGRADE":
                case "com.cyrolor.com.main.ACTION_GET_CONTACTS":
                case "com.cyrolor.com.main.ACTION_CALL_CONTACT":
                case "com.cyrolor.com.main.ACTION_HARMONY_INITIAL":
                case "com.cyrolor.com.main.ACTION_HARMONY":
                case "com.cyrolor.com.main.ACTION_IFTTT":
                case "com.cyrolor.com.main.ACTION_IFTTT_INITIAL":
                case "com.cyrolor.com.main.ACTION_SWITCH_CONFIG":
                case "com.cyrolor.com.main.ACTION_MANDATORY_UPGRADE":
                default:
                    showRequirementsRationale(pendingAction);
                    break;
            }
        }else if(intent.hasExtra("com.cyrolor.com.EXTRA_WAIT_MESSAGE")){
            message = intent.getStringExtra("com.cyrolor.com.EXTRA_WAIT_MESSAGE");
            // Indeterminate and not cancelable, so the user cannot dismiss it, and onBackPressed
            // is also disabled. The timer armed next is what ends the screen if nothing else calls
            // hide.
            progressDialog = ProgressDialog.show(this, null, message, true, false);
            resetAutoHide(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Don't allow back to dismiss.
    }

    /**
     * Opens the system prompt to turn on Bluetooth. The answer comes back in onActivityResult
     * under ENABLE_BT.
     */
    private void enableBluetooth(){
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, RequestCode.REQ_CODE_ENABLE_BT);
    }
    /**
     * Schedule a hide().
     **/
    private Handler mHandler = new Handler();
    /**
     * True only when the auto-hide runnable fired. This lets hide tell a timeout from an explicit
     * call and show the timeout message only in that case. Each resetAutoHide clears it.
     */
    private boolean timedOut = false;
    private Runnable mAutoHideRunnable = new Runnable() {
        @Override
        public void run() {
            timedOut = true;
            hide();
        }
    };

    /**
     * Cancels any scheduled run before finishing, so the runnable cannot fire again after this
     * explicit hide.
     */
    public void hide() {
        if(timedOut){
            Tecla.showMessage(R.string.unhandled_overlay_timeout);
        }
        resetAutoHide(false);
        finish();
    }

    /**
     * Restarts the countdown, so each call pushes the hide back by the full MS_WAIT_UI_AUTO_HIDE
     * delay measured from now.
     */
    public void resetAutoHide(){
        resetAutoHide(true);
    }

    /**
     * Removing the pending runnable first keeps at most one hide queued. With enable false, the
     * method only cancels. The handler is recreated if it is null before a new run is posted.
     */
    private void resetAutoHide(boolean enable) {
        timedOut = false;
        if(mHandler != null) {
            mHandler.removeCallbacks(mAutoHideRunnable);
        }
        if(enable) {
            if(mHandler == null) {
                mHandler = new Handler();
            }
            mHandler.postDelayed(mAutoHideRunnable, Tecla.MsWait.MS_WAIT_UI_AUTO_HIDE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If the wait dialog is still up at destruction, it is cancelled so its window does not
        // outlive the activity. hide then stops the timer.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
            hide();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Log.d(TAG, "onRequestPermissionsResult for " + pendingAction);
        switch (pendingAction){

            case "com.cyrolor.com.main.ACTION_TECLA_SCAN":
                reviewPermissions(permissions, grantResults, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
                break;
            case "com.cyrolor.com.main.ACTION_FIRMWARE_UPGRADE":
                // Firmware upgrade reviews storage together with both location permissions. Any of
                // them that were not part of this request are simply absent from the arrays and
                // are skipped by reviewPermissions.
                reviewPermissions(permissions, grantResults, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                break;
            case "com.cyrolor.com.main.ACTION_GET_CONTACTS":
                reviewPermissions(permissions, grantResults, new String[]{Manifest.permission.READ_CONTACTS});
                break;
            case "com.cyrolor.com.main.ACTION_CALL_CONTACT":
                reviewPermissions(permissions, grantResults, new String[]{Manifest.permission.CALL_PHONE});
                break;
            case "com.cyrolor.com.main.ACTION_ALEXA_COMMAND":
            case "com.cyrolor.com.main.ACTION_ALEXA_RECORD":
                reviewPermissions(permissions, grantResults, new String[]{Manifest.permission.RECORD_AUDIO});
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode){
            case RequestCode.REQ_CODE_ENABLE_BT:
                if(resultCode == Activity.RESULT_OK){
                    doFinish(Activity.RESULT_OK, null);
                }
                else {
                    doFinish(Activity.RESULT_CANCELED, getString(R.string.permission_denied));
                }
                break;
            case RequestCode.REQ_CODE_ENABLE_LOCATION:
                if(Tecla.isLocationEnabled()){
                    doFinish(Activity.RESULT_OK, null);
                }
                else {
                    doFinish(Activity.RESULT_CANCELED, getString(R.string.permission_denied));
                }
                break;
        }
    }


    /**
     * The result arrays can hold permissions outside reviewing; those are ignored. granted turns
     * false if any reviewed permission was denied. An empty permissions array leaves granted true.
     * When the manual-settings dialog is shown, its buttons finish the activity instead.
     */
    private void reviewPermissions(@NonNull String[] permissions, @NonNull int[] grantResults, String[] reviewing) {
        // For example, with permissions [COARSE, FINE], results [GRANTED, DENIED] and both under
        // review, granted becomes false. If FINE's rationale flag is false, the manual dialog
        // opens and nothing else happens here. If the flag is true, the activity finishes CANCELED
        // with the permission-denied reason.
        boolean granted = true;
        boolean manual = false;
        for (int i = 0; i < permissions.length; i++) {
            for (String review : reviewing) {
                if (permissions[i].equals(review)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // A denial while shouldShowRequestPermissionRationale is false means
                            // the system will not prompt again, so the user is pointed to app
                            // settings instead, with one dialog even when coarse and fine location
                            // are both denied.
                            if (!manual && !ActivityCompat.shouldShowRequestPermissionRationale(this, review)) {
                                manual = true;
                                showManualPermissionsDialog(review);
                            }
                        }
                    }
                }
            }
        }

        // On success, each action moves to its next step. Scanning asks for Bluetooth, and
        // firmware upgrade asks for location services if they are off. The contact and
        // Alexa-command actions return their stored extra, and recording returns a plain OK. Other
        // actions set nothing here.
        if (granted) {
            switch (pendingAction){
                case "com.cyrolor.com.main.ACTION_TECLA_SCAN":
                    enableBluetooth();
                    break;
                case "com.cyrolor.com.main.ACTION_GET_CONTACTS":
                    // The result intent's action names the requested action and carries the extra
                    // copied in onCreate. doFinish pairs tag i with value i.
                    doFinish(Activity.RESULT_OK, "com.cyrolor.com.main.ACTION_GET_CONTACTS", Arrays.asList("com.cyrolor.com.EXTRA_OPERATION"), contactOperation);
                    break;
                case "com.cyrolor.com.main.ACTION_CALL_CONTACT":
                    doFinish(Activity.RESULT_OK, "com.cyrolor.com.main.ACTION_CALL_CONTACT", Arrays.asList("com.cyrolor.com.EXTRA_PHONE_NUMBER"), contactExtraInfo);
                    break;
                case "com.cyrolor.com.main.ACTION_ALEXA_COMMAND":
                    doFinish(Activity.RESULT_OK, "com.cyrolor.com.main.ACTION_ALEXA_COMMAND", Arrays.asList("com.cyrolor.com.EXTRA_ALEXA_TEXT"), alexaCommand);
                    break;
                case "com.cyrolor.com.main.ACTION_ALEXA_RECORD":
                    doFinish(Activity.RESULT_OK, null);
                    break;
                case "com.cyrolor.com.main.ACTION_FIRMWARE_UPGRADE":
                    if(!Tecla.isLocationEnabled()){
                        requestEnableLocation();
                    }
                    else {
                        doFinish(Activity.RESULT_OK, null);
                    }
                    break;
            }
        } else if (!manual) {
            doFinish(Activity.RESULT_CANCELED, getString(R.string.permission_denied));
        }
    }


    /**
     * Builds a bulleted list of only the unmet requirements. It first maps the action to an
     * internal number, then runs that number's checks. For example, ALEXA_RECORD maps to 0 and
     * checks internet, the Amazon link and audio recording, adding a bullet for each one missing.
     * An unknown action keeps -1, so only the intro text shows. The dialog is not cancelable, so
     * the user must press OK or Cancel.
     */
    private void showRequirementsRationale(final String pendingAction) {
        // -1 selects no case below, so no checks run and no bullets are added.
        int requirementCode = -1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.requirements);
        builder.setCancelable(false);
        SpannableStringBuilder text = new SpannableStringBuilder();
        // The intro paragraph is followed by a blank line before the bullets.
        text.append(Tecla.resources.getString(R.string.requirements_message)).append("\n\n");
        switch (pendingAction){
            case "com.cyrolor.com.main.ACTION_RECENT_APPS":
                requirementCode = 3;

                break;
            case "com.cyrolor.com.main.ACTION_NOTIFICATIONS":
                requirementCode = 4;

                break;
            case "com.cyrolor.com.main.ACTION_FIRMWARE_UPGRADE":
                requirementCode = 5;

                break;
            case "com.cyrolor.com.main.ACTION_GET_CONTACTS":
                requirementCode = 6;

                break;
            case "com.cyrolor.com.main.ACTION_CALL_CONTACT":
                requirementCode = 7;

                break;
            case "com.cyrolor.com.main.ACTION_HARMONY_INITIAL":
                requirementCode = 8;

                break;
            case "com.cyrolor.com.main.ACTION_HARMONY":
                requirementCode = 9;

                break;
            case "com.cyrolor.com.main.ACTION_IFTTT_INITIAL":
                requirementCode = 10;

                break;
            case "com.cyrolor.com.main.ACTION_IFTTT":
                requirementCode = 11;

                break;
            case "com.cyrolor.com.main.ACTION_SWITCH_CONFIG":
                requirementCode = 12;

                break;
            case "com.cyrolor.com.main.ACTION_MANDATORY_UPGRADE":
                requirementCode = 13;

                break;
            case "com.cyrolor.com.main.ACTION_TECLA_SCAN":
                requirementCode = 2;

                break;
            case "com.cyrolor.com.main.ACTION_ALEXA_COMMAND":
                requirementCode = 1;

                break;
            case "com.cyrolor.com.main.ACTION_ALEXA_RECORD":
                requirementCode = 0;

                break;
        }
        switch (requirementCode){
            case 0:
            case 1:
                if(!Tecla.isConnectedToNetwork()){
                    text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_internet_connection)));
                }
                if(!Tecla.persistence.isAlexaLinked()){
                    text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_amazon)));
                }
                if(!Tecla.isPermissionGranted(Manifest.permission.RECORD_AUDIO)){
                    text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_record_audio)));
                }
                break;
            case 2:
                if(!Tecla.isLocationPermissionGranted()){
                    text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_location)));
                }
                break;
            case 3:
            case 4:
                if(!Tecla.isIgnoringBatteryOptimizations()){
                    text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_disable_battery_optimization)));
                }
                // An accessibility service that is enabled but not running gets the reset bullet
                // rather than the enable bullet.
                if(!Tecla.isAccessibilityEnabled()){
                    text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_accessibility)));

                }
                else if(!Tecla.isAccessibilityRunning()){
                    text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_accessibility_reset)));
                }
                break;
            case 5:
                if(!Tecla.isLocationPermissionGranted()){
                    text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_location)));
                }

                if(!Tecla.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                    text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_write_external_storage)));
                }
                if(!Tecla.isLocationEnabled()){
                    text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_enable_location)));
                }
                break;
            case 6:
                if(!Tecla.isPermissionGranted(Manifest.permission.READ_CONTACTS)){
                    text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_get_contacts)));
                }
                break;
            case 7:
                if(!Tecla.isPermissionGranted(Manifest.permission.CALL_PHONE)){
                    text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_call_contact)));
                }
                break;
            case 8:
            case 9:
                if(!Tecla.isConnectedToNetwork()){
                    text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_internet_connection)));
                }
                if(!Tecla.persistence.isHarmonyLinked()){
                    text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_harmony)));
                }
                break;
            case 10:
            case 11:
            case 12:
                if(!Tecla.isConnectedToNetwork()){
                    text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_internet_connection)));
                }
                break;
            case 13:
                // Mandatory upgrade always adds its bullet, because there is no condition to
                // check.
                text.append(Tecla.text2Bullet(Tecla.resources.getString(R.string.requirement_mandatory_upgrade)));
                break;
        }

        builder.setMessage(text);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel ends the flow as CANCELED, with the localized cancelled text as the
                // reason.
                doFinish(Activity.RESULT_CANCELED, getResources().getString(R.string.cancelled));
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // OK starts acquiring the requirements for the same action that chose the dialog's
                // bullets.
                requestRequirements(pendingAction);
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Acquires the requirements for the action. Network-bound actions finish OK at once when
     * online. Otherwise they store a code in action and open wireless settings, so onResume
     * re-checks on return. The permission-based actions go to the system prompt, or to
     * openPermissionDialog for contacts and calls.
     */
    private void requestRequirements(String pendingAction) {
        switch (pendingAction){
            case "com.cyrolor.com.main.ACTION_HARMONY_INITIAL":
                if(!Tecla.isConnectedToNetwork()){
                    action = RequestCode.REQ_CODE_HARMONY_INITIAL_ENABLE_INTERNET;
                    showConnectToInternet();
                }
                else {
                    doFinish(Activity.RESULT_OK, null);
                }
                break;
            case "com.cyrolor.com.main.ACTION_HARMONY":
                if(!Tecla.isConnectedToNetwork()){
                    action = RequestCode.REQ_CODE_HARMONY_ENABLE_INTERNET;
                    showConnectToInternet();
                }
                else {
                    doFinish(Activity.RESULT_OK, null);
                }
                break;
            case "com.cyrolor.com.main.ACTION_IFTTT_INITIAL":
                if(!Tecla.isConnectedToNetwork()){
                    action = RequestCode.REQ_CODE_IFTTT_ENABLE_INTERNET;
                    showConnectToInternet();
                }
                else {
                    doFinish(Activity.RESULT_OK, null);
                }
                break;
            case "com.cyrolor.com.main.ACTION_IFTTT":
                if(!Tecla.isConnectedToNetwork()){
                    action = RequestCode.REQ_CODE_IFTTT_ENABLE_INTERNET;
                    showConnectToInternet();
                }
                else {
                    doFinish(Activity.RESULT_OK, "com.cyrolor.com.main.ACTION_IFTTT", Arrays.asList("com.cyrolor.com.EXTRA_IFTTT_PREFERECE", "com.cyrolor.com.EXTRA_IFTTT_SHOW_DIALOG"), iftttPreference, iftttShowDialog);
                }
                break;
            case "com.cyrolor.com.main.ACTION_SWITCH_CONFIG":
                if(!Tecla.isConnectedToNetwork()){
                    action = RequestCode.REQ_CODE_SWITCH_CONFIG_ENABLE_INTERNET;
                    showConnectToInternet();
                }
                else {
                    doFinish(Activity.RESULT_OK, null);
                }
                break;
            case "com.cyrolor.com.main.ACTION_MANDATORY_UPGRADE":
                // The code is set before the screen opens, so the return lands in the
                // MANDATORY_UPGRADE branch of onResume.
                action = RequestCode.REQ_CODE_MANDATORY_UPGRADE;
                startUpgradeActivity();
                break;
            case "com.cyrolor.com.main.ACTION_TECLA_SCAN":
                getPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
                break;
            case "com.cyrolor.com.main.ACTION_ALEXA_RECORD":
            case "com.cyrolor.com.main.ACTION_ALEXA_COMMAND":
                if(!Tecla.isConnectedToNetwork()){
                    action = RequestCode.REQ_CODE_ALEXA_ENABLE_INTERNET;
                    showConnectToInternet();
                }
                else {
                    showAlexaConnect();
                }
                break;
            case "com.cyrolor.com.main.ACTION_RECENT_APPS":
            case "com.cyrolor.com.main.ACTION_NOTIFICATIONS":
                // The battery exemption comes first and accessibility second. After the battery
                // screen, onResume continues the chain into accessibility when needed.
                if(!Tecla.isIgnoringBatteryOptimizations()){
                    showIgnoringBatteryOptimizations();
                }
                else {
                    // Accessibility settings open when the service is either disabled, or enabled
                    // but not running.
                    if (!Tecla.isAccessibilityEnabled() || !Tecla.isAccessibilityRunning()) {
                        showAccessibilitySettings();
                    }
                    else {
                        doFinish(Activity.RESULT_OK, null);
                    }
                }
                break;
            case "com.cyrolor.com.main.ACTION_FIRMWARE_UPGRADE":
                // Requests only the missing permissions. For example, with storage granted and
                // location missing, it asks for coarse and fine location only. With both granted
                // and location services on, nothing is requested and the flow ends as OK.
                String[] permissions = null;
                if(!Tecla.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) || !Tecla.isLocationPermissionGranted()){
                    if(!Tecla.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE) && !Tecla.isLocationPermissionGranted()){
                        permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                    }
                    else if(!Tecla.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    }
                    else if(!Tecla.isLocationPermissionGranted()){
                        permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
                    }
                    getPermissions(permissions);
                }
                else {
                    if(!Tecla.isLocationEnabled()){
                        requestEnableLocation();
                    }
                    else {
                        doFinish(Activity.RESULT_OK, null);
                    }
                }
                break;
            case "com.cyrolor.com.main.ACTION_GET_CONTACTS":
                // Contacts and calls go through openPermissionDialog, which checks the rationale
                // flag before prompting.
                String permission = Manifest.permission.READ_CONTACTS;
                openPermissionDialog(permission);
                break;
            case "com.cyrolor.com.main.ACTION_CALL_CONTACT":
                permission = Manifest.permission.CALL_PHONE;
                openPermissionDialog(permission);
                break;
        }
    }

    /**
     * Sets ALEXA_LOGIN so onResume ignores the return from the login screen. On success it asks
     * for RECORD_AUDIO, and that answer is reviewed in onRequestPermissionsResult under the Alexa
     * actions. Cancel and error both finish CANCELED, with the cancelled text or the exception
     * message as the reason.
     */
    private void showAlexaConnect() {
        action = RequestCode.REQ_CODE_ALEXA_LOGIN;
        Tecla.getAlexaManager().logIn(new AuthorizationCallback() {
            @Override
            public void onCancel() {
                doFinish(Activity.RESULT_CANCELED, getResources().getString(R.string.cancelled));
            }
            @Override
            public void onSuccess() {
                getPermissions(new String[]{Manifest.permission.RECORD_AUDIO});
            }

            @Override
            public void onError(Exception error) {
                error.printStackTrace();
                Log.e(TAG, error.toString());
                doFinish(Activity.RESULT_CANCELED, error.getMessage());
            }

        });
    }

    /**
     * Opened without a result callback, so the caller must set action first. onResume uses that
     * code to re-check the connection when the user comes back.
     */
    private void showConnectToInternet() {
        final Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(new Intent(intent));
    }

    /**
     * From M upward, a false rationale flag leads to the system prompt, and a true flag opens the
     * app's settings page, which finishes the flow as CANCELED at once. Below M this method starts
     * nothing and finishes nothing.
     */
    private void openPermissionDialog(String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!shouldShowRequestPermissionRationale(permission)) {
                getPermissions(new String[]{permission});
            } else {
                startPhoneSettingsActivity();
            }
        }
    }

    /**
     * onActivityResult decides the outcome by calling isLocationEnabled, not by the returned
     * resultCode.
     */
    private void requestEnableLocation(){
        final Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivityForResult(locationIntent, RequestCode.REQ_CODE_ENABLE_LOCATION);
    }

    private void showAccessibilitySettings(){
        // The code is set before the screen opens, so the next onResume takes the accessibility
        // branch.
        action = RequestCode.REQ_CODE_ACCESSIBILITY;
        final Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(new Intent(intent));
    }

    private void showIgnoringBatteryOptimizations(){
        // Only from M upward. Below M nothing is started and action keeps its old value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            action = RequestCode.REQ_CODE_IGNORE_BATTERY_OPTIMIZATIONS;

            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // An app that is already exempt gets the general optimization list. Otherwise the
            // direct request screen opens for this package, which the package URI identifies.
            if(Tecla.isIgnoringBatteryOptimizations()){
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            }
            else {
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + Tecla.getInstance().getPackageName()));
            }
            startActivity(intent);

        }
    }

    /**
     * Opened as a new task without a result. onResume handles the return through the code stored
     * by the caller.
     */
    private void startUpgradeActivity() {
        Intent intent = new Intent(WaitActivity.this, UpgradeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * One request code is used for every permission request. onRequestPermissionsResult tells the
     * requests apart by pendingAction. Below M the flow finishes CANCELED with a null reason.
     */
    private void getPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, RequestCode.REQ_CODE_PERMISSIONS);
        } else {
            Log.e(TAG, "Permissions not available!");
            doFinish(Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * The reason extra is always put, even when it is null. When a parent activity exists, the
     * result goes on the parent instead of this activity, and finish follows in either case.
     */
    private void doFinish(int result, String reason){
        Log.d(TAG, "doFinish " + result + ": " + reason);
        Activity parent = getParent();
        Intent data = new Intent();
        data.putExtra("com.cyrolor.com.EXTRA_REASON", reason);
        if(parent == null){
            setResult(result, data);
        }
        else {
            parent.setResult(result, data);
        }
        finish();
    }

    /**
     * Forwards extras instead of a reason, so EXTRA_REASON is never set on this path. Tags and
     * values are paired by index, so extraInfo needs at least as many entries as extraTag. For
     * IFTTT, the two tags take iftttPreference and iftttShowDialog, the latter boxed to a Boolean.
     */
    private void doFinish(int result, String action, List<String> extraTag, Serializable... extraInfo){
        Log.d(TAG, "doFinish " + result);
        Activity parent = getParent();
        Intent data = new Intent();
        data.setAction(action);
        if(extraTag.size() > 0) {
            for(int i=0; i<extraTag.size(); i++) {
                data.putExtra(extraTag.get(i), extraInfo[i]);
            }
        }

        if(parent == null){
            setResult(result, data);
        }
        else {
            parent.setResult(result, data);
        }
        finish();
    }

    /**
     * Shown when the system will no longer prompt for a permission. The message is the app name, a
     * sentence specific to the permission, then the manual instruction with the app name placed
     * between its two parts. A permission outside the switch, such as WRITE_EXTERNAL_STORAGE, gets
     * no specific sentence.
     */
    private void showManualPermissionsDialog(String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.requirements);
        builder.setCancelable(false);

        String message = getString(R.string.app_name) + " ";
        switch (permission) {
            case Manifest.permission.ACCESS_COARSE_LOCATION:
            case Manifest.permission.ACCESS_FINE_LOCATION:
                message += getString(R.string.requirement_location_rationale) + " ";

                break;
            case Manifest.permission.READ_CONTACTS:
                message += getString(R.string.requirement_get_contacts_rationale) + " ";
                break;
            case Manifest.permission.CALL_PHONE:
                message += getString(R.string.requirement_call_contact_rationale) + " ";
                break;
            case Manifest.permission.RECORD_AUDIO:
                message += getString(R.string.requirement_record_audio_rationale) + " ";
                break;
        }
        message += getString(R.string.requirement_enable_manually_1) + " ";
        message += getString(R.string.app_name) + " ";
        message += getString(R.string.requirement_enable_manually_2);

        builder.setMessage(message);
        // OK opens this app's settings page, and that also finishes the flow as CANCELED. Cancel
        // finishes with the cancelled text as the reason.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                startPhoneSettingsActivity();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                doFinish(Activity.RESULT_CANCELED, getString(R.string.cancelled));
            }
        });
        builder.create().show();
    }

    /**
     * Opens this app's details page in a new task and finishes CANCELED straight away with no
     * reason. The flow does not wait for the user to come back from settings.
     */
    private void startPhoneSettingsActivity() {
        Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        Uri uri = Uri.fromParts("package", getPackageName(), null);
        i.setData(uri);

        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        doFinish(Activity.RESULT_CANCELED, null);
    }
}
