/*
 * Lets the Universal Tween Engine animate an OrthographicCamera: getValues copies the current
 * values for a tween type into the engine's array, and setValues writes the interpolated values
 * back to the camera.
 */
package de.brirazo.leica.sketchlibrary.libgdx;

import aurelienribon.tweenengine.TweenAccessor;

import com.badlogic.gdx.graphics.OrthographicCamera;

/**
 * OrthographicCamera TweenAccessor (moves and zooms the camera)
 */
public class CameraAccessor implements TweenAccessor<OrthographicCamera> {

    /* Implement TweenAccessor<OrthographicCamera> */
    @Override
    public int getValues (OrthographicCamera target, int tweenType, float[] returnValues) {
        // Type 2 tweens the position as three values and type 3 the zoom as one. The return value
        // tells the engine how many slots were filled; any other type returns -1 and setValues
        // ignores it.
        switch (tweenType) {
            // position x, y, z
            case 2: {
                returnValues[0] = target.position.x;
                returnValues[1] = target.position.y;
                returnValues[2] = target.position.z;
                return 3;
            }
            // zoom
            case 3:
                returnValues[0] = target.zoom;
                return 1;
            default:
                return -1;
        }
    }

    @Override
    public void setValues (OrthographicCamera target, int tweenType, float[] newValues) {
        switch (tweenType) {
            case 2: {
                target.position.set(newValues[0], newValues[1], newValues[2]);
                return;
            }
            case 3: {
                target.zoom = newValues[0];
                return;
            }
        }
    }
}
