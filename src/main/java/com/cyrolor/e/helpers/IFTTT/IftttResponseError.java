package com.cyrolor.e.helpers.IFTTT;

/**
 * An error reply; error holds the message to show ({"error":"..."} binds onto it directly).
 */
public class IftttResponseError extends IFTTTResponse {

    private String error;

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
