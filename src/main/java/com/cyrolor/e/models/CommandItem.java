/*
 * One command identified by an action string, from which an icon and a label are derived on each
 * call. Both getters cover the same nine device and contact actions and use the same icons as
 * ButtonModel.getActionDrawable. Unlike ButtonModel they switch on the raw action, so the action
 * must not be null.
 */
package com.cyrolor.e.models;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;

public class CommandItem {

  /**
   * Set only by the constructor; a null value makes getIcon and getLabel throw
   * NullPointerException, since a switch on a null String does so.
   */
  private String action;

  public CommandItem(String action) {
    this.action = action;
  }

  public String getAction() {
    return action;
  }

  /**
   * Returns null for any action outside the nine listed, such as the other receiver actions that
   * ButtonModel maps.
   */
  public Drawable getIcon() {
    Drawable drawable = null;
    switch (action) {
      case "com.cyrolor.e.receiver.ACTION_VOLUME_UP":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_volume_up);
        break;
      case "com.cyrolor.e.receiver.ACTION_VOLUME_DOWN":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_volume_down);
        break;
      case "com.cyrolor.e.receiver.ACTION_LAUNCH_APP":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_launch);
        break;
      case "com.cyrolor.e.receiver.ACTION_CALL_CONTACT":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_phone_call);
        break;
      case "com.cyrolor.e.receiver.ACTION_MESSAGE_CONTACT":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_message);
        break;
      case "com.cyrolor.e.receiver.ACTION_EMAIL_CONTACT":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_mail);
        break;
      case "com.cyrolor.e.receiver.ACTION_RECENT_APPS":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_apps);
        break;
      case "com.cyrolor.e.receiver.ACTION_NOTIFICATIONS":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_notifications);
        break;
      case "com.cyrolor.e.receiver.ACTION_SETTINGS":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_settings);
        break;
    }
    return drawable;
  }

  /**
   * Labels are read from string resources through the static Tecla.resources, which must be set
   * before this is called; unlisted actions give null.
   */
  public String getLabel() {
    String label = null;
    switch (action) {
      case "com.cyrolor.e.receiver.ACTION_CALL_CONTACT":
        label = Tecla.resources.getString(R.string.call_contact);
        break;
      case "com.cyrolor.e.receiver.ACTION_MESSAGE_CONTACT":
        label = Tecla.resources.getString(R.string.message_contact);
        break;
      case "com.cyrolor.e.receiver.ACTION_EMAIL_CONTACT":
        label = Tecla.resources.getString(R.string.email_contact);
        break;
      case "com.cyrolor.e.receiver.ACTION_LAUNCH_APP":
        label = Tecla.resources.getString(R.string.launch_app);
        break;
      case "com.cyrolor.e.receiver.ACTION_VOLUME_UP":
        label = Tecla.resources.getString(R.string.volume_up);
        break;
      case "com.cyrolor.e.receiver.ACTION_VOLUME_DOWN":
        label = Tecla.resources.getString(R.string.volume_down);
        break;
      case "com.cyrolor.e.receiver.ACTION_RECENT_APPS":
        label = Tecla.resources.getString(R.string.recent_apps);
        break;
      case "com.cyrolor.e.receiver.ACTION_NOTIFICATIONS":
        label = Tecla.resources.getString(R.string.notifications);
        break;
      case "com.cyrolor.e.receiver.ACTION_SETTINGS":
        label = Tecla.resources.getString(R.string.settings);
        break;
    }
    return label;
  }
}
