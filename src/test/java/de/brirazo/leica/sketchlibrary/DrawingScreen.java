package de.brirazo.leica.sketchlibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.badlogic.gdx.backends.android.GlHost;
import com.badlogic.gdx.graphics.OrthographicCamera;

import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.database.Sketch;
import de.brirazo.leica.sketchlibrary.fragments.GridFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Test helper: Main opened on a sketch stored through the content provider, its canvas driven by
 * GlHost, touches sent to the canvas view (320 x 350 px) at the screen point of a grid point.
 */
public class DrawingScreen {
    public final ActivityController<Main> controller;
    public final Main main;
    public final GridFragment grid;
    public final GlHost host;
    public final View canvas;
    private long downTime;
    private long lastTap;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public DrawingScreen(Sketch sketch) throws Exception {
        controller = Robolectric.buildActivity(Main.class, new Intent(app(), Main.class).putExtra("sketch", sketch)).setup();
        main = controller.get();
        settle();
        grid = main.getGridFragment();
        host = GlHost.start(grid);
        canvas = ((ViewGroup) grid.getView().findViewById(R.id.drawArea)).getChildAt(0);
        // the first load centres the camera after 600 ms, a picture's tween takes 1 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pause(1100);
    }

    public static Sketch sketch(boolean picture) throws Exception {
        Sketch sketch = new Sketch();
        sketch.name = "Room";
        if (picture) {
            File file = new File(app().getFilesDir(), "picture.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            sketch.bmpUrl = Uri.fromFile(file).toString();
            sketch.sizeWidth = 320;
            sketch.sizeHeight = 400;
        }
        sketch.addRecord(app());
        return sketch;
    }

    /** A line with its Meta, stored as the app stores them. */
    public static Line line(Sketch sketch, float x1, float y1, float x2, float y2) {
        Line line = new Line(x1, y1, x2, y2, sketch._id);
        line.addRecord(app());
        new Meta(line._id, sketch._id, "L" + line._id, "", "", "").addRecord(app());
        return line;
    }

    public static ArrayList<Line> lines(Sketch sketch) {
        ArrayList<Line> lines = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(Line.CONTENT_URI, null, "sketchId=" + sketch._id, null, "_id")) {
            while (c.moveToNext()) lines.add(new Line(c));
        }
        return lines;
    }

    public static ArrayList<Meta> metas(Sketch sketch) {
        ArrayList<Meta> metas = new ArrayList<>();
        try (Cursor c = app().getContentResolver().query(Meta.CONTENT_URI, null, "sketchId=" + sketch._id, null, "_id")) {
            while (c.moveToNext()) metas.add(new Meta(c));
        }
        return metas;
    }

    /** Runs the main looper until the loaders' background work has been delivered. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real time pass (gesture timers, tweens), then renders a frame. */
    public void pause(int millis) throws InterruptedException {
        // frames every 50 ms, as the backend smooths the frame time over several frames
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            host.frame();
        }
        settle();
    }

    /** Screen point of a grid (world) point under the current camera. */
    public float[] screen(float x, float y) {
        OrthographicCamera camera = grid.getGdxClass().camera;
        return new float[]{(x - camera.position.x) / camera.zoom + canvas.getWidth() / 2f,
                (y - camera.position.y) / camera.zoom + canvas.getHeight() / 2f};
    }

    public void touch(int action, float x, float y) throws InterruptedException {
        float[] p = screen(x, y);
        touchScreen(action, p[0], p[1]);
    }

    public void touchScreen(int action, float x, float y) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) downTime = now;
        canvas.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
        host.frame();
        settle();
    }

    /** A single tap: 700 ms after the last one, else it zooms; scale mode holds it 300 ms. */
    public void tap(float x, float y) throws InterruptedException {
        Thread.sleep(Math.max(0, lastTap + 700 - System.currentTimeMillis()));
        lastTap = System.currentTimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        settle();
    }

    public void click(int id) throws InterruptedException {
        grid.getView().findViewById(id).performClick();
        host.frame();
        settle();
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
