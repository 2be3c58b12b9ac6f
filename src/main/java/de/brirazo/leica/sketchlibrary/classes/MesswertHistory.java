/*
 * Keeps a newest-first history of DistoMeasurement values in static state, shared by every caller
 * in the process. add skips a measurement equal to the latest one, trims old entries and notifies
 * the single registered listener. getCurrentMeasure returns the newest entry, or null when the
 * history is empty.
 */
package de.brirazo.leica.sketchlibrary.classes;

import de.brirazo.leica.sketchlibrary.disto.DistoMeasurement;

import java.util.ArrayList;

public class MesswertHistory {

    private static OnHistoryChangedListener onHistoryChanged;

    public interface OnHistoryChangedListener {
        void onHistoryChanged();
    }

    /**
     * Index 0 is the newest measurement.
     */
    private static ArrayList<DistoMeasurement> measures = new ArrayList<>();

    public static void add(DistoMeasurement measure) {
        if(measures.size() > 0 && measures.get(0).equals(measure))
            return;
        // Trimming happens before insertion and only when more than 10 entries exist, so the list
        // settles at 11.
        if(measures.size() > 10)
            measures.remove(measures.size()-1);
        measures.add(0, measure);
        if(onHistoryChanged != null)
            onHistoryChanged.onHistoryChanged();
    }

    /**
     * Returns the live list; changes made through it do not notify the listener.
     */
    public static ArrayList<DistoMeasurement> getMeasures() {
        return measures;
    }

    /**
     * Holds one listener only: a new one replaces the old, and null stops notifications.
     */
    public static void setOnHistoryChanged(OnHistoryChangedListener onHistoryChanged) {
        MesswertHistory.onHistoryChanged = onHistoryChanged;
    }

    public static DistoMeasurement getCurrentMeasure() {
        return measures.size() > 0? measures.get(0):null;
    }
}
