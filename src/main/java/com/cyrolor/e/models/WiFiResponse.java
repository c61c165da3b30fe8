package com.cyrolor.e.models;

/**
 * A Wi-Fi network the Tecla-e sees: its SSID and whether it needs a password.
 */
public class WiFiResponse {

    public enum Type {
        OPEN, SECURED
    }

    private String SSID;
    private Type type;
    private boolean showDivider;

    public WiFiResponse(String SSID, Type type, boolean showDivider) {
        this.SSID = SSID;
        this.type = type;
        this.showDivider = showDivider;
    }

    public String getSSID() {
        return SSID;
    }

    public Type getType() {
        return type;
    }

    public boolean showDivider() {
        return showDivider;
    }
}
