package com.cyrolor.e.helpers.harmony;

/**
 * Told when linking Harmony has finished, whether it succeeded or not.
 */
public interface HarmonyLoginListener {
    void onComplete();
}
