/*
 * Runs after sign-in while the persisted import state is pending. onCreate marks the import
 * STARTED, reads this user's device list once, leaves out the current device, and either finishes
 * at once or shows DevicesDialogFragment with the devices in timestamp order. The dialog answers
 * through LoginActions: importData chains two FirebaseHelper reads (preferences, then their
 * command data) through a single listener and saves each result, while cancel skips the import. An
 * empty list, a read error, a skip and a finished import all end in finishImport. finishImport
 * marks the state IMPORTED, registers this device and replaces this screen with MainActivity.
 */
package com.cyrolor.e.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.fragments.DevicesDialogFragment;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.helpers.databaseHelper.Converters;
import com.cyrolor.e.models.ImportStateEnum;
import com.cyrolor.e.models.firebaseModels.DeviceModel;
import com.cyrolor.e.models.firebaseModels.PreferenceModel;
import com.cyrolor.e.models.firebaseModels.RemoteData;
import com.cyrolor.e.utils.DeviceUtil;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * After a sign-in on a new phone: lists the user's other devices and copies the chosen device's
 * buttons (preferences and their command data) to this device, or skips. Either way this device
 * is then registered and MainActivity opens.
 */
public class ImportDataActivity extends TeclaActivity implements DevicesDialogFragment.LoginActions {
    private static final String TAG = ImportDataActivity.class.getSimpleName();

    /**
     * Uid of the signed-in user, the key under which the device list and each device's preferences
     * are read. onCreate takes it from the current Firebase user, so a user must already be signed
     * in.
     */
    private String idUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_data);
        idUser = Tecla.firebase.getUser().getUid();
        // The retained dialog comes back by itself after a recreation, still holding the old
        // activity.
        if (savedInstanceState != null) {
            DevicesDialogFragment dialog = (DevicesDialogFragment) getSupportFragmentManager().findFragmentByTag(DevicesDialogFragment.TAG);
            if (dialog != null) {
                dialog.setLoginActions(this);
            }
            // After a recreation the device list is not read again, and the stored import state is
            // left unchanged.
            return;
        }
        // While the state is STARTED, MainActivity sends the user back here, so an import
        // interrupted before finishImport is offered again.
        Tecla.persistence.setImportedData(ImportStateEnum.STARTED);
        // A single read: later changes to this user's devices do not call the listener again.
        FirebaseDatabase.getInstance().getReference(Tecla.FirebaseConstants.DEVICES_TABLE).child(idUser)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ArrayList<DeviceModel> devices = new ArrayList<>();
                        for (DataSnapshot deviceSnapshot : dataSnapshot.getChildren()) {
                            DeviceModel device = deviceSnapshot.getValue(DeviceModel.class);
                            // The device id is the child key, not part of the stored value, so it
                            // is copied into the model; importData later reads that device's data
                            // by this id.
                            device.setIdDevice(deviceSnapshot.getKey());
                            // This device's own entry is left out, so a user whose only registered
                            // device is this phone goes straight to finishImport.
                            if (!deviceSnapshot.getKey().equals(DeviceUtil.getDeviceID())) {
                                devices.add(device);
                            }
                        }
                        if (devices.isEmpty()) {
                            finishImport();
                            return;
                        }
                        // Timestamps are stored negated, so the device used last comes first.
                        Collections.sort(devices, new Comparator<DeviceModel>() {
                            @Override
                            public int compare(DeviceModel d1, DeviceModel d2) {
                                // For example, stored values -200 and -100 sort as -200 first, so
                                // the device last used at time 200 comes before the one used at
                                // time 100.
                                return Long.compare(d1.getTimestamp(), d2.getTimestamp());
                            }
                        });
                        DevicesDialogFragment dialog = DevicesDialogFragment.newInstance(devices);
                        // The callback is set on the instance rather than passed in its arguments,
                        // which is why onCreate sets it again on a recreated dialog.
                        dialog.setLoginActions(ImportDataActivity.this);
                        dialog.show(getSupportFragmentManager(), DevicesDialogFragment.TAG);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        showMessage(databaseError.getMessage());
                        // A failed read shows the database message and skips the import instead of
                        // leaving the user on this screen.
                        finishImport();
                    }
                });
    }

    /**
     * Reads the device's preferences, then their command data, and saves each button for this
     * device (Firebase and Room).
     */
    @Override
    public void importData(final DeviceModel deviceModel, boolean cancel) {
        // With cancel set, the device argument is ignored and the import is skipped.
        if (cancel) {
            cancel();
            return;
        }
        // The indicator shown here is hidden by finishImport, whichever way the import ends.
        Tecla.getInstance().showWait(R.string.please_wait);
        final FirebaseHelper firebaseHelper = FirebaseHelper.getInstance();
        // One listener serves both stages: onGetPreferences passes itself on, so the command read
        // reports back to this same object.
        final FirebaseHelper.FirebaseActionsListener listener = new FirebaseHelper.FirebaseActionsListener() {
            @Override
            public void onGetPreferences(ArrayList<PreferenceModel> preferences) {
                ArrayList<RemoteData> remoteDataList = new ArrayList<>();
                for (PreferenceModel preference : preferences) {
                    // Each preference is converted to RemoteData, and readCommandDataList gets
                    // this list together with the source device's id.
                    remoteDataList.add(Converters.preferenceToRemoteData(preference));
                }
                firebaseHelper.readCommandDataList(idUser, deviceModel.getIdDevice(), remoteDataList, this);
            }

            @Override
            public void onGetCommands(ArrayList<RemoteData> remoteDataList) {
                for (RemoteData remoteData : remoteDataList) {
                    firebaseHelper.saveRemoteDataOnImport(remoteData);
                }
                Log.d(TAG, remoteDataList.size() + " buttons imported from " + deviceModel.getIdDevice());
                // The import ends after the save calls for all the returned buttons have been
                // issued.
                finishImport();
            }

            @Override
            public void onError() {
                // A failure at either stage shows one message and still finishes, so this device
                // is registered without imported buttons.
                showMessage(getString(R.string.main_import_failed));
                finishImport();
            }
        };
        // The flag is true only when the source device's stored type equals the Android type
        // constant.
        firebaseHelper.readPreferencesList(idUser, deviceModel.getIdDevice(),
                Tecla.FirebaseConstants.DEVICE_TYPE_ANDROID.equals(deviceModel.getType()), listener);
    }

    @Override
    public void cancel() {
        finishImport();
    }

    private void finishImport() {
        // IMPORTED stops MainActivity from sending the user back to this screen.
        Tecla.persistence.setImportedData(ImportStateEnum.IMPORTED);
        FirebaseHelper.getInstance().addDeviceToFirebase(DeviceUtil.getDeviceID());
        Tecla.getInstance().hideWait();
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen, so back from MainActivity does not return to the import.
        finish();
    }
}
