/*
 * Pairs a SharedDevice with its latest DeviceInfo and a flag telling whether the device is local.
 * Neither constructor sets deviceInfo, so it stays null until setDeviceInfo is called. The
 * no-argument constructor also leaves sharedDevice null and isLocal false.
 */
package com.cyrolor.e.models;

import com.cyrolor.e.models.firebaseModels.SharedDevice;

import java.io.Serializable;

public class MonitorDevice implements Serializable {

  private SharedDevice sharedDevice;
  private DeviceInfo deviceInfo;
  private boolean isLocal;

  public MonitorDevice() {

  }

  public MonitorDevice(SharedDevice sharedDevice, boolean isLocal) {
    this.sharedDevice = sharedDevice;
    this.isLocal = isLocal;
  }

  public SharedDevice getSharedDevice() {
    return sharedDevice;
  }

  public void setSharedDevice(SharedDevice sharedDevice) {
    this.sharedDevice = sharedDevice;
  }

  public DeviceInfo getDeviceInfo() {
    return deviceInfo;
  }

  public void setDeviceInfo(DeviceInfo deviceInfo) {
    this.deviceInfo = deviceInfo;
  }

  public boolean isLocal() {
    return isLocal;
  }

  public void setLocal(boolean local) {
    isLocal = local;
  }
}
