/*
 * Exercises the account screens end to end against the servers started through TestApp. Each test
 * builds activities under Robolectric, types into their fields and clicks. It then drains the main
 * looper and checks FirebaseAuth, database paths read through TestApp, saved Persistence values
 * and which activity was started. The helpers find widgets through shared layout ids: a field
 * wrapper holding edit and helper views, and a login_button wrapper holding button. Because
 * started drains the application's start queue, each test reads it only after the steps it checks.
 */
package com.cyrolor.e.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.TestApp;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.fragments.SettingsFragment;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.models.ImportStateEnum;
import com.cyrolor.e.models.firebaseModels.PreferenceModel;
import com.cyrolor.e.models.firebaseModels.UserModel;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.database.FirebaseDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs J1-J4, J6 and J12 of jobs.md: start, register, sign in, forgot password, sign out, account settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Seven characters, above the six that Validator.isValidPassword requires.
     */
    private static final String PASSWORD = "secret1";

    /**
     * newProcess comes first so the servers start on this test's fresh singletons. The sign-out is
     * needed because the auth state outlives each test, and a user left from an earlier test would
     * skip the login screen.
     */
    @Before
    public void signedOut() {
        TestApp.newProcess();
        TestApp.startStandIns();
        FirebaseAuth.getInstance().signOut();
        TestApp.idle();
    }

    @Test
    public void j1_startWithNobodySignedInShowsLogin() {
        // With nobody signed in, MainActivity starts LoginActivity, which follow then builds from
        // the recorded intent.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity login = TestApp.follow(main);
        assertTrue(login instanceof LoginActivity);
        assertEquals(login.getString(R.string.login), ((TextView) button(login)).getText().toString());
    }

    @Test
    public void j2_registerWritesAccountUserAndDevice() {
        Activity register = openFromLogin(R.id.option_left, RegisterActivity.class);
        String email = TestApp.newEmail();
        edit(register, R.id.email_field).setText(email);
        edit(register, R.id.password_field).setText(PASSWORD);
        edit(register, R.id.confirm_field).setText(PASSWORD);
        button(register).performClick();
        TestApp.idle();

        // Registration must leave the new account signed in; if it did not, getCurrentUser is null
        // and this line throws.
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals(email, FirebaseAuth.getInstance().getCurrentUser().getEmail());
        String deviceId = Tecla.persistence.getDeviceUuid();
        UserModel user = TestApp.read("users/" + uid).getValue(UserModel.class);
        assertEquals(email, user.getEmail());
        assertTrue(user.getIdDevices().contains(deviceId));
        // The device node is written under the user's uid and this install's device UUID.
        assertEquals("android", TestApp.read("devices/" + uid + "/" + deviceId + "/type").getValue());
        assertNotNull(started(MainActivity.class));
        // isFinishing shows the register screen finished itself after starting MainActivity.
        assertTrue(register.isFinishing());
    }

    @Test
    public void j2_passwordsThatDifferMakeNoAccount() {
        Activity register = openFromLogin(R.id.option_left, RegisterActivity.class);
        String email = TestApp.newEmail();
        edit(register, R.id.email_field).setText(email);
        edit(register, R.id.password_field).setText(PASSWORD);
        // Focus is given to the field before its text is set, as typing into it would.
        edit(register, R.id.confirm_field).requestFocus();
        edit(register, R.id.confirm_field).setText(PASSWORD + "x");
        button(register).performClick();
        TestApp.idle();

        assertEquals(register.getString(R.string.password_match), helper(register, R.id.confirm_field));
        // Signing in fails with an invalid-user error, which shows no account was created for this
        // email.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, PASSWORD).getException()
                instanceof FirebaseAuthInvalidUserException);
        assertNull(started(MainActivity.class));
    }

    @Test
    public void j3_signInReadsUserAndOpensMain() {
        String email = TestApp.newEmail();
        String uid = TestApp.signUp(email, PASSWORD);
        // The name exists only in the database, so the sign-in below has to read the user record
        // to get it.
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("name").setValue("Ana Lima");
        FirebaseAuth.getInstance().signOut();
        // Clearing the saved email and name makes the asserts below depend only on what sign-in
        // writes.
        Tecla.persistence.setUserEmail("");
        Tecla.persistence.setUserName("");
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        signIn(login, email, PASSWORD);

        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertEquals("Ana Lima", Tecla.persistence.getUserName());
        assertEquals(email, Tecla.persistence.getUserEmail());
        assertNotNull(started(MainActivity.class));
        assertTrue(login.isFinishing());
    }

    @Test
    public void j3_signInWithoutUserRecordKeepsAuthEmail() {
        String email = TestApp.newEmail();
        // Creating the account through FirebaseAuth also signs it in, hence the wait and then the
        // sign-out.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, PASSWORD); // no users/<uid> written
        TestApp.waitFor(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
        FirebaseAuth.getInstance().signOut();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        signIn(login, email, PASSWORD);

        // With no user record, the saved email can only have come from the auth account.
        assertEquals(email, Tecla.persistence.getUserEmail());
        assertNotNull(started(MainActivity.class));
        assertTrue(login.isFinishing());
    }

    @Test
    public void j3_wrongPasswordOrUnknownEmailShowsItsDialog() {
        String email = TestApp.newEmail();
        TestApp.signUp(email, PASSWORD);
        FirebaseAuth.getInstance().signOut();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

        // Each failed attempt must leave the login screen open with its own message; dialogMessage
        // dismisses each dialog so the next one can be told apart.
        signIn(login, email, "wrong-one");
        assertEquals(login.getString(R.string.invalid_password_message), dialogMessage());
        signIn(login, TestApp.newEmail(), PASSWORD);
        assertEquals(login.getString(R.string.invalid_email_message), dialogMessage());
        // Neither attempt may leave anyone signed in.
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertFalse(login.isFinishing());
    }

    @Test
    public void j3_nextUserKeepsTheirOwnNameAndEmail() {
        String firstUid = TestApp.signUp(TestApp.newEmail(), PASSWORD);
        // The helper is created while the first user is signed in, so whatever it sets up for that
        // user must not feed Persistence once the second user signs in.
        FirebaseHelper.getInstance(); // the app's helper, used while the first user is signed in
        FirebaseAuth.getInstance().signOut();
        String email = TestApp.newEmail();
        String uid = TestApp.signUp(email, PASSWORD);
        FirebaseAuth.getInstance().signOut();
        signIn(Robolectric.buildActivity(LoginActivity.class).setup().get(), email, PASSWORD);
        FirebaseHelper.getInstance();

        // Both users rename themselves on another phone
        FirebaseDatabase.getInstance().getReference("users").child(firstUid).child("name").setValue("First user");
        FirebaseDatabase.getInstance().getReference("users").child(uid).child("name").setValue("Bea Lima");
        TestApp.idle();
        // Both records changed, but only the signed-in second user's name and email may end up
        // saved.
        assertEquals("Bea Lima", Tecla.persistence.getUserName());
        assertEquals(email, Tecla.persistence.getUserEmail());
    }

    @Test
    public void j4_forgotPasswordRequestsResetAndGoesBack() {
        String email = TestApp.newEmail();
        TestApp.signUp(email, PASSWORD);
        FirebaseAuth.getInstance().signOut();
        Activity forgot = openFromLogin(R.id.option_right, ForgotPasswordActivity.class);

        // An address that fails the pattern must show the message both as a toast and under the
        // field, and the screen must stay open.
        edit(forgot, R.id.email_field).setText("not-an-email");
        button(forgot).performClick();
        TestApp.idle();
        assertEquals(forgot.getString(R.string.invalid_email_message), ShadowToast.getTextOfLatestToast());
        assertEquals(forgot.getString(R.string.invalid_email_message), helper(forgot, R.id.email_field));
        assertFalse(forgot.isFinishing());

        // A registered address sends the reset and closes the screen, shown by the second toast
        // and isFinishing.
        edit(forgot, R.id.email_field).setText(email);
        button(forgot).performClick();
        TestApp.idle();
        assertEquals(forgot.getString(R.string.main_reset_password_sent), ShadowToast.getTextOfLatestToast());
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void j6_logoutWipesLocalDataAndShowsLogin() {
        TestApp.signUp(TestApp.newEmail(), PASSWORD);
        Tecla.persistence.setUserName("Ana Lima");
        SettingsFragment settings = openSettings();
        MainActivity main = (MainActivity) settings.getActivity();
        // A stored button record gives the logout something to wipe from the Room database.
        PreferenceModel button = new PreferenceModel();
        button.setId("button-1");
        button.setName("Volume up");
        main.appDatabase.preferenceDao().insertPreference(button);

        settings.findPreference("logout").performClick();
        TestApp.idle();
        // Logout first asks for confirmation, and nothing is cleared until the positive button is
        // pressed.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.logout_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();

        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // Every local store is reset: the Room rows, the saved name and email, and the import
        // state back to NONE.
        assertTrue(main.appDatabase.preferenceDao().getAll().isEmpty());
        assertEquals("", Tecla.persistence.getUserName());
        assertEquals("", Tecla.persistence.getUserEmail());
        assertEquals(ImportStateEnum.NONE, Tecla.persistence.getImportedData());
        assertNotNull(started(LoginActivity.class));
    }

    @Test
    public void j12_accountSettingsChangeNameEmailAndPassword() {
        String uid = TestApp.signUp(TestApp.newEmail(), PASSWORD);
        SettingsFragment settings = openSettings();

        settings.findPreference("name").performClick();
        confirm(dialogEdits().get(0), "Ana Lima");
        assertEquals("Ana Lima", TestApp.read("users/" + uid + "/name").getValue());

        settings.findPreference("email").performClick();
        // Changing the email first asks for the current password. A wrong one keeps the dialog
        // open and shows the invalid_password text in its visible helper.
        confirm(dialogEdits().get(0), "wrong-one");
        TextView error = ShadowDialog.getLatestDialog().findViewById(R.id.helper);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(settings.getString(R.string.invalid_password), error.getText().toString());
        // After the correct password, the next dialog asks for the new address, so dialogEdits is
        // read again.
        confirm(dialogEdits().get(0), PASSWORD);
        String email = TestApp.newEmail();
        confirm(dialogEdits().get(0), email);
        assertEquals(email, TestApp.read("users/" + uid + "/email").getValue());
        assertEquals(email, Tecla.persistence.getUserEmail());

        settings.findPreference("password").performClick();
        confirm(dialogEdits().get(0), PASSWORD);
        // Once the current password is accepted, two visible fields follow, and both get the new
        // password.
        List<EditText> edits = dialogEdits();
        edits.get(0).requestFocus();
        edits.get(0).setText("New_pass1");
        edits.get(1).requestFocus();
        edits.get(1).setText("New_pass1");
        // Submits through the keyboard's done action on the last field instead of the OK button;
        // the dialog closing shows the change was accepted.
        edits.get(1).onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        FirebaseAuth.getInstance().signOut();
        // Signing in with the new email and password under the same uid proves both changes
        // reached the auth account.
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "New_pass1").isSuccessful());
        assertEquals(uid, FirebaseAuth.getInstance().getCurrentUser().getUid());
    }

    /** The signed-in user's main screen, switched to its settings section. */
    private static SettingsFragment openSettings() {
        // setup runs create, start and resume; the section button then swaps SettingsFragment into
        // fragment_container.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        main.findViewById(R.id.section_settings).performClick();
        TestApp.idle();
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The text fields of the dialog on screen, in order. */
    private static List<EditText> dialogEdits() {
        List<EditText> edits = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), edits);
        return edits;
    }

    private static void collect(View view, List<EditText> edits) {
        // Hidden fields are skipped, so the indices match the fields the user sees; an EditText's
        // own children are not searched.
        if (view instanceof EditText && view.getVisibility() == View.VISIBLE) {
            edits.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), edits);
            }
        }
    }

    /** Types the text and presses the dialog's OK. */
    private static void confirm(EditText edit, String text) {
        // The cast to the support-library AlertDialog holds only for dialogs built with that
        // class.
        edit.setText(text);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.idle();
    }

    /** Opens the login screen and follows one of its two option buttons. */
    private static Activity openFromLogin(int option, Class<? extends Activity> expected) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The click only records an intent, and the target activity is then built from it by hand.
        login.findViewById(option).performClick();
        Intent next = started(expected);
        assertNotNull(next);
        Activity activity = Robolectric.buildActivity(expected, next).setup().get();
        TestApp.idle();
        return activity;
    }

    private static void signIn(Activity login, String email, String password) {
        edit(login, R.id.email_field).setText(email);
        edit(login, R.id.password_field).setText(password);
        button(login).performClick();
        TestApp.idle();
    }

    private static EditText edit(Activity activity, int field) {
        // Each form field is a wrapper view holding an inner edit view, so the search goes through
        // the wrapper's id first.
        return activity.findViewById(field).findViewById(R.id.edit);
    }

    private static String helper(Activity activity, int field) {
        TextView helper = activity.findViewById(field).findViewById(R.id.helper);
        // Fails the test if the helper is hidden, before its text is compared.
        assertEquals(View.VISIBLE, helper.getVisibility());
        return helper.getText().toString();
    }

    private static View button(Activity activity) {
        return activity.findViewById(R.id.login_button).findViewById(R.id.button);
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Dismissed after reading, so if a later attempt shows no dialog, the isShowing check on
        // this stale one fails.
        String message = shadowOf(dialog).getMessage().toString();
        dialog.dismiss();
        return message;
    }

    /** The last started activity of the given type, skipping the others (the wait screen). */
    static Intent started(Class<? extends Activity> type) {
        Intent found = null;
        Intent next;
        // Reads the whole application's queue, which holds starts from every activity, and
        // consumes it. For example, a queue of wait screen then MainActivity, read for
        // MainActivity, returns MainActivity's intent and leaves the queue empty, so a second call
        // returns null.
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent().getClassName().equals(type.getName())) {
                found = next;
            }
        }
        return found;
    }
}
