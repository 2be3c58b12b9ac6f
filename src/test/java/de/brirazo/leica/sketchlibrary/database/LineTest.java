/*
 * Checks Line geometry: the angle of a line, where its two labels sit and how their text is
 * turned, when two lines count as equal, and the zero-length threshold.
 */
package de.brirazo.leica.sketchlibrary.database;

import static org.junit.Assert.*;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LineTest {

    @Test
    public void theAngleRisesForLinesGoingUpOnScreen() {
        // Screen y grows downward, so (0,10) to (10,0) goes up and right and gives +π/4.
        assertEquals(Math.PI / 4, new Line(0, 10, 10, 0, 1).getAngle(), 1e-6);
        assertEquals(Math.PI / 2, new Line(0, 10, 0, 0, 1).getAngle(), 1e-6);
        assertEquals(-Math.PI / 2, new Line(0, 0, 0, 10, 1).getAngle(), 1e-6);
    }

    /** Length label and name label sit 14 units times zoom either side of the middle. */
    @Test
    public void labelsSitBesideTheMiddleAndVerticalOnesKeepTheirSides() {
        // Index 0 and 1 are the two label points, index 2 the text angle.
        Object[] horizontal = new Line(0, 0, 100, 0, 1).getCenters(1);
        assertEquals(new PointF(50, -14), horizontal[0]);
        assertEquals(new PointF(50, 14), horizontal[1]);
        assertEquals(0f, (Float) horizontal[2], 1e-6);

        // At zoom 2 the offset is 14 * 2 = 28.
        Object[] up = new Line(0, 100, 0, 0, 1).getCenters(2);
        Object[] down = new Line(0, 0, 0, 100, 1).getCenters(2);
        assertEquals(-28, ((PointF) up[0]).x, 1e-4);
        assertEquals(28, ((PointF) up[1]).x, 1e-4);
        assertEquals(-28, ((PointF) down[0]).x, 1e-4);
        assertEquals(28, ((PointF) down[1]).x, 1e-4);
        assertEquals(50, ((PointF) down[1]).y, 1e-4);
        // text of a line drawn downwards is turned by half a turn
        assertEquals(Math.PI / 2, (Float) up[2], 1e-6);
        assertEquals(-1.5 * Math.PI, (Float) down[2], 1e-6);
    }

    @Test
    public void equalLinesAndZeroLength() {
        Line line = new Line(0, 0, 100, 0, 1);
        line._id = 1;
        Line same = new Line(0, 0, 100, 0, 1);
        same._id = 2;
        Line reversed = new Line(100, 0, 0, 0, 1);
        reversed._id = 3;
        Line itself = new Line(0, 0, 100, 0, 1);
        itself._id = 1;
        // Lines with different ids are equal when their ends match in either direction; the same
        // id is never equal, whatever the coordinates.
        assertTrue(line.isEqual(same));
        assertTrue(line.isEqual(reversed));
        assertFalse(line.isEqual(itself));
        itself.startX = 100;
        itself.endX = 0;
        assertFalse(line.isEqual(itself));
        // A length of 14 counts as zero, 15 does not.
        assertTrue(new Line(0, 0, 14, 0, 1).hasZeroLength());
        assertFalse(new Line(0, 0, 15, 0, 1).hasZeroLength());
    }
}
