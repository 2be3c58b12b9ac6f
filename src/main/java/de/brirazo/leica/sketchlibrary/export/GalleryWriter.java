package de.brirazo.leica.sketchlibrary.export;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.provider.MediaStore;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.database.Sketch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Exports a sketch and its measurement table as images to the gallery
 */
public class GalleryWriter {

    private Context context;
    private ArrayList<Line> lines;
    private ArrayList<Meta> metas;
    private Sketch sketch;
    private Bitmap bmp;

    public GalleryWriter(Context context, Sketch sketch, ArrayList<Line> lines, ArrayList<Meta> metas, Bitmap bmp) {
        this.context = context;
        this.lines = lines;
        this.metas = metas;
        this.sketch = sketch;
        this.bmp = bmp;

        // sort lines by meta name
        Collections.sort(lines, new Comparator<Line>() {
            @Override
            public int compare(Line line1, Line line2) {
                Meta m1 = line1.getMeta(metas);
                Meta m2 = line2.getMeta(metas);
                // Orders rows by the meta name's case-sensitive String.compareTo, so uppercase
                // names sort before lowercase ones. The caller's list is sorted in place, because
                // this.lines is the same list.
                return m1.name.compareTo(m2.name);
            }
        });

        // Building a GalleryWriter writes every page straight to the gallery. There is no separate
        // export call.
        generateBitmaps();
    }

    /**
     * Generate the sketch and table and save them to the gallery
     */
    private void generateBitmaps() {
        // sketch
        Bitmap sketchPage = drawSketch();
        saveToGallery(sketchPage);

        // measurements table
        drawMeasurements();
    }

    /**
     * Inserts a page into the device's image gallery
     *
     * @param sketchPage - Page to insert
     */
    private void saveToGallery(Bitmap sketchPage) {
        // The sketch name becomes the gallery title, and the bitmap's toString() becomes the
        // description.
        MediaStore.Images.Media.insertImage(context.getContentResolver(), sketchPage, sketch.name, sketchPage.toString());
    }

    /**
     * Creates a picture with a3 format
     * Width = 2380, Height = 3368
     */
    private Bitmap drawSketch() {
        final int width = 2380;
        final int height = 3368;
        // setup
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // This must run before the sketch is drawn, because scaleBitmap replaces bmp with its
        // scaled copy and returns that copy's width for centring.
        final float scBmpWidth = scaleBitmap();

        // template
        drawTemplate(canvas, 1);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(100);

        // title
        float yPos = 280;
        // Falls back to the default sketch name when the name is null or empty.
        String displayName = sketch.name != null && sketch.name.length() > 0 ? sketch.name : context.getString(R.string.main_sketch);
        canvas.drawText(displayName, 200, yPos, paint);

        // address
        yPos += 120;
        paint.setTextSize(60);
        if (sketch.address != null) {
            canvas.drawText(sketch.address, 200, yPos, paint);
            // The y position only advances for fields that are present, so the fields below move
            // up when one is missing.
            yPos += 72;
        }

        // date
        if (sketch.created != null) {
            canvas.drawText(sketch.created, 200, yPos, paint);
            yPos += 80;
        }

        // Sketch
        canvas.drawBitmap(bmp, (width - scBmpWidth) / 2, yPos, null);

        return bitmap;
    }

    /**
     * Draw table with measurement data
     */
    private void drawMeasurements() {
        // setup
        final int width = 1190;
        final int height = 1684;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // template
        drawTemplate(canvas, 2);

        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(50f);
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        canvas.drawText(sketch.name != null ? sketch.name : context.getString(R.string.main_sketch), 100, 140, paint);

        // headings
        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        paint.setTextSize(25f);
        paint.setStrokeWidth(3);
        float textYPos =  250f;
        float verticalPadding = 6f;
        float verticalPaddingText = 10f;
        float linePadding = 100f;
        // column xpos
        float colLength = linePadding;
        float colGradient = colLength + 140f;
        float colName = colGradient + 150f;
        float colDesc = colName + 230f;
        canvas.drawText(context.getString(R.string.pdf_length), colLength, textYPos, paint);
        canvas.drawText(context.getString(R.string.pdf_inclination), colGradient, textYPos, paint);
        canvas.drawText(context.getString(R.string.pdf_nam), colName, textYPos, paint);
        canvas.drawText(context.getString(R.string.pdf_description), colDesc, textYPos, paint);
        canvas.drawLine(linePadding, textYPos + verticalPadding, width - linePadding, textYPos + verticalPadding ,paint);

        // generate measurement data
        // text paint for the multi-line layouts
        TextPaint textPaint = new TextPaint(paint);

        for (Line line : lines) {
            // top line
            canvas.drawLine(linePadding, textYPos + verticalPadding, width - linePadding, textYPos + verticalPadding ,paint);

            Meta meta = line.getMeta(metas);

            canvas.save();
            // Cell widths come from the gaps between columns minus 10 px: 130 for length, 140 for
            // inclination and 220 for name. Description uses 1190 - 100 - 620 = 470.
            StaticLayout mLengthLayout = new StaticLayout(meta.length,textPaint, (int) (colGradient - colLength - verticalPaddingText),
                    Layout.Alignment.ALIGN_NORMAL,1.0f,0.0f,false);
            canvas.translate(colLength,textYPos + verticalPaddingText);
            mLengthLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            StaticLayout mGradientLayout = new StaticLayout(meta.gradient,textPaint, (int) (colName - colGradient - verticalPaddingText),
                    Layout.Alignment.ALIGN_NORMAL,1.0f,0.0f,false);
            canvas.translate(colGradient,textYPos + verticalPaddingText);
            mGradientLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            StaticLayout mNameLayout = new StaticLayout(meta.name,textPaint, (int) (colDesc - colName - verticalPaddingText),
                    Layout.Alignment.ALIGN_NORMAL,1.0f,0.0f,false);
            canvas.translate(colName,textYPos + verticalPaddingText);
            mNameLayout.draw(canvas);
            canvas.restore();

            canvas.save();
            StaticLayout mDescriptionLayout = new StaticLayout(meta.description,textPaint, (int) (width - linePadding - colDesc),
                    Layout.Alignment.ALIGN_NORMAL,1.0f,0.0f,false);
            canvas.translate(colDesc,textYPos + verticalPaddingText);
            mDescriptionLayout.draw(canvas);
            canvas.restore();

            // get highest line number
            int h = Math.max(mGradientLayout.getLineCount(), Math.max(mLengthLayout.getLineCount(), Math.max(mDescriptionLayout.getLineCount(), mNameLayout.getLineCount())));

            // Each row advances 32 px per wrapped text line of its tallest cell, so a row whose
            // longest cell wraps to 3 lines moves down 96 px.
            textYPos += h * 32;

            // check whether we have to create a new page
            if (textYPos >= bitmap.getHeight() - 200) {
                // The full page is saved first, and then the template is drawn over the same
                // bitmap for the next page.
                saveToGallery(bitmap);

                // reset canvas
                drawTemplate(canvas, 2);

                // reset write position
                textYPos = 150f;
            }
        }

        // This saves the last page, unless it is a fresh one after a break with no rows on it.
        if (textYPos != 150f) {
            saveToGallery(bitmap);
        }
    }



    /**
     * Draws the leica page background image to a canvas
     *
     *
     * @param canvas   - Canvas to draw upon
     * @param subscale - Scale of the page
     */
    private void drawTemplate(Canvas canvas, float subscale) {
        // A subscale of 1 fills the 2380x3368 sketch page. A subscale of 2 fills the 1190x1684
        // table page.
        RectF tmpRect = new RectF(0,0, 2380/subscale, 3368/subscale);
        // page template image
        Bitmap template = BitmapFactory.decodeResource(context.getResources(), R.drawable.leicatemplate);
        canvas.drawBitmap(template, null, tmpRect, null);
    }

    /**
     * Scales a bitmap fit to an a3 format
     *
     * @return - Width of the modified drawing bitmap
     */
    private float scaleBitmap() {
        // The sketch area is the A3 page (2380x3368) minus 200 px of width and 900 px of height,
        // which leaves room for the header text.
        final float widthheight[] = { 2180, 2468 };
        // reduce contents of a sketch by the max allowed ratio
        final float ratio = Math.min(widthheight[0] / bmp.getWidth(), widthheight[1] / bmp.getHeight());

        // Sizes are truncated to whole pixels, and filtering is off, so pixels are sampled without
        // smoothing.
        bmp = Bitmap.createScaledBitmap(bmp, (int) (bmp.getWidth() * ratio), (int) (bmp.getHeight() * ratio), false);

        return bmp.getWidth();
    }
}
