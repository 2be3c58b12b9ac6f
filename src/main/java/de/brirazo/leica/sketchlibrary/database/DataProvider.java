/*
 * Exposes four SQLite tables (Sketch, Line, Meta, DistoDevice) through Android's content-provider
 * interface. Each URI goes through one static UriMatcher, which turns it into a table name and,
 * for item URIs, a row id. onCreate builds the nested DatabaseHelper, and every query, insert,
 * delete and update opens its connection on demand through it. The helper creates the tables,
 * migrates older schema versions in onUpgrade and turns on foreign keys for writable connections.
 * Inserts, updates and non-empty deletes call notifyChange on the request URI, and query registers
 * that URI on its cursor, so loaders watching it reload.
 */
package de.brirazo.leica.sketchlibrary.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import de.brirazo.leica.sketchlibrary.classes.JQuery;

/**
 * ContentProvider for the Sketch, Line, Meta and DistoDevice tables.
 * Every change notifies the content resolver so that loaders reload their data.
 */
public class DataProvider extends ContentProvider {

    // the max number of records returned by a query
    public static int LIMIT = 400;

    private static final UriMatcher sUriMatcher;
    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(Sketch.AUTHORITY, "Sketch", 0);
        sUriMatcher.addURI(Sketch.AUTHORITY, "Sketch/#", 1);
        sUriMatcher.addURI(Line.AUTHORITY, "Line", 2);
        sUriMatcher.addURI(Line.AUTHORITY, "Line/#", 3);
        sUriMatcher.addURI(Meta.AUTHORITY, "Meta", 4);
        sUriMatcher.addURI(Meta.AUTHORITY, "Meta/#", 5);
        sUriMatcher.addURI(DistoDevice.AUTHORITY, "DistoDevice", 6);
        sUriMatcher.addURI(DistoDevice.AUTHORITY, "DistoDevice/#", 7);
    }

    /**
     * Set once in onCreate and shared by all calls; SQLiteOpenHelper opens the database file
     * lazily on the first getReadableDatabase or getWritableDatabase.
     */
    private SQLiteOpenHelper mOpenHelper;

    public DataProvider() {
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();

        // Table URIs pass the caller's selection through unchanged; row URIs add an _id condition
        // that SQLiteQueryBuilder ANDs with any selection given.
        switch(sUriMatcher.match(uri)){
            case 0:
                qb.setTables("Sketch");
                break;
            case 1:
                qb.setTables("Sketch");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case 2:
                qb.setTables("Line");
                break;
            case 3:
                qb.setTables("Line");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case 4:
                qb.setTables("Meta");
                break;
            case 5:
                qb.setTables("Meta");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case 6:
                qb.setTables("DistoDevice");
                break;
            case 7:
                qb.setTables("DistoDevice");
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
        }

        // The limit is passed as the SQL LIMIT, so 500 matching rows come back as the first 400 in
        // sortOrder. LIMIT is public and mutable, so a change anywhere affects every later query.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder, String.valueOf(LIMIT));

        if (c != null) {
            // Make sure that potential listeners are getting notified
            c.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return c;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String id;
        int count;
        // Table URIs delete whatever where and whereArgs select, and a null where deletes every
        // row. Row URIs ignore the caller's where and bind the path id as the only argument.
        switch (sUriMatcher.match(uri)) {
            case 0:
                count = db.delete("Sketch", where, whereArgs);
                break;
            case 1:
                id = uri.getPathSegments().get(1);
                count = db.delete("Sketch", "_id=?", new String[]{id});
                break;
            case 2:
                count = db.delete("Line", where, whereArgs);
                break;
            case 3:
                id = uri.getPathSegments().get(1);
                count = db.delete("Line", "_id=?", new String[]{id});
                break;
            case 4:
                count = db.delete("Meta", where, whereArgs);
                break;
            case 5:
                id = uri.getPathSegments().get(1);
                count = db.delete("Meta", "_id=?", new String[]{id});
                break;
            case 6:
                count = db.delete("DistoDevice", where, whereArgs);
                break;
            case 7:
                id = uri.getPathSegments().get(1);
                count = db.delete("DistoDevice", "_id=?", new String[]{id});
                break;
            default:
                throw new IllegalArgumentException("Unknown URI - delete" + uri);
        }

        // Listeners are told only when at least one row went away, so deleting an absent id
        // triggers no reload.
        if(count > 0){
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri returnUri;
        long recId;
        // Only table URIs are accepted: item URIs (odd codes) fall to the default and throw, since
        // the new row's id comes from SQLite.
        int match = sUriMatcher.match(uri);

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        switch (match) {
            case 0:
                recId = db.insert("Sketch", null, values);
                // SQLiteDatabase.insert returns -1 on failure; any id not above zero is raised as
                // SQLException, so no URI is returned for an unwritten row. A new id of 12 yields
                // CONTENT_URI followed by /12.
                if (recId > 0) {
                    returnUri = ContentUris.withAppendedId(Sketch.CONTENT_URI, recId);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case 2:
                recId = db.insert("Line", null, values);
                if (recId > 0) {
                    returnUri = ContentUris.withAppendedId(Line.CONTENT_URI, recId);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case 4:
                recId = db.insert("Meta", null, values);
                if (recId > 0) {
                    returnUri = ContentUris.withAppendedId(Meta.CONTENT_URI, recId);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            case 6:
                recId = db.insert("DistoDevice", null, values);
                if (recId > 0) {
                    returnUri = ContentUris.withAppendedId(DistoDevice.CONTENT_URI, recId);
                } else {
                    throw new SQLException("Failed to insert row into " + uri);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI  - insert " + uri);
        }
        // Reached only after a successful insert; observers of the table URI are notified.
        getContext().getContentResolver().notifyChange(uri, null);

        return returnUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        int result;
        String recordId;
        // Only single-row URIs are handled and table URIs throw. selection and selectionArgs are
        // ignored, because the row is picked solely by the path id.
        switch (sUriMatcher.match(uri)) {
            case 1:
                recordId = uri.getPathSegments().get(1);
                result = db.update("Sketch", values, "_id=" + recordId, null);
                // Unlike delete, the change is announced even when no row matched.
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case 3:
                recordId = uri.getPathSegments().get(1);
                result = db.update("Line", values, "_id=" + recordId, null);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case 5:
                recordId = uri.getPathSegments().get(1);
                result = db.update("Meta", values, "_id=" + recordId, null);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            case 7:
                recordId = uri.getPathSegments().get(1);
                result = db.update("DistoDevice", values, "_id=" + recordId, null);
                getContext().getContentResolver().notifyChange(uri, null);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI  - update " + uri);
        }

        return result;
    }

    @Override
    public String getType(Uri uri) {
        // Returns cursor.dir types for whole-table codes and cursor.item types for single-row
        // codes, with the table name ending the subtype.
        final int match = sUriMatcher.match(uri);

        switch (match) {
            case 0:
                return "vnd.android.cursor.dir/vnd.de.ffuf.leica.sketch.Sketch";
            case 1:
                return "vnd.android.cursor.item/vnd.de.ffuf.leica.sketch.Sketch";
            case 2:
                return "vnd.android.cursor.dir/vnd.de.ffuf.leica.sketch.Line";
            case 3:
                return "vnd.android.cursor.item/vnd.de.ffuf.leica.sketch.Line";
            case 4:
                return "vnd.android.cursor.dir/vnd.de.ffuf.leica.sketch.Meta";
            case 5:
                return "vnd.android.cursor.item/vnd.de.ffuf.leica.sketch.Meta";
            case 6:
                return "vnd.android.cursor.dir/vnd.de.ffuf.leica.sketch.DistoDevice";
            case 7:
                return "vnd.android.cursor.item/vnd.de.ffuf.leica.sketch.DistoDevice";
            default:
                throw new IllegalArgumentException("Unknown URI - getType" + uri);
        }

    }

    /**
     * Opens the database with foreign keys enabled.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {
        private Context mContext;

        public DatabaseHelper(Context context) {
            // Android compares version 26 with the version stored in sketches.db to decide between
            // onCreate and onUpgrade.
            super(context, "sketches.db", null, 26);
            mContext = context;
        }

        @Override
        public void onOpen(SQLiteDatabase db){
            // SQLite leaves foreign-key enforcement off by default, and the setting lasts only for
            // one connection, so it is switched on at each open. Read-only connections are left as
            // they are.
            super.onOpen(db);
            if(!db.isReadOnly()){
                db.execSQL("PRAGMA foreign_keys=ON;");
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs when the file is first created and again from the destructive branch of
            // onUpgrade; the scripts run in the order Sketch, Line, Meta, DistoDevice.
            Sketch.getCreatedScript(db, mContext);
            Line.getCreatedScript(db, mContext);
            Meta.getCreatedScript(db, mContext);
            DistoDevice.getCreatedScript(db, mContext);
        }

        @Override
        public void onConfigure(SQLiteDatabase db){
            // Android calls onConfigure for every connection before onCreate, onUpgrade or onOpen,
            // so these four scripts run on each open and may run twice in one open. The
            // DistoDevice script uses IF NOT EXISTS, so repeating it does not fail.
            Sketch.getCreatedScript(db, mContext);
            Line.getCreatedScript(db, mContext);
            Meta.getCreatedScript(db, mContext);
            DistoDevice.getCreatedScript(db, mContext);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each branch handles one stored version and may call onUpgrade again with a later
            // version; newVersion is only passed along. From 17 the chain runs 17, then 22, then
            // 23. From 21 it runs 21, then 23, and from 22 it runs 22, then 23. The branches for
            // 23, 24 and 25 end where they are.
            if(oldVersion == 17){
                db.execSQL("ALTER TABLE Meta ADD color INTEGER");
                db.execSQL("ALTER TABLE Meta ADD style INTEGER");
                db.execSQL("ALTER TABLE Meta ADD distance FLOAT");
                db.execSQL("ALTER TABLE Meta ADD mysketch_id INTEGER");
                db.execSQL("ALTER TABLE Sketch ADD sizeWidth INTEGER");
                db.execSQL("ALTER TABLE Sketch ADD sizeHeight INTEGER");
                db.execSQL("ALTER TABLE Sketch ADD parentSketch_id INTEGER");
                db.execSQL("ALTER TABLE Sketch ADD parentMeta_id INTEGER");
                db.execSQL("ALTER TABLE Sketch ADD positionX INTEGER");
                db.execSQL("ALTER TABLE Sketch ADD positionY INTEGER");
                db.execSQL("ALTER TABLE Sketch ADD oldVersion INTEGER");
                // now add default value to oldVersion for the existing sketches
                db.execSQL("UPDATE Sketch SET oldVersion = 1");

                db.execSQL("ALTER TABLE Meta ADD width INTEGER");
                // The schema is now that of 22, whose steps follow.
                onUpgrade(db, 22, newVersion);
            }else if(oldVersion == 21){
                db.execSQL("ALTER TABLE Meta ADD width INTEGER");
                db.execSQL("UPDATE Meta SET width = -1");
                // The schema is now that of 23, whose steps follow.
                onUpgrade(db, 23, newVersion);
            }else if(oldVersion == 23){
                // These columns and the DistoDevice table are the last steps that every chained
                // path reaches.
                db.execSQL("ALTER TABLE Sketch ADD longitude DOUBLE");
                db.execSQL("ALTER TABLE Sketch ADD latitude DOUBLE");
                db.execSQL("ALTER TABLE Sketch ADD address STRING");
                db.execSQL("ALTER TABLE Sketch ADD zoom DOUBLE");
                db.execSQL("ALTER TABLE Line ADD ignoreOnPolygon INTEGER");

                // added device table
                DistoDevice.getCreatedScript(db, mContext);

            }else if(oldVersion == 24){
                // From 24 only the address column is added.
                db.execSQL("ALTER TABLE Sketch ADD address STRING");
            }else if(oldVersion == 22){
                // Version 22 already has the width column, so only its default is filled in before
                // continuing at 23.
                db.execSQL("UPDATE Meta SET width = -1");
                onUpgrade(db, 23, newVersion);
            } else if(oldVersion == 25) {
                // Each step sits in its own try. A column or table that already exists makes only
                // that statement fail and be logged, and the remaining steps still run.
                try {
                    db.execSQL("ALTER TABLE Sketch ADD longitude DOUBLE");
                }catch(Exception e){
                    JQuery.e(e);
                }
                try {
                    db.execSQL("ALTER TABLE Sketch ADD latitude DOUBLE");
                }catch(Exception e){
                    JQuery.e(e);
                }
                try {
                    db.execSQL("ALTER TABLE Sketch ADD address STRING");
                }catch(Exception e){
                    JQuery.e(e);
                }
                try {
                    db.execSQL("ALTER TABLE Sketch ADD zoom DOUBLE");
                }catch(Exception e){
                    JQuery.e(e);
                }
                try {
                    db.execSQL("ALTER TABLE Line ADD ignoreOnPolygon INTEGER");
                }catch(Exception e){
                    JQuery.e(e);
                }

                // added device table
                try {
                    DistoDevice.getCreatedScript(db, mContext);
                }catch(Exception e){
                    JQuery.e(e);
                }
            } else {
                // Any other stored version is not migrated: Sketch, Line and Meta are dropped with
                // their data and rebuilt by onCreate. DistoDevice is not dropped, and its IF NOT
                // EXISTS script keeps its rows.
                JQuery.d("Upgrading database from version " + oldVersion + " to "
                        + newVersion + ", which will destroy all old data");
                db.execSQL("DROP TABLE IF EXISTS Sketch");
                db.execSQL("DROP TABLE IF EXISTS Line");
                db.execSQL("DROP TABLE IF EXISTS Meta");
                onCreate(db);
            }
        }
    }

}
