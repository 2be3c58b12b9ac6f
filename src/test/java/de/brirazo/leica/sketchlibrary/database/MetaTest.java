/*
 * Checks Meta: how setStyle changes the arrow style, which metas count as special, and that the
 * distance survives the ContentValues constructor.
 */
package de.brirazo.leica.sketchlibrary.database;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MetaTest {

    private static Meta meta(String length, String gradient, float distance) {
        Meta meta = new Meta(1, 1, "", "", length, gradient);
        meta.distance = distance;
        return meta;
    }

    @Test
    public void setStyleTogglesTheLeftAndRightArrow() {
        // Each case is {old style, argument, expected}: 1 and 2 switch the left and right arrow on
        // or off independently, so 3 with 1 gives 2. An argument of 5 on style 0 gives 0.
        int[][] cases = {{0, 1, 1}, {0, 2, 2}, {1, 2, 3}, {2, 1, 3}, {3, 1, 2}, {3, 2, 1}, {1, 1, 0}, {2, 2, 0}, {0, 5, 0}};
        for (int[] c : cases) {
            Meta meta = meta("", "", 0);
            meta.style = c[0];
            meta.setStyle(c[1]);
            assertEquals(c[0] + " with " + c[1], c[2], meta.style);
        }
    }

    @Test
    public void areasVolumesAnglesAndTextsAreSpecial() {
        // A length in m² or m³, a degree sign in either field, or a distance of -1 makes a meta
        // special; a plain metre length with a gradient does not.
        assertTrue(meta("12.5m²", "", 0).isSpecial());
        assertTrue(meta("3m³", "", 0).isSpecial());
        assertTrue(meta("", "45°", 0).isSpecial());
        assertTrue(meta("30°", "", 0).isSpecial());
        assertTrue(meta("", "", -1).isSpecial());
        assertFalse(meta("3.25m", "2.5°", 3.25f).isSpecial());
        assertFalse(meta("", "", 0).isSpecial());
    }

    @Test
    public void aMetaFromItsContentValuesKeepsAFractionalDistance() {
        Meta meta = meta("3.25m", "2.5°", 3.25f);
        meta._id = 7;
        // The fractional distance 3.25 comes back exactly, not rounded.
        assertEquals(3.25f, new Meta(meta.getContentValues()).distance, 0f);
    }
}
