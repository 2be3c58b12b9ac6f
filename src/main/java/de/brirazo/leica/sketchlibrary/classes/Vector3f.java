package de.brirazo.leica.sketchlibrary.classes;

/**
 * Small 3D vector for GridCalculator's scaling. Every operation returns a new vector and leaves
 * this one unchanged.
 */
public class Vector3f {
    public float[] v = new float[3];

    public Vector3f(float x, float y, float z) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    public Vector3f minus(Vector3f o) {
        return new Vector3f(v[0] - o.v[0], v[1] - o.v[1], v[2] - o.v[2]);
    }

    public Vector3f add(Vector3f o) {
        return new Vector3f(v[0] + o.v[0], v[1] + o.v[1], v[2] + o.v[2]);
    }

    /**
     * Unit vector of the same direction; a zero vector gives NaN components.
     */
    public Vector3f normalize() {
        float length = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return new Vector3f(v[0] / length, v[1] / length, v[2] / length);
    }

    public Vector3f scalarMultiply(float s) {
        return new Vector3f(v[0] * s, v[1] * s, v[2] * s);
    }

    @Override
    public String toString() {
        return "(" + v[0] + ", " + v[1] + ", " + v[2] + ")";
    }
}
