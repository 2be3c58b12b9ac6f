/*
 * Checks that MenuColorizer.colorMenu tints the icons of top-level items, of a submenu's header
 * and of the submenu's items. Each icon is drawn into a bitmap with native graphics and its first
 * fully opaque pixel is compared. A drawable loaded again from resources afterwards must still
 * draw white.
 */
package de.brirazo.leica.sketchlibrary.classes;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.PopupMenu;

import de.brirazo.leica.sketchlibrary.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuColorizerTest {
    /** The colour of the first fully opaque pixel the icon draws. */
    private static int opaqueColour(Drawable icon) {
        // Needs ARGB_8888 and NATIVE graphics mode so that real pixels are drawn; partly
        // transparent anti-aliased edge pixels are skipped by requiring alpha 255.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 48, 48);
        icon.draw(new Canvas(bitmap));
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 48; x++) {
                if (Color.alpha(bitmap.getPixel(x, y)) == 255) {
                    return bitmap.getPixel(x, y);
                }
            }
        }
        // 0 when nothing is opaque, so a blank icon fails any comparison with an opaque colour.
        return 0;
    }

    @Test
    public void colorMenuTintsEveryIconSubmenusIncluded() {
        Application app = RuntimeEnvironment.getApplication();
        Menu menu = new PopupMenu(app, new View(app)).getMenu();
        menu.add("Edit").setIcon(R.drawable.ic_mode_edit);
        SubMenu sub = menu.addSubMenu("New");
        sub.getItem().setIcon(R.drawable.ic_add_white_36dp);
        sub.add("Delete").setIcon(R.drawable.ic_delete);

        MenuColorizer.colorMenu(null, menu, Color.RED);

        assertEquals(Color.RED, opaqueColour(menu.getItem(0).getIcon()));
        assertEquals(Color.RED, opaqueColour(sub.getItem().getIcon()));
        assertEquals(Color.RED, opaqueColour(sub.getItem(0).getIcon()));
        // the drawable that other screens load stays as it is
        assertEquals(Color.WHITE, opaqueColour(app.getDrawable(R.drawable.ic_mode_edit)));
    }
}
