package com.cyrolor.e.app;

/**
 * Keys of the Tecla-e settings preferences (xml/prefs_teclae_settings).
 */
public class Constants {
    public static final String PREF_FIRMWARE = "PREF_FIRMWARE";
    public static final String PREF_WIFI = "PREF_WIFI";
}
