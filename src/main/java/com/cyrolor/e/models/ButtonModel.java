/*
 * Button model whose action is an Android Intent stored as an intent-scheme URI string, which
 * keeps the object serializable and lets the Intent be rebuilt on demand. Every accessor re-parses
 * that string through getIntent. getAction feeds the switches in getName, getActionDrawable and
 * getTargetDrawable, which pick a name tweak, an action icon and a target icon from the app
 * resources. Name and image come from the RemoteData base.
 */
package com.cyrolor.e.models;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.BitmapHelper;
import com.cyrolor.e.models.firebaseModels.RemoteData;

import java.io.Serializable;
import java.net.URISyntaxException;

/**
 * Button whose action is kept as an intent URI.
 */
public class ButtonModel extends RemoteData implements Serializable {

  /**
   * Intent serialized with Intent.URI_INTENT_SCHEME; stays null until a non-null intent is set.
   */
  private String intentUri;

  public ButtonModel(Intent intent) {
    super();
    setIntent(intent);
  }

  /**
   * Builds a fresh Intent from intentUri on each call, so changes to the returned Intent are kept
   * only if passed back to setIntent. Returns null when no URI is stored or it fails to parse.
   */
  public Intent getIntent() {
    Intent intent = null;
    if (intentUri != null) {
      try {
        intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
      } catch (URISyntaxException e) {
        e.printStackTrace();
      }
    }
    return intent;
  }

  /**
   * A null intent leaves the stored URI unchanged rather than clearing it.
   */
  public void setIntent(Intent intent) {
    if (intent != null) {
      intentUri = intent.toUri(Intent.URI_INTENT_SCHEME);
    }
  }

  /**
   * For the three contact actions, slashes in the base name become spaces, so "Home/Mobile"
   * becomes "Home Mobile"; other names pass through unchanged.
   */
  @Override
  public String getName() {

    String name;

    // String.valueOf turns a null action into "null", which falls to the default branch instead of
    // throwing.
    switch (String.valueOf(getAction())) {
      case "com.cyrolor.e.receiver.ACTION_CALL_CONTACT":
      case "com.cyrolor.e.receiver.ACTION_MESSAGE_CONTACT":
      case "com.cyrolor.e.receiver.ACTION_EMAIL_CONTACT":
        name = super.getName().replace("/", " ");
        break;
      default:
        name = super.getName();
        break;
    }

    return name;
  }

  /**
   * Null when there is no intent or the intent carries no action.
   */
  public String getAction() {
    Intent intent = getIntent();
    String action = null;
    if (intent != null) {
      action = intent.getAction();
    }
    return action;
  }

  /**
   * Small icon for the kind of action; unlisted actions, including ACTION_HARMONY and a null
   * action, give null.
   */
  public Drawable getActionDrawable() {
    String action = getAction();
    Drawable drawable = null;

    switch (String.valueOf(action)) {
      case "com.cyrolor.e.receiver.ACTION_ALEXA_COMMAND":
      case "com.cyrolor.e.receiver.ACTION_IFTTT":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_send);
        break;
      case "com.cyrolor.e.receiver.ACTION_CHANGE_VOLUME":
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
      case "com.cyrolor.e.receiver.ACTION_ALEXA_RECORD":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_talk);
        break;
    }

    return drawable;
  }

  /**
   * Icon for what the action targets. Launch-app buttons flagged as Android use the installed
   * app's own icon, and contact buttons use the stored image; unmatched actions give null.
   */
  public Drawable getTargetDrawable() {
    String action = getAction();
    Drawable drawable = null;

    switch (String.valueOf(action)) {
      case "com.cyrolor.e.receiver.ACTION_ALEXA_RECORD":
      case "com.cyrolor.e.receiver.ACTION_ALEXA_COMMAND":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_alexa_voice);
        break;
      case "com.cyrolor.e.receiver.ACTION_IFTTT":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_if);
        break;
      case "com.cyrolor.e.receiver.ACTION_HARMONY":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_harmony);
        break;
      case "com.cyrolor.e.receiver.ACTION_CHANGE_VOLUME":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_apple);
        break;
      case "com.cyrolor.e.receiver.ACTION_LAUNCH_APP":
        // getIntent is non-null here because the action matched. The extra defaults to false, so a
        // launch intent without it gets the non-Android icon.
        boolean android =
            getIntent().getBooleanExtra("com.cyrolor.e.receiver.EXTRA_PACKAGE_IS_ANDROID", false);
        if (android) {
          String packageName =
              getIntent().getStringExtra("com.cyrolor.e.receiver.EXTRA_PACKAGE_NAME");

          // A package that is not installed falls back to the generic Android icon.
          try {
            PackageManager pm = Tecla.getInstance().getPackageManager();
            drawable = pm.getApplicationIcon(packageName);
          } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_android);
          }
        } else {
          drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_apple);
        }
        break;

      // The volume, recent-apps, notifications and settings actions all share the smartphone icon.
      case "com.cyrolor.e.receiver.ACTION_VOLUME_UP":
      case "com.cyrolor.e.receiver.ACTION_VOLUME_DOWN":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_smartphone);
        break;
      case "com.cyrolor.e.receiver.ACTION_RECENT_APPS":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_smartphone);
        break;
      case "com.cyrolor.e.receiver.ACTION_NOTIFICATIONS":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_smartphone);
        break;
      case "com.cyrolor.e.receiver.ACTION_SETTINGS":
        drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_smartphone);
        break;
      case "com.cyrolor.e.receiver.ACTION_CALL_CONTACT":
      case "com.cyrolor.e.receiver.ACTION_MESSAGE_CONTACT":
      case "com.cyrolor.e.receiver.ACTION_EMAIL_CONTACT":
        // An empty image string counts as missing and shows the grey avatar; otherwise
        // BitmapHelper turns the stored image value into the drawable.
        if (getImage() != null && !getImage().isEmpty()) {
          BitmapHelper bitmapHelper = new BitmapHelper(Tecla.getInstance());
          drawable = bitmapHelper.getDrawable(getImage());
        } else {
          drawable = ContextCompat.getDrawable(Tecla.getInstance(), R.drawable.ic_avatar_grey);
        }
        break;
    }

    return drawable;
  }
}
