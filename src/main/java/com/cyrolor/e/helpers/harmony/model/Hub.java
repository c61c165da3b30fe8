/*
 * JSON model of one hub entry: name, numeric status, message and a nested response object kept as
 * untyped GenericJson for callers to inspect. Unlike the sibling models it extends GenericJson
 * directly; clone and set only narrow their return types to Hub.
 */
package com.cyrolor.e.helpers.harmony.model;

import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

/**
 * Model used for Json serialization and deserialization.
 */
public class Hub extends GenericJson {

  @Key("name")
  private String name;

  @Key("status")
  private int status;

  @Key("message")
  private String message;

  @Key("response")
  private GenericJson response;

  public final String getName() {
    return name;
  }

  public final int getStatus() {
    return status;
  }

  public final String getMessage() {
    return message;
  }

  public final GenericJson getResponse() {
    return response;
  }

  @Override
  public Hub clone() {
    return (Hub) super.clone();
  }

  @Override
  public Hub set(String fieldName, Object value) {
    return (Hub) super.set(fieldName, value);
  }

}
