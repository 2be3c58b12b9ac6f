package de.brirazo.leica.sketchlibrary.undo;

import android.content.Context;

/**
 * One undoable change of a sketch. Actions take their snapshot when they are built, so they must
 * be created before the records change.
 */
public abstract class UndoAction {
    protected Context context;
    public int sketchId;

    public UndoAction(Context context, int sketchId) {
        // The application context outlives the screen that recorded the action.
        this.context = context.getApplicationContext();
        this.sketchId = sketchId;
    }

    public abstract void undo();
}
