package de.brirazo.leica.sketchlibrary.classes;

/**
 * Four floats; GridCalculator.doMagicScale returns a line's new startX, startY, endX, endY in it.
 */
public class Vector4d {
    public float[] v = new float[4];

    public Vector4d(float x, float y, float z, float w) {
        v[0] = x;
        v[1] = y;
        v[2] = z;
        v[3] = w;
    }
}
