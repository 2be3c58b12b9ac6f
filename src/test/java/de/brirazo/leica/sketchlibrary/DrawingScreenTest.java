/*
 * Drives the drawing screen as a user does and checks what ends up in storage. Each test builds a
 * sketch with the DrawingScreen helpers and opens a screen on it. It then feeds in taps, touches,
 * button clicks and dialog choices, given in sketch units. Finally it reads the sketch's lines and
 * Metas back, often after a revert so the undo step is checked too. The popup and press helpers
 * act on the dialog shown last and let pending work run before they return, so the asserts see
 * settled results.
 */
package de.brirazo.leica.sketchlibrary;

import static de.brirazo.leica.sketchlibrary.DrawingScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.math.Vector2;
import com.github.amlcurran.showcaseview.ShowcaseView;

import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.database.Sketch;
import de.brirazo.leica.sketchlibrary.libgdx.LeicaClass;
import de.brirazo.leica.sketchlibrary.view.DrawView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The jobs of the drawing screen (Main with GridFragment), driven as a user drives them. */
@RunWith(RobolectricTestRunner.class)
public class DrawingScreenTest {

    /**
     * Runs before every test. With the tutorial marked done, a new screen shows no tutorial offer,
     * so the dialog found by popup and press is the one the test itself opened. j19 clears this
     * preference to see the offer.
     */
    @Before
    public void tutorialDone() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("tutorial1completed", true).apply();
    }

    /**
     * Compares both ends exactly and in order, so a line stored the other way round fails: a line
     * from (1, 2) to (3, 4) passes only for x1=1, y1=2, x2=3, y2=4.
     */
    private static void assertEnds(Line line, float x1, float y1, float x2, float y2) {
        assertEquals(new PointF(x1, y1), line.getStartPoint());
        assertEquals(new PointF(x2, y2), line.getEndPoint());
    }

    /** Taps the line at (x, y) and picks a row of the popup; returns the row count. */
    private static int popup(DrawingScreen s, float x, float y, int row) throws Exception {
        s.tap(x, y);
        ListView rows = find(dialog().getWindow().getDecorView(), ListView.class);
        // The row count is read from the popup as it opened, before a row is picked. The row index
        // doubles as the item id when the click is performed.
        int count = rows.getAdapter().getCount();
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        settle();
        return count;
    }

    /**
     * Clicks a button of the dialog shown last, chosen by a DialogInterface constant such as
     * BUTTON_POSITIVE. The cast requires that dialog to be an AlertDialog.
     */
    private static void press(int which) throws Exception {
        ((AlertDialog) dialog()).getButton(which).performClick();
        settle();
    }

    @Test
    public void j7TwoTapsInEditModeDrawASnappedLineWithItsMeta() throws Exception {
        Sketch sketch = sketch(false);
        DrawingScreen s = new DrawingScreen(sketch);
        s.click(R.id.buttonEdit);
        assertFalse(s.grid.isScaleMode);
        s.tap(35, 41);
        s.tap(118, 36);

        assertEquals(1, lines(sketch).size());
        assertEnds(lines(sketch).get(0), 38, 38, 114, 38);
        assertEquals("Line 1", metas(sketch).get(0).name);
        assertEquals(lines(sketch).get(0)._id, metas(sketch).get(0).lineId);
        assertTrue(s.grid.isScaleMode);

        s.click(R.id.buttonRevert);
        assertEquals(0, lines(sketch).size());
        assertEquals(0, metas(sketch).size());
    }

    /**
     * Two copies of the top wall exist, and the corner (114, 114) is shared by two lines. Holding
     * for 700 ms turns the press into a drag, and letting go at (112, 148) puts the corner on
     * (114, 152). Three lines and three Metas remain. The first line keeps top's id and is marked
     * to be left out of polygons. One revert puts both moved ends back at (114, 114).
     */
    @Test
    public void j8LongPressAndDragMovesConnectedEndsAndMergesDuplicates() throws Exception {
        Sketch sketch = sketch(false);
        Line top = line(sketch, 38, 38, 114, 38);
        line(sketch, 114, 38, 38, 38); // the same wall drawn backwards
        line(sketch, 114, 38, 114, 114);
        line(sketch, 114, 114, 38, 114);
        DrawingScreen s = new DrawingScreen(sketch);

        s.touch(MotionEvent.ACTION_DOWN, 114, 114);
        s.pause(700);
        s.touch(MotionEvent.ACTION_MOVE, 114, 130);
        s.touch(MotionEvent.ACTION_MOVE, 112, 148);
        s.touch(MotionEvent.ACTION_UP, 112, 148);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        settle();

        List<Line> lines = lines(sketch);
        assertEquals(3, lines.size());
        assertEquals(3, metas(sketch).size());
        assertEquals(top._id, lines.get(0)._id);
        assertTrue(lines.get(0).ignoreOnPolygon);
        assertEnds(lines.get(1), 114, 38, 114, 152);
        assertEnds(lines.get(2), 114, 152, 38, 114);

        s.click(R.id.buttonRevert);
        assertEnds(lines(sketch).get(1), 114, 38, 114, 114);
        assertEnds(lines(sketch).get(2), 114, 114, 38, 114);
    }

    /**
     * The popup over this line has four rows: row 1 sets the Meta's style to 1, and row 3 deletes
     * the line along with its Meta. A revert brings back both the line and that style.
     */
    @Test
    public void j9TapOnALineOpensThePopupWithArrowsOnAPictureAndDeletes() throws Exception {
        Sketch sketch = sketch(true);
        line(sketch, 50, 50, 250, 50);
        DrawingScreen s = new DrawingScreen(sketch);

        assertEquals(4, popup(s, 150, 53, 1));
        assertEquals(1, metas(sketch).get(0).style);
        assertEquals(4, popup(s, 150, 53, 3));
        assertEquals(0, lines(sketch).size());
        assertEquals(0, metas(sketch).size());

        s.click(R.id.buttonRevert);
        assertEnds(lines(sketch).get(0), 50, 50, 250, 50);
        assertEquals(1, metas(sketch).get(0).style);

        // without a line the popup still shows the arrows, which then change nothing
        s.grid.startContextMode(null, 150, 53);
        ListView rows = find(dialog().getWindow().getDecorView(), ListView.class);
        rows.performItemClick(rows.getAdapter().getView(2, null, rows), 2, 2);
        assertEquals(1, metas(sketch).get(0).style);
    }

    /**
     * A gallery entry whose file holds plain text instead of image data. In native graphics mode
     * the real decoder sees these bytes. The screen still opens on the entry, keeps its bmpUrl and
     * does not finish.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aGalleryPictureThatDoesNotDecodeOpensAnEmptyGrid() throws Exception {
        Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
        ContentValues picture = new ContentValues();
        picture.put(MediaStore.Images.Media.DISPLAY_NAME, "broken.jpg");
        Uri uri = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picture);
        // The fake provider assigns the entry a file path in its DATA column, and the test writes
        // the bytes there itself.
        try (Cursor c = app().getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            c.moveToFirst();
            File file = new File(c.getString(0));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), "no picture".getBytes());
        }
        Sketch sketch = sketch(false);
        sketch.bmpUrl = uri.toString();
        sketch.updateRecord(app());

        DrawingScreen s = new DrawingScreen(sketch);
        assertEquals(sketch.bmpUrl, s.grid.getSketch().bmpUrl);
        assertFalse(s.main.isFinishing());
    }

    /**
     * Row 0 of the popup opens the Meta dialog. Saving stores the text fields as typed. The colour
     * at index 2 is stored as Color.RED, width index 3 as 3, and the right toggle as style 2, and
     * the record is flagged as manually edited. The neutral button deletes the line and its Meta.
     */
    @Test
    public void j10MetaFragmentSavesEditsAndDeletesWithUndo() throws Exception {
        Sketch sketch = sketch(true);
        line(sketch, 50, 50, 250, 50);
        DrawingScreen s = new DrawingScreen(sketch);

        popup(s, 150, 50, 0);
        DialogFragment meta = (DialogFragment) s.main.getSupportFragmentManager().findFragmentByTag("meta");
        View v = meta.getDialog().getWindow().getDecorView();
        ((EditText) v.findViewById(R.id.editLength)).setText("3.25m");
        ((EditText) v.findViewById(R.id.editGradient)).setText("2.5°");
        ((EditText) v.findViewById(R.id.editName)).setText("North wall");
        ((EditText) v.findViewById(R.id.editDescription)).setText("with window");
        ((Spinner) v.findViewById(R.id.spinnerColor)).setSelection(2);
        ((Spinner) v.findViewById(R.id.spinnerWidth)).setSelection(3);
        v.findViewById(R.id.toggleRight).performClick();
        press(DialogInterface.BUTTON_POSITIVE);

        Meta saved = metas(sketch).get(0);
        assertEquals("3.25m", saved.length);
        assertEquals("2.5°", saved.gradient);
        assertEquals("North wall", saved.name);
        assertEquals("with window", saved.description);
        assertEquals(Color.RED, saved.color);
        assertEquals(3, saved.width);
        assertEquals(2, saved.style);
        assertEquals(1, saved.manuallyEdited);

        popup(s, 150, 50, 0);
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, lines(sketch).size());
        assertEquals(0, metas(sketch).size());

        // the line and its Meta come back with their ids, so the older edit still undoes
        s.click(R.id.buttonRevert);
        assertEquals("North wall", metas(sketch).get(0).name);
        // The second revert undoes the dialog save, returning the Meta to its values before the
        // edit: name L1, empty length, style 0, width -1.
        s.click(R.id.buttonRevert);
        assertEquals("L1", metas(sketch).get(0).name);
        assertEquals("", metas(sketch).get(0).length);
        assertEquals(0, metas(sketch).get(0).style);
        assertEquals(-1, metas(sketch).get(0).width);
    }

    /**
     * The text button adds a label as a line whose two ends are the same point. Its Meta has
     * distance -1 and description "Text". Picking popup row 0 on the label opens a text dialog,
     * and the text entered there replaces that description.
     */
    @Test
    public void j11ButtonTextAddsALabelAtTheCentreWhoseTextIsEditedByATap() throws Exception {
        Sketch sketch = sketch(false);
        DrawingScreen s = new DrawingScreen(sketch);
        s.click(R.id.buttonText);

        // the camera shows (80, 87.5) at the centre of the empty sketch
        assertEnds(lines(sketch).get(0), 76, 95, 76, 95);
        Meta label = metas(sketch).get(0);
        assertEquals(-1f, label.distance, 0);
        assertEquals("Text", label.description);

        popup(s, 76, 95, 0);
        ((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("Door");
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Door", metas(sketch).get(0).description);
    }

    /**
     * Another sketch gets a label first, to show that its history is left alone. After two labels,
     * the first revert removes the newer one and keeps the older id. The second revert removes the
     * older one, and the other sketch still has its line and Meta.
     */
    @Test
    public void j12RevertUndoesTheLatestActionOfTheCurrentSketchOnly() throws Exception {
        Sketch other = sketch(false);
        new DrawingScreen(other).click(R.id.buttonText);
        Sketch sketch = sketch(false);
        DrawingScreen s = new DrawingScreen(sketch);
        s.click(R.id.buttonText);
        int first = lines(sketch).get(0)._id;
        s.click(R.id.buttonText);

        s.click(R.id.buttonRevert);
        assertEquals(1, lines(sketch).size());
        assertEquals(first, lines(sketch).get(0)._id);
        s.click(R.id.buttonRevert);
        assertEquals(0, lines(sketch).size());
        assertEquals(1, lines(other).size());
        assertEquals(1, metas(other).size());
    }

    /**
     * The title is the toolbar TextView showing "Room"; if none matches, title stays null and the
     * click fails. "Kitchen " is saved trimmed. A later empty entry leaves "Kitchen" both on
     * screen and in the record read back from the provider.
     */
    @Test
    public void j13TitleRenamesTheSketchAndAnEmptyEntryKeepsTheName() throws Exception {
        Sketch sketch = sketch(false);
        DrawingScreen s = new DrawingScreen(sketch);
        Toolbar toolbar = s.main.findViewById(R.id.my_awesome_toolbar);
        TextView title = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView && "Room".contentEquals(((TextView) child).getText())) title = (TextView) child;
        }

        title.performClick();
        ((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("Kitchen ");
        press(DialogInterface.BUTTON_POSITIVE);
        title.performClick();
        ((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("");
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Kitchen", title.getText().toString());
        try (Cursor c = app().getContentResolver().query(Sketch.CONTENT_URI, null, "_id=" + sketch._id, null, null)) {
            c.moveToFirst();
            assertEquals("Kitchen", new Sketch(c).name);
        }
    }

    /**
     * The list has one row although the sketch holds a measured line and a text label. Menu item
     * 219 swaps the grid for the list, and item 220 swaps it back. Deleting through the Meta
     * dialog opened from a row empties the list. The grid's revert button afterwards restores that
     * line and its Meta.
     */
    @Test
    public void j14TheListShowsMeasuredLinesOpensMetaAndReturnsToTheGrid() throws Exception {
        Sketch sketch = sketch(false);
        line(sketch, 38, 38, 114, 38);
        DrawingScreen s = new DrawingScreen(sketch);
        s.click(R.id.buttonText);
        Toolbar toolbar = s.main.findViewById(R.id.my_awesome_toolbar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MenuItem list = toolbar.getMenu().findItem(219);
        assertTrue(list.isEnabled());
        s.main.onOptionsItemSelected(list);
        settle();

        assertNull(s.main.getGridFragment());
        ListView rows = s.main.findViewById(android.R.id.list);
        assertEquals(1, rows.getAdapter().getCount());
        rows.performItemClick(rows.getChildAt(0), 0, rows.getAdapter().getItemId(0));
        settle();
        DialogFragment meta = (DialogFragment) s.main.getSupportFragmentManager().findFragmentByTag("meta");
        assertEquals("L1", ((EditText) meta.getDialog().findViewById(R.id.editName)).getText().toString());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, rows.getAdapter().getCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        s.main.onOptionsItemSelected(toolbar.getMenu().findItem(220));
        settle();
        assertNotNull(s.main.getGridFragment());
        // the delete from the list is undone on the grid
        s.main.getGridFragment().getView().findViewById(R.id.buttonRevert).performClick();
        assertEnds(lines(sketch).get(0), 38, 38, 114, 38);
        assertEquals("L1", metas(sketch).get(0).name);
    }

    /**
     * Six walls close an L-shaped outline, and one more wall stands apart. After one frame,
     * polys[0] holds one entry and polys[1]'s first entry lists the six corners. polys[2]'s first
     * entry holds 12 points, taken three at a time as four triangles, since a six-cornered outline
     * splits into 6 - 2 = 4.
     */
    @Test
    public void j15AClosedShapeIsTriangulatedForFilling() throws Exception {
        Sketch sketch = sketch(false);
        // an L-shaped room (concave) and an open wall
        float[][] room = {{0, 0}, {190, 0}, {190, 76}, {76, 76}, {76, 152}, {0, 152}};
        for (int i = 0; i < room.length; i++) {
            float[] a = room[i], b = room[(i + 1) % room.length];
            line(sketch, a[0], a[1], b[0], b[1]);
        }
        line(sketch, 300, 0, 300, 100);
        DrawingScreen s = new DrawingScreen(sketch);
        s.host.frame();

        assertEquals(1, s.grid.polys[0].size());
        assertEquals(6, ((List<?>) s.grid.polys[1].get(0)).size());
        @SuppressWarnings("unchecked")
        List<Vector2> triangles = (List<Vector2>) s.grid.polys[2].get(0);
        assertEquals(12, triangles.size());
        double area = 0;
        for (int i = 0; i < triangles.size(); i += 3) {
            Vector2 a = triangles.get(i), b = triangles.get(i + 1), c = triangles.get(i + 2);
            // Each triangle's area is half the absolute cross product of two of its edges.
            // Together the triangles must cover the L exactly: the 190 x 152 box less the 114 x 76
            // cut-out, 28880 - 8664 = 20216, which equals 190*76 + 76*76.
            area += Math.abs((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)) / 2;
        }
        assertEquals(190 * 76 + 76 * 76, area, 0.01);
    }

    /**
     * A double tap at the screen point of sketch (50, 60) halves the zoom and centres the camera
     * there. An 80-pixel drag to the right then moves the camera left by zoom/2 per pixel; with a
     * starting zoom of 1 that gives 50 - 40 = 10. The centre button restores the first zoom and
     * the centre (80, 87.5), and the pauses let the animations finish.
     */
    @Test
    public void j16DoubleTapZoomsInPanMovesAndCentreButtonResets() throws Exception {
        DrawingScreen s = new DrawingScreen(sketch(false));
        float zoom = s.grid.getGdxClass().getZoom();
        float[] p = s.screen(50, 60);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            s.canvas.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p[0], p[1], 0));
        }
        s.pause(500);
        assertEquals(zoom / 2, s.grid.getGdxClass().getZoom(), 1e-4);
        assertEquals(50, s.grid.getGdxClass().camera.position.x, 0.01);
        assertEquals(60, s.grid.getGdxClass().camera.position.y, 0.01);

        s.touchScreen(MotionEvent.ACTION_DOWN, 100, 100);
        s.touchScreen(MotionEvent.ACTION_MOVE, 140, 100);
        s.touchScreen(MotionEvent.ACTION_MOVE, 180, 100);
        s.touchScreen(MotionEvent.ACTION_UP, 180, 100);
        s.pause(500);
        assertEquals(50 - 80 * zoom / 2, s.grid.getGdxClass().camera.position.x, 0.01);

        s.click(R.id.buttonCenter);
        s.pause(1500);
        assertEquals(zoom, s.grid.getGdxClass().getZoom(), 1e-4);
        assertEquals(80, s.grid.getGdxClass().camera.position.x, 0.01);
        assertEquals(87.5, s.grid.getGdxClass().camera.position.y, 0.01);
    }

    /**
     * With the camera zoom at 0.5, starting a line captures a loupe texture, read from a private
     * field. After the next frame a newer capture replaces it, and the first one's handle is 0,
     * meaning libGDX has deleted its GL texture.
     */
    @Test
    public void theLoupeWhileDrawingZoomedOutKeepsOnlyItsNewestCapture() throws Exception {
        DrawingScreen s = new DrawingScreen(sketch(false));
        LeicaClass gdx = s.grid.getGdxClass();
        gdx.camera.zoom = 0.5f;
        s.click(R.id.buttonEdit);
        s.tap(38, 38);
        Field loupe = LeicaClass.class.getDeclaredField("currentZoomTexture");
        loupe.setAccessible(true);
        Texture first = (Texture) loupe.get(gdx);
        s.host.frame();
        assertNotSame(first, loupe.get(gdx));
        assertEquals(0, first.getTextureObjectHandle());
    }

    @Test
    public void j17BackWritesTheThumbnailAndClosesTheScreen() throws Exception {
        Sketch sketch = sketch(false);
        line(sketch, 38, 38, 114, 38);
        DrawingScreen s = new DrawingScreen(sketch);
        s.main.onBackPressed();
        // Waits at most ten steps of 50 ms for the activity to start finishing, stopping early
        // once it has.
        for (int i = 0; i < 10 && !s.main.isFinishing(); i++) {
            s.pause(50);
        }
        assertTrue(sketch.getThumbnailFile().length() > 0);
        assertTrue(s.main.isFinishing());
    }

    @Test
    public void j18AFreehandStrokeBecomesALineAndATooShortOneDoesNot() throws Exception {
        Sketch sketch = sketch(false);
        DrawingScreen s = new DrawingScreen(sketch);
        DrawView draw = find(s.grid.getView(), DrawView.class);
        s.click(R.id.buttonList);
        assertEquals(View.VISIBLE, draw.getVisibility());
        float[] a = s.screen(37, 40), b = s.screen(80, 45), c = s.screen(116, 36);
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, a[0], a[1], 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, b[0], b[1], 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, c[0], c[1], 0));
        settle();

        assertEnds(lines(sketch).get(0), 38, 38, 114, 38);
        assertEquals("Line 1", metas(sketch).get(0).name);
        assertEquals(View.GONE, draw.getVisibility());

        s.click(R.id.buttonList);
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, a[0], a[1], 0));
        draw.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, a[0] + 10, a[1], 0));
        settle();
        assertEquals(1, lines(sketch).size());
        assertEquals(View.GONE, draw.getVisibility());

        s.click(R.id.buttonRevert);
        assertEquals(0, lines(sketch).size());
    }

    /**
     * Clearing the preferences brings the tutorial offer back. Accepting it shows the showcase,
     * and after the edit button its first step points at 25% of the grid's width and 60% of its
     * height, truncated to whole pixels. Declining on a later screen saves tutorial1completed, so
     * the next screen adds no dialog to those already shown.
     */
    @Test
    public void j19TheTutorialIsOfferedUntilDeclined() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().clear().apply();
        DrawingScreen s = new DrawingScreen(sketch(false));
        press(DialogInterface.BUTTON_POSITIVE);
        ShowcaseView showcase = find(s.main.getWindow().getDecorView(), ShowcaseView.class);
        assertTrue(showcase.isShowing());
        s.click(R.id.buttonEdit);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // step 1 points at the grid
        assertEquals((int) (s.grid.getView().getWidth() * 0.25), showcase.getShowcaseX());
        assertEquals((int) (s.grid.getView().getHeight() * 0.6), showcase.getShowcaseY());

        new DrawingScreen(sketch(false));
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("tutorial1completed", false));
        int shown = ShadowDialog.getShownDialogs().size();
        new DrawingScreen(sketch(false));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
