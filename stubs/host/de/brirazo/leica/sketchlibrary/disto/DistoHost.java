// Host stand-in for one DISTO laser distance meter (test class path only). It plays the device over
// Robolectric's Bluetooth shadows in the wire format that DistoBluetoothService defines. Over BLE it
// advertises (flags, the 16-bit battery service, its complete local name, the DISTO service), serves
// the DISTO GATT service, takes each command byte written to the command characteristic and, once the
// app has switched notifications on, notifies the reply. Paired (compatMode) it reads command lines
// from the RFCOMM socket and writes reply lines back. A trigger ('g' distance with inclination, 'i'
// inclination) is answered with the values the test aimed it at; keyIn sends a value measured on the
// device's own keypad (area, volume); leave drops the link.
package de.brirazo.leica.sketchlibrary.disto;

import static de.brirazo.leica.sketchlibrary.disto.DistoBluetoothService.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class DistoHost {
    public final BluetoothDevice device;
    public final String name;
    private final Handler air = new Handler(Looper.getMainLooper());
    private String distance, unit, angle;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic reply;
    private boolean notifying;
    private OutputStream out;

    private DistoHost(String name, String address) {
        this.name = name;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
    }

    /** A BLE device in range: advertise() reaches the running scans, connections are accepted. */
    public static DistoHost ble(String name, String address) {
        DistoHost host = new DistoHost(name, address);
        shadowOf(host.device).setGattConnectionInterceptor(host::accept);
        return host;
    }

    /** A device paired with the phone, listening on the serial port profile. */
    public static DistoHost paired(String name, String address) throws IOException {
        final DistoHost host = new DistoHost(name, address);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(host.device));
        // Robolectric hands every RFCOMM connection the same socket; the device keeps its far ends.
        BluetoothSocket socket = host.device.createRfcommSocketToServiceRecord(SPP_UUID);
        host.out = shadowOf(socket).getInputStreamFeeder();
        final BufferedReader in = new BufferedReader(new InputStreamReader(shadowOf(socket).getOutputStreamSink(), CHARSET));
        Thread listener = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    if (!line.trim().isEmpty()) host.command(line.trim().charAt(0));
                }
            } catch (IOException e) {
                // the link is gone
            }
        });
        listener.setDaemon(true);
        listener.start();
        return host;
    }

    /** What the next trigger measures: a distance with its unit and the inclination in degrees (null: none). */
    public void aim(String distance, String unit, String angle) {
        this.distance = distance;
        this.unit = unit;
        this.angle = angle;
    }

    /** Sends a value the user measured on the device itself: an area (unit ending in ²) or a volume. */
    public void keyIn(String value, String unit) {
        send((unit.endsWith("²") ? REPLY_AREA : REPLY_VOLUME) + " " + value + " " + unit);
    }

    /** One advertisement, received by every LE scan running on the phone. */
    public void advertise() {
        byte[] label = name.getBytes(CHARSET);
        ByteBuffer record = ByteBuffer.allocate(27 + label.length).order(ByteOrder.LITTLE_ENDIAN);
        record.put(new byte[]{2, 0x01, 0x06});                    // flags: LE general discoverable
        record.put(new byte[]{3, 0x03, 0x0F, 0x18});              // 16-bit services: battery 0x180F
        record.put((byte) (label.length + 1)).put((byte) 0x09).put(label); // complete local name
        record.put((byte) 17).put((byte) 0x07)                    // 128-bit services
                .putLong(SERVICE_UUID.getLeastSignificantBits()).putLong(SERVICE_UUID.getMostSignificantBits());
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            scan.onLeScan(device, -60, record.array());
        }
    }

    /** The device goes out of range or is switched off. */
    public void leave() throws IOException {
        if (out != null) {
            out.close();
        } else {
            shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void accept(BluetoothGatt connection) {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        reply = new BluetoothGattCharacteristic(REPLY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        reply.addDescriptor(new BluetoothGattDescriptor(NOTIFY_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(reply);
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        ShadowBluetoothGatt shadow = shadowOf(connection);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(reply);
        gatt = connection;
        app = shadow.getGattCallback();
        notifying = false;
        // The link layer between app and device: the device sees each write, the app every event.
        final BluetoothGattCallback toApp = app;
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                toApp.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                toApp.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                toApp.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                toApp.onCharacteristicWrite(g, c, status);
                if (COMMAND_UUID.equals(c.getUuid()) && c.getValue().length == 1) command((char) c.getValue()[0]);
            }
        });
        air.post(() -> shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    private void command(char command) {
        if (command == COMMAND_DISTANCE && distance != null) {
            send(REPLY_DISTANCE + " " + distance + " " + unit + (angle != null ? " " + angle + " °" : ""));
        } else if (command == COMMAND_INCLINATION && angle != null) {
            send(REPLY_INCLINATION + " " + angle + " °");
        } else {
            send(REPLY_ERROR + " 240"); // the stand-in's code for "nothing to measure"
        }
    }

    private void send(String line) {
        final byte[] bytes = (out != null ? line + LINE_END : line).getBytes(CHARSET);
        if (out != null) {
            try {
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } else if (notifying) {
            final BluetoothGatt to = gatt;
            final BluetoothGattCallback toApp = app;
            air.post(() -> {
                reply.setValue(bytes);
                toApp.onCharacteristicChanged(to, reply, bytes);
            });
        }
    }
}
