/*
 * Shows a dialog from the given activity saying an internet connection is required, with OK and
 * cancel choices.
 */
package com.cyrolor.e.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;

/**
 * Tells the user that an action needs network, offering the wireless settings.
 */
public class NetworkConnectionUtil {

    public static void showInternetRequirement(final Activity activity) {
        Tecla.showComplexDialogMessage(activity, activity.getString(R.string.requirement_internet_connection),
                activity.getString(R.string.ok_string), activity.getString(R.string.cancel),
                new Tecla.AlertInterface() {
                    @Override
                    public void onButtonClicked(boolean yesButton) {
                        // Only a yes answer opens the system wireless settings, started from the
                        // same activity; otherwise nothing is done here.
                        if (yesButton) {
                            activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        }
                    }
                });
    }
}
