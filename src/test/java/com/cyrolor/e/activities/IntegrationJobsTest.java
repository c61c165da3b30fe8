/*
 * Exercises the monitor, Alexa, Harmony and IFTTT flows through a signed-in MainActivity under
 * Robolectric. Each test begins with start(), which resets the process, starts the services, signs
 * a new user up and waits for the remote's first tab to get its buttons adapter. Tests drive the
 * UI with clicks and editor actions, and they look dialogs up by fragment tag through dialog().
 * passRequirements answers the WaitActivity requirement screen and hands its result back to
 * MainActivity. Wizards end on the SummaryFragment, whose bottom button adds the button that
 * press() later finds by label. Outcomes are read from toasts, alert dialogs, Room DAOs, Firebase
 * values through TestApp.value, and the HarmonyCloudServer and IftttServer classes.
 */
package com.cyrolor.e.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrolor.e.R;
import com.cyrolor.e.TestApp;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.fragments.AlexaCommandFragment;
import com.cyrolor.e.fragments.HarmonyActivitiesFragment;
import com.cyrolor.e.fragments.IftttConfigurationFragment;
import com.cyrolor.e.fragments.PingFragmentMonitor;
import com.cyrolor.e.fragments.RemoteFragment;
import com.cyrolor.e.fragments.RemoteTabFragment;
import com.cyrolor.e.fragments.SummaryFragment;
import com.cyrolor.e.helpers.FirebaseHelper;
import com.cyrolor.e.helpers.harmony.HarmonyClient;
import com.cyrolor.e.models.firebaseModels.HarmonyActivityEntity;
import com.cyrolor.e.models.firebaseModels.IftttEntity;
import com.cyrolor.e.models.firebaseModels.SharedDevice;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import standin.DeviceCloudServer;
import standin.HarmonyCloudServer;
import standin.IftttServer;

/** Jobs J20-J23: monitoring a shared device, Alexa, Harmony and IFTTT, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class IntegrationJobsTest {

    @Test
    public void j20MonitorSharedDevice() throws Exception {
        MainActivity main = start();
        // A random device id keeps the posted state from mixing with another test's device.
        String idDevice = "losant-" + UUID.randomUUID();
        SharedDevice shared = new SharedDevice("Grandma's Tecla");
        shared.setIdDevice(idDevice);
        shared.setMailOwner(TestApp.newEmail());
        // The share goes to the signed-in user's email, while the owner is a different new
        // address.
        shared.setMailShared(Tecla.persistence.getUserEmail());
        FirebaseHelper.getInstance().saveSharedDevice(shared);
        // A second device with the same owner and share target brings the count in the list header
        // to two.
        SharedDevice second = new SharedDevice("Grandpa's Tecla");
        second.setIdDevice("losant-" + UUID.randomUUID());
        second.setMailOwner(shared.getMailOwner());
        second.setMailShared(shared.getMailShared());
        FirebaseHelper.getInstance().saveSharedDevice(second);
        // State for the first device only; the ping screen's battery, temperature and light values
        // checked below must come out as 87%, 21℃ and 40%, while mtn is not checked.
        post(idDevice, "{\"bat\":87,\"tmp\":21,\"mtn\":5,\"l8t\":40}");

        main.findViewById(R.id.section_monitor).performClick();
        TestApp.idle();
        RecyclerView list = main.findViewById(R.id.list);
        TestApp.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3); // their initial's section, then the devices
        // teclae_more_found is a format string, filled here with the count 2.
        assertEquals(String.format(main.getString(R.string.teclae_more_found), 2),
                ((TextView) main.findViewById(R.id.tecla_number_header)).getText().toString());
        // Row 1, right after the section row, is the first device.
        View row = list.getChildAt(1);
        assertEquals("Grandma's Tecla", ((TextView) row.findViewById(R.id.name)).getText().toString());

        // Mistake: no network -> the requirement message, the device is not opened.
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline check.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        row.findViewById(R.id.content).performClick();
        TestApp.idle();
        assertEquals(main.getString(R.string.requirement_internet_connection),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The container must not have switched to PingFragmentMonitor while offline.
        assertFalse(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PingFragmentMonitor);

        shadowOf(cm).setActiveNetworkInfo(network);
        row.findViewById(R.id.content).performClick();
        TestApp.idle();
        // With the network back, the same click opens the ping screen in the fragment container.
        View ping = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        TextView battery = ping.findViewById(R.id.battery).findViewById(R.id.value);
        // The values arrive asynchronously, so the battery text is awaited before the others are
        // read.
        TestApp.waitFor(() -> "87%".equals(battery.getText().toString()));
        assertEquals("21\u2103", ((TextView) ping.findViewById(R.id.temp).findViewById(R.id.value)).getText().toString());
        assertEquals("40%", ((TextView) ping.findViewById(R.id.light).findViewById(R.id.value)).getText().toString());

        // Rename from the header's action.
        main.findViewById(R.id.header_action).performClick();
        TestApp.idle();
        // The rename dialog is an appcompat AlertDialog, unlike the framework dialog used for the
        // offline message, hence the fully qualified cast.
        android.support.v7.app.AlertDialog rename = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.edit)).setText("Kitchen Tecla");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // The new name must reach Firebase under the shared device's key as well as the header
        // title.
        assertEquals("Kitchen Tecla", TestApp.value("sharedDevices/" + shared.getKey() + "/name"));
        assertEquals("Kitchen Tecla", ((TextView) main.findViewById(R.id.header_title)).getText().toString());
    }

    @Test
    public void j20LeavingTheMonitorBeforeItsListArrives() {
        MainActivity main = start();
        for (String name : new String[]{"Grandma's Tecla", "Grandpa's Tecla"}) {
            SharedDevice shared = new SharedDevice(name);
            shared.setIdDevice("losant-" + UUID.randomUUID());
            shared.setMailOwner("owner@example.com");
            shared.setMailShared(Tecla.persistence.getUserEmail());
            FirebaseHelper.getInstance().saveSharedDevice(shared);
        }
        main.findViewById(R.id.section_monitor).performClick();
        main.findViewById(R.id.section_remote).performClick(); // before the shared devices arrive
        TestApp.idle();
        // The list arriving late must not take the container back from RemoteFragment.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RemoteFragment);
    }

    @Test
    public void j21AlexaTypedAndSpokenRequests() {
        MainActivity main = start();
        // Starting signed out makes the linking step run when the button is first tested.
        Tecla.getAlexaManager().logOut();
        // RECORD_AUDIO is granted in advance for the spoken request at the end of the test.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        main.showAlexaCommand();
        TestApp.idle();
        Dialog dialog = dialog(main, AlexaCommandFragment.TAG);
        View command = dialog.findViewById(R.id.command);
        EditText edit = command.findViewById(R.id.edit);
        // Mistake: an empty command -> error on the field.
        edit.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        // The empty-field error shows in the command view's helper text, not as a toast.
        TextView helper = command.findViewById(R.id.helper);
        assertEquals(View.VISIBLE, helper.getVisibility());
        assertEquals(main.getString(R.string.error_empty_field), helper.getText().toString());

        edit.setText("what time is it");
        // OK in the dialog's top area moves on to the summary.
        dialog.findViewById(R.id.top).findViewById(R.id.button).performClick();
        TestApp.idle();
        // The summary's Test fires the button: Alexa is linked first, then the text goes to it.
        Dialog summary = dialog(main, SummaryFragment.TAG);
        summary.findViewById(R.id.buttons).findViewById(R.id.top).findViewById(R.id.button).performClick();
        TestApp.idle();
        // Linking goes through the requirement screen, so it has to be answered before
        // isAlexaLinked can be true.
        passRequirements(main);
        assertTrue(Tecla.persistence.isAlexaLinked());
        // The toast carries the service's reply to the typed text.
        TestApp.waitFor(() -> "You said: what time is it".equals(ShadowToast.getTextOfLatestToast()));

        // The recorded request is sent straight through executeAction, and only the start of the
        // reply is checked.
        main.executeAction(new Intent(TeclaActivity.Actions.ACTION_ALEXA_RECORD));
        TestApp.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("I heard "));
        Tecla.getAlexaManager().logOut(); // the stand-in's sign-in outlives the test
    }

    @Test
    public void j22HarmonyWizardAndButton() throws Exception {
        MainActivity main = start();
        // Opens the Harmony flow, whose requirement screen is answered next.
        main.checkHarmonyRequirements(true, null);
        TestApp.idle();
        passRequirements(main);

        // OAuth: the WebView loads nothing here, so the redirect the page makes is handed to it.
        DialogFragment oauth = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("oauth_dialog");
        // findWebView searches the OAuth dialog's view tree for its WebView.
        WebView webView = findWebView(oauth.getView());
        // The authorization URL is fetched directly with redirects off, so its 302 response's
        // Location header gives the redirect the page would make.
        HttpURLConnection conn = (HttpURLConnection) new URL(HarmonyClient.getInstance().getAuthorizationUrl()).openConnection();
        conn.setInstanceFollowRedirects(false);
        assertEquals(302, conn.getResponseCode());
        // Handing that URL to the WebViewClient makes the app process the redirect as if the page
        // had loaded it.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, conn.getHeaderField("Location"));
        TestApp.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(HarmonyActivitiesFragment.TAG) != null);
        assertTrue(Tecla.persistence.isHarmonyLinked());

        // Choosing the hub activity opens its actions list.
        pickHubActivity(main, "Watch TV");
        TestApp.idle();
        ListView actions = dialog(main, "HarmonyActionsFragment").findViewById(R.id.list);
        actions.performItemClick(null, 2, 2); // toggle
        TestApp.idle();
        Dialog summary = dialog(main, SummaryFragment.TAG);
        // The summary is confirmed only once its action image has a drawable.
        TestApp.waitFor(() -> ((ImageView) summary.findViewById(R.id.bubbles).findViewById(R.id.action)).getDrawable() != null);
        // The summary's bottom button adds the button to the remote, where press() then finds it
        // by label.
        summary.findViewById(R.id.buttons).findViewById(R.id.bottom).findViewById(R.id.button).performClick();
        TestApp.idle();

        // The toggle is expected to flip between the hub's current activity and none: if nothing
        // is running, the first press should set 20001 and the second clear it; otherwise the
        // first clears it and the second restores the value read here.
        String before = HarmonyCloudServer.getCurrentActivity("hub-living-room");
        String after = before == null ? "20001" : null;
        press(main, "Watch TV");
        TestApp.waitFor(() -> Objects.equals(after, HarmonyCloudServer.getCurrentActivity("hub-living-room")));
        press(main, "Watch TV");
        TestApp.waitFor(() -> Objects.equals(before, HarmonyCloudServer.getCurrentActivity("hub-living-room")));

        // Finish before the picture arrives: with its copies dropped it is fetched again, and Picasso
        // hands it over on the main looper, which runs again only once the summary is gone.
        BooleanSupplier picturesHandedOver = () -> ReflectionHelpers.<Map<?, ?>>getField(Picasso.with(main), "targetToAction").isEmpty();
        // Harmony is already linked, so no requirement screen is answered and the test waits
        // straight for the activities list.
        main.checkHarmonyRequirements(true, null);
        TestApp.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(HarmonyActivitiesFragment.TAG) != null);
        String picture = pickHubActivity(main, "Listen to Music").getImageUrl();
        // The first delivery of the picture has to finish before its cached copies are dropped.
        TestApp.waitFor(picturesHandedOver);
        Picasso.with(main).invalidate(picture);
        // The file copy is named after the last path segment of the URL, so a URL ending in /a/b
        // is deleted as files/b.
        new File(main.getFilesDir(), picture.substring(picture.lastIndexOf('/') + 1)).delete();
        ((ListView) dialog(main, "HarmonyActionsFragment").findViewById(R.id.list)).performItemClick(null, 0, 0); // start
        // executePendingTransactions rather than idle shows and then dismisses the summary without
        // running the main looper, so the new picture is still undelivered at that point.
        main.getSupportFragmentManager().executePendingTransactions();
        dialog(main, SummaryFragment.TAG).findViewById(R.id.buttons).findViewById(R.id.bottom).findViewById(R.id.button).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        // The delivery must still complete after the summary is gone.
        TestApp.waitFor(picturesHandedOver);
        press(main, "Listen to Music");
        // Pressing the new button must set the hub's current activity to 20002.
        TestApp.waitFor(() -> "20002".equals(HarmonyCloudServer.getCurrentActivity("hub-living-room")));
    }

    @Test
    public void j23IftttButton() {
        MainActivity main = start();
        // A short random trigger name keeps this test's applet and recorded triggers apart from
        // any others on IftttServer.
        String trigger = "lights-" + UUID.randomUUID().toString().substring(0, 6);
        main.checkIftttRequirements();
        TestApp.idle();
        Dialog config = dialog(main, IftttConfigurationFragment.TAG);
        EditText edit = config.findViewById(R.id.edit);
        edit.setText(trigger);
        // The done action on the field submits the trigger and opens the summary.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TestApp.idle();
        dialog(main, SummaryFragment.TAG).findViewById(R.id.buttons).findViewById(R.id.bottom).findViewById(R.id.button).performClick();
        TestApp.idle();

        // Mistake: no applet uses the trigger -> the service's error is shown.
        press(main, trigger);
        TestApp.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("No applet uses the trigger " + trigger));

        IftttServer.addApplet(trigger);
        // The number of triggers already recorded, so the new one is found at index sent.
        int sent = IftttServer.getTriggers().size();
        press(main, trigger);
        // The wait covers both the trigger reaching the server and the info dialog being shown.
        TestApp.waitFor(() -> IftttServer.getTriggers().size() > sent && ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The request's action field carries the trigger name.
        assertEquals(trigger, IftttServer.getTriggers().get(sent).get("action").getAsString());
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.main_ifttt_sent, trigger), shadowOf(info).getMessage().toString());
        info.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // don't show again
        TestApp.idle();
        IftttEntity kept = null;
        // The stored entity is found by name among all IFTTT entities; if several match, the last
        // one wins.
        for (IftttEntity entity : main.appDatabase.iftttEntityDao().getAll()) {
            if (trigger.equals(entity.getName())) kept = entity;
        }
        assertNotNull(kept);
        // The positive button turned the entity's show-again flag off.
        assertFalse(kept.isShowAgain());

        press(main, trigger);
        // The trigger is still sent on this third press.
        TestApp.waitFor(() -> IftttServer.getTriggers().size() > sent + 1);
        TestApp.idle();
        // The latest dialog is still the earlier one, so no new info dialog was shown.
        assertSame(info, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** A signed-in user's MainActivity, on the remote with its first tab loaded. */
    private static MainActivity start() {
        TestApp.newProcess(); // else DbUtil keeps the Room database of the test that ran first
        TestApp.startStandIns();
        TestApp.signUp(TestApp.newEmail(), "secret123");
        // setup() takes MainActivity through its lifecycle; the wait makes sure the first tab has
        // its buttons adapter before tests look for buttons.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.waitFor(() -> ((RemoteTabFragment) main.getRemoteFragment().getRemoteTabFragment()).getButtonsAdapter() != null);
        return main;
    }

    /** Answers the requirement screen MainActivity opened: OK, permissions granted; its result goes back. */
    private static void passRequirements(MainActivity main) {
        // The requirement screen was started for a result; a null here means it never opened.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertNotNull("requirement screen", request);
        // WaitActivity is built from the request intent, as the system would start it.
        WaitActivity wait = Robolectric.buildActivity(WaitActivity.class, request.intent).setup().get();
        TestApp.idle();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle();
        // Only some requirements ask for permissions; when one does, every requested permission is
        // answered as granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(wait).getLastRequestedPermission();
        if (asked != null) {
            int[] granted = new int[asked.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            wait.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        }
        assertTrue(wait.isFinishing());
        // Delivers WaitActivity's result code and data to MainActivity for the original request.
        shadowOf(main).receiveResult(request.intent, shadowOf(wait).getResultCode(), shadowOf(wait).getResultIntent());
        TestApp.idle();
    }

    /** Presses the remote button with this label (on the first tab). */
    private static void press(MainActivity main, String label) {
        RecyclerView buttons = main.findViewById(R.id.buttons_recycler_view);
        // Waits for the button to be bound, then looks it up again to click it.
        TestApp.waitFor(() -> findButton(buttons, label) != null);
        findButton(buttons, label).performClick();
        TestApp.idle();
    }

    /**
     * Depth-first search of the view tree for a Button whose text contains label; the first match
     * in child order wins, so "Watch TV" would also match a button labelled "Watch TV 2" that
     * comes first.
     */
    private static Button findButton(ViewGroup group, String label) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().contains(label)) return (Button) child;
            if (child instanceof ViewGroup) {
                Button found = findButton((ViewGroup) child, label);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Joins the texts of all TextViews under view, depth first, each followed by a space; a
     * TextView on its own returns its text with no trailing space, and a view that is neither type
     * gives an empty string.
     */
    private static String text(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(text(((ViewGroup) view).getChildAt(i))).append(' ');
        }
        return all.toString();
    }

    /** Clicks the hub activity with this name in the Harmony activities list; returns it. */
    private static HarmonyActivityEntity pickHubActivity(MainActivity main, String name) {
        ListView activities = dialog(main, HarmonyActivitiesFragment.TAG).findViewById(R.id.list);
        for (int i = 0; i < activities.getAdapter().getCount(); i++) {
            // Each row is built through the adapter with no recycled view, so rows that are not on
            // screen are checked too.
            View item = activities.getAdapter().getView(i, null, activities);
            if (text(item).contains(name)) {
                // The click goes to the row view the adapter just built, so it reaches the
                // listeners the adapter set on that view.
                item.performClick();
                return (HarmonyActivityEntity) activities.getAdapter().getItem(i);
            }
        }
        // Fails the test with the missing name when no row's text contains it.
        throw new AssertionError(name + " not among the hub activities listed");
    }

    /**
     * Depth-first search that returns the first WebView or null; the loop condition stops at any
     * view that is not a ViewGroup.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Fails with the tag in its message when no fragment has that tag; the cast fails if the
     * fragment is not a DialogFragment.
     */
    private static Dialog dialog(MainActivity main, String tag) {
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag + " shown", fragment);
        return fragment.getDialog();
    }

    /** Posts a device state to the device cloud stand-in, as a Tecla-e does. */
    private static void post(String idDevice, String state) throws Exception {
        // The URL is the server_device_cloud resource followed by /devices/<id>/state, and
        // DeviceCloudServer.TOKEN goes in a bearer Authorization header.
        HttpURLConnection conn = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.server_device_cloud)
                + "/devices/" + idDevice + "/state").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", "Bearer " + DeviceCloudServer.TOKEN);
        try (OutputStream out = conn.getOutputStream()) {
            // The state JSON is sent as UTF-8; the stream is closed before getResponseCode so the
            // body is complete.
            out.write(state.getBytes("UTF-8"));
        }
        // Anything other than 200 fails the test before the monitor is opened.
        assertEquals(200, conn.getResponseCode());
    }
}
