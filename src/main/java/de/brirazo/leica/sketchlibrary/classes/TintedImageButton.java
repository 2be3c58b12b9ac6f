/*
 * An ImageButton that tints its drawable with R.color.icons_tint in every constructor. A drawable
 * set after construction stays untinted until applyTint is called again.
 */
package de.brirazo.leica.sketchlibrary.classes;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.widget.ImageButton;

import de.brirazo.leica.sketchlibrary.R;

public class TintedImageButton extends ImageButton {
    public TintedImageButton(Context context) {
        super(context);
        applyTint(getResources().getColor(R.color.icons_tint));
    }

    public TintedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTint(getResources().getColor(R.color.icons_tint));
    }

    public TintedImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyTint(getResources().getColor(R.color.icons_tint));
    }

    /**
     * The four-argument ImageButton constructor exists only from API 21, so this constructor must
     * not be used on older versions.
     */
    @SuppressLint("NewApi")
    public TintedImageButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        applyTint(getResources().getColor(R.color.icons_tint));
    }

    public void applyTint(int color) {
        Drawable drawable = getDrawable();
        // nothing to tint when no image is set yet
        if (drawable == null) return;
        // The wrapped drawable accepts a tint on older API levels as well, and it is set back so
        // the button draws it. Each call wraps the current drawable again.
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, color);
        setImageDrawable(drawable);
        invalidate();
    }
}
