package de.brirazo.leica.sketchlibrary.disto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.classes.HelperFunctions;
import de.brirazo.leica.sketchlibrary.classes.JQuery;
import de.brirazo.leica.sketchlibrary.database.DistoDevice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The one connection to a DISTO for the whole process. BLE devices go over GATT, devices with
 * compatMode over a classic RFCOMM socket run by a ConnectedThread. Every state change and every
 * reply goes to the Handler set by setup():
 * 1 state (arg1: 0 none, 1 connecting, 2 link up and setting up, 3 connected), 4 device name
 * ("device_name"), 5 toast ("toast", connection lost), 10 unable to connect ("toast"),
 * 6 Bluetooth error, 7 the device reports an error, 8 a reply outside the protocol (the device
 * types into a keyboard instead), 9 a measurement (obj DistoMeasurement).
 */
public class DistoBluetoothService {

    // ---- Wire format, the only place that knows it ----
    // BLE: the device notifies each reply on REPLY and takes each command written to COMMAND.
    public static final UUID SERVICE_UUID = UUID.fromString("db5a2a3d-b732-4dcd-aa9b-652e7b41fb14");
    public static final UUID REPLY_UUID = UUID.fromString("db5a2a3d-b732-4dcd-aa9b-652e7b41fb15");
    public static final UUID COMMAND_UUID = UUID.fromString("db5a2a3d-b732-4dcd-aa9b-652e7b41fb16");
    public static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    // Classic (compatMode): the serial port profile; commands and replies are lines ending in CRLF.
    public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    public static final String LINE_END = "\r\n";
    public static final Charset CHARSET = Charset.forName("UTF-8");
    // Commands, one ASCII character: measure a distance (with the inclination where the device
    // has a tilt sensor), measure the inclination alone. SendCommand(2) and (4) send these.
    public static final char COMMAND_DISTANCE = 'g';
    public static final char COMMAND_INCLINATION = 'i';
    // Replies, UTF-8 text "<kind> <value> <unit>[ <value> <unit>]":
    //   "D 2.345 m" or "D 2.345 m 12.3 °"  distance, optionally with the inclination
    //   "I 12.3 °"                          inclination alone
    //   "A 12.34 m²"                        area
    //   "V 3.210 m³"                        volume
    //   "E 204"                             error code of the device
    public static final String REPLY_DISTANCE = "D";
    public static final String REPLY_INCLINATION = "I";
    public static final String REPLY_AREA = "A";
    public static final String REPLY_VOLUME = "V";
    public static final String REPLY_ERROR = "E";
    // ---- end of the wire format ----

    private static DistoBluetoothService instance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Handler mHandler;
    private Context mContext;
    private int mState = 0;
    private boolean forceStopped;
    private DistoDevice mDbDevice;
    private BluetoothDevice mCurrentDevice;
    private volatile BluetoothGatt mGatt;
    private volatile GattCallback mGattCallback;
    private volatile ConnectedThread mConnectedThread;
    private volatile BluetoothAdapter.LeScanCallback mScanCallback;

    public interface OnDeviceFoundListener {
        void onDeviceFound(DistoDevice device);
    }

    public static synchronized DistoBluetoothService getInstance() {
        if (instance == null) {
            instance = new DistoBluetoothService();
        }
        return instance;
    }

    public void setup(Handler handler) {
        mHandler = handler;
    }

    public BluetoothAdapter getBluetoothManager() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    public synchronized int getState() {
        return mState;
    }

    public DistoDevice getDbDevice() {
        return mDbDevice;
    }

    public BluetoothDevice getCurrentDevice() {
        return mCurrentDevice;
    }

    /**
     * Not null only while a classic (compatMode) device is connected or connecting.
     */
    public Thread getConnectedThread() {
        return mConnectedThread;
    }

    /**
     * Set while no screen of the app is in front; connectToConnectedDevices does nothing then.
     */
    public void setForceStopped(boolean forceStopped) {
        this.forceStopped = forceStopped;
    }

    /**
     * Reports each advertising device on the main thread, named from its scan record (the
     * adapter's name when the record has none). Nameless devices are left out.
     */
    public boolean startScan(final OnDeviceFoundListener listener) {
        BluetoothAdapter adapter = getBluetoothManager();
        if (adapter == null || !adapter.isEnabled()) return false;
        stopScan();
        mScanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                String name = scanRecord != null ? HelperFunctions.parseScanRecord(scanRecord) : "";
                if (name.isEmpty() && device.getName() != null) name = device.getName().trim();
                if (name.isEmpty()) return;
                final DistoDevice found = new DistoDevice(device, name, false);
                found.reachable = true;
                final BluetoothAdapter.LeScanCallback scan = this;
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // not after stopScan
                        if (mScanCallback == scan) listener.onDeviceFound(found);
                    }
                });
            }
        };
        return adapter.startLeScan(mScanCallback);
    }

    public void stopScan() {
        BluetoothAdapter adapter = getBluetoothManager();
        if (mScanCallback != null && adapter != null) {
            adapter.stopLeScan(mScanCallback);
        }
        mScanCallback = null;
    }

    /**
     * Drops any current connection and connects to the device: GATT, or RFCOMM when compatMode
     * is set. The device is kept for connectToConnectedDevices.
     */
    public synchronized void connect(Context context, DistoDevice device) {
        mContext = context.getApplicationContext();
        close();
        mDbDevice = device;
        BluetoothAdapter adapter = getBluetoothManager();
        if (adapter == null || !adapter.isEnabled()) {
            send(6);
            return;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(device.bluetoothId)) {
            // a device saved by its serial number until a scan finds its address
            ended(false);
            return;
        }
        stopScan();
        mCurrentDevice = adapter.getRemoteDevice(device.bluetoothId);
        setState(1);
        if (device.compatMode) {
            try {
                adapter.cancelDiscovery();
                mConnectedThread = new ConnectedThread(mCurrentDevice.createRfcommSocketToServiceRecord(SPP_UUID));
                mConnectedThread.start();
            } catch (IOException e) {
                JQuery.e(e);
                ended(false);
            }
        } else {
            mGattCallback = new GattCallback();
            BluetoothGatt gatt = mCurrentDevice.connectGatt(mContext, false, mGattCallback);
            if (mGattCallback != null) mGatt = gatt;
        }
    }

    /**
     * Connects again to the device of the last connection, unless force-stopped or a connection
     * is already up or on the way.
     */
    public synchronized void connectToConnectedDevices() {
        if (forceStopped || mState != 0 || mDbDevice == null || mContext == null) return;
        JQuery.d("RECONNECTING TO " + mDbDevice.name);
        connect(mContext, mDbDevice);
    }

    /**
     * Ends the connection and forgets the device, so it is not connected again.
     */
    public synchronized void disconnectIfNeeded() {
        close();
        mDbDevice = null;
    }

    public void sendCommandBle(char command) {
        write(command);
    }

    /**
     * 2 measures a length, 4 an inclination.
     */
    public void SendCommand(int command) {
        if (command == 2) {
            write(COMMAND_DISTANCE);
        } else if (command == 4) {
            write(COMMAND_INCLINATION);
        }
    }

    /**
     * Turns one reply into a measurement; null for an error reply or a line outside the format.
     */
    public static DistoMeasurement parseReply(String reply) {
        String[] p = reply.trim().split("\\s+");
        try {
            DistoMeasurement m;
            float value = Float.parseFloat(p[1]);
            if (p[0].equals(REPLY_DISTANCE) && p.length == 3) {
                m = new DistoMeasurement(p[1], p[2], "", "");
            } else if (p[0].equals(REPLY_DISTANCE) && p.length == 5) {
                Float.parseFloat(p[3]);
                m = new DistoMeasurement(p[1], p[2], p[3], p[4]);
            } else if (p[0].equals(REPLY_INCLINATION) && p.length == 3) {
                return new DistoMeasurement("", "", p[1], p[2]);
            } else if ((p[0].equals(REPLY_AREA) || p[0].equals(REPLY_VOLUME)) && p.length == 3) {
                return new DistoMeasurement(p[1], p[2], "", "");
            } else {
                return null;
            }
            m.m_DistanceOriginal = value * metresPer(p[2]);
            return m;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static float metresPer(String unit) {
        switch (unit) {
            case "mm": return 0.001f;
            case "cm": return 0.01f;
            case "ft": return 0.3048f;
            case "in": return 0.0254f;
            case "yd": return 0.9144f;
            default: return 1f;
        }
    }

    private void onReply(String reply) {
        reply = reply.trim();
        JQuery.d("DISTO REPLY: " + reply);
        if (reply.isEmpty()) return;
        if (reply.startsWith(REPLY_ERROR + " ")) {
            send(7);
            return;
        }
        DistoMeasurement measurement = parseReply(reply);
        if (measurement == null) {
            send(8);
        } else if (mHandler != null) {
            mHandler.obtainMessage(9, measurement).sendToTarget();
        }
    }

    private synchronized void write(char command) {
        if (mState != 3) return;
        if (mConnectedThread != null) {
            mConnectedThread.write((command + LINE_END).getBytes(CHARSET));
        } else if (mGatt != null) {
            BluetoothGattCharacteristic c = mGatt.getService(SERVICE_UUID).getCharacteristic(COMMAND_UUID);
            c.setValue(new byte[]{(byte) command});
            if (!mGatt.writeCharacteristic(c)) send(6);
        }
    }

    private synchronized void setState(int state) {
        JQuery.d("DISTO STATE " + mState + " -> " + state);
        mState = state;
        if (mHandler != null) mHandler.obtainMessage(1, state, -1).sendToTarget();
    }

    private void send(int what) {
        if (mHandler != null) mHandler.obtainMessage(what).sendToTarget();
    }

    private void sendToast(int what, int text) {
        if (mHandler == null) return;
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString("toast", mContext.getString(text));
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private synchronized void connected() {
        setState(3);
        if (mHandler == null) return;
        Message msg = mHandler.obtainMessage(4);
        Bundle bundle = new Bundle();
        bundle.putString("device_name", mDbDevice.name);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * The current connection has gone without being asked to.
     */
    private synchronized void ended(boolean wasConnected) {
        mGatt = null;
        mGattCallback = null;
        mConnectedThread = null;
        mCurrentDevice = null;
        setState(0);
        if (wasConnected) {
            sendToast(5, R.string.disto_connection_lost);
        } else {
            sendToast(10, R.string.disto_unable_to_connect);
        }
    }

    /**
     * Closes what is open without reporting it as lost; the callbacks of a closed GATT or thread
     * are ignored, as they are no longer the current ones.
     */
    private synchronized void close() {
        BluetoothGatt gatt = mGatt;
        ConnectedThread thread = mConnectedThread;
        mGatt = null;
        mGattCallback = null;
        mConnectedThread = null;
        mCurrentDevice = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        if (thread != null) thread.cancel();
        if (mState != 0) setState(0);
    }

    /**
     * One per connection attempt; callbacks of an attempt that is no longer the current one are
     * ignored.
     */
    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            synchronized (DistoBluetoothService.this) {
                if (mGattCallback != this) return;
                mGatt = gatt;
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    setState(2);
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt.close();
                    ended(mState == 3);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (DistoBluetoothService.this) {
                if (mGattCallback != this) return;
                BluetoothGattService service = gatt.getService(SERVICE_UUID);
                if (status != BluetoothGatt.GATT_SUCCESS || service == null
                        || service.getCharacteristic(REPLY_UUID) == null || service.getCharacteristic(COMMAND_UUID) == null) {
                    // not a device that speaks this protocol
                    mGattCallback = null;
                    gatt.disconnect();
                    gatt.close();
                    ended(false);
                    return;
                }
                BluetoothGattCharacteristic reply = service.getCharacteristic(REPLY_UUID);
                gatt.setCharacteristicNotification(reply, true);
                BluetoothGattDescriptor descriptor = reply.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
                if (descriptor != null) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
                connected();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mGattCallback == this && REPLY_UUID.equals(characteristic.getUuid())) {
                onReply(new String(characteristic.getValue(), CHARSET));
            }
        }
    }

    /**
     * Connects the RFCOMM socket, then reads one reply per line until the socket closes.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
        }

        @Override
        public void run() {
            boolean wasConnected = false;
            try {
                mSocket.connect();
                synchronized (DistoBluetoothService.this) {
                    if (mConnectedThread != this) return;
                    setState(2);
                    connected();
                    wasConnected = true;
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(mSocket.getInputStream(), CHARSET));
                String line;
                while ((line = reader.readLine()) != null && mConnectedThread == this) {
                    onReply(line);
                }
            } catch (IOException e) {
                JQuery.e(e);
            }
            cancel();
            synchronized (DistoBluetoothService.this) {
                if (mConnectedThread == this) ended(wasConnected);
            }
        }

        void write(byte[] bytes) {
            try {
                mSocket.getOutputStream().write(bytes);
                mSocket.getOutputStream().flush();
            } catch (IOException e) {
                JQuery.e(e);
                send(6);
            }
        }

        void cancel() {
            try {
                mSocket.close();
            } catch (IOException e) {
                JQuery.e(e);
            }
        }
    }
}
