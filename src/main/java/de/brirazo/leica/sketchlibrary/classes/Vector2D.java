package de.brirazo.leica.sketchlibrary.classes;

import android.graphics.PointF;

/**
 * 2D helper for GridCalculator's hit tests on lines.
 */
public class Vector2D {

    /**
     * Distance from {@code p} to the segment from {@code v} to {@code w}. A zero-length segment
     * divides 0 by 0 and gives NaN, which findLineByCoordinate checks for.
     */
    public static double distToSegment(PointF v, PointF w, PointF p) {
        double dx = w.x - v.x;
        double dy = w.y - v.y;
        // Position of p's projection along the segment, 0 at v and 1 at w, kept on the segment.
        double t = ((p.x - v.x) * dx + (p.y - v.y) * dy) / (dx * dx + dy * dy);
        t = Math.max(0, Math.min(1, t));
        return Math.hypot(p.x - (v.x + t * dx), p.y - (v.y + t * dy));
    }
}
