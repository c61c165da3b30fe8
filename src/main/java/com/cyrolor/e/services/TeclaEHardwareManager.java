/*
 * Bound service that finds Tecla-e devices over Bluetooth LE, keeps a GATT link to one of them and
 * exchanges request/reply frames with it. Linking runs through a chain of GATT callbacks: connect,
 * request the MTU, discover services, enable notifications, and then linkUp marks the link ready.
 * Every request registers a Pending entry keyed by packet id and queues its frame in pieces that
 * pumpWrites sends one at a time; receive joins the notified pieces and hands the reply to the
 * matching entry. Firmware upgrade builds on the same request path: it downloads the image on a
 * worker thread, sends begin, chunk and end frames, reconnects after the device reboots and checks
 * the new version. Every GATT and network result is re-posted to the main-thread handler, and each
 * GATT event from a gatt other than the current one is ignored.
 */
package com.cyrolor.e.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.cyrolor.e.R;
import com.cyrolor.e.app.Tecla;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Keeps the Bluetooth LE link to one Tecla-e, talks to it packet by packet, reads the firmware
 * manifest, upgrades the firmware and reports the device's state to the device cloud.
 *
 * Wire format: one GATT service with a write characteristic (requests) and a notify
 * characteristic (replies). A frame is [packet id u8][status u8][body length u16 LE][body]; the
 * body is UTF-8 JSON (or a plain id, or image bytes) and status 0 means success. A frame longer
 * than one write (MTU - 3) is split over several writes/notifications and joined by its length.
 * Packet ids are Packet.ordinal() + 1; the firmware image travels in FW_BEGIN {"size","crc"},
 * FW_CHUNK (raw bytes, in order) and FW_END (device checks size and CRC, then reboots).
 * All callbacks run on the main thread.
 */
public class TeclaEHardwareManager extends Service {

    public static final String TAG = TeclaEHardwareManager.class.getSimpleName();

    private static final UUID SERVICE_UUID = UUID.fromString("7ec1ae00-0001-4c3a-9b1e-7ec1ae000000");
    private static final UUID WRITE_UUID = UUID.fromString("7ec1ae00-0002-4c3a-9b1e-7ec1ae000000");
    private static final UUID NOTIFY_UUID = UUID.fromString("7ec1ae00-0003-4c3a-9b1e-7ec1ae000000");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns on the notify characteristic's notifications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Matched against the lower-cased advertised name as a prefix, so a name such as "Tecla-E-12"
     * qualifies.
     */
    private static final String NAME_PREFIX = "tecla-e";

    /**
     * MTU asked of the device; each write carries mtu - 3 bytes, so a granted 247 gives 244-byte
     * pieces.
     */
    private static final int MTU = 247;
    /**
     * These ids lie above the Packet ids (1 to 11), so firmware replies and packet replies never
     * share a pending slot. A 200-byte chunk makes a 204-byte frame, which fits in one write at
     * MTU 247 but needs eleven 20-byte writes at the default MTU of 23.
     */
    private static final int FW_BEGIN = 0x40, FW_CHUNK = 0x41, FW_END = 0x42, FW_CHUNK_SIZE = 200;
    /**
     * Milliseconds. LONG_TIMEOUT covers Wi-Fi login and switch selection, LINK_TIMEOUT bounds a
     * connection attempt, and REBOOT_DELAY is the wait before reconnecting after FW_END.
     */
    private static final long TIMEOUT = 5000, LONG_TIMEOUT = 20000, LINK_TIMEOUT = 15000, REBOOT_DELAY = 3000;

    // Manager error codes given to hardwareOperationFailed / hardwareUpgradeError (device errors are 1..255)
    private static final int ERROR_NOT_LINKED = -1, ERROR_TIMEOUT = -2, ERROR_DOWNLOAD = -3, ERROR_VERSION = -4;

    /**
     * Wire ids come from declaration order, so inserting or reordering constants changes what the
     * device receives: PACKET_TRIPLE_VERSION_REQUEST is 1 and PACKET_GET_SENSOR_DATA is 11.
     */
    public enum Packet {
        PACKET_TRIPLE_VERSION_REQUEST, PACKET_FW_VERSION_REQUEST, PACKET_GET_LOSANT_ID,
        PACKET_GET_WIFI_STATUS, PACKET_GET_WIFI_SSIDS, PACKET_SET_WIFI_LOGIN,
        PACKET_GET_SWITCH_EXCEPTIONS, PACKET_SET_SWITCH_EXCEPTIONS, PACKET_SELECT_SWITCH,
        PACKET_CANCEL_SWITCH_SELECTION_MODE, PACKET_GET_SENSOR_DATA;

        int id() {
            return ordinal() + 1;
        }
    }

    public enum AppError { APP_ERROR_BLUETOOTH_OFF, APP_ERROR_SCAN_FAILED, APP_ERROR_LINK_FAILED }

    /**
     * errorCode is either the device's non-zero status byte or one of the negative manager codes.
     */
    public interface HardwareManagerCallback {
        void hardwareOperationSucceeded(Packet packet);
        void hardwareOperationFailed(Packet packet, int errorCode);
    }

    /**
     * Each callback runs on the main thread, through the handler or from a main-thread GATT step.
     */
    public interface TeclaLinkCallback {
        void onLinked(BluetoothDevice device);
        void onUnlinked(BluetoothDevice device);
        void onLinkError(AppError error);
    }

    public interface LinkableTeclasListener {
        void onScanError(AppError error);
        void onLinkableListUpdated();
    }

    /**
     * Called on Volley's response delivery, once per readManifest call.
     */
    public interface OnManifestReadListener {
        void onManifestRead();
        void onManifestReadError(VolleyError error);
    }

    /**
     * state is the upgrade stage (1 started, 5 image begin sent, 75 image accepted, 85
     * reconnecting, 100 verified), and percentageTransfer is the share of image bytes
     * acknowledged, from 0 to 100.
     */
    public interface HardwareUpgradeCallback {
        void hardwareUpgradeProgressUpdate(int state, float percentageTransfer);
        void hardwareUpgradeError(int errorCode);
    }

    /**
     * Lets a client in the same process reach the service object directly after bindService.
     */
    public class LocalBinder extends Binder {
        public TeclaEHardwareManager getService() {
            return TeclaEHardwareManager.this;
        }
    }

    /**
     * status is the reply's status byte, or a negative manager code with a null body.
     */
    private interface Reply {
        void onReply(int status, byte[] body);
    }

    /**
     * One entry per outstanding packet id: the reply to deliver and the timeout runnable that is
     * cancelled when the reply arrives.
     */
    private static class Pending {
        Reply reply;
        Runnable timeout;
    }

    // Last reply of each packet; kept after unlink (the losant id is read later)
    public final Map<Packet, String> packetResponses = Collections.synchronizedMap(new EnumMap<Packet, String>(Packet.class));
    /**
     * Firmware version from the last version reply; -1 until one is read. After an upgrade it must
     * equal versionTo.
     */
    public int versionFrom = -1;
    /**
     * The "version" field of the last manifest read.
     */
    public int versionTo = -1;
    /**
     * Defaults to 1 when a triple version reply has no "hv" field.
     */
    public int hardwareVersion = -1;
    /**
     * Last stage reported through hardwareUpgradeProgressUpdate; upgradeFailed leaves it at the
     * stage where the failure happened.
     */
    public int upgradeState = 1;
    public float transferProgress = 0;

    private final IBinder binder = new LocalBinder();
    /**
     * Every field below is read and written only from runnables on this main-thread handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Keeps devices in discovery order; a device seen again is not re-added.
     */
    private final Set<BluetoothDevice> linkableTeclas = new LinkedHashSet<>();
    /**
     * Only one request per packet id can be outstanding. A second request with the same id
     * replaces the first, whose reply callback then never runs.
     */
    private final Map<Integer, Pending> pending = new HashMap<>();
    /**
     * Pieces of queued frames waiting to be written; at most one write is in flight, tracked by
     * writing.
     */
    private final ArrayDeque<byte[]> writes = new ArrayDeque<>();
    /**
     * Every manifest field as a string, read back through getUrl.
     */
    private final Map<String, String> manifest = new HashMap<>();

    private BluetoothAdapter adapter;
    private LinkableTeclasListener linkableListener;
    private ScanCallback scanCallback;
    private TeclaLinkCallback linkCallback;
    /**
     * Held weakly: once the client drops its callback object, progress and error reports are
     * skipped.
     */
    private WeakReference<HardwareUpgradeCallback> upgradeCallback = new WeakReference<>(null);

    private BluetoothGatt gatt;
    private BluetoothDevice device;
    private String deviceName;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Default ATT MTU, used until onMtuChanged; it gives 20-byte writes.
     */
    private int mtu = 23;
    private boolean linked, writing, upgrading, rebooting;
    /**
     * Bytes of the reply frame being joined; null between frames, and cleared by closeGatt so a
     * half frame is not carried into a new link.
     */
    private ByteArrayOutputStream incoming;
    /**
     * Expected frame size including the 4-byte header, taken from the first piece.
     */
    private int incomingLength;

    /**
     * False as well when the device has no Bluetooth adapter.
     */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * BIND_AUTO_CREATE creates the service for the first binder, and the service lives as long as
     * any client stays bound.
     */
    public static void bindService(Context context, ServiceConnection connection) {
        context.bindService(new Intent(context, TeclaEHardwareManager.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Falls back to the default adapter when the system manager is unavailable; adapter can
        // still be null.
        adapter = manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Closing the GATT also fails every outstanding request with ERROR_NOT_LINKED.
        stopLinkableScan();
        closeGatt();
        super.onDestroy();
    }

    /* ---------- scan ---------- */

    public void startLinkableScan(final LinkableTeclasListener listener) {
        // Stored before the Bluetooth check so the posted BLUETOOTH_OFF error reaches this
        // listener.
        linkableListener = listener;
        final BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            Log.w(TAG, "Scan refused: Bluetooth is off");
            // Posted, not called inline, so the error arrives after startLinkableScan returns, as
            // scan results do.
            handler.post(() -> {
                if (linkableListener != null) linkableListener.onScanError(AppError.APP_ERROR_BLUETOOTH_OFF);
            });
            return;
        }
        // Stops any earlier scan so only one ScanCallback stays registered.
        stopLinkableScan();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Scan results arrive off the main thread; posting keeps linkableTeclas on the
                // main thread.
                handler.post(() -> addLinkable(result));
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.e(TAG, "Scan failed: " + errorCode);
                handler.post(() -> {
                    if (linkableListener != null) linkableListener.onScanError(AppError.APP_ERROR_SCAN_FAILED);
                });
            }
        };
        // No filters: every advertisement is delivered, and addLinkable does the name check.
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    private void addLinkable(ScanResult result) {
        // Prefers the name in the advertisement and falls back to the name the system has cached
        // for the device.
        String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        if (name == null) name = result.getDevice().getName();
        // The listener hears only about devices added for the first time, so repeated
        // advertisements cause no updates.
        if (name == null || !name.toLowerCase().startsWith(NAME_PREFIX) || !linkableTeclas.add(result.getDevice())) return;
        Log.d(TAG, "Found " + name + " " + result.getDevice().getAddress());
        if (linkableListener != null) linkableListener.onLinkableListUpdated();
    }

    public void stopLinkableScan() {
        // When Bluetooth has been turned off there is no scanner to stop, and only the callback
        // reference is dropped.
        if (scanCallback != null && adapter != null && adapter.isEnabled() && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
    }

    public Set<BluetoothDevice> getLinkableTeclas() {
        // Returns a copy, so callers can iterate or change it while new results arrive.
        return new LinkedHashSet<>(linkableTeclas);
    }

    public void clearLinkableTeclasListener() {
        linkableListener = null;
    }

    /* ---------- link ---------- */

    public void setTeclaLinkCallback(TeclaLinkCallback callback) {
        linkCallback = callback;
    }

    /**
     * Asking again for the device already linked only posts onLinked and keeps the existing link;
     * any other device replaces the current link.
     */
    public void requestLink(BluetoothDevice tecla, TeclaLinkCallback callback) {
        linkCallback = callback;
        stopLinkableScan();
        if (linked && tecla.equals(device)) {
            handler.post(() -> {
                if (linkCallback != null) linkCallback.onLinked(device);
            });
            return;
        }
        connect(tecla);
    }

    private void connect(BluetoothDevice tecla) {
        // Closing first fails the previous link's pending requests and clears its write queue.
        closeGatt();
        device = tecla;
        deviceName = tecla.getName();
        Log.d(TAG, "Linking " + deviceName);
        // autoConnect false makes a direct connection attempt, whose result arrives in
        // gattCallback.
        final BluetoothGatt connecting = tecla.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        gatt = connecting;
        // Watchdog for this attempt only: if a later connect has replaced the gatt, or the link
        // came up within LINK_TIMEOUT, it does nothing; otherwise linkLost reports onLinkError.
        handler.postDelayed(() -> {
            if (gatt == connecting && !linked) linkLost(connecting);
        }, LINK_TIMEOUT);
    }

    /**
     * onUnlinked is posted only when a GATT existed; device keeps pointing at the last device.
     */
    public void unlink() {
        BluetoothDevice unlinked = device;
        boolean hadLink = gatt != null;
        closeGatt();
        if (hadLink) {
            handler.post(() -> {
                if (linkCallback != null) linkCallback.onUnlinked(unlinked);
            });
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getDeviceName() {
        return deviceName;
    }

    private void closeGatt() {
        // State is reset before disconnect and close, so any reply run by failAll already sees
        // linked false and an empty write queue.
        BluetoothGatt old = gatt;
        gatt = null;
        linked = false;
        writes.clear();
        writing = false;
        incoming = null;
        if (old != null) {
            old.disconnect();
            old.close();
        }
        failAll(ERROR_NOT_LINKED);
    }

    private void failAll(int error) {
        // Copied and cleared before any reply runs, so a reply that touches pending cannot disturb
        // this loop.
        Map<Integer, Pending> failed = new HashMap<>(pending);
        pending.clear();
        for (Pending p : failed.values()) {
            handler.removeCallbacks(p.timeout);
            p.reply.onReply(error, null);
        }
    }

    // A link that never came up, or one that dropped
    private void linkLost(BluetoothGatt lost) {
        // Only the current gatt counts; events from a replaced or closed one are dropped.
        if (lost != gatt) return;
        boolean wasLinked = linked;
        closeGatt();
        Log.w(TAG, "Link lost, was linked: " + wasLinked);
        // During the post-upgrade reconnect, a lost link is an upgrade failure and the link
        // callbacks are not called.
        if (rebooting) {
            upgradeFailed(ERROR_NOT_LINKED);
        } else if (linkCallback != null) {
            // wasLinked tells a dropped link (onUnlinked) from a connection that never finished
            // (onLinkError).
            if (wasLinked) linkCallback.onUnlinked(device);
            else linkCallback.onLinkError(AppError.APP_ERROR_LINK_FAILED);
        }
    }

    private void linkUp() {
        linked = true;
        Log.d(TAG, "Linked " + deviceName);
        // After a firmware reboot the new link is used to verify the version instead of being
        // reported as a fresh link.
        if (rebooting) {
            rebooting = false;
            checkUpgradedVersion();
        } else if (linkCallback != null) {
            linkCallback.onLinked(device);
        }
    }

    /**
     * Binder-thread callbacks; each one posts its work to the main thread and checks there that
     * the gatt is still current.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(() -> {
                if (g != gatt) return;
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    // If the MTU request cannot be sent, discovery starts at once with the default
                    // MTU; otherwise it waits for onMtuChanged.
                    if (!g.requestMtu(MTU)) g.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    // Any failed status or a disconnect ends the link, whether or not it was up.
                    linkLost(g);
                }
            });
        }

        @Override
        public void onMtuChanged(final BluetoothGatt g, final int newMtu, int status) {
            handler.post(() -> {
                if (g != gatt) return;
                // Stored whatever the status, then used for splitting every later frame.
                mtu = newMtu;
                if (!g.discoverServices()) linkLost(g);
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g != gatt) return;
                BluetoothGattService service = g.getService(SERVICE_UUID);
                BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
                writeCharacteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
                BluetoothGattDescriptor cccd = notify == null ? null : notify.getDescriptor(CCCD_UUID);
                // The link fails unless the service has both characteristics, the notify
                // characteristic has its CCCD and local notifications can be enabled.
                if (writeCharacteristic == null || cccd == null || !g.setCharacteristicNotification(notify, true)) {
                    Log.e(TAG, "Not a Tecla-e service");
                    linkLost(g);
                    return;
                }
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!g.writeDescriptor(cccd)) linkLost(g);
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            handler.post(() -> {
                // Only the first descriptor write on a new link completes linking.
                if (g != gatt || linked) return;
                if (status == BluetoothGatt.GATT_SUCCESS) linkUp();
                else linkLost(g);
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            handler.post(() -> {
                if (g != gatt) return;
                // Cleared even on failure, so the next piece is still sent; a failed piece is only
                // logged, and its request ends by timeout or by a later reply.
                writing = false;
                if (status != BluetoothGatt.GATT_SUCCESS) Log.e(TAG, "Write failed: " + status);
                pumpWrites();
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // Copied on the callback thread, because the characteristic's value can change before
            // the posted runnable runs.
            final byte[] value = characteristic.getValue().clone();
            handler.post(() -> {
                if (g == gatt) receive(value);
            });
        }
    };

    /* ---------- packets ---------- */

    public void makeRequest(Packet packet, HardwareManagerCallback callback) {
        sendPayload(packet, null, callback);
    }

    public void sendPayload(final Packet packet, String json, final HardwareManagerCallback callback) {
        if (packet == Packet.PACKET_CANCEL_SWITCH_SELECTION_MODE) {
            // Ends a pending selection silently: the device stops waiting for a press
            Pending selection = pending.remove(Packet.PACKET_SELECT_SWITCH.id());
            if (selection != null) handler.removeCallbacks(selection.timeout);
        }
        // Wi-Fi login and switch selection wait for something on the device side, so they get 20
        // s; every other packet gets 5 s.
        long timeout = packet == Packet.PACKET_SET_WIFI_LOGIN || packet == Packet.PACKET_SELECT_SWITCH ? LONG_TIMEOUT : TIMEOUT;
        // A null json sends an empty body, a frame of just the 4-byte header.
        byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        request(packet.id(), body, timeout, (status, reply) -> {
            if (status == 0) {
                String response = new String(reply, StandardCharsets.UTF_8);
                // Versions are parsed before the reply is stored and before the caller's callback
                // runs, so the callback sees updated versionFrom and hardwareVersion.
                if (packet == Packet.PACKET_TRIPLE_VERSION_REQUEST || packet == Packet.PACKET_FW_VERSION_REQUEST) readVersions(packet, response);
                packetResponses.put(packet, response);
                Log.d(TAG, packet + " -> " + response);
            } else {
                Log.w(TAG, packet + " failed: " + status);
            }
            // A null callback still stores the reply and parses any versions.
            if (callback == null) return;
            if (status == 0) callback.hardwareOperationSucceeded(packet);
            else callback.hardwareOperationFailed(packet, status);
        });
    }

    // Triple reply: {"fv":firmware,"hv":hardware,"bv":bootloader}, from an old firmware "fv" only;
    // firmware version reply: {"fv":firmware}
    private void readVersions(Packet packet, String response) {
        // Example: a triple reply {"fv":12} sets versionFrom to 12 and hardwareVersion to 1. A
        // firmware version reply never changes hardwareVersion.
        JsonObject versions = new JsonParser().parse(response).getAsJsonObject();
        versionFrom = versions.get("fv").getAsInt();
        if (packet == Packet.PACKET_TRIPLE_VERSION_REQUEST) hardwareVersion = versions.has("hv") ? versions.get("hv").getAsInt() : 1;
    }

    private void request(int id, byte[] body, long timeout, final Reply reply) {
        if (!linked) {
            // Posted so even this failure arrives asynchronously, as every other reply does.
            handler.post(() -> reply.onReply(ERROR_NOT_LINKED, null));
            return;
        }
        final Pending p = new Pending();
        p.reply = reply;
        // The timeout only acts if this same Pending is still registered; a replaced or answered
        // one is left alone.
        p.timeout = () -> {
            if (pending.get(id) == p) {
                pending.remove(id);
                reply.onReply(ERROR_TIMEOUT, null);
            }
        };
        Pending old = pending.put(id, p);
        // The replaced request loses its timeout too, so neither a reply nor a timeout ever
        // reaches it.
        if (old != null) handler.removeCallbacks(old.timeout);
        handler.postDelayed(p.timeout, timeout);

        // frame[1], the status byte, stays 0 in requests.
        byte[] frame = new byte[4 + body.length];
        frame[0] = (byte) id;
        // Length is little-endian: a 300-byte body gives 0x2C then 0x01. Bodies over 65535 bytes
        // do not fit these two bytes.
        frame[2] = (byte) body.length;
        frame[3] = (byte) (body.length >> 8);
        System.arraycopy(body, 0, frame, 4, body.length);
        // Cut into mtu - 3 pieces: at MTU 247 a 304-byte frame becomes pieces of 244 and 60 bytes;
        // at MTU 23 every piece is 20 bytes.
        for (int i = 0; i < frame.length; i += mtu - 3) {
            writes.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + mtu - 3)));
        }
        pumpWrites();
    }

    /**
     * Starts a write only when none is in flight; onCharacteristicWrite calls back here to send
     * the next piece.
     */
    private void pumpWrites() {
        if (writing || writes.isEmpty() || gatt == null) return;
        writing = true;
        writeCharacteristic.setValue(writes.poll());
        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        // A write the stack refuses ends the whole link.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            Log.e(TAG, "Write refused");
            linkLost(gatt);
        }
    }

    private void receive(byte[] data) {
        if (incoming == null) {
            // A new frame must begin with its full 4-byte header; a shorter first piece is
            // dropped.
            if (data.length < 4) return;
            // Example: length bytes 0x10, 0x00 give 16 + 4 = 20 bytes to collect.
            incomingLength = 4 + ((data[2] & 0xff) | (data[3] & 0xff) << 8);
            incoming = new ByteArrayOutputStream();
        }
        incoming.write(data, 0, data.length);
        // Pieces are appended until the expected size is reached; replies from different requests
        // are never interleaved here.
        if (incoming.size() < incomingLength) return;
        byte[] frame = incoming.toByteArray();
        incoming = null;
        // The reply goes to whichever request holds the same packet id; a reply with no pending
        // entry is logged and dropped.
        Pending p = pending.remove(frame[0] & 0xff);
        if (p == null) {
            Log.w(TAG, "Unexpected reply " + (frame[0] & 0xff));
            return;
        }
        handler.removeCallbacks(p.timeout);
        // Bytes past the declared length in the last piece are discarded.
        p.reply.onReply(frame[1] & 0xff, Arrays.copyOfRange(frame, 4, incomingLength));
    }

    /* ---------- firmware manifest ---------- */

    // GET <server_firmware>/manifest?hw=N -> {"version":int,"notes":url,"firmware":url,"mandatory":int}
    public void readManifest(final OnManifestReadListener listener, int hardwareVersion) {
        // The hardware version picks the manifest for that board.
        String url = getString(R.string.server_firmware) + "/manifest?hw=" + hardwareVersion;
        Tecla.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A manifest without an integer "version" is reported through
                            // onManifestReadError.
                            versionTo = response.getInt("version");
                            Iterator<String> keys = response.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                // getString also turns numbers into strings, such as "mandatory";
                                // keys from an earlier manifest stay unless overwritten.
                                manifest.put(key, response.getString(key));
                            }
                        } catch (JSONException e) {
                            listener.onManifestReadError(new VolleyError(e));
                            return;
                        }
                        listener.onManifestRead();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Manifest: " + error);
                        listener.onManifestReadError(error);
                    }
                }), TAG);
    }

    /**
     * Null when the key was absent or no manifest has been read.
     */
    public String getUrl(String key) {
        return manifest.get(key);
    }

    /* ---------- firmware upgrade ---------- */

    public void setHardwareUpgradeCallback(HardwareUpgradeCallback callback) {
        upgradeCallback = new WeakReference<>(callback);
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    /**
     * Also clears rebooting, so a later reconnect is treated as a normal link.
     */
    public void resetUpgradeState() {
        upgradeState = 1;
        transferProgress = 0;
        upgrading = false;
        rebooting = false;
    }

    public void startFirmwareUpgrade() {
        final String url = getUrl("firmware");
        resetUpgradeState();
        upgrading = true;
        // A missing firmware URL, meaning no manifest was read, is reported with the same
        // ERROR_NOT_LINKED code as a missing link.
        if (url == null || !linked) {
            upgradeFailed(ERROR_NOT_LINKED);
            return;
        }
        progress();
        // The download runs on its own thread because Android forbids network I/O on the main
        // thread; both outcomes are posted back.
        new Thread(() -> {
            try {
                final byte[] image = download(url);
                handler.post(() -> sendImage(image));
            } catch (IOException e) {
                Log.e(TAG, "Firmware download: " + e);
                handler.post(() -> upgradeFailed(ERROR_DOWNLOAD));
            }
        }).start();
    }

    /**
     * Reads until read returns -1 or 0. HttpURLConnection's getInputStream throws IOException for
     * HTTP error statuses, which startFirmwareUpgrade reports as ERROR_DOWNLOAD.
     */
    private static byte[] download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private void sendImage(final byte[] image) {
        // The CRC32 of the whole image goes in FW_BEGIN so the device can check the received bytes
        // at FW_END.
        CRC32 crc = new CRC32();
        crc.update(image);
        String begin = "{\"size\":" + image.length + ",\"crc\":" + crc.getValue() + "}";
        upgradeState = 5;
        progress();
        request(FW_BEGIN, begin.getBytes(StandardCharsets.UTF_8), TIMEOUT, (status, body) -> {
            if (status != 0) upgradeFailed(status);
            else sendChunk(image, 0);
        });
    }

    /**
     * Each chunk is sent only after the previous one is acknowledged. Example: a 450-byte image
     * goes as 0-200, 200-400 and 400-450, with progress 44.4, 88.9 and 100, then FW_END.
     */
    private void sendChunk(final byte[] image, final int offset) {
        if (offset >= image.length) {
            request(FW_END, new byte[0], TIMEOUT, (status, body) -> {
                if (status != 0) {
                    upgradeFailed(status);
                    return;
                }
                // The device reboots into the new image: drop the link and come back
                upgradeState = 75;
                progress();
                // Set before closeGatt so the reconnect's linkUp verifies the version and a failed
                // reconnect becomes an upgrade error.
                rebooting = true;
                closeGatt();
                handler.postDelayed(() -> {
                    upgradeState = 85;
                    progress();
                    // Reconnects to the same device; the LINK_TIMEOUT watchdog covers this attempt
                    // too.
                    connect(device);
                }, REBOOT_DELAY);
            });
            return;
        }
        final int end = Math.min(image.length, offset + FW_CHUNK_SIZE);
        request(FW_CHUNK, Arrays.copyOfRange(image, offset, end), TIMEOUT, (status, body) -> {
            if (status != 0) {
                upgradeFailed(status);
                return;
            }
            transferProgress = 100f * end / image.length;
            progress();
            sendChunk(image, end);
        });
    }

    private void checkUpgradedVersion() {
        // readVersions has already updated versionFrom when this callback runs, so the comparison
        // uses the rebooted device's reply.
        makeRequest(Packet.PACKET_TRIPLE_VERSION_REQUEST, new HardwareManagerCallback() {
            @Override
            public void hardwareOperationSucceeded(Packet packet) {
                if (versionFrom != versionTo) {
                    upgradeFailed(ERROR_VERSION);
                    return;
                }
                upgradeState = 100;
                upgrading = false;
                progress();
            }

            @Override
            public void hardwareOperationFailed(Packet packet, int errorCode) {
                upgradeFailed(errorCode);
            }
        });
    }

    private void progress() {
        // Skipped once the weakly held callback is gone; the stage fields are updated anyway.
        HardwareUpgradeCallback callback = upgradeCallback.get();
        if (callback != null) callback.hardwareUpgradeProgressUpdate(upgradeState, transferProgress);
    }

    /**
     * Leaves upgradeState and transferProgress at the failing stage for callers that read them.
     */
    private void upgradeFailed(int error) {
        Log.e(TAG, "Upgrade failed: " + error);
        upgrading = false;
        rebooting = false;
        HardwareUpgradeCallback callback = upgradeCallback.get();
        if (callback != null) callback.hardwareUpgradeError(error);
    }

    /* ---------- device cloud ---------- */

    // POST <server_device_cloud>/devices/<losantId>/state with the sensor reply, versions, phone location and time
    public void postState() {
        // Needs an id already stored for PACKET_GET_LOSANT_ID, which outlives unlinks, and a live
        // link; otherwise it only logs.
        final String losantId = packetResponses.get(Packet.PACKET_GET_LOSANT_ID);
        if (losantId == null || !linked) {
            Log.w(TAG, "postState: no linked device");
            return;
        }
        makeRequest(Packet.PACKET_GET_SENSOR_DATA, new HardwareManagerCallback() {
            @Override
            public void hardwareOperationSucceeded(Packet packet) {
                try {
                    // The sensor reply must be a JSON object; fw, hw and the time in milliseconds
                    // are added, and lat/lon only when a location is known.
                    JSONObject state = new JSONObject(packetResponses.get(Packet.PACKET_GET_SENSOR_DATA));
                    state.put("fw", versionFrom).put("hw", hardwareVersion).put("time", System.currentTimeMillis());
                    Location location = lastLocation();
                    if (location != null) state.put("lat", location.getLatitude()).put("lon", location.getLongitude());
                    postState(losantId, state);
                } catch (JSONException e) {
                    Log.e(TAG, "postState: " + e);
                }
            }

            @Override
            public void hardwareOperationFailed(Packet packet, int errorCode) {
                Log.e(TAG, "postState: no sensor data " + errorCode);
            }
        });
    }

    private void postState(String losantId, JSONObject state) {
        String url = getString(R.string.server_device_cloud) + "/devices/" + losantId + "/state";
        // Read from string resources and sent as a bearer Authorization header on every post.
        final String token = getString(R.string.device_cloud_token);
        Tecla.getInstance().addToRequestQueue(new JsonObjectRequest(Request.Method.POST, url, state,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(TAG, "State posted: " + response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "postState: " + error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        }, TAG);
    }

    /**
     * Returns the first non-null last known fix among the enabled providers, or null when there is
     * none or the location permission is missing.
     */
    private Location lastLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            for (String provider : locationManager.getProviders(true)) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) return location;
            }
        } catch (SecurityException e) {
            Log.w(TAG, "No location permission");
        }
        return null;
    }
}
