/*
 * Exercises GridCalculator on line sketches: finding closed polygons and triangulating them,
 * snapping points to line ends, snapping taps on a picture through GridFragment, rescaling rooms
 * and chains from measured walls, and removing duplicate lines. The helpers build lines with
 * chosen ids and one Meta per line, and join points into closed loops. assertCovers checks
 * triangles against an even-odd point-in-polygon test over a grid of sample points. The tests that
 * store records rely on the statically imported DrawingScreen helpers (sketch, line, metas, lines,
 * app) for a sketch and its stored lines and metas.
 */
package de.brirazo.leica.sketchlibrary.classes;

import static de.brirazo.leica.sketchlibrary.DrawingScreen.*;
import static org.junit.Assert.*;

import android.graphics.PointF;

import com.badlogic.gdx.math.Vector2;

import de.brirazo.leica.sketchlibrary.DrawingScreen;
import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.database.Sketch;
import de.brirazo.leica.sketchlibrary.fragments.GridFragment;
import de.brirazo.leica.sketchlibrary.undo.UndoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GridCalculatorTest {

    /**
     * Uses sketch id 1 and sets the id by hand, because metas and duplicate checks match lines by
     * _id.
     */
    private static Line line(int id, float x1, float y1, float x2, float y2) {
        Line line = new Line(x1, y1, x2, y2, 1);
        line._id = id;
        return line;
    }

    private static ArrayList<Meta> metas(List<Line> lines) {
        ArrayList<Meta> metas = new ArrayList<>();
        // One Meta per line, matched through line._id, with sketch 1 and empty texts; distance
        // keeps its default until a test sets it.
        for (Line line : lines) metas.add(new Meta(line._id, 1, "", "", "", ""));
        return metas;
    }

    /** Lines joining the points in order, closing back to the first one. */
    private static ArrayList<Line> loop(float... xy) {
        ArrayList<Line> lines = new ArrayList<>();
        for (int i = 0; i < xy.length; i += 2) {
            // j wraps to 0 on the last pair, so the last line returns to the first point; e.g.
            // three points give three lines, the third from (xy[4],xy[5]) back to (xy[0],xy[1]).
            // Ids run from 1 in insertion order.
            int j = (i + 2) % xy.length;
            lines.add(line(lines.size() + 1, xy[i], xy[i + 1], xy[j], xy[j + 1]));
        }
        return lines;
    }

    /**
     * Signs of the three cross products tell which side of each edge the point lies on; all
     * positive or all negative means strictly inside in either winding, and a zero (point on an
     * edge) counts as outside.
     */
    private static boolean inside(Vector2 a, Vector2 b, Vector2 c, float x, float y) {
        float d1 = (b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x);
        float d2 = (c.x - b.x) * (y - b.y) - (c.y - b.y) * (x - b.x);
        float d3 = (a.x - c.x) * (y - c.y) - (a.y - c.y) * (x - c.x);
        return (d1 > 0 && d2 > 0 && d3 > 0) || (d1 < 0 && d2 < 0 && d3 < 0);
    }

    /** Every sample point of the polygon lies in exactly one triangle, every other in none. */
    private static void assertCovers(List<Vector2> triangles, float... xy) {
        // The triangle list is flat, three vertices per triangle, so its size must divide by 3.
        assertEquals(0, triangles.size() % 3);
        // off the grid and off diagonals, so no sample lies on an edge
        for (float x = -4.31f; x < 250; x += 7) {
            for (float y = -4.87f; y < 250; y += 6.93f) {
                boolean in = false;
                // Even-odd ray cast: j trails i as the previous vertex, starting at the last one,
                // and each edge crossing the row y to the right of x toggles in.
                for (int i = 0, j = xy.length - 2; i < xy.length; j = i, i += 2) {
                    if ((xy[i + 1] > y) != (xy[j + 1] > y) && x < xy[i] + (y - xy[i + 1]) * (xy[j] - xy[i]) / (xy[j + 1] - xy[i + 1])) in = !in;
                }
                int hits = 0;
                for (int i = 0; i < triangles.size(); i += 3) {
                    if (inside(triangles.get(i), triangles.get(i + 1), triangles.get(i + 2), x, y)) hits++;
                }
                // One hit inside means no gap and no overlap; zero hits outside means no triangle
                // leaks out of the polygon.
                assertEquals("at " + x + "," + y, in ? 1 : 0, hits);
            }
        }
    }

    @Test
    public void closedLoopsBecomeTrianglesCoveringThemExactly() {
        // convex, with a vertex in the middle of a side
        ArrayList<Line> square = loop(0, 0, 95, 0, 190, 0, 190, 190, 0, 190);
        // The test reads slot 0 as the found polygons, slot 1 as their vertex lists and slot 2 as
        // their flat triangle lists.
        ArrayList[] polys = GridCalculator.computePolygons(square, metas(square));
        assertEquals(1, polys[0].size());
        // Five vertices: the mid-side point (95,0) is kept as a vertex, not merged away.
        assertEquals(5, ((List<?>) polys[1].get(0)).size());
        assertCovers((List<Vector2>) polys[2].get(0), 0, 0, 190, 0, 190, 190, 0, 190);

        // concave U, in the other winding
        float[] u = {0, 0, 0, 152, 228, 152, 228, 0, 152, 0, 152, 76, 76, 76, 76, 0};
        List<Vector2> verts = new ArrayList<>();
        for (int i = 0; i < u.length; i += 2) verts.add(new Vector2(u[i], u[i + 1]));
        // Ear clipping is called directly here; the notch between x 76 and 152 below y 76 must
        // stay uncovered.
        assertCovers(new EarClippingTriangulator().computeTriangles(verts), u);

        // an open chain, a loop with a branch point and a loop with an ignored line close nothing
        ArrayList<Line> open = loop(0, 0, 190, 0, 190, 190);
        // Dropping the closing line leaves a two-line chain with two loose ends.
        open.remove(2);
        assertEquals(0, GridCalculator.computePolygons(open, metas(open))[0].size());
        ArrayList<Line> branched = loop(0, 0, 190, 0, 190, 190);
        // The extra line gives the corner (190,0) three lines, which closes no polygon.
        branched.add(line(9, 190, 0, 300, 0));
        assertEquals(0, GridCalculator.computePolygons(branched, metas(branched))[0].size());
        ArrayList<Line> ignored = loop(0, 0, 190, 0, 190, 190);
        // The flagged line is left out, so the triangle is no longer closed.
        ignored.get(1).ignoreOnPolygon = true;
        assertEquals(0, GridCalculator.computePolygons(ignored, metas(ignored))[0].size());
    }

    @Test
    public void pointsSnapToLineEndsWithinAZoomedRadius() {
        GridCalculator calculator = new GridCalculator();
        Line line = line(1, 100, 100, 200, 100);
        // 45 units times the zoom, at most 1.2 times
        assertEquals(new PointF(100, 100), calculator.getNearestLinePoint(line, 120, 100, 0.5f));
        assertNull(calculator.getNearestLinePoint(line, 125, 100, 0.5f));
        // At zoom 2 the factor is capped at 1.2, giving a radius of 45 * 1.2 = 54: a point 50 away
        // snaps, 55 away does not. At zoom 0.5 the radius is 22.5, so 20 snaps and 25 does not.
        assertEquals(new PointF(200, 100), calculator.getNearestLinePoint(line, 200, 150, 2f));
        assertNull(calculator.getNearestLinePoint(line, 200, 155, 2f));

        // A null point counts as not near; points 45 apart still count as near. pointsVeryNear
        // holds at 9 apart but not at 10.
        assertTrue(GridCalculator.pointsNotNear(null, new PointF(0, 0)));
        assertFalse(GridCalculator.pointsNotNear(new PointF(0, 0), new PointF(45, 0)));
        assertTrue(GridCalculator.pointsVeryNear(new PointF(0, 0), new PointF(9, 0)));
        assertFalse(GridCalculator.pointsVeryNear(new PointF(0, 0), new PointF(10, 0)));

        // a text label at a point is moved alone
        ArrayList<Line> lines = new ArrayList<>(Arrays.asList(line, line(2, 100, 100, 100, 200), line(3, 100, 100, 100, 100)));
        ArrayList<Meta> metas = metas(lines);
        // All three lines touch (100,100), the zero-length one included.
        assertEquals(3, calculator.getConnectedLines(lines, metas, new PointF(100, 100)).size());
        // A distance of -1 marks that meta as a text label, and then only its line is returned.
        metas.get(2).distance = -1;
        assertEquals(Arrays.asList(lines.get(2)), calculator.getConnectedLines(lines, metas, new PointF(100, 100)));
    }

    @Test
    public void onAPictureTapsSnapToTheFirstLineEndInRangeAndStayOnThePicture() throws Exception {
        Sketch sketch = sketch(true);
        Line first = DrawingScreen.line(sketch, 100, 100, 200, 100);
        DrawingScreen.line(sketch, 140, 100, 140, 200);
        GridFragment grid = new DrawingScreen(sketch).grid;
        // the picture fills the canvas at zoom 1, so screen and picture points are the same
        assertEquals(new PointF(100, 100), grid.getClosestPoint(135, 102));
        // With (100,100) passed as the third argument the tap comes back as it is, snapped to
        // neither end.
        PointF unsnapped = grid.getClosestPoint(135, 102, new PointF(100, 100), null);
        assertEquals(135, unsnapped.x, 0.01);
        assertEquals(102, unsnapped.y, 0.01);
        ArrayList<Line> moving = new ArrayList<>(Arrays.asList(grid.lines.get(0)));
        assertEquals(first._id, moving.get(0)._id);
        // Lines in the last argument are passed over, so the first line's end is skipped and the
        // second line's end (140,100) is chosen.
        assertEquals(new PointF(140, 100), grid.getClosestPoint(135, 102, null, moving));
        // A tap left of the picture comes back with x held at 0.
        assertEquals(0, grid.getClosestPoint(-10, 5).x, 0);
    }

    @Test
    public void aMeasuredWallRescalesARectangularRoomUndoably() {
        Sketch sketch = new Sketch();
        // Records must be stored so that lines(sketch) can read back what the scaling wrote.
        sketch.addRecord(app());
        ArrayList<Line> room = new ArrayList<>();
        ArrayList<Meta> metas = new ArrayList<>();
        float[] corners = {0, 0, 190, 0, 190, 190, 0, 190};
        for (int i = 0; i < 8; i += 2) {
            // Wall i runs from corner i to the next corner; the modulo sends the fourth wall back
            // to (0,0).
            Line wall = new Line(corners[i], corners[i + 1], corners[(i + 2) % 8], corners[(i + 3) % 8], sketch._id);
            wall.addRecord(app());
            Meta meta = new Meta(wall._id, sketch._id, "", "", "", "");
            meta.addRecord(app());
            room.add(wall);
            metas.add(meta);
        }
        // the left wall, 190 drawn for 100 measured, sets the scale; the top one measures 200
        metas.get(3).distance = 100;
        metas.get(0).distance = 200;
        metas.get(2).distance = 50; // a measured opposite wall keeps the room as it is
        new GridCalculator().doMagicRectScale(app(), room, metas, room.get(0), 320, 350, null);
        // Because the opposite wall has a distance of its own, the right wall still stands at x
        // 190.
        assertEquals(190, lines(sketch).get(1).startX, 0);

        metas.get(2).distance = 0;
        new GridCalculator().doMagicRectScale(app(), room, metas, room.get(0), 320, 350, null);
        // 1.9 * 200 = 380, rounded to a multiple of 16; the right wall follows
        List<Line> stored = lines(sketch);
        // The top wall's end and the whole right wall move to x 384 and the bottom wall's start
        // follows; the left wall and (0,190) stay.
        assertEquals(new PointF(384, 0), stored.get(0).getEndPoint());
        assertEquals(new PointF(384, 0), stored.get(1).getStartPoint());
        assertEquals(new PointF(384, 190), stored.get(1).getEndPoint());
        assertEquals(new PointF(384, 190), stored.get(2).getStartPoint());
        assertEquals(new PointF(0, 190), stored.get(2).getEndPoint());

        // One undo restores every moved wall, so the scaling is recorded as a single undoable
        // step.
        UndoManager.undo(sketch);
        assertEquals(new PointF(190, 0), lines(sketch).get(0).getEndPoint());
        assertEquals(new PointF(190, 190), lines(sketch).get(2).getStartPoint());
    }

    @Test
    public void ofTwoEqualLinesTheMeasuredOneIsKept() {
        Sketch sketch = new Sketch();
        sketch.addRecord(app());
        // a line whose ends met is no duplicate of itself
        Line dot = DrawingScreen.line(sketch, 50, 50, 50, 50);
        Line drawn = DrawingScreen.line(sketch, 0, 0, 100, 0);
        Line measured = DrawingScreen.line(sketch, 100, 0, 0, 0);
        ArrayList<Meta> metas = DrawingScreen.metas(sketch);
        // Metas come back in creation order, so index 2 belongs to the measured line, which runs
        // opposite to the drawn one.
        metas.get(2).distance = 2.5f;
        GridCalculator.checkForDuplicateLines(new ArrayList<>(Arrays.asList(dot, drawn, measured)), metas, app());

        // The drawn copy is deleted even though its ends are reversed, and the dot stays. The kept
        // measured line is flagged ignoreOnPolygon, and the remaining meta belongs to it.
        assertEquals(2, lines(sketch).size());
        assertEquals(dot._id, lines(sketch).get(0)._id);
        assertEquals(measured._id, lines(sketch).get(1)._id);
        assertTrue(lines(sketch).get(1).ignoreOnPolygon);
        assertEquals(measured._id, DrawingScreen.metas(sketch).get(1).lineId);
    }

    /** A measured line of a closed chain takes its scaled length; the chain follows and closes. */
    @Test
    public void magicScaleMovesTheChainAlongAndClosesIt() {
        Sketch sketch = new Sketch();
        sketch.addRecord(app());
        // walls joined start to end and end to end, as they were drawn
        DrawingScreen.line(sketch, 0, 0, 190, 0);
        DrawingScreen.line(sketch, 190, 190, 190, 0);
        DrawingScreen.line(sketch, 190, 190, 0, 190);
        DrawingScreen.line(sketch, 0, 0, 0, 190);
        ArrayList<Line> room = lines(sketch);
        Line top = room.get(0);
        ArrayList<Meta> metas = DrawingScreen.metas(sketch);
        // The left wall, 190 drawn for 100 measured, sets a scale of 1.9.
        metas.get(3).distance = 100;

        // without a distance of its own the line is not scaled and nothing moves
        assertEquals(-1, GridCalculator.doMagicScale(app(), room, metas, top, false).v[0], 0);
        assertEquals(new PointF(190, 0), lines(sketch).get(1).getEndPoint());

        metas.get(0).distance = 200;
        GridCalculator.doMagicScale(app(), room, metas, top, false);
        // 1.9 * 200 = 380, rounded to a multiple of 16
        assertEquals(new PointF(384, 0), top.getEndPoint());
        List<Line> stored = lines(sketch);
        // The right wall, stored reversed, shifts by 384 - 190 = 194 at both ends. The bottom
        // wall's far end and the left wall's end also shift by 194 to (194,190), which closes the
        // chain, while (0,0) stays.
        assertEquals(new PointF(384, 190), stored.get(1).getStartPoint());
        assertEquals(new PointF(384, 0), stored.get(1).getEndPoint());
        assertEquals(new PointF(384, 190), stored.get(2).getStartPoint());
        assertEquals(new PointF(194, 190), stored.get(2).getEndPoint());
        assertEquals(new PointF(0, 0), stored.get(3).getStartPoint());
        assertEquals(new PointF(194, 190), stored.get(3).getEndPoint());
    }
}
