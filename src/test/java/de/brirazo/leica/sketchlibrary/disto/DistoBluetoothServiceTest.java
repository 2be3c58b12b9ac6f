/*
 * Drives the Disto Bluetooth service through a simulated device under Robolectric. One test goes
 * from the Disto button on the drawing screen, through the Bluetooth enable request and the device
 * list, to a measurement taken and shown. A second checks how reply lines from the device become
 * measurements. A third records the handler messages the service sends as it connects, loses and
 * regains a device. The service comes from getInstance, so its state carries from one call to the
 * next within a test. Steps that post work are followed by idling the main looper before their
 * result is asserted.
 */
package de.brirazo.leica.sketchlibrary.disto;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.badlogic.gdx.backends.android.GlHost;

import de.brirazo.leica.sketchlibrary.BleDeviceActivity;
import de.brirazo.leica.sketchlibrary.Main;
import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.classes.MesswertHistory;
import de.brirazo.leica.sketchlibrary.database.DistoDevice;
import de.brirazo.leica.sketchlibrary.database.Sketch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DistoBluetoothServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs the tasks queued on the main looper, so handler messages and UI updates posted by the
     * code under test are done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void j24_selectingTheDeviceConnectsAndTheDistoButtonMeasures() throws Exception {
        // Set before the activity is built, because setup runs create, start and resume in one
        // call and would otherwise see the flag unset.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tutorial1completed", true).apply();
        Sketch sketch = new Sketch();
        sketch.name = "Room";
        sketch.addRecord(app);
        // The sketch is stored first so that it has a database record when Main receives it as an
        // extra.
        ActivityController<Main> c = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("sketch", sketch)).setup();
        idle();
        GlHost.start(c.get().getGridFragment());
        DistoHost disto = DistoHost.ble("DISTO D810 1234567", "00:11:22:33:44:55");

        // Bluetooth is off: the button asks to switch it on, then opens the device list
        ImageButton button = (ImageButton) c.get().findViewById(R.id.button_disto);
        button.performClick();
        // The click must first start the enable request. Its result is fed back only after the
        // adapter is enabled, so the code handling RESULT_OK sees Bluetooth on.
        Intent enable = shadowOf(c.get()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(c.get()).receiveResult(enable, Activity.RESULT_OK, null);
        // The device list is the next activity Main starts after that result, and building it from
        // that intent gives it whatever extras Main set.
        ActivityController<BleDeviceActivity> list = Robolectric.buildActivity(BleDeviceActivity.class, shadowOf(c.get()).getNextStartedActivity()).setup();
        idle();
        disto.advertise();
        idle();
        RecyclerView rows = (RecyclerView) list.get().getSupportFragmentManager().findFragmentByTag("distolist").getView();
        // RecyclerView binds no view holders until it has been measured and laid out, so the rows
        // get a fixed 480 by 800 layout before a holder is looked up.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        // Clicking the reachability image in the row at position 1 selects the advertised device,
        // after which the list is expected to finish.
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.imageReachability).performClick();
        idle();
        assertTrue(list.get().isFinishing());
        // Robolectric does not destroy a finishing activity by itself, so the list is torn down
        // here and its lifecycle callbacks run before the service is checked.
        list.pause().stop().destroy();
        idle();

        // 3 is the state getState reports once the connection is up, matching the last state
        // message in the third test.
        assertEquals(3, DistoBluetoothService.getInstance().getState());
        assertEquals(app.getString(R.string.bluetooth_conntected_to) + "DISTO D810 1234567", ShadowToast.getTextOfLatestToast());
        // getCreatedFromResId tells which resource the button's drawable was loaded from, which
        // shows the icon switched to the on image.
        assertEquals(R.drawable.leica_disto_on, shadowOf(button.getDrawable()).getCreatedFromResId());

        // aim sets what the simulated device replies with; once connected, a click on the button
        // takes a measurement instead of opening the list.
        disto.aim("2.345", "m", "12.3");
        button.performClick();
        idle();
        // The degree sign is filled in as the angle unit even though aim passed only the number.
        assertEquals(new DistoMeasurement("2.345", "m", "12.3", "°"), MesswertHistory.getCurrentMeasure());
        // The measure field joins distance and unit without a space and leaves out the angle.
        assertEquals("2.345m", ((TextView) c.get().findViewById(R.id.editMeasure)).getText().toString());
    }

    /**
     * parseReply reads one line made of a letter, a number with a dot as decimal separator and a
     * unit, optionally followed for D by an angle and its unit. A trailing carriage return and
     * line feed are accepted.
     */
    @Test
    public void whatTheDeviceSendsIsParsed() {
        DistoMeasurement m = DistoBluetoothService.parseReply("D 2.345 m\r\n");
        assertEquals("2.345|m||", m.m_Distance + "|" + m.m_DistanceUnit + "|" + m.m_Angle + "|" + m.m_AngleUnit);
        // m_DistanceOriginal is always in metres: 2.345 m stays 2.345, 1234 mm gives 1.234, and 10
        // ft gives 10 × 0.3048 = 3.048.
        assertEquals(2.345f, m.m_DistanceOriginal, 1e-6);
        assertFalse(m.isSpecial());
        m = DistoBluetoothService.parseReply("D 1234 mm 12.3 °");
        assertEquals("1234|mm|12.3|°", m.m_Distance + "|" + m.m_DistanceUnit + "|" + m.m_Angle + "|" + m.m_AngleUnit);
        assertEquals(1.234f, m.m_DistanceOriginal, 1e-6);
        assertEquals(3.048f, DistoBluetoothService.parseReply("D 10 ft").m_DistanceOriginal, 1e-5);

        m = DistoBluetoothService.parseReply("I 12.3 °");
        assertEquals("||12.3|°", m.m_Distance + "|" + m.m_DistanceUnit + "|" + m.m_Angle + "|" + m.m_AngleUnit);
        assertTrue(m.isSpecial());
        assertEquals("Angle", m.getType());
        // A and V put the area or volume value and its squared or cubed unit into the distance
        // fields.
        m = DistoBluetoothService.parseReply("A 12.34 m²");
        assertEquals("12.34m²", m.m_Distance + m.m_DistanceUnit);
        assertTrue(m.isSpecial());
        assertEquals("Area", m.getType());
        assertEquals("Volume", DistoBluetoothService.parseReply("V 3.210 m³").getType());

        // null comes back for an error code, a missing number, a comma as decimal separator and an
        // unknown line.
        assertNull(DistoBluetoothService.parseReply("E 204"));
        assertNull(DistoBluetoothService.parseReply("D m"));
        assertNull(DistoBluetoothService.parseReply("D 2,5 m"));
        assertNull(DistoBluetoothService.parseReply("hello"));
        // Equality includes the angle fields, so measurements differing only there are unequal.
        assertNotEquals(new DistoMeasurement("2.345", "m", "", ""), new DistoMeasurement("2.345", "m", "1.0", "°"));
    }

    @Test
    public void stateChangesAreReportedAndTheSavedDeviceIsReconnected() throws Exception {
        final List<String> messages = new ArrayList<>();
        DistoBluetoothService service = DistoBluetoothService.getInstance();
        // The handler runs on the main looper, so messages are recorded only when the test idles
        // it.
        service.setup(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Each message is recorded as its what code, then :arg1 for what 1, then the
                // device_name extra for what 4 or the toast extra otherwise. A whole sequence can
                // then be compared as one string.
                messages.add(msg.what + (msg.what == 1 ? ":" + msg.arg1 : "") + (msg.getData().isEmpty() ? "" : " " + msg.getData().get(msg.what == 4 ? "device_name" : "toast")));
            }
        });
        DistoHost disto = DistoHost.ble("DISTO D2 12345", "00:11:22:33:44:77");
        DistoDevice device = new DistoDevice(disto.device, disto.name, false);

        service.connect(app, device); // Bluetooth is off
        idle();
        // With the adapter disabled, connect sends message 6 and no state change.
        assertEquals("[6]", messages.toString());
        messages.clear();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service.connect(app, device);
        idle();
        // A successful connect steps the state through 1, 2 and 3, then sends message 4 with the
        // device name.
        assertEquals("[1:1, 1:2, 1:3, 4 DISTO D2 12345]", messages.toString());
        assertSame(disto.device, service.getCurrentDevice());
        assertNull(service.getConnectedThread());

        service.sendCommandBle('g'); // nothing aimed at: the device answers with an error
        idle();
        disto.leave();
        idle();
        // Index 4 is the first message after the four from connecting: the error answer arrives as
        // message 7.
        assertEquals("7", messages.get(4));
        // After the device leaves, the state drops to 0 and message 5 carries the lost-connection
        // toast.
        assertEquals("[1:0, 5 " + app.getString(R.string.disto_connection_lost) + "]", messages.subList(5, 7).toString());

        // While force-stopped, connectToConnectedDevices leaves the state at 0; once the flag is
        // cleared, the same call reconnects up to state 3.
        service.setForceStopped(true);
        service.connectToConnectedDevices();
        idle();
        assertEquals(0, service.getState());
        service.setForceStopped(false);
        service.connectToConnectedDevices();
        idle();
        assertEquals(3, service.getState());

        messages.clear();
        service.disconnectIfNeeded();
        service.connectToConnectedDevices();
        idle();
        // Disconnecting and then reconnecting yields only one state-0 message, and the saved
        // device is cleared.
        assertEquals("[1:0]", messages.toString());
        assertNull(service.getDbDevice());

        // a device saved by its serial number has no address to connect to
        service.connect(app, new DistoDevice(null, "1234567890", false));
        idle();
        // With no address to use, two state-0 messages are followed by message 10 with the
        // unable-to-connect toast.
        assertEquals("[1:0, 1:0, 10 " + app.getString(R.string.disto_unable_to_connect) + "]", messages.toString());
    }
}
