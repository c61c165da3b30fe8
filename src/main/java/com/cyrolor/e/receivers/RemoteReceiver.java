/*
 * Maps each button action string to its work. Volume steps go to AudioManager on the music stream,
 * and settings and Android app launches start activities directly. Every other known action is
 * rebuilt as a main Intent, with its values re-keyed from the receiver prefix to the com prefix
 * and sent once through LocalBroadcastManager. Senders must use the receiver-prefixed extra names,
 * and whatever handles the main actions must read the com-prefixed ones.
 */
package com.cyrolor.e.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.cyrolor.e.R;
import com.cyrolor.e.activities.TeclaActivity;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.models.CommandItem;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;

/**
 * Runs the remote's button actions. Volume, settings and Android app launches are done here; the
 * actions with requirements are handed on as a local broadcast of the main.* action with the
 * com.cyrolor.com.* extras, which MainActivity checks with TeclaActivity.checkRequirements and runs.
 */
public class RemoteReceiver extends BroadcastReceiver {
    private static final String TAG = RemoteReceiver.class.getSimpleName();
    /**
     * EXTRA prefixes the extras read from the incoming intent, and EXT prefixes those put on the
     * forwarded intent. Each forwarded value is copied from its EXTRA key to its EXT key.
     */
    private static final String EXTRA = "com.cyrolor.e.receiver.";
    private static final String EXT = "com.cyrolor.com.";

    /**
     * Builds an Intent carrying only the action. The caller adds any extras the action needs, such
     * as the phone number under the receiver prefix.
     */
    public static Intent getIntent(String action) {
        return new Intent(action);
    }

    /**
     * Label of the button created for an action; null for actions that take their name elsewhere.
     */
    public static String getLabel(String action) {
        // ALEXA_RECORD is checked first and labelled from R.string.alexa_talk. Every other action
        // is handed to CommandItem for its label.
        if ("com.cyrolor.e.receiver.ACTION_ALEXA_RECORD".equals(action)) {
            return Tecla.resources.getString(R.string.alexa_talk);
        }
        return new CommandItem(action).getLabel();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent must carry an action, because a switch on a null String throws
        // NullPointerException.
        String action = intent.getAction();
        Log.d(TAG, "onReceive " + action);
        // Fetched for every action, though only the three volume cases use it.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Stays null for actions handled here and for unknown ones, so the final check sends a
        // broadcast only when a case sets it.
        Intent main = null;

        switch (action) {
            case "com.cyrolor.e.receiver.ACTION_VOLUME_UP":
                // Raises the music stream by one step; FLAG_SHOW_UI shows the system volume bar so
                // the user sees the change.
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case "com.cyrolor.e.receiver.ACTION_VOLUME_DOWN":
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            case "com.cyrolor.e.receiver.ACTION_CHANGE_VOLUME":
                // Shows the volume control, where the user changes the volume
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
                break;
            case "com.cyrolor.e.receiver.ACTION_LAUNCH_APP":
                // Only packages flagged as Android are launched here. Without the flag, which
                // defaults to false, the action is forwarded as ACTION_LAUNCH_iOS_APP with no
                // extras.
                if (intent.getBooleanExtra(EXTRA + "EXTRA_PACKAGE_IS_ANDROID", false)) {
                    String packageName = intent.getStringExtra(EXTRA + "EXTRA_PACKAGE_NAME");
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher activity. A null package name skips the lookup, and both
                    // cases end in the warning below.
                    Intent launch = packageName == null ? null
                            : context.getPackageManager().getLaunchIntentForPackage(packageName);
                    if (launch != null) {
                        // A receiver's Context is not an Activity, so startActivity from here
                        // needs FLAG_ACTIVITY_NEW_TASK.
                        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launch);
                    } else {
                        Log.w(TAG, "No launch intent for " + packageName);
                    }
                } else {
                    main = new Intent(TeclaActivity.Actions.ACTION_LAUNCH_iOS_APP);
                }
                break;
            case "com.cyrolor.e.receiver.ACTION_SETTINGS":
                Intent settings = new Intent(Settings.ACTION_SETTINGS);
                // Needs NEW_TASK for the same reason as the app launch above.
                settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settings);
                break;
            case "com.cyrolor.e.receiver.ACTION_RECENT_APPS":
                main = new Intent(TeclaActivity.Actions.ACTION_RECENT_APPS);
                break;
            case "com.cyrolor.e.receiver.ACTION_NOTIFICATIONS":
                main = new Intent(TeclaActivity.Actions.ACTION_NOTIFICATIONS);
                break;
            case "com.cyrolor.e.receiver.ACTION_CALL_CONTACT":
                main = new Intent(TeclaActivity.Actions.ACTION_CALL_CONTACT);
                // A missing extra is copied across as null; no case here checks the values it
                // forwards.
                main.putExtra(EXT + "EXTRA_PHONE_NUMBER", intent.getStringExtra(EXTRA + "EXTRA_PHONE_NUMBER"));
                break;
            case "com.cyrolor.e.receiver.ACTION_MESSAGE_CONTACT":
                main = new Intent(TeclaActivity.Actions.ACTION_MESSAGE_CONTACT);
                main.putExtra(EXT + "EXTRA_PHONE_NUMBER", intent.getStringExtra(EXTRA + "EXTRA_PHONE_NUMBER"));
                main.putExtra(EXT + "EXTRA_MESSAGE_CONTENT", intent.getStringExtra(EXTRA + "EXTRA_MESSAGE_CONTENT"));
                break;
            case "com.cyrolor.e.receiver.ACTION_EMAIL_CONTACT":
                main = new Intent(TeclaActivity.Actions.ACTION_EMAIL_CONTACT);
                main.putExtra(EXT + "EXTRA_EMAIL_ADDRESS", intent.getStringExtra(EXTRA + "EXTRA_EMAIL_ADDRESS"));
                main.putExtra(EXT + "EXTRA_MESSAGE_SUBJECT", intent.getStringExtra(EXTRA + "EXTRA_MESSAGE_SUBJECT"));
                // E-mail forwards three extras and message forwards two. Both use
                // EXTRA_MESSAGE_CONTENT for the body.
                main.putExtra(EXT + "EXTRA_MESSAGE_CONTENT", intent.getStringExtra(EXTRA + "EXTRA_MESSAGE_CONTENT"));
                break;
            case "com.cyrolor.e.receiver.ACTION_ALEXA_RECORD":
                main = new Intent(TeclaActivity.Actions.ACTION_ALEXA_RECORD);
                break;
            case "com.cyrolor.e.receiver.ACTION_ALEXA_COMMAND":
                main = new Intent(TeclaActivity.Actions.ACTION_ALEXA_COMMAND);
                main.putExtra(EXT + "EXTRA_ALEXA_TEXT", intent.getStringExtra(EXTRA + "EXTRA_ALEXA_TEXT"));
                break;
            case "com.cyrolor.e.receiver.ACTION_HARMONY":
                // The Harmony values are packed into one entity, which is Serializable through
                // RemoteDataValue, so it travels as a single extra.
                HarmonyActivityEntity harmony = new HarmonyActivityEntity();
                harmony.setHubId(intent.getStringExtra(EXTRA + "EXTRA_HARMONY_HUB_ID"));
                harmony.setActivityId(intent.getStringExtra(EXTRA + "EXTRA_HARMONY_ACTIVITY_ID"));
                // fromString ignores case, so "Start" gives START and setAction stores actionName
                // "start". An unknown or missing name gives null, and then both action and
                // actionName are null.
                harmony.setAction(HarmonyActivityEntity.HarmonyAction.fromString(intent.getStringExtra(EXTRA + "EXTRA_HARMONY_ACTION")));
                main = new Intent(TeclaActivity.Actions.ACTION_HARMONY);
                main.putExtra(EXT + "EXTRA_HARMONY", harmony);
                break;
            case "com.cyrolor.e.receiver.ACTION_IFTTT":
                main = new Intent(TeclaActivity.Actions.ACTION_IFTTT);
                main.putExtra(EXT + "EXTRA_IFTTT_PREFERECE", intent.getStringExtra(EXTRA + "EXTRA_IFTTT_PREFERENCE"));
                // The dialog flag defaults to true when the sender leaves it out, the same default
                // IftttEntity gives showAgain.
                main.putExtra(EXT + "EXTRA_IFTTT_SHOW_DIALOG", intent.getBooleanExtra(EXTRA + "EXTRA_IFTTT_SHOW_DIALOG", true));
                main.putExtra(EXT + "EXTRA_IFTTT", intent.getStringExtra(EXTRA + "EXTRA_IFTTT_ACTION"));
                break;
            default:
                // Unknown actions are only logged; main stays null, so nothing is forwarded.
                Log.w(TAG, "Unknown action " + action);
                break;
        }

        if (main != null) {
            // LocalBroadcastManager delivers only within this app's process, to receivers
            // registered with it.
            LocalBroadcastManager.getInstance(context).sendBroadcast(main);
        }
    }
}
