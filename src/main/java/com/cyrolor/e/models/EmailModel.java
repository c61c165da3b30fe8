/*
 * Serializable holder pairing a shared mail address with a name and a flag, stored as given with
 * no checks; the flag is false until set.
 */
package com.cyrolor.e.models;

import java.io.Serializable;

public class EmailModel implements Serializable {

  private String mailShared;
  private String name;
  private boolean shouldAddObserver;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getMailShared() {
    return mailShared;
  }

  public void setMailShared(String mailShared) {
    this.mailShared = mailShared;
  }

  public boolean isShouldAddObserver() {
    return shouldAddObserver;
  }

  public void setShouldAddObserver(boolean shouldAddObserver) {
    this.shouldAddObserver = shouldAddObserver;
  }
}
