/*
 * Maps the id and name JSON keys of a Harmony activity onto private fields through @Key. clone and
 * set are narrowed to return Activity so calls chain without casts.
 */
package com.cyrolor.e.helpers.harmony.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model used for Json serializations and deserializations.
 */
public class Activity extends GenericJson {

  @Key("id")
  private String id;

  @Key("name")
  private String name;

  @Override
  public Activity clone() {
    return (Activity) super.clone();
  }

  @Override
  public Activity set(String fieldName, Object value) {
    return (Activity) super.set(fieldName, value);
  }

}
