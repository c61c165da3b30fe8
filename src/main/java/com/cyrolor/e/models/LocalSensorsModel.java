/*
 * Mutable holder of four integer readings; as primitives, unset values read as 0, so unlike
 * DeviceInfo it cannot tell a missing reading from zero.
 */
package com.cyrolor.e.models;

public class LocalSensorsModel {

  private int bat;
  private int mtn;
  private int l8t;
  private int tmp;

  public int getBat() {
    return bat;
  }

  public void setBat(int bat) {
    this.bat = bat;
  }

  public int getMtn() {
    return mtn;
  }

  public void setMtn(int mtn) {
    this.mtn = mtn;
  }

  public int getL8t() {
    return l8t;
  }

  public void setL8t(int l8t) {
    this.l8t = l8t;
  }

  public int getTmp() {
    return tmp;
  }

  public void setTmp(int tmp) {
    this.tmp = tmp;
  }
}
