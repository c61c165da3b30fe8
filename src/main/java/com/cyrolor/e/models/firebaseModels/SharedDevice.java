package com.cyrolor.e.models.firebaseModels;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

/**
 * A Tecla-e shared by its owner with an observer (sharedDevices/{key}), or a local one found by
 * Bluetooth. key is the node's push key and is not stored in the node. The BluetoothDevice is
 * transient, so it is dropped when the device is serialized.
 */
public class SharedDevice implements Serializable {

    private String key;
    private String idDevice;
    private String mailOwner;
    private String mailShared;
    private String name;
    private transient BluetoothDevice bluetoothDevice;

    public SharedDevice() {
    }

    public SharedDevice(String name) {
        this.name = name;
    }

    public SharedDevice(String name, BluetoothDevice bluetoothDevice) {
        this.name = name;
        this.bluetoothDevice = bluetoothDevice;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIdDevice() {
        return idDevice;
    }

    public void setIdDevice(String idDevice) {
        this.idDevice = idDevice;
    }

    public String getMailOwner() {
        return mailOwner;
    }

    public void setMailOwner(String mailOwner) {
        this.mailOwner = mailOwner;
    }

    public String getMailShared() {
        return mailShared;
    }

    public void setMailShared(String mailShared) {
        this.mailShared = mailShared;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }
}
