package com.cyrolor.e.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.cyrolor.e.R;
import com.cyrolor.e.TestApp;
import com.cyrolor.e.app.Tecla;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** J24: a job whose requirement is missing asks for it through WaitActivity, then runs or says why not. */
@RunWith(RobolectricTestRunner.class)
public class RequirementsTest {

    private MainActivity main;

    @Before
    public void signIn() {
        TestApp.newProcess();
        TestApp.startStandIns();
        TestApp.signUp(TestApp.newEmail(), "Secret_12");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
    }

    @Test
    public void callAsksForThePhonePermissionThenCalls() {
        WaitActivity wait = pressCallAndAcceptRequirement();
        shadowOf(wait.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        finish(wait, PackageManager.PERMISSION_GRANTED);

        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
    }

    @Test
    public void refusedPermissionReportsWhy() {
        WaitActivity wait = pressCallAndAcceptRequirement();
        finish(wait, PackageManager.PERMISSION_DENIED);

        assertEquals(main.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast());
        assertNotEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());
    }

    /** A call button is pressed without CALL_PHONE: WaitActivity explains, OK asks for the permission. */
    private WaitActivity pressCallAndAcceptRequirement() {
        main.executeAction(new Intent(TeclaActivity.Actions.ACTION_CALL_CONTACT)
                .putExtra(Tecla.Extras.EXTRA_PHONE_NUMBER, "5551234"));
        TestApp.idle();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(WaitActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(TeclaActivity.Actions.ACTION_CALL_CONTACT, request.intent.getStringExtra("com.cyrolor.com.EXTRA_ACTION"));

        WaitActivity wait = Robolectric.buildActivity(WaitActivity.class, request.intent).setup().get();
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, shadowOf(wait).getLastRequestedPermission().requestedPermissions);
        return wait;
    }

    /** The system answers the permission request; WaitActivity's result goes back to MainActivity. */
    private void finish(WaitActivity wait, int grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(wait).getLastRequestedPermission();
        wait.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{grant});
        TestApp.idle();
        assertTrue(wait.isFinishing());
        shadowOf(main).receiveResult(wait.getIntent(), shadowOf(wait).getResultCode(), shadowOf(wait).getResultIntent());
        TestApp.idle();
    }
}
