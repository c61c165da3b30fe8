/*
 * Robolectric tests of the remote section: its tabs of buttons, what pressing a button starts or
 * performs, the add-button wizard, edit-mode rename, delete, replace and sort, and the font and
 * theme settings. Most tests call signIn first, save buttons through FirebaseHelper, and then
 * build MainActivity through startRemote, which waits for the first two tabs to have adapters. The
 * helpers lay out a tab's RecyclerView at a fixed size to read its button texts, and drive wizard
 * dialogs found by fragment tag or edit menus from ShadowDialog's latest dialog. Results are
 * checked against on-screen names, the activity's AppDatabase read by reflection, and
 * TestApp.value at paths keyed by uid and device uuid.
 */
package com.cyrolor.e.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.TestApp;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.activities.WaitActivity;
import com.cyrolor.e.adapters.TabAdapter;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.helpers.databaseHelper.AppDatabase;
import com.cyrolor.e.models.ButtonModel;
import com.cyrolor.e.models.firebaseModels.PreferenceModel;
import com.cyrolor.e.models.firebaseModels.RemoteData;
import com.cyrolor.e.models.firebaseModels.RemoteDataValue;
import com.cyrolor.e.receivers.RemoteReceiver;
import com.cyrolor.e.services.TeclaAccess;
import com.cyrolor.e.services.TeclaEHardwareManager;
import com.cyrolor.e.utils.DbUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

/** Jobs J7-J11: the remote, its buttons' actions, the command wizard, button editing and display settings. */
@RunWith(RobolectricTestRunner.class)
public class RemoteJobsTest {
    /**
     * Prefix of the receiver's action and extra names; button(), contact() and label() append
     * "ACTION_..." or "EXTRA_..." names to it.
     */
    private static final String R_ = "com.cyrolor.e.receiver.";

    /**
     * The test application provides the system services and, through its shadow, the queue of
     * started activities and the granted permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by signIn from signUp's return value; it is the key right after "preferences/",
     * "commandData/" and "devices/" in the remote paths checked below.
     */
    private String uid;
    /**
     * Replaced by startRemote and by the tests that build their own activity; tab, db, dialog and
     * the other helpers all read it.
     */
    private MainActivity activity;

    /* ---------- J7 see the remote ---------- */

    @Test
    public void remoteShowsEachTabsButtonsDefaultsOnEmptyFirstTabAndSwipeHighlightsTab() {
        signIn();
        // Buttons are saved only to tabs 1 and 2, so tab 0 has none of its own and shows the five
        // defaults checked below.
        save(button(R_ + "ACTION_SETTINGS", "My settings", 1, 0));
        save(button(R_ + "ACTION_VOLUME_UP", "Louder", 2, 0));
        save(button(R_ + "ACTION_VOLUME_DOWN", "Quieter", 2, 1));
        startRemote();

        assertEquals(java.util.Arrays.asList(label("VOLUME_UP"), label("VOLUME_DOWN"), label("RECENT_APPS"),
                label("NOTIFICATIONS"), label("SETTINGS")), shown(0));
        // The defaults for the empty first tab are also written as five stored rows, not only
        // drawn.
        assertEquals(5, db().preferenceDao().getPreferencesByTabNumber(0).size());
        assertTrue(activity.findViewById(R.id.tab_0).isSelected());
        // swipe also waits for every built neighbour tab, so tab 1's texts can be read right after
        // it.
        swipe(1);
        assertEquals(Collections.singletonList("My settings"), shown(1));
        assertTrue(activity.findViewById(R.id.tab_1).isSelected());
        assertFalse(activity.findViewById(R.id.tab_0).isSelected());
        swipe(2);
        // Louder has place 0 and Quieter place 1 on tab 2, and they are shown in that order.
        assertEquals(java.util.Arrays.asList("Louder", "Quieter"), shown(2));
        assertTrue(activity.findViewById(R.id.tab_2).isSelected());
    }

    /* ---------- J8 press a button ---------- */

    @Test
    public void pressingButtonsDoesTheirActionsOnTheHost() {
        signIn();
        // Installing a launchable "Notes" gives the launch button an app to start.
        installApp("com.example.notes", "Notes");
        ButtonModel launch = button(R_ + "ACTION_LAUNCH_APP", "Notes", 1, 0);
        Intent launchIntent = launch.getIntent();
        // The package extras go onto the button's own intent before saving, because button() sets
        // only the action, name and place.
        launchIntent.putExtra(R_ + "EXTRA_PACKAGE_NAME", "com.example.notes");
        launchIntent.putExtra(R_ + "EXTRA_PACKAGE_IS_ANDROID", true);
        launch.setIntent(launchIntent);
        save(launch);
        // The three contact buttons take places 0, 1 and 2 on tab 2; only the email one is given
        // an address.
        save(contact(R_ + "ACTION_CALL_CONTACT", 0, null));
        save(contact(R_ + "ACTION_MESSAGE_CONTACT", 1, null));
        save(contact(R_ + "ACTION_EMAIL_CONTACT", 2, "ann@example.com"));
        // The accessibility service is connected before the remote starts; its shadow records the
        // global actions the recents and notifications buttons perform.
        TeclaAccess access = connectTeclaAccess();
        startRemote();
        // Anything launched during startup is cleared, so each started() below returns the intent
        // of the press just made.
        shadowOf(app).clearNextStartedActivities();

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 5: one up press gives 6, then two down presses give 4.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        press(0, label("VOLUME_UP"));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(0, label("VOLUME_DOWN"));
        press(0, label("VOLUME_DOWN"));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        press(0, label("RECENT_APPS"));
        press(0, label("NOTIFICATIONS"));
        // The recorded actions are in press order, recents first.
        assertEquals(java.util.Arrays.asList(AccessibilityService.GLOBAL_ACTION_RECENTS,
                AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS), shadowOf(access).getGlobalActionsPerformed());
        press(0, label("SETTINGS"));
        assertEquals(Settings.ACTION_SETTINGS, started().getAction());

        swipe(1);
        press(1, "Notes");
        Intent started = started();
        assertEquals("com.example.notes", started.getComponent().getPackageName());

        swipe(2);
        // Mistake: a call without CALL_PHONE goes to WaitActivity to ask for it.
        press(2, "Ann Lee");
        Intent wait = started();
        assertEquals(WaitActivity.class.getName(), wait.getComponent().getClassName());
        assertEquals("com.cyrolor.com.main.ACTION_CALL_CONTACT", wait.getStringExtra("com.cyrolor.com.EXTRA_ACTION"));
        // After CALL_PHONE is granted, the same press starts ACTION_CALL with the number as a tel:
        // URI.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // All three contact buttons show "Ann Lee"; indexOf takes the first, which is the call
        // button at place 0.
        press(2, "Ann Lee");
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5551234", call.getDataString());
        // The message and email buttons share that name, so they are pressed by place, 1 and 2.
        pressAt(2, 1);
        Intent sms = started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:5551234", sms.getDataString());
        // The message content extra set in contact() arrives as sms_body here and as EXTRA_TEXT in
        // the email.
        assertEquals("Hello there", sms.getStringExtra("sms_body"));
        pressAt(2, 2);
        Intent mail = started();
        assertEquals("mailto:ann@example.com", mail.getDataString());
        assertEquals("Hello there", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /* ---------- J9 add a button ---------- */

    @Test
    public void wizardAddsAnAppAndAContactMessageButton() {
        signIn();
        installApp("com.example.notes", "Notes");
        // With READ_CONTACTS granted and the Contacts provider registered under
        // ContactsContract.AUTHORITY, the wizard's contact list gets its one row from
        // Contacts.query.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        startRemote();
        swipe(1);
        // Edit mode has to be on before clickAdd, which clicks the last row of the tab.
        activity.findViewById(R.id.edit_toggle).performClick();
        TestApp.idle();

        // An app: "+" -> Launch app -> the app -> Test launches it, Finish saves it
        clickAdd(1);
        pickCommand(label("LAUNCH_APP"));
        // The item picker may open later than one idle after the command pick, so the test waits
        // for it.
        TestApp.waitFor(() -> dialog(ItemPickerFragment.TAG) != null);
        clickRow(dialog(ItemPickerFragment.TAG), "Notes");
        // Cleared so that started() returns the launch made by the summary's top, test button.
        shadowOf(app).clearNextStartedActivities();
        summaryButton(R.id.top).performClick();
        TestApp.idle();
        assertEquals("com.example.notes", started().getComponent().getPackageName());
        // The summary's bottom button finishes, and the summary dialog must then be gone.
        summaryButton(R.id.bottom).performClick();
        TestApp.idle();
        assertNull(dialog(SummaryFragment.TAG));

        // A contact message: "+" -> Message contact -> contact -> number -> message -> Finish
        clickAdd(1);
        pickCommand(label("MESSAGE_CONTACT"));
        // Rows are matched by containment in their joined texts, so "Ann" finds the Ann Lee row.
        clickRow(dialog(ChooseFragment.TAG), "Ann");
        clickRow(dialog(ItemPickerFragment.TAG), "5551234");
        View compose = dialog(ComposeMessageFragment.TAG);
        ((EditText) compose.findViewById(R.id.message_layout).findViewById(R.id.edit)).setText("On my way");
        // The compose dialog's bottom button takes the typed message on to the summary.
        compose.findViewById(R.id.buttons).findViewById(R.id.bottom).findViewById(R.id.button).performClick();
        TestApp.idle();
        summaryButton(R.id.bottom).performClick();
        TestApp.idle();

        // The app button was added first and the contact message second; the contact shows as "Ann
        // Lee".
        assertEquals(java.util.Arrays.asList("Notes", "Ann Lee"), shown(1));
        List<PreferenceModel> saved = db().preferenceDao().getPreferencesByTabNumber(1);
        assertEquals(2, saved.size());
        for (PreferenceModel preference : saved) {
            // Each stored button has its name under preferences and its command data under
            // commandData, both keyed by the same uid and device.
            assertEquals(preference.getName(), TestApp.value("preferences/" + uid + "/" + device() + "/" + preference.getId() + "/name"));
            assertNotNull(TestApp.value("commandData/" + uid + "/" + device() + "/" + preference.getCommandDataId()));
        }
        // Index 1 is taken as the contact message button, the second one added.
        String contactId = saved.get(1).getCommandDataId();
        assertEquals("On my way", db().contactEntityDao().getById(contactId).getMessage());

        // Mistake: an empty IFTTT button name -> the field's error
        clickAdd(1);
        dialog(CommandPickerFragment.TAG).findViewById(R.id.ifttt).performClick();
        TestApp.idle();
        View ifttt = dialog(IftttConfigurationFragment.TAG);
        ((EditText) ifttt.findViewById(R.id.edit)).onEditorAction(EditorInfo.IME_ACTION_DONE);
        TextView helper = ifttt.findViewById(R.id.helper);
        assertEquals(getString(R.string.error_empty_field), helper.getText().toString());
        assertNull(dialog(SummaryFragment.TAG));
    }

    @Test
    public void wizardLeavesAHiddenKeyboardHidden() {
        signIn();
        startRemote();
        swipe(1);
        activity.findViewById(R.id.edit_toggle).performClick();
        TestApp.idle();
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);

        clickAdd(1);
        // The Settings command asks for nothing more, so the summary follows at once; the soft
        // keyboard must stay hidden there and after finishing.
        pickCommand(label("SETTINGS"));
        assertNotNull(dialog(SummaryFragment.TAG));
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        summaryButton(R.id.bottom).performClick();
        TestApp.idle();
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }

    /* ---------- J10 edit buttons ---------- */

    @Test
    public void editingRenamesDeletesReplacesAndSortsButtons() {
        signIn();
        startRemote();
        activity.findViewById(R.id.edit_toggle).performClick();
        TestApp.idle();
        // These are the ids of tab 0's five default rows, in DAO order; the later steps refer to
        // buttons by their index in this list.
        List<String> ids = new ArrayList<>();
        for (PreferenceModel p : db().preferenceDao().getPreferencesByTabNumber(0)) {
            ids.add(p.getId());
        }

        // Rename: a name under three characters is refused, then a good one is kept
        editItem(0, "Rename");
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = rename.findViewById(R.id.edit);
        // "ab" is two characters: the OK button is disabled, and the done action leaves the dialog
        // open.
        field.setText("ab");
        assertFalse(rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(rename.isShowing());
        field.setText("Louder");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // The new name is checked in the stored row, at the remote path and on the first shown
        // button.
        assertEquals("Louder", db().preferenceDao().getById(ids.get(0)).getName());
        assertEquals("Louder", TestApp.value("preferences/" + uid + "/" + device() + "/" + ids.get(0) + "/name"));
        assertEquals("Louder", shown(0).get(0));

        // Delete the last one
        editItem(4, "Delete");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // Deleting removes the stored row and the whole remote node, so both reads give null.
        assertNull(db().preferenceDao().getById(ids.get(4)));
        assertNull(TestApp.value("preferences/" + uid + "/" + device() + "/" + ids.get(4)));
        assertEquals(4, shown(0).size());

        // Replace the second with Settings: same id and place, new command
        editItem(1, "Replace");
        // Replace keeps the button's id and its place 1 and changes only its command; the new name
        // is checked on screen and remotely.
        pickCommand(label("SETTINGS"));
        summaryButton(R.id.bottom).performClick();
        TestApp.idle();
        PreferenceModel replaced = db().preferenceDao().getById(ids.get(1));
        assertEquals(1, replaced.getNumber());
        assertEquals(shown(0).get(1), replaced.getName());
        assertEquals(replaced.getName(), TestApp.value("preferences/" + uid + "/" + device() + "/" + ids.get(1) + "/name"));

        // Sort: the third goes up one place
        editItem(2, "Sort");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sort_toolbar).getVisibility());
        // Moving index 2 up puts it at place 1 and pushes index 1 down to 2; the remote numbers
        // read back as longs, hence 1L and 2L.
        activity.findViewById(R.id.sort_up).performClick();
        activity.findViewById(R.id.sort_done).performClick();
        TestApp.idle();
        assertEquals(1, db().preferenceDao().getById(ids.get(2)).getNumber());
        assertEquals(2, db().preferenceDao().getById(ids.get(1)).getNumber());
        assertEquals(1L, TestApp.value("preferences/" + uid + "/" + device() + "/" + ids.get(2) + "/number"));
        assertEquals(2L, TestApp.value("preferences/" + uid + "/" + device() + "/" + ids.get(1) + "/number"));
    }

    @Test
    public void sortingKeepsButtonsWhoseIconsAreMissing() {
        signIn();
        // A Harmony button at place 0 on tab 0, with hub, activity and action extras, whose icon
        // URL points at a port nothing serves.
        ButtonModel harmony = button(R_ + "ACTION_HARMONY", "Start: TV", 0, 0);
        Intent intent = harmony.getIntent();
        intent.putExtra(R_ + "EXTRA_HARMONY_HUB_ID", "hub-living-room");
        intent.putExtra(R_ + "EXTRA_HARMONY_ACTIVITY_ID", "tv");
        intent.putExtra(R_ + "EXTRA_HARMONY_ACTION", "start");
        harmony.setIntent(intent);
        harmony.setImage("http://127.0.0.1:9/tv.png"); // its icon never loads
        save(harmony);
        ButtonModel call = contact(R_ + "ACTION_CALL_CONTACT", 1, null);
        // contact() always puts buttons on tab 2, so this one is moved to tab 0 to sit next to the
        // Harmony button.
        call.setTabNumber(0);
        call.setImage("ann.png"); // a photo this phone does not have
        save(call);
        startRemote();
        activity.findViewById(R.id.edit_toggle).performClick();
        TestApp.idle();

        editItem(1, "Sort");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sort_toolbar).getVisibility());
        // Both buttons must still be listed, in their original order, once sort mode is on.
        assertEquals(java.util.Arrays.asList("Start: TV", "Ann Lee"), shown(0));
    }

    @Test
    public void addRowComesBackAfterSorting() {
        signIn();
        startRemote();
        activity.findViewById(R.id.edit_toggle).performClick();
        TestApp.idle();
        editItem(0, "Sort");
        activity.findViewById(R.id.sort_done).performClick();
        TestApp.idle();
        RecyclerView list = tab(0).getButtonsRecyclerView();
        // Called only to lay out the list; its last child is the add row, which must be visible
        // again after sorting ends.
        buttonViews(0);
        assertEquals(View.VISIBLE, list.getChildAt(list.getChildCount() - 1).getVisibility());
    }

    @Test
    public void sortingTheThirdTabKeepsItsTitle() {
        signIn();
        save(button(R_ + "ACTION_VOLUME_UP", "Louder", 2, 0));
        save(button(R_ + "ACTION_VOLUME_DOWN", "Quieter", 2, 1));
        startRemote();
        swipe(2);
        activity.findViewById(R.id.edit_toggle).performClick();
        TestApp.idle();
        buttonViews(2).get(0).performClick();
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0); // Sort
        TestApp.idle();

        ViewPager pager = activity.findViewById(R.id.content_pager);
        // While sorting, the pager holds one page, and its title must be the title of tab 2, not
        // of tab 0.
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(RemoteTabFragment.getTitle(activity, 2), pager.getAdapter().getPageTitle(0));
    }

    /* ---------- J11 display settings ---------- */

    @Test
    public void fontAndThemeRedrawTheRemoteAndAreSavedForTheDevice() {
        signIn();
        startRemote();
        View remoteRoot = activity.getRemoteFragment().getView();
        // primaryText is the dark-theme background and colorDividerLight the light one, as the
        // asserts below compare them.
        int dark = activity.getResources().getColor(R.color.primaryText);
        int light = activity.getResources().getColor(R.color.colorDividerLight);

        activity.findViewById(R.id.section_settings).performClick();
        TestApp.idle();
        FullSettingsFragment settings = (FullSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ListPreference font = (ListPreference) settings.findPreference(getString(R.string.PREF_FONT_SIZE));
        // The value "30" is stored remotely as "extraLarge", and the dark switch as "dark".
        font.setValue("30");
        ((SwitchPreferenceCompat) settings.findPreference("PREF_DARK_THEME")).setChecked(true);
        TestApp.idle();
        assertEquals("extraLarge", TestApp.value("devices/" + uid + "/" + device() + "/remoteFontSize"));
        assertEquals("dark", TestApp.value("devices/" + uid + "/" + device() + "/remoteTheme"));

        activity.findViewById(R.id.section_remote).performClick();
        TestApp.waitFor(() -> tab(0).getButtonsAdapter() != null);
        // Going back to the remote section builds a new view, so the root is looked up again
        // before its background is read.
        remoteRoot = activity.getRemoteFragment().getView();
        assertEquals(dark, ((android.graphics.drawable.ColorDrawable) remoteRoot.getBackground()).getColor());
        Button first = buttonViews(0).get(0);
        // 30 sp in pixels is 30 times scaledDensity; with a scaledDensity of 2.0 the text must
        // measure 60 px, within 0.01.
        assertEquals(30 * activity.getResources().getDisplayMetrics().scaledDensity, first.getTextSize(), 0.01);

        // The edit toggle draws the remote light, and back dark again
        activity.findViewById(R.id.edit_toggle).performClick();
        TestApp.idle();
        assertEquals(light, ((android.graphics.drawable.ColorDrawable) remoteRoot.getBackground()).getColor());
        activity.findViewById(R.id.edit_toggle).performClick();
        TestApp.idle();
        assertEquals(dark, ((android.graphics.drawable.ColorDrawable) remoteRoot.getBackground()).getColor());
    }

    @Test
    public void editModeAndARotationKeepTheUsersTheme() {
        signIn();
        // One pass for the light theme and one for dark; each pass stores the dark state before
        // building a fresh activity.
        for (boolean dark : new boolean[]{false, true}) {
            Tecla.persistence.setDarkState(dark);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            activity = controller.get();
            TestApp.waitFor(() -> tab(0).getButtonsAdapter() != null);
            // The expected background for the stored state: primaryText when dark,
            // colorDividerLight when light.
            int theme = activity.getResources().getColor(dark ? R.color.primaryText : R.color.colorDividerLight);
            assertEquals(theme, background());

            activity.findViewById(R.id.edit_toggle).performClick();
            TestApp.idle();
            controller.recreate(); // the phone is turned while editing
            activity = controller.get();
            TestApp.waitFor(() -> tab(0).getButtonsAdapter() != null);
            // After the recreate in edit mode, the stored state and the background must both be
            // unchanged.
            assertEquals(dark, Tecla.persistence.getDarkState());
            assertEquals(theme, background());
            // This activity is torn down before the next pass builds another one.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void editToggleBeforeTheTabsLoadAndARowWithoutCommandTypeIsDropped() {
        signIn();
        save(button(R_ + "ACTION_SETTINGS", "My settings", 1, 0));
        RemoteData odd = new RemoteData(); // a value but no command type this app knows
        odd.setId("odd");
        odd.setName("Odd");
        odd.setTabNumber(1);
        odd.setNumber(1);
        RemoteDataValue value = new RemoteDataValue();
        value.setId("odd-value");
        odd.setCommandDataValue(value);
        // The row is written straight through DbUtil as RemoteData, not through save(), so it can
        // lack a command type.
        DbUtil.getInstance().saveRemoteData(odd);
        List<Runnable> loads = new ArrayList<>();
        // Every AsyncTask's work is queued in loads instead of run, so the tabs' button loads stay
        // pending while edit mode is switched on.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.waitFor(() -> tab(1).getView() != null);

        activity.findViewById(R.id.edit_toggle).performClick(); // the tabs' buttons are still loading
        TestApp.idle();
        // The override is cleared first, then the queued jobs are run on the thread pool, so the
        // loads finish after the toggle.
        ShadowPausedAsyncTask.overrideExecutor(null);
        loads.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        TestApp.waitFor(() -> tab(0).getButtonsAdapter() != null && tab(1).getButtonsAdapter() != null);
        assertEquals("My settings", shown(1).get(0));
        // The saved button is shown, and the row without a command type is left out of the list.
        assertFalse(shown(1).contains("Odd"));
        assertEquals(View.VISIBLE, tab(1).getView().findViewById(R.id.arrow_up).getVisibility()); // the add hint of edit mode
    }

    /* ---------- helpers ---------- */

    /** The phone's contacts: one person with a mobile number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor takes the caller's projection as its columns; the row has six values, and
            // MatrixCursor.addRow throws IllegalArgumentException if the projection names a
            // different number of columns.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{7, "Ann Lee", "5551234", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE, null, null});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes change nothing: insert returns null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void signIn() {
        TestApp.newProcess();
        // The returned uid is kept for the remote paths the tests check.
        uid = TestApp.signUp(TestApp.newEmail(), "secret123");
        // MainActivity binds the Tecla-e service, as the system would (no device needed here)
        TeclaEHardwareManager manager = Robolectric.setupService(TeclaEHardwareManager.class);
        // Maps the binding intent for TeclaEHardwareManager to this component and to the binder
        // from onBind, so MainActivity's bindService connects to this manager.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TeclaEHardwareManager.class),
                new ComponentName(app, TeclaEHardwareManager.class), manager.onBind(null));
        // The remote section is stored as the active one, so MainActivity opens on the remote.
        Tecla.persistence.setActiveFragment(MainActivity.SECTION_REMOTE);
    }

    private void startRemote() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only tabs 0 and 1 are waited for; tab 2 is waited for by swipe.
        TestApp.waitFor(() -> tab(0).getButtonsAdapter() != null && tab(1).getButtonsAdapter() != null);
    }

    private int background() {
        return ((android.graphics.drawable.ColorDrawable) activity.getRemoteFragment().getView().getBackground()).getColor();
    }

    private AppDatabase db() {
        // Reads the activity's private appDatabase field; if that field is renamed,
        // ReflectionHelpers throws here.
        return ReflectionHelpers.getField(activity, "appDatabase");
    }

    private String device() {
        return Tecla.persistence.getDeviceUuid();
    }

    private String getString(int res) {
        return app.getString(res);
    }

    private static ButtonModel button(String action, String name, int tab, int number) {
        // RemoteReceiver.getIntent builds the intent for the action; the model then gets its name,
        // tab and place within the tab.
        ButtonModel button = new ButtonModel(RemoteReceiver.getIntent(action));
        button.setName(name);
        button.setTabNumber(tab);
        button.setNumber(number);
        return button;
    }

    private static ButtonModel contact(String action, int number, String email) {
        // The name is stored as "Ann/Lee", yet the tests expect the remote to show "Ann Lee";
        // email may be null, as for the call and message buttons.
        ButtonModel button = button(action, "Ann/Lee", 2, number);
        Intent intent = button.getIntent();
        intent.putExtra(R_ + "EXTRA_CONTACT_FIRST_NAME", "Ann");
        intent.putExtra(R_ + "EXTRA_CONTACT_LAST_NAME", "Lee");
        intent.putExtra(R_ + "EXTRA_PHONE_NUMBER", "5551234");
        intent.putExtra(R_ + "EXTRA_EMAIL_ADDRESS", email);
        intent.putExtra(R_ + "EXTRA_MESSAGE_CONTENT", "Hello there");
        intent.putExtra(R_ + "EXTRA_MESSAGE_SUBJECT", "Hi");
        button.setIntent(intent);
        return button;
    }

    private static void save(ButtonModel button) {
        // Buttons are saved through FirebaseHelper, the same path the app itself uses.
        FirebaseHelper.getInstance().saveButtonToFirebase(button);
    }

    private void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel gives the app the "Notes" name the pickers and buttons show.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // A MAIN and LAUNCHER filter on the app's main activity lets launcher queries find the
        // app.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** TeclaAccess switched on in the accessibility settings and connected by the system. */
    private TeclaAccess connectTeclaAccess() {
        TestApp.switchOnTeclaAccess(app);
        // Battery optimisation is marked as ignored for this app before the service is connected.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        TeclaAccess access = Robolectric.setupService(TeclaAccess.class);
        // onServiceConnected is called by reflection, standing in for the system's call once the
        // service is bound.
        ReflectionHelpers.callInstanceMethod(access, "onServiceConnected");
        return access;
    }

    private RemoteTabFragment tab(int page) {
        ViewPager pager = activity.findViewById(R.id.content_pager);
        // The fragment is taken from TabAdapter.getItem; the cast requires the pager's adapter to
        // be a TabAdapter.
        return (RemoteTabFragment) ((TabAdapter) pager.getAdapter()).getItem(page);
    }

    private void swipe(int page) {
        ((ViewPager) activity.findViewById(R.id.content_pager)).setCurrentItem(page);
        // every tab the pager has built (the page and its neighbours) has loaded its buttons
        TestApp.waitFor(() -> IntStream.range(0, 3).allMatch(i -> tab(i).getView() == null || tab(i).getButtonsAdapter() != null));
    }

    private List<Button> buttonViews(int page) {
        RecyclerView list = tab(page).getButtonsRecyclerView();
        // An exact 480 by 4000 measure and layout makes the RecyclerView create child views, tall
        // enough for every row of a tab.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<Button> buttons = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows whose R.id.button view is not a Button are skipped, so only button rows count.
            View view = list.getChildAt(i).findViewById(R.id.button);
            if (view instanceof Button) {
                buttons.add((Button) view);
            }
        }
        return buttons;
    }

    private List<String> shown(int page) {
        List<String> names = new ArrayList<>();
        for (Button button : buttonViews(page)) {
            names.add(button.getText().toString());
        }
        return names;
    }

    private static String label(String action) {
        return RemoteReceiver.getLabel(R_ + "ACTION_" + action);
    }

    private void press(int page, String name) {
        // indexOf finds the first button with this text; a missing name gives -1, and get(-1)
        // throws.
        pressAt(page, shown(page).indexOf(name));
    }

    private void pressAt(int page, int index) {
        buttonViews(page).get(index).performClick();
        TestApp.idle();
    }

    private Intent started() {
        // getNextStartedActivity removes one intent from the queue, so each call returns the next
        // launch.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return intent;
    }

    private void clickAdd(int page) {
        RecyclerView list = tab(page).getButtonsRecyclerView();
        buttonViews(page);
        // The last child of the laid-out list is the add row.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.button).performClick();
        TestApp.idle();
    }

    /** The content of a shown wizard dialog, or null. */
    private View dialog(String tag) {
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Gives null unless the fragment exists and its dialog is showing, which lets tests assert
        // that a step is gone.
        if (fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing()) {
            return null;
        }
        // The decor view lets findViewById search the dialog's whole window.
        return fragment.getDialog().getWindow().getDecorView();
    }

    private void pickCommand(String label) {
        ExpandableListView list = dialog(CommandPickerFragment.TAG).findViewById(R.id.commands).findViewById(R.id.list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Every child of every group is built with getChildView and compared by its label; the
        // first match is clicked, and if none matches an AssertionError fails the test.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                View row = adapter.getChildView(g, c, false, null, list);
                if (label.equals(((TextView) row.findViewById(R.id.label)).getText().toString())) {
                    row.performClick();
                    TestApp.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Clicks the picker row whose text contains the given text. */
    private void clickRow(View dialog, String text) {
        assertNotNull("picker not shown", dialog);
        ListView list = dialog.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each row is built fresh with no recycled view, and its joined texts are tested for
            // containment.
            View row = adapter.getView(i, null, list);
            if (texts(row).contains(text)) {
                row.performClick();
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    private static String texts(View view) {
        // A TextView gives its own text; a ViewGroup joins its children's texts, each followed by
        // '|'; a row with "Ann Lee" and "5551234" gives "Ann Lee|5551234|", and other views give
        // "".
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(texts(group.getChildAt(i))).append('|');
            }
        }
        return text.toString();
    }

    private View summaryButton(int which) {
        View summary = dialog(SummaryFragment.TAG);
        assertNotNull("summary not shown", summary);
        // R.id.top or R.id.bottom picks the container, and its R.id.button is the view to click.
        return summary.findViewById(R.id.buttons).findViewById(which).findViewById(R.id.button);
    }

    /** Taps a button in edit mode and chooses an entry of its edit menu. */
    private void editItem(int index, String entry) {
        buttonViews(0).get(index).performClick();
        TestApp.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Entries are matched by the adapter item's toString; position and id are both passed
            // as i.
            if (entry.equals(items.getAdapter().getItem(i).toString())) {
                items.performItemClick(null, i, i);
                TestApp.idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + entry);
    }
}
