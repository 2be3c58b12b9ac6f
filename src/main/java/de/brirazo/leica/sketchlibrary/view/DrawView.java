package de.brirazo.leica.sketchlibrary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.classes.JQuery;
import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.fragments.GridFragment;
import de.brirazo.leica.sketchlibrary.undo.UndoManager;
import de.brirazo.leica.sketchlibrary.undo.actions.UndoActionCreateLine;

/**
 * Freehand overlay over the libGDX canvas, with the same size and coordinates. A stroke is drawn
 * while the finger is down; on lift it becomes a line from its first to its last point, snapped
 * like a tapped line.
 */
public class DrawView extends View {

    private GridFragment grid;
    private Path path = new Path();
    private Paint paint = new Paint();
    private float startX;
    private float startY;

    public DrawView(Context context, GridFragment grid) {
        super(context);
        this.grid = grid;

        paint.setAntiAlias(true);
        paint.setColor(getResources().getColor(R.color.leica_red));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(JQuery.dip2pixel(context, 3));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startX = x;
                startY = y;
                path.reset();
                path.moveTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.reset();
                createLine(x, y);
                break;
            case MotionEvent.ACTION_CANCEL:
                path.reset();
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Both ends are screen points, turned into grid points by GridFragment.getClosestPoint. The
     * line and its Meta are stored as a line drawn by taps is (GridTouchListener).
     */
    private void createLine(float endX, float endY) {
        PointF start = grid.getClosestPoint(startX, startY);
        PointF end = grid.getClosestPoint(endX, endY);
        Line line = new Line(start.x, start.y, end.x, end.y, grid.getSketchId());

        // Too short for a line: nothing is stored.
        if (line.hasZeroLength()) {
            grid.toggleFreehandMode(false);
            return;
        }

        line.addRecord(getContext());

        String lineName = getContext().getString(R.string.line_name);
        if (!lineName.endsWith(" ")) {
            lineName += " ";
        }

        Meta meta = new Meta(line._id, grid.getSketchId(), lineName + (grid.lines.size() + 1), "", "", "");
        meta.setEndingsEnabled(grid.getSketch().bmpUrl != null);
        meta.addRecord(getContext());

        UndoManager.add(new UndoActionCreateLine(getContext(), grid.getSketchId(), line._id));

        grid.toggleFreehandMode(true);
    }
}
