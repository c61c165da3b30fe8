/*
 * Lets Harmony JSON replies parse into GenericJson subclasses, with clone and set narrowed to
 * return this type so calls chain without casts.
 */
package com.cyrolor.e.helpers.harmony;

import com.google.api.client.json.GenericJson;

/**
 * Base of the Harmony cloud's JSON replies.
 */
public class HarmonyResponse extends GenericJson {

    @Override
    public HarmonyResponse clone() {
        return (HarmonyResponse) super.clone();
    }

    @Override
    public HarmonyResponse set(String fieldName, Object value) {
        return (HarmonyResponse) super.set(fieldName, value);
    }
}
