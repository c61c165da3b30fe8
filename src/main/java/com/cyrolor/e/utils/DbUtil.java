/*
 * Keeps the remote's button preferences, their command entities and the switch dialog rows in the
 * Room database, through a lazily created singleton whose AppDatabase is injected in its
 * constructor. Saving writes only local tables, while deleting, renaming and moving a button also
 * call FirebaseHelper after the local change. Command entities are routed to their table by
 * command identifier when saving and by runtime type when deleting. emptyDatabase clears every
 * table handled here but leaves Firebase alone.
 */
package com.cyrolor.e.utils;

import android.util.Log;

import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.helpers.databaseHelper.AppDatabase;
import com.cyrolor.e.helpers.databaseHelper.Converters;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.models.TeclaSwitchDb;
import com.cyrolor.e.models.firebaseModels.AlexaTextEntity;
import com.cyrolor.e.models.firebaseModels.AppEntity;
import com.cyrolor.e.models.firebaseModels.ContactEntity;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;
import com.cyrolor.e.models.firebaseModels.IftttEntity;
import com.cyrolor.e.models.firebaseModels.PreferenceModel;
import com.cyrolor.e.models.firebaseModels.RemoteData;
import com.cyrolor.e.models.firebaseModels.RemoteDataValue;

import javax.inject.Inject;

/**
 * Local (Room) side of the remote's buttons and the switch dialogs. Button edits are mirrored to
 * Firebase through FirebaseHelper.
 */
public class DbUtil {

    public static final String TAG = DbUtil.class.getSimpleName();

    private static DbUtil sInstance;

    @Inject
    AppDatabase appDatabase;

    /**
     * Injection happens here, so the application object and its component must exist before the
     * first getInstance call.
     */
    private DbUtil() {
        Tecla.getInstance().getAppComponent().inject(this);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized DbUtil getInstance() {
        if (sInstance == null) {
            sInstance = new DbUtil();
        }
        return sInstance;
    }

    /**
     * Stores the preference of this device and its command entity in the table of its type.
     */
    public void saveRemoteData(RemoteData remoteData) {
        // The converted preference is given the record's own id and is marked as coming from an
        // Android device.
        PreferenceModel preference = Converters.preferenceFromRemoteData(remoteData);
        preference.setId(remoteData.getId());
        preference.setIsAndroid(true);
        appDatabase.preferenceDao().insertPreference(preference);

        RemoteDataValue value = remoteData.getCommandDataValue();
        // The preference is saved even when there is no command; only the entity step is skipped.
        if (value == null || remoteData.getCommandType() == null) {
            return;
        }
        // The instanceof checks skip the insert when the value's type does not fit the identifier;
        // identifiers with no case, such as the volume ones, store no entity at all.
        switch (remoteData.getCommandType().getCommandIdentifier()) {
            case CALL_CONTACT:
            case MESSAGE_CONTACT:
            case SEND_EMAIL:
                if (value instanceof ContactEntity)
                    appDatabase.contactEntityDao().insertContactEntity((ContactEntity) value);
                break;
            case HARMONY_ACTIVITY:
                if (value instanceof HarmonyActivityEntity)
                    appDatabase.harmonyActivityEntityDao().insertHarmonyActivityEntity((HarmonyActivityEntity) value);
                break;
            case LAUNCH_APP:
                if (value instanceof AppEntity)
                    appDatabase.appEntityDao().insertAppEntity((AppEntity) value);
                break;
            case ALEXATEXT:
                if (value instanceof AlexaTextEntity)
                    appDatabase.alexaTextDao().insertAlexaTextEntity((AlexaTextEntity) value);
                break;
            case IFTTT:
                if (value instanceof IftttEntity)
                    appDatabase.iftttEntityDao().insertIftttEntity((IftttEntity) value);
                break;
            default:
                break;
        }
    }

    /**
     * Deletes the button's preference and command entity here and in Firebase.
     */
    public void deletePreference(ButtonModel button) {
        // A button without an id has no stored row to find, so the method stops before touching
        // either store.
        if (button.getId() == null) {
            Log.w(TAG, "Button " + button.getName() + " was never saved");
            return;
        }
        PreferenceModel preference = appDatabase.preferenceDao().getById(button.getId());
        if (preference != null) {
            appDatabase.preferenceDao().delete(preference);
        }
        // The entity table is picked by the value's runtime type; a null value, or one of another
        // type, deletes no entity.
        RemoteDataValue value = button.getCommandDataValue();
        if (value instanceof ContactEntity) {
            appDatabase.contactEntityDao().delete((ContactEntity) value);
        } else if (value instanceof HarmonyActivityEntity) {
            appDatabase.harmonyActivityEntityDao().delete((HarmonyActivityEntity) value);
        } else if (value instanceof AppEntity) {
            appDatabase.appEntityDao().delete((AppEntity) value);
        } else if (value instanceof AlexaTextEntity) {
            appDatabase.alexaTextDao().delete((AlexaTextEntity) value);
        } else if (value instanceof IftttEntity) {
            appDatabase.iftttEntityDao().delete((IftttEntity) value);
        }
        // The Firebase deletion runs whether or not a local row was found.
        FirebaseHelper.getInstance().deleteRemote(button);
    }

    public void updatePreferenceName(String preferenceId, String name) {
        // A null id ends the call before either store is touched; otherwise Room is updated first,
        // then Firebase.
        if (preferenceId == null) {
            return;
        }
        appDatabase.preferenceDao().updatePreferenceName(preferenceId, name);
        FirebaseHelper.getInstance().updatePreferenceName(preferenceId, name);
    }

    public void updatePreferencePosition(String preferenceId, int position) {
        // Same order as the rename: a null id does nothing, otherwise Room is updated first, then
        // Firebase.
        if (preferenceId == null) {
            return;
        }
        appDatabase.preferenceDao().updatePreferencePosition(preferenceId, position);
        FirebaseHelper.getInstance().updatePreferencePosition(preferenceId, position);
    }

    public void saveIftttEntity(IftttEntity iftttEntity) {
        // Only the local table is written; Firebase is not called here.
        appDatabase.iftttEntityDao().insertIftttEntity(iftttEntity);
    }

    /**
     * Sets whether the switch's configuration dialog shows again, adding its row when missing.
     */
    public void updateSwitch(String losantId, int switchId, boolean showAgain) {
        // Rows are looked up by the pair of losant id and switch id; a pair with no row gets a new
        // one carrying the given flag.
        TeclaSwitchDb switchDb = appDatabase.teclaSwitchDao().getById(losantId, switchId);
        if (switchDb == null) {
            switchDb = new TeclaSwitchDb();
            switchDb.setLosantId(losantId);
            switchDb.setSwitchId(switchId);
            switchDb.setShowAgain(showAgain);
            appDatabase.teclaSwitchDao().insertTeclaSwitch(switchDb);
        } else {
            // An existing row is updated through its own row id rather than by the pair.
            appDatabase.teclaSwitchDao().updateTeclaConfigured(switchDb.getId(), showAgain);
        }
    }

    public void deleteSwitch(String losantId, int switchId) {
        TeclaSwitchDb switchDb = appDatabase.teclaSwitchDao().getById(losantId, switchId);
        if (switchDb != null) {
            appDatabase.teclaSwitchDao().delete(switchDb);
        }
    }

    /**
     * Only the Room tables are cleared; Firebase data and SharedPreferences stay untouched.
     */
    public void emptyDatabase() {
        appDatabase.preferenceDao().nukeTable();
        appDatabase.contactEntityDao().nukeTable();
        appDatabase.harmonyActivityEntityDao().nukeTable();
        appDatabase.appEntityDao().nukeTable();
        appDatabase.alexaTextDao().nukeTable();
        appDatabase.iftttEntityDao().nukeTable();
        appDatabase.teclaSwitchDao().nukeTable();
    }
}
