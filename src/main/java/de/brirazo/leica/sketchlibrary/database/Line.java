/*
 * Models one drawn segment of a sketch, with a start point, an end point and the id of the sketch
 * it belongs to. A Line can be built from a Cursor row, from ContentValues or from a Parcel, and
 * turned back into ContentValues or a Parcel, so all of these must keep the same fields.
 * addRecord, updateRecord and deleteRecord send those values through the ContentResolver at
 * CONTENT_URI and store the new row id or affected-row count back on the object. The geometry
 * helpers give vectors, length checks, a slope angle and label positions from the four
 * coordinates.
 */
package de.brirazo.leica.sketchlibrary.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import de.brirazo.leica.sketchlibrary.classes.GridCalculator;
import de.brirazo.leica.sketchlibrary.classes.JQuery;

import java.util.ArrayList;
import java.util.Iterator;

public class Line extends DbTable {
    public static final String AUTHORITY = initAuthority();
    public static final Uri CONTENT_URI = Uri
            .parse("content://" + AUTHORITY + "/Line");
    /**
     * Rebuilds a Line through the Parcel constructor, so it depends on the field order used by
     * writeToParcel.
     */
    public static final Parcelable.Creator<Line> CREATOR = new Parcelable.Creator<Line>() {
        public Line createFromParcel(Parcel source) {
            return new Line(source);
        }

        public Line[] newArray(int size) {
            return new Line[size];
        }
    };
    public int sketchId;
    /**
     * tempDistance, status, enabled, startPointIsMoving and uri are written by neither
     * getContentValues nor writeToParcel, so they do not survive a database or parcel round-trip;
     * status receives the row count from updateRecord and deleteRecord.
     */
    public double tempDistance;
    public int _id;
    public String created;
    public String modified;
    public int status;
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    public boolean enabled = true;
    public boolean startPointIsMoving;
    public boolean ignoreOnPolygon;
    /* Utility fields - NOT to be saved in DB */
    public Uri uri;

    public Line() {}

    /**
     * x and y become the start point and fromX and fromY the end point, the same mapping used for
     * the x, y, fromX and fromY columns.
     */
    public Line(float x, float y, float fromX, float fromY, int sketchId) {

        this.startX = x;
        this.startY = y;
        this.endX = fromX;
        this.endY = fromY;
        this.sketchId = sketchId;

    }

    public Line(int lineId) {

        this._id = lineId;

    }

    /**
     * Constructor that takes a Map of content values.
     *
     * @param params a Map of content values.
     */
    public Line(ContentValues params) {

        // Every key must be present: getAsInteger, getAsFloat and getAsBoolean return null for a
        // missing key, and unboxing that null into these primitive fields throws
        // NullPointerException.
        _id = params.getAsInteger("_id");
        created = params.getAsString("created");
        modified = params.getAsString("modified");
        sketchId = params.getAsInteger("sketchId");
        startX = params.getAsFloat("x");
        startY = params.getAsFloat("y");
        endX = params.getAsFloat("fromX");
        endY = params.getAsFloat("fromY");
        ignoreOnPolygon = params.getAsBoolean("ignoreOnPolygon");

    }

    /**
     * Constructor.
     *
     * @param c database cursor.
     */
    public Line(Cursor c) {

        _id = c.getInt(c.getColumnIndex("_id"));
        created = c.getString(c.getColumnIndex("created"));
        modified = c.getString(c.getColumnIndex("modified"));
        sketchId = c.getInt(c.getColumnIndex("sketchId"));
        startX = c.getFloat(c.getColumnIndex("x"));
        startY = c.getFloat(c.getColumnIndex("y"));
        endX = c.getFloat(c.getColumnIndex("fromX"));
        endY = c.getFloat(c.getColumnIndex("fromY"));
        // A cursor without an ignoreOnPolygon column yields false instead of failing, and any
        // nonzero stored value counts as true.
        ignoreOnPolygon = c.getColumnIndex("ignoreOnPolygon") == -1 ? false : c.getInt(c.getColumnIndex("ignoreOnPolygon")) == 0 ? false : true;

    }

    /**
     * Constructor.
     *
     * @param source parcelable source.
     */
    public Line(Parcel source) {

        // Reads in exactly the order writeToParcel writes; ignoreOnPolygon travels as an int where
        // 0 means false.
        _id = source.readInt();
        created = source.readString();
        modified = source.readString();
        sketchId = source.readInt();
        startX = source.readFloat();
        startY = source.readFloat();
        endX = source.readFloat();
        endY = source.readFloat();
        ignoreOnPolygon = source.readInt() == 0 ? false : true;

    }

    /**
     * Both vector helpers subtract coordinates componentwise: for start (10, 4) and end (2, 1),
     * getVectorPoint gives (8, 3) and getVectorPointInverse gives (-8, -3).
     */
    public PointF getVectorPoint() {
        return new PointF(this.startX - this.endX, this.startY - this.endY);
    }

    public PointF getVectorPointInverse() {
        return new PointF(this.endX - this.startX, this.endY - this.startY);
    }

    public double calcPointDistance() {


        return GridCalculator.dist_Point_to_Point(getStartPoint(), getEndPoint());


    }

    /**
     * A line counts as zero length when both ends coincide exactly or when the GridCalculator
     * distance between them is below 15, so very short strokes are treated like points.
     */
    public boolean hasZeroLength() {
        if ((startX == endX && startY == endY) || calcPointDistance() < 15)
            return true;
        return false;
    }

    public Object[] getCenters(float zoom) {
        // Two points are placed on either side of the midpoint, each 2 * zoom * 7 away along (sin
        // angle, cos angle), and returned together with the angle boxed as a Float. For example,
        // start (0, 0), end (10, 0) and zoom 1 give angle 0, box 7 and midpoint (5, 0), and the
        // third branch yields Plength (5, -14) and Pname (5, 14).
        PointF pointCenter = new PointF((startX + endX) / 2, (startY + endY) / 2);
        float angle = getAngle();
        float box = zoom * 7;
        PointF Plength = new PointF();
        PointF Pname = new PointF();

        // The first two branches catch near-vertical lines, where getAngle is within 0.0001 of
        // plus or minus pi/2; for the negative case the two points swap sides and pi is subtracted
        // from the returned angle.
        if (angle > 0 && (Math.PI / 2 - Math.abs(angle)) < 0.0001) {
            Plength.y = (float) (pointCenter.y - 2 * (box * Math.cos(angle)));
            Plength.x = (float) (pointCenter.x - 2 * (box * Math.sin(angle)));
            Pname.y = (float) (pointCenter.y + 2 * (box * Math.cos(angle)));
            Pname.x = (float) (pointCenter.x + 2 * (box * Math.sin(angle)));
        } else if (angle < 0 && (Math.PI / 2 - Math.abs(angle)) < 0.0001) {
            Plength.y = (float) (pointCenter.y + 2 * (box * Math.cos(angle)));
            Plength.x = (float) (pointCenter.x + 2 * (box * Math.sin(angle)));
            Pname.y = (float) (pointCenter.y - 2 * (box * Math.cos(angle)));
            Pname.x = (float) (pointCenter.x - 2 * (box * Math.sin(angle)));
            angle = (float) (angle - Math.PI);
        } else if (angle < Math.PI / 2) {
            Plength.y = (float) (pointCenter.y - 2 * (box * Math.cos(angle)));
            Plength.x = (float) (pointCenter.x - 2 * (box * Math.sin(angle)));
            Pname.y = (float) (pointCenter.y + 2 * (box * Math.cos(angle)));
            Pname.x = (float) (pointCenter.x + 2 * (box * Math.sin(angle)));
        } else {
            Plength.y = (float) (pointCenter.y + 2 * (box * Math.cos(angle)));
            Plength.x = (float) (pointCenter.x + 2 * (box * Math.sin(angle)));
            Pname.y = (float) (pointCenter.y - 2 * (box * Math.cos(angle)));
            Pname.x = (float) (pointCenter.x - 2 * (box * Math.sin(angle)));
            angle = (float) (angle - Math.PI);
        }
        return new Object[]{Plength, Pname, angle};
    }

    public float getAngle() {
        // Returns the slope angle in radians from atan, with the y difference taken start minus
        // end: start (0, 10) and end (10, 0) give atan(1), about 0.785. A vertical line divides by
        // zero and gives plus or minus pi/2.
        return (float) Math.atan((startY - endY) / (endX - startX));
    }

    /**
     * True for another line (another id) with the same two ends, in either direction.
     */
    public boolean isEqual(Line l) {
        // A line compared with itself, or with any line sharing its _id, is never equal, so two
        // unsaved lines that both still have _id 0 never match.
        if (_id != l._id && this.getStartPoint().equals(l.getStartPoint()) && this.getEndPoint().equals(l.getEndPoint())) {
            return true;
        } else if (_id != l._id && this.getStartPoint().equals(l.getEndPoint()) && this.getEndPoint().equals(l.getStartPoint())) {
            return true;
        } else {
            return false;
        }
    }

    public static final void getCreatedScript(SQLiteDatabase db, Context context) {
        // sketchId references Sketch(_id) with ON DELETE CASCADE, so where SQLite foreign-key
        // enforcement is on, deleting a sketch removes its lines.
        String script = "CREATE TABLE IF NOT EXISTS Line(_id INTEGER PRIMARY KEY,created INTEGER,modified INTEGER, sketchId INTEGER REFERENCES Sketch(_id) ON DELETE CASCADE , x FLOAT , y FLOAT , fromX FLOAT , fromY FLOAT, ignoreOnPolygon INTEGER);";
        db.execSQL(script);
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if (_id > 0) { // if valid, set for update
            values.put("_id", _id);
        }
        // created and modified are sent as currently held in memory; addRecord and updateRecord
        // refresh them just before calling this.
        values.put("created", created);
        values.put("modified", modified);
        values.put("sketchId", sketchId);
        values.put("x", startX);
        values.put("y", startY);
        values.put("fromX", endX);
        values.put("fromY", endY);
        values.put("ignoreOnPolygon", ignoreOnPolygon);
        return values;
    }

    /* (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor; changing one without the other
        // misreads every later field.
        dest.writeInt(_id);
        dest.writeString(created);
        dest.writeString(modified);
        dest.writeInt(sketchId);
        dest.writeFloat(startX);
        dest.writeFloat(startY);
        dest.writeFloat(endX);
        dest.writeFloat(endY);
        dest.writeInt(ignoreOnPolygon ? 1 : 0);
    }

    /**
     * Returns 1 after an insert, 3 when validate rejects the line, and 2 when any exception is
     * caught and logged. The new row id is parsed from the last segment of the returned URI, so a
     * null or non-numeric URI ends in the 2 path.
     */
    public int addRecord(Context context) {
        try {
            if (validate(context)) {
                String now = DbTable.getNowDate();
                created = now;
                modified = now;
                uri = context.getContentResolver().insert(CONTENT_URI,
                        getContentValues());
                _id = Integer.parseInt(uri.getLastPathSegment());
                return 1;
            } else {
                return 3;
            }
        } catch (Exception e) {
            JQuery.e(e);

            return 2;
        }
    }

    /**
     * Uses the same return codes as addRecord, but a caught exception is not logged; status keeps
     * the row count that the resolver reports.
     */
    public int updateRecord(Context context) {
        try {
            if (validate(context)) {
                modified = DbTable.getNowDate();
                Uri updateUri = Uri.withAppendedPath(CONTENT_URI, String
                        .valueOf(_id));
                status = context.getContentResolver().update(updateUri,
                        getContentValues(), null, null);
                return 1;
            } else {
                return 3;
            }

        } catch (Exception e) {
            return 2;
        }
    }

    /**
     * Deletes the row at CONTENT_URI/_id with the same return codes as addRecord; status receives
     * the count the resolver returns.
     */
    public int deleteRecord(Context context) {
        try {
            if (validate(context)) {
                String now = DbTable.getNowDate();
                created = now;
                modified = now;
                status = context.getContentResolver().delete(
                        Uri.withAppendedPath(CONTENT_URI, String.valueOf(_id)),
                        null,
                        null
                );
                return 1;
            } else {
                return 3;
            }
        } catch (Exception e) {
            JQuery.e(e);
            return 2;
        }
    }

    /**
     * Add, update and delete each run their resolver call only when this returns true.
     */
    public boolean validate(Context context) {
        return true;
    }

    public PointF getEndPoint() {

        return new PointF(this.endX, this.endY);
    }

    public PointF getStartPoint() {

        return new PointF(this.startX, this.startY);
    }

    /**
     * Scans the list in order and returns the first Meta whose lineId equals this _id, or null for
     * an empty list or when nothing matches; a null list throws NullPointerException.
     */
    public Meta getMeta(ArrayList<Meta> metaArray) {
        Meta tmp = null;
        Iterator<Meta> it = metaArray.iterator();
        for (; it.hasNext(); ) {
            tmp = it.next();
            if (tmp.lineId == this._id) {
                return tmp;
            }
        }
        return null;
    }

    public static class Columns implements BaseColumns {
        private Columns() {}
    }

}
