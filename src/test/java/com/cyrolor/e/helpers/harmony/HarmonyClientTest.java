package com.cyrolor.e.helpers.harmony;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyrolor.e.TestApp;
import com.cyrolor.e.app.Tecla;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

import standin.HarmonyCloudServer;

/** What a Harmony button's action does on the hub, and a refused call. */
@RunWith(RobolectricTestRunner.class)
public class HarmonyClientTest {
    private static final String HUB = "hub-living-room";

    @Test
    public void toggleStartsAnActivityThatIsNotRunningAndStopsOneThatIs() throws Exception {
        TestApp.newProcess();
        TestApp.startStandIns();
        link();

        assertEquals("ok", send("20001", "start"));
        assertEquals("20001", HarmonyCloudServer.getCurrentActivity(HUB));
        // Another activity runs on the hub: toggling this one starts it.
        assertEquals("ok", send("20002", "toggle"));
        assertEquals("20002", HarmonyCloudServer.getCurrentActivity(HUB));
        assertEquals("ok", send("20002", "toggle"));
        assertNull(HarmonyCloudServer.getCurrentActivity(HUB));

        // Unlinked: the cloud refuses and the listener gets the error; the hub stays as it was.
        Tecla.persistence.setHarmonyToken("");
        assertTrue(send("20001", "start").contains("HTTP 401"));
        assertNull(HarmonyCloudServer.getCurrentActivity(HUB));
    }

    /** Links through the authorize page's redirect code. */
    private static void link() throws Exception {
        HttpURLConnection page = (HttpURLConnection) new URL(HarmonyClient.getInstance().getAuthorizationUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String code = page.getHeaderField("Location").replaceAll(".*code=", "");
        final String[] token = new String[1];
        HarmonyClient.getInstance().requestToken(code, new HarmonyClient.OnTokenListener() {
            @Override
            public void onSuccess(String t) {
                token[0] = t;
            }

            @Override
            public void onError(Exception e) {
                throw new AssertionError(e);
            }
        });
        TestApp.waitFor(() -> token[0] != null);
    }

    /** Sends the action and returns "ok" or the error's message. */
    private static String send(String activityId, String action) {
        final String[] result = new String[1];
        HarmonyClient.getInstance().sendAction(HUB, activityId, action, new HarmonyClient.OnCommandListener() {
            @Override
            public void onSuccess() {
                result[0] = "ok";
            }

            @Override
            public void onError(Exception e) {
                result[0] = String.valueOf(e.getMessage());
            }
        });
        TestApp.waitFor(() -> result[0] != null);
        return result[0];
    }
}
