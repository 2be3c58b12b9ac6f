package de.brirazo.leica.sketchlibrary.undo;

import de.brirazo.leica.sketchlibrary.database.Sketch;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the undo actions of each sketch, newest last. Touches on the canvas and buttons call in
 * from different threads, so both methods are synchronized.
 */
public class UndoManager {

    private static final HashMap<Integer, ArrayList<UndoAction>> actions = new HashMap<>();

    public static synchronized void add(UndoAction action) {
        ArrayList<UndoAction> list = actions.get(action.sketchId);
        if (list == null) {
            list = new ArrayList<>();
            actions.put(action.sketchId, list);
        }
        list.add(action);
    }

    /**
     * Undoes the newest action of the given sketch; nothing happens when it has none.
     */
    public static synchronized void undo(Sketch sketch) {
        ArrayList<UndoAction> list = actions.get(sketch._id);
        if (list == null || list.isEmpty())
            return;

        list.remove(list.size() - 1).undo();
    }
}
