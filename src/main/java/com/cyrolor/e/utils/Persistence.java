package com.cyrolor.e.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.models.ImportStateEnum;
import com.cyrolor.e.receivers.RemoteReceiver;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Wraps the default SharedPreferences, the same file the preference screens write, so listeners
 * registered here also see the changes made by those screens.
 */
public class Persistence {

    public static final String TAG = Persistence.class.getSimpleName();

    private static Persistence sInstance;
    private SharedPreferences mPrefs;

    /**
     * Buttons shown on an empty first tab, in this order.
     */
    private static final String[] DEFAULT_ACTIONS = {
            "com.cyrolor.e.receiver.ACTION_VOLUME_UP",
            "com.cyrolor.e.receiver.ACTION_VOLUME_DOWN",
            "com.cyrolor.e.receiver.ACTION_RECENT_APPS",
            "com.cyrolor.e.receiver.ACTION_NOTIFICATIONS",
            "com.cyrolor.e.receiver.ACTION_SETTINGS"};

    public static class Keys {
        /**
         * Must equal R.string.PREF_FONT_SIZE, the key of the font size ListPreference.
         */
        public static final String PREF_FONT_SIZE = "PREF_FONT_SIZE";
        public static final String PREF_DARK_THEME = "PREF_DARK_THEME";
        public static final String PREF_USER_NAME = "PREF_USER_NAME";
        public static final String PREF_USER_EMAIL = "PREF_USER_EMAIL";
        static final String PREF_HARMONY_TOKEN = "PREF_HARMONY_TOKEN";
        static final String PREF_IMPORTED_DATA = "PREF_IMPORTED_DATA";
        static final String PREF_ACTIVE_FRAGMENT = "PREF_ACTIVE_FRAGMENT";
        static final String PREF_DEVICE_UUID = "PREF_DEVICE_UUID";
        static final String PREF_DEEP_LINK_EMAIL = "PREF_DEEP_LINK_EMAIL";
        static final String PREF_DEVICE_UPDATE_TIMESTAMP = "PREF_DEVICE_UPDATE_TIMESTAMP";
    }

    public static class Values {
        /**
         * Text size in sp; the font size list stores its values as strings of such ints.
         */
        public static final int FONT_SIZE_REGULAR = 18;
    }

    private Persistence() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(Tecla.getInstance());
    }

    public static synchronized Persistence getInstance() {
        if (sInstance == null) {
            sInstance = new Persistence();
        }
        return sInstance;
    }

    public void registerPreferencesListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void unregisterPreferencesListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        mPrefs.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public int getFontSize() {
        // The ListPreference stores its value as a String.
        String size = mPrefs.getString(Keys.PREF_FONT_SIZE, null);
        try {
            return size == null ? Values.FONT_SIZE_REGULAR : Integer.parseInt(size);
        } catch (NumberFormatException e) {
            Log.w(TAG, "Invalid font size " + size);
            return Values.FONT_SIZE_REGULAR;
        }
    }

    public boolean getDarkState() {
        return mPrefs.getBoolean(Keys.PREF_DARK_THEME, false);
    }

    public void setDarkState(boolean dark) {
        mPrefs.edit().putBoolean(Keys.PREF_DARK_THEME, dark).apply();
    }

    public String getUserName() {
        return mPrefs.getString(Keys.PREF_USER_NAME, "");
    }

    public void setUserName(String name) {
        mPrefs.edit().putString(Keys.PREF_USER_NAME, name).apply();
    }

    public String getUserEmail() {
        return mPrefs.getString(Keys.PREF_USER_EMAIL, "");
    }

    public void setUserEmail(String email) {
        mPrefs.edit().putString(Keys.PREF_USER_EMAIL, email).apply();
    }

    public String getEmailFromDeepLink() {
        return mPrefs.getString(Keys.PREF_DEEP_LINK_EMAIL, "");
    }

    public void setEmailFromDeepLink(String email) {
        mPrefs.edit().putString(Keys.PREF_DEEP_LINK_EMAIL, email).apply();
    }

    public ImportStateEnum getImportedData() {
        return ImportStateEnum.valueOf(mPrefs.getString(Keys.PREF_IMPORTED_DATA, ImportStateEnum.NONE.name()));
    }

    public void setImportedData(ImportStateEnum state) {
        mPrefs.edit().putString(Keys.PREF_IMPORTED_DATA, state.name()).apply();
    }

    // The Alexa client keeps its own sign-in; the app asks it.
    public boolean isAlexaLinked() {
        return Tecla.getAlexaManager().isLoggedIn();
    }

    public void unlinkAlexa() {
        Tecla.getAlexaManager().logOut();
    }

    public String getHarmonyToken() {
        return mPrefs.getString(Keys.PREF_HARMONY_TOKEN, "");
    }

    public void setHarmonyToken(String token) {
        mPrefs.edit().putString(Keys.PREF_HARMONY_TOKEN, token).apply();
    }

    public boolean isHarmonyLinked() {
        return !getHarmonyToken().isEmpty();
    }

    public void unlinkHarmony() {
        setHarmonyToken("");
    }

    /**
     * The section shown last, one of MainActivity.SECTION_*; the remote (0) by default.
     */
    public int getActiveFragment() {
        return mPrefs.getInt(Keys.PREF_ACTIVE_FRAGMENT, 0);
    }

    public void setActiveFragment(int section) {
        mPrefs.edit().putInt(Keys.PREF_ACTIVE_FRAGMENT, section).apply();
    }

    /**
     * Generated once and kept: the device is registered in Firebase under this id.
     */
    public synchronized String getDeviceUuid() {
        String uuid = mPrefs.getString(Keys.PREF_DEVICE_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            mPrefs.edit().putString(Keys.PREF_DEVICE_UUID, uuid).commit();
        }
        return uuid;
    }

    /**
     * 0 means never updated.
     */
    public long getDeviceUpdateTimestamp() {
        return mPrefs.getLong(Keys.PREF_DEVICE_UPDATE_TIMESTAMP, 0);
    }

    public void setDeviceUpdateTimestamp(long timestamp) {
        mPrefs.edit().putLong(Keys.PREF_DEVICE_UPDATE_TIMESTAMP, timestamp).apply();
    }

    /**
     * Builds the default buttons of the first tab. With a signed-in user they are saved like any
     * added button, so that they can be renamed, sorted and deleted.
     */
    public ArrayList<ButtonModel> getDefaultButtons() {
        ArrayList<ButtonModel> buttons = new ArrayList<>();
        for (int i = 0; i < DEFAULT_ACTIONS.length; i++) {
            ButtonModel btn = new ButtonModel(RemoteReceiver.getIntent(DEFAULT_ACTIONS[i]));
            btn.setName(RemoteReceiver.getLabel(DEFAULT_ACTIONS[i]));
            btn.setNumber(i);
            btn.setTabNumber(0);
            btn.setUserEmail(getUserEmail());
            if (Tecla.firebase.isLogged()) {
                FirebaseHelper.getInstance().saveButtonToFirebase(btn);
            }
            buttons.add(btn);
        }
        return buttons;
    }

    /**
     * Forgets the signed-in user's remote settings and data kept here.
     */
    public void clearRemoteData() {
        mPrefs.edit()
                .remove(Keys.PREF_USER_NAME)
                .remove(Keys.PREF_USER_EMAIL)
                .remove(Keys.PREF_DARK_THEME)
                .remove(Keys.PREF_FONT_SIZE)
                .remove(Keys.PREF_ACTIVE_FRAGMENT)
                .remove(Keys.PREF_DEEP_LINK_EMAIL)
                .remove(Keys.PREF_DEVICE_UPDATE_TIMESTAMP)
                .apply();
    }
}
