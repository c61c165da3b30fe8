package com.cyrolor.e.helpers.IFTTT;

/**
 * Reply to a trigger post; responseCode is the HTTP status.
 */
public class IFTTTResponse {

    private int responseCode;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }
}
