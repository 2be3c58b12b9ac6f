package de.brirazo.leica.sketchlibrary.undo.actions;

import android.content.ContentValues;
import android.content.Context;

import de.brirazo.leica.sketchlibrary.classes.JQuery;
import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.undo.UndoAction;

/**
 * Undoes a deleted line by inserting the line and its Meta again with their old ids, so older
 * actions that name those ids still apply.
 */
public class UndoActionDeleteLine extends UndoAction {
    private ContentValues lineValues;
    private ContentValues metaValues;

    public UndoActionDeleteLine(Context context, int sketchId, Line line, Meta meta) {
        super(context, sketchId);
        // Taken before deleteRecord, which overwrites the timestamps.
        lineValues = line.getContentValues();
        metaValues = meta.getContentValues();
    }

    @Override
    public void undo() {
        try {
            // The line must exist before the Meta that references it.
            context.getContentResolver().insert(Line.CONTENT_URI, lineValues);
            context.getContentResolver().insert(Meta.CONTENT_URI, metaValues);
        } catch (Exception e) {
            JQuery.e(e);
        }
    }
}
