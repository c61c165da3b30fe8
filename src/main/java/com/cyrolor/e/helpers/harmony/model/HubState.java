/*
 * JSON model of a hub status reply, holding a result code and an untyped data object that
 * getHubState reduces to one integer state for a given activity.
 */
package com.cyrolor.e.helpers.harmony.model;

import com.cyrolor.e.helpers.harmony.HarmonyResponse;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model used for Json serialization and deserialization.
 */
public class HubState extends HarmonyResponse {

  @Key("code")
  private int code;

  @Key("data")
  private GenericJson data;

  public HubState() {

  }

  /**
   * A non-200 code is returned as is. For 200 it returns 0 if a different activity is current,
   * else activityStatus, else -1, and -1 also on malformed JSON. Example: data
   * {"currentAvActivity":5,"activityStatus":2} gives 2 for "5" and 0 for "7". activityId must be a
   * decimal string.
   */
  public Integer getHubState(String activityId) {
    try {
      switch (code) {
      case 200:
        JSONObject dataJson = new JSONObject(data.toString());
        if (dataJson.has("currentAvActivity")) {
          int currentAvActivity = dataJson.getInt("currentAvActivity");
          int requestedActivity = Integer.parseInt(activityId);
          // Another activity is running on the hub
          if (requestedActivity != currentAvActivity) {
            return 0;
          }
        }
        if (dataJson.has("activityStatus")) {
          return dataJson.getInt("activityStatus");
        }
        break;
      default:
        return code;
      }

    } catch (JSONException e) {
      e.printStackTrace();
    }
    return -1;
  }

}
