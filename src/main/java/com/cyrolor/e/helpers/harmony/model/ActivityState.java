package com.cyrolor.e.helpers.harmony.model;

import com.cyrolor.e.helpers.harmony.HarmonyResponse;
import com.google.api.client.util.Key;

/**
 * Model used for Json serializations and deserializations.
 */
public class ActivityState extends HarmonyResponse {

  @Key("code")
  private int code;

  /**
   * Returns the raw "code" value, which is 0 when the key was absent.
   */
  public final int getState() {
    return code;
  }
}
