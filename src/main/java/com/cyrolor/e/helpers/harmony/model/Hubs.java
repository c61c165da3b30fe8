/*
 * JSON model of a map of hubs keyed by hub id, which both accessors re-parse with org.json from
 * the GenericJson string form. getHubs returns that map with each hub tagged by its own key, and
 * getActivities flattens every hub's response.data.activities into HarmonyActivityEntity rows.
 * Each call parses afresh, so edits to a returned object never reach the model.
 */
package com.cyrolor.e.helpers.harmony.model;

import android.util.Log;

import com.cyrolor.e.helpers.harmony.HarmonyResponse;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;
import com.google.api.client.json.GenericJson;
import com.google.api.client.util.Key;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Model used for Json serializations and deserializations. 
 */
public class Hubs extends HarmonyResponse {

  private static final String TAG = Hubs.class.getSimpleName();

  @Key("hubs")
  private GenericJson hubs;

  /**
   * Each hub value must be a JSON object, and it gains an "id" field equal to its key, so
   * {"h1":{...}} becomes {"h1":{...,"id":"h1"}}. A JSONException is logged and the object is
   * returned as far as it got, or empty if parsing itself failed.
   */
  public final JSONObject getHubs() {
    JSONObject jsonHubs = new JSONObject();
    try {
      jsonHubs = new JSONObject(hubs.toString());

      Iterator<String> iter = jsonHubs.keys();
      while (iter.hasNext()) {
        String key = iter.next();

        JSONObject hub = (JSONObject) jsonHubs.get(key);
        hub.put("id", key);
        Log.d(TAG, hub.toString());
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return jsonHubs;
  }

  /**
   * Hubs without the response.data.activities path and activities without a name are skipped, and
   * image is optional. Example: {"h1":{"response":{"data":{"activities":{"10":{"name":"TV"}}}}}}
   * yields one entity named TV with hubId h1 and activityId 10. Unlike getHubs, JSON errors reach
   * the caller.
   */
  public final ArrayList<HarmonyActivityEntity> getActivities() throws JSONException {
    ArrayList<HarmonyActivityEntity> activities = new ArrayList<>();
    JSONObject jsonHubs = new JSONObject(hubs.toString());
    Iterator<String> iter = jsonHubs.keys();
    while (iter.hasNext()) {
      String key = iter.next();

      JSONObject hub = (JSONObject) jsonHubs.get(key);
      if (hub.has("response") && hub.getJSONObject("response").has("data") &&
          hub.getJSONObject("response").getJSONObject("data").has("activities")) {
        JSONObject activitiesJson =
            hub.getJSONObject("response").getJSONObject("data").getJSONObject("activities");

        Iterator<String> activitiesIter = activitiesJson.keys();

        while (activitiesIter.hasNext()) {
          String activityId = activitiesIter.next();
          JSONObject activity = (JSONObject) activitiesJson.get(activityId);
          if (activity.has("name")) {
            HarmonyActivityEntity activityEntity = new HarmonyActivityEntity();
            activityEntity.setName((String) activity.get("name"));

            activityEntity.setHubId(key);
            activityEntity.setActivityId(activityId);

            if (activity.has("image")) {
              activityEntity.setImageUrl(activity.getString("image"));
            }
            activities.add(activityEntity);
          }
        }
      }
    }
    return activities;
  }

  @Override
  public Hubs clone() {
    return (Hubs) super.clone();
  }

  @Override
  public Hubs set(String fieldName, Object value) {
    return (Hubs) super.set(fieldName, value);
  }

}
