/*
 * JSON model whose "data" array is bound to the activities list; clone and set are overridden only
 * to narrow their return types to Activities, so chained calls need no cast.
 */
package com.cyrolor.e.helpers.harmony.model;

import com.cyrolor.e.helpers.harmony.HarmonyResponse;
import com.google.api.client.util.Key;

import java.util.List;

/**
 * Model used for Json serializations and deserializations. 
 */
public class Activities extends HarmonyResponse {

  @Key("data")
  private List<Activity> activities;

  public final List<Activity> getActivities() {
    return activities;
  }

  @Override
  public Activities clone() {
    return (Activities) super.clone();
  }

  @Override
  public Activities set(String fieldName, Object value) {
    return (Activities) super.set(fieldName, value);
  }

}
