/*
 * Static helpers for logging and for loading image files at bounded sizes. Every log method writes
 * under TAG. Most are gated by debug, and e(Exception) also reports to FirebaseCrash. Bitmap
 * loading runs in two passes: decodeSampledBitmapFromFile reads only the bounds, lets
 * calculateInSampleSize pick a subsample factor, then decodes. decodeResizedBitmapFromFile then
 * fits that result to the view, rotating first for sketches flagged as old. textureFromBitmap
 * uploads a bitmap into a libGDX texture through GLES20, so it needs a current GL context on the
 * calling thread, and it recycles the bitmap it is given.
 */
package de.brirazo.leica.sketchlibrary.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.google.firebase.crash.FirebaseCrash;

import de.brirazo.leica.sketchlibrary.database.Sketch;

import java.io.File;
import java.net.URI;

public class JQuery {

    /**
     * Gates i, e and d; w and v log whatever this holds.
     */
    public static boolean debug = true;
    /**
     * Every overload logs under this tag, whatever tag argument it receives.
     */
    public static String TAG = Sketch.FOLDER;

    public static void i(String msg) {
        if(JQuery.debug) Log.i(TAG, msg);
    }
    public static void i(String tag, String msg) {
        if(JQuery.debug) Log.i(TAG, msg);
    }
    public static void e(String tag, String msg) {
        if(JQuery.debug) Log.e(TAG, msg);
    }
    public static void e(String tag, String msg, Exception e) {
        if(JQuery.debug) Log.e(TAG, msg, e);
    }
    /**
     * The crash report is sent even when debug is false; only the local log line depends on debug.
     */
    public static void e(Exception e) {
        FirebaseCrash.report(e);
        e("LEICA", "LEICA", e);
    }
    public static void e(String e) {
        e("LEICA", e);
    }

    public static void d(String tag, String msg) {
        if(JQuery.debug) Log.d(TAG, msg);
    }
    public static void d(String string) {
        d("", string);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void v(String s) {
        Log.v(TAG, s);
    }

    /**
     * Converts density-independent pixels to pixels with the display density and truncates, e.g.
     * 10 dip at density 2.0 gives 20.
     */
    public static int dip2pixel(Context c, float dip) {
        DisplayMetrics dm = c.getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, dm);
    }

    /**
     * Asks the sampler for 200 px more than the view in each dimension. Old-version sketches are
     * rotated and stretched to exactly the view size. Other sketches are scaled to exactly
     * viewWidth x viewHeight only when they are wider or taller than the view; otherwise they are
     * returned as decoded. Returns null when decoding fails.
     */
    public static Bitmap decodeResizedBitmapFromFile(Sketch sketch, String path, int viewWidth, int viewHeight) {
        Bitmap b, bmp = decodeSampledBitmapFromFile(path, viewWidth+200, viewHeight+200);
        if(bmp == null) {
            b = null;
        } else {
            d("vW: "+viewWidth+" vH: "+viewHeight+" bmpW: "+bmp.getWidth()+" bmpH: "+bmp.getHeight());
            if(sketch.isOldVersion()) {
                b = JQuery.decodeBitmapForOldVersion(viewWidth, viewHeight, bmp);
            } else {
                float heightfactor = viewHeight / (float) bmp.getWidth();
                float widthfactor = viewWidth / (float) bmp.getWidth();
                float useThisFactor = Math.max(1, Math.max(heightfactor, widthfactor));
                JQuery.e("dimensions before decoding: " + useThisFactor);
                // createScaledBitmap sets both sides independently, so the aspect ratio is not
                // kept: 1200x900 into an 800x800 view becomes 800x800.
                if(bmp.getWidth() > viewWidth || bmp.getHeight() > viewHeight)
                    bmp = Bitmap.createScaledBitmap(bmp, viewWidth, viewHeight, false);
                b = bmp;
            }
        }
        return b;
    }

    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The same options object is reused for the full decode, so this config applies to the
        // returned bitmap.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = JQuery.calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Accepts file: URIs as well as plain paths and reads only the bounds. Returns the image size
     * fitted inside reqWidth x reqHeight, keeping the aspect ratio and never enlarging. Example:
     * 4000x3000 into 1000x1000 gives factors 0.25 and 0.333; the smaller, 0.25, yields 1000x750.
     */
    public static Rect getFileDimensions(String path, int reqWidth, int reqHeight) {
        if(path.startsWith("file:/")) path = new File(URI.create(path)).getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        float widthFactor = reqWidth / (float) options.outWidth;
        float heightFactor = reqHeight / (float) options.outHeight;
        // The smaller factor makes both sides fit; the cap at 1 keeps small images at their own
        // size.
        float useThisFactor = Math.min(1, widthFactor > heightFactor? heightFactor : widthFactor);
        d("dimensions factor: "+useThisFactor);
        return new Rect(0, 0, (int) (options.outWidth*useThisFactor), (int) (options.outHeight*useThisFactor));
    }

    /**
     * Returns 1 when the image fits. Otherwise it returns the smaller image side divided by its
     * matching requested side, rounded. Example: 4000x3000 against 1000x1000 is wider than tall,
     * so 3000/1000 gives 3.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            if(width> height)
                inSampleSize = Math.round((float)height / (float)reqHeight);
            else
                inSampleSize = Math.round((float)width / (float)reqWidth);
        }
        return inSampleSize;
    }

    /**
     * Creates an empty RGBA8888 texture of the bitmap's size and replaces level 0 with the
     * bitmap's pixels. It then unbinds, so later GL calls do not touch this texture.
     */
    public static Texture textureFromBitmap(Bitmap bitmap) {
        Texture T = new Texture(bitmap.getWidth(), bitmap.getHeight(), Pixmap.Format.RGBA8888);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, T.getTextureObjectHandle());
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // The caller's bitmap cannot be drawn or read after this returns.
        bitmap.recycle();
        return T;
    }

    /**
     * A bitmap wider than tall is rotated 90 degrees before being stretched to exactly width x
     * height. Example: 1600x1200 becomes 1200x1600, then it is scaled to the view. Null input
     * comes back as null.
     */
    public static Bitmap decodeBitmapForOldVersion(float width, float height, Bitmap bmp) {
        Bitmap b;
        if(bmp != null) {
            Bitmap bRot = null;
            if(bmp.getWidth() > bmp.getHeight()) {
                Matrix matrix = new Matrix();
                matrix.setRotate(90);
                bRot = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            }
            if(bRot == null) bRot = bmp;
            b = Bitmap.createScaledBitmap(bRot, (int) width, (int) height, false);
            JQuery.e("bitmap result: "+b.getWidth()+":"+b.getHeight()+" should be: "+width+":"+height);
        } else
            b = bmp;
        return b;
    }

    public static class PNG {
    }
}
