/*
 * Holds the text annotation of one sketch line: name, description, length, gradient and distance,
 * linked by lineId to a Line and by sketchId to a sketch. Like Line, it converts between Cursor
 * rows, ContentValues and Parcels and persists itself through the ContentResolver at CONTENT_URI,
 * using return codes 1, 2 and 3. Before inserting, addRecord may toggle default arrow endings from
 * shared preferences, but only if setEndingsEnabled(true) was called first and isSpecial is false.
 * The style and color fields carry the arrow-ending state from setStyle and are also read and
 * written as the text box size that getRectOfText centres on a line's end point.
 */
package de.brirazo.leica.sketchlibrary.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.classes.JQuery;

import java.util.Set;

public class Meta extends DbTable {
    public static final String AUTHORITY = initAuthority();
    public static final Uri CONTENT_URI = Uri
            .parse("content://" + AUTHORITY + "/Meta");
    /**
     * Rebuilds a Meta through the Parcel constructor, so it depends on the field order in
     * writeToParcel.
     */
    public static final Parcelable.Creator<Meta> CREATOR = new Parcelable.Creator<Meta>() {
        public Meta createFromParcel(Parcel source) {
            return new Meta(source);
        }

        public Meta[] newArray(int size) {
            return new Meta[size];
        }
    };
    public int _id;
    /**
     * Line.getMeta finds the annotation for a line by comparing this field with the line's _id.
     */
    public int lineId;
    public int sketchId;
    public String created;
    public String modified;
    public String name;
    public String description;
    public String length;
    public int manuallyEdited;
    public int mysketch_id;
    public float distance;
    public String gradient;
    /**
     * width starts at -1 for objects built in code and is stored and parcelled unchanged; the
     * ContentValues, Cursor and Parcel constructors replace it with the carried value.
     */
    public int width = -1;
    /**
     * style is the arrow-ending state toggled by setStyle; style and color are also treated as
     * text width and height by getSizeOfText, setSizeOfText and getRectOfText.
     */
    public int style;
    public int color;
    private Uri uri;
    /**
     * endingsEnabled is neither stored nor parcelled, so setEndingsEnabled(true) must be called on
     * the same object before addRecord for default endings to be applied.
     */
    private boolean endingsEnabled = false;

    public Meta() {
        // Empty strings let isSpecial call endsWith and isEmpty safely on a new Meta; the other
        // constructors can leave these fields null.
        name = "";
        description = "";
        length = "";
        gradient = "";
    }

    public Meta(int lineId, int sketchId, String name, String description, String length, String gradient) {

        this.lineId = lineId;
        this.sketchId = sketchId;
        this.name = name;
        this.description = description;
        this.length = length;
        this.gradient = gradient;
    }

    /**
     * Constructor.
     *
     * @param params map of content values.
     */
    public Meta(ContentValues params) {
        // Every key must be present, since a missing key yields null and unboxing it into an int
        // or float field throws NullPointerException; endingsEnabled and uri are not restored from
        // the map.
        _id = params.getAsInteger("_id");
        lineId = params.getAsInteger("lineId");
        sketchId = params.getAsInteger("sketchId");
        created = params.getAsString("created");
        modified = params.getAsString("modified");
        name = params.getAsString("name");
        description = params.getAsString("description");
        length = params.getAsString("length");
        gradient = params.getAsString("gradient");
        manuallyEdited = params.getAsInteger("manuallyEdited");
        style = params.getAsInteger("style");
        color = params.getAsInteger("color");
        mysketch_id = params.getAsInteger("mysketch_id");
        distance = params.getAsFloat("distance");
        width = params.getAsInteger("width");
    }

    /**
     * Constructor.
     *
     * @param c database cursor.
     */
    public Meta(Cursor c) {
        _id = c.getInt(c.getColumnIndex("_id"));
        lineId = c.getInt(c.getColumnIndex("lineId"));
        sketchId = c.getInt(c.getColumnIndex("sketchId"));
        created = c.getString(c.getColumnIndex("created"));
        modified = c.getString(c.getColumnIndex("modified"));
        name = c.getString(c.getColumnIndex("name"));
        description = c.getString(c.getColumnIndex("description"));
        length = c.getString(c.getColumnIndex("length"));
        gradient = c.getString(c.getColumnIndex("gradient"));
        manuallyEdited = c.getInt(c.getColumnIndex("manuallyEdited"));
        style = c.getInt(c.getColumnIndex("style"));
        color = c.getInt(c.getColumnIndex("color"));
        mysketch_id = c.getInt(c.getColumnIndex("mysketch_id"));
        distance = c.getFloat(c.getColumnIndex("distance"));
        width = c.getInt(c.getColumnIndex("width"));

    }

    /**
     * Constructor.
     *
     * @param source parcel source.
     */
    public Meta(Parcel source) {
        // Reads fields in exactly the order writeToParcel writes them.
        _id = source.readInt();
        lineId = source.readInt();
        sketchId = source.readInt();
        created = source.readString();
        modified = source.readString();
        name = source.readString();
        description = source.readString();
        length = source.readString();
        gradient = source.readString();
        manuallyEdited = source.readInt();
        style = source.readInt();
        color = source.readInt();
        mysketch_id = source.readInt();
        distance = source.readFloat();
        width = source.readInt();
    }

    public static final void getCreatedScript(SQLiteDatabase db, Context context) {
        // lineId cascades from Line(_id) and sketchId from Sketch(_id), so where SQLite
        // foreign-key enforcement is on, deleting a line or a sketch removes its Meta rows.
        String script = "CREATE TABLE IF NOT EXISTS Meta(_id INTEGER PRIMARY KEY,created INTEGER,modified INTEGER, lineId INTEGER REFERENCES Line(_id) ON DELETE CASCADE , sketchId INTEGER REFERENCES Sketch(_id) ON DELETE CASCADE , name TEXT , description TEXT , length TEXT , gradient TEXT , manuallyEdited INTEGER , style INTEGER, color INTEGER, mysketch_id INTEGER, distance FLOAT, width INTEGER);";
        db.execSQL(script);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        if (_id > 0) { // if valid, set for update
            values.put("_id", _id);
        }
        values.put("lineId", lineId);
        values.put("sketchId", sketchId);
        values.put("created", created);
        values.put("modified", modified);
        values.put("name", name);
        values.put("description", description);
        values.put("length", length);
        values.put("gradient", gradient);
        values.put("manuallyEdited", manuallyEdited);
        values.put("style", style);
        values.put("color", color);
        values.put("mysketch_id", mysketch_id);
        values.put("distance", distance);
        values.put("width", width);
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor.
        dest.writeInt(_id);
        dest.writeInt(lineId);
        dest.writeInt(sketchId);
        dest.writeString(created);
        dest.writeString(modified);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(length);
        dest.writeString(gradient);
        dest.writeInt(manuallyEdited);
        dest.writeInt(style);
        dest.writeInt(color);
        dest.writeInt(mysketch_id);
        dest.writeFloat(distance);
        dest.writeInt(width);
    }

    public void setEndingsEnabled(boolean endingsenabled) {
        this.endingsEnabled = endingsenabled;
    }

    /**
     * Returns 1 after an insert, 3 when validate rejects the record, and 2 when any exception is
     * caught and logged; the new _id comes from the last segment of the returned URI.
     */
    public int addRecord(Context context) {
        try {
            if (validate(context)) {
                String now = DbTable.getNowDate();
                created = now;
                modified = now;
                JQuery.e("ENDINGS ENABLED: " + endingsEnabled);
                //check if auto add endings
                Set<String> pref_endings = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("prefDefaultEndings", null);
                // Special measurements, as judged by isSpecial, never receive default endings.
                if (pref_endings != null && !isSpecial() && endingsEnabled) {
                    String pref_endings_array[] = new String[2];
                    pref_endings_array[0] = context.getString(R.string.line_arrow_left);
                    pref_endings_array[1] = context.getString(R.string.line_arrow_right);

                    for (String ending : pref_endings) {
                        if (ending.equals(pref_endings_array[0])) {
                            setStyle(1);
                        } else if (ending.equals(pref_endings_array[1])) {
                            setStyle(2);
                        }

                    }
                }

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
     * Uses the same return codes as addRecord; the row count from update is discarded and a caught
     * exception is not logged.
     */
    public int updateRecord(Context context) {
        try {
            if (validate(context)) {
                modified = DbTable.getNowDate();

                Uri updateUri = Uri.withAppendedPath(CONTENT_URI, String
                        .valueOf(_id));
                context.getContentResolver().update(updateUri,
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
     * Deletes the row at CONTENT_URI/_id, returning 1, 3 or 2 as in addRecord.
     */
    public int deleteRecord(Context context) {
        try {
            if (validate(context)) {
                String now = DbTable.getNowDate();
                created = now;
                modified = now;
                context.getContentResolver().delete(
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

    public boolean validate(Context context) {
        return true;
    }

    /**
     * Reads style as the text width and color as the text height.
     */
    public Point getSizeOfText() {        //returns size of text
        return new Point(style, color);
    }

    public RectF getRectOfText(Line l, float mScaleFactor) {
        // Centres a rectangle 1.3 times the stored text size on the line's end point: style 100,
        // color 20 and end (50, 50) give half-width 65 and half-height 13, so left -15, top 37,
        // right 115 and bottom 63.
        return new RectF(l.endX - style * 1.3F / 2.0F, l.endY - color * 1.3F / 2.0F,
                l.endX + style * 1.3F / 2.0F, l.endY + color * 1.3F / 2.0F);
    }

    public void setSizeOfText(float width, float height) {
        // The casts truncate toward zero, so a 12.9 by 4.2 text is stored as 12 by 4.
        this.style = (int) width;
        this.color = (int) height;
    }

    /**
     * Requires non-null length and gradient. A length ending in ² or ³ is special. A degree sign
     * counts only when the other of length and gradient is empty, and a distance of exactly -1
     * counts regardless of the text. For example, length "12°" with gradient "" is special, but
     * with gradient "5%" it is not.
     */
    public boolean isSpecial() {
//              length		gradient				distance
// ²			ends with ²		empty				-1
// ³			ends with ³		empty				-1
// °			empty			ends with °			-1

        boolean isSpecial = (this.length.endsWith("²")
                || this.length.endsWith("³")
                || (this.gradient.endsWith("°") && this.length.isEmpty())
                || (this.length.endsWith("°") && this.gradient.isEmpty())
                || this.distance == -1);

        return isSpecial;
    }

    public void setStyle(int leftOrRight) {//leftOrRight = 1 if arrow points left, 2 if arrow points right
        // The values behave like bits: 1 for the left arrow, 2 for the right, 3 for both and 0 for
        // none, and each call toggles the requested bit. Style 1 with setStyle(2) becomes 3, and a
        // second setStyle(2) returns it to 1. A style outside 0 to 3, or an argument other than 1
        // or 2, leaves style unchanged.
        if ((this.style == 1 && leftOrRight == 2) || (this.style == 2 && leftOrRight == 1)) {
            // left and right selected
            style = 3;
        } else if (this.style == 3 && leftOrRight == 2) {
            // left enabled
            style = 1;
        } else if (this.style == 3 && leftOrRight == 1) {
            // right enabled
            style = 2;
        } else if ((this.style == 2 && leftOrRight == 2) || (this.style == 1 && leftOrRight == 1)) {
            // remove both
            style = 0;
        } else if (this.style == 0 && (leftOrRight == 2 || leftOrRight == 1)) {
            // only set selected arrow
            style = leftOrRight;
        }
    }

    public static class Columns implements BaseColumns {
        private Columns() {}
    }

}
