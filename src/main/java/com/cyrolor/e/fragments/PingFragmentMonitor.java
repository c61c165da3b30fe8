/*
 * Shows a remote shared device's readings, polled from the cloud every two minutes, and lets the
 * user rename it. remoteBehavior puts the device name in the shared header, wires the header
 * action to the rename dialog and starts a Handler loop that runs startLoadInfo and reposts
 * itself. Each successful load persists a timestamp, resets lastUpdateTimestamp, replaces
 * deviceInfo, refills the layout and restarts the age timer. Renaming while offline stores a
 * pending action and shows a network prompt; onResume then reopens the dialog once.
 */
package com.cyrolor.e.fragments;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.asynctasks.LoadDeviceInfo;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.models.DeviceInfo;
import com.cyrolor.e.utils.NetworkConnectionUtil;

import java.util.Calendar;

public class PingFragmentMonitor extends PingFragment {
    /**
     * Pending-action code; -1 means nothing pending.
     */
    private static final int ACTION_UPDATE_NAME = 0x01;

    private LoadDeviceInfo loadDeviceInfo;

    /**
     * Being static, it is shared by all instances; onActivityCreated resets it to -1 each time.
     */
    private static int action;

    /**
     * Raw dialog text, before trimming.
     */
    private String newName;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        action = -1;

        remoteBehavior();
    }

    private void remoteBehavior() {
        // A null monitorDevice shows an empty name; a non-null one must have a shared device.
        String deviceName = monitorDevice != null ? monitorDevice.getSharedDevice().getName() : "";

        activity.showTeclaHeader(deviceName);
        activity.setTeclaHeaderOnActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Tecla.isConnectedToNetwork())
                    editDeviceNameClick();
                else {
                    // Remembered so onResume reopens the rename dialog when this fragment next
                    // resumes.
                    action = ACTION_UPDATE_NAME;
                    NetworkConnectionUtil.showInternetRequirement(activity);
                }
            }
        }, getResources().getString(R.string.edit_device_name_description));

        callHandler = new Handler();
        // Reposting at the end of each run makes a loop with 120,000 ms between loads; the base
        // stopBackgroundProcesses removes it.
        callRunnable = new Runnable() {
            @Override
            public void run() {
                startLoadInfo();
                callHandler.postDelayed(this, (1000 * 60 * 2)); //Every 2 minutes.
            }
        };
        // Uptime 0 is already in the past, so the first load runs as soon as the main looper
        // reaches it.
        callHandler.postAtTime(callRunnable, 0);
    }

    private void editDeviceNameClick() {
        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout dialogLayout = new LinearLayout(activity);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        final View dialogView = inflater.inflate(R.layout.widget_form_field, null);
        LinearLayout.LayoutParams dialogViewlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dialogView.setPadding(Tecla.dpToPx(16), Tecla.dpToPx(16), Tecla.dpToPx(16), Tecla.dpToPx(0));
        dialogView.setLayoutParams(dialogViewlp);
        final TextView label = (TextView) dialogView.findViewById(R.id.label);
        final EditText edit = (EditText) dialogView.findViewById(R.id.edit);
        edit.setLines(1);
        edit.setMaxLines(1);
        dialogView.findViewById(R.id.helper).setVisibility(View.GONE);
        dialogLayout.addView(dialogView);

        String labelText = activity.getResources().getString(R.string.enter_new) + " " +
                activity.getResources().getString(R.string.name).toLowerCase() + ":";
        label.setText(labelText);
        // The current name is only a hint, so the field starts empty.
        edit.setHint(monitorDevice.getSharedDevice().getName());
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        // Empty placeholders; the real handlers go on the buttons after show(), so an invalid name
        // leaves the dialog open instead of letting the default click dismiss it.
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        dialog.show();

        // getButton returns the button only once the dialog is shown.
        final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setEnabled(false);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newName = edit.getText().toString();
                // Reached only while the button is enabled, so the trimmed name has at least 3
                // characters.
                if(!newName.isEmpty()) {
                    updateDeviceName(newName.trim());
                    dialog.dismiss();
                }
            }
        });

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                Tecla.showMessage(R.string.cancelled);
            }
        });

        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: "  ab " trims to "ab", length 2, so the button stays disabled; "abc"
                // enables it.
                if (editable.toString().trim().length() < 3) {
                    positiveButton.setEnabled(false);
                } else {
                    positiveButton.setEnabled(true);
                }
                Tecla.editEmptyField(dialogView, false, getResources().getString(R.string.device_name));
            }
        });

        edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Enter or the IME Done action submits through the positive button when enabled,
                // otherwise flags the field; returning true consumes the event.
                if ((keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    if(positiveButton.isEnabled())
                        positiveButton.performClick();
                    else
                        Tecla.editEmptyField(dialogView, true, getResources().getString(R.string.device_name));
                    return true;
                }
                return false;
            }
        });
    }

    private void updateDeviceName(String newName) {
        // On success the local copy and the header take the name handed back by the listener.
        FirebaseHelper.getInstance().updateTeclaeSharedDeviceName(monitorDevice.getSharedDevice().getKey(),
                newName, new FirebaseHelper.FirebaseSharedDeviceUpdateNameListener() {
                    @Override
                    public void onComplete(String newName) {
                        monitorDevice.getSharedDevice().setName(newName);
                        activity.showTeclaHeader(newName);
                        Tecla.showMessage("Remote tecla-e name updated.");
                    }

                    @Override
                    public void onError() {
                        Tecla.showMessage("There was some problem on update remote tecla-e name.");
                    }
                });
    }

    private void startLoadInfo() {
        // A new load starts only when none is running, so a slow response does not pile up loads
        // when the loop fires again.
        if (loadDeviceInfo == null || loadDeviceInfo.getStatus() != AsyncTask.Status.RUNNING) {

            loadDeviceInfo = new LoadDeviceInfo(activity);
            loadDeviceInfo.setDeviceReadListener(new LoadDeviceInfo.OnDeviceReadListener() {
                @Override
                public void onSuccess(DeviceInfo receivedDeviceInfo) {
                    // A non-zero persisted timestamp switches setupTime from the fixed first state
                    // to elapsed minutes.
                    Tecla.persistence.setDeviceUpdateTimestamp(Calendar.getInstance().getTimeInMillis());

                    lastUpdateTimestamp = Calendar.getInstance().getTimeInMillis();
                    deviceInfo = receivedDeviceInfo;
                    fillLayout();
                    // Restarting ticks at once, so the age label reflects the new timestamp
                    // without waiting up to a minute.
                    startTimer();
                }

                @Override
                public void onError() {
                    // On error the layout is redrawn from the existing deviceInfo; the timestamps
                    // stay put, so the age keeps growing.
                    fillLayout();
                }
            });

            loadDeviceInfo.setAccessToken(getString(R.string.device_cloud_token));
            loadDeviceInfo.execute(monitorDevice.getSharedDevice().getIdDevice());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reopens the dialog once and clears the flag so later resumes do not.
        if(action == ACTION_UPDATE_NAME) {
            editDeviceNameClick();
            action = -1;
        }
    }
}
