/*
 * Base activity that lets subclasses run an action only after its requirements are met.
 * checkRequirements maps the intent's action to a set of checks. If they all pass, the callback
 * gets the original intent at once. Otherwise the callback is stored in
 * pendingRequirementsCallback and WaitActivity is started for a result, and onActivityResult hands
 * that result back to the stored callback. The class also gives subclasses helpers for showing
 * messages, binding the hardware manager service and hiding the soft keyboard.
 */
package com.cyrolor.e.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.services.TeclaEHardwareManager;

public class TeclaActivity extends AppCompatActivity {
	private static final String TAG = TeclaActivity.class.getSimpleName();

	/**
	 * Common arguments to be sent to TeclaE's activities
	 */
	public class Args {
		public static final String ACTION_ITEM = "ACTION_ITEM";
		public static final String COMMAND_ITEM = "COMMAND_ITEM";
		public static final String PORT_ITEM = "PORT_ITEM";
		public static final String PORT_SHOW_BACK = "PORT_SHOW_BACK";


		public static final String DEVICE_ID = "DEVICE_ID";
		public static final String TECLA_NAME = "TECLA_NAME";
		public static final String DEVICE_NAME = "DEVICE_NAME";
		public static final String HARDWARE_VERSION = "HARDWARE_VERSION";

		public static final String SSID = "SSID";

		public static final String LOCAL_TECLAE = "LOCAL_TECLAE";

		public static final String LOSANT_ID = "LOSANT_ID";
		public static final String USER_ID = "USER_ID";

		public static final String ENABLE_RESTORE = "ENABLE_RESTORE";
	}

	// available operations
	public static class Actions {
		public static final String ACTION_RECENT_APPS = "com.cyrolor.com.main.ACTION_RECENT_APPS";
		public static final String ACTION_NOTIFICATIONS = "com.cyrolor.com.main.ACTION_NOTIFICATIONS";
		public static final String ACTION_LAUNCH_iOS_APP = "com.cyrolor.com.main.ACTION_LAUNCH_iOS_APP";
		public static final String ACTION_CALL_CONTACT = "com.cyrolor.com.main.ACTION_CALL_CONTACT";
		public static final String ACTION_EMAIL_CONTACT = "com.cyrolor.com.main.ACTION_EMAIL_CONTACT";
		public static final String ACTION_MESSAGE_CONTACT = "com.cyrolor.com.main.ACTION_MESSAGE_CONTACT";
		public static final String ACTION_HARMONY_INITIAL = "com.cyrolor.com.main.ACTION_HARMONY_INITIAL";
		public static final String ACTION_HARMONY = "com.cyrolor.com.main.ACTION_HARMONY";
		public static final String ACTION_IFTTT_INITIAL = "com.cyrolor.com.main.ACTION_IFTTT_INITIAL";
		public static final String ACTION_IFTTT = "com.cyrolor.com.main.ACTION_IFTTT";
		public static final String ACTION_ALEXA_RECORD = "com.cyrolor.com.main.ACTION_ALEXA_RECORD";
		public static final String ACTION_ALEXA_COMMAND = "com.cyrolor.com.main.ACTION_ALEXA_COMMAND";
		public static final String ACTION_TECLA_SCAN = "com.cyrolor.com.main.ACTION_TECLA_SCAN";
		public static final String ACTION_FIRMWARE_UPGRADE = "com.cyrolor.com.main.ACTION_FIRMWARE_UPGRADE";
		public static final String ACTION_SWITCH_CONFIG = "com.cyrolor.com.main.ACTION_SWITCH_CONFIG";
		public static final String ACTION_GET_CONTACTS = "com.cyrolor.com.main.ACTION_GET_CONTACTS";
		public static final String ACTION_MANDATORY_UPGRADE = "com.cyrolor.com.main.ACTION_MANDATORY_UPGRADE";
	}

	public void showMessage(String message) {
		Tecla.showMessage(message);
	}

	void bindTeclaEHardwareManager(ServiceConnection serviceConnection) {
		TeclaEHardwareManager.bindService(this, serviceConnection);
	}

	/**
	 * A null or empty reason shows nothing, so callers can pass the reason through without
	 * checking it.
	 */
	void showFailureReason(String failReason) {

		if (failReason != null && !failReason.equals("")) {
			showMessage(failReason);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "onActivityResult " + resultCode);

		// Fallback used when WaitActivity is cancelled without an EXTRA_REASON extra, including
		// when data is null, as Android delivers for an activity that finishes without setting a
		// result.
		String reason = getString(R.string.cancelled);

		switch (requestCode) {
			// result of the WaitActivity started by resolveRequirements
			case Tecla.RequestCodes.REQUEST_RESOLVE_REQUIREMENTS:
				// An activity recreated while WaitActivity was in front has no callback to hear it.
				if (pendingRequirementsCallback == null) {
					break;
				}

				// Result codes other than OK and CANCELED are ignored. The stored callback keeps
				// its value after being called until the next failing check replaces it.
				switch (resultCode) {
					case Activity.RESULT_CANCELED:

						if (data != null && data.hasExtra("com.cyrolor.com.EXTRA_REASON")) {
							reason = data.getStringExtra("com.cyrolor.com.EXTRA_REASON");
							Log.d(TAG, "onActivityResult: " + reason);
						}

						pendingRequirementsCallback.onFailure(reason);

						break;
					case Activity.RESULT_OK:
						// On success the callback gets WaitActivity's returned intent, which may
						// be null, not the intent first passed to checkRequirements.
						pendingRequirementsCallback.onSuccess(data);

						break;
				}

				break;
		}
	}


	/**
	 * Only one requirements request can be outstanding. A second failing check before WaitActivity
	 * returns replaces this, so the earlier callback never hears a result.
	 */
	RequirementsCallback pendingRequirementsCallback;

	public interface RequirementsCallback {
		void onSuccess(Intent intent);

		void onFailure(String failReason);
	}

	/**
	 * The intent's action must not be null, since switching on a null String throws
	 * NullPointerException. Each case folds its checks into one boolean; for the && chains, a
	 * failing check skips the ones after it.
	 */
	public void checkRequirements(Intent intent, RequirementsCallback callback) {
		String action = intent.getAction();
		boolean tests;
		switch (action) {
			case Actions.ACTION_ALEXA_COMMAND:
			case Actions.ACTION_ALEXA_RECORD:
				tests = Tecla.isPermissionGranted(Manifest.permission.RECORD_AUDIO)
						&& Tecla.persistence.isAlexaLinked()
						&& Tecla.isConnectedToNetwork();
				break;

			case Actions.ACTION_TECLA_SCAN:
				tests = TeclaEHardwareManager.isBluetoothEnabled() && Tecla.isLocationPermissionGranted();
				break;

			case Actions.ACTION_RECENT_APPS:
			case Actions.ACTION_NOTIFICATIONS:
				// These three checks are evaluated separately, so all of them run even when an
				// earlier one fails.
				boolean enabledTest = Tecla.isAccessibilityEnabled();
				boolean runningTest = Tecla.isAccessibilityRunning();
				boolean batteryTest = Tecla.isIgnoringBatteryOptimizations();
				tests = enabledTest && runningTest && batteryTest;
				break;

			case Actions.ACTION_FIRMWARE_UPGRADE:
				tests = Tecla.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						&& Tecla.isLocationPermissionGranted()
						&& Tecla.isLocationEnabled();
				break;

			case Actions.ACTION_GET_CONTACTS:
				tests = Tecla.isPermissionGranted(Manifest.permission.READ_CONTACTS);
				break;

			case Actions.ACTION_CALL_CONTACT:
				tests = Tecla.isPermissionGranted(Manifest.permission.CALL_PHONE);
				break;

			case Actions.ACTION_HARMONY:
			case Actions.ACTION_HARMONY_INITIAL:
				tests = Tecla.persistence.isHarmonyLinked() && Tecla.isConnectedToNetwork();
				break;

			case Actions.ACTION_IFTTT:
			case Actions.ACTION_IFTTT_INITIAL:
			case Actions.ACTION_SWITCH_CONFIG:
				tests = Tecla.isConnectedToNetwork();
				break;
			case Actions.ACTION_MANDATORY_UPGRADE:
				// The base class always passes this action; subclasses override the method to make
				// it a real check.
				tests = shouldShowSettingsOrUpdateFirmwareMandatory();
				break;
			default:
				tests = true;
				break;
		}

		doCheckRequirements(tests, intent, callback);
	}

	protected boolean shouldShowSettingsOrUpdateFirmwareMandatory() {
		return true;
	}

	/**
	 * The success path is synchronous and reuses the caller's intent. The failure path is
	 * asynchronous and finishes in onActivityResult, so callers must not assume the callback has
	 * run when this returns.
	 */
	private void doCheckRequirements(boolean tests, Intent intent, RequirementsCallback callback) {
		if (tests) {
			callback.onSuccess(intent);
		} else {
			pendingRequirementsCallback = callback;
			resolveRequirements(intent);
		}
	}

	/**
	 * WaitActivity gets the action so it knows which requirements to resolve, plus the per-action
	 * extras it needs to carry the action on afterwards. EXTRA_OPERATION is copied for every
	 * action and is null when the source intent lacks it; the IFTTT dialog flag defaults to true.
	 */
	private void resolveRequirements(Intent srcItent) {

		Intent intent = new Intent(this, WaitActivity.class);

		intent.putExtra("com.cyrolor.com.EXTRA_ACTION", srcItent.getAction());

		switch (srcItent.getAction()) {
			case Actions.ACTION_CALL_CONTACT:

				intent.putExtra("com.cyrolor.com.EXTRA_INFO", srcItent.getStringExtra("com.cyrolor.com.EXTRA_PHONE_NUMBER"));
				break;

			case Actions.ACTION_ALEXA_COMMAND:
				intent.putExtra("com.cyrolor.com.EXTRA_ALEXA_TEXT", srcItent.getStringExtra("com.cyrolor.com.EXTRA_ALEXA_TEXT"));
				break;

			case Actions.ACTION_IFTTT:
				intent.putExtra("com.cyrolor.com.EXTRA_IFTTT_PREFERECE", srcItent.getStringExtra("com.cyrolor.com.EXTRA_IFTTT_PREFERECE"));
				intent.putExtra("com.cyrolor.com.EXTRA_IFTTT_SHOW_DIALOG", srcItent.getBooleanExtra("com.cyrolor.com.EXTRA_IFTTT_SHOW_DIALOG", true));
				break;
		}

		intent.putExtra("com.cyrolor.com.EXTRA_OPERATION", srcItent.getStringExtra("com.cyrolor.com.EXTRA_OPERATION"));

		startActivityForResult(intent, Tecla.RequestCodes.REQUEST_RESOLVE_REQUIREMENTS);
	}

	/**
	 * When no view has focus there is no window token to use, so the keyboard is left as it is.
	 */
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = getCurrentFocus();
		if (focus != null) {
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
}
