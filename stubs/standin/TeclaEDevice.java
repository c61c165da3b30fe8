/*
 * Stand-in for the Tecla-e switch interface (the BLE peripheral TeclaEHardwareManager links to).
 * A GATT server opened through BluetoothManager.openGattServer with the manager's wire format:
 * service 7ec1ae00-0001-..., write characteristic -0002- (requests), notify characteristic -0003-
 * (replies); frame = [packet id u8][status u8][length u16 LE][body], split at MTU - 3.
 * It answers every packet from its own state: versions, losant id, Wi-Fi networks and the one it
 * joined, switch-exception masks, sensor readings, switch presses, firmware images.
 * Under Robolectric nothing carries GATT traffic between client and server: the test helper
 * (src/test/java/standin/TeclaEBridge) delivers the scan result, the writes and the notifications.
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public class TeclaEDevice {
    public static final String NAME = "Tecla-e 5A01";
    public static final String ADDRESS = "7E:C1:AE:00:5A:01";
    public static final UUID SERVICE_UUID = UUID.fromString("7ec1ae00-0001-4c3a-9b1e-7ec1ae000000");
    public static final UUID WRITE_UUID = UUID.fromString("7ec1ae00-0002-4c3a-9b1e-7ec1ae000000");
    public static final UUID NOTIFY_UUID = UUID.fromString("7ec1ae00-0003-4c3a-9b1e-7ec1ae000000");
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // packet ids (TeclaEHardwareManager.Packet ordinal + 1, firmware 0x40..0x42)
    static final int TRIPLE = 1, FW_VERSION = 2, LOSANT_ID = 3, WIFI_STATUS = 4, WIFI_SSIDS = 5, WIFI_LOGIN = 6,
            GET_EXCEPTIONS = 7, SET_EXCEPTIONS = 8, SELECT = 9, CANCEL_SELECT = 10, SENSORS = 11,
            FW_BEGIN = 0x40, FW_CHUNK = 0x41, FW_END = 0x42;
    static final int OK = 0, ERROR_BAD_REQUEST = 1, ERROR_UNKNOWN_PACKET = 2, ERROR_IMAGE = 3;

    private static TeclaEDevice instance;

    // device state
    public int firmwareVersion = 12, hardwareVersion = 4, bootloaderVersion = 2;
    public String losantId = "5a01c0ffee0000000000tecla";
    public int ie1, ie2;
    public final Map<String, String> networks = new LinkedHashMap<>();   // SSID -> password ("" = open)
    public String joinedSsid = "";
    public int battery = 87, temperature = 23, motion = 0, light = 412;
    public boolean rejectImages;                                         // a device that refuses images

    private final BluetoothGattServer server;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic notify;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ByteArrayOutputStream incoming;
    private int incomingLength, mtu = 247;
    private BluetoothDevice selecting;
    private Integer nextPress;
    private ByteArrayOutputStream image;
    private long imageSize, imageCrc;

    public static synchronized TeclaEDevice start(Context context) {
        if (instance == null) instance = new TeclaEDevice(context);
        return instance;
    }

    /** Switches the device off (a later start() boots a fresh one). */
    public static synchronized void stop() {
        if (instance != null) instance.server.close();
        instance = null;
    }

    public static TeclaEDevice get() {
        return instance;
    }

    private TeclaEDevice(Context context) {
        networks.put("Home-5G", "secret123");
        networks.put("Office", "tecla2018");
        networks.put("Library-Free", "");
        service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        server = manager.openGattServer(context, callback);
        server.addService(service);
    }

    public BluetoothGattServer getServer() {
        return server;
    }

    public BluetoothGattService getService() {
        return service;
    }

    /** A press of switch id (0..9): reported now if a selection is waiting, else at the next selection. */
    public void pressSwitch(int id) {
        if (selecting != null) {
            BluetoothDevice central = selecting;
            selecting = null;
            reply(central, SELECT, OK, "{\"sel\":" + id + "}");
        } else {
            nextPress = id;
        }
    }

    private final BluetoothGattServerCallback callback = new BluetoothGattServerCallback() {
        @Override
        public void onMtuChanged(BluetoothDevice device, int newMtu) {
            mtu = newMtu;
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            if (responseNeeded) server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null);
            if (incoming == null) {
                if (value.length < 4) return;
                incomingLength = 4 + ((value[2] & 0xff) | (value[3] & 0xff) << 8);
                incoming = new ByteArrayOutputStream();
            }
            incoming.write(value, 0, value.length);
            if (incoming.size() < incomingLength) return;
            byte[] frame = incoming.toByteArray();
            incoming = null;
            answer(device, frame[0] & 0xff, Arrays.copyOfRange(frame, 4, incomingLength));
        }
    };

    private void answer(BluetoothDevice central, int id, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        switch (id) {
            case TRIPLE:
                reply(central, id, OK, "{\"fv\":" + firmwareVersion + ",\"hv\":" + hardwareVersion + ",\"bv\":" + bootloaderVersion + "}");
                break;
            case FW_VERSION:
                reply(central, id, OK, "{\"fv\":" + firmwareVersion + "}");
                break;
            case LOSANT_ID:
                reply(central, id, OK, losantId);
                break;
            case WIFI_STATUS:
                reply(central, id, OK, wifiStatus());
                break;
            case WIFI_SSIDS: {
                JsonArray ssids = new JsonArray(), security = new JsonArray();
                for (Map.Entry<String, String> network : networks.entrySet()) {
                    ssids.add(network.getKey());
                    security.add(network.getValue().isEmpty() ? 0 : 3);
                }
                JsonObject list = new JsonObject();
                list.add("SSID", ssids);
                list.add("sc", security);
                reply(central, id, OK, list.toString());
                break;
            }
            case WIFI_LOGIN: {
                JsonObject login = Http.json(text);
                if (login == null || !login.has("SSID")) {
                    reply(central, id, ERROR_BAD_REQUEST, "");
                    break;
                }
                String ssid = login.get("SSID").getAsString();
                String pass = login.has("pass") ? login.get("pass").getAsString() : "";
                joinedSsid = networks.containsKey(ssid) && networks.get(ssid).equals(pass) ? ssid : "";
                reply(central, id, OK, wifiStatus());
                break;
            }
            case GET_EXCEPTIONS:
                reply(central, id, OK, "{\"IE1\":" + ie1 + ",\"IE2\":" + ie2 + "}");
                break;
            case SET_EXCEPTIONS: {
                JsonObject masks = Http.json(text);
                if (masks == null || !masks.has("IE1") || !masks.has("IE2")) {
                    reply(central, id, ERROR_BAD_REQUEST, "");
                    break;
                }
                ie1 = masks.get("IE1").getAsInt();
                ie2 = masks.get("IE2").getAsInt();
                reply(central, id, OK, "{\"IE1\":" + ie1 + ",\"IE2\":" + ie2 + "}");
                break;
            }
            case SELECT:
                selecting = central;
                if (nextPress != null) {
                    final int press = nextPress;
                    nextPress = null;
                    handler.postDelayed(() -> pressSwitch(press), 500);
                }
                break;
            case CANCEL_SELECT:
                selecting = null;
                reply(central, id, OK, "");
                break;
            case SENSORS:
                reply(central, id, OK, "{\"bat\":" + battery + ",\"mtn\":" + motion + ",\"l8t\":" + light + ",\"tmp\":" + temperature + "}");
                break;
            case FW_BEGIN: {
                JsonObject begin = Http.json(text);
                if (rejectImages || begin == null || !begin.has("size") || !begin.has("crc")) {
                    reply(central, id, rejectImages ? ERROR_IMAGE : ERROR_BAD_REQUEST, "");
                    break;
                }
                imageSize = begin.get("size").getAsLong();
                imageCrc = begin.get("crc").getAsLong();
                image = new ByteArrayOutputStream();
                reply(central, id, OK, "");
                break;
            }
            case FW_CHUNK:
                if (image == null || image.size() + body.length > imageSize) {
                    reply(central, id, ERROR_IMAGE, "");
                    break;
                }
                image.write(body, 0, body.length);
                reply(central, id, OK, "");
                break;
            case FW_END:
                reply(central, id, install() ? OK : ERROR_IMAGE, "");
                break;
            default:
                reply(central, id, ERROR_UNKNOWN_PACKET, "");
        }
    }

    // Checks the received image and boots into it: "TECLA-E FIRMWARE hw=<hw> fw=<fw>\n" + payload
    private boolean install() {
        if (image == null || image.size() != imageSize) return false;
        byte[] bytes = image.toByteArray();
        image = null;
        CRC32 crc = new CRC32();
        crc.update(bytes);
        Matcher header = Pattern.compile("^TECLA-E FIRMWARE hw=(\\d+) fw=(\\d+)\n")
                .matcher(new String(bytes, 0, Math.min(64, bytes.length), StandardCharsets.ISO_8859_1));
        if (crc.getValue() != imageCrc || !header.find() || Integer.parseInt(header.group(1)) != hardwareVersion) return false;
        firmwareVersion = Integer.parseInt(header.group(2));
        return true;
    }

    private String wifiStatus() {
        JsonObject status = new JsonObject();
        status.addProperty("cx", joinedSsid.isEmpty() ? 0 : 1);
        status.addProperty("SSID", joinedSsid);
        status.addProperty("sc", joinedSsid.isEmpty() || networks.get(joinedSsid).isEmpty() ? 0 : 3);
        return status.toString();
    }

    private void reply(BluetoothDevice central, int id, int status, String body) {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[4 + data.length];
        frame[0] = (byte) id;
        frame[1] = (byte) status;
        frame[2] = (byte) data.length;
        frame[3] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, frame, 4, data.length);
        for (int i = 0; i < frame.length; i += mtu - 3) {
            notify.setValue(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + mtu - 3)));
            server.notifyCharacteristicChanged(central, notify, false);
        }
    }
}
