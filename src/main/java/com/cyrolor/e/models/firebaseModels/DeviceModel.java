package com.cyrolor.e.models.firebaseModels;

import java.io.Serializable;

/**
 * A device of the user (devices/{uid}/{idDevice}). timestamp is stored negated, so an ascending
 * sort lists the most recently touched device first.
 */
public class DeviceModel implements Serializable {

    private String idDevice;
    private String model;
    private String type;
    private long timestamp;

    public String getIdDevice() {
        return idDevice;
    }

    public void setIdDevice(String idDevice) {
        this.idDevice = idDevice;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
