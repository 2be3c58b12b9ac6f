/*
 * Maps one row of the Sketch table to a Java object and back, through a ContentValues map, a
 * Cursor row or a Parcel, and writes it through the content resolver at CONTENT_URI. addRecord,
 * updateRecord and deleteRecord build their values with getContentValues and address a single row
 * by appending _id to that URI. On success, addRecord and deleteRecord also start a background
 * thread that removes the files and preference entries keyed by that id. Thumbnails are captured
 * from the libGDX frame buffer and written by an AsyncTask, whose completion sets a volatile flag
 * that callers poll with hasCreatedThumbnail. updateVersion converts a sketch flagged as old by
 * snapping its lines to the grid, then saves them and itself.
 */
package de.brirazo.leica.sketchlibrary.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.utils.ScreenUtils;

import de.brirazo.leica.sketchlibrary.classes.ExportManager;
import de.brirazo.leica.sketchlibrary.classes.JQuery;
import de.brirazo.leica.sketchlibrary.fragments.GridFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class Sketch extends DbTable{
    /**
     * Holds the URI returned by the last insert; addRecord reads the new row id from its last path
     * segment.
     */
    private Uri uri;
    public static final String AUTHORITY = initAuthority();
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + Columns.TABLE_NAME);

    public int _id;
    public String bmpUrl;
    public String name;
    public String created;
    public String modified;
    public int sizeWidth;
    public int sizeHeight;
    /**
     * For this field and parentMeta_id, -1 means no parent: getContentValues turns it into SQL
     * NULL, and both reading constructors turn NULL or absence back into -1.
     */
    public int parentSketch_id = -1;
    public int parentMeta_id = -1;
    public int positionX;
    public int positionY;
    /**
     * A value of 1 marks a sketch whose lines still need snapping to the grid; isOldVersion tests
     * for exactly 1 and updateVersion resets it to 0.
     */
    public int oldVersion;
    public double longitude;
    public double latitude;
    public String address;
    public double zoom;


    /**
     * Volatile because saveThumbnail clears it on the calling thread and onPostExecute sets it on
     * the main thread, while hasCreatedThumbnail may be polled from another thread.
     */
    private volatile boolean thumbnailCreated = false;

    public Sketch(){
    }
    /**
     * Required integer and double keys are unboxed directly, so a missing one throws
     * NullPointerException; only the two parent ids tolerate absence and fall back to -1.
     */
    public Sketch(ContentValues values){
        _id = values.getAsInteger(Columns._ID);
        bmpUrl = values.getAsString(Columns.BITMAP_URL);
        name = values.getAsString(Columns.NAME);
        created = values.getAsString(Columns.CREATED);
        modified = values.getAsString(Columns.MODIFIED);
        sizeWidth = values.getAsInteger(Columns.SIZE_WIDTH);
        sizeHeight = values.getAsInteger(Columns.SIZE_HEIGHT);
        parentSketch_id = values.get(Columns.PARENTSKETCH_ID) == null ? -1 : values.getAsInteger(Columns.PARENTSKETCH_ID);
        parentMeta_id = values.get(Columns.PARENTMETA_ID) == null ? -1 : values.getAsInteger(Columns.PARENTMETA_ID);
        positionX = values.getAsInteger(Columns.POSITION_X);
        positionY = values.getAsInteger(Columns.POSITION_Y);
        oldVersion = values.getAsInteger(Columns.OLDVERSION);
        longitude = values.getAsDouble(Columns.LONGITUDE);
        latitude = values.getAsDouble(Columns.LATITUDE);
        address = values.getAsString(Columns.ADDRESS);
        zoom = values.getAsDouble(Columns.ZOOM);
    }




    /**
     * Reads the cursor's current row, which must already be positioned. The four location columns
     * are optional: getColumnIndex returns -1 when the projection lacks them, and the fields then
     * keep their defaults of 0 or null. All other columns must be present.
     */
    public Sketch(Cursor c){
        this._id = c.getInt(c.getColumnIndex(Columns._ID));
        this.bmpUrl = c.getString(c.getColumnIndex(Columns.BITMAP_URL));
        this.name = c.getString(c.getColumnIndex(Columns.NAME));
        this.created = c.getString(c.getColumnIndex(Columns.CREATED));
        this.modified = c.getString(c.getColumnIndex(Columns.MODIFIED));
        this.sizeWidth = c.getInt(c.getColumnIndex(Columns.SIZE_WIDTH));
        this.sizeHeight = c.getInt(c.getColumnIndex(Columns.SIZE_HEIGHT));
        this.parentSketch_id = c.isNull(c.getColumnIndex(Columns.PARENTSKETCH_ID)) ? -1 : c.getInt(c.getColumnIndex(Columns.PARENTSKETCH_ID));
        this.parentMeta_id = c.isNull(c.getColumnIndex(Columns.PARENTMETA_ID)) ? -1 : c.getInt(c.getColumnIndex(Columns.PARENTMETA_ID));
        this.positionX = c.getInt(c.getColumnIndex(Columns.POSITION_X));
        this.positionY = c.getInt(c.getColumnIndex(Columns.POSITION_Y));
        this.oldVersion = c.getInt(c.getColumnIndex(Columns.OLDVERSION));
        if(c.getColumnIndex(Columns.LONGITUDE)!=-1){
            this.longitude = c.getDouble(c.getColumnIndex(Columns.LONGITUDE));
        }
        if(c.getColumnIndex(Columns.LATITUDE)!=-1){
            this.latitude = c.getDouble(c.getColumnIndex(Columns.LATITUDE));
        }
        if(c.getColumnIndex(Columns.ADDRESS)!=-1){
            this.address = c.getString(c.getColumnIndex(Columns.ADDRESS));
        }
        if(c.getColumnIndex(Columns.ZOOM)!=-1) {
            this.zoom = c.getDouble(c.getColumnIndex(Columns.ZOOM));
        }
    }






    /**
     * Reads fields in exactly the order writeToParcel writes them; adding or reordering a field
     * must change both methods identically, or every later value lands in the wrong field.
     */
    public Sketch(Parcel p) {
        this._id = p.readInt();
        this.bmpUrl = p.readString();
        this.name = p.readString();
        this.created = p.readString();
        this.modified = p.readString();
        this.sizeWidth = p.readInt();
        this.sizeHeight = p.readInt();
        this.parentSketch_id = p.readInt();
        this.parentMeta_id = p.readInt();
        this.positionX = p.readInt();
        this.positionY = p.readInt();
        this.oldVersion = p.readInt();
        this.longitude = p.readDouble();
        this.latitude = p.readDouble();
        this.address = p.readString();
        this.zoom = p.readDouble();
    }

    public boolean isOldVersion(){
        return oldVersion == 1;
    }

    // snaps all line endpoints onto the grid and marks the sketch as converted
    public void updateVersion(GridFragment gridFragment, ArrayList<Line> lines){
        // Only sketches without a background bitmap are converted; one with bmpUrl set keeps its
        // flag and its lines are left unchanged.
        if(bmpUrl==null) {
            for(Line line : lines){
                PointF corrected = gridFragment.getClosestPoint(line.startX,line.startY);
                line.startX = corrected.x;
                line.startY = corrected.y;
                corrected = gridFragment.getClosestPoint(line.endX,line.endY);
                line.endX = corrected.x;
                line.endY = corrected.y;
                // Each line is persisted right after both of its endpoints move, so a failure part
                // way through leaves the earlier lines snapped while the sketch is still flagged
                // old.
                line.updateRecord(gridFragment.getActivity());
            }
            JQuery.e("CONVERTED UPDATE OF " + this.name);
            // The flag is cleared only after every line has been saved; the sketch row is then
            // rewritten with the new flag and a fresh modified date.
            oldVersion = 0;
            this.updateRecord(gridFragment.getActivity());
        }

    }

    public File getExternalBackgroundFile() {
        // For _id 7 this resolves to the external storage root, then FOLDER, then
        // "7_background.jpg", the same name deleteAllTheFiles removes.
        return new File(Environment.getExternalStorageDirectory() + File.separator + FOLDER + File.separator +_id + "_background.jpg");
    }


    public static class Columns implements BaseColumns{
        private Columns(){}
        public static final String TABLE_NAME = "Sketch";
        public static final String _ID = "_id";
        public static final String BITMAP_URL = "bmpUrl";
        public static final String NAME = "name";
        public static final String CREATED = "created";
        public static final String MODIFIED = "modified";
        public static final String SIZE_WIDTH = "sizeWidth";
        public static final String SIZE_HEIGHT = "sizeHeight";
        public static final String PARENTSKETCH_ID = "parentSketch_id";
        public static final String PARENTMETA_ID = "parentMeta_id";
        public static final String POSITION_X = "positionX";
        public static final String POSITION_Y = "positionY";
        public static final String OLDVERSION = "oldVersion";
        public static final String LONGITUDE = "longitude";
        public static final String LATITUDE = "latitude";
        public static final String ADDRESS = "address";
        public static final String ZOOM = "zoom";
    }

    /**
     * Creates the table only if it is absent, so calling this again is harmless. Both parent
     * references cascade, so deleting a parent Sketch or Meta row removes its child sketches,
     * provided SQLite foreign keys are enabled on the connection.
     */
    public static final void getCreatedScript(SQLiteDatabase db, Context context){
        db.execSQL("CREATE TABLE IF NOT EXISTS "+ Columns.TABLE_NAME +"("
                + Columns._ID+" INTEGER PRIMARY KEY,"
                + Columns.BITMAP_URL+" STRING,"
                + Columns.NAME+" STRING,"
                + Columns.CREATED+" INTEGER,"
                + Columns.MODIFIED+" INTEGER, "
                + Columns.SIZE_WIDTH+" INTEGER, "
                + Columns.SIZE_HEIGHT+" INTEGER, "
                + Columns.PARENTSKETCH_ID +" INTEGER REFERENCES Sketch("+ Columns._ID +") ON DELETE CASCADE , "
                + Columns.PARENTMETA_ID +" INTEGER REFERENCES Meta(_id) ON DELETE CASCADE , "
                + Columns.POSITION_X +" INTEGER, "
                + Columns.POSITION_Y +" INTEGER, "
                + Columns.OLDVERSION +" INTEGER, "
                + Columns.LONGITUDE +" DOUBLE, "
                + Columns.LATITUDE +" DOUBLE, "
                + Columns.ADDRESS +" STRING,"
                + Columns.ZOOM +" DOUBLE );");
    }





    @Override
    public int describeContents() {
        // Returns 0 because the parcel carries no file descriptors.
        return 0;
    }

    public ContentValues getContentValues(){
        final ContentValues values = new ContentValues();

        // An id of 0 or less is left out so that an insert lets SQLite assign the primary key; a
        // positive id is written as is.
        if (_id > 0) {
            values.put(Columns._ID, _id);
        }
        values.put(Columns.BITMAP_URL, bmpUrl);
        values.put(Columns.NAME, name);
        values.put(Columns.CREATED, created);
        values.put(Columns.MODIFIED, modified);
        values.put(Columns.SIZE_WIDTH, sizeWidth);
        values.put(Columns.SIZE_HEIGHT, sizeHeight);
        // -1 becomes SQL NULL rather than the number, so the foreign key refers to no row instead
        // of a row with id -1.
        if (parentSketch_id!=-1){
            values.put(Columns.PARENTSKETCH_ID, parentSketch_id);
        } else {
            values.putNull(Columns.PARENTSKETCH_ID);
        }
        if (parentMeta_id!=-1){
            values.put(Columns.PARENTMETA_ID, parentMeta_id);
        } else {
            values.putNull(Columns.PARENTMETA_ID);
        }
        values.put(Columns.POSITION_X, positionX);
        values.put(Columns.POSITION_Y, positionY);
        values.put(Columns.OLDVERSION, oldVersion);
        values.put(Columns.LONGITUDE, longitude);
        values.put(Columns.LATITUDE, latitude);
        values.put(Columns.ADDRESS, address);
        values.put(Columns.ZOOM, zoom);

        return values;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(bmpUrl);
        dest.writeString(name);
        dest.writeString(created);
        dest.writeString(modified);
        dest.writeInt(sizeWidth);
        dest.writeInt(sizeHeight);
        dest.writeInt(parentSketch_id);
        dest.writeInt(parentMeta_id);
        dest.writeInt(positionX);
        dest.writeInt(positionY);
        dest.writeInt(oldVersion);
        dest.writeDouble(longitude);
        dest.writeDouble(latitude);
        dest.writeString(address);
        dest.writeDouble(zoom);
    }

    /**
     * Lets Android rebuild a Sketch from a Parcel, for example one passed in an Intent or Bundle,
     * by delegating to the Parcel constructor.
     */
    public static final Parcelable.Creator<Sketch> CREATOR = new Parcelable.Creator<Sketch>() {
        @Override
        public Sketch createFromParcel(Parcel p) {
            return new Sketch(p);
        }

        @Override
        public Sketch[] newArray(int size) {
            return new Sketch[size];
        }
    };

    public int addRecord(Context context){
        // Returns 1 on success, 3 when validate fails and 2 when anything throws, after logging it
        // as update and delete do.
        int didItWork = 2;
        try{
            if(validate(context)){
                String now = getNowDate();
                // created is stamped here and modified is reset to null, so any values the caller
                // set on those fields are overwritten.
                created = now;
                modified = null;
                uri = context.getContentResolver().insert(CONTENT_URI,
                        getContentValues());
                // The provider's returned URI ends in the new row id, so ".../Sketch/42" gives _id
                // 42; a null uri throws here and the method returns 2.
                _id = Integer.parseInt(uri.getLastPathSegment());
                // Runs after _id is known, so it removes any files and preferences already keyed
                // by the new id before the sketch is used.
                deleteAllTheFiles(context);
                didItWork = 1;
            }else{
                didItWork = 3;
            }
        } catch (Exception e){
            JQuery.e(e);
        }
        return didItWork;

    }

    public int updateRecord(Context context) {
        int didItWork = 0;
        try{
            // Without a context there is no resolver, so 3 is returned before validate is reached.
            if(context == null){
                didItWork = 3;
            } else if(validate(context)){
                String now = getNowDate();
                modified = now;
                // Targets only the row with this _id; the where clause and its arguments are null
                // because the id is carried in the URI.
                Uri uri = Uri.withAppendedPath(Sketch.CONTENT_URI, String.valueOf(_id));

                context.getContentResolver().update(uri,
                        getContentValues(), null,
                        null);
                didItWork = 1;
            }else{
                didItWork = 3;
            }
        } catch (Exception e){
            JQuery.e(e);
            didItWork = 2;
        }
        return didItWork;

    }

    public int deleteRecord(Context context){
        int didItWork = 0;
        try{
            if(validate(context)){
                // These timestamps are set only on the object; the row is deleted rather than
                // updated, so they are never written.
                String now = getNowDate();
                created = now;
                modified = now;
                // The file cleanup starts on its own thread before the row is deleted, so the
                // delete does not wait for it.
                deleteAllTheFiles(context);
                int deleted = context.getContentResolver().delete(Uri.withAppendedPath(
                        Sketch.CONTENT_URI, String.valueOf(_id)), null,
                        null);
                // Logs how many rows the provider reports as deleted; 1 is still returned when
                // that count is 0.
                JQuery.e("delete Sketch: " + deleted);
                didItWork = 1;
            }else{
                didItWork = 3;
            }
        } catch (Exception e){
            JQuery.e(e);
            didItWork = 2;
        }
        return didItWork;
    }

    private void deleteAllTheFiles(final Context context) {
        // Files are removed off the calling thread; run reads _id when it executes, so the id must
        // not change before then.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String path = Environment.getExternalStorageDirectory() + File.separator + FOLDER + File.separator;
                JQuery.d("deleting background: " + _id + " -- " + new File(path + _id + "_background.jpg").delete());
                JQuery.d("deleting pdf: " + _id + " -- " + new File(path +_id+ "_pdf.jpg").delete());
                JQuery.d("deleting csv: " + _id + " -- " + new File(path + _id+ "_background.csv").delete());
                JQuery.d("deleting thumbnail: " + _id + " -- " + new File(path + _id + "_thumbnail.jpg").delete());
                new File(path + _id + "_thumbnail_temp.jpg").delete();

                SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
                edit.remove(_id + "_minScale");
                edit.remove(_id + "_positionX");
                edit.remove(_id + "_positionY");
                // apply writes the preference changes asynchronously instead of blocking this
                // thread.
                edit.apply();
            }
        });
        thread.start();
    }


    public boolean validate(Context context){
        // Accepts every sketch, so with this body the result 3 from add, update and delete arises
        // only from updateRecord's null-context check.
        return true;
    }



    public File getThumbnailFile(){
        String path = Environment.getExternalStorageDirectory() + File.separator + FOLDER + File.separator;
        File thumbFile = new File(path, _id + "_thumbnail.jpg");
        // Creates the folder on demand, so callers can open the returned file for writing
        // directly.
        if (!thumbFile.getParentFile().exists()) {
            thumbFile.getParentFile().mkdirs();
        }
        return thumbFile;
    }

    public boolean hasCreatedThumbnail() {
        return thumbnailCreated;
    }

    public void saveThumbnail(int w, int h) {
        // Cleared first so that hasCreatedThumbnail reports false until the save started here has
        // finished.
        thumbnailCreated = false;
        int x = 0;
        // glReadPixels counts rows from the bottom, so y = screen height - h selects the top h
        // rows; on a 1920-pixel-high screen with h = 400, rows 1520 to 1919 are read, starting at
        // the left edge.
        int y = Gdx.graphics.getHeight()-h;
        // Must run on the libGDX rendering thread, where the GL context is current; only the
        // compression and the file write move to the background.
        Pixmap pixmap = ScreenUtils.getFrameBufferPixmap(x, y, w, h);
        JQuery.e("SHOULD SAVE THUMB!?");
        // THREAD_POOL_EXECUTOR lets several thumbnail saves run in parallel instead of queuing on
        // the serial default executor.
        new ThumbSaver().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pixmap);
    }

    class ThumbSaver extends AsyncTask<Pixmap,Void,Void>{

        @Override
        protected Void doInBackground(Pixmap... params) {
            Pixmap p = params[0];
            try{
                if (!getThumbnailFile().getParentFile().exists()) {
                    getThumbnailFile().getParentFile().mkdir();
                }
                getThumbnailFile().createNewFile();
                Bitmap b = ExportManager.createBitmapFromPixmap(p);
                JQuery.e("THUMBNAIL SAvING: " + b.getByteCount());
                FileOutputStream fileOutputStream = new FileOutputStream(getThumbnailFile());
                // Sketches with a background bitmap are saved as JPEG at quality 80; all others
                // are saved as PNG, for which Android ignores the quality value.
                if (bmpUrl != null){
                    b.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                }else{
                    b.compress(Bitmap.CompressFormat.PNG, 80, fileOutputStream);
                }
                fileOutputStream.close();
                b.recycle();
            } catch (IOException e) {
                JQuery.e(e);
            }
            // The pixmap holds native memory, so it is disposed after the write whether or not an
            // IOException was caught.
            params[0].dispose();
            JQuery.e("THUMBNAIL SAVED! " + thumbnailCreated);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground returns, including after a caught
            // IOException, so the flag means the save finished, not that it succeeded.
            thumbnailCreated = true;
        }
    }
}
