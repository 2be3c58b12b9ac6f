/*
 * Turns raw touch actions on the grid sketch into drawing edits, choosing the handler by the
 * grid's scale flag. In scale mode, a press held for more than 400 ms and then moved drags a line
 * endpoint or a text line. The connected lines follow the snapped point, and an undo entry is
 * recorded first. A short tap in scale mode selects a line and opens its context mode. In the
 * other mode, touches snapped to grid points create new lines, either by dragging from one point
 * to another or by tapping a start point and then an end point. The mode field carries state
 * across events, and the Handler runs the long-press runnable and deferred UI work.
 */
package de.brirazo.leica.sketchlibrary.classes;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.brirazo.leica.sketchlibrary.LeicaApplication;
import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.disto.DistoBluetoothService;
import de.brirazo.leica.sketchlibrary.fragments.GridFragment;
import de.brirazo.leica.sketchlibrary.undo.UndoManager;
import de.brirazo.leica.sketchlibrary.undo.actions.UndoActionCreateLine;
import de.brirazo.leica.sketchlibrary.undo.actions.UndoActionMoveLines;

import java.util.ArrayList;

public class GridTouchListener {

    /**
     * Line chosen by the last tap in scale mode. It is cleared when a scale-mode gesture ends
     * without selecting one.
     */
    private Line selectedLine;
    /**
     * NORMAL between gestures, EDIT_POINT while a point is dragged in scale mode, and CONNECT_LINE
     * after a first tap in drawing mode while it waits for the end point.
     */
    public Mode mode = Mode.NORMAL;
    /**
     * Gesture anchor. It holds the raw down position, which is replaced by the grabbed point
     * during a scale-mode drag, or by the snapped start point of a new line in drawing mode.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    private GridFragment grid;
    /**
     * The constructor replaces this with its own Handler argument.
     */
    Handler handler = new Handler();
    /**
     * Lines that share the dragged point. It is null or empty when no drag is active.
     */
    public ArrayList<Line> connectedLines;
    /**
     * Snapped point at the start of a drag. It is passed to every later getClosestPoint call in
     * the gesture and cleared on UP.
     */
    private PointF dontSnapOnThisPoint;
    /**
     * Last snapped end point drawn during a drawing-mode move, kept so the rubber band is not
     * redrawn for the same point.
     */
    private PointF lastMovedPoint;
    /**
     * Snapped point under the finger at DOWN. UP compares the lift point against it to tell a tap
     * from a drag.
     */
    private PointF closestPointOnDown;
    /**
     * Time of the last NORMAL-mode DOWN in scale mode. A MOVE more than 400 ms later starts a
     * point drag.
     */
    private long actionDownTime;
    private Context context;

    public Handler getHandler() {
        return handler;
    }

    public enum Mode {
        NORMAL,
        CONNECT_LINE,
        EDIT_POINT;
    }


    public GridTouchListener(Handler h, GridFragment grid, Context context) {
        handler = h;
        this.grid = grid;
        this.context = context;
    }


    /**
     * Fires 400 ms after a scale-mode DOWN unless a MOVE or UP removes it first. It only draws the
     * ring and fills connectedLines; the switch to EDIT_POINT happens in the next MOVE.
     */
    Runnable mLongPressed = new Runnable() {
        public void run() {
            JQuery.e("longPresss");

            grid.setTempMode(true);

            PointF p = grid.getNearestPointFromLines(mLastTouchX, mLastTouchY);
            if (p != null) {
                //on long press show the ring around the point we are dragging
                grid.getTempPath().reset();
                int radius = 30;
                grid.getTempPath().addCircle(p.x, p.y, radius, Path.Direction.CW);

                //get lines and enable the start point of the startlines and the end point of the endlines
                connectedLines = grid.getConnectedLines(p);

                for (Line line : connectedLines) {
                    // Each connected line records whether its start sits on the pressed point, so
                    // later moves shift only that end.
                    line.startPointIsMoving = (p.equals(line.getStartPoint()));
                }
            }
        }
    };

    public boolean onTouch(int eAction, final float x, final float y) {
        if (grid.isScaleMode) {
            // Both branches lock on the string literal "", which is interned. Every block in the
            // process that synchronizes on that literal is therefore serialized with these
            // handlers.
            synchronized ("") {
                return handleScaleMode(eAction, x, y);
            }
        } else {
            synchronized ("") {
                return handleEditMode(eAction, x, y);
            }
        }
    }

    private boolean handleScaleMode(int eAction, final float x, final float y) {
        JQuery.d("Action: " + eAction + " mode: " + mode.name() + " connectedLines: " + connectedLines);

        // Masking drops the pointer-index bits before matching.
        switch (eAction & MotionEvent.ACTION_MASK) {
        /* finger down*/
            case MotionEvent.ACTION_DOWN: {
                mLastTouchX = x;
                mLastTouchY = y;
                // Only a fresh gesture arms the long-press timer and stores the down time used by
                // the 400 ms check in MOVE.
                if (mode == Mode.NORMAL) {
                    grid.setTempMode(true);

                    // Cleared so that a later MOVE which finds nothing to drag leaves the
                    // EDIT_POINT branch inactive.
                    connectedLines = null;

                    closestPointOnDown = grid.getClosestPoint(x, y, null, null);

                    actionDownTime = System.currentTimeMillis();

                    handler.postDelayed(mLongPressed, 400);
                }
                return false;
            }

            case MotionEvent.ACTION_MOVE: {
                // Any movement removes the long-press runnable, whether or not it has already run.
                handler.removeCallbacks(mLongPressed);
                //only change the line if the longpress was detected
                if (mode == Mode.NORMAL && (System.currentTimeMillis() - actionDownTime) > 400) { //hover to move the line
                    // The mode changes before the search. If nothing is found, the gesture stays
                    // in EDIT_POINT with connectedLines null, and later MOVEs skip both branches
                    // until UP.
                    mode = Mode.EDIT_POINT;
                    grid.setTempMode(true);

                    //find a point to snap to
                    PointF p = grid.getNearestPointFromLines(x, y);

                    // A text line is looked up as well, but it is used only when no line endpoint
                    // is found.
                    Line lineText = grid.findTextByCoordinate(x, y);

                    dontSnapOnThisPoint = p;

                    if (p != null) {
                        //on long press show the ring around the point we are dragging
                        grid.getTempPath().reset();
                        int radius = 30;
                        grid.getTempPath().addCircle(p.x, p.y, radius, Path.Direction.CW);

                        //get lines and enable the start point of the startlines and the end point of the endlines
                        connectedLines = grid.getConnectedLines(p);

                        // The undo entry is added before the first coordinate of the drag changes.
                        UndoManager.add(new UndoActionMoveLines(context, grid.getSketchId(), connectedLines, grid.metas));

                        for (Line line : connectedLines) {
                            line.startPointIsMoving = (p.equals(line.getStartPoint()));
                        }

                        // The anchor moves to the grabbed point itself rather than the finger
                        // position.
                        mLastTouchX = p.x;
                        mLastTouchY = p.y;
                    } else if (lineText != null) {
                        //on long press show the ring around the point we are dragging
                        grid.getTempPath().reset();
                        int radius = 30;
                        grid.getTempPath().addCircle(lineText.endX, lineText.endY, radius, Path.Direction.CW);

                        // A text line found by coordinate is dragged alone, as a one-element list.
                        connectedLines = new ArrayList<>();

                        connectedLines.add(lineText);

                        UndoManager.add(new UndoActionMoveLines(context, grid.getSketchId(), connectedLines, grid.metas));

                        handler.removeCallbacks(mLongPressed);
                        mLastTouchX = lineText.endX;
                        mLastTouchY = lineText.endY;
                    } else {
                        // Nothing lies under the finger, so the event is not consumed.
                        return false;
                    }
                    return true;
                } else if (mode == Mode.EDIT_POINT && connectedLines != null) {
                    //change the line endpoint (which is also the startpoint of the next wall)
                    //we only change the ones we are connected with

                    PointF p = grid.getClosestPoint(x, y, dontSnapOnThisPoint, connectedLines);

                    grid.getTempPath().reset();
                    for (Line line : connectedLines) {
                        // Dragged lines are marked disabled while they follow the finger; UP and
                        // CANCEL set them back to enabled.
                        line.enabled = false;

                        // A line whose meta is special has both ends collapsed onto the point, so
                        // it moves as a single point. Other lines move only the end flagged by
                        // startPointIsMoving.
                        if (line.getMeta(grid.metas) != null && line.getMeta(grid.metas).isSpecial()) { //it's text
                            line.startX = p.x;
                            line.startY = p.y;
                            line.endX = p.x;
                            line.endY = p.y;
                        } else if (line.startPointIsMoving) {
                            line.startX = p.x;
                            line.startY = p.y;
                        } else {
                            line.endX = p.x;
                            line.endY = p.y;
                        }
                        // Each MOVE writes the new coordinates through updateRecord, so the stored
                        // record follows the drag step by step.
                        line.updateRecord(context);
                        // The temp path was reset above, so only the two rings at the current snap
                        // point remain. They are added once per connected line.
                        grid.getTempPath().addCircle(p.x, p.y, 10, Path.Direction.CW);
                        grid.getTempPath().addCircle(p.x, p.y, 30, Path.Direction.CW);
                    }
                    closestPointOnDown = null;

                    return true;
                }
                break;
            }

            case MotionEvent.ACTION_UP:
                // Passing null removes every pending callback and message on this Handler, not
                // just the long press.
                handler.removeCallbacksAndMessages(null); //remove longpress callback

                // Computed once for all branches. In EDIT_POINT it is the final drop position.
                PointF p = grid.getClosestPoint(x, y, dontSnapOnThisPoint, connectedLines);
                if (mode == Mode.EDIT_POINT && connectedLines != null) {
                    grid.getTempPath().reset();

                    //enable the moved line
                    for (Line line : connectedLines) {
                        // The final snapped point overwrites the flagged end of each dragged line
                        // before the lines are enabled again.
                        if(line.startPointIsMoving){
                            line.startX = p.x;
                            line.startY = p.y;
                        }else{
                            line.endX = p.x;
                            line.endY = p.y;
                        }
                        line.enabled = true;
                    }

                    // Checks whether any dragged line equals a line in grid.lines, ignoring pairs
                    // where either side has a special meta. The first such pair stops both loops.
                    boolean match = false;
                    for (Line inPoint : connectedLines) {
                        for (Line finalLine : grid.lines) {
                            if (inPoint.isEqual(finalLine)) {
                                if (inPoint.getMeta(grid.metas).isSpecial() || finalLine.getMeta(grid.metas).isSpecial()) {
                                    continue;
                                }

                                match = true;
                                break;
                            }
                        }
                        if (match)
                            break;
                    }

                    for (Line finalLine : connectedLines) {
                        /**
                         * Check for duplicate lines
                         */
                        if (match) {
                            // On a match, every dragged line's moving end is shifted down by 19
                            // units. For example, an end at y=200 moves to y=219.
                            if (finalLine.startPointIsMoving) {
                                finalLine.startY += 19;
                            } else {
                                finalLine.endY += 19;
                            }
                        }

                        // Written back whether or not an offset was applied, so the final drop
                        // position is stored.
                        finalLine.updateRecord(context);
                    }

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            GridCalculator.checkForDuplicateLines(grid.lines, grid.metas, grid.getActivity());
                        }
                    }, 200);

                    connectedLines.clear();

                    grid.setTempMode(false);
                } else if (mode == Mode.NORMAL && GridCalculator.pointsVeryNear(p, closestPointOnDown)) {
                    //find a line
                    final Line nearestLine = grid.findLineByCoordinate(mLastTouchX, mLastTouchY);
                    // Tap branch. The line is looked up at the down position, which stays
                    // unchanged in NORMAL mode, not at the lift position.
                    connectedLines = null;

                    grid.getTempPath().reset();

                    JQuery.e("nearestLine: " + nearestLine);
                    if (nearestLine != null) {
                        nearestLine.enabled = true;

                        grid.getTempPath().reset();

                        // Only the first meta belonging to the line is checked. A non-special meta
                        // has the line itself traced into the temp path; a special one draws
                        // nothing.
                        for (Meta m : grid.metas) {
                            if (m.lineId != nearestLine._id)
                                continue;

                            if (!m.isSpecial()) {
                                grid.getTempPath().moveTo(nearestLine.endX, nearestLine.endY);
                                grid.getTempPath().lineTo(nearestLine.startX, nearestLine.startY);
                            }

                            break;
                        }

                        // Context mode starts on a later Handler turn, after this UP returns, at
                        // the down coordinates truncated to int.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                grid.startContextMode(nearestLine, (int) mLastTouchX, (int) mLastTouchY);
                            }
                        });

                        setSelectedLine(nearestLine);
                    } else {
                        grid.setTempMode(false);
                        setSelectedLine(null);
                    }
                } else {
                    grid.setTempMode(false);
                    setSelectedLine(null);
                }

                // Every UP ends the gesture: mode and snap state return to their idle values
                // whichever branch ran.
                mode = Mode.NORMAL;
                closestPointOnDown = null;
                dontSnapOnThisPoint = null;
                return true;

            case MotionEvent.ACTION_CANCEL:
                // The gesture ends where it is: no long press follows, dragged lines show again.
                handler.removeCallbacks(mLongPressed);
                if (connectedLines != null) {
                    for (Line line : connectedLines) {
                        line.enabled = true;
                    }
                }
                grid.setTempMode(false);
                mode = Mode.NORMAL;
                return false;
        }

        return false;
    }

    private boolean handleEditMode(int eAction, final float x, final float y) {
        JQuery.d("Action: " + eAction + " mode: " + mode.name());

        // Line creation by two taps spans two DOWN–UP gestures, linked by CONNECT_LINE and by the
        // anchor that DOWN leaves unchanged in that mode.
        switch (eAction) {
            case MotionEvent.ACTION_UP:

                PointF p = grid.getClosestPoint(x, y, dontSnapOnThisPoint, null);
                JQuery.w("BOOLEAN: " + p + " -_- " + closestPointOnDown);

                // First tap: lifting on the exact grid point that was pressed arms CONNECT_LINE
                // and marks the start with a small circle. PointF.equals compares the coordinates.
                if (p.equals(closestPointOnDown) && mode == Mode.NORMAL) {
                    grid.getTempPath().addCircle(p.x, p.y, 10);
                    mode = Mode.CONNECT_LINE;

                    // The list button stays disabled until a line is created or the wait is
                    // abandoned.
                    grid.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            JQuery.e("SHOW TUTORIAL NNOOOOo!!!");
                            grid.getView().findViewById(R.id.buttonList).setEnabled(false);
                        }
                    });
                    return true;
                } else if (mode == Mode.CONNECT_LINE && GridCalculator.pointsNotNear(p, closestPointOnDown)) {
                    Line line = new Line(mLastTouchX, mLastTouchY, p.x, p.y, grid.getSketchId());
                    // addRecord runs before the meta and undo entries are built, and both read
                    // line._id afterwards.
                    line.addRecord(context);

                    String lineName = context.getString(R.string.line_name);
                    if(!lineName.endsWith(" ")) {
                        lineName += " ";
                    }

                    Meta meta = new Meta(line._id, grid.getSketchId(), lineName + (grid.lines.size() + 1), "", "", "");
                    // Endings are enabled only when the sketch has a background image URL.
                    meta.setEndingsEnabled(grid.getSketch().bmpUrl != null);
                    meta.addRecord(context);
                    JQuery.d("NEW LINE: " + line.getStartPoint() + " -- " + line.getEndPoint());

                    UndoManager.add(new UndoActionCreateLine(context, grid.getSketchId(), line._id));

                    // Creating a line by the two-tap route is reported to both the analytics
                    // Tracker and Firebase Analytics.
                    Tracker t = ((LeicaApplication) grid.getActivity().getApplication()).getTracker();
                    t.send(new HitBuilders.EventBuilder().setCategory("Drawing").setAction("Line").build());

                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                    mFirebaseAnalytics.logEvent("Drawing_Line", null);

                    grid.setTempMode(false);

                    mode = Mode.NORMAL;

                    // toggleScaleMode is called after each new line, and the tutorial step is
                    // chosen after a delay.
                    grid.toggleScaleMode();

                    grid.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            grid.getView().findViewById(R.id.buttonList).setEnabled(true);
                        }
                    });

                    grid.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            JQuery.e("SHOW TUTORIAL!!!");
                            // Bluetooth service state 3 selects tutorial 3; any other state
                            // selects tutorial 2.
                            if(DistoBluetoothService.getInstance().getState() == 3) {
                                grid.showTutorial(3); //enter scale
                            }else {
                                grid.showTutorial(2);
                            }
                        }
                    }, 200);
                    return true;
                } else if (grid.getSketch().bmpUrl == null && !p.equals(closestPointOnDown)) { //if there's no image
                    Line line = new Line(mLastTouchX, mLastTouchY, p.x, p.y, grid.getSketchId());

                    // A new line equal to an existing non-special line has its end moved down by
                    // 19 units. Existing lines with special metas are skipped in the comparison.
                    boolean match = false;
                    for (Line finalLine : grid.lines) {
                        if (line.isEqual(finalLine)) {
                            if (finalLine.getMeta(grid.metas).isSpecial()) {
                                continue;
                            }

                            match = true;
                            break;
                        }
                    }

                    if (match) {
                        line.endY += 19;
                    }

                    // The offset is applied before addRecord, so the stored line already carries
                    // it.
                    line.addRecord(context);

                    String lineName = context.getString(R.string.line_name);
                    if(!lineName.endsWith(" ")) {
                        lineName += " ";
                    }

                    Meta meta = new Meta(line._id, grid.getSketchId(), lineName + (grid.lines.size() + 1), "", "", "");
                    meta.setEndingsEnabled(grid.getSketch().bmpUrl != null);
                    meta.addRecord(context);

                    UndoManager.add(new UndoActionCreateLine(context, grid.getSketchId(), line._id));

                    grid.setTempMode(false);
                    mode = Mode.NORMAL;
                    grid.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            grid.getView().findViewById(R.id.buttonList).setEnabled(true);
                        }
                    });
                    grid.toggleScaleMode();

                    grid.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The tutorial choice is the same as in the other branches, but it
                            // runs after 400 ms instead of 200.
                            JQuery.e("SHOW TUTORIAL122  !!!");
                            if(DistoBluetoothService.getInstance().getState() == 3) {
                                grid.showTutorial(3); //enter scale
                            }else {
                                grid.showTutorial(2);
                            }
                        }
                    }, 400);
                    return true;
                } else if (grid.getSketch().bmpUrl != null && GridCalculator.pointsNotNear(closestPointOnDown, p)) {
                    Line line = new Line(mLastTouchX, mLastTouchY, p.x, p.y, grid.getSketchId());

                    boolean match = false;
                    for (Line finalLine : grid.lines) {
                        if (line.isEqual(finalLine)) {
                            if (finalLine.getMeta(grid.metas).isSpecial()) {
                                continue;
                            }

                            match = true;
                            break;
                        }
                    }

                    if (match) {
                        line.endY += 19;
                    }

                    line.addRecord(context);

                    String lineName = context.getString(R.string.line_name);
                    if(!lineName.endsWith(" ")) {
                        lineName += " ";
                    }

                    Meta meta = new Meta(line._id, grid.getSketchId(), lineName + (grid.lines.size() + 1), "", "", "");
                    meta.setEndingsEnabled(grid.getSketch().bmpUrl != null);
                    meta.addRecord(context);

                    UndoManager.add(new UndoActionCreateLine(context, grid.getSketchId(), line._id));

                    grid.setTempMode(false);

                    mode = Mode.NORMAL;
                    grid.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            grid.getView().findViewById(R.id.buttonList).setEnabled(true);
                        }
                    });

                    grid.toggleScaleMode();
                    grid.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            JQuery.e("SHOW TUTORIAL!!!");
                            if(DistoBluetoothService.getInstance().getState() == 3) {
                                grid.showTutorial(3); //enter scale
                            }else {
                                grid.showTutorial(2);
                            }
                        }
                    }, 200);
                    return true;
                } else if (grid.getSketch().bmpUrl != null && GridCalculator.pointsNotNear(closestPointOnDown, p) == false) {
                    // With a background image, a lift near the pressed point, but not on it, also
                    // arms CONNECT_LINE.
                    grid.getTempPath().reset();
                    grid.getTempPath().addCircle(p.x, p.y, 10, Path.Direction.CCW);
                    mode = Mode.CONNECT_LINE;
                    grid.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            JQuery.e("SHOW TUTORIAL NOOO!!!");
                            grid.getView().findViewById(R.id.buttonList).setEnabled(false);
                        }
                    });
                    return true;
                } else {
                    // This branch is reached, for instance, when there is no image and the lift
                    // lands on the exact pressed point while CONNECT_LINE is armed. It drops the
                    // wait, and the method returns false.
                    grid.setTempMode(false);
                    mode = Mode.NORMAL;
                    grid.getView().post(new Runnable() {
                        @Override
                        public void run() {
                            grid.getView().findViewById(R.id.buttonList).setEnabled(true);
                        }
                    });
                    grid.getView().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            JQuery.e("SHOW TUTORIAL!!!");
                            if(DistoBluetoothService.getInstance().getState() == 3) {
                                grid.showTutorial(3); //enter scale
                            }else {
                                grid.showTutorial(2);
                            }
                        }
                    }, 200);
                }

                return false;

            case MotionEvent.ACTION_MOVE:
                // This handler ignores moves while a point drag is active.
                if (mode == Mode.EDIT_POINT)
                    break;

                p = grid.getClosestPoint(x, y);

                // The snapped point repeats while the finger stays near one grid point, so the
                // temp path is rebuilt only when the snap target changes.
                if (lastMovedPoint != null && lastMovedPoint.equals(p)) {
                    JQuery.e("ENDPOINT NOT CHANGED");
                    return true;
                } else {
                    lastMovedPoint = p;
                    grid.getTempPath().reset();

                    // Draws a rubber band from the anchor to the snapped point, with a small
                    // circle at each end and a larger ring at the finger.
                    grid.getTempPath().moveTo(mLastTouchX, mLastTouchY);
                    grid.getTempPath().lineTo(p.x, p.y);
                    grid.getTempPath().addCircle(mLastTouchX, mLastTouchY, 10, Path.Direction.CW);
                    grid.getTempPath().addCircle(p.x, p.y, 10, Path.Direction.CW);
                    grid.getTempPath().addCircle(p.x, p.y, 30, Path.Direction.CW);
                    return true;
                }

            case MotionEvent.ACTION_DOWN:
                grid.setTempMode(true);

                // The tutorial stays visible while the second tap of a line is awaited.
                if (mode != Mode.CONNECT_LINE) {
                    grid.hideTutorial();
                }

                // Only a fresh gesture resets the anchor. In CONNECT_LINE, the first tap's point
                // is kept as the line start.
                if (mode == Mode.NORMAL) {
                    p = grid.getClosestPoint(x, y, null, null);
                    closestPointOnDown = p;
                    mLastTouchX = p.x;
                    mLastTouchY = p.y;
                    grid.getTempPath().moveTo(p.x, p.y);
                }
                break;
        }

        return false;
    }

    public void setSelectedLine(Line line) {
        selectedLine = line;
    }

    public void killLongPress() {
        // Lets callers outside the touch handlers cancel a pending long press.
        handler.removeCallbacks(mLongPressed);
    }

    public Line getSelectedLine() {
        return selectedLine;
    }
}
