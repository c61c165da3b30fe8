package com.cyrolor.e.models.comunicationModels;

/**
 * The network the Tecla-e is asked to join: {"SSID":"name","pass":"password"}.
 */
public class WiFiLogin {

    private String SSID;
    private String pass;

    public WiFiLogin(String SSID, String pass) {
        this.SSID = SSID;
        this.pass = pass;
    }
}
