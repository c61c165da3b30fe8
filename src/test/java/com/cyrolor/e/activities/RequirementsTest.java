/*
 * Checks how MainActivity handles an action whose requirement is missing. request() runs the
 * action and asserts that WaitActivity was started for a result, carrying the action name in an
 * extra. The test then builds that WaitActivity from the intent, presses OK on its dialog with
 * pressOk and answers any permission request. finish() feeds the permission answer to WaitActivity
 * and passes its result back to MainActivity, after which the test checks the started intent or
 * the toast. signIn runs before each test and keeps the ActivityController, so MainActivity can be
 * recreated mid-flow.
 */
package com.cyrolor.e.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.cyrolor.e.R;
import com.cyrolor.e.TestApp;
import com.cyrolor.e.app.Tecla;
import com.willblaschko.android.alexa.AlexaManager;
import com.willblaschko.android.alexa.callbacks.AuthorizationCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;

/** J24: a job whose requirement is missing asks for it through WaitActivity, then runs or says why not. */
@RunWith(RobolectricTestRunner.class)
public class RequirementsTest {

    /**
     * Kept so that a test can recreate MainActivity halfway through a requirement.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Reassigned on recreation; finish() and request() always act on the instance this field
     * holds.
     */
    private MainActivity main;

    @Before
    public void signIn() {
        TestApp.newProcess();
        TestApp.startStandIns();
        TestApp.signUp(TestApp.newEmail(), "Secret_12");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        TestApp.idle();
    }

    @Test
    public void callAsksForThePhonePermissionThenCalls() {
        WaitActivity wait = pressCallAndAcceptRequirement();
        // The grant is recorded in the app before the result reports it, so the app's own
        // permission check also passes.
        shadowOf(wait.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        finish(wait, PackageManager.PERMISSION_GRANTED);

        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call's data is the tel: URI of the number set in callIntent.
        assertEquals("tel:5551234", call.getDataString());
    }

    @Test
    public void refusedPermissionReportsWhy() {
        WaitActivity wait = pressCallAndAcceptRequirement();
        // A plain refusal: the system may ask again.
        shadowOf(wait.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE, true);
        finish(wait, PackageManager.PERMISSION_DENIED);

        assertEquals(main.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        // Whatever MainActivity started next, it is not a call; the lookup throws if nothing was
        // started at all.
        assertNotEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void permanentlyRefusedPermissionPointsToSettingsAndWaits() {
        WaitActivity wait = pressCallAndAcceptRequirement();
        ShadowActivity.PermissionsRequest asked = shadowOf(wait).getLastRequestedPermission();
        // Denied with no rationale set, the refusal counts as permanent, so WaitActivity stays
        // open instead of finishing.
        wait.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        TestApp.idle();
        assertFalse(wait.isFinishing()); // the manual-settings dialog is up

        pressOk();
        // OK on the manual-settings dialog opens this app's details settings page and finishes
        // WaitActivity.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(wait).getNextStartedActivity().getAction());
        assertTrue(wait.isFinishing());
    }

    @Test
    public void resultReachingARecreatedMainDoesNotCrashIt() {
        WaitActivity wait = pressCallAndAcceptRequirement();
        main = controller.recreate().get(); // e.g. a rotation behind the wait screen
        TestApp.idle();
        // The grant happens after recreation, so the result reaches the new MainActivity.
        shadowOf(wait.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        finish(wait, PackageManager.PERMISSION_GRANTED);

        // Running the call again on the recreated activity starts the call, so the earlier result
        // left it usable.
        main.executeAction(callIntent());
        assertEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void requirementMetBeforeItIsAskedForEndsWithOk() {
        // Permissions are granted up front, so the three checks below depend only on Bluetooth,
        // the location mode and the battery exemption.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Scan: Bluetooth is switched on before the wait screen opens.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Bluetooth is off while MainActivity runs the scan, so WaitActivity is requested; it is
        // switched on before WaitActivity is built.
        ShadowActivity.IntentForResult scan = request(new Intent(TeclaActivity.Actions.ACTION_TECLA_SCAN));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // No OK is pressed here: the screen finishes with RESULT_OK during setup, since the
        // requirement is already met.
        assertFinishedOk(Robolectric.buildActivity(WaitActivity.class, scan.intent).setup().get());

        // Firmware upgrade: location services are switched on while the requirements show.
        Settings.Secure.putInt(main.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        WaitActivity upgrade = Robolectric.buildActivity(WaitActivity.class,
                request(new Intent(TeclaActivity.Actions.ACTION_FIRMWARE_UPGRADE)).intent).setup().get();
        Settings.Secure.putInt(main.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        // OK re-checks the requirement after the change and finishes with RESULT_OK.
        pressOk();
        assertFinishedOk(upgrade);

        // Recent apps: TeclaAccess is on; the battery exemption comes while the requirements show.
        TestApp.switchOnTeclaAccess(main);
        WaitActivity recents = Robolectric.buildActivity(WaitActivity.class,
                request(new Intent(TeclaActivity.Actions.ACTION_RECENT_APPS)).intent).setup().get();
        shadowOf((PowerManager) main.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(main.getPackageName(), true);
        pressOk();
        assertFinishedOk(recents);
    }

    @Test
    public void alexaSignInErrorReportsWhy() {
        // The current AlexaManager is kept so the finally block can put it back for later tests.
        AlexaManager alexa = Tecla.getAlexaManager();
        // The Alexa sign-in fails, as on a network error.
        ReflectionHelpers.setStaticField(AlexaManager.class, "sInstance", new AlexaManager() {
            @Override
            public void logIn(AuthorizationCallback callback) {
                // Fails at once with this message, which the test expects to see in the toast.
                callback.onError(new IOException("Network is unreachable"));
            }
        });
        try {
            ShadowActivity.IntentForResult request = request(new Intent(TeclaActivity.Actions.ACTION_ALEXA_RECORD));
            WaitActivity wait = Robolectric.buildActivity(WaitActivity.class, request.intent).setup().get();
            // OK starts the sign-in, which fails and finishes WaitActivity.
            pressOk();
            assertTrue(wait.isFinishing());
            shadowOf(main).receiveResult(request.intent, shadowOf(wait).getResultCode(), shadowOf(wait).getResultIntent());
            TestApp.idle();
            assertEquals("Network is unreachable", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored even when an assertion fails.
            ReflectionHelpers.setStaticField(AlexaManager.class, "sInstance", alexa);
        }
    }

    /** A call button is pressed without CALL_PHONE: WaitActivity explains, OK asks for the permission. */
    private WaitActivity pressCallAndAcceptRequirement() {
        ShadowActivity.IntentForResult request = request(callIntent());
        WaitActivity wait = Robolectric.buildActivity(WaitActivity.class, request.intent).setup().get();
        pressOk();
        // Exactly CALL_PHONE, and nothing else, must be requested after OK.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(wait).getLastRequestedPermission().requestedPermissions);
        return wait;
    }

    private static Intent callIntent() {
        // The number 5551234 is expected to come back as tel:5551234 on the call intent.
        return new Intent(TeclaActivity.Actions.ACTION_CALL_CONTACT).putExtra(Tecla.Extras.EXTRA_PHONE_NUMBER, "5551234");
    }

    /** MainActivity runs the action; an unmet requirement makes it start WaitActivity for a result. */
    private ShadowActivity.IntentForResult request(Intent action) {
        main.executeAction(action);
        TestApp.idle();
        // The dereference on the next line fails the test if nothing was started for a result.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WaitActivity.class.getName(), request.intent.getComponent().getClassName());
        // The action name travels under the extra com.cyrolor.com.EXTRA_ACTION and must equal the
        // action that was run.
        assertEquals(action.getAction(), request.intent.getStringExtra("com.cyrolor.com.EXTRA_ACTION"));
        return request;
    }

    /** OK on the dialog on screen. */
    private static void pressOk() {
        // Idles first so the dialog is on screen, then again so the click's effects run.
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    private static void assertFinishedOk(WaitActivity wait) {
        assertTrue(wait.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(wait).getResultCode());
    }

    /** The system answers the permission request; WaitActivity's result goes back to MainActivity. */
    private void finish(WaitActivity wait, int grant) {
        // The latest request is answered with one grant value, matching the single permission
        // asked for.
        ShadowActivity.PermissionsRequest asked = shadowOf(wait).getLastRequestedPermission();
        wait.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{grant});
        TestApp.idle();
        assertTrue(wait.isFinishing());
        // wait.getIntent() is the intent WaitActivity was built from, the one MainActivity started
        // for a result.
        shadowOf(main).receiveResult(wait.getIntent(), shadowOf(wait).getResultCode(), shadowOf(wait).getResultIntent());
        TestApp.idle();
    }
}
