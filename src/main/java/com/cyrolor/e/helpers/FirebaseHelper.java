/*
 * Mirrors the app's user, device, button, shared-device, switch and board data to the Firebase
 * Realtime Database and reads it back, and wraps Firebase Auth account changes. Data sits under
 * the top-level nodes "users", "devices", "preferences", "commandData", "sharedDevices", "switch"
 * and "tecla", mostly keyed by user uid and then device id. Callers share one instance from
 * getInstance. The methods that call Tecla.firebase.getUser() take the uid from it each time, so
 * they need a signed-in user. Writes turn models into plain maps. Reads turn snapshots back into
 * models through the private map helpers and report to the callback interfaces once Firebase
 * answers, which is after the calling method has returned. A button is stored as a preference node
 * plus an optional command-data node, and most button writes and deletes also refresh the device's
 * timestamp.
 */
package com.cyrolor.e.helpers;

import android.support.annotation.NonNull;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.databaseHelper.Converters;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.models.firebaseModels.AlexaTextEntity;
import com.cyrolor.e.models.firebaseModels.AppEntity;
import com.cyrolor.e.models.firebaseModels.ContactEntity;
import com.cyrolor.e.models.firebaseModels.DeviceModel;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;
import com.cyrolor.e.models.firebaseModels.IftttEntity;
import com.cyrolor.e.models.firebaseModels.PreferenceModel;
import com.cyrolor.e.models.firebaseModels.RemoteCommandIdentifier;
import com.cyrolor.e.models.firebaseModels.RemoteData;
import com.cyrolor.e.models.firebaseModels.RemoteDataValue;
import com.cyrolor.e.models.firebaseModels.SharedDevice;
import com.cyrolor.e.models.firebaseModels.TeclaSwitchModel;
import com.cyrolor.e.models.firebaseModels.TeclaSwitchType;
import com.cyrolor.e.models.firebaseModels.UserModel;
import com.cyrolor.e.utils.ButtonUtil;
import com.cyrolor.e.utils.DbUtil;
import com.cyrolor.e.utils.DeviceUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseHelper {

    /**
     * Created by the first getInstance call and shared by every caller afterwards; listenedUid is
     * the only other state, and it is static too.
     */
    private static FirebaseHelper instance;
    /**
     * The user whose name and email the change listeners keep in the persistence.
     */
    private static String listenedUid;

    public static FirebaseHelper getInstance() {
        if (instance == null) {
            instance = new FirebaseHelper();
        }
        // The name and email listeners follow the signed-in user: a user who signs in after
        // another gets listeners of their own, and the earlier user's listeners stop writing.
        FirebaseUser user = Tecla.firebase.getUser();
        if (user != null && !user.getUid().equals(listenedUid)) {
            listenedUid = user.getUid();
            initChangesListeners();
        }
        return instance;
    }

    /**
     * Exists only for getInstance's side effect: if a user is signed in, their name and email
     * listeners are started. With no user signed in, nothing is started, and a later getInstance
     * call after sign-in starts them.
     */
    public static void init() {
        FirebaseHelper.getInstance();
    }

    /**
     * Callback for the button reads: onGetPreferences answers readPreferencesList, onGetCommands
     * answers readCommandDataList, and onError is called when either read is cancelled.
     */
    public interface FirebaseActionsListener {
        void onGetPreferences(ArrayList<PreferenceModel> preferences);
        void onGetCommands(ArrayList<RemoteData> remoteDataList);
        void onError();
    }

    /**
     * Callback for account changes. nameChanged answers updateUserName, changeSetting answers
     * reauthenticateUser, passwordChanged answers setUserPassword and emailChanged answers
     * setUserEmail. onError receives a string resource id for the message to show.
     */
    public interface FirebaseUserActionsListener {
        void nameChanged(String newName);
        void emailChanged(String newEmail);
        void passwordChanged();
        void changeSetting(UserAction type);
        void onError(int messageID);
    }

    /**
     * Answers readSwitchStates with the filtered switch list, or onError when the read is
     * cancelled.
     */
    public interface FirebaseSwitchesListener {
        void onSuccess(ArrayList<TeclaSwitchModel> switchModels);
        void onError();
    }

    /**
     * Answers readSharedDevices, once for every change to the queried devices while the query
     * listener stays registered.
     */
    public interface FirebaseSharedDeviceListener {
        void onSuccess(ArrayList<SharedDevice> devices);
        void onError();
    }

    /**
     * Answers updateTeclaeSharedDeviceName with the name that was written, or onError when the
     * write fails.
     */
    public interface FirebaseSharedDeviceUpdateNameListener {
        void onComplete(String name);
        void onError();
    }

    /**
     * General callback. onSuccess gets null or the stored configured flag from saveSwitch, and the
     * email string (possibly null) from getUserByUid. onError gets the DatabaseError message.
     */
    public interface FirebaseOperationCompleted {
        void onSuccess(Object value);

        void onError(Object error);
    }

    /**
     * Three-way answer of checkSavedBoard: paired to a user id, not paired, or an error.
     */
    public interface FirebaseSavedBoardListener {
        void onPairedBoard(String userId);

        void onNotPairedBoard();

        void onError();
    }

    /**
     * Finds the shared devices whose child named by type equals value. For example, type
     * "mailShared" with an email address selects the devices shared with that address. The
     * listener is persistent: it is called once with the current matches and again after every
     * change, and this method never removes it.
     */
    public void readSharedDevices(String value, String type, FirebaseSharedDeviceListener listener) {
        Query queryReference = FirebaseDatabase.getInstance().getReference("sharedDevices").orderByChild(type).equalTo(value);
        queryReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each call rebuilds the list from scratch, so the callback always gets the full
                // current match set rather than only the changes. The node key is copied onto each
                // device so it can later be removed or renamed.
                ArrayList<SharedDevice> devices = new ArrayList<>();
                for (DataSnapshot deviceSnapshot: dataSnapshot.getChildren()) {
                    HashMap objectMap = (HashMap) deviceSnapshot.getValue();
                    SharedDevice device = getSharedDeviceFromMap(objectMap);
                    if (device != null) {
                        device.setKey(deviceSnapshot.getKey());
                        devices.add(device);
                    }
                }
                listener.onSuccess(devices);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onError();
            }
        });
    }

    /**
     * Adds the device under a new push key in "sharedDevices" and stores that key on the object,
     * so removeSharedDevice and updateTeclaeSharedDeviceName can address it.
     */
    public void saveSharedDevice(SharedDevice device) {
        DatabaseReference sharedDeviceReference = FirebaseDatabase.getInstance().getReference("sharedDevices");
        // push() makes the key on the device without a round trip, so the key is ready before the
        // write below completes. The write reports no outcome to the caller.
        String sharedDeviceKey = sharedDeviceReference.push().getKey();
        HashMap<String, Object> sharedMap = sharedDeviceToMap(device);
        sharedDeviceReference.child(sharedDeviceKey).setValue(sharedMap);
        device.setKey(sharedDeviceKey);
    }

    /**
     * Needs the key set by saveSharedDevice or readSharedDevices. The idDevice field does not
     * address the node.
     */
    public void removeSharedDevice(SharedDevice device) {
        DatabaseReference sharedDeviceReference = FirebaseDatabase.getInstance().getReference("sharedDevices");
        sharedDeviceReference.child(device.getKey()).removeValue();
    }

    /**
     * Field names written here must match those read back by getSharedDeviceFromMap and the child
     * names passed as type to readSharedDevices.
     */
    private HashMap<String, Object> sharedDeviceToMap(SharedDevice sharedDevice) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("idDevice", sharedDevice.getIdDevice());
        result.put("mailOwner", sharedDevice.getMailOwner());
        result.put("mailShared", sharedDevice.getMailShared());
        result.put("name", sharedDevice.getName());
        return result;
    }

    /**
     * Keys missing from the map leave the field unset. A present value is copied as its toString()
     * form.
     */
    private SharedDevice getSharedDeviceFromMap(Map<String, Object> objectMap) {
        SharedDevice sharedDevice = new SharedDevice();
        if (objectMap.containsKey("idDevice"))
            sharedDevice.setIdDevice(objectMap.get("idDevice").toString());

        if (objectMap.containsKey("mailOwner"))
            sharedDevice.setMailOwner(objectMap.get("mailOwner").toString());

        if (objectMap.containsKey("mailShared"))
            sharedDevice.setMailShared(objectMap.get("mailShared").toString());

        if (objectMap.containsKey("name"))
            sharedDevice.setName(objectMap.get("name").toString());

        return sharedDevice;
    }


    /**
     * Overwrites the whole users/<idUser> node with the model, so any child of that node that the
     * model does not carry is removed.
     */
    public void saveUserToFirebase(UserModel userModel) {
        DatabaseReference userReference = FirebaseDatabase.getInstance().getReference("users").child(userModel.getIdUser());
        userReference.setValue(userModel);
    }

    /**
     * Replaces devices/<uid>/<idDevice> entirely, including any remoteTheme or remoteFontSize
     * written earlier. addDeviceToFirebase rewrites both of those straight after calling this.
     */
    private void saveDeviceToFirebase(DeviceModel deviceModel) {
        String idUser = Tecla.firebase.getUser().getUid();
        DatabaseReference deviceReference = FirebaseDatabase.getInstance().getReference("devices").child(idUser).child(deviceModel.getIdDevice());
        deviceReference.setValue(deviceModel);
    }

    /**
     * Registers this device: it writes the device record, adds the id to the user's idDevices
     * list, and then republishes the font and theme settings. Those last two run after the record
     * write is issued, so the full-node write does not overwrite them.
     */
    public void addDeviceToFirebase(String deviceId) {
        DeviceModel deviceModel = new DeviceModel();
        deviceModel.setModel(DeviceUtil.getSystemInfo());
        deviceModel.setIdDevice(deviceId);
        // Stored negated, so a later update gives a smaller number: one taken 1000 ms later is
        // 1000 lower, and an ascending sort lists the most recent first.
        deviceModel.setTimestamp(-System.currentTimeMillis());
        deviceModel.setType("android");
        saveDeviceToFirebase(deviceModel);
        storeNewDevice(deviceId);
        updateFontPreference();
        updateThemePreference();
    }

    /**
     * Changes only the timestamp child and leaves the rest of the device record as it is. Called
     * after preference, command, theme and font changes.
     */
    public void updateDeviceTimestampToFirebase(String deviceId) {
        String idUser = Tecla.firebase.getUser().getUid();
        DatabaseReference timestampReference = FirebaseDatabase.getInstance().getReference("devices").child(idUser).child(deviceId).child("timestamp");
        timestampReference.setValue(-System.currentTimeMillis());
    }

    /**
     * Read-modify-write of users/<uid>/idDevices. The stored children are read as strings, the id
     * is appended if absent, and the whole list is written back.
     */
    private void storeNewDevice(String deviceId) {
        String idUser = Tecla.firebase.getUser().getUid();
        final DatabaseReference devicesReference = FirebaseDatabase.getInstance().getReference("users").child(idUser).child("idDevices");

        devicesReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ArrayList<String> devicesList = new ArrayList<>();
                for (DataSnapshot childSnapshot: snapshot.getChildren()) {
                    String devId = childSnapshot.getValue(String.class);
                    devicesList.add(devId);
                }
                // Avoids duplicates. Re-registering an id that is already listed, such as [a, b]
                // with b, writes the same list [a, b] again.
                if (!devicesList.contains(deviceId))
                    devicesList.add(deviceId);
                // A Java list is stored as children keyed 0, 1, 2 and so on, which is how it is
                // read back above. A cancelled read writes nothing.
                devicesReference.setValue(devicesList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Converts the button to RemoteData and saves it for the signed-in user and this device's
     * uuid.
     */
    public void saveButtonToFirebase(ButtonModel buttonModel) {
        RemoteData remoteInfoFromButton = ButtonUtil.getRemoteInfoFromButton(buttonModel);
        savePreferences(remoteInfoFromButton, Tecla.firebase.getUser().getUid(), Tecla.persistence.getDeviceUuid());
    }

    public void saveRemoteDataOnImport(RemoteData remoteData) {
        savePreferences(remoteData, Tecla.firebase.getUser().getUid(), Tecla.persistence.getDeviceUuid());
    }

    /**
     * Saves one button. The preference goes to preferences/<user>/<device>/<remoteData id>. If the
     * button has a command value, that value goes to commandData/<user>/<device>/<command id>,
     * whose key is also stored in the preference. The button is then saved to the local database
     * and the device timestamp is refreshed. None of these writes reports back to the caller.
     */
    public void savePreferences(RemoteData remoteData, String idUser, String idDevice) {
        String preferenceId = remoteData.getId();
        String commandId;
        if (remoteData.getCommandDataValue() != null)
            commandId = remoteData.getCommandDataValue().getId();
        else
            commandId = null;

        // The preference carries commandDataId, which links it to the command node written below.
        // readCommandDataList later joins the two on that id.
        PreferenceModel preferenceModel = Converters.preferenceFromRemoteData(remoteData);
        HashMap<String, Object> preferenceMap = preferenceToMap(preferenceModel);

        DatabaseReference preferencesReference = FirebaseDatabase.getInstance().getReference("preferences").child(idUser).child(idDevice).child(preferenceId);
        preferencesReference.setValue(preferenceMap);

        // A button without a command value only gets a preference node. Its command data is
        // neither written nor removed here.
        if (commandId != null) {
            HashMap<String, Object> commandMap = remoteDataToCommandData(remoteData, idDevice);
            DatabaseReference dataReference = FirebaseDatabase.getInstance().getReference("commandData").child(idUser).child(idDevice).child(commandId);
            dataReference.setValue(commandMap);
        }
        // The local save is issued right after the remote writes, without waiting for them to
        // finish.
        DbUtil.getInstance().saveRemoteData(remoteData);
        updateDeviceTimestampToFirebase(idDevice);
    }

    /**
     * Writes only the "number" child, which holds the button's position, and leaves the rest of
     * the preference and the device timestamp untouched.
     */
    public void updatePreferencePosition(String preferenceId, int position) {
        String idUser = Tecla.firebase.getUser().getUid();
        String idDevice = Tecla.persistence.getDeviceUuid();
        DatabaseReference preferenceReference = FirebaseDatabase.getInstance().getReference("preferences").child(idUser).child(idDevice).child(preferenceId).child("number");
        preferenceReference.setValue(position);
    }

    /**
     * Renames the preference in place. Like updatePreferencePosition, it skips the timestamp
     * refresh.
     */
    public void updatePreferenceName(String preferenceId, String name) {
        String idUser = Tecla.firebase.getUser().getUid();
        String idDevice = Tecla.persistence.getDeviceUuid();
        DatabaseReference preferenceReference = FirebaseDatabase.getInstance().getReference("preferences").child(idUser).child(idDevice).child(preferenceId).child("name");
        preferenceReference.setValue(name);
    }

    /**
     * These keys are the fields readPreferencesList expects when it maps a snapshot back to
     * PreferenceModel.
     */
    private HashMap<String, Object> preferenceToMap(PreferenceModel preferenceModel) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("name", preferenceModel.getName());
        result.put("number", preferenceModel.getNumber());
        result.put("tabNumber", preferenceModel.getTabNumber());
        result.put("commandDataId", preferenceModel.getCommandDataId());
        result.put("commandType", preferenceModel.getCommandType());
        result.put("image", preferenceModel.getImage());
        result.put("userEmail", preferenceModel.getUserEmail());
        return result;
    }

    /**
     * Builds the commandData node. The type-specific fields are added only when the command value
     * has the class that matches the identifier. For a mismatch, or an identifier without a case,
     * only deviceId and commandType are written.
     */
    private HashMap<String, Object> remoteDataToCommandData(RemoteData remoteData, String idDevice) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        RemoteCommandIdentifier commandIdentifier = remoteData.getCommandType().getCommandIdentifier();
        // The three contact-style commands share one field set, so getCommandFromFirebase can
        // rebuild any of them as a ContactEntity.
        switch (commandIdentifier) {
            case LAUNCH_APP:
                if (remoteData.getCommandDataValue() instanceof AppEntity) {
                    AppEntity launchApp = (AppEntity) remoteData.getCommandDataValue();
                    result.put("name", launchApp.getName());
                    result.put("icon", launchApp.getIcon());
                    result.put("url", launchApp.getUrl());
                    result.put("deviceType", launchApp.getDeviceType());
                }
                break;

            case MESSAGE_CONTACT:
            case SEND_EMAIL:
            case CALL_CONTACT:
                if (remoteData.getCommandDataValue() instanceof ContactEntity) {
                    ContactEntity contact = (ContactEntity) remoteData.getCommandDataValue();
                    result.put("givenName", contact.getGivenName());
                    result.put("familyName", contact.getFamilyName());
                    result.put("phoneNumber", contact.getPhoneNumber());
                    result.put("email", contact.getEmail());
                    result.put("imageUrl", contact.getImageUrl());
                    result.put("message", contact.getMessage());
                    result.put("subject", contact.getSubject());
                }
                break;
            case HARMONY_ACTIVITY:
                if (remoteData.getCommandDataValue() instanceof HarmonyActivityEntity) {
                    HarmonyActivityEntity harmonyActivity = (HarmonyActivityEntity) remoteData.getCommandDataValue();
                    result.put("action", harmonyActivity.getAction().toString());
                    result.put("activityId", harmonyActivity.getActivityId());
                    result.put("hubId", harmonyActivity.getHubId());
                    result.put("name", harmonyActivity.getName());
                }
                break;
            case ALEXATEXT:
                if (remoteData.getCommandDataValue() instanceof AlexaTextEntity) {
                    AlexaTextEntity alexaTextEntity = (AlexaTextEntity) remoteData.getCommandDataValue();
                    result.put("text", alexaTextEntity.getText());
                }
                break;
            case IFTTT:
                if (remoteData.getCommandDataValue() instanceof IftttEntity) {
                    IftttEntity iftttEntity = (IftttEntity) remoteData.getCommandDataValue();
                    result.put("name", iftttEntity.getName());
                }
                break;

        }
        // Always written. commandType is what getCommandFromFirebase uses to pick the entity class
        // when reading.
        result.put("deviceId", idDevice);
        result.put("commandType", commandIdentifier.toString());
        return result;
    }

    /**
     * One-shot read of every preference of a device. Each entry is mapped to PreferenceModel, gets
     * its node key as id, and is flagged with isAndroid before the whole list goes to
     * onGetPreferences. An empty or missing node gives an empty list.
     */
    public void readPreferencesList(String idUser, String idDevice, boolean isAndroid, FirebaseActionsListener listener) {
        DatabaseReference preferencesReference = FirebaseDatabase.getInstance().getReference("preferences").child(idUser).child(idDevice);
        preferencesReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ArrayList<PreferenceModel> preferences = new ArrayList<>();
                for (DataSnapshot preferenceModelSnapshot: snapshot.getChildren()) {
                    PreferenceModel preferenceModel = preferenceModelSnapshot.getValue(PreferenceModel.class);
                    preferenceModel.setId(preferenceModelSnapshot.getKey());
                    preferenceModel.setIsAndroid(isAndroid);
                    preferences.add(preferenceModel);
                }
                listener.onGetPreferences(preferences);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onError();
            }
        });
    }

    /**
     * One-shot read of all command nodes of a device, which are then joined onto remoteDataList by
     * command id. The list passed in is changed in place, and the same list object goes to
     * onGetCommands.
     */
    public void readCommandDataList(String idUser, String idDevice, ArrayList<RemoteData> remoteDataList, FirebaseActionsListener listener) {
        DatabaseReference commandDataReference = FirebaseDatabase.getInstance().getReference("commandData").child(idUser).child(idDevice);
        commandDataReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // All commands are read into a map keyed by node key first, so each button needs
                // only one lookup.
                HashMap<String, RemoteDataValue> commandDatas = new HashMap<>();
                for (DataSnapshot commandSnapshot: snapshot.getChildren()) {
                    HashMap objectMap = (HashMap) commandSnapshot.getValue();
                    RemoteDataValue remoteDataValue = getCommandFromFirebase(commandSnapshot.getKey(), objectMap);
                    commandDatas.put(commandSnapshot.getKey(), remoteDataValue);
                }

                for (RemoteData remoteData: remoteDataList) {
                    if(remoteData.getCommandDataValue() != null) {
                        // A button whose command id has no stored node gets null as its command
                        // value, so the placeholder it carried is dropped.
                        RemoteDataValue remoteDataValue = commandDatas.get(remoteData.getCommandDataValue().getId());
                        remoteData.setCommandDataValue(remoteDataValue);
                    }
                }
                listener.onGetCommands(remoteDataList);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onError();
            }
        });
    }

    /**
     * Picks the entity class from the stored commandType and fills it with that type's fields.
     * Without a commandType, or for an identifier with no case, a plain RemoteDataValue carrying
     * only the id is returned. The node key becomes the id in every case.
     */
    private RemoteDataValue getCommandFromFirebase(String commandId, Map<String, Object> objectMap) {
        RemoteDataValue result = new RemoteDataValue();
        result.setId(commandId);
        if (objectMap.containsKey("commandType")) {
            String strCommandType = (String) objectMap.get("commandType");
            RemoteCommandIdentifier commandIdentifier = RemoteCommandIdentifier.fromString(strCommandType);
            switch (commandIdentifier) {
                case LAUNCH_APP:
                    AppEntity launchApp = getLaunchAppFromMap(objectMap);
                    launchApp.setId(commandId);
                    result = launchApp;
                    break;

                case MESSAGE_CONTACT:
                case CALL_CONTACT:
                case SEND_EMAIL:
                    ContactEntity contact = getContactFromMap(objectMap);
                    contact.setId(commandId);
                    result = contact;
                    break;
                case HARMONY_ACTIVITY:
                    HarmonyActivityEntity harmony = getHarmonyActivityFromMap(objectMap);
                    harmony.setId(commandId);
                    result = harmony;
                    break;
                case ALEXATEXT:
                    AlexaTextEntity alexaTextEntity = getAlexaTextFromMap(objectMap);
                    alexaTextEntity.setId(commandId);
                    result = alexaTextEntity;
                    break;
                case IFTTT:
                    IftttEntity iftttEntity = getIftttFromMap(objectMap);
                    iftttEntity.setId(commandId);
                    result = iftttEntity;
                    break;
            }
        }

        // deviceId is set after the switch, so it lands on whichever object was chosen.
        if (objectMap.containsKey("deviceId")) {
            String deviceId = (String) objectMap.get("deviceId");
            result.setDeviceId(deviceId);
        }

        return result;
    }

    /**
     * As with the other map readers, a missing key leaves the field unset and a present value is
     * taken as its toString() form.
     */
    private AppEntity getLaunchAppFromMap(Map<String, Object> objectMap) {

        AppEntity launchApp = new AppEntity();
        if (objectMap.containsKey("url"))
            launchApp.setUrl(objectMap.get("url").toString());

        if (objectMap.containsKey("name"))
            launchApp.setName(objectMap.get("name").toString());

        if (objectMap.containsKey("icon"))
            launchApp.setIcon(objectMap.get("icon").toString());

        if (objectMap.containsKey("deviceType"))
            launchApp.setDeviceType(objectMap.get("deviceType").toString());

        return launchApp;
    }

    private AlexaTextEntity getAlexaTextFromMap(Map<String, Object> objectMap) {
        AlexaTextEntity alexaTextEntity = new AlexaTextEntity();
        if (objectMap.containsKey("text"))
            alexaTextEntity.setText(objectMap.get("text").toString());
        return alexaTextEntity;
    }

    private IftttEntity getIftttFromMap(Map<String, Object> objectMap) {
        IftttEntity iftttEntity = new IftttEntity();
        if (objectMap.containsKey("name"))
            iftttEntity.setName(objectMap.get("name").toString());
        return iftttEntity;
    }

    /**
     * The action string is turned back into the enum that remoteDataToCommandData wrote with
     * toString().
     */
    private HarmonyActivityEntity getHarmonyActivityFromMap(Map<String, Object> objectMap) {
        HarmonyActivityEntity harmonyActivity = new HarmonyActivityEntity();
        if (objectMap.containsKey("action"))
            harmonyActivity.setAction(HarmonyActivityEntity.HarmonyAction.fromString(objectMap.get("action").toString()));

        if (objectMap.containsKey("activityId"))
            harmonyActivity.setActivityId(objectMap.get("activityId").toString());

        if (objectMap.containsKey("hubId"))
            harmonyActivity.setHubId(objectMap.get("hubId").toString());

        if (objectMap.containsKey("name"))
            harmonyActivity.setName(objectMap.get("name").toString());

        return harmonyActivity;
    }

    /**
     * Reads the fields written by remoteDataToCommandData, plus an emailAddress key.
     */
    private ContactEntity getContactFromMap(Map<String, Object> objectMap) {
        ContactEntity contact = new ContactEntity();
        if (objectMap.containsKey("givenName"))
            contact.setGivenName(objectMap.get("givenName").toString());

        if (objectMap.containsKey("familyName"))
            contact.setFamilyName(objectMap.get("familyName").toString());

        if (objectMap.containsKey("email"))
            contact.setEmail(objectMap.get("email").toString());

        if (objectMap.containsKey("imageUrl"))
            contact.setImageUrl(objectMap.get("imageUrl").toString());

        if (objectMap.containsKey("phoneNumber"))
            contact.setPhoneNumber(objectMap.get("phoneNumber").toString());

        // Checked after "email", so when both keys exist the emailAddress value is the one kept.
        if (objectMap.containsKey("emailAddress"))
            contact.setEmail(objectMap.get("emailAddress").toString());

        if (objectMap.containsKey("message"))
            contact.setMessage(objectMap.get("message").toString());

        if (objectMap.containsKey("subject"))
            contact.setSubject(objectMap.get("subject").toString());

        return contact;
    }


    /**
     * Mirror of savePreferences for the signed-in user and this device. It removes the preference
     * node, removes the command node when the button has a command value, and refreshes the device
     * timestamp. The local database is not touched here.
     */
    public void deleteRemote(RemoteData remoteData) {
        String idUser = Tecla.firebase.getUser().getUid();
        String idDevice = Tecla.persistence.getDeviceUuid();
        String preferenceId = remoteData.getId();
        String commandId;
        if (remoteData.getCommandDataValue() != null)
            commandId = remoteData.getCommandDataValue().getId();
        else
            commandId = null;

        DatabaseReference preferencesReference = FirebaseDatabase.getInstance().getReference("preferences").child(idUser).child(idDevice).child(preferenceId);
        preferencesReference.removeValue();
        if (commandId != null) {
            DatabaseReference commandsReference = FirebaseDatabase.getInstance().getReference("commandData").child(idUser).child(idDevice).child(commandId);
            commandsReference.removeValue();
        }
        updateDeviceTimestampToFirebase(idDevice);
    }

    /**
     * Removes only the command node. The preference that points to it, and the device timestamp,
     * stay as they are.
     */
    public void deleteRemoteCommand(RemoteDataValue remoteDataValue) {
        String idUser = Tecla.firebase.getUser().getUid();
        String idDevice = Tecla.persistence.getDeviceUuid();
        DatabaseReference commandsReference = FirebaseDatabase.getInstance().getReference("commandData").child(idUser).child(idDevice).child(remoteDataValue.getId());
        commandsReference.removeValue();
    }

    /**
     * Writes users/<uid>/name and reports the outcome. The persistent name listener then stores
     * the new value in Tecla.persistence.
     */
    public void updateUserName(final String newName, final FirebaseUserActionsListener listener) {
        String idUser = Tecla.firebase.getUser().getUid();
        DatabaseReference userReference = FirebaseDatabase.getInstance().getReference("users").child(idUser).child("name");
        userReference.setValue(newName).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                // The wait indicator is hidden on success and failure alike, before the listener
                // runs.
                Tecla.getInstance().hideWait();
                if (task.isSuccessful()) {
                    listener.nameChanged(newName);
                } else {
                    listener.onError(R.string.error_update_name);
                }
            }
        });
    }

    /**
     * Registers a new pair of persistent listeners on every call. getInstance calls this only when
     * the signed-in uid differs from listenedUid.
     */
    private static void initChangesListeners() {
        initUpdateNameListener();
        initUpdateEmailListener();
    }

    /**
     * Persistent listener: it fires once with the current value and again on every change, while
     * its user is the one listened to. A missing node yields null, which is then stored as the
     * user name.
     */
    private static void initUpdateNameListener() {
        final String idUser = Tecla.firebase.getUser().getUid();
        DatabaseReference userReference = FirebaseDatabase.getInstance().getReference("users").child(idUser).child("name");
        userReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String name = (String) snapshot.getValue();
                if (idUser.equals(listenedUid)) {
                    Tecla.persistence.setUserName(name);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });
    }

    /**
     * Same pattern as initUpdateNameListener, for users/<uid>/email and
     * Tecla.persistence.setUserEmail. Only the listener for the current listenedUid writes.
     */
    private static void initUpdateEmailListener() {
        final String idUser = Tecla.firebase.getUser().getUid();
        DatabaseReference userReference = FirebaseDatabase.getInstance().getReference("users").child(idUser).child("email");
        userReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String email = (String) snapshot.getValue();
                if (idUser.equals(listenedUid)) {
                    Tecla.persistence.setUserEmail(email);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });
    }

    /**
     * Changes only the database copy of the email, together with the userEmail field of every
     * preference. The Firebase Auth account email is changed by setUserEmail.
     */
    public void updateUserEmail(final String newEmail) {
        String idUser = Tecla.firebase.getUser().getUid();
        DatabaseReference userReference = FirebaseDatabase.getInstance().getReference("users").child(idUser).child("email");
        userReference.setValue(newEmail);
        updatePreferenceEmail(newEmail);
    }

    /**
     * Two levels of one-shot reads. The first lists the device ids under preferences/<uid>. Then,
     * for each device, a second read lists its preferences and sets userEmail on each one.
     */
    private void updatePreferenceEmail(final String newEmail) {
        String idUser = Tecla.firebase.getUser().getUid();
        DatabaseReference preferencesReference = FirebaseDatabase.getInstance().getReference("preferences").child(idUser);
        preferencesReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {

                for (DataSnapshot childSnapshot: snapshot.getChildren()) {
                    final String deviceId = childSnapshot.getKey();

                    DatabaseReference reference = FirebaseDatabase.getInstance().getReference("preferences").child(idUser).child(deviceId);
                    reference.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot snapshot) {
                            for(DataSnapshot childSnap: snapshot.getChildren()) {
                                // Writes only the userEmail child, so name, position and command
                                // links are kept.
                                DatabaseReference ref = FirebaseDatabase.getInstance().getReference("preferences").child(idUser).child(deviceId).child(childSnap.getKey()).child("userEmail");
                                ref.setValue(newEmail);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });

                    // Called for each device as soon as its inner read is registered, without
                    // waiting for that read or its email writes to finish.
                    updateDeviceTimestampToFirebase(deviceId);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Tells the listener, through changeSetting, which change reauthenticateUser was unlocking.
     */
    public enum UserAction {
        CHANGE_PASSWORD, CHANGE_EMAIL
    }

    /**
     * Firebase Auth requires a recent sign-in before a password or email change. On success,
     * changeSetting(type) lets the caller go on with setUserPassword or setUserEmail. A failed
     * reauthentication is reported as invalid_password.
     */
    public void reauthenticateUser(String password, final UserAction type, final FirebaseUserActionsListener listener) {
        FirebaseUser user = Tecla.firebase.getAuth().getCurrentUser();
        // The credential uses the email kept in Tecla.persistence, not the email read from the
        // FirebaseUser.
        String email = Tecla.persistence.getUserEmail();
        AuthCredential credential = EmailAuthProvider.getCredential(email, password);
        user.reauthenticate(credential)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Tecla.getInstance().hideWait();
                        if (task.isSuccessful()) {
                            listener.changeSetting(type);
                        } else {
                            listener.onError(R.string.invalid_password);
                        }
                    }
                });
    }

    /**
     * Changes the Auth password of the current user. Run it after a successful reauthenticateUser.
     */
    public void setUserPassword(String password, final FirebaseUserActionsListener listener) {
        FirebaseUser user = Tecla.firebase.getAuth().getCurrentUser();
        user.updatePassword(password)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Tecla.getInstance().hideWait();
                        if (task.isSuccessful()) {
                            listener.passwordChanged();
                        } else {
                            listener.onError(R.string.error_update_password);
                        }
                    }
                });
    }

    /**
     * Changes the Auth account email only. Call updateUserEmail as well to update the database
     * copy and the preferences.
     */
    public void setUserEmail(final String email, final FirebaseUserActionsListener listener) {
        FirebaseUser user = Tecla.firebase.getAuth().getCurrentUser();
        user.updateEmail(email)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        Tecla.getInstance().hideWait();
                        if (task.isSuccessful()) {
                            listener.emailChanged(email);
                        } else {
                            listener.onError(R.string.error_update_email);
                        }
                    }
                });
    }

    /**
     * deviceId must be the sharedDevices node key (the push key stored with setKey), because the
     * path is sharedDevices/<deviceId>/name.
     */
    public void updateTeclaeSharedDeviceName(String deviceId, final String name, final FirebaseSharedDeviceUpdateNameListener listener) {
        DatabaseReference reference = FirebaseDatabase.getInstance().getReference("sharedDevices").child(deviceId).child("name");
        reference.setValue(name).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                if (task.isSuccessful()) {
                    listener.onComplete(name);
                }else {
                    listener.onError();
                }
            }
        });

    }

    /**
     * One-shot read that stores the name in Tecla.persistence. Unlike the persistent listener, it
     * writes whatever user is current. A missing node stores null.
     */
    public void getUserName() {
        String idUser = Tecla.firebase.getUser().getUid();
        DatabaseReference userReference = FirebaseDatabase.getInstance().getReference("users").child(idUser).child("name");
        userReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String name = (String) snapshot.getValue();
                Tecla.persistence.setUserName(name);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });
    }

    /**
     * One-shot counterpart of the email listener. A missing node stores null.
     */
    public void getUserEmail() {
        String idUser = Tecla.firebase.getUser().getUid();
        DatabaseReference userReference = FirebaseDatabase.getInstance().getReference("users").child(idUser).child("email");
        userReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String email = (String) snapshot.getValue();
                Tecla.persistence.setUserEmail(email);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) { }
        });
    }

    /**
     * Publishes the local dark-mode setting as "dark" or "light" under
     * devices/<uid>/<id>/remoteTheme. The id comes from DeviceUtil.getDeviceID(), and that same
     * id's timestamp is refreshed.
     */
    public void updateThemePreference() {
        String deviceId =  DeviceUtil.getDeviceID();
        String idUser = Tecla.firebase.getUser().getUid();
        boolean isDark = Tecla.persistence.getDarkState();
        String darkValue = isDark ? "dark" : "light";

        DatabaseReference themeReference = FirebaseDatabase.getInstance().getReference("devices").child(idUser).child(deviceId).child("remoteTheme");

        themeReference.setValue(darkValue);
        updateDeviceTimestampToFirebase(deviceId);
    }

    /**
     * Publishes the stored font size as one of three labels, chosen by its position in the
     * PREF_ARRAY_FONT_SIZE_VALUES resource array.
     */
    public void updateFontPreference() {
        String deviceId =  DeviceUtil.getDeviceID();
        String idUser = Tecla.firebase.getUser().getUid();
        int fontSize = Tecla.persistence.getFontSize();

        List<String> stringList = Arrays.asList(Tecla.resources.getStringArray(R.array.PREF_ARRAY_FONT_SIZE_VALUES));
        // The size is compared as a decimal string. For example, if the stored size equals the
        // array's second entry, the index is 1 and "largeFont" is written. A size not in the array
        // gives -1, which falls to "regularFont".
        int fontIndex = stringList.indexOf(Integer.toString(fontSize));
        String fontSizePreference;
        switch (fontIndex) {
            default:
            case 0: fontSizePreference = "regularFont"; break;
            case 1: fontSizePreference = "largeFont"; break;
            case 2: fontSizePreference = "extraLarge"; break;
        }
        DatabaseReference fontReference = FirebaseDatabase.getInstance().getReference("devices").child(idUser).child(deviceId).child("remoteFontSize");
        fontReference.setValue(fontSizePreference);
        updateDeviceTimestampToFirebase(deviceId);
    }

    /**
     * Registers a switch under switch/<idUser>/<idLosant>. It first queries the entries with the
     * same switchId, and only when none of them also matches eventId and commandType does it push
     * a new entry.
     */
    public void saveSwitch(final TeclaSwitchModel teclaSwitchModel, final FirebaseOperationCompleted listener) {
        final HashMap<String, Object> switchMap = switchToMap(teclaSwitchModel);
        Query query = FirebaseDatabase.getInstance().getReference("switch").
                child(teclaSwitchModel.getIdUser()).child(teclaSwitchModel.getIdLosant()).orderByChild("switchId").equalTo(teclaSwitchModel.getSwitchId());
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String switchKey = null;

                if (snapshot.exists()) {
                    for (DataSnapshot switchSnapshot: snapshot.getChildren()) {
                        HashMap objectMap = (HashMap) switchSnapshot.getValue();
                        TeclaSwitchModel firebaseSwitch = getSwitchFromMap(objectMap);

                        // Matching needs all three of switchId (from the query), eventId and
                        // commandType. The stored isConfigured flag is copied onto the model given
                        // in. If more than one entry matches, the last one iterated wins.
                        if (teclaSwitchModel.getEventId() == firebaseSwitch.getEventId() && teclaSwitchModel.getCommandType().equals(firebaseSwitch.getCommandType())) {
                            switchKey = switchSnapshot.getKey();
                            teclaSwitchModel.setConfigured(firebaseSwitch.getConfigured());
                        }
                    }
                }
                DatabaseReference switchesReference = FirebaseDatabase.getInstance().getReference("switch").
                        child(teclaSwitchModel.getIdUser()).child(teclaSwitchModel.getIdLosant());
                // No matching entry exists. The new entry gets a push key and only the three
                // fields from switchToMap, so its isConfigured reads back as false.
                if (switchKey == null) {
                    switchesReference = switchesReference.push();

                    switchesReference.setValue(switchMap, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            if (databaseError != null) {
                                listener.onError(databaseError.getMessage());
                                return;
                            }
                            // The local switch record is deleted only after the remote write
                            // succeeds. A failed write reports the error and keeps the local
                            // record.
                            DbUtil.getInstance().deleteSwitch(teclaSwitchModel.getIdLosant(), teclaSwitchModel.getSwitchId());
                            listener.onSuccess(null);
                        }
                    });
                } else {
                    // An entry already existed and nothing is written. IFTTT switches report the
                    // stored configured flag, and the others report null.
                    if (teclaSwitchModel.getCommandType().equals(TeclaSwitchType.IFTTT)) {
                        listener.onSuccess(teclaSwitchModel.getConfigured());
                    } else
                        listener.onSuccess(null);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onError(databaseError.getMessage());
            }
        });
    }

    /**
     * isConfigured is never written here, so a newly pushed switch reads back as not configured.
     */
    private HashMap<String, Object> switchToMap(TeclaSwitchModel teclaSwitchModel) {
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("commandType", teclaSwitchModel.getCommandType().toString());
        result.put("eventId", teclaSwitchModel.getEventId());
        result.put("switchId", teclaSwitchModel.getSwitchId());
        return result;
    }

    /**
     * One-shot read of a board's switches, in switchId order. setSwitches maps an eventId to the
     * switchIds that count as set. For example, with {3: [1, 2]}, an entry with eventId 3 and
     * switchId 2 is kept, and one with eventId 3 and switchId 5 is dropped. Each kept model is
     * given the board and user ids passed in.
     */
    public void readSwitchStates(String idUser, final String idLosant, final HashMap<Integer, ArrayList<Integer>> setSwitches, final FirebaseSwitchesListener listener) {
        Query query = FirebaseDatabase.getInstance().getReference("switch").child(idUser).child(idLosant).orderByChild("switchId");
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ArrayList<TeclaSwitchModel> switchModels = new ArrayList<>();
                for (DataSnapshot switchSnapshot: snapshot.getChildren()) {

                    HashMap objectMap = (HashMap) switchSnapshot.getValue();
                    TeclaSwitchModel teclaSwitch = getSwitchFromMap(objectMap);
                    teclaSwitch.setIdLosant(idLosant);
                    teclaSwitch.setIdUser(idUser);

                    if (setSwitches.containsKey(teclaSwitch.getEventId()) && setSwitches.get(teclaSwitch.getEventId()).contains(teclaSwitch.getSwitchId())) {
                        switchModels.add(teclaSwitch);
                    }
                }
                listener.onSuccess(switchModels);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onError();
            }
        });
    }

    /**
     * Firebase returns whole numbers as Long, so they are unboxed as long and then narrowed to
     * int. A missing isConfigured key reads as false.
     */
    private TeclaSwitchModel getSwitchFromMap(HashMap switchHash) {
        TeclaSwitchModel teclaSwitch = new TeclaSwitchModel();

        if (switchHash.containsKey("switchId"))
            teclaSwitch.setSwitchId((int) ((long) switchHash.get("switchId")));

        if (switchHash.containsKey("eventId"))
            teclaSwitch.setEventId((int) ((long) switchHash.get("eventId")));

        if (switchHash.containsKey("commandType")) {
            String strCommand = (String) switchHash.get("commandType");
            teclaSwitch.setCommandType(TeclaSwitchType.fromString(strCommand));
        }

        if (switchHash.containsKey("isConfigured"))
            teclaSwitch.setConfigured((boolean) switchHash.get("isConfigured"));
        else
            teclaSwitch.setConfigured(false);

        return teclaSwitch;
    }

    /**
     * Reads tecla/<losantId> once to see whether the board is already linked to a user.
     */
    public void checkSavedBoard(String losantId, final FirebaseSavedBoardListener listener) {
        DatabaseReference teclaReference = FirebaseDatabase.getInstance().getReference("tecla").child(losantId);
        teclaReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // There are three outcomes. No node means not paired. A node with idUser means
                // paired to that user. A node without idUser is reported as an error, and so is
                // a cancelled read.
                if (snapshot.exists()) {
                    HashMap objectMap = (HashMap) snapshot.getValue();
                    if (objectMap != null) {
                        if (objectMap.containsKey("idUser")) {
                            String idUser = objectMap.get("idUser").toString();
                            listener.onPairedBoard(idUser);
                        } else {
                            listener.onError();
                        }
                    }
                } else {
                    listener.onNotPairedBoard();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onError();
            }
        });
    }

    /**
     * Reads only users/<idUser>/email and hands it to onSuccess, which gets null when that node is
     * missing. A cancelled read passes the error message to onError.
     */
    public void getUserByUid(String idUser, final FirebaseOperationCompleted listener) {
        DatabaseReference userReference = FirebaseDatabase.getInstance().getReference("users").child(idUser).child("email");
        userReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String userEmail = (String) snapshot.getValue();
                listener.onSuccess(userEmail);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                listener.onError(databaseError.getMessage());
            }
        });
    }

    /**
     * Links the board to the signed-in user only if tecla/<losantId> does not exist yet. An
     * existing node holding an idUser leads to a message with the owner's email. An existing node
     * without idUser, or a cancelled read, shows nothing.
     */
    public void saveLosantIdToUser(final String losantId, final String teclaName) {
        final String idUser = Tecla.firebase.getUser().getUid();
        final String userEmail = Tecla.firebase.getUser().getEmail();
        final DatabaseReference teclaReference = FirebaseDatabase.getInstance().getReference("tecla").child(losantId);
        teclaReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    HashMap objectMap = (HashMap) snapshot.getValue();
                    if (objectMap.containsKey("idUser")) {
                        // The board is already registered; report the owner's email
                        String otherUserId = objectMap.get("idUser").toString();
                        getUserByUid(otherUserId, new FirebaseOperationCompleted() {
                            @Override
                            public void onSuccess(Object value) {
                                // The owner's email node may be missing.
                                if (value == null) {
                                    onError(null);
                                    return;
                                }
                                String ownerEmail = value.toString();
                                Tecla.showMessage(String.format(Tecla.resources.getString(R.string.tecla_e_registered), ownerEmail));
                            }

                            @Override
                            public void onError(Object error) {
                                Tecla.showMessage("Error while getting user ID");
                            }
                        });
                    }
                } else {
                    // The node written here has idUser, which checkSavedBoard and this method both
                    // test, and teclaName.
                    HashMap<String, Object> result = new HashMap<String, Object>();
                    result.put("idUser", idUser);
                    result.put("teclaName", teclaName);

                    teclaReference.setValue(result, new DatabaseReference.CompletionListener() {
                        @Override
                        public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                            // Shown once the write succeeds, with the signed-in user's email; a
                            // failed write shows its error instead.
                            if (databaseError != null) {
                                Tecla.showMessage(databaseError.getMessage());
                                return;
                            }
                            Tecla.showMessage(String.format(Tecla.resources.getString(R.string.tecla_e_registered), userEmail));
                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
}
