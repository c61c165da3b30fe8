/*
 * Room stores this command value in app_entities, keyed by the id inherited from RemoteDataValue,
 * which also supplies deviceId. name, icon and deviceType are free strings that no setter checks.
 */
package com.cyrolor.e.models.firebaseModels;

import android.arch.persistence.room.Entity;

/**
 * An app a button launches. url holds the package name of an Android app.
 */
@Entity(tableName = "app_entities")
public class AppEntity extends RemoteDataValue {

    private String name;
    private String url;
    private String icon;
    private String deviceType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }
}
