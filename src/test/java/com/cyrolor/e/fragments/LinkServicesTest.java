/*
 * Robolectric tests that open the settings section on a freshly signed-up account and turn the
 * Alexa and Harmony switch preferences on and off. Each test checks both the switch state and what
 * Tecla.persistence records. The @Before method builds MainActivity and shows the settings
 * fragment, and each test waits for its switch to be enabled before reading or clicking it. The
 * Harmony test finishes the OAuth step by fetching the authorization URL without following
 * redirects and handing the Location header to the dialog WebView's client, as a browser redirect
 * would.
 */
package com.cyrolor.e.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.webkit.WebView;

import com.cyrolor.e.R;
import com.cyrolor.e.TestApp;
import com.cyrolor.e.activities.MainActivity;
import com.cyrolor.e.app.Tecla;
import com.cyrolor.e.helpers.harmony.HarmonyClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

/** J13: the settings section's Alexa and Harmony switches link and unlink the services. */
@RunWith(RobolectricTestRunner.class)
public class LinkServicesTest {

    private MainActivity main;
    private FullSettingsFragment settings;

    @Before
    public void openSettings() {
        TestApp.newProcess();
        TestApp.startStandIns();
        // Each run signs up with a newly generated email, so no test reuses another test's
        // account.
        TestApp.signUp(TestApp.newEmail(), "Secret_12");
        // The Alexa stand-in keeps its sign-in for the whole JVM; a new phone starts signed out.
        Tecla.getAlexaManager().logOut();
        // setup() takes the activity through create, start and resume, and idle runs the posted
        // work before the settings section is clicked.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestApp.idle();
        main.findViewById(R.id.section_settings).performClick();
        TestApp.idle();
        // The cast assumes the settings section puts a FullSettingsFragment in fragment_container;
        // any other fragment there throws ClassCastException.
        settings = (FullSettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void alexaSwitchLinksAndUnlinks() {
        SwitchPreferenceCompat alexa = (SwitchPreferenceCompat) settings.findPreference(main.getString(R.string.alexa));
        TestApp.waitFor(alexa::isEnabled);
        assertFalse(alexa.isChecked());

        alexa.performClick();
        TestApp.idle();
        assertTrue(Tecla.persistence.isAlexaLinked());
        assertTrue(alexa.isChecked());

        alexa.performClick();
        // This waits until the switch is enabled again rather than running a single idle, so the
        // asserts run only after the unlink has finished.
        TestApp.waitFor(alexa::isEnabled);
        assertFalse(Tecla.persistence.isAlexaLinked());
        assertFalse(alexa.isChecked());
    }

    @Test
    public void harmonySwitchLinksThroughOAuthAndUnlinks() throws Exception {
        SwitchPreferenceCompat harmony = (SwitchPreferenceCompat) settings.findPreference(main.getString(R.string.harmony));
        TestApp.waitFor(harmony::isEnabled);
        assertFalse(harmony.isChecked());

        harmony.performClick();
        TestApp.idle();
        // findFragmentByTag returns null when no dialog with this tag is added, and the next line
        // would then throw NullPointerException.
        DialogFragment oauth = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("oauth_dialog");
        WebView web = oauth.getView().findViewById(R.id.content_web);
        // The WebView loads nothing here: the user's sign-in is the authorize page's redirect.
        HttpURLConnection page = (HttpURLConnection) new URL(HarmonyClient.getInstance().getAuthorizationUrl()).openConnection();
        // With redirects not followed, the 302 response stays readable, so its Location header can
        // be taken instead of being fetched.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String redirect = page.getHeaderField("Location");
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));

        // The link's outcome refreshes the switches: off while it runs, then on again.
        TestApp.waitFor(() -> !harmony.isEnabled());
        TestApp.waitFor(harmony::isEnabled);
        assertTrue(Tecla.persistence.isHarmonyLinked());
        assertTrue(harmony.isChecked());
        assertFalse(oauth.isAdded());

        harmony.performClick();
        TestApp.waitFor(harmony::isEnabled);
        // Unlinking is checked through an empty stored token rather than through isHarmonyLinked.
        assertEquals("", Tecla.persistence.getHarmonyToken());
        assertFalse(harmony.isChecked());
    }
}
