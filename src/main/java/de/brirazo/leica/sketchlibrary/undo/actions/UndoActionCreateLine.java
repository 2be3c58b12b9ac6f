package de.brirazo.leica.sketchlibrary.undo.actions;

import android.content.Context;
import android.net.Uri;

import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.undo.UndoAction;

/**
 * Undoes a new line (or text label) by deleting it together with its Meta.
 */
public class UndoActionCreateLine extends UndoAction {
    private int lineId;

    public UndoActionCreateLine(Context context, int sketchId, int lineId) {
        super(context, sketchId);
        this.lineId = lineId;
    }

    @Override
    public void undo() {
        // The Meta goes first, so its observers are notified; the foreign key cascade would remove
        // it silently.
        context.getContentResolver().delete(Meta.CONTENT_URI, "lineId=?",
                new String[]{String.valueOf(lineId)});
        context.getContentResolver().delete(Uri.withAppendedPath(Line.CONTENT_URI,
                String.valueOf(lineId)), null, null);
    }
}
