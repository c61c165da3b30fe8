/*
 * Translates between a remote button, whose Android intent carries a receiver action and extras,
 * and the RemoteData record stored for it. The ACTIONS table links each command identifier to its
 * action string and is searched in both directions. getRemoteInfoFromButton fills in the button's
 * missing id, owner email, command type and command value, and writes them back onto the button so
 * a repeated call reuses them. It then copies the button's fields into a fresh RemoteData. New ids
 * come from Firebase push keys of the preferences and command data tables.
 */
package com.cyrolor.e.utils;

import android.content.Intent;

import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.models.firebaseModels.AlexaTextEntity;
import com.cyrolor.e.models.firebaseModels.AppEntity;
import com.cyrolor.e.models.firebaseModels.ContactEntity;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;
import com.cyrolor.e.models.firebaseModels.IftttEntity;
import com.cyrolor.e.models.firebaseModels.RemoteCommand;
import com.cyrolor.e.models.firebaseModels.RemoteCommandIdentifier;
import com.cyrolor.e.models.firebaseModels.RemoteData;
import com.cyrolor.e.models.firebaseModels.RemoteDataValue;
import com.google.firebase.database.FirebaseDatabase;

/**
 * Maps remote buttons to the stored command data and back.
 */
public class ButtonUtil {
    /**
     * Prefix shared by every action and every extra key used here, so both are built by appending
     * a suffix to it.
     */
    private static final String RECEIVER = "com.cyrolor.e.receiver.";

    /**
     * Pairs of identifier and receiver action; both lookups scan it from the top and take the
     * first match, so each identifier and each action should appear only once.
     */
    private static final Object[][] ACTIONS = {
            {RemoteCommandIdentifier.CALL_CONTACT, RECEIVER + "ACTION_CALL_CONTACT"},
            {RemoteCommandIdentifier.MESSAGE_CONTACT, RECEIVER + "ACTION_MESSAGE_CONTACT"},
            {RemoteCommandIdentifier.SEND_EMAIL, RECEIVER + "ACTION_EMAIL_CONTACT"},
            {RemoteCommandIdentifier.LAUNCH_APP, RECEIVER + "ACTION_LAUNCH_APP"},
            {RemoteCommandIdentifier.HARMONY_ACTIVITY, RECEIVER + "ACTION_HARMONY"},
            {RemoteCommandIdentifier.ALEXATEXT, RECEIVER + "ACTION_ALEXA_COMMAND"},
            {RemoteCommandIdentifier.ALEXA_RECORD, RECEIVER + "ACTION_ALEXA_RECORD"},
            {RemoteCommandIdentifier.IFTTT, RECEIVER + "ACTION_IFTTT"},
            {RemoteCommandIdentifier.VOLUME_UP, RECEIVER + "ACTION_VOLUME_UP"},
            {RemoteCommandIdentifier.VOLUME_DOWN, RECEIVER + "ACTION_VOLUME_DOWN"},
            {RemoteCommandIdentifier.CHANGE_VOLUME, RECEIVER + "ACTION_CHANGE_VOLUME"},
            {RemoteCommandIdentifier.RECENT_APPS, RECEIVER + "ACTION_RECENT_APPS"},
            {RemoteCommandIdentifier.NOTIFICATIONS, RECEIVER + "ACTION_NOTIFICATIONS"},
            {RemoteCommandIdentifier.SETTINGS, RECEIVER + "ACTION_SETTINGS"},
    };

    /**
     * The receiver action of a stored command, "" when the remote has none for it.
     */
    public static String getActionForButton(RemoteCommandIdentifier identifier) {
        // Identifiers are enum constants (DbUtil switches on them), so comparing references finds
        // the matching row; for example CALL_CONTACT gives RECEIVER + "ACTION_CALL_CONTACT".
        for (Object[] pair : ACTIONS) {
            if (pair[0] == identifier) {
                return (String) pair[1];
            }
        }
        // Identifiers missing from the table, as opposed to present ones, get an empty string
        // rather than null.
        return "";
    }

    private static RemoteCommandIdentifier getIdentifierForAction(String action) {
        for (Object[] pair : ACTIONS) {
            // Comparing from the table side means a null action matches nothing and yields null.
            if (pair[1].equals(action)) {
                return (RemoteCommandIdentifier) pair[0];
            }
        }
        return null;
    }

    /**
     * push() only makes a new unique child key under the table and writes nothing, so the key
     * serves purely as an id.
     */
    private static String newId(String table) {
        return FirebaseDatabase.getInstance().getReference(table).push().getKey();
    }

    /**
     * The data to store for a button. The first call gives the button its preference id, command
     * type and command value (with its own id), built from the intent extras; later calls keep them
     * and only bring the contact image url and Harmony action name up to date.
     */
    public static RemoteData getRemoteInfoFromButton(ButtonModel button) {
        Intent intent = button.getIntent();
        String action = intent.getAction();

        // The id is assigned once and then kept, so each later call describes the same stored
        // preference.
        if (button.getId() == null) {
            button.setId(newId(Tecla.FirebaseConstants.PREFERENCES_TABLE));
        }
        // A button without an owner takes the email currently kept in Persistence.
        if (button.getUserEmail() == null) {
            button.setUserEmail(Tecla.persistence.getUserEmail());
        }
        RemoteCommandIdentifier identifier = getIdentifierForAction(action);
        // An unknown action leaves the command type unset, and a type already set is never
        // replaced, even if the intent's action has changed.
        if (button.getCommandType() == null && identifier != null) {
            RemoteCommand command = new RemoteCommand();
            command.setCommandIdentifier(identifier);
            button.setCommandType(command);
        }

        RemoteDataValue value = button.getCommandDataValue();
        // The intent must have an action, because switching on a null String throws
        // NullPointerException. Actions with no case here, such as the volume ones, keep whatever
        // value the button already has, possibly null.
        switch (action) {
            case RECEIVER + "ACTION_CALL_CONTACT":
            case RECEIVER + "ACTION_MESSAGE_CONTACT":
            case RECEIVER + "ACTION_EMAIL_CONTACT":
                // instanceof is also false for null, so a button with no value, or with a value of
                // another type, gets a contact built from the extras.
                if (!(value instanceof ContactEntity)) {
                    ContactEntity contact = new ContactEntity();
                    contact.setGivenName(intent.getStringExtra(RECEIVER + "EXTRA_CONTACT_FIRST_NAME"));
                    contact.setFamilyName(intent.getStringExtra(RECEIVER + "EXTRA_CONTACT_LAST_NAME"));
                    contact.setPhoneNumber(intent.getStringExtra(RECEIVER + "EXTRA_PHONE_NUMBER"));
                    contact.setEmail(intent.getStringExtra(RECEIVER + "EXTRA_EMAIL_ADDRESS"));
                    contact.setMessage(intent.getStringExtra(RECEIVER + "EXTRA_MESSAGE_CONTENT"));
                    contact.setSubject(intent.getStringExtra(RECEIVER + "EXTRA_MESSAGE_SUBJECT"));
                    value = contact;
                }
                // Only the image url is refreshed on every call; the other contact fields come
                // from the first build. Either branch leaves a ContactEntity in value, so the cast
                // holds.
                if (intent.hasExtra(RECEIVER + "EXTRA_CONTACT_IMAGE_URL")) {
                    ((ContactEntity) value).setImageUrl(intent.getStringExtra(RECEIVER + "EXTRA_CONTACT_IMAGE_URL"));
                }
                break;
            case RECEIVER + "ACTION_LAUNCH_APP":
                if (!(value instanceof AppEntity)) {
                    // Without this extra the app is recorded as an iOS one.
                    boolean isAndroid = intent.getBooleanExtra(RECEIVER + "EXTRA_PACKAGE_IS_ANDROID", false);
                    AppEntity app = new AppEntity();
                    app.setName(button.getName());
                    app.setUrl(intent.getStringExtra(RECEIVER + "EXTRA_PACKAGE_NAME"));
                    app.setDeviceType(isAndroid ? Tecla.FirebaseConstants.DEVICE_TYPE_ANDROID
                            : Tecla.FirebaseConstants.DEVICE_TYPE_iOS);
                    value = app;
                }
                break;
            case RECEIVER + "ACTION_HARMONY":
                if (!(value instanceof HarmonyActivityEntity)) {
                    HarmonyActivityEntity activity = new HarmonyActivityEntity();
                    activity.setHubId(intent.getStringExtra(RECEIVER + "EXTRA_HARMONY_HUB_ID"));
                    activity.setActivityId(intent.getStringExtra(RECEIVER + "EXTRA_HARMONY_ACTIVITY_ID"));
                    activity.setName(button.getName());
                    activity.setImageUrl(button.getImage());
                    value = activity;
                }
                HarmonyActivityEntity harmony = (HarmonyActivityEntity) value;
                // The Harmony action is read from the intent only while the entity lacks one, and
                // that includes an entity built just above.
                if (harmony.getAction() == null) {
                    harmony.setAction(HarmonyActivityEntity.HarmonyAction.fromString(
                            intent.getStringExtra(RECEIVER + "EXTRA_HARMONY_ACTION")));
                }
                break;
            case RECEIVER + "ACTION_ALEXA_COMMAND":
                if (!(value instanceof AlexaTextEntity)) {
                    AlexaTextEntity alexaText = new AlexaTextEntity();
                    alexaText.setText(intent.getStringExtra(RECEIVER + "EXTRA_ALEXA_TEXT"));
                    value = alexaText;
                }
                break;
            case RECEIVER + "ACTION_IFTTT":
                if (!(value instanceof IftttEntity)) {
                    IftttEntity ifttt = new IftttEntity();
                    ifttt.setName(intent.getStringExtra(RECEIVER + "EXTRA_IFTTT_ACTION"));
                    // Without the extra the dialog is shown.
                    ifttt.setShowAgain(intent.getBooleanExtra(RECEIVER + "EXTRA_IFTTT_SHOW_DIALOG", true));
                    value = ifttt;
                }
                // A new IFTTT button gets its preference id, which the trigger is looked up by
                String preference = intent.getStringExtra(RECEIVER + "EXTRA_IFTTT_PREFERENCE");
                // The id used is the one ensured at the start of the method; the changed intent is
                // set back on the button so that it travels with it.
                if (preference == null || preference.isEmpty()) {
                    intent.putExtra(RECEIVER + "EXTRA_IFTTT_PREFERENCE", button.getId());
                    button.setIntent(intent);
                }
                break;
        }
        // A value gets its command data id and this device's id only on its first save; a value
        // that already has an id keeps its device id too.
        if (value != null && value.getId() == null) {
            value.setId(newId(Tecla.FirebaseConstants.COMMAND_DATA_TABLE));
            value.setDeviceId(Tecla.persistence.getDeviceUuid());
        }
        // Storing the value back lets the next call find it by type and skip the rebuild.
        button.setCommandDataValue(value);

        // The record is a new object holding the button's current fields; only the command value
        // object is shared with the button.
        RemoteData remoteData = new RemoteData();
        remoteData.setId(button.getId());
        remoteData.setName(button.getName());
        remoteData.setImage(button.getImage());
        remoteData.setNumber(button.getNumber());
        remoteData.setTabNumber(button.getTabNumber());
        remoteData.setUserEmail(button.getUserEmail());
        remoteData.setCommandType(button.getCommandType());
        remoteData.setCommandDataValue(value);
        return remoteData;
    }

    /**
     * Gives the new button the place and identity of the one it replaces.
     */
    public static void replaceButtons(ButtonModel oldButton, ButtonModel newButton) {
        // Name, image, intent, command type and value stay those of the new button; only its
        // identity and place come from the old one, so a save of the new button is keyed by the
        // old button's id.
        newButton.setId(oldButton.getId());
        newButton.setNumber(oldButton.getNumber());
        newButton.setTabNumber(oldButton.getTabNumber());
        newButton.setUserEmail(oldButton.getUserEmail());
    }
}
