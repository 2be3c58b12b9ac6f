/*
 * Takes measurements from a simulated Disto into Main's grid. One test collects measurements into
 * the history strip, then drags the current one onto a wall, which sets its length and reshapes
 * the sketch. It also drops an area keyed in on the device as a new point. The other test fills a
 * line's length and gradient from the measure buttons of its edit dialog. Before each test
 * Bluetooth is on, the tutorial flag is set and a sketch is stored. openMain connects the device
 * before Main is built, and stored() reads the results back by pairing each line row with its meta
 * row.
 */
package de.brirazo.leica.sketchlibrary.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.GlHost;
import com.badlogic.gdx.math.Vector3;

import de.brirazo.leica.sketchlibrary.Main;
import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.classes.MesswertHistory;
import de.brirazo.leica.sketchlibrary.database.DistoDevice;
import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.database.Sketch;
import de.brirazo.leica.sketchlibrary.disto.DistoBluetoothService;
import de.brirazo.leica.sketchlibrary.disto.DistoHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.DragEventBuilder;

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MeasurementOnGridTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Sketch sketch;

    @Before
    public void setUp() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("tutorial1completed", true).apply();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        sketch = new Sketch();
        sketch.name = "Room";
        sketch.addRecord(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 300 times, sleeping 10 ms of real time and idling the main looper each time,
     * about three seconds in all. It returns without failing, so callers assert afterwards.
     */
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * A positive distance becomes the length text, e.g. 2f gives 2.0m, while 0 leaves the length
     * empty.
     */
    private Line line(float x1, float y1, float x2, float y2, float distance) {
        Line line = new Line(x1, y1, x2, y2, sketch._id);
        line.addRecord(app);
        Meta meta = new Meta(line._id, sketch._id, "", "", distance > 0 ? distance + "m" : "", "");
        meta.distance = distance;
        meta.addRecord(app);
        return line;
    }

    /** Each line with its meta as stored: "start end name length gradient". */
    private String stored() {
        StringBuilder rows = new StringBuilder();
        try (Cursor l = app.getContentResolver().query(Line.CONTENT_URI, null, null, null, "_id");
             Cursor m = app.getContentResolver().query(Meta.CONTENT_URI, null, null, null, "lineId")) {
            // Lines ordered by _id and metas ordered by lineId are walked side by side, which
            // pairs them correctly only while each line has exactly one meta.
            while (l.moveToNext() && m.moveToNext()) {
                Line line = new Line(l);
                Meta meta = new Meta(m);
                // Coordinates are rounded to whole numbers, and an empty name, length or gradient
                // leaves extra spaces in the row.
                rows.append(String.format("%.0f,%.0f-%.0f,%.0f %s %s %s\n", line.startX, line.startY, line.endX, line.endY, meta.name, meta.length, meta.gradient));
            }
        }
        return rows.toString();
    }

    /** Main on the sketch, with the saved device connected as Main finds it on resume. */
    private Main openMain(DistoHost disto, boolean compatMode) {
        DistoDevice device = new DistoDevice(disto.device, disto.name, compatMode);
        device.deviceType = "D810";
        DistoBluetoothService.getInstance().connect(app, device);
        Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("sketch", sketch)).setup().get();
        idle();
        GlHost.start(main.getGridFragment());
        idle();
        return main;
    }

    /** The measure text dragged to a grid point, as the system delivers it to the canvas. */
    private static void drag(GridFragment grid, float gridX, float gridY, int... actions) {
        View canvas = ((ViewGroup) grid.getView().findViewById(R.id.drawArea)).getChildAt(0);
        // project gives y measured from the bottom, while drag events measure from the top, so y
        // is flipped against the screen height. The local state is the measure text view, marking
        // it as the dragged item.
        Vector3 p = grid.getGdxClass().camera.project(new Vector3(gridX, gridY, 0));
        for (int action : actions) {
            grid.onDrag(canvas, DragEventBuilder.newBuilder().setAction(action).setX(p.x).setY(Gdx.graphics.getHeight() - p.y)
                    .setLocalState(grid.getView().findViewById(R.id.editMeasure)).build());
        }
        idle();
    }

    @Test
    public void j25_aMeasurementReachesMainAndIsDroppedOnTheSketch() throws Exception {
        line(0, 0, 190, 0, 2f);
        line(190, 0, 190, 95, 0);
        line(190, 95, 0, 95, 0);
        line(0, 95, 0, 0, 0);
        DistoHost disto = DistoHost.ble("DISTO D810 1234567", "00:11:22:33:44:55");
        GridFragment grid = openMain(disto, false).getGridFragment();
        View button = grid.getView().findViewById(R.id.button_disto);
        // Two measurements are taken: the second becomes the current measure and the first moves
        // into the strip.
        disto.aim("2.345", "m", "12.3");
        button.performClick();
        idle();
        disto.aim("1.5", "m", "0.0");
        button.performClick();
        idle();

        TextView measure = (TextView) grid.getView().findViewById(R.id.editMeasure);
        RecyclerView strip = (RecyclerView) grid.getView().findViewById(R.id.recyclerMeasures);
        assertEquals(2, MesswertHistory.getMeasures().size());
        assertEquals("1.5m", measure.getText().toString());
        assertEquals(View.VISIBLE, grid.getView().findViewById(R.id.relMesswerte).getVisibility());
        assertEquals(1, strip.getChildCount());
        assertEquals("2.345m", ((TextView) strip.getChildAt(0)).getText().toString());

        // onto the right wall: 1.5 m at the top wall's 95 per metre, rounded to 16 -> 144
        long now = SystemClock.uptimeMillis();
        // Touching the measure text starts the drag, which hides the text until the drag ends.
        measure.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals(View.INVISIBLE, measure.getVisibility());
        // The drop point 190,38 lies on the right wall, which runs from y 0 to 95.
        drag(grid, 190, 38, DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DRAG_LOCATION,
                DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED);
        assertEquals(View.VISIBLE, measure.getVisibility());
        // The right wall now ends at y 144 and holds the length, with the angle as gradient; the
        // shared corners move the bottom and left walls with it.
        assertEquals("0,0-190,0  2.0m \n190,0-190,144  1.5m 0.0°\n190,144-0,144   \n0,144-0,0   \n", stored());

        // The keyed-in area arrives without a button click and becomes the measure that is dragged
        // next.
        disto.keyIn("12.34", "m²");
        idle();
        drag(grid, 380, 380, DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_ENTERED, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED);
        // Dropped on empty space at 380,380, the area becomes a zero-length line there, with the
        // value as its length.
        assertTrue(stored(), stored().endsWith("\n380,380-380,380 Area 5 12.34m² \n"));
    }

    @Test
    public void j25_theMeasureButtonsOfALineFillLengthAndGradient() throws Exception {
        Line line = line(0, 0, 190, 0, 0);
        DistoHost disto = DistoHost.paired("DISTO D810 7654321", "00:11:22:33:44:66");
        Main main = openMain(disto, true);
        // The test waits for state 3 because this connection is not complete after a single idle.
        until(() -> DistoBluetoothService.getInstance().getState() == 3);
        // onEdit opens the meta dialog for the first line, which is then found by its fragment
        // tag.
        main.getGridFragment().onEdit(line, main.getGridFragment().metas.get(0));
        idle();
        MetaFragment meta = (MetaFragment) main.getSupportFragmentManager().findFragmentByTag("meta");
        final TextView length = (TextView) meta.getDialog().findViewById(R.id.editLength);
        final TextView gradient = (TextView) meta.getDialog().findViewById(R.id.editGradient);

        disto.aim("3.210", "m", "1.5");
        // The length button fills both fields: the length from distance and unit, and the gradient
        // from the angle with a degree sign.
        meta.getDialog().findViewById(R.id.imageMeasureLength).performClick();
        until(() -> length.getText().toString().equals("3.210m"));
        assertEquals("3.210m", length.getText().toString());
        assertEquals("1.5°", gradient.getText().toString());
        disto.aim("3.210", "m", "7.8");
        meta.getDialog().findViewById(R.id.imageMeasureGradient).performClick();
        until(() -> gradient.getText().toString().equals("7.8°"));
        assertEquals("7.8°", gradient.getText().toString());
        // Measurements taken from the dialog are not added to the history.
        assertEquals(0, MesswertHistory.getMeasures().size());
    }
}
