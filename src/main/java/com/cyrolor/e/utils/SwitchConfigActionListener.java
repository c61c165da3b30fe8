package com.cyrolor.e.utils;

/**
 * Steps of the switch configuration dialogs (configure, action, command, summary), reported to
 * TeclaESwitchesFragment.
 */
public interface SwitchConfigActionListener {

    void onBackPressed();

    void onConfigCancel();

    void onPortReceived(int switchId);

    void onActionSelected(int switchId, int action);

    void onCommandSelected(int switchId, int action, int command);

    void onRestoreSelected(int switchId, int action);

    void onConfigurationFinish(int switchId, int action, int command);
}
