package com.cyrolor.e.models.firebaseModels;

/**
 * What a button does. Stored by its string form (the constant's name) in Firebase and Room.
 */
public enum RemoteCommandIdentifier {
    VOLUME_UP,
    VOLUME_DOWN,
    CHANGE_VOLUME,
    LAUNCH_APP,
    RECENT_APPS,
    NOTIFICATIONS,
    SETTINGS,
    CALL_CONTACT,
    MESSAGE_CONTACT,
    SEND_EMAIL,
    ALEXA_RECORD,
    ALEXATEXT,
    HARMONY_ACTIVITY,
    IFTTT;

    /**
     * Inverse of toString. Returns null for an unknown or null name.
     */
    public static RemoteCommandIdentifier fromString(String identifier) {
        for (RemoteCommandIdentifier commandIdentifier : values()) {
            if (commandIdentifier.toString().equals(identifier)) {
                return commandIdentifier;
            }
        }
        return null;
    }
}
