/*
 * Exercises DataProvider through the app's ContentResolver for Sketch, Line, Meta and DistoDevice
 * records. It covers adding, updating and deleting, cascading deletes, MIME types and rejected
 * URIs, and Parcel round trips. The upgrade tests first write sketches.db by hand in an older
 * schema with one sketch, line and meta, stamp its version and then open it through
 * DataProvider.DatabaseHelper. That runs the upgrade up to version 26, which the tests check by
 * reading rows and by updates that need the new columns.
 */
package de.brirazo.leica.sketchlibrary.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();

    private Sketch addSketch(String name) {
        Sketch sketch = new Sketch();
        sketch.name = name;
        // addRecord returns 1 for the stored row and sets _id, which later records point to.
        assertEquals(1, sketch.addRecord(context));
        return sketch;
    }

    private List<String> names(Uri uri, String column) {
        List<String> names = new ArrayList<>();
        // Sorted by _id so the list follows insertion order; reads one named column per row.
        try (Cursor c = resolver.query(uri, null, null, null, "_id")) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex(column)));
            }
        }
        return names;
    }

    @Test
    public void recordsAreAddedUpdatedAndDeletedThroughTheProvider() {
        Sketch sketch = addSketch("Kitchen");
        assertTrue(sketch._id > 0);
        Line line = new Line(0, 0, 38, 19, sketch._id);
        assertEquals(1, line.addRecord(context));
        Meta meta = new Meta(line._id, sketch._id, "Line 1", "wall", "2.345", "1.2");
        assertEquals(1, meta.addRecord(context));
        DistoDevice device = new DistoDevice(null, "D2 12345", false);
        assertEquals(1, device.addRecord(context));

        sketch.name = "Kitchen 2";
        sketch.updateRecord(context);
        line.endX = 57;
        line.updateRecord(context);
        meta.length = "3.1";
        meta.updateRecord(context);
        device.warrantyDone = true;
        device.updateRecord(context);

        try (Cursor c = resolver.query(Uri.withAppendedPath(Sketch.CONTENT_URI, "" + sketch._id), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            Sketch read = new Sketch(c);
            assertEquals("Kitchen 2", read.name);
            // The created time survives the update, and a sketch without a parent reads back -1.
            assertEquals(sketch.created, read.created);
            assertEquals(-1, read.parentSketch_id);
        }
        try (Cursor c = resolver.query(Line.CONTENT_URI, null, "sketchId=?", new String[]{"" + sketch._id}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(57f, new Line(c).endX, 0f);
        }
        // Only one meta exists, holding its updated length.
        assertEquals(List.of("3.1"), names(Meta.CONTENT_URI, "length"));
        try (Cursor c = resolver.query(DistoDevice.CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            DistoDevice read = new DistoDevice(c);
            // The stored name gains the DISTO prefix in front of the given "D2 12345".
            assertEquals("DISTO D2 12345", read.name);
            assertTrue(read.warrantyDone);
        }

        // Each delete reports one row; afterwards every table must be empty.
        assertEquals(1, meta.deleteRecord(context));
        assertEquals(1, line.deleteRecord(context));
        assertEquals(1, device.deleteRecord(context));
        assertEquals(1, sketch.deleteRecord(context));
        for (Uri table : new Uri[]{Sketch.CONTENT_URI, Line.CONTENT_URI, Meta.CONTENT_URI, DistoDevice.CONTENT_URI}) {
            assertEquals(table.toString(), 0, names(table, "_id").size());
        }
    }

    @Test
    public void deletingASketchCascadesToItsLinesAndMetas() {
        Sketch sketch = addSketch("Hall");
        Line line = new Line(0, 0, 19, 0, sketch._id);
        line.addRecord(context);
        new Meta(line._id, sketch._id, "Line 1", "", "", "").addRecord(context);

        // Only the sketch is deleted; its line and meta must go with it.
        sketch.deleteRecord(context);

        assertEquals(0, names(Line.CONTENT_URI, "_id").size());
        assertEquals(0, names(Meta.CONTENT_URI, "_id").size());
    }

    @Test
    public void typesAndUnknownUris() {
        // A table URI has the dir type, a URI with a row id the item type.
        assertEquals("vnd.android.cursor.dir/vnd.de.ffuf.leica.sketch.Sketch", resolver.getType(Sketch.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.de.ffuf.leica.sketch.Meta", resolver.getType(Uri.withAppendedPath(Meta.CONTENT_URI, "3")));
        assertEquals("vnd.android.cursor.item/vnd.de.ffuf.leica.sketch.DistoDevice", resolver.getType(Uri.withAppendedPath(DistoDevice.CONTENT_URI, "1")));
        Uri unknown = Uri.parse("content://" + Sketch.AUTHORITY + "/Nothing");
        try {
            // Insert is refused on a row URI, update on a table URI and delete on an unknown path,
            // each with IllegalArgumentException.
            resolver.insert(Uri.withAppendedPath(Sketch.CONTENT_URI, "1"), new ContentValues());
            fail("a row uri is no insert target");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.update(Line.CONTENT_URI, new ContentValues(), null, null);
            fail("a table uri is no update target");
        } catch (IllegalArgumentException expected) {
        }
        try {
            resolver.delete(unknown, null, null);
            fail("unknown uri deleted");
        } catch (IllegalArgumentException expected) {
        }
    }

    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        // The parcel must be rewound to 0 after writing, or reading would start at the end.
        parcel.setDataPosition(0);
        T read = creator.createFromParcel(parcel);
        parcel.recycle();
        return read;
    }

    @Test
    public void parcelsKeepEveryField() {
        Sketch sketch = new Sketch();
        sketch._id = 4;
        sketch.name = "Attic";
        sketch.address = "Berlin, Berlin";
        sketch.latitude = 52.5;
        sketch.zoom = 1.5;
        sketch.parentSketch_id = 2;
        Sketch s = roundTrip(sketch, Sketch.CREATOR);
        // Comparing ContentValues compares every stored column, _id included.
        assertEquals(sketch.getContentValues(), s.getContentValues());

        Line line = new Line(1, 2, 3, 4, 4);
        line.ignoreOnPolygon = true;
        Line l = roundTrip(line, Line.CREATOR);
        assertEquals(line.getContentValues(), l.getContentValues());

        Meta meta = new Meta(7, 4, "Line 1", "desc", "2.5", "3.0");
        meta.color = 0xff0000ff;
        meta.width = 3;
        meta.distance = -1;
        Meta m = roundTrip(meta, Meta.CREATOR);
        assertEquals(meta.getContentValues(), m.getContentValues());

        DistoDevice device = new DistoDevice(null, "D810 1234", true);
        device.deviceType = "D810";
        DistoDevice d = roundTrip(device, DistoDevice.CREATOR);
        assertEquals(device.getContentValues(), d.getContentValues());
    }

    /** Creates sketches.db as an older app version left it, with one sketch, line and meta. */
    private void oldDatabase(int version, String sketchColumns, String lineColumns, String metaColumns, boolean devices) {
        // Writes the same file that DatabaseHelper opens later.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("sketches.db"), null);
        // Only the base columns are created; each caller appends the columns its version had as a
        // string beginning with a comma.
        db.execSQL("CREATE TABLE Sketch(_id INTEGER PRIMARY KEY, bmpUrl STRING, name STRING, created INTEGER, modified INTEGER" + sketchColumns + ")");
        db.execSQL("CREATE TABLE Line(_id INTEGER PRIMARY KEY, created INTEGER, modified INTEGER, sketchId INTEGER, x FLOAT, y FLOAT, fromX FLOAT, fromY FLOAT" + lineColumns + ")");
        db.execSQL("CREATE TABLE Meta(_id INTEGER PRIMARY KEY, created INTEGER, modified INTEGER, lineId INTEGER, sketchId INTEGER, name TEXT, description TEXT, length TEXT, gradient TEXT, manuallyEdited INTEGER" + metaColumns + ")");
        if (devices) {
            // The device table is created with the current script, so the upgrade must keep its
            // rows.
            DistoDevice.getCreatedScript(db, context);
            db.execSQL("INSERT INTO DistoDevice(name, bluetoothId) VALUES ('DISTO D2', 'AA:BB')");
        }
        db.execSQL("INSERT INTO Sketch(_id, name) VALUES (1, 'Old')");
        db.execSQL("INSERT INTO Line(_id, sketchId, x, y, fromX, fromY) VALUES (1, 1, 0, 0, 19, 0)");
        db.execSQL("INSERT INTO Meta(_id, lineId, sketchId, name) VALUES (1, 1, 1, 'Line 1')");
        // The stamped version decides which upgrade steps run on the next open.
        db.setVersion(version);
        db.close();
    }

    private SQLiteDatabase upgraded() {
        // getWritableDatabase runs the upgrade from the stamped version.
        return new DataProvider.DatabaseHelper(context).getWritableDatabase();
    }

    /**
     * Fails with the query as its message when no row comes back, and leaves the cursor on the
     * first row.
     */
    private static Cursor one(SQLiteDatabase db, String sql) {
        Cursor c = db.rawQuery(sql, null);
        assertTrue(sql, c.moveToFirst());
        return c;
    }

    /**
     * SKETCH_22 holds the extra Sketch columns of version 22, and META_21 the extra Meta columns
     * of version 21.
     */
    private static final String SKETCH_22 = ", sizeWidth INTEGER, sizeHeight INTEGER, parentSketch_id INTEGER, parentMeta_id INTEGER, positionX INTEGER, positionY INTEGER, oldVersion INTEGER";
    private static final String META_21 = ", style INTEGER, color INTEGER, mysketch_id INTEGER, distance FLOAT";

    @Test
    public void upgradeFrom17AddsTheColumnsAndMarksOldSketches() {
        oldDatabase(17, "", "", "", false);
        SQLiteDatabase db = upgraded();
        Sketch sketch = new Sketch(one(db, "SELECT * FROM Sketch"));
        assertEquals("Old", sketch.name);
        // Rows from before the upgrade are marked as old-version sketches.
        assertTrue(sketch.isOldVersion());
        Meta meta = new Meta(one(db, "SELECT * FROM Meta"));
        assertEquals("Line 1", meta.name);
        // Colour defaults to 0 and width to -1.
        assertEquals(0, meta.color);
        assertEquals(-1, meta.width);
        assertEquals(26, db.getVersion());
        // the later steps run too
        db.execSQL("UPDATE Sketch SET address = 'Berlin', longitude = 13.4");
        db.execSQL("UPDATE Line SET ignoreOnPolygon = 1");
    }

    @Test
    public void upgradeFrom21And22SetsTheDefaultWidth() {
        oldDatabase(21, SKETCH_22, "", META_21, false);
        SQLiteDatabase db = upgraded();
        assertEquals(-1, new Meta(one(db, "SELECT * FROM Meta")).width);
        db.execSQL("UPDATE Sketch SET address = 'Berlin', longitude = 13.4");
        // Closed and deleted so that the next oldDatabase starts from an empty file.
        db.close();
        context.deleteDatabase("sketches.db");
        oldDatabase(22, SKETCH_22, "", META_21 + ", width INTEGER", false);
        db = upgraded();
        assertEquals(-1, new Meta(one(db, "SELECT * FROM Meta")).width);
        db.execSQL("UPDATE Sketch SET address = 'Berlin', longitude = 13.4");
    }

    @Test
    public void upgradeFrom23To25AddsPlaceColumnsAndTheDeviceTable() {
        String meta = META_21 + ", width INTEGER";
        oldDatabase(23, SKETCH_22, "", meta, false);
        SQLiteDatabase db = upgraded();
        db.execSQL("UPDATE Sketch SET address = 'Berlin', longitude = 13.4, zoom = 2");
        Sketch sketch = new Sketch(one(db, "SELECT * FROM Sketch"));
        assertEquals("Berlin", sketch.address);
        assertEquals(13.4, sketch.longitude, 0);
        assertFalse(new Line(one(db, "SELECT * FROM Line")).ignoreOnPolygon);
        // The upgrade creates the device table, empty.
        assertEquals(0, db.rawQuery("SELECT * FROM DistoDevice", null).getCount());
        db.close();

        context.deleteDatabase("sketches.db");
        oldDatabase(24, SKETCH_22 + ", longitude DOUBLE, latitude DOUBLE, zoom DOUBLE", ", ignoreOnPolygon INTEGER", meta, true);
        db = upgraded();
        db.execSQL("UPDATE Sketch SET address = 'Hamburg'");
        assertEquals("Hamburg", new Sketch(one(db, "SELECT * FROM Sketch")).address);
        db.close();

        // 25 may already hold some of the columns: each one that is missing is still added.
        context.deleteDatabase("sketches.db");
        oldDatabase(25, SKETCH_22 + ", longitude DOUBLE", "", meta, true);
        db = upgraded();
        // latitude was missing at version 25 and must now exist next to the existing longitude.
        db.execSQL("UPDATE Sketch SET address = 'Bonn', latitude = 50.7");
        sketch = new Sketch(one(db, "SELECT * FROM Sketch"));
        assertEquals("Bonn", sketch.address);
        assertEquals(50.7, sketch.latitude, 0);
        assertEquals("DISTO D2", new DistoDevice(one(db, "SELECT * FROM DistoDevice")).name);
    }

    @Test
    public void upgradeFromAnOlderVersionDropsSketchesButKeepsDevices() {
        oldDatabase(12, "", "", "", true);
        SQLiteDatabase db = upgraded();
        // Sketches and metas from version 12 are dropped, the device row is kept, and the new
        // Sketch table has current columns such as zoom.
        assertEquals(0, db.rawQuery("SELECT * FROM Sketch", null).getCount());
        assertEquals(0, db.rawQuery("SELECT * FROM Meta", null).getCount());
        assertEquals(1, db.rawQuery("SELECT * FROM DistoDevice", null).getCount());
        assertNotEquals(-1, db.rawQuery("SELECT * FROM Sketch", null).getColumnIndex("zoom"));
    }
}
