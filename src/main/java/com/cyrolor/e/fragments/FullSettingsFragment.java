/*
 * Extends the settings screen with switches for Alexa and Harmony linking and reacts to changes of
 * those switches and of the dark theme and font size preferences. Unchecking a switch unlinks the
 * service at once; checking it starts that service's login. updateUI refreshes the font size and
 * account summaries. After a standard UI delay it sets both switches from the stored link state,
 * re-enables them and hides the wait indicator. Logout clears link state, import state and the
 * local database before the base logout runs.
 */
package com.cyrolor.e.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.helpers.harmony.HarmonyLoginListener;
import com.cyrolor.e.models.ImportStateEnum;
import com.cyrolor.e.utils.DbUtil;
import com.cyrolor.e.utils.Persistence;

public class FullSettingsFragment extends SettingsFragment {

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        super.onCreatePreferences(savedInstanceState, rootKey);
        // Looked up here so that the change handlers below can read the switches' checked state.
        preferenceAlexa = (SwitchPreferenceCompat) findPreference(getString(R.string.alexa));
        preferenceHarmony = (SwitchPreferenceCompat) findPreference(getString(R.string.harmony));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if (getString(R.string.harmony).equals(key)) {
            harmonyClick();
        } else if (getString(R.string.alexa).equals(key)) {
            alexaClick();
        }
        else if(Persistence.Keys.PREF_DARK_THEME.equals(key)){
            // Theme and font size changes are pushed through FirebaseHelper before the screen is
            // refreshed.
            FirebaseHelper.getInstance().updateThemePreference();
            updateUI();
        }
        else if(Persistence.Keys.PREF_FONT_SIZE.equals(key)){
            FirebaseHelper.getInstance().updateFontPreference();
            updateUI();
        }
    }

    private void alexaClick() {
        // The shared preference has already changed when this runs, so isChecked gives the new
        // value: false means the user just turned Alexa off.
        if (!preferenceAlexa.isChecked()) {
            Tecla.persistence.unlinkAlexa();
            updateUI();
        } else {
            Tecla.getAlexaManager().logIn(null);
            action = ACTION_DEFAULT;
        }
    }

    private void harmonyClick() {
        if (!preferenceHarmony.isChecked()) {
            Tecla.persistence.unlinkHarmony();
            updateUI();
        } else {
            // The screen is refreshed only when the Harmony login listener reports completion.
            activity.linkHarmony(false, null, new HarmonyLoginListener(){
                @Override
                public void onComplete() {
                    updateUI();
                }
            });
        }
    }

    @Override
    protected void updateUI() {
        // The wait indicator is skipped only when showWait is false on entry; every call leaves it
        // true, so later refreshes show it.
        if(showWait){
            Tecla.getInstance().showWait(R.string.please_wait);
        }
        showWait = true;
        ListPreference listPreference = (ListPreference) findPreference(mResources.getString(R.string.PREF_FONT_SIZE));
        int index = listPreference.findIndexOfValue(Integer.toString(Tecla.persistence.getFontSize()));
        // A stored font size that matches no entry value gives -1 and falls back to index 1, the
        // second entry; the upper check also catches an index past the last entry.
        if (index < 0 || index > listPreference.getEntryValues().length - 1) {
            index = 1;
        }
        listPreference.setValueIndex(index);
        CharSequence currText = listPreference.getEntry();
        listPreference.setSummary(currText);
        preferenceName.setSummary(Tecla.persistence.getUserName());
        preferenceEmail.setSummary(Tecla.persistence.getUserEmail());
        // The switches stay disabled until the delayed task has set them from the stored link
        // state, so they cannot be toggled in between.
        preferenceHarmony.setEnabled(false);
        preferenceAlexa.setEnabled(false);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                preferenceHarmony.setChecked(Tecla.persistence.isHarmonyLinked());
                preferenceAlexa.setChecked(Tecla.persistence.isAlexaLinked());
                preferenceHarmony.setEnabled(true);
                preferenceAlexa.setEnabled(true);
                Tecla.getInstance().hideWait();
            }
        }, Tecla.MsWait.MS_WAIT_UI_STANDARD);
        action = ACTION_SHOW_PROGRESS;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Any returned result, such as one from a linking screen, refreshes the summaries and
        // switches.
        super.onActivityResult(requestCode, resultCode, data);
        updateUI();
    }

    @Override
    protected void userLogout() {
        // Unregistering first means preference changes made during logout are not delivered to
        // onSharedPreferenceChanged.
        Tecla.persistence.unregisterPreferencesListener(this);
        Tecla.persistence.unlinkHarmony();
        Tecla.persistence.unlinkAlexa();
        Tecla.persistence.setImportedData(ImportStateEnum.NONE);
        DbUtil.getInstance().emptyDatabase();
        super.userLogout();
        Tecla.persistence.clearRemoteData();
    }
}
