/*
 * Exports a sketch from Main in three ways and checks what is written. A CSV comes from the line
 * list and a two-page PDF from the grid; each is written under LeicaSketch on external storage and
 * offered through a viewer chooser. Page images are inserted into Robolectric's FakeMediaProvider.
 * Each test stores a sketch with lines and their metas, opens Main, starts the GL host and waits
 * for the grid to load and its camera to settle. The await helper alternates GL frames with main
 * looper time, because the exports progress only as both run. The tests also cover a failed write,
 * a missing name, a table that spills onto a further page, and cancelling.
 */
package de.brirazo.leica.sketchlibrary.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.badlogic.gdx.backends.android.GlHost;
import com.badlogic.gdx.math.Vector3;

import de.brirazo.leica.sketchlibrary.Main;
import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.database.Sketch;
import de.brirazo.leica.sketchlibrary.libgdx.LeicaClass;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Exports from the drawing screen: CSV from the line list, PDF and gallery images from the grid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExportTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; file() names the exports after its id.
     */
    private Sketch sketch;
    private Main main;
    /**
     * Returned by GlHost.start, and its frame() is called to advance the canvas by one frame.
     */
    private GlHost host;

    /** A sketch with two measured lines, one unmeasured and more measured ones, open in Main with the canvas settled. */
    private void open(String name, int more) throws Exception {
        sketch = new Sketch();
        sketch.name = name;
        sketch.address = "Main Street 1";
        sketch.addRecord(app);
        // Lines are 95 units long. The third line has no length and a distance of -1, so only the
        // first two reach the CSV and PDF tables.
        line(0, 95, "Wall A", "north", "3.20 m", "12.5%", 3.2f);
        line(95, 95, "Wall B", "east", "2.50 m", "0.0%", 2.5f);
        line(0, 0, "Unmeasured", "", "", "", -1);
        for (int i = 0; i < more; i++) {
            // Extra lines are stacked 19 units apart, starting at y 190.
            line(0, 190 + 19 * i, "Line " + i, "", "1.00 m", "", 1f);
        }
        main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class).putExtra("sketch", sketch)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        host = GlHost.start(main.getGridFragment());
        // Waits until the grid has one meta per stored line: the three fixed lines plus the
        // extras.
        await(() -> main.getGridFragment().metas.size() == 3 + more);
        // the first load's recentring runs after 600 ms and tweens for one second
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(1100);
        host.frame();
    }

    /**
     * Each line runs horizontally from x,y to x+95,y. Its Meta is stored after it so that it can
     * refer to the line's id.
     */
    private void line(float x, float y, String name, String description, String length, String gradient, float distance) {
        Line line = new Line(x, y, x + 95, y, sketch._id);
        line.addRecord(app);
        Meta meta = new Meta(line._id, sketch._id, name, description, length, gradient);
        meta.distance = distance;
        meta.addRecord(app);
    }

    /**
     * Selects a toolbar menu item by id through Main's handler, runs what that posted, and returns
     * whether the item was handled.
     */
    private boolean select(int id) {
        boolean handled = main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.my_awesome_toolbar)).getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** Runs frames and the main looper until done, as the GL thread and the UI would. */
    private void await(BooleanSupplier done) throws Exception {
        // Gives up after 60 seconds of wall time, and the final assert then fails with the
        // condition still false.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            host.frame();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Exports are named by sketch id rather than by name, e.g. LeicaSketch/1.pdf for sketch 1.
     */
    private File file(String extension) {
        return new File(Environment.getExternalStorageDirectory(), "LeicaSketch/" + sketch._id + extension);
    }

    /** Waits for the viewer chooser and checks that it offers the file with the type. */
    private void awaitViewer(File file, String type) throws Exception {
        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual view intent in EXTRA_INTENT, and that intent must carry the
        // file URI and the expected MIME type.
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());
        assertEquals(type, view.getType());
    }

    /**
     * Extracts the text of one 1-based page, checking on each call that the PDF has exactly two
     * pages.
     */
    private String pdfPage(int page) throws Exception {
        try (PDDocument pdf = Loader.loadPDF(file(".pdf"))) {
            assertEquals(2, pdf.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            stripper.setStartPage(page);
            stripper.setEndPage(page);
            return stripper.getText(pdf);
        }
    }

    private void exportCsv() throws Exception {
        select(219);
        // The list must show two rows, the measured lines, before 1457 is selected; the unmeasured
        // line is not among them.
        await(() -> main.getSupportFragmentManager().findFragmentByTag("list") != null
                && ((LineListFragment) main.getSupportFragmentManager().findFragmentByTag("list")).getListAdapter().getCount() == 2);
        select(1457);
        awaitViewer(file(".csv"), "text/csv");
    }

    @Test
    public void csvFromTheLineListHoldsTheMeasuredLines() throws Exception {
        open("Kitchen", 0);
        exportCsv();
        assertEquals(app.getString(R.string.csv_created) + file(".csv"), ShadowToast.getTextOfLatestToast());
        // The first row holds name, address and creation time. Then come a header and one row per
        // measured line, with every field followed by a semicolon.
        assertEquals(Arrays.asList("Kitchen;Main Street 1;" + sketch.created, "Length;Inclination;Name;Description;",
                "3.20 m;12.5%;Wall A;north;", "2.50 m;0.0%;Wall B;east;"),
                Files.readAllLines(file(".csv").toPath(), StandardCharsets.UTF_8));

        // a folder in the file's place: the failure is shown and nothing is opened
        assertTrue(file(".csv").delete() && file(".csv").mkdir());
        select(1457);
        await(() -> (app.getString(R.string.csv_failed) + file(".csv")).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pdfFromTheGridHoldsTheSketchAndTheMeasuredLines() throws Exception {
        open("Kitchen", 0);
        LeicaClass gdx = main.getGridFragment().getGdxClass();
        // Zoom and camera position are kept so the view can be checked afterwards as unchanged by
        // the export.
        float zoom = gdx.getZoom();
        Vector3 position = gdx.camera.position.cpy();
        select(1456);
        // Right after selecting, Main is in the background progress state with its bar shown; both
        // are cleared once the PDF is done.
        assertEquals(Main.Progress.BACKGROUND, main.currentProgressState);
        assertEquals(View.VISIBLE, main.findViewById(R.id.progressBar).getVisibility());
        awaitViewer(file(".pdf"), "application/pdf");
        assertEquals(app.getString(R.string.pdf_created) + file(".pdf"), ShadowToast.getTextOfLatestToast());
        assertEquals(Main.Progress.NONE, main.currentProgressState);
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        assertEquals(zoom, gdx.getZoom(), 0f);
        assertEquals(position, gdx.camera.position);

        // Page 1 holds name, address and creation time as text. Page 2 repeats the name above the
        // table of measured lines, with spaces between the cells.
        assertEquals("Kitchen\nMain Street 1\n" + sketch.created, pdfPage(1).trim());
        assertEquals("Kitchen\nLength Inclination Name Description\n3.20 m 12.5% Wall A north\n2.50 m 0.0% Wall B east",
                pdfPage(2).trim());
        // PDFBox's getPage is 0-based, unlike the stripper's page numbers, so getPage(1) is the
        // second page.
        try (PDDocument pdf = Loader.loadPDF(file(".pdf"))) {
            // header and footer on both pages, the sketch on the first
            assertEquals(2, pdf.getPage(1).getResources().getXObjectNames().spliterator().getExactSizeIfKnown());
            assertTrue(pdf.getPage(0).getResources().getXObjectNames().spliterator().getExactSizeIfKnown() > 2);
        }

        // a folder in the file's place: the failure is shown and nothing is opened
        assertTrue(file(".pdf").delete() && file(".pdf").mkdir());
        select(1456);
        await(() -> (app.getString(R.string.pdf_failed) + file(".pdf")).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** Exports the gallery images and returns the MediaStore rows, oldest first. */
    private Cursor exportGallery() throws Exception {
        // Registers the media provider under the MediaStore authority so the inserted images can
        // be queried back.
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        select(1458);
        assertEquals(Main.Progress.BACKGROUND, main.currentProgressState);
        await(() -> app.getString(R.string.export_pdf_finished).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Main.Progress.NONE, main.currentProgressState);
        return app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "_id");
    }

    @Test
    public void galleryFromTheGridGetsTheSketchPageAndTheMeasurementPage() throws Exception {
        open("Kitchen", 0);
        try (Cursor rows = exportGallery()) {
            assertEquals(2, rows.getCount());
            // The sketch page image is twice the measurement page image on each side: 2380 by 3368
            // against 1190 by 1684.
            int[][] sizes = {{2380, 3368}, {1190, 1684}};
            for (int[] size : sizes) {
                rows.moveToNext();
                assertEquals("Kitchen", rows.getString(rows.getColumnIndex(MediaStore.Images.Media.TITLE)));
                BitmapFactory.Options page = new BitmapFactory.Options();
                // inJustDecodeBounds makes BitmapFactory read only width and height, without
                // decoding pixels.
                page.inJustDecodeBounds = true;
                try (InputStream image = app.getContentResolver().openInputStream(ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.getLong(rows.getColumnIndex("_id"))))) {
                    BitmapFactory.decodeStream(image, null, page);
                }
                assertEquals(size[0], page.outWidth);
                assertEquals(size[1], page.outHeight);
            }
        }
    }

    @Test
    public void aTableLongerThanAPageGoesOnToASecondMeasurementPage() throws Exception {
        // 39 rows of 32 px fill a page from 250 px down to 200 px above its end
        open("Kitchen", 40);
        // With 40 extra lines plus the two measured ones the table has 42 rows, more than the 39
        // that fit, so a second measurement page gives three images.
        try (Cursor rows = exportGallery()) {
            assertEquals(3, rows.getCount());
        }
    }

    @Test
    public void anUnnamedSketchIsTitledSketchInThePdfTheGalleryAndTheCsv() throws Exception {
        // With a null name, the PDF's first line and the CSV's first field both use the
        // main_sketch string instead.
        open(null, 0);
        select(1456);
        awaitViewer(file(".pdf"), "application/pdf");
        assertTrue(pdfPage(1).trim().startsWith(app.getString(R.string.main_sketch) + "\n"));
        try (Cursor rows = exportGallery()) {
            assertEquals(2, rows.getCount());
        }
        exportCsv();
        assertEquals(app.getString(R.string.main_sketch) + ";Main Street 1;" + sketch.created,
                Files.readAllLines(file(".csv").toPath(), StandardCharsets.UTF_8).get(0));
    }

    @Test
    public void cancellingThePdfExportRestoresTheViewAndWritesNothing() throws Exception {
        open("Kitchen", 0);
        LeicaClass gdx = main.getGridFragment().getGdxClass();
        float zoom = gdx.getZoom();
        Vector3 position = gdx.camera.position.cpy();
        select(1456);
        // The export has begun once hasCreatedExport turns false; it turns true again when the
        // view is restored after cancelling.
        await(() -> !gdx.hasCreatedExport());
        Dialog progress = ShadowDialog.getLatestDialog();
        // while the export runs every menu item is swallowed
        assertTrue(select(1458));
        assertSame(progress, ShadowDialog.getLatestDialog());

        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Main.Progress.NONE, main.currentProgressState);
        assertEquals(View.GONE, main.findViewById(R.id.progressBar).getVisibility());
        // Thirty frames, each with 100 ms of looper time, let the grid undo the export before zoom
        // and camera are compared.
        for (int i = 0; i < 30; i++) {
            host.frame();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(gdx.hasCreatedExport());
        assertEquals(zoom, gdx.getZoom(), 0f);
        assertEquals(position, gdx.camera.position);
        // Neither a file nor a viewer remains after the cancel.
        assertFalse(file(".pdf").exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
