package de.brirazo.leica.sketchlibrary.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import de.brirazo.leica.sketchlibrary.database.Sketch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Picture handling for new sketches: a picture becomes the sketch's background file, which the
 * drawing screen decodes at sizeWidth x sizeHeight.
 */
public class SketchFunctions {

    /**
     * Longest side a background keeps, the texture size that GL ES devices are sure to support.
     */
    public static final int MAX_SIZE = 2048;

    /**
     * Rewrites the picture in place as a JPEG that fits into MAX_SIZE x MAX_SIZE, keeping its
     * aspect ratio. Smaller pictures and files that do not decode are left as they are.
     */
    public static void compressPicture(File file) {
        String path = file.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= MAX_SIZE && options.outHeight <= MAX_SIZE) {
            return;
        }

        Rect size = JQuery.getFileDimensions(path, MAX_SIZE, MAX_SIZE);
        Bitmap bmp = JQuery.decodeSampledBitmapFromFile(path, size.width(), size.height());
        if (bmp == null) {
            return;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, size.width(), size.height(), true);
        try {
            FileOutputStream out = new FileOutputStream(file);
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            JQuery.d("compressed picture to " + size.width() + "x" + size.height());
        } catch (IOException e) {
            JQuery.e(e);
        }
        scaled.recycle();
        bmp.recycle();
    }

    /**
     * Makes the picture the sketch's background and stores it on the record. A uri names a file
     * that already holds the picture (the camera wrote the background file); otherwise the stream
     * is copied into the background file and shrunk like a camera picture.
     */
    public static void insertPicture(Context context, Sketch sketch, Uri uri, InputStream stream) {
        if (uri == null) {
            File f = sketch.getExternalBackgroundFile();
            try {
                f.getParentFile().mkdirs();
                FileOutputStream out = new FileOutputStream(f);
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.close();
                stream.close();
            } catch (IOException e) {
                JQuery.e(e);
                return;
            }
            compressPicture(f);
            uri = Uri.fromFile(f);
        }

        // GridFragment.insertPicture reads a file:// url and decodes it at these dimensions.
        sketch.bmpUrl = uri.toString();
        Rect size = JQuery.getFileDimensions(sketch.bmpUrl, MAX_SIZE, MAX_SIZE);
        sketch.sizeWidth = size.width();
        sketch.sizeHeight = size.height();
        sketch.updateRecord(context);
    }
}
