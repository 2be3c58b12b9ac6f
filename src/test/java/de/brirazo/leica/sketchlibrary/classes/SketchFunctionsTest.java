/*
 * Checks SketchFunctions.compressPicture on files in the app cache directory. A JPEG 2048 pixels
 * on each side or less must keep its bytes, a larger one must be scaled down, and a file that is
 * not a picture must stay as it is.
 */
package de.brirazo.leica.sketchlibrary.classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchFunctionsTest {
    private File picture(String name, int w, int h) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank bitmap of the given size is saved as JPEG at quality 90.
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void compressPictureShrinksOnlyWhatIsOver2048Pixels() throws Exception {
        File fits = picture("fits.jpg", 2048, 1000);
        File over = picture("over.jpg", 1000, 2049);
        // Has a picture's extension but text content; it must come through unchanged.
        File text = new File(fits.getParentFile(), "notes.jpg");
        Files.write(text.toPath(), "no picture".getBytes());
        byte[] fitsBefore = Files.readAllBytes(fits.toPath());

        SketchFunctions.compressPicture(fits);
        SketchFunctions.compressPicture(over);
        SketchFunctions.compressPicture(text);

        // Byte-for-byte equal, so a side of exactly 2048 is not re-encoded.
        assertArrayEquals(fitsBefore, Files.readAllBytes(fits.toPath()));
        assertEquals("no picture", new String(Files.readAllBytes(text.toPath())));
        BitmapFactory.Options size = new BitmapFactory.Options();
        // Only the stored size is read, without decoding pixels.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(over.getPath(), size);
        // 1000 x 2049 scaled so the long side is 2048 gives 1000 * 2048 / 2049 ≈ 999.5, stored as
        // 999.
        assertEquals(999, size.outWidth);
        assertEquals(2048, size.outHeight);
    }
}
