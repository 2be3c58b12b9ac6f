/*
 * Collects rendered sketch tiles as Part objects and stitches up to four of them into one ARGB
 * bitmap laid out two by two. Callers add parts, may step through them with getPart, then call
 * getBitmap. getBitmap converts each libGDX Pixmap to an Android Bitmap, draws it in its quadrant
 * and finally calls reset, so after every export the pixmaps are disposed and the list is empty.
 */
package de.brirazo.leica.sketchlibrary.classes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;

import com.badlogic.gdx.graphics.Pixmap;

import java.util.ArrayList;

public class ExportManager {

    private ArrayList<Part> parts;
    /**
     * Cursor for getPart. It starts at -1 so the first call returns element 0, and reset puts it
     * back there.
     */
    private int index = -1;

    public ExportManager() {
        parts = new ArrayList<>();
    }

    public void addPart(Part part) {
        parts.add(part);
    }

    public Part getPart() {
        // The cursor advances before the read, so each call yields the next part, and every call
        // past the end returns null.
        index++;
        return index >= 0 && index <= parts.size() - 1 ? parts.get(index) : null;
    }

    public void reset() {
        for (Part part : parts) {
            // Parts whose pixmap was never set are skipped. The rest are disposed here, so no
            // Part's pixmap may be used after reset.
            if (part.pixmap != null) {
                part.pixmap.dispose();
            }
        }

        index = -1;
        parts.clear();
    }

    public Bitmap getBitmap(int width, int height) {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); //create a bitmap that can hold all four parts
        Canvas canvas = new Canvas(bmp); //add the bitmap to a canvas

        int renderPartIndex = 0;
        for (ExportManager.Part p : parts) {
            JQuery.i("CREATING BMP From PArt: " + renderPartIndex);
            // Null-pixmap parts do not advance renderPartIndex, so the next filled part takes
            // their quadrant. A fifth filled part matches no case and is recycled without being
            // drawn.
            if (p.pixmap != null) {

                Bitmap b = createBitmapFromPixmap(p.pixmap);

                // Offsets come from each tile's own size. With 512x512 tiles, tile 1 lands at
                // (0,512), tile 2 at (512,512) and tile 3 at (512,0).
                switch (renderPartIndex) {
                    case 0: //top left
                        canvas.drawBitmap(b, 0, 0, null);
                        break;
                    case 1: //bottom left
                        canvas.drawBitmap(b, 0, b.getHeight(), null);
                        break;
                    case 2: //bottom right
                        canvas.drawBitmap(b, b.getWidth(), b.getHeight(), null);
                        break;
                    case 3: //top right
                        canvas.drawBitmap(b, b.getWidth(), 0, null);
                        break;
                }

                b.recycle();
                renderPartIndex++;
            }
        }

        reset();

        return bmp;
    }

    public static class Part {
        public PointF position;
        public Pixmap pixmap;

        public Part(PointF position) {
            this.position = position;
        }
    }


    public static Bitmap createBitmapFromPixmap(Pixmap pixmap) {
        int width = pixmap.getWidth();
        int height = pixmap.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int value = pixmap.getPixel(x, y);

                // Example: 0x11223344 splits into R=0x11, G=0x22, B=0x33 and A=0x44, and is
                // repacked as 0x44112233 for ARGB_8888.
                int R = (value & 0xff000000) >>> 24;
                int G = (value & 0x00ff0000) >>> 16;
                int B = (value & 0x0000ff00) >>> 8;
                int A = (value & 0x000000ff);

                int pixelIndex = x + y * width;

                pixels[pixelIndex] = A << 24 | R << 16 | G << 8 | B;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        // A 180-degree rotation followed by an x mirror is a pure vertical flip: (x,y) goes to
        // (-x,-y) and then to (x,-y).
        matrix.postRotate(180);
        matrix.postScale(-1, 1);
        Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        bitmap.recycle();

        return bmp;
    }
}
