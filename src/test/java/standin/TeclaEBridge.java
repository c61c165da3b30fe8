package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cyrolor.e.services.TeclaEHardwareManager;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * Test-side nudge for the Tecla-e stand-in: Robolectric's Bluetooth shadows carry no traffic
 * between a BluetoothGatt and a BluetoothGattServer, and deliver only scan results put into the
 * scanner. start() runs the stand-in servers and device, turns Bluetooth on, puts the device in
 * range of the next scan, connects the manager's connectGatt to the device's GATT server, and
 * registers the manager service for bindService. The two shadows below (registered for every test
 * in robolectric.properties) carry client writes to the server and server notifications to the client.
 */
public class TeclaEBridge {
    private static final String PHONE_ADDRESS = "02:00:00:00:00:01";

    private static BluetoothGatt client;
    private static BluetoothDevice phone;

    public static TeclaEDevice start(Application app) {
        DeviceCloudServer.start();
        FirmwareServer.start();
        EmailServer.start();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        TeclaEDevice.stop();
        final TeclaEDevice tecla = TeclaEDevice.start(app);
        phone = adapter.getRemoteDevice(PHONE_ADDRESS);
        BluetoothDevice device = adapter.getRemoteDevice(TeclaEDevice.ADDRESS);
        shadowOf(device).setName(TeclaEDevice.NAME);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            client = gatt;
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(tecla.getService());
            shadow.allowCharacteristicNotification(tecla.getService().getCharacteristic(TeclaEDevice.NOTIFY_UUID));
            shadowOf(tecla.getServer()).notifyConnection(phone);
            shadow.notifyConnection(TeclaEDevice.ADDRESS);
        });
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));

        TeclaEHardwareManager manager = Robolectric.setupService(TeclaEHardwareManager.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TeclaEHardwareManager.class),
                new ComponentName(app, TeclaEHardwareManager.class), manager.onBind(null));
        return tecla;
    }

    /** The device goes out of range: the manager's link drops. */
    public static void dropLink() {
        if (client != null) shadowOf(client).notifyDisconnection(TeclaEDevice.ADDRESS);
    }

    @Implements(value = BluetoothGatt.class, minSdk = Build.VERSION_CODES.O)
    public static class ShadowGatt extends ShadowBluetoothGatt {
        @Implementation(minSdk = Build.VERSION_CODES.O)
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue().clone();
            boolean written = super.writeCharacteristic(characteristic);
            TeclaEDevice tecla = TeclaEDevice.get();
            if (written && tecla != null && isConnected()) {
                shadowOf(tecla.getServer()).notifyOnCharacteristicWriteRequest(phone, 0, characteristic, false, false, 0, value);
            }
            return written;
        }
    }

    @Implements(value = BluetoothGattServer.class, minSdk = Build.VERSION_CODES.O)
    public static class ShadowGattServer extends ShadowBluetoothGattServer {
        @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
        protected int notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic,
                                                  boolean confirm, byte[] value) {
            if (client == null || !((ShadowBluetoothGatt) Shadow.extract(client)).isConnected()) {
                return BluetoothStatusCodes.ERROR_DEVICE_NOT_CONNECTED;
            }
            characteristic.setValue(value);
            shadowOf(client).getGattCallback().onCharacteristicChanged(client, characteristic, value.clone());
            return BluetoothStatusCodes.SUCCESS;
        }
    }
}
