/*
 * MesswertHistory is static shared state, so the test clears it and unregisters the listener both
 * before and after. Otherwise entries or counts would leak into other tests.
 */
package de.brirazo.leica.sketchlibrary.classes;

import static org.junit.Assert.*;

import de.brirazo.leica.sketchlibrary.disto.DistoMeasurement;

import org.junit.Test;

public class MesswertHistoryTest {
    @Test
    public void theHistoryKeepsElevenNewestFirstAndSkipsARepeatOfTheNewest() {
        MesswertHistory.getMeasures().clear();
        // A one-element array lets the lambda count the change callbacks.
        final int[] changes = {0};
        MesswertHistory.setOnHistoryChanged(() -> changes[0]++);
        for (int i = 1; i <= 12; i++) {
            MesswertHistory.add(new DistoMeasurement(i + ".000", "m", "", ""));
        }
        // Twelve adds keep eleven entries: "1.000" is dropped, the newest sits at index 0 and
        // "2.000" is the oldest, at index 10.
        assertEquals(11, MesswertHistory.getMeasures().size());
        assertEquals("12.000", MesswertHistory.getCurrentMeasure().m_Distance);
        assertEquals("2.000", MesswertHistory.getMeasures().get(10).m_Distance);

        MesswertHistory.add(new DistoMeasurement("12.000", "m", "", ""));
        MesswertHistory.add(new DistoMeasurement("12.000", "m", "0.5", "°"));
        MesswertHistory.add(new DistoMeasurement("12.000", "m", "", ""));
        // Twelve changes come from the first loop. The repeat with the same empty angle is
        // skipped, and the 0.5 angle entry adds one. The last add also counts, because it differs
        // in angle from the then newest entry, giving 14.
        assertEquals(14, changes[0]);
        assertEquals(11, MesswertHistory.getMeasures().size());
        assertEquals("", MesswertHistory.getMeasures().get(0).m_Angle);
        assertEquals("0.5", MesswertHistory.getMeasures().get(1).m_Angle);
        MesswertHistory.setOnHistoryChanged(null);
        MesswertHistory.getMeasures().clear();
    }
}
