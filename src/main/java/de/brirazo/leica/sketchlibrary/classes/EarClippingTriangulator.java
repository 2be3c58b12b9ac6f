package de.brirazo.leica.sketchlibrary.classes;

import com.badlogic.gdx.math.Vector2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Splits a simple polygon, convex or concave and in either winding, into triangles by clipping
 * ears.
 */
public class EarClippingTriangulator {

    /**
     * Returns three vertices per triangle, taken from the given list. Collinear vertices are
     * dropped without a triangle, so no triangle has zero area.
     */
    public List<Vector2> computeTriangles(List<Vector2> polygon) {
        List<Vector2> triangles = new ArrayList<Vector2>();
        ArrayList<Vector2> verts = new ArrayList<Vector2>(polygon);

        // Work counter-clockwise (positive area), so a convex corner has a positive cross product.
        if (signedArea(verts) < 0)
            Collections.reverse(verts);

        while (verts.size() > 3) {
            int n = verts.size();
            int ear = -1;
            for (int i = 0; i < n; i++) {
                double cross = cross(verts.get((i + n - 1) % n), verts.get(i), verts.get((i + 1) % n));
                if (cross == 0 || (cross > 0 && isEar(verts, i))) {
                    ear = i;
                    break;
                }
            }
            // A polygon that crosses itself may have no ear; the first corner is cut then, so the
            // loop still ends.
            if (ear == -1)
                ear = 0;

            Vector2 a = verts.get((ear + n - 1) % n);
            Vector2 b = verts.get(ear);
            Vector2 c = verts.get((ear + 1) % n);
            if (cross(a, b, c) > 0) {
                triangles.add(a);
                triangles.add(b);
                triangles.add(c);
            }
            verts.remove(ear);
        }

        if (verts.size() == 3 && cross(verts.get(0), verts.get(1), verts.get(2)) > 0) {
            triangles.addAll(verts);
        }
        return triangles;
    }

    /**
     * A convex corner is an ear when no other vertex lies inside or on its triangle.
     */
    private boolean isEar(ArrayList<Vector2> verts, int i) {
        int n = verts.size();
        Vector2 a = verts.get((i + n - 1) % n);
        Vector2 b = verts.get(i);
        Vector2 c = verts.get((i + 1) % n);
        for (int j = 0; j < n; j++) {
            Vector2 p = verts.get(j);
            if (p == a || p == b || p == c)
                continue;
            if (cross(a, b, p) >= 0 && cross(b, c, p) >= 0 && cross(c, a, p) >= 0)
                return false;
        }
        return true;
    }

    // z of (b - a) x (c - b): positive for a left turn
    private static double cross(Vector2 a, Vector2 b, Vector2 c) {
        return ((double) b.x - a.x) * ((double) c.y - b.y) - ((double) b.y - a.y) * ((double) c.x - b.x);
    }

    // Shoelace formula, positive for counter-clockwise order
    private static double signedArea(List<Vector2> verts) {
        double area = 0;
        for (int i = 0; i < verts.size(); i++) {
            Vector2 p = verts.get(i);
            Vector2 q = verts.get((i + 1) % verts.size());
            area += (double) p.x * q.y - (double) q.x * p.y;
        }
        return area / 2;
    }
}
