/*
 * Snaps touch points to line ends, hit-tests lines and text labels, finds closed rooms and
 * rescales drawn lines to measured lengths. Lines join only where end points are exactly equal as
 * floats, and the chain walks in computePolygons, doMagicScale and doMagicRectScale all step
 * through getEndLineAtPoint and getStartLineAtPoint, which stop wherever zero or several other
 * lines meet. Line and Meta records are paired through Line.getMeta or Meta.lineId, and changed
 * geometry is written back with updateRecord or removed with deleteRecord on the given Context.
 * doMagicRectScale first asks doMagicScale, with ignoreUndo true, only for the chosen line's new
 * end points, then shifts the rest of the room itself and records one undo action.
 */
package de.brirazo.leica.sketchlibrary.classes;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.badlogic.gdx.math.Vector2;

import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.libgdx.LeicaClass;
import de.brirazo.leica.sketchlibrary.undo.UndoManager;
import de.brirazo.leica.sketchlibrary.undo.actions.UndoActionMoveLines;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * This class is for doing all the grid calculation methods for the overlayObject
 * (automatically scale rooms or snap points to line ends)
 *
 */
public class GridCalculator {

    /**
     * Calculates the closest point from point {@code x}, {@code y} based on the given {@code lines} array and returns the corresponding PointF.
     * If one point is equal to the dontSnap point, the grid point is returned.
     */
    public PointF getClosestPoint(float x, float y, ArrayList<Line> lines, PointF dontSnap, LeicaClass leicaclass, ArrayList<Line> connectedLines) {
        // The grid point is the fallback result; it is returned without any snapping when the
        // sketch has no bmpUrl, and in that case also without clamping to the canvas.
        PointF putHere = leicaclass.toGrid(x,y);
        JQuery.d("TOGRID: " + putHere.toString());
        if(leicaclass.getSketch().bmpUrl != null) {
            // Snapping is skipped when the dragged point belongs to exactly one line and that
            // line's meta is special; with no connected lines, or several, snapping goes ahead.
            if ((connectedLines == null || connectedLines.size() != 1 || !connectedLines.get(0).getMeta(leicaclass.grid.metas).isSpecial())) {
                if (lines != null) {
                    synchronized ("") {
                        for (Line line : lines) {
                            // Uses the already gridded point and the current zoom, so the snap
                            // radius is 45 * min(1.2, zoom); the first line in list order with an
                            // end point inside that radius wins, not the nearest over all lines.
                            PointF p = getNearestLinePoint(line, putHere.x, putHere.y, leicaclass.getZoom());
                            if (p != null) {
                                if (connectedLines != null) {
                                    boolean containsL = false;
                                    // Lines already attached to the dragged point are matched by
                                    // _id and skipped, so a point cannot snap onto the ends of its
                                    // own lines.
                                    for (Line l : connectedLines) {
                                        if (l._id == line._id) {
                                            containsL = true;
                                            break;
                                        }
                                    }
                                    if (containsL) {
                                        continue;
                                    }
                                }
                                // When the snap target is exactly the excluded point, the search
                                // stops and the grid point is returned as is, instead of trying
                                // later lines.
                                if (dontSnap != null && p.equals(dontSnap.x, dontSnap.y)) {
                                    return putHere;
                                }
                                // Clamps the snapped point into the canvas: with a width of 800, x
                                // = 820 becomes 800 and x = -5 becomes 0; y is bounded by the
                                // height the same way.
                                p = new PointF(Math.max(0, Math.min(p.x, leicaclass.getWidth())),
                                        Math.max(0, Math.min(p.y, leicaclass.getHeight())));
                                return p;
                            }
                        }
                    }
                }
                // No line end was in range, so the grid point itself is clamped the same way.
                putHere = new PointF(Math.max(0, Math.min(putHere.x, leicaclass.getWidth())),
                        Math.max(0, Math.min(putHere.y, leicaclass.getHeight())));
            }
        }
        return putHere;
    }

    /**
     * Finds the nearest point on a line based on point {@code x}, {@code y}.
     * The calculation is based on a zoom factor {@code scale}
     */
    public PointF getNearestLinePoint(Line selectedLine, float x, float y, float scale) {
        PointF putHere = selectedLine.getEndPoint();
        // Plain Euclidean distances from the touch to both ends of the line.
        double dx1 = Math.pow(Math.abs(selectedLine.startX - x), 2);
        double dy1 = Math.pow(Math.abs(selectedLine.startY - y), 2);
        double dist1 = Math.sqrt(dx1 + dy1);
        double dx2 = Math.pow(Math.abs(selectedLine.endX - x), 2);
        double dy2 = Math.pow(Math.abs(selectedLine.endY - y), 2);
        double dist2 = Math.sqrt(dx2 + dy2);
        // The radius grows with zoom up to a cap: scale 0.5 gives 22.5, scale 1 gives 45, and any
        // scale of 1.2 or more gives 54. Only when both ends lie beyond it is there no snap.
        if(dist1>45* Math.min(1.2f,scale) && dist2>45*Math.min(1.2f,scale)){
            putHere = null;
        } else if(dist2 > dist1){
            putHere = selectedLine.getStartPoint();
        }
        return putHere;
    }

    /**
     * Calculates if points are not near based on a threshold of 45
     */
    public static boolean pointsNotNear(PointF closestPointOnDown, PointF closestPoint) {
        // A null down point counts as not near; the threshold is fixed in canvas units and not
        // scaled by zoom. closestPoint must be non-null whenever closestPointOnDown is non-null,
        // since its fields are read.
        return closestPointOnDown == null || (dist_Point_to_Point(closestPoint, closestPointOnDown) > 45);
    }

    /**
     * Calculates if points are near based on a threshold of 10
     */
    public static boolean pointsVeryNear(PointF closestPointOnDown, PointF closestPoint) {
        // Here a null on either side counts as very near, the opposite of pointsNotNear, and the
        // distance must be strictly below 10.
        return closestPointOnDown == null || closestPoint == null || dist_Point_to_Point(closestPoint, closestPointOnDown) < 10;
    }

    /**
     * This method looks for a line that is near the coordinate {@code x}, {@code y}. If the line is smaller than a certain distance
     * the line is returned, otherwise null is returned.
     */
    public Line findLineByCoordinate(ArrayList<Line> lines, float x, float y, ArrayList<Meta> metas, float mScaleFactor, boolean textMode, boolean linePutMode) {
        double distNew;
        Line nearest = null;

        // Each line gets a tempDistance from every meta whose lineId matches; a line with no
        // matching meta keeps whatever tempDistance it already held.
        for (Line line : lines) {
            for (Meta meta : metas) {
                if (line._id == meta.lineId) {
                    // Special metas are hit-tested separately unless the caller is placing a line,
                    // in which case they are measured like ordinary lines.
                    if (meta.isSpecial() && !linePutMode) {
                        // A distance of -1 marks a text-only meta: the test is whether the touch
                        // falls inside its text rectangle, giving 0.1 for a hit and the sentinel
                        // 10010101 for a miss, far above the 45 cutoff below.
                        if(meta.distance == -1) {
                            RectF textRect = meta.getRectOfText(line, Math.min(1.2f,mScaleFactor));
                            JQuery.d("RECT: " + textRect.toString() + " x: " + x + " y: " + y + " sizeof: " + meta.getSizeOfText() + " contains: " + textRect.contains(x, y));
                            if (textRect.contains(x, y)) {
                                line.tempDistance = 0.1f;
                            } else {
                                line.tempDistance = 10010101f;
                            }
                        } else {
                            // Other special metas are picked by the distance from the touch to the
                            // line's end point only.
                            distNew = dist_Point_to_Point(line.getEndPoint(), new PointF(x, y));
                            if (Double.isNaN(distNew))
                                distNew = 10010101f;
                            line.tempDistance = distNew;
                        }
                    }
                    else {
                        // Ordinary lines use distance to the segment; in text mode they are pushed
                        // to the sentinel so only special metas can be picked.
                        distNew = pointToLineDistance(new PointF(x, y), line);
                        if (Double.isNaN(distNew) || textMode)
                            distNew = 10010101f;
                        line.tempDistance = distNew;
                    }
                }
            }
        }

        // Sorts the caller's list in place, ascending. Distances are truncated to int for the
        // comparison, so 0.1 and 0.9 compare as equal; Collections.sort is stable, so such lines
        // keep their earlier relative order.
        Collections.sort(lines, new Comparator<Line>() {
            @Override
            public int compare(Line arg0, Line arg1) {

                Integer dist1 = (int) arg0.tempDistance;
                Integer dist2 = (int) arg1.tempDistance;
                return dist1.compareTo(dist2);
            }

        });

        // If the distance of the two closest lines are equal this method calculates the distance to the line and not the endPoint.
        if (lines.size() > 1 && lines.get(0).tempDistance == lines.get(1).tempDistance) {
            double dist1 = pointToLineDistance(new PointF(x, y), lines.get(0));
            double dist2 = pointToLineDistance(new PointF(x, y), lines.get(1));
            if (dist1 < dist2) {
                nearest = lines.get(0);
            } else {
                nearest = lines.get(1);
            }
        } else if (lines.size() > 0) {
            nearest = lines.get(0);
        }
        // The cutoff of 45 is not scaled by zoom, and the sentinel can never pass it; an empty
        // list returns null.
        if (nearest != null && nearest.tempDistance < 45) {
            return nearest;
        }
        return null;
    }

    /**
     * Calculates the distance from a {@link PointF} {@code p} to a {@link Line}
     */
    private double pointToLineDistance(PointF p, Line line) {
        // End point is passed first and start second; the result is the point's distance to the
        // segment between them.
        return Vector2D.distToSegment(line.getEndPoint(), line.getStartPoint(), p);
    }

    /**
     * Calculates all connected lines based on {@code allLines}
     */
    public ArrayList<Line> getConnectedLines(ArrayList<Line> allLines, ArrayList<Meta> metas, PointF p) {
        // The result is empty when no line touches p; matching is by exact coordinates.
        ArrayList<Line> lines = new ArrayList<>();
        for (Line line : allLines) {
            // A line whose start and end both equal p is counted once because of the else-if.
            if (line.getStartPoint().x == p.x && line.getStartPoint().y == p.y) {
                if (!line.getMeta(metas).isSpecial()) {
                    lines.add(line);
                }
                else {
                    // A special line at p wins outright: everything collected so far is dropped
                    // and the loop stops, so the result is that single line, the shape
                    // getClosestPoint checks to skip snapping.
                    lines.clear();
                    lines.add(line);
                    break;
                }
            }

            else if (line.getEndPoint().x == p.x && line.getEndPoint().y == p.y) {
                if (!line.getMeta(metas).isSpecial()) {
                    lines.add(line);
                }
                else {
                    lines.clear();
                    lines.add(line);
                    break;
                }
            }
        }
        return lines;
    }

    /**
     * Calculates the nearest point from {@code lines} based on a coordinate {@code x}, {@code y}
     */
    public PointF getNearestPointFromLines(ArrayList<Line> lines, float x, float y, float mScaleFactor) {
        PointF nearestLinePoint = null;
        // Returns the first end point within the zoom-scaled radius in list order, or null when
        // the list is empty or no end is in range.
        for (Line line: lines) {
            nearestLinePoint = getNearestLinePoint(line, x, y, mScaleFactor);
            if (nearestLinePoint != null) {
                return nearestLinePoint;
            }
        }
        return nearestLinePoint;
    }

    /**
     * Looks for the first pair of equal, non-special lines and deletes one of them.
     * A line that was measured and not edited by hand is kept in favour of the other one.
     */
    public static void checkForDuplicateLines(ArrayList<Line> lines, ArrayList<Meta> metas, Context context) {
        // No line is removed from the lists here; only records are deleted and updated.
        for (Line line1 : lines) {
            Line line2 = null;
            // The candidate is the first line in list order for which line1.isEqual is true while
            // neither meta is special.
            for (Line candidate : lines) {
                if (line1.isEqual(candidate) && !line1.getMeta(metas).isSpecial() && !candidate.getMeta(metas).isSpecial()) {
                    line2 = candidate;
                    break;
                }
            }
            if (line2 == null) {
                continue;
            }
            Meta meta1 = line1.getMeta(metas);
            Meta meta2 = line2.getMeta(metas);
            // Keep rule: a line with a measured distance that was not edited by hand survives.
            // line1 is checked first, then line2, and when neither qualifies line1 survives by
            // default.
            if (meta1.manuallyEdited == 0 && meta1.distance != 0f) {
                line2.deleteRecord(context);
                meta2.deleteRecord(context);
                // The survivor is flagged ignoreOnPolygon, which makes computePolygons leave it
                // out of room detection.
                line1.ignoreOnPolygon = true;
                line1.updateRecord(context);
            } else if (meta2.manuallyEdited == 0 && meta2.distance != 0f) {
                line1.deleteRecord(context);
                meta1.deleteRecord(context);
                line2.ignoreOnPolygon = true;
                line2.updateRecord(context);
            } else {
                line2.deleteRecord(context);
                meta2.deleteRecord(context);
                line1.ignoreOnPolygon = true;
                line1.updateRecord(context);
            }
            // Ends the outer loop after one pair, so a list with several duplicate pairs needs one
            // call per pair.
            break;
        }
    }

    /**
     * Follows connected lines to find closed polygons.
     * Returns an array holding the paths, the lines of each path and the triangles of each path.
     */
    public static ArrayList[] computePolygons(ArrayList<Line> linesOriginal, ArrayList<Meta> metas) {
        ArrayList<ArrayList<Line>> lineArray = new ArrayList<ArrayList<Line>>();
        ArrayList<Line> usedLines = new ArrayList<Line>();
        ArrayList<Path> paths = new ArrayList<Path>();
        ArrayList<List<Vector2>> triangles = new ArrayList<>();

        // don't count ignored lines
        ArrayList<Line> lines = new ArrayList<>();
        // Builds a filtered copy, so the caller's list is untouched and ignored lines can never
        // join or close a polygon.
        for(Line line: linesOriginal) {
            if(!line.ignoreOnPolygon) {
                lines.add(line);
            }
        }

        EarClippingTriangulator triangulator = new EarClippingTriangulator();
        for(Line line: lines) {
            //New Path
            if(!usedLines.contains(line) && (line.getMeta(metas) == null || !line.getMeta(metas).isSpecial())) {
                ArrayList<Line> pathedLines = new ArrayList<Line>();
                ArrayList<PointF> pathPoints = new ArrayList<PointF>();
                pathPoints.add(line.getStartPoint());
                pathPoints.add(line.getEndPoint());
                // mustStart is the seed's start point; the polygon counts as closed only if the
                // walk finally steps back onto the seed through this point.
                PointF mustStart = line.getStartPoint();
                // lastPoint starts at (0,0); it holds the point the walk arrived through, so the
                // next step leaves from the current line's other end.
                PointF lastPoint = new PointF();
                Line currentLine = line;

                while (true) {
                    // Leave from the end point unless that is where the walk came in, then from
                    // the start point. For the seed, the walk leaves from its end.
                    PointF gridP = currentLine.getEndPoint();
                    if(gridP.equals(lastPoint.x, lastPoint.y)) {
                        gridP = currentLine.getStartPoint();
                    }
                    // Both helpers return a line only when exactly one other line meets gridP that
                    // way, so any branching corner ends the walk.
                    Line endLine = getEndLineAtPoint(lines, gridP, currentLine);
                    Line startLine = getStartLineAtPoint(lines, gridP, currentLine);
                    // A line ending at gridP is preferred over one starting there. The seed is not
                    // in usedLines, which lets the walk step back onto it: arriving through its
                    // start sets lastPoint to mustStart, and the next step finds only used lines
                    // and breaks.
                    if(endLine != null && !usedLines.contains(endLine)) {
                        currentLine = endLine;
                        // Points are appended in walk order; only the far point of each new line
                        // is new, because its near point equals gridP and is already listed.
                        if (!containsPoint(pathPoints, currentLine.getEndPoint())) {
                            pathPoints.add(currentLine.getEndPoint());
                        }
                        if (!containsPoint(pathPoints, currentLine.getStartPoint())) {
                            pathPoints.add(currentLine.getStartPoint());
                        }
                        lastPoint = gridP;
                        usedLines.add(currentLine);
                        pathedLines.add(currentLine);
                    } else if (startLine != null && !usedLines.contains(startLine)) {
                        currentLine = startLine;
                        if (!containsPoint(pathPoints, currentLine.getEndPoint())) {
                            pathPoints.add(currentLine.getEndPoint());
                        }
                        if (!containsPoint(pathPoints, currentLine.getStartPoint())) {
                            pathPoints.add(currentLine.getStartPoint());
                        }
                        lastPoint = gridP;
                        usedLines.add(currentLine);
                        pathedLines.add(currentLine);
                    } else {
                        break;
                    }
                }
                // Needs at least three distinct corners and a walk that closed on the seed's
                // start. Example: a square A-B-C-D seeded with A to B visits B, C, D and returns
                // to A, giving four points.
                if(pathPoints.size() > 2 && lastPoint.equals(mustStart.x, mustStart.y)) {
                    List<Vector2> verts = new ArrayList<Vector2>();

                    Path path = new Path();
                    path.setFillType(Path.FillType.WINDING);
                    // The same corner order feeds both the Android Path and the vertex list for
                    // triangulation.
                    verts.add(new Vector2(pathPoints.get(0).x,pathPoints.get(0).y));
                    path.moveTo(pathPoints.get(0).x, pathPoints.get(0).y);
                    for(int i=1; i<pathPoints.size(); i++) {
                        PointF p = pathPoints.get(i);
                        path.lineTo(p.x, p.y);
                        verts.add(new Vector2(p.x,p.y));
                    }
                    paths.add(path);
                    lineArray.add(pathedLines);
                    triangles.add(triangulator.computeTriangles(verts));


                }



            }
        }
        // The three lists are index-aligned: element i of paths, lineArray and triangles describes
        // the same polygon. The raw array type means callers cast each entry.
        return new ArrayList[] {paths, lineArray, triangles};

    }

    /**
     * Checks if a {@link ArrayList<PointF>} contains a given {@link PointF}.
     */
    private static boolean containsPoint(ArrayList<PointF> points, PointF point) {
        for(PointF p: points) {
            // Exact float comparison, so points that differ by rounding count as different
            // corners.
            if(p.equals(point.x, point.y)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the only {@link Line} other than {@code except} whose end point is {@code point},
     * or null if there is none or more than one.
     */
    public static Line getEndLineAtPoint(ArrayList<Line> lines, PointF point, Line except) {
        // Exact coordinate match, with except excluded by reference. Returning null for several
        // matches makes every branch point stop the chain walks in this class.
        ArrayList<Line> result = new ArrayList<Line>();
        for(Line line: lines) {
            if(line != except) {
                if(line.endX == point.x && line.endY == point.y) {
                    result.add(line);
                }
            }
        }
        if(result.size() == 1) {
            return result.get(0);
        }
        return null;
    }

    /**
     * Similar to getEndLineAtPoint,
     * but works by the starting point of {@link Line}.
     */
    public static Line getStartLineAtPoint(ArrayList<Line> lines, PointF point, Line except) {
        ArrayList<Line> result = new ArrayList<Line>();
        for(Line line: lines) {
            // except is excluded with equals() here, but by reference in getEndLineAtPoint.
            if(!line.equals(except)) {
                if(line.startX == point.x && line.startY == point.y) {
                    result.add(line);
                }
            }
        }
        if(result.size() == 1) {
            return result.get(0);
        }
        return null;
    }

    // Euclidean distance between two points
    public static double dist_Point_to_Point(PointF p1, PointF p2) {
        // Example: (0,0) and (3,4) are 5 apart.
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * Scales a rectangular room along {@code lineCur} and moves the connected lines accordingly.
     */
    public void doMagicRectScale(Context context, ArrayList<Line> lines, ArrayList<Meta> metas, Line lineCur, int width, int height, LeicaClass leicaclass) {
        // connectedLines is both the visited set for the walk and the set of lines shifted
        // afterwards.
        ArrayList<Line> connectedLines = new ArrayList<>();
        connectedLines.add(lineCur);
        PointF origStartPoint = lineCur.getStartPoint();
        PointF origEndPoint = lineCur.getEndPoint();
        ArrayList<Line> leftToRight = new ArrayList<>();
        ArrayList<Line> upToDown = new ArrayList<>();
        ArrayList<Line> rightToLeft = new ArrayList<>();
        ArrayList<Line> downToUp = new ArrayList<>();


        PointF lastPoint = new PointF();
        Line currentLine = lineCur;
        boolean isValid = true;
        // The chosen line must be axis-aligned. A horizontal line is filed as left-to-right and
        // the walk starts from its right end; a vertical line is filed as up-to-down and starts
        // from its lower end, the one with larger y. A diagonal line makes the whole call do
        // nothing.
        if (currentLine.getStartPoint().y == currentLine.getEndPoint().y) {
            leftToRight.add(currentLine);
            if (currentLine.getStartPoint().x < currentLine.getEndPoint().x)
                lastPoint = currentLine.getEndPoint();
            else
                lastPoint = currentLine.getStartPoint();
        } else if (currentLine.getStartPoint().x == currentLine.getEndPoint().x) {
            upToDown.add(currentLine);
            if (currentLine.getStartPoint().y < currentLine.getEndPoint().y)
                lastPoint = currentLine.getEndPoint();
            else
                lastPoint = currentLine.getStartPoint();
        } else {
            isValid = false;
        }

        while (isValid) {
            // Same unique-neighbour walk as in computePolygons; it ends at a branch, a dead end,
            // or when the only neighbour is already collected.
            Line endLine = getEndLineAtPoint(lines, lastPoint, currentLine);
            Line startLine = getStartLineAtPoint(lines, lastPoint, currentLine);
            if (endLine != null && !connectedLines.contains(endLine)) {
                currentLine = endLine;
                connectedLines.add(currentLine);
                // A line ending at lastPoint is entered at its end, and its direction follows from
                // where its start lies. Example: lastPoint (100,0) and a horizontal line starting
                // at (40,0) go right-to-left.
                if(currentLine.getStartPoint().y == currentLine.getEndPoint().y) {
                    if (lastPoint.x < currentLine.getStartPoint().x)
                        leftToRight.add(currentLine);
                    else
                        rightToLeft.add(currentLine);
                } else if(currentLine.getStartPoint().x == currentLine.getEndPoint().x) {
                    if (lastPoint.y < currentLine.getStartPoint().y)
                        upToDown.add(currentLine);
                    else
                        downToUp.add(currentLine);
                } else {
                    // Any diagonal line in the chain invalidates the room, and nothing is changed.
                    isValid = false;
                    break;
                }
                // The walk continues from the far end of the line just entered.
                lastPoint = currentLine.getStartPoint();

            } else if (startLine != null && !connectedLines.contains(startLine)) {
                currentLine = startLine;
                connectedLines.add(currentLine);
                if(currentLine.getStartPoint().y == currentLine.getEndPoint().y) {
                    // For a line starting at lastPoint the far end is its end point, so direction
                    // is judged from that instead.
                    if (lastPoint.x < currentLine.getEndPoint().x)
                        leftToRight.add(currentLine);
                    else
                        rightToLeft.add(currentLine);
                } else if(currentLine.getStartPoint().x == currentLine.getEndPoint().x) {
                    if (lastPoint.y < currentLine.getEndPoint().y)
                        upToDown.add(currentLine);
                    else
                        downToUp.add(currentLine);
                } else {
                    isValid = false;
                    break;
                }
                lastPoint = currentLine.getEndPoint();

            } else {
                break;
            }

        }

        if(isValid) {
            // the opposite side of the start line must not contain a measured line
            if (upToDown.contains(lineCur) && downToUp.size() > 0) {
                for(Line line: downToUp) {
                    if(line.getMeta(metas).distance > 0) {
                        isValid = false;
                        break;
                    }
                }
            } else if (leftToRight.contains(lineCur) && rightToLeft.size() > 0) {
                for(Line line: rightToLeft) {
                    if(line.getMeta(metas).distance > 0) {
                        isValid = false;
                        break;
                    }
                }
            }
        }

        JQuery.d("isValid 2: " + isValid);
        if(isValid) {
            // ignoreUndo true makes doMagicScale only compute the chosen line's new end points
            // without changing any line. All four values -1 means no scaling was possible.
            Vector4d changeVec = doMagicScale(context, lines, metas, lineCur, true);
            if (changeVec.v[0] == -1 && changeVec.v[1] == -1 && changeVec.v[2] == -1 && changeVec.v[3] == -1) {
                return;
            }
            JQuery.e("start: " + lineCur.getStartPoint() + " END: " + lineCur.getEndPoint() + " --------");
            PointF start = new PointF(changeVec.v[0], changeVec.v[1]);
            PointF end = new PointF(changeVec.v[2], changeVec.v[3]);

            // The chosen line's old values are captured before its coordinates change, so the undo
            // action restores it too.
            ArrayList<ContentValues> oldValues = new ArrayList<>();
            oldValues.add(lineCur.getContentValues());
            lineCur.startX = start.x;
            lineCur.startY = start.y;
            lineCur.endX= end.x;
            lineCur.endY = end.y;
            lineCur.updateRecord(context);
            JQuery.e("start: " + lineCur.getStartPoint() + " END: " + lineCur.getEndPoint());
            float moveToX = 0;
            float moveToY = 0;
            boolean endPointMoved = false;
            // Whichever end stayed put tells which side moved; moveToX and moveToY are the shift
            // of the moved end, original minus new. If both ends changed, both shifts stay 0 and
            // the other lines are only recorded, not moved.
            if (origStartPoint.equals(lineCur.getStartPoint())) {
                moveToX = origEndPoint.x - lineCur.getEndPoint().x;
                moveToY = origEndPoint.y - lineCur.getEndPoint().y;

                JQuery.e("END POINT HAS MOVED");
                endPointMoved = true;

            } else if(origEndPoint.equals(lineCur.getEndPoint())) {
                moveToX = origStartPoint.x - lineCur.getStartPoint().x;
                moveToY = origStartPoint.y - lineCur.getStartPoint().y;

                JQuery.e("START POINT HAS MOVED");
            }
            JQuery.e("moveToX: " + moveToX + " moveToY: " + moveToY);
            // Each other line's old values are saved before any of its coordinates are touched;
            // only one axis is shifted, since the chosen line is axis-aligned.
            for (Line line: connectedLines) {
                if(line._id == lineCur._id) {
                    JQuery.d("GOT CURRENT!!!!");
                    continue;
                }
                oldValues.add(line.getContentValues());
                if(endPointMoved) {
                    if(moveToX != 0) {
                        // For a left-to-right line whose end moved, every point at or right of the
                        // original end x shifts. Example: start 50, end 120 becomes 100, moveToX =
                        // 20, so points at x >= 120 move left by 20 and the far wall lands at 100;
                        // if the end grows, they move right.
                        if (lineCur.getEndPoint().x > lineCur.getStartPoint().x) { // 100 > 50
                            if (lineCur.getEndPoint().x < origEndPoint.x) { // OLD: (100 < 120)
                                if(line.getStartPoint().x >= origEndPoint.x) {
                                    line.startX = line.startX - Math.abs(moveToX);
                                }
                                if(line.getEndPoint().x >= origEndPoint.x) {
                                    line.endX = line.endX - Math.abs(moveToX);
                                }
                            } else {
                                if(line.getStartPoint().x >= origEndPoint.x) {
                                    line.startX = line.startX + Math.abs(moveToX);
                                }
                                if(line.getEndPoint().x >= origEndPoint.x) {
                                    line.endX = line.endX + Math.abs(moveToX);
                                }
                            }
                        } else {
                            // For a right-to-left line, points at or left of the original end x
                            // move, left when the new end x is smaller, otherwise right.
                            if (lineCur.getEndPoint().x < origEndPoint.x) {
                                if(line.getStartPoint().x <= origEndPoint.x) {
                                    line.startX = line.startX - Math.abs(moveToX);
                                }
                                if(line.getEndPoint().x <= origEndPoint.x) {
                                    line.endX = line.endX - Math.abs(moveToX);
                                }
                            } else {
                                if(line.getStartPoint().x <= origEndPoint.x) {
                                    line.startX = line.startX + Math.abs(moveToX);
                                }
                                if(line.getEndPoint().x <= origEndPoint.x) {
                                    line.endX = line.endX + Math.abs(moveToX);
                                }
                            }
                        }
                    } else if(moveToY != 0) {
                        // Vertical line with the end above the start (smaller y): points at or
                        // above the original end y move by |moveToY|, up when the end moved up,
                        // otherwise down.
                        if (lineCur.getEndPoint().y < lineCur.getStartPoint().y) {
                            if (lineCur.getEndPoint().y < origEndPoint.y) {
                                if(line.getStartPoint().y <= origEndPoint.y) {
                                    line.startY = line.startY - Math.abs(moveToY);
                                }
                                if(line.getEndPoint().y <= origEndPoint.y) {
                                    line.endY = line.endY - Math.abs(moveToY);
                                }
                            } else {
                                if(line.getStartPoint().y <= origEndPoint.y) {
                                    line.startY = line.startY + Math.abs(moveToY);
                                }
                                if(line.getEndPoint().y <= origEndPoint.y) {
                                    line.endY = line.endY + Math.abs(moveToY);
                                }
                            }
                        } else {
                            // End below the start: points at or below the original end y move, up
                            // when the end moved up, otherwise down.
                            if (lineCur.getEndPoint().y < origEndPoint.y) {
                                if(line.getStartPoint().y >= origEndPoint.y) {
                                    line.startY = line.startY - Math.abs(moveToY);
                                }
                                if(line.getEndPoint().y >= origEndPoint.y) {
                                    line.endY = line.endY - Math.abs(moveToY);
                                }
                            } else {
                                if(line.getStartPoint().y >= origEndPoint.y) {
                                    line.startY = line.startY + Math.abs(moveToY);
                                }
                                if(line.getEndPoint().y >= origEndPoint.y) {
                                    line.endY = line.endY + Math.abs(moveToY);
                                }
                            }
                        }
                    }

                } else {
                    // Start-moved case: points at or right of the original start x move; left when
                    // the line's end lies left of the original start, otherwise right.
                    if (moveToX != 0) {
                        if (lineCur.getEndPoint().x < origStartPoint.x) {
                            if(line.getStartPoint().x >= origStartPoint.x) {
                                line.startX = line.startX - Math.abs(moveToX);
                            }
                            if(line.getEndPoint().x >= origStartPoint.x) {
                                line.endX = line.endX - Math.abs(moveToX);
                            }
                        } else {
                            if(line.getStartPoint().x >= origStartPoint.x) {
                                line.startX = line.startX + Math.abs(moveToX);
                            }
                            if(line.getEndPoint().x >= origStartPoint.x) {
                                line.endX = line.endX + Math.abs(moveToX);
                            }
                        }
                    } else if(moveToY != 0) {
                        // For vertical lines, points at or above the original start y move; down
                        // by |moveToY| when the line runs downward from the original start,
                        // otherwise up.
                        if(origStartPoint.y < lineCur.getEndPoint().y) {
                            if(line.getStartPoint().y <= origStartPoint.y) {
                                line.startY = line.startY + Math.abs(moveToY);
                            }
                            if(line.getEndPoint().y <= origStartPoint.y) {
                                line.endY = line.endY + Math.abs(moveToY);
                            }
                        } else {
                            if(line.getStartPoint().y <= origStartPoint.y) {
                                line.startY = line.startY - Math.abs(moveToY);
                            }
                            if(line.getEndPoint().y <= origStartPoint.y) {
                                line.endY = line.endY - Math.abs(moveToY);
                            }
                        }
                    }
                }
                line.updateRecord(context);
            }
            // One undo action covers the chosen line and every connected line, with the values
            // they held before this call.
            UndoManager.add(new UndoActionMoveLines(context, lineCur.sketchId, oldValues));
            // Lines squeezed to zero length by the shift are deleted after the undo action is
            // recorded.
            for(Line line: connectedLines) {
                if(line.hasZeroLength()) {
                    line.deleteRecord(context);
                }
            }
        }
    }

    /**
     * Automatically scales a {@link Line} to the distance of its {@link Meta}, based on the measured {@link Line}s connected to it.
     */
    public static Vector4d doMagicScale(Context context, ArrayList<Line> lines, ArrayList<Meta> metas, Line line, boolean ignoreUndo) {
        ArrayList<Line> connectedLines = new ArrayList<>();
        connectedLines.add(line);
        PointF lastPoint = new PointF();
        Line currentLine = line;
        while (true) {
            // connectedLines holds the line itself at index 0; each step leaves the current line
            // from its end point, or from its start when the end is the point the walk came in
            // through.
            PointF gridP = new PointF(currentLine.endX, currentLine.endY);
            if(gridP.equals(lastPoint)) {
                gridP = new PointF(currentLine.startX, currentLine.startY);
            }
            Line endLine = getEndLineAtPoint(lines, gridP, currentLine);
            Line startLine = getStartLineAtPoint(lines, gridP, currentLine);
            if(endLine != null && !connectedLines.contains(endLine)) {
                currentLine = endLine;
                connectedLines.add(currentLine);
                lastPoint = gridP;
            } else if (startLine != null && !connectedLines.contains(startLine)) {
                currentLine = startLine;
                connectedLines.add(currentLine);
                lastPoint = gridP;
            } else {
                break;
            }
        }

        //holds all direction vectors
        HashMap<Line, PointF> richtungsvektoren = new HashMap<>();
        ArrayList<Line> fixedLines = new ArrayList<>();
        for (Line temp : connectedLines) {
            PointF endP =  temp.getEndPoint();
            PointF startP = temp.getStartPoint();
            Vector3f p1 = new Vector3f(startP.x, startP.y, 0f);
            Vector3f p2 = new Vector3f(endP.x, endP.y, 0f);

            Vector3f vector = p2.minus(p1);
            PointF v = new PointF(vector.v[0], vector.v[1]);
            richtungsvektoren.put(temp, v);
            // Fixed lines are the other lines in the chain with a measured distance; the line
            // being scaled is excluded so it does not set its own scale.
            if (temp.getMeta(metas).distance != 0f && !line.equals(temp)) {
                fixedLines.add(temp);
            }
        }
        Vector4d result;
        // Needs a chain of at least four lines and one other measured line; otherwise the result
        // is all -1.
        if (connectedLines.size() >= 4 && fixedLines.size() >= 1) {
            // arithmetic is drawn units per unit of real distance, averaged over the fixed lines.
            float arithmetic = getArithmetic(fixedLines, metas);
            lastPoint = line.getEndPoint();
            Line lineBefore = connectedLines.get(connectedLines.size() - 1);
            currentLine = line;

            JQuery.d("line before " + lineBefore._id);
            JQuery.d("arithmetic!!! " + arithmetic);
            PointF endP;
            PointF startP;
            Vector3f p1;
            Vector3f p2;

            endP = currentLine.getEndPoint();
            startP = currentLine.getStartPoint();
            boolean setStartPoint = false;
            // When the end point matches lastPoint, p1 is the start and p2 the end, so the end is
            // the point that moves; otherwise the roles swap and the start moves.
            if(!endP.equals(lastPoint)) {
                p2 = new Vector3f(startP.x, startP.y, 0f);
                p1 = new Vector3f(endP.x, endP.y, 0f);
                setStartPoint = true;
            } else {
                p1 = new Vector3f(startP.x, startP.y, 0f);
                p2 = new Vector3f(endP.x, endP.y, 0f);
            }
            PointF lastPoint1 = new PointF(p2.v[0],p2.v[1]);
            PointF otherPoint = new PointF(p1.v[0],p1.v[1]);
            Vector3f vector = p2.minus(p1);
            Vector3f moveToPoint = null;
            result = new Vector4d(-1, -1, -1, -1); // saves the changes, important for undo;
            // Only a line with its own positive measurement is rescaled; otherwise moveToPoint
            // stays null and the all -1 result is returned.
            if (currentLine.getMeta(metas).distance > 0 && currentLine.equals(line)) {
                JQuery.d("vektor: " + vector.toString());
                float lengthReal = currentLine.getMeta(metas).distance;
                Vector3f normalized = vector.normalize();
                // New drawn length = unit direction * arithmetic * real distance. Example: ratio
                // 50 and distance 3 give 150 along the line.
                Vector3f normal = normalized.scalarMultiply(arithmetic);
                JQuery.d(String.format("normal vektor: %s --> length %f", normal.toString(), lengthReal));
                Vector3f correctLength = normal.scalarMultiply(lengthReal);
                // Each component is snapped to a multiple of 16: 150 / 16 = 9.375 rounds to 9,
                // giving 144; -150 gives -144.
                correctLength.v[0] = Math.round(correctLength.v[0] / 16) * 16;
                correctLength.v[1] = Math.round(correctLength.v[1] / 16) * 16;

                if (setStartPoint)
                    moveToPoint = p2.add(correctLength);
                else
                    moveToPoint = p1.add(correctLength);

                // With ignoreUndo set, the line is left as is and only result is filled, so the
                // caller applies and records the change itself.
                if(!ignoreUndo) {
                    if (setStartPoint) {
                        currentLine.startX = moveToPoint.v[0];
                        currentLine.startY = moveToPoint.v[1];
                    } else {
                        currentLine.endX = moveToPoint.v[0];
                        currentLine.endY = moveToPoint.v[1];
                    }
                }
                if(currentLine._id == line._id) {
                    if (setStartPoint) {
                        result.v[0] = moveToPoint.v[0];
                        result.v[1] = moveToPoint.v[1];
                        result.v[2] = currentLine.getEndPoint().x;
                        result.v[3] = currentLine.getEndPoint().y;
                    } else {
                        result.v[0] = currentLine.getStartPoint().x;
                        result.v[1] = currentLine.getStartPoint().y;
                        result.v[2] = moveToPoint.v[0];
                        result.v[3] = moveToPoint.v[1];
                    }
                    // The unchanged axis of an axis-aligned line is copied back from startX or
                    // startY, so rounding cannot tilt it.
                    if(currentLine.startX == currentLine.endX) {
                        result.v[0] = currentLine.startX;
                        result.v[2] = currentLine.startX;
                    } else if(currentLine.startY == currentLine.endY) {
                        result.v[1] = currentLine.startY;
                        result.v[3] = currentLine.startY;
                    }
                    fixedLines.add(currentLine);
                }
            }

            // Once line is rescaled, moves the rest of the chain in chain order. Each line joined at
            // hangOnThis follows it by its stored direction vector; lines not touching hangOnThis
            // are left alone.
            if (!ignoreUndo && moveToPoint != null) {
                PointF hangOnThis = lastPoint1;
                for (int e = 1; e < connectedLines.size(); e++) {
                    Line move = connectedLines.get(e);
                    if (hangOnThis.equals(move.getStartPoint())) {
                        PointF richtung = richtungsvektoren.get(move);
                        hangOnThis = move.getEndPoint();
                        move.startX = moveToPoint.v[0];
                        move.startY = moveToPoint.v[1];

                        Vector3f richtungsvektor = new Vector3f(richtung.x, richtung.y, 0f);
                        Vector3f ortsvektor = new Vector3f(moveToPoint.v[0], moveToPoint.v[1], 0f);
                        Vector3f vektor = ortsvektor.add(richtungsvektor);

                        // The last line of the chain has its far end pinned to otherPoint, the
                        // scaled line's unmoved end, so the room stays closed.
                        if (e != connectedLines.size() - 1) {
                            move.endX = vektor.v[0];
                            move.endY = vektor.v[1];
                        } else {
                            move.endX = otherPoint.x;
                            move.endY = otherPoint.y;
                        }
                        move.updateRecord(context);

                        moveToPoint = vektor;
                    } else if (hangOnThis.equals(move.getEndPoint())) {
                        PointF richtung = richtungsvektoren.get(move);
                        hangOnThis = move.getStartPoint();
                        move.endX = moveToPoint.v[0];
                        move.endY = moveToPoint.v[1];

                        // The line is met at its end, so its direction vector is reversed to find
                        // the new start from the new end.
                        Vector3f richtungsvektor = new Vector3f(richtung.x, richtung.y, 0f).scalarMultiply(-1f);
                        Vector3f ortsvektor = new Vector3f(moveToPoint.v[0], moveToPoint.v[1], 0f);
                        Vector3f vektor = ortsvektor.add(richtungsvektor);

                        if (e != connectedLines.size() - 1) {
                            move.startX = vektor.v[0];
                            move.startY = vektor.v[1];
                        } else {
                            move.startX = otherPoint.x;
                            move.startY = otherPoint.y;
                        }
                        move.updateRecord(context);
                        moveToPoint = vektor;
                    }
                }
            }
        } else {
            result = new Vector4d(-1, -1, -1, -1); // saves the changes, important for undo;
        }

        return result;
    }

    /**
     * Calculates the average ratio {@code k} of drawn length to real distance of the fixed lines.
     */
    private static float getArithmetic(ArrayList<Line> fixedLines, ArrayList<Meta> metas) {
        float kArithm = 0;
        for (int i = 0; i < fixedLines.size(); i++) {
            Line line = fixedLines.get(i);
            // Ratio of drawn length to real distance for one line; fixed lines have a non-zero
            // distance, and the caller ensures at least one, so neither division here is by zero.
            double k = line.calcPointDistance() / line.getMeta(metas).distance;
            JQuery.d(String.format("lS: %f lR: %f = %f", line.calcPointDistance(), line.getMeta(metas).distance, k));

            kArithm += k;
        }
        // Example: ratios 50 (200 drawn for 4) and 60 (300 drawn for 5) average to 55.
        return kArithm / fixedLines.size();
    }
}
