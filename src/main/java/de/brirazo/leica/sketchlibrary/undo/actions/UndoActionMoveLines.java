package de.brirazo.leica.sketchlibrary.undo.actions;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.undo.UndoAction;

import java.util.ArrayList;

/**
 * Undoes moved or scaled lines by writing back their old coordinates.
 */
public class UndoActionMoveLines extends UndoAction {
    private ArrayList<ContentValues> oldValues;

    /**
     * Takes the snapshot from the lines as they are now; their Metas do not change on a move.
     */
    public UndoActionMoveLines(Context context, int sketchId, ArrayList<Line> lines, ArrayList<Meta> metas) {
        super(context, sketchId);
        oldValues = new ArrayList<>();
        for (Line line : lines) {
            oldValues.add(line.getContentValues());
        }
    }

    /**
     * Takes the values of each line from before the change (Line.getContentValues).
     */
    public UndoActionMoveLines(Context context, int sketchId, ArrayList<ContentValues> oldValues) {
        super(context, sketchId);
        this.oldValues = oldValues;
    }

    @Override
    public void undo() {
        for (ContentValues values : oldValues) {
            context.getContentResolver().update(Uri.withAppendedPath(Line.CONTENT_URI,
                    values.getAsString("_id")), values, null, null);
        }
    }
}
