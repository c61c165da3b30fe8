package com.cyrolor.e.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.cyrolor.e.TestApp;
import com.cyrolor.e.models.WiFiResponse;
import com.cyrolor.e.models.comunicationModels.WiFiListResponse;
import com.cyrolor.e.services.TeclaEHardwareManager.Packet;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.TeclaEDevice;

/** The manager's request rules against the device stand-in: link, device errors, split replies, timeouts. */
@RunWith(RobolectricTestRunner.class)
public class TeclaEHardwareManagerTest {

    private TeclaEDevice tecla;
    private TeclaEHardwareManager manager;
    /**
     * One entry per request callback, in arrival order; tests compare its toString, for example
     * "[ok PACKET_GET_WIFI_SSIDS]".
     */
    private final List<String> results = new ArrayList<>();
    private final List<String> link = new ArrayList<>();

    @Before
    public void setUp() {
        tecla = TestApp.startStandIns();
        TeclaEHardwareManager.bindService(RuntimeEnvironment.getApplication(), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                manager = ((TeclaEHardwareManager.LocalBinder) service).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        });
        // The connection callback is delivered through the main looper, so without idling
        // `manager` would still be null when a test starts.
        TestApp.idle();
    }

    @Test
    public void requestsNeedTheLink_pendingOneFailsOnUnlink_repliesKept() {
        // No link yet: the request fails with -1 and stores no reply.
        request(Packet.PACKET_GET_LOSANT_ID, null);
        TestApp.idle();
        assertEquals("[fail PACKET_GET_LOSANT_ID -1]", results.toString());
        assertNull(manager.packetResponses.get(Packet.PACKET_GET_LOSANT_ID));

        link();
        request(Packet.PACKET_GET_LOSANT_ID, null);
        TestApp.waitFor(() -> results.size() == 2);
        request(Packet.PACKET_SELECT_SWITCH, null); // waits for a press that never comes
        TestApp.idle();
        // Unlinking fails the waiting selection with -1 and calls onUnlinked, giving the third
        // result and the second link event.
        manager.unlink();
        TestApp.idle();
        assertEquals("[fail PACKET_GET_LOSANT_ID -1, ok PACKET_GET_LOSANT_ID, fail PACKET_SELECT_SWITCH -1]", results.toString());
        assertEquals("[linked, unlinked]", link.toString());
        // The reply received while linked stays in packetResponses after the unlink.
        assertEquals(tecla.losantId, manager.packetResponses.get(Packet.PACKET_GET_LOSANT_ID));

        request(Packet.PACKET_GET_SENSOR_DATA, null);
        TestApp.idle();
        // The fourth result: once unlinked, requests fail with -1 again.
        assertEquals("fail PACKET_GET_SENSOR_DATA -1", results.get(3));
    }

    @Test
    public void deviceErrorStatusFailsWithIt_nothingStored() {
        link();
        request(Packet.PACKET_SET_SWITCH_EXCEPTIONS, "{\"IE1\":1}"); // no IE2: the device answers 1 (bad request)
        TestApp.waitFor(() -> !results.isEmpty());
        // The device's status 1 reaches the callback as the error code.
        assertEquals("[fail PACKET_SET_SWITCH_EXCEPTIONS 1]", results.toString());
        assertNull(manager.packetResponses.get(Packet.PACKET_SET_SWITCH_EXCEPTIONS));
        assertEquals(0, tecla.ie1);
    }

    @Test
    public void replyOverSeveralNotificationsIsJoined_andListedOpenOrSecured() {
        // Twenty extra networks; Neighbour-7 gets an empty password, and the assertions expect it
        // to be listed as open.
        for (int i = 0; i < 20; i++) tecla.networks.put("Neighbour-" + i, i == 7 ? "" : "pw" + i);
        link();
        request(Packet.PACKET_GET_WIFI_SSIDS, null);
        TestApp.waitFor(() -> !results.isEmpty());
        assertEquals("[ok PACKET_GET_WIFI_SSIDS]", results.toString());
        String reply = manager.packetResponses.get(Packet.PACKET_GET_WIFI_SSIDS);
        assertTrue(reply.length() > 244); // more than one notification of the device's MTU

        List<WiFiResponse> list = new Gson().fromJson(reply, WiFiListResponse.class).constructWiFiList();
        assertEquals(23, list.size());
        assertEquals("Home-5G", list.get(0).getSSID());
        assertEquals(WiFiResponse.Type.SECURED, list.get(0).getType());
        assertEquals(WiFiResponse.Type.OPEN, list.get(2).getType()); // Library-Free
        // After the three leading entries, Neighbour-0 to Neighbour-6 fill indexes 3 to 9, so
        // Neighbour-7 is at 10 and Neighbour-19 at 22.
        assertEquals("Neighbour-7", list.get(10).getSSID());
        assertEquals(WiFiResponse.Type.OPEN, list.get(10).getType());
        assertEquals("Neighbour-19", list.get(22).getSSID());
        // Every entry but the last shows a divider: index 21 does, index 22 does not.
        assertTrue(list.get(21).showDivider());
        assertFalse(list.get(22).showDivider());
    }

    @Test
    public void selectionCancelledSilently_unansweredOneTimesOut_lateReplyIgnored_nextWorks() {
        link();
        request(Packet.PACKET_SELECT_SWITCH, null);
        request(Packet.PACKET_CANCEL_SWITCH_SELECTION_MODE, null);
        TestApp.waitFor(() -> !results.isEmpty());
        // Cancelling ends the waiting selection without a failure callback; only the cancel's
        // success is recorded.
        assertEquals("[ok PACKET_CANCEL_SWITCH_SELECTION_MODE]", results.toString());

        request(Packet.PACKET_SELECT_SWITCH, null);
        TestApp.idle();
        // Nothing at 19 seconds, a -2 failure by 21: the timeout falls between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(1, results.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("fail PACKET_SELECT_SWITCH -2", results.get(1));

        // The late press adds no result, so the next request's outcome is the third entry, at
        // index 2.
        tecla.pressSwitch(3); // the device answers after all: no pending request takes it
        request(Packet.PACKET_TRIPLE_VERSION_REQUEST, null);
        TestApp.waitFor(() -> results.size() == 3);
        assertEquals("ok PACKET_TRIPLE_VERSION_REQUEST", results.get(2));
        assertEquals(12, manager.versionFrom);
        assertEquals(4, manager.hardwareVersion);
    }

    /* ---------- helpers ---------- */

    private void link() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(TeclaEDevice.ADDRESS);
        manager.requestLink(device, new TeclaEHardwareManager.TeclaLinkCallback() {
            @Override
            public void onLinked(BluetoothDevice device) {
                link.add("linked");
            }

            @Override
            public void onUnlinked(BluetoothDevice device) {
                link.add("unlinked");
            }

            @Override
            public void onLinkError(TeclaEHardwareManager.AppError error) {
                link.add("error " + error);
            }
        });
        // Waits for any link event, but the assertion accepts only "linked", so an error or an
        // unlink fails the test here.
        TestApp.waitFor(() -> !link.isEmpty());
        assertEquals("[linked]", link.toString());
    }

    private void request(Packet packet, String json) {
        // A null json sends the packet with no payload.
        manager.sendPayload(packet, json, new TeclaEHardwareManager.HardwareManagerCallback() {
            @Override
            public void hardwareOperationSucceeded(Packet packet) {
                results.add("ok " + packet);
            }

            @Override
            public void hardwareOperationFailed(Packet packet, int errorCode) {
                results.add("fail " + packet + " " + errorCode);
            }
        });
    }
}
