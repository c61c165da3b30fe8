package com.cyrolor.e.models.comunicationModels;

/**
 * The Tecla-e's Wi-Fi state as it sends it: {"cx":1,"sc":0,"SSID":"name"}. cx is 1 when
 * connected, sc is 0 for an open network and SSID is "" when no network is configured.
 */
public class WiFiStatus {

    private int cx;
    private int sc;
    private String SSID;

    public int getCx() {
        return cx;
    }

    public int getSc() {
        return sc;
    }

    public String getSSID() {
        return SSID;
    }
}
