/*
 * Models one row of the DistoDevice table. Instances are built from a Bluetooth device, a Cursor
 * row or a Parcel. They are written back through the content resolver as ContentValues, which
 * DataProvider turns into inserts, updates and deletes. getCreatedScript holds the table schema
 * and is called by DataProvider.DatabaseHelper on create, configure and some upgrades. The name
 * getters derive display text from name, deviceType and _id, and getDeviceTypeImg picks a drawable
 * from deviceType.
 */
package de.brirazo.leica.sketchlibrary.database;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.classes.JQuery;

public class DistoDevice extends DbTable {
    public static final String AUTHORITY = initAuthority();
    /**
     * DataProvider matches this URI as code 6, and as code 7 once an id is appended.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/DistoDevice");
    /**
     * Zero until the row is saved or loaded; getContentValues and getUpperName treat a value above
     * zero as an existing row.
     */
    public int _id;

    /**
     * Datetime when the record was inserted, formatted by getNowDate
     */
    public String created;
    public String modified;

    // custom data
    public String name;
    public String bluetoothId;
    public String deviceType; // D110, D810, OTHER
    public boolean compatMode;
    public boolean warrantyDone;
    /**
     * Kept in memory only: no cursor column, ContentValues key or parcel slot carries it.
     */
    public boolean reachable;
    /**
     * Holds the URI from the last addRecord; updateRecord and deleteRecord build their own.
     */
    private Uri uri; // used on addRecord


    /**
     * A non-null device keeps deviceName and uses its hardware address as bluetoothId. With a null
     * device the name gets a "DISTO " prefix and deviceName becomes the id. deviceType stays null
     * in both cases.
     */
    public DistoDevice(BluetoothDevice bluetoothDevice, String deviceName, boolean compatMode){
        this.name = bluetoothDevice != null ? deviceName : "DISTO " + deviceName;
        this.bluetoothId = bluetoothDevice != null ? bluetoothDevice.getAddress() : deviceName;
        this.compatMode = compatMode;
    }

    public DistoDevice(){
        // Starting with empty strings means name.toLowerCase in the name getters does not throw on
        // a fresh instance.
        this.name = "";
        this.bluetoothId = "";
        this.deviceType = "";
    }

    public DistoDevice(Cursor c){
        // Expects a cursor already positioned on a row with every listed column; any non-zero flag
        // value reads as true.
        _id = c.getInt(c.getColumnIndex("_id"));
        created = c.getString(c.getColumnIndex("created"));
        modified = c.getString(c.getColumnIndex("modified"));
        name = c.getString(c.getColumnIndex("name"));
        bluetoothId = c.getString(c.getColumnIndex("bluetoothId"));
        deviceType = c.getString(c.getColumnIndex("deviceType"));
        compatMode = c.getInt(c.getColumnIndex("compatMode")) != 0;
        warrantyDone = c.getInt(c.getColumnIndex("warrantyDone")) != 0;
    }

    public DistoDevice(Parcel in){
        // Reads in exactly the order writeToParcel writes: an int, five strings, two ints.
        // Changing one side alone shifts every later field.
        _id = in.readInt();
        created = in.readString();
        modified = in.readString();
        name = in.readString();
        bluetoothId = in.readString();
        deviceType = in.readString();
        compatMode = in.readInt() != 0;
        warrantyDone = in.readInt() != 0;
    }

    // we use convention, that we try to prefix DISTO name with "Leica"
    public String getUpperName(){
        return _id > 0 && name.toLowerCase().contains("disto") && deviceType != null && !deviceType.equals("OTHER") ? "Leica DISTO\u2122 " + (deviceType.equals("D810") ? deviceType + " touch" : deviceType.replace("_", " ")) :
                (deviceType == null || deviceType.equals("OTHER")) && name.toLowerCase().contains("disto ") && name.split(" ").length == 3 ? "Leica DISTO\u2122 " + name.split(" ")[1] : name;
    }
    /**
     * Uses the same two conditions as getUpperName. The first case returns the full name and the
     * second returns the third word, so "DISTO X 123" gives "123". Otherwise it returns an empty
     * string.
     */
    public String getBottomName(){
        return _id > 0 && name.toLowerCase().contains("disto") && deviceType != null && !deviceType.equals("OTHER") ? name : (deviceType == null || deviceType.equals("OTHER")) && name.toLowerCase().contains("disto ") && name.split(" ").length == 3 ? name.split(" ")[2] : "";
    }

    public static final void getCreatedScript(SQLiteDatabase db, Context context) {
        // IF NOT EXISTS lets DatabaseHelper run this from onConfigure and from the upgrades from
        // 23 and 25 without error.
        db.execSQL("CREATE TABLE IF NOT EXISTS DistoDevice(_id INTEGER PRIMARY KEY,created INTEGER,modified INTEGER, name TEXT , bluetoothId TEXT , deviceType TEXT, compatMode INTEGER, warrantyDone INTEGER );");

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Creates and returns instance of ContentValues
     * @return
     */
    public ContentValues getContentValues(){
        ContentValues values = new ContentValues();
        // A new device sends no _id, so SQLite assigns one and the provider's returned URI carries
        // it.
        if(_id > 0){
            values.put("_id", _id);
        }

        values.put("created", this.created);
        values.put("modified", this.modified);
        values.put("name", this.name);
        values.put("bluetoothId", this.bluetoothId);
        values.put("deviceType", this.deviceType);
        // The flags go in as Boolean values; the cursor constructor reads them back as integers.
        values.put("compatMode", this.compatMode);
        values.put("warrantyDone", this.warrantyDone);
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(created);
        dest.writeString(modified);
        dest.writeString(name);
        dest.writeString(bluetoothId);
        dest.writeString(deviceType);
        dest.writeInt(compatMode ? 1 : 0);
        dest.writeInt(warrantyDone ? 1 : 0);
    }

    /**
     * Android uses this to rebuild a DistoDevice from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<DistoDevice> CREATOR
            = new Parcelable.Creator<DistoDevice>() {
        public DistoDevice createFromParcel(Parcel in) {
            return new DistoDevice(in);
        }

        public DistoDevice[] newArray(int size) {
            return new DistoDevice[size];
        }
    };

    /**
     * Inserts this device into the database.
     *
     * @param context
     * @return 1 on success, 2 on error, 3 if validation failed
     */
    public int addRecord(final Context context){
        try {
            if (!this.validate(context)) {
                return 3;
            }
            String nowDate = getNowDate();

            // created and modified share one timestamp on insert.
            created = nowDate;
            modified = nowDate;
            // A failed insert throws inside the provider, lands in the catch and yields 2. On
            // success the last path segment is the new id, so .../DistoDevice/12 sets _id to 12.
            uri = context.getContentResolver().insert(DistoDevice.CONTENT_URI, this.getContentValues());
            _id = Integer.parseInt(uri.getLastPathSegment());
            return 1;

        }catch(Exception e){
            JQuery.e(e);
        }

        return 2;
    }

    public int updateRecord(final Context context){
        try {
            if (!this.validate(context)) {
                return 3;
            }

            modified = getNowDate();
            // Targets the single-row URI (code 7 in DataProvider). It returns 1 whenever the call
            // does not throw, whatever updatedRows is.
            Uri uri = Uri.withAppendedPath(DistoDevice.CONTENT_URI, String.valueOf(_id));
            int updatedRows = context.getContentResolver().update(uri, this.getContentValues(), null, null);
            JQuery.d("BLABLA: " + updatedRows);

            return 1;
        }catch(Exception e){
            JQuery.e(e);
        }

        return 2;
    }

    public int deleteRecord(final Context context){
        try {
            if (!this.validate(context)) {
                return 3;

            }

            // These timestamps change only this object; the row is deleted, not updated.
            created = modified = getNowDate();

            Uri uri = Uri.withAppendedPath(DistoDevice.CONTENT_URI, String.valueOf(_id));
            // Removes only the row whose id is _id; 1 means the call completed, not that a row was
            // removed.
            context.getContentResolver().delete(uri, null, null);
            return 1;
        }catch(Exception e){
            JQuery.e(e);
        }


        return 2;
    }

    public boolean validate(Context context){
        // The three record methods call this first and return 3 when it is false; here it is true
        // for every instance.
        return true;
    }

    public static class Columns implements BaseColumns {
        private Columns (){}
    }

    public int getDeviceTypeImg(){
        // The null check is needed because a switch on a null String throws NullPointerException;
        // null and unlisted types both end at leica_other.
        if(deviceType != null){
            switch(deviceType){
                case "D110":
                    return R.drawable.leica_d110;
                case "D510":
                    return R.drawable.leica_d510;
                case "D810":
                    return R.drawable.leica_d810;
                case "S910":
                    return R.drawable.leica_s910;
                case "D2":
                    return R.drawable.leica_d2;
                case "D1":
                    return R.drawable.leica_d1;
            }
        }

        return R.drawable.leica_other;
    }

}
