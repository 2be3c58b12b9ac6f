package de.brirazo.leica.sketchlibrary.classes;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Tints the icons of a menu, the icons of its submenus included.
 */
public class MenuColorizer {

    public static void colorMenu(Activity activity, Menu menu, int colour) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getIcon() != null) {
                // mutate, so the tint does not reach other users of the same drawable
                Drawable icon = DrawableCompat.wrap(item.getIcon().mutate());
                DrawableCompat.setTint(icon, colour);
                item.setIcon(icon);
            }
            if (item.hasSubMenu()) {
                colorMenu(activity, item.getSubMenu(), colour);
            }
        }
    }
}
