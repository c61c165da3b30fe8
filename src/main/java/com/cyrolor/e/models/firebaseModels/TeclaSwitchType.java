package com.cyrolor.e.models.firebaseModels;

/**
 * What a Tecla-e switch event does. Stored by its string form (the constant's name).
 */
public enum TeclaSwitchType {
    IFTTT,
    KEY_EVENT,
    NEXT_DEVICE;

    /**
     * Inverse of toString. Returns null for an unknown or null name.
     */
    public static TeclaSwitchType fromString(String type) {
        for (TeclaSwitchType switchType : values()) {
            if (switchType.toString().equals(type)) {
                return switchType;
            }
        }
        return null;
    }
}
