/*
 * Records drawing commands as plain data in the style of android Path calls. lineTo appends a Line
 * segment from the last pen position, and addCircle stores a centre and radius. moveTo only moves
 * the pen, so a move with no line after it adds nothing.
 */
package de.brirazo.leica.sketchlibrary.classes;

import android.graphics.Path;

import de.brirazo.leica.sketchlibrary.database.Line;

import java.util.ArrayList;

public class SerializablePath {

    private float lastX;
    private float lastY;
    private ArrayList<Line> points = new ArrayList<>();
    /**
     * Each entry is {x, y, radius}.
     */
    private ArrayList<float[]> circles = new ArrayList<>();

    public void moveTo(float x, float y){lastX = x; lastY = y;}

    public void lineTo(float newX, float newY) {
        // Each segment starts where the previous one ended, as in a Path. Each Line stores the new
        // point first.
        points.add(new Line(newX, newY, lastX, lastY, -1));
        lastX = newX;
        lastY = newY;
    }

    public ArrayList<Line> getPoints() {
        return points;
    }

    /**
     * Also returns the pen to (0,0), so a lineTo without a moveTo after reset starts at the
     * origin.
     */
    public void reset() {
        points.clear();
        circles.clear();
        lastX = 0;
        lastY = 0;
    }

    public void addCircle(float x, float y, int radius) {
        circles.add(new float[]{x, y, radius});
    }

    /**
     * The direction is not stored; only centre and radius are kept.
     */
    public void addCircle(float x, float y, int radius, Path.Direction ccw) {
        addCircle(x, y, radius);
    }

    public ArrayList<float[]> getCircles() {
        return circles;
    }

    /**
     * True once at least one segment or circle has been recorded.
     */
    public boolean hasContent() {
        return points.size()>0 || circles.size()>0;
    }
}
