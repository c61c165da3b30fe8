/*
 * Robolectric tests that drive MainActivity's Tecla-e section through clicks, the way a user
 * would. Each test checks the results against several sources: the TeclaEDevice object's fields,
 * values stored through TestApp, DeviceCloudServer's state and EmailServer's sent list. setUp
 * gives the device a fresh random id, grants location permissions, signs up a new user and builds
 * the activity with the remote section active. Each test then enters the section through
 * openSettings or a section click. The action helpers act on the screen. The reading helpers
 * return null while a view, dialog or entry is absent, so TestApp.waitFor conditions can be polled
 * until asynchronous work lands. GeocoderAtlas replaces the platform Geocoder for the status test.
 */
package com.cyrolor.e.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.TestApp;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.activities.UpgradeActivity;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.fragments.switchConfigurationFragments.ActionSwitchFragment;
import com.cyrolor.e.fragments.switchConfigurationFragments.CommandSwitchFragment;
import com.cyrolor.e.fragments.switchConfigurationFragments.ConfigureSwitchFragment;
import com.cyrolor.e.fragments.switchConfigurationFragments.SummarySwitchFragment;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.models.firebaseModels.SharedDevice;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import standin.DeviceCloudServer;
import standin.EmailServer;
import standin.TeclaEBridge;
import standin.TeclaEDevice;

/** J14-J19: the Tecla-e jobs, from MainActivity's Tecla-e section, with the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TeclaEJobsTest {

    /**
     * The Robolectric application, used for permission grants, the location service and the
     * content resolver.
     */
    private Application app;
    /**
     * Tests set some fields before acting (ie2, battery, temperature, rejectImages). Others are
     * read back to see what the app wrote to the device (joinedSsid, ie1, firmwareVersion).
     */
    private TeclaEDevice tecla;
    /**
     * The signed-up user's id. It is expected at "tecla/<id>/idUser" and forms part of the
     * "switch/<uid>/<device id>" path.
     */
    private String uid;
    /**
     * The signed-up address: expected as mailOwner on shared entries, and refused when offered as
     * the user's own observer.
     */
    private String email;
    private MainActivity main;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        tecla = TestApp.startStandIns();
        // A random hex id keeps paths such as "tecla/<id>" empty at the start, so waits on them
        // only succeed after this test's own writes.
        tecla.losantId = "tecla" + UUID.randomUUID().toString().replace("-", ""); // a device new to the shared tree
        // Both location permissions are granted before the activity exists; j18 grants storage on
        // its own.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        email = TestApp.newEmail();
        uid = TestApp.signUp(email, "secret12");
        // This runs before the activity is built; j14_bluetoothOffOnScanAgain expects the app to
        // fall back to RemoteFragment, the section chosen here.
        Tecla.persistence.setActiveFragment(MainActivity.SECTION_REMOTE); // the user was on the remote
        // ActivityController.setup takes the activity through create, start and resume, so its
        // views can be clicked at once.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains pending work so the first screen is in place before any test clicks.
        TestApp.idle();
    }

    @Test
    public void j14_linkShowsSettingsAndOwner() {
        TeclaESettingsFragment settings = openSettings();
        assertEquals("Version 12-hv4", settings.findPreference("PREF_FIRMWARE").getSummary().toString());
        assertEquals(main.getString(R.string.wifi_summary_no_config), settings.findPreference("PREF_WIFI").getSummary().toString());
        // The stored owner of the linked device must be the user signed up in setUp.
        assertEquals(uid, TestApp.value("tecla/" + tecla.losantId + "/idUser"));
        assertEquals(TeclaEDevice.NAME, ((TextView) main.findViewById(R.id.header_title)).getText().toString());

        TeclaEBridge.dropLink(); // out of range: the settings close, back to the scan
        TestApp.idle();
        assertTrue(current() instanceof TeclaEFragment);
    }

    @Test
    public void j14_bluetoothOffOnScanAgain_messageAndBack() {
        main.findViewById(R.id.section_teclae).performClick();
        TestApp.idle();
        assertTrue(current() instanceof TeclaEFragment);
        // Bluetooth is turned off only after the section is open, so the first scan began with it
        // on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Advancing the main looper one second past SCAN_TIMEOUT lets the running scan expire,
        // which is what makes the bottom button offer a new scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(TeclaEFragment.SCAN_TIMEOUT + 1));
        current().getView().findViewById(R.id.bottom_layout).findViewById(R.id.button).performClick(); // scan again
        TestApp.idle();
        assertEquals(main.getString(R.string.bluetooth_disabled), ShadowToast.getTextOfLatestToast());
        // After the toast the app leaves the scan and returns to the remote section set in setUp.
        assertTrue(current() instanceof RemoteFragment);
    }

    @Test
    public void j14_scanListKeepsOneDivider_devicePickerShows() {
        main.findViewById(R.id.section_teclae).performClick();
        TestApp.waitFor(() -> row(R.id.teclas_list, TeclaEDevice.NAME) != null);
        // By now the list has bound rows; exactly one ItemDecoration shows the divider was not
        // added a second time when the list was filled.
        assertEquals(1, ((RecyclerView) current().getView().findViewById(R.id.teclas_list)).getItemDecorationCount());

        // The picker is shown directly through newInstance, checking only that its title uses the
        // string resource it was given.
        DevicePickerFragment.newInstance(R.string.select_device).show(main.getSupportFragmentManager(), DevicePickerFragment.TAG);
        TestApp.idle();
        assertEquals(main.getString(R.string.select_device), text(dialogView(DevicePickerFragment.TAG), R.id.title));
    }

    @Test
    public void j15_deviceJoinsWiFi_wrongPasswordFails() {
        TeclaESettingsFragment settings = openSettings();
        clickPreference(settings, "PREF_WIFI");
        // joinWiFi clicks the row without checking for null, so the scanned network list must
        // contain "Office" first.
        TestApp.waitFor(() -> row(R.id.wifi_list, "Office") != null);

        joinWiFi("Office", "wrong-one");
        // A rejected password leaves joinedSsid empty.
        assertEquals("", tecla.joinedSsid);
        assertEquals(main.getString(R.string.wifi_not_connected, TeclaEDevice.NAME, "Office"), configurationMessage());
        // After a failure, OK returns to TeclaEWiFiFragment so another network can be picked;
        // after the success below, OK returns to the settings instead.
        dialogView(TeclaEWiFiConfigurationFragment.TAG).findViewById(R.id.bottom).findViewById(R.id.button).performClick(); // OK
        TestApp.idle();
        assertTrue(current() instanceof TeclaEWiFiFragment);

        // The same network list is still shown, so the "Home-5G" row is clicked without a new
        // wait.
        joinWiFi("Home-5G", "secret123");
        assertEquals("Home-5G", tecla.joinedSsid);
        assertEquals(main.getString(R.string.wifi_connected, TeclaEDevice.NAME, "Home-5G"), configurationMessage());
        dialogView(TeclaEWiFiConfigurationFragment.TAG).findViewById(R.id.bottom).findViewById(R.id.button).performClick();
        TestApp.idle();
        assertTrue(current() instanceof TeclaESettingsFragment);
    }

    @Test
    public void j16_switchPressToIfttt_savedAndRestored_noPressCancels() {
        tecla.ie2 = 1; // the Tecla-e switch's long press already sends IFTTT
        TeclaESettingsFragment settings = openSettings();
        clickPreference(settings, "PREF_SWITCHES");
        // The first entry of R.array.tecla_switches labels switch 0, the switch pressed below.
        String name = main.getResources().getStringArray(R.array.tecla_switches)[0];
        String longPress = main.getString(R.string.teclae_switch_ifttt_action, main.getString(R.string.teclae_longPress));
        // Waiting for the long-press description as well as the row ensures the switch settings
        // have been read from the device before anything is configured.
        TestApp.waitFor(() -> row(R.id.list, name) != null && longPress.equals(text(row(R.id.list, name), R.id.description)));

        // Mistake: nothing pressed within the time
        main.findViewById(R.id.header_action).performClick();
        TestApp.idle();
        assertNotNull(dialogView(ConfigureSwitchFragment.TAG));
        // With no pressSwitch call, the configure dialog's wait runs out after its SCAN_TIMEOUT;
        // it shows a toast and closes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ConfigureSwitchFragment.SCAN_TIMEOUT));
        TestApp.idle();
        assertEquals("Switch selection cancelled", ShadowToast.getTextOfLatestToast());
        assertNull(dialogView(ConfigureSwitchFragment.TAG));

        // Second attempt: pressing switch 0 leads to the action dialog, then to the command dialog
        // and the summary.
        main.findViewById(R.id.header_action).performClick();
        TestApp.idle();
        tecla.pressSwitch(0);
        TestApp.waitFor(() -> dialogView(ActionSwitchFragment.TAG) != null);
        dialogView(ActionSwitchFragment.TAG).findViewById(R.id.press).findViewById(R.id.widget).performClick();
        TestApp.idle();
        dialogView(CommandSwitchFragment.TAG).findViewById(R.id.ifttt).findViewById(R.id.widget).performClick();
        TestApp.idle();
        dialogView(SummarySwitchFragment.TAG).findViewById(R.id.buttons).findViewById(R.id.bottom).findViewById(R.id.button).performClick();
        // The device flag and the stored entry are written separately, so both are awaited.
        TestApp.waitFor(() -> tecla.ie1 == 1 && TestApp.value("switch/" + uid + "/" + tecla.losantId) != null);
        // Configuring the press leaves the long press (ie2) as it was.
        assertEquals(1, tecla.ie2);
        // The value under "switch/<uid>/<device id>" is a map keyed by an id the test does not
        // know, so the first entry is taken.
        Map<?, ?> saved = (Map<?, ?>) ((Map<?, ?>) TestApp.value("switch/" + uid + "/" + tecla.losantId)).values().iterator().next();
        assertEquals("IFTTT", saved.get("commandType"));
        assertEquals(0L, ((Number) saved.get("eventId")).longValue());
        // switchId 0 matches pressSwitch(0).
        assertEquals(0L, ((Number) saved.get("switchId")).longValue());
        // Once saved, the row's description changes to the press action text.
        TestApp.waitFor(() -> main.getString(R.string.teclae_switch_2_action).equals(text(row(R.id.list, name), R.id.description)));

        // Restore the press: the row → press → restore
        row(R.id.list, name).performClick();
        TestApp.idle();
        dialogView(ActionSwitchFragment.TAG).findViewById(R.id.press).findViewById(R.id.widget).performClick();
        TestApp.idle();
        // In the command dialog, the button container restores the press instead of choosing a
        // command, which clears ie1 and brings back the long-press description.
        dialogView(CommandSwitchFragment.TAG).findViewById(R.id.button_container).findViewById(R.id.button).performClick();
        TestApp.waitFor(() -> tecla.ie1 == 0 && longPress.equals(text(row(R.id.list, name), R.id.description)));
        // Restoring the press leaves the long press (ie2) unchanged.
        assertEquals(1, tecla.ie2);
    }

    @Test
    @Config(shadows = GeocoderAtlas.class)
    public void j17_statusShowsSensorsAndPhoneLocation() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled and given a last known location with the same coordinates as
        // the address added below.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.6532);
        here.setLongitude(-79.3832);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address address = new Address(Locale.getDefault());
        address.setLatitude(43.6532);
        address.setLongitude(-79.3832);
        address.setAddressLine(0, "100 Queen St W, Toronto");
        // The address's coordinates equal the location exactly, so GeocoderAtlas.getFromLocation
        // returns it (difference 0 < 0.01).
        GeocoderAtlas.places.add(address);
        // Only battery and temperature are set here; motion and light are shown as the device
        // reports them.
        tecla.battery = 64;
        tecla.temperature = 21;

        clickPreference(openSettings(), "PREF_STATUS");
        // The address is awaited separately because geocoding completes after the status screen
        // opens.
        TestApp.waitFor(() -> current() instanceof PingFragmentFull
                && "100 Queen St W, Toronto".equals(text(current().getView(), R.id.address)));
        View status = current().getView();
        assertEquals("64%", text(status.findViewById(R.id.battery), R.id.value));
        assertEquals("21\u2103", text(status.findViewById(R.id.temp), R.id.value));
        assertEquals("0%", text(status.findViewById(R.id.motion), R.id.value));
        assertEquals("412%", text(status.findViewById(R.id.light), R.id.value));
    }

    @Test
    public void j17_leavingStatusStopsLocationUpdates() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        clickPreference(openSettings(), "PREF_STATUS");
        // Waiting until a listener is registered makes the later empty check prove removal, not a
        // registration that never happened.
        TestApp.waitFor(() -> current() instanceof PingFragmentFull && !shadowOf(locations).getLocationUpdateListeners().isEmpty());

        // Going back from the status screen must return to the settings and unregister every
        // location listener.
        main.findViewById(R.id.header_back).performClick();
        TestApp.idle();
        assertTrue(current() instanceof TeclaESettingsFragment);
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void j18_upgradeFirmware_failedTransferThenTryAgain() {
        // The upgrade flow runs with storage permission and high-accuracy location mode already in
        // place.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        TeclaESettingsFragment settings = openSettings();
        // The firmware preference switches to widget_firmware_available once a newer image is
        // known; clicking earlier would not start the upgrade.
        TestApp.waitFor(() -> settings.findPreference("PREF_FIRMWARE").getWidgetLayoutResource() == R.layout.widget_firmware_available);
        clickPreference(settings, "PREF_FIRMWARE");
        // TestApp.follow returns the activity that main started.
        Activity upgrade = TestApp.follow(main);
        assertTrue(upgrade instanceof UpgradeActivity);
        WebView notes = upgrade.findViewById(R.id.content_web);
        assertEquals("http://127.0.0.1:18083/notes/4/13.html", shadowOf(notes).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called by hand;
        // after it the screen shows the target version.
        shadowOf(notes).getWebViewClient().onPageFinished(notes, shadowOf(notes).getLastLoadedUrl()); // the notes page loaded
        TestApp.idle();
        assertEquals(main.getString(R.string.upgrade_to, 13), text(upgrade.getWindow().getDecorView(), R.id.to_version));

        // Mistake: the device refuses the image
        tecla.rejectImages = true;
        // With rejectImages set, the transfer fails and the failure message is shown.
        upgrade.findViewById(R.id.btn_upgrade).findViewById(R.id.button).performClick();
        TestApp.waitFor(() -> main.getString(R.string.upgrade_fail).equals(text(upgrade.getWindow().getDecorView(), R.id.graphic_message)));
        // The refused image leaves firmwareVersion at 12.
        assertEquals(12, tecla.firmwareVersion);
        // On the failure screen the bottom button reads "try again"; the same view is clicked once
        // the device accepts images again.
        TextView tryAgain = upgrade.findViewById(R.id.button_container).findViewById(R.id.button);
        assertEquals(main.getString(R.string.try_again), tryAgain.getText().toString());

        tecla.rejectImages = false;
        tryAgain.performClick();
        TestApp.waitFor(() -> main.getString(R.string.upgrade_successful).equals(text(upgrade.getWindow().getDecorView(), R.id.graphic_message)));
        assertEquals(13, tecla.firmwareVersion);
        // the state posted when the settings opened says 12; wait for the one posted after the upgrade
        TestApp.waitFor(() -> String.valueOf(DeviceCloudServer.getState(tecla.losantId)).contains("\"fw\":13"));
        // The posted state is parsed as JSON so "fw" is checked as a number, not only as text.
        JsonObject state = new JsonParser().parse(DeviceCloudServer.getState(tecla.losantId)).getAsJsonObject();
        assertEquals(13, state.get("fw").getAsInt());
    }

    @Test
    public void j19_addAndRemoveObserver_refusesOwnInvalidAndDuplicate() {
        clickPreference(openSettings(), "PREF_OBSERVERS");
        TestApp.waitFor(() -> current() instanceof AddObserverFragment && current().getView().findViewById(R.id.edit) != null);
        String observer = TestApp.newEmail();
        // The sent count is taken before adding, so indices mails and mails + 1 pick the two
        // emails this test causes.
        int mails = EmailServer.sent().size();

        addObserver(observer);
        TestApp.waitFor(() -> row(R.id.recycler, observer) != null);
        // Found by scanning every "sharedDevices" entry for this mailShared.
        Map<?, ?> shared = sharedWith(observer);
        assertEquals(email, shared.get("mailOwner"));
        assertEquals(tecla.losantId, shared.get("idDevice"));
        assertEquals(mails + 1, EmailServer.sent().size());
        assertEquals(observer, EmailServer.sent().get(mails).get("mailShared").getAsString());
        assertTrue(EmailServer.sent().get(mails).get("shouldAddObserver").getAsBoolean());

        // Mistakes: refused, nothing written or sent
        addObserver(email);
        // Offering the user's own address is refused with the same email_exist message as a
        // duplicate.
        assertEquals(main.getString(R.string.email_exist), ShadowToast.getTextOfLatestToast());
        addObserver(observer);
        assertEquals(main.getString(R.string.email_exist), ShadowToast.getTextOfLatestToast());
        addObserver("not-an-email");
        assertEquals(main.getString(R.string.invalid_email_message), ShadowToast.getTextOfLatestToast());
        // The count is unchanged, so none of the three refusals sent an email.
        assertEquals(mails + 1, EmailServer.sent().size());

        // The row's action button opens a confirmation dialog; its positive button removes the
        // observer.
        row(R.id.recycler, observer).findViewById(R.id.action).performClick();
        TestApp.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.waitFor(() -> row(R.id.recycler, observer) == null);
        assertNull(sharedWith(observer));
        // Removal sends a second email, marked with shouldAddObserver false.
        assertEquals(mails + 2, EmailServer.sent().size());
        assertEquals(false, EmailServer.sent().get(mails + 1).get("shouldAddObserver").getAsBoolean());
    }

    @Test
    public void j19_observersOfTheOwnersOtherDeviceAreNotListed() {
        String other = TestApp.newEmail();
        // This share is owned by the same email but belongs to device "tecla-other", not to the
        // device opened below.
        SharedDevice elsewhere = new SharedDevice("Other Tecla");
        elsewhere.setIdDevice("tecla-other");
        elsewhere.setMailOwner(email);
        elsewhere.setMailShared(other);
        FirebaseHelper.getInstance().saveSharedDevice(elsewhere);
        clickPreference(openSettings(), "PREF_OBSERVERS");
        TestApp.waitFor(() -> current() instanceof AddObserverFragment && current().getView().findViewById(R.id.edit) != null);
        // Observers are listed per device, so the address shared on the other device is absent.
        assertNull(row(R.id.recycler, other));

        addObserver(other); // not refused as already there
        TestApp.waitFor(() -> row(R.id.recycler, other) != null);
    }

    /** The phone's geocoder: the address known nearest to the place, within about a kilometre. */
    @Implements(Geocoder.class)
    public static class GeocoderAtlas {
        /**
         * Static, so every Geocoder instance under this shadow reads the places a test adds.
         */
        static final List<Address> places = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports geocoding as available to code that checks Geocoder.isPresent.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            List<Address> found = new ArrayList<>();
            for (Address place : places) {
                if (Math.abs(place.getLatitude() - latitude) < 0.01 && Math.abs(place.getLongitude() - longitude) < 0.01
                        && found.size() < maxResults) found.add(place);
            }
            return found;
        }
    }

    /* ---------- the user's steps ---------- */

    /** J14's path: Tecla-e section, scan, tap the device → settings once its requests are done. */
    private TeclaESettingsFragment openSettings() {
        main.findViewById(R.id.section_teclae).performClick();
        TestApp.waitFor(() -> row(R.id.teclas_list, TeclaEDevice.NAME) != null);
        // The click goes to the row's content child, the part that opens the device, not to the
        // row itself.
        row(R.id.teclas_list, TeclaEDevice.NAME).findViewById(R.id.content).performClick();
        // The wait also covers the device's "tecla/<id>" record, so callers can assert on its
        // owner right away.
        TestApp.waitFor(() -> current() instanceof TeclaESettingsFragment && TestApp.value("tecla/" + tecla.losantId) != null);
        return (TeclaESettingsFragment) current();
    }

    /**
     * Precondition: the network list is shown and holds the ssid's row. It returns once the
     * configuration dialog is showing, with the result in its message.
     */
    private void joinWiFi(String ssid, String password) {
        row(R.id.wifi_list, ssid).findViewById(R.id.content).performClick();
        TestApp.idle();
        View dialog = dialogView(TeclaEWiFiPasswordFragment.TAG);
        ((EditText) dialog.findViewById(R.id.edit)).setText(password);
        dialog.findViewById(R.id.bottom).findViewById(R.id.button).performClick();
        TestApp.waitFor(() -> dialogView(TeclaEWiFiConfigurationFragment.TAG) != null);
    }

    private String configurationMessage() {
        // Null when the configuration dialog is not showing.
        return text(dialogView(TeclaEWiFiConfigurationFragment.TAG), R.id.graphic_message);
    }

    private void addObserver(String mail) {
        // The current fragment must contain R.id.edit, as AddObserverFragment does.
        EditText field = current().getView().findViewById(R.id.edit);
        field.setText(mail);
        // Sends IME_ACTION_DONE, the same path as the keyboard's done key.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.idle();
    }

    private void clickPreference(PreferenceFragmentCompat fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // Scrolling makes the preference's row a bound child of the list, because row only
        // searches children that exist; the row is then matched by its title text.
        fragment.scrollToPreference(preference);
        TestApp.waitFor(() -> row(fragment.getListView(), preference.getTitle().toString()) != null);
        row(fragment.getListView(), preference.getTitle().toString()).performClick();
        TestApp.idle();
    }

    /* ---------- reading the screen and the stand-ins ---------- */

    private Fragment current() {
        // The fragment in fragment_container, or null while none is attached.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View dialogView(String tag) {
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        // Null unless the dialog fragment exists and its dialog is showing, so a dismissed dialog
        // reads as null (j16 relies on this).
        return dialog == null || dialog.getDialog() == null || !dialog.getDialog().isShowing()
                ? null : dialog.getDialog().getWindow().getDecorView();
    }

    private View row(int listId, String label) {
        // Null while no fragment or view is in place, so it is safe inside waitFor during screen
        // changes.
        View list = current() == null || current().getView() == null ? null : current().getView().findViewById(listId);
        return list == null ? null : row((ViewGroup) list, label);
    }

    /** The list's child that shows the label in one of its TextViews. */
    private static View row(ViewGroup list, String label) {
        // Only direct children are checked, so RecyclerView rows scrolled off screen are not
        // found.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (shows(list.getChildAt(i), label)) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Depth-first; true at the first TextView whose text equals the label exactly.
     */
    private static boolean shows(View view, String label) {
        if (view instanceof TextView) return label.equals(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), label)) return true;
            }
        }
        return false;
    }

    private static String text(View parent, int id) {
        // Null when the parent or the view is missing.
        TextView view = parent == null ? null : parent.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    private static Map<?, ?> sharedWith(String mail) {
        // Null when no "sharedDevices" node exists or no entry has this mailShared.
        Map<?, ?> all = (Map<?, ?>) TestApp.value("sharedDevices");
        for (Object device : all == null ? Collections.emptyList() : all.values()) {
            if (mail.equals(((Map<?, ?>) device).get("mailShared"))) return (Map<?, ?>) device;
        }
        return null;
    }
}
