/*
 * Serializable snapshot of one device's address, age text, image and sensor readings. The fields
 * are package-private, so code in this package may set them directly as well as through the
 * setters. Only the image is lost on serialization and comes back null.
 */
package com.cyrolor.e.models;

import android.graphics.Bitmap;

import java.io.Serializable;

public class DeviceInfo implements Serializable {

  String address;
  String age;
  // A Bitmap cannot be serialized, so the image is not carried along with the readings.
  transient Bitmap image;
  /**
   * Boxed types, so a reading that was never set stays null rather than reading as zero.
   */
  Integer batt;
  Double lat, lon;
  Integer temp;
  Integer motion, light;

  public DeviceInfo() {

  }

  public DeviceInfo(String address, String age, Bitmap image) {
    this.address = address;
    this.age = age;
    this.image = image;
  }

  public Double getLat() {
    return lat;
  }

  public Double getLon() {
    return lon;
  }

  public void setLat(Double lat) {
    this.lat = lat;
  }

  public void setLon(Double lon) {
    this.lon = lon;
  }

  public void setAddress(String address) {
    this.address = address;
  }

  public void setAge(String age) {
    this.age = age;
  }

  public void setImage(Bitmap image) {
    this.image = image;
  }

  /**
   * Unlike the other setters this takes a primitive, so batt cannot be reset to null through it.
   */
  public void setBatt(int batt) {
    this.batt = batt;
  }

  public void setTemp(Integer temp) {
    this.temp = temp;
  }

  public void setMotion(Integer motion) {
    this.motion = motion;
  }

  public String getAddress() {
    return address;
  }

  public String getAge() {
    return age;
  }

  public Bitmap getImage() {
    return image;
  }

  public Integer getBatt() {
    return batt;
  }

  public Integer getTemp() {
    return temp;
  }

  public Integer getMotion() {
    return motion;
  }

  public Integer getLight() {
    return light;
  }

  public void setLight(Integer light) {
    this.light = light;
  }
}
