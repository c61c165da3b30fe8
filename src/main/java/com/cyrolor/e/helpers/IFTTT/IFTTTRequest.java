package com.cyrolor.e.helpers.IFTTT;

/**
 * Body of a button trigger post: {"preference":"<button id>","action":"<IFTTT trigger name>"}.
 */
public class IFTTTRequest {

    private String preference;
    private String action;

    public IFTTTRequest(String preference, String action) {
        this.preference = preference;
        this.action = action;
    }
}
