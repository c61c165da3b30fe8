package com.cyrolor.e.models.firebaseModels;

import android.arch.persistence.room.PrimaryKey;

import java.io.Serializable;

/**
 * Base of every command value a button carries. The id keys its commandData node and its Room
 * row; deviceId is the device the value was saved for.
 */
public class RemoteDataValue implements Serializable {

    @PrimaryKey
    private String id;
    private String deviceId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
