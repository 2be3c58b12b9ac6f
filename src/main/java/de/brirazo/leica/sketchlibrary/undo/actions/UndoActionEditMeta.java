package de.brirazo.leica.sketchlibrary.undo.actions;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.undo.UndoAction;

/**
 * Undoes an edit of a Meta by writing back the values it had when the action was built.
 */
public class UndoActionEditMeta extends UndoAction {
    private int metaId;
    private ContentValues oldValues;

    public UndoActionEditMeta(Context context, int sketchId, Meta meta) {
        super(context, sketchId);
        metaId = meta._id;
        // Taken from the stored row, not from meta: MetaFragment's arrow toggles change meta's
        // style before the action is built.
        Cursor cursor = this.context.getContentResolver().query(Uri.withAppendedPath(Meta.CONTENT_URI,
                String.valueOf(metaId)), null, null, null, null);
        cursor.moveToFirst();
        oldValues = new Meta(cursor).getContentValues();
        cursor.close();
    }

    @Override
    public void undo() {
        context.getContentResolver().update(Uri.withAppendedPath(Meta.CONTENT_URI,
                String.valueOf(metaId)), oldValues, null, null);
    }
}
