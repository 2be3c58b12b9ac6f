/*
 * Drives a saved device from the device list into its settings screen under Robolectric, then
 * clicks the settings rows one by one. The information and registration rows must open links and
 * mark the warranty as done in the stored row. Connect must hand the device to the service and
 * close the screen. Removal must wait for a confirmation dialog before it deletes the row. The
 * helpers run the main looper, lay out a RecyclerView so its rows exist, click a row by its label
 * and read the stored device back.
 */
package de.brirazo.leica.sketchlibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import de.brirazo.leica.sketchlibrary.database.DistoDevice;
import de.brirazo.leica.sketchlibrary.disto.DistoBluetoothService;
import de.brirazo.leica.sketchlibrary.disto.DistoHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DistoDeviceSettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the tasks already queued on the main looper, so posted work reaches the views before
     * the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A RecyclerView creates view holders only after a measure and layout pass; without it
     * findViewHolderForAdapterPosition returns null.
     */
    private static View row(RecyclerView rows, int position) {
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 1600);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Clicks the settings row with this label. */
    private static void click(Activity settings, int label) {
        // Walks the rows in adapter order and clicks the first one whose whole text equals the
        // label; the cast assumes each settings row is itself a TextView.
        RecyclerView rows = (RecyclerView) settings.findViewById(R.id.listView);
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            if (((TextView) row(rows, i)).getText().toString().equals(settings.getString(label))) {
                row(rows, i).performClick();
                idle();
                return;
            }
        }
        fail("no row " + settings.getString(label));
    }

    /**
     * Returns the first stored device, or null when the table is empty, which the removal check
     * relies on.
     */
    private DistoDevice stored() {
        try (Cursor c = app.getContentResolver().query(DistoDevice.CONTENT_URI, null, null, null, null)) {
            return c.moveToFirst() ? new DistoDevice(c) : null;
        }
    }

    @Test
    public void j26_theSettingsOfADeviceConnectOpenItsLinksRegisterAndRemoveIt() throws Exception {
        // DistoListFragment's search returns before scanning when the adapter is off, so it is
        // switched on first.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        DistoHost disto = DistoHost.ble("DISTO D810 1234567", "00:11:22:33:44:55");
        DistoDevice saved = new DistoDevice(disto.device, disto.name, false);
        saved.deviceType = "D810";
        // Saved before the list opens, so the loader delivers it at position 0; a row with _id 0
        // would not open settings.
        saved.addRecord(app);
        BleDeviceActivity list = Robolectric.buildActivity(BleDeviceActivity.class).setup().get();
        idle();
        row((RecyclerView) list.getSupportFragmentManager().findFragmentByTag("distolist").getView(), 0).performClick();
        // The click on a saved row starts DistoDeviceSettings with the device as an extra, and
        // this intent opens the settings twice below.
        Intent open = shadowOf(list).getNextStartedActivity();
        DistoDeviceSettings settings = Robolectric.buildActivity(DistoDeviceSettings.class, open).setup().get();
        idle();
        RecyclerView header = (RecyclerView) settings.getSupportFragmentManager().findFragmentById(R.id.headerInfo).getView();
        // In detail mode the header lists only the saved device, so its adapter has exactly one
        // item.
        assertEquals(1, header.getAdapter().getItemCount());
        assertEquals("DISTO D810 1234567", ((TextView) row(header, 0).findViewById(R.id.textDistoName)).getText().toString());

        click(settings, R.string.disto_settings_information);
        Intent link = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://dev.agency.example/product/redirects/d810_information.php", link.getDataString());
        click(settings, R.string.disto_settings_register);
        assertEquals("http://extwarranty.vendor.example/", shadowOf(settings).getNextStartedActivity().getDataString());
        // Registering writes warrantyDone into the stored row, read back here through the
        // provider.
        assertTrue(stored().warrantyDone);

        click(settings, R.string.connect);
        assertEquals(3, DistoBluetoothService.getInstance().getState());
        // The service now holds the saved device, compared by _id, and the settings screen is
        // closing.
        assertEquals(saved._id, DistoBluetoothService.getInstance().getDbDevice()._id);
        assertTrue(settings.isFinishing());

        // Connect finished the first settings screen, so a fresh one is built from the same intent
        // for the removal.
        settings = Robolectric.buildActivity(DistoDeviceSettings.class, open).setup().get();
        idle();
        click(settings, R.string.disto_settings_remove_device);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog only asks: the device stays stored until the positive button is pressed.
        assertNotNull(stored());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, DistoBluetoothService.getInstance().getState());
        assertNull(stored());
        assertTrue(settings.isFinishing());
    }
}
