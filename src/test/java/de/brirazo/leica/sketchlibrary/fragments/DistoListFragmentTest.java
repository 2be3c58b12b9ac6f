/*
 * Checks the device list screen with Bluetooth switched on before each test. Saved devices come
 * first, then a nearby-devices header, the advertised device and a search status row, which turns
 * into a request to enable Bluetooth when the adapter goes off. The device model is read out of an
 * advertised name. A device saved only by its serial number is given the advertised address and
 * connected once a device with a matching name appears.
 */
package de.brirazo.leica.sketchlibrary.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.brirazo.leica.sketchlibrary.BleDeviceActivity;
import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.StartApp;
import de.brirazo.leica.sketchlibrary.database.DistoDevice;
import de.brirazo.leica.sketchlibrary.disto.DistoBluetoothService;
import de.brirazo.leica.sketchlibrary.disto.DistoHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DistoListFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void bluetoothOn() {
        // Switched on before every test; the first test later turns it off to see the list react.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the text a row shows: a plain text row's own text, a status row's status text, or,
     * for a device row, its type and name joined by a slash. The measure and layout are needed
     * first because RecyclerView binds no holders until it has been laid out.
     */
    private static String row(Activity list, int position) {
        RecyclerView rows = (RecyclerView) ((AppCompatActivity) list).getSupportFragmentManager().findFragmentByTag("distolist").getView();
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        View row = rows.findViewHolderForAdapterPosition(position).itemView;
        if (row instanceof TextView) return ((TextView) row).getText().toString();
        if (row.findViewById(R.id.textSearchStatus) != null) return ((TextView) row.findViewById(R.id.textSearchStatus)).getText().toString();
        return ((TextView) row.findViewById(R.id.textDistoType)).getText() + " / " + ((TextView) row.findViewById(R.id.textDistoName)).getText();
    }

    /**
     * Stores a device record with a name, Bluetooth id and type, as a device remembered earlier
     * would be.
     */
    private static DistoDevice save(String name, String bluetoothId, String deviceType) {
        DistoDevice device = new DistoDevice();
        device.name = name;
        device.bluetoothId = bluetoothId;
        device.deviceType = deviceType;
        device.addRecord(RuntimeEnvironment.getApplication());
        return device;
    }

    @Test
    public void j23_myDevicesListsSavedDevicesAndTheDeviceNearby() throws Exception {
        // The saved D510 is never advertised, so it appears only because it is stored.
        save("DISTO D510 7654321", "AA:BB:CC:00:00:01", "D510");
        DistoHost disto = DistoHost.ble("DISTO D810 1234567", "00:11:22:33:44:55");
        AppCompatActivity overview = (AppCompatActivity) StartApp.launch();
        // The options item with id 11 is expected to start the device list, and its intent is used
        // to build BleDeviceActivity.
        overview.onOptionsItemSelected(shadowOf(overview).getOptionsMenu().findItem(11));
        Activity list = Robolectric.buildActivity(BleDeviceActivity.class, shadowOf(overview).getNextStartedActivity()).setup().get();
        idle();
        disto.advertise();
        idle();
        // Device rows show Leica DISTO™ and the model as type. The saved device keeps its full
        // stored name, while the advertised one shows only the number after the model.
        assertEquals("Leica DISTO™ D510 / DISTO D510 7654321", row(list, 0));
        assertEquals(app.getString(R.string.devices_nearby), row(list, 1));
        assertEquals("Leica DISTO™ D810 / 1234567", row(list, 2));
        assertEquals(app.getString(R.string.searching_for_devices), row(list, 3));

        // The adapter is turned off and the state-change broadcast is sent by the test; after it,
        // row 2 asks to enable Bluetooth.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        idle();
        assertEquals(app.getString(R.string.enable_bluetooth), row(list, 2));
    }

    /**
     * getDeviceType takes the model after DISTO, matched regardless of case and returned in upper
     * case, or accepts a bare model name. An unknown model such as D8101, or a name without a
     * model, gives OTHER.
     */
    @Test
    public void theModelIsTakenFromTheName() {
        assertEquals("D810", DistoListFragment.getDeviceType("DISTO D810 1234567"));
        assertEquals("D2", DistoListFragment.getDeviceType("disto d2 12345"));
        assertEquals("S910", DistoListFragment.getDeviceType("S910"));
        assertEquals("OTHER", DistoListFragment.getDeviceType("DISTO D8101 12345"));
        assertEquals("OTHER", DistoListFragment.getDeviceType("Headset"));
    }

    @Test
    public void aDeviceSavedByItsSerialNumberIsMatchedByNameThenConnected() throws Exception {
        // A device with no address whose name is a serial number.
        DistoDevice bySerial = new DistoDevice(null, "2016234567", false);
        bySerial.addRecord(app);
        DistoDevice other = save("DISTO 2016999999", "2016999999", null);
        // The advertised name ends in 234567, the last digits of the first saved serial but not of
        // the second.
        DistoHost disto = DistoHost.ble("DISTO D810 234567", "00:11:22:33:44:88");
        Activity list = Robolectric.buildActivity(BleDeviceActivity.class).setup().get();
        idle();
        disto.advertise();
        idle();
        // Rows in insertion order: the serial-number device now holds the advertised address,
        // while the other keeps its serial as its id.
        try (Cursor c = app.getContentResolver().query(DistoDevice.CONTENT_URI, null, null, null, "_id")) {
            c.moveToFirst();
            assertEquals("00:11:22:33:44:88", new DistoDevice(c).bluetoothId);
            c.moveToNext();
            assertEquals(other.bluetoothId, new DistoDevice(c).bluetoothId);
        }
        // The match also closes the list and connects the service to the stored record, reaching
        // state 3.
        assertTrue(list.isFinishing());
        assertEquals(bySerial._id, DistoBluetoothService.getInstance().getDbDevice()._id);
        assertEquals(3, DistoBluetoothService.getInstance().getState());
    }
}
