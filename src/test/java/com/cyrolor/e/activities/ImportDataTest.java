/*
 * Drives the sign-in import flow under Robolectric. signInOnNewPhone signs a new user up and
 * writes a second device to Firebase. It saves a call button under that device, empties the local
 * database, marks an import as pending and builds MainActivity, which must hand over to
 * ImportDataActivity. devicesDialog returns the DevicesDialogFragment's AlertDialog, where each
 * test picks a radio option and presses OK. Both tests wait for the persisted import state to
 * reach IMPORTED, build the MainActivity the importer started through nextMain, and then check the
 * Room database and the Firebase paths keyed by user, this device's UUID and the saved ids.
 */
package com.cyrolor.e.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.RadioGroup;

import com.cyrolor.e.R;
import com.cyrolor.e.TestApp;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.fragments.DevicesDialogFragment;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.models.ImportStateEnum;
import com.cyrolor.e.models.firebaseModels.ContactEntity;
import com.cyrolor.e.models.firebaseModels.DeviceModel;
import com.cyrolor.e.models.firebaseModels.PreferenceModel;
import com.cyrolor.e.models.firebaseModels.RemoteData;
import com.cyrolor.e.receivers.RemoteReceiver;
import com.cyrolor.e.utils.ButtonUtil;
import com.cyrolor.e.utils.DbUtil;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** J5: after sign-in on a new phone, another device's buttons are imported, or the import is skipped. */
@RunWith(RobolectricTestRunner.class)
public class ImportDataTest {
    /**
     * Common prefix of the action and of the two extra keys put on the call intent in
     * signInOnNewPhone, so all three are spelled the same way.
     */
    private static final String RECEIVER = "com.cyrolor.e.receiver.";

    /**
     * Firebase user id from the sign-up in signInOnNewPhone; every Firebase path the tests read is
     * built from it.
     */
    private String uid;
    /**
     * The button as saved under the other device; its id and its command data id are the keys
     * looked up locally and in Firebase after the import.
     */
    private RemoteData saved;

    @Test
    public void chosenDeviceButtonsAreCopiedToThisDevice() {
        ImportDataActivity importer = signInOnNewPhone();
        AlertDialog dialog = devicesDialog(importer);
        // The same OK button is clicked twice, first with nothing chosen and then with a device
        // chosen.
        Button ok = dialog.findViewById(R.id.top).findViewById(R.id.button);

        // Checked mistake: OK with nothing chosen stays disabled and gives the selection error.
        assertFalse(ok.isEnabled());
        ok.performClick();
        assertEquals(importer.getString(R.string.import_data_selection_error), ShadowToast.getTextOfLatestToast());
        // The rejected click leaves the persisted state at STARTED; it only moves on after a valid
        // choice.
        assertEquals(ImportStateEnum.STARTED, Tecla.persistence.getImportedData());

        ((RadioGroup) dialog.findViewById(R.id.radio_group)).check(DevicesDialogFragment.BUTTON_ID);
        // Choosing the other device's option is what enables OK.
        assertTrue(ok.isEnabled());
        ok.performClick();
        // The state change is awaited rather than assumed to be done when the click returns.
        TestApp.waitFor(() -> Tecla.persistence.getImportedData() == ImportStateEnum.IMPORTED);

        MainActivity main = (MainActivity) nextMain(importer);
        // The local Room row keeps the id the button had on the other device, so the same id finds
        // it here.
        PreferenceModel preference = main.appDatabase.preferenceDao().getById(saved.getId());
        assertEquals("Call Ann", preference.getName());
        ContactEntity contact = main.appDatabase.contactEntityDao().getById(saved.getCommandDataValue().getId());
        assertEquals("5551234", contact.getPhoneNumber());
        // The copy must also be written to Firebase under this device's UUID, both the preference
        // and its command data, and this device must appear under devices.
        String thisDevice = Tecla.persistence.getDeviceUuid();
        Map<?, ?> copied = (Map<?, ?>) TestApp.value("preferences/" + uid + "/" + thisDevice + "/" + saved.getId());
        assertEquals("Call Ann", copied.get("name"));
        Map<?, ?> command = (Map<?, ?>) TestApp.value("commandData/" + uid + "/" + thisDevice + "/" + saved.getCommandDataValue().getId());
        assertEquals("5551234", command.get("phoneNumber"));
        assertTrue(TestApp.value("devices/" + uid + "/" + thisDevice) instanceof Map);
    }

    @Test
    public void noImportCopiesNothing() {
        ImportDataActivity importer = signInOnNewPhone();
        AlertDialog dialog = devicesDialog(importer);
        ((RadioGroup) dialog.findViewById(R.id.radio_group)).check(DevicesDialogFragment.BUTTON_ID_DEFAULT);
        // OK is clicked with the default option selected.
        dialog.findViewById(R.id.top).findViewById(R.id.button).performClick();
        // Skipping also ends the flow with the state IMPORTED.
        TestApp.waitFor(() -> Tecla.persistence.getImportedData() == ImportStateEnum.IMPORTED);

        MainActivity main = (MainActivity) nextMain(importer);
        // Neither the local database nor this device's Firebase branch gets the other device's
        // button.
        assertNull(main.appDatabase.preferenceDao().getById(saved.getId()));
        assertNull(TestApp.value("preferences/" + uid + "/" + Tecla.persistence.getDeviceUuid() + "/" + saved.getId()));
    }

    /**
     * A user whose other phone saved a call button signs in here: the launcher sends the pending
     * import to ImportDataActivity.
     */
    private ImportDataActivity signInOnNewPhone() {
        // A fresh process and fresh services come first, so no user, database or persisted state
        // from an earlier test carries over.
        TestApp.newProcess();
        TestApp.startStandIns();
        uid = TestApp.signUp(TestApp.newEmail(), "Secret_12");
        // The device key is derived from the uid, so each test's other device is unique to its
        // user.
        String otherDevice = "other-" + uid;
        DeviceModel device = new DeviceModel();
        device.setModel("Old Phone");
        device.setType(Tecla.FirebaseConstants.DEVICE_TYPE_ANDROID);
        device.setTimestamp(-1000L);
        // Written straight to Firebase, so the importer's dialog has a device other than this one
        // to offer.
        FirebaseDatabase.getInstance().getReference("devices").child(uid).child(otherDevice).setValue(device);

        // The phone number and first name put on the intent are what the imported contact and
        // command data are checked against later.
        Intent call = RemoteReceiver.getIntent(RECEIVER + "ACTION_CALL_CONTACT");
        call.putExtra(RECEIVER + "EXTRA_PHONE_NUMBER", "5551234");
        call.putExtra(RECEIVER + "EXTRA_CONTACT_FIRST_NAME", "Ann");
        ButtonModel button = new ButtonModel(call);
        button.setName("Call Ann");
        // getRemoteInfoFromButton turns the button into the RemoteData that savePreferences
        // stores; the tests read its id and getCommandDataValue().getId() afterwards.
        saved = ButtonUtil.getRemoteInfoFromButton(button);
        FirebaseHelper.getInstance().savePreferences(saved, uid, otherDevice);
        // What the other phone saved stays on that phone; this one starts empty.
        DbUtil.getInstance().emptyDatabase();
        // The pending state is set after emptyDatabase and before MainActivity is built, so the
        // launcher sees it on its first run.
        Tecla.persistence.setImportedData(ImportStateEnum.NEED_TO_IMPORT);
        // Pending work is run before the launcher is built.
        TestApp.idle();

        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The cast fails the test if the launcher started anything other than ImportDataActivity.
        return (ImportDataActivity) TestApp.follow(launcher);
    }

    private static AlertDialog devicesDialog(ImportDataActivity importer) {
        // The fragment is polled for by tag, and idle then lets its dialog be built before
        // getDialog is read.
        TestApp.waitFor(() -> importer.getSupportFragmentManager().findFragmentByTag(DevicesDialogFragment.TAG) != null);
        TestApp.idle();
        DevicesDialogFragment fragment = (DevicesDialogFragment) importer.getSupportFragmentManager().findFragmentByTag(DevicesDialogFragment.TAG);
        return (AlertDialog) fragment.getDialog();
    }

    /** The MainActivity that the import opened, built as the system would (wait screens skipped). */
    private static Activity nextMain(ImportDataActivity importer) {
        // The importer must have finished itself after starting the next screen.
        assertTrue(importer.isFinishing());
        Intent next = shadowOf(importer).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the intent the importer started, so it receives whatever that
        // intent carries.
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        TestApp.idle();
        return main;
    }
}
