/*
 * Gives the Parcelable table models two reflective lookups and a timestamp helper. If
 * ContentProviderAuthority cannot be loaded or read, each lookup logs the error and returns its
 * built-in default string rather than failing class initialization. FOLDER is computed once, when
 * DbTable initializes; subclasses such as DistoDevice call initAuthority for their own AUTHORITY.
 */
package de.brirazo.leica.sketchlibrary.database;

import android.os.Parcelable;

import de.brirazo.leica.sketchlibrary.classes.JQuery;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Base class of the database tables; authority and folder are read from ContentProviderAuthority by reflection.
 */
public abstract class DbTable implements Parcelable{
    public static final String FOLDER = initFolder();

    static String initFolder() {
        String retStr = "com.example.app.data.qux";
        try {
            // Loads the class by name through Line's class loader and reads the static field with
            // get(null).
            retStr = Line.class.getClassLoader().loadClass("de.brirazo.leica.sketchlibrary.database.ContentProviderAuthority")
                    .getDeclaredField("FOLDER").get(null).toString();

        }catch(ClassNotFoundException e){
            JQuery.e(e);
        }catch(NoSuchFieldException e){
            JQuery.e(e);
        }catch(IllegalArgumentException e){
            JQuery.e(e);
        }catch(IllegalAccessException e){
            JQuery.e(e);
        }
        return retStr;
    }

    static String initAuthority() {
        String retStr = "com.example.app.data.qux";
        try {
            // The result becomes the authority part of DistoDevice.CONTENT_URI, which is what
            // DataProvider's matcher compares against.
            retStr = Line.class.getClassLoader().loadClass("de.brirazo.leica.sketchlibrary.database.ContentProviderAuthority")
                    .getDeclaredField("CONTENT_AUTHORITY").get(null).toString();

        }catch(ClassNotFoundException e){
            JQuery.e(e);
        }catch(NoSuchFieldException e){
            JQuery.e(e);
        }catch(IllegalArgumentException e){
            JQuery.e(e);
        }catch(IllegalAccessException e){
            JQuery.e(e);
        }
        return retStr;
    }

    /**
     * Uses the default time zone and a 24-hour clock. The fields are fixed-width with the largest
     * unit first, so sorting these strings sorts them by time.
     */
    public static String getNowDate(){
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(cal.getTime());
    }
}
