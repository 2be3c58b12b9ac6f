/*
 * Exercises the sketch overview end to end under Robolectric, with native graphics and the
 * GeocoderHost shadow. Sketches are written through the content provider, and the tests wait for
 * the grid adapter before laying it out and inspecting its rows. Helpers share the activity and
 * grid fields, which launch() or a directly built SketchOverviewActivity set. Permission prompts
 * are answered by taking the request intent the activity started and feeding a result back. Camera
 * runs are followed by building the Camera activity from the overview's intent and returning its
 * result to the overview.
 */
package de.brirazo.leica.sketchlibrary.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import de.brirazo.leica.sketchlibrary.Camera;
import de.brirazo.leica.sketchlibrary.Main;
import de.brirazo.leica.sketchlibrary.MediaScannerHost;
import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.SketchOverviewActivity;
import de.brirazo.leica.sketchlibrary.StartApp;
import de.brirazo.leica.sketchlibrary.classes.JQuery;
import de.brirazo.leica.sketchlibrary.database.Sketch;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GeocoderHost.class)
public class SketchOverviewFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private RecyclerView grid;

    /** Android scans the file that the camera is to write (target SDK 23) through the media provider. */
    @Before
    public void mediaScanner() {
        // Registered before each test so that a capture started from the Camera activity finds a
        // media provider; MediaScannerHost answers each scanned path with a content uri of its
        // own.
        Robolectric.setupContentProvider(MediaScannerHost.class, MediaStore.AUTHORITY);
    }

    private void launch() throws Exception {
        activity = StartApp.launch();
        grid = activity.findViewById(R.id.recyclerView);
    }

    /** Idles the main looper until done: the loader and AddressAsyncTask work on their own threads. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idle plus a 10 ms sleep, about five seconds, give background threads
        // time to post their results to the main looper; the assertion after the loop fails the
        // test if the condition never came true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private void awaitRows(int rows) throws InterruptedException {
        // Counts headers as well as cells: four sketches on two days make 2 headers + 4 cells = 6
        // rows.
        await(() -> grid.getAdapter().getItemCount() == rows);
        // A fixed 480 x 800 measure and layout creates the view holders; without this pass,
        // findViewHolderForAdapterPosition has none to return and positions and sizes could not be
        // asserted.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
    }

    private Sketch addSketch(String created, String address) {
        Sketch s = new Sketch();
        s.name = "";
        // The sketch is inserted first so it has a record; created and address are then
        // overwritten and written back, which lets tests fix the day and time that order the grid.
        s.addRecord(app);
        s.created = created;
        s.address = address;
        s.updateRecord(app);
        return s;
    }

    private List<Sketch> sketches() {
        List<Sketch> list = new ArrayList<>();
        // Ordered by _id, so list index follows insertion order rather than the grid's
        // newest-first order.
        try (Cursor c = app.getContentResolver().query(Sketch.CONTENT_URI, null, null, null, "_id")) {
            while (c.moveToNext()) {
                list.add(new Sketch(c));
            }
        }
        return list;
    }

    private View row(int position) {
        // Gives null, and so a failure, for a position that is not laid out; callers run awaitRows
        // first.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private void menu(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        // performIdentifierAction returns false when the id is not in the menu, so this also
        // asserts that the item is currently offered.
        assertTrue(((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu().performIdentifierAction(id, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void writePicture(File file, int w, int h) throws IOException {
        // Sketch files may sit in folders that do not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** The user answers the system's permission dialog that the activity opened; returns the permission. */
    private String answerPermission(Activity a, int result) {
        // A runtime permission request appears as an activity started for result, whose intent
        // lists the requested names.
        Intent ask = shadowOf(a).getNextStartedActivityForResult().intent;
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // Granted only on a positive answer, so the activity's later permission checks agree
            // with the answer given.
            shadowOf(app).grantPermissions(names);
        }
        // Sends a single result code, so this fits requests of one permission, which is the one
        // returned.
        shadowOf(a).receiveResult(ask, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
        shadowOf(Looper.getMainLooper()).idle();
        return names[0];
    }

    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String imageUri(int position) {
        String c = ((SimpleDraweeView) row(position).findViewById(R.id.mImageView)).getController().toString();
        // Cuts the uri out of the controller's text between "uri=" and the next comma; for example
        // "...uri=res:/5, ..." gives "res:/5".
        return c.substring(c.indexOf("uri=") + 4, c.indexOf(",", c.indexOf("uri=")));
    }

    @Test
    public void theOverviewGroupsSketchesByDayNewestFirstAndOpensOne() throws Exception {
        launch();
        View empty = activity.findViewById(android.R.id.empty);
        // With no sketches yet, the loader ends by showing the empty view.
        await(() -> empty.getVisibility() == View.VISIBLE);

        Sketch older = addSketch("2020-03-01 09:00:00", "Berlin, Berlin");
        addSketch("2020-03-01 12:00:00", "Berlin, Mitte");
        Sketch later = addSketch("2020-03-01 18:00:00", "Potsdam, Brandenburg");
        Sketch newest = addSketch("2020-03-05 12:00:00", null);
        writePicture(older.getThumbnailFile(), 10, 10);
        writePicture(older.getExternalBackgroundFile(), 10, 10);
        writePicture(later.getExternalBackgroundFile(), 10, 10);
        // Rows, newest first: 5 March header, newest, 1 March header, then the 18:00, 12:00 and
        // 09:00 sketches.
        awaitRows(6);
        assertEquals(View.GONE, empty.getVisibility());

        assertEquals("3/5/2020", ((TextView) row(0)).getText().toString());
        String thumbGrid = "res:/" + R.drawable.thumb_grid;
        // The newest sketch has no files, so its cell shows the grid placeholder resource.
        assertEquals(thumbGrid, imageUri(1));
        // the second of two addresses in one place is left out
        assertEquals("3/1/2020\nPotsdam, Brandenburg & Berlin, Mitte", ((TextView) row(2)).getText().toString().trim());
        assertEquals(Uri.fromFile(later.getExternalBackgroundFile()).toString(), imageUri(3));
        // The 12:00 sketch has no files, so it shows the placeholder too.
        assertEquals(thumbGrid, imageUri(4));
        // The oldest sketch has both a thumbnail and a background, and its cell shows the
        // thumbnail.
        assertEquals(Uri.fromFile(older.getThumbnailFile()).toString(), imageUri(5));
        // each cell's picture is decoded and set: the grid placeholder, a background, a thumbnail
        for (int position : new int[]{1, 3, 5}) {
            // Pictures decode asynchronously, so each cell is awaited.
            await(() -> ((SimpleDraweeView) row(position).findViewById(R.id.mImageView)).getHierarchy().hasImage());
        }
        // headers span the row; cells are 5 dp apart, with no gap at the outer edges
        int space = JQuery.dip2pixel(app, 5);
        assertEquals(grid.getWidth(), row(2).getWidth());
        // The three cells of 1 March lay out two to a line, so rows 3 and 4 share a line and row 5
        // starts the next one.
        assertEquals(0, row(3).getLeft());
        assertEquals(space, row(4).getLeft() - row(3).getRight());
        assertEquals(grid.getWidth(), row(4).getRight());
        assertEquals(space, row(5).getTop() - row(3).getBottom());

        row(1).findViewById(R.id.mImageView).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(Main.class.getName(), main.getComponent().getClassName());
        // The sketch travels to Main as the parcelable extra "sketch"; the check compares _id
        // because the parcel yields a new object.
        assertEquals(newest._id, ((Sketch) main.getParcelableExtra("sketch"))._id);
    }

    /** The device knows where it is (52.52, 13.40), and the geocoder names the place. */
    private LocationManager locate() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.40);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        Address address = new Address(Locale.GERMANY);
        address.setLocality("Berlin");
        address.setAdminArea("Land Berlin");
        // Locality and admin area are joined into the expected "Berlin, Land Berlin".
        GeocoderHost.addresses = List.of(address);
        return locations;
    }

    @Test
    public void anEmptySketchIsTaggedWithTheLastLocationAndItsAddress() throws Exception {
        LocationManager locations = locate();
        launch();

        activity.findViewById(R.id.button_add_grid).performClick();
        await(() -> sketches().size() == 1 && sketches().get(0).address != null);
        Sketch sketch = sketches().get(0);
        assertEquals("Berlin, Land Berlin", sketch.address);
        assertEquals(52.52, sketch.latitude, 1e-9);
        assertEquals(13.40, sketch.longitude, 1e-9);
        // A grid sketch has no background picture.
        assertNull(sketch.bmpUrl);
        // One header and one cell.
        awaitRows(2);

        // menu item 4 adds one too; with no location known it stays untagged
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        menu(4);
        await(() -> sketches().size() == 2);
        // An untagged sketch keeps latitude 0 and a null address.
        assertEquals(0, sketches().get(1).latitude, 0);
        assertNull(sketches().get(1).address);
    }

    /** Follows the Camera activity that the overview starts up to the capture it asks for. */
    private Activity camera(ShadowActivity.IntentForResult start) {
        assertEquals(Camera.class.getName(), start.intent.getComponent().getClassName());
        // Built from the exact intent the overview started, so Camera sees the same extras.
        return Robolectric.buildActivity(Camera.class, start.intent).setup().get();
    }

    /** Hands the Camera activity's result, once it has closed, back to the overview. */
    private void returnFromCamera(ShadowActivity.IntentForResult start, Activity camera) {
        // Advancing the clock by a second runs the delayed work that makes Camera finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(camera.isFinishing());
        // The overview receives Camera's own result code and intent, as it would on a device.
        shadowOf(activity).receiveResult(start.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aCameraPictureBecomesTheNewSketchsBackground() throws Exception {
        launch();
        activity.findViewById(R.id.button_add_camera).performClick();
        // The record already exists once the button is clicked, before any picture is taken.
        Sketch sketch = sketches().get(0);
        File background = sketch.getExternalBackgroundFile();
        ShadowActivity.IntentForResult start = shadowOf(activity).getNextStartedActivityForResult();
        // The camera writes straight into the new sketch's external background file.
        assertEquals(Uri.fromFile(background), start.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        Activity camera = camera(start);
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // Android hands the camera app the background file as scanned media
        assertNotNull(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // the camera app writes a 4000x3000 photo into the file
        writePicture(background, 4000, 3000);
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());
        // Camera is still open right after the capture result; it closes only after the second
        // idled in returnFromCamera.
        assertFalse(camera.isFinishing());
        returnFromCamera(start, camera);

        sketch = sketches().get(0);
        assertEquals(Uri.fromFile(background).toString(), sketch.bmpUrl);
        // The 4000 x 3000 photo is scaled to a long side of 2048: 3000 * 2048 / 4000 = 1536.
        assertEquals(2048, sketch.sizeWidth);
        assertEquals(1536, sketch.sizeHeight);
        // The file itself is rewritten at the scaled size, not only the stored dimensions.
        assertEquals(2048, BitmapFactory.decodeFile(background.getPath()).getWidth());
    }

    @Test
    public void aDeniedCameraOrACancelledCaptureDeletesTheNewSketch() throws Exception {
        launch();
        // Denied before Camera starts, so Camera has to ask for the permission.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);

        // denied: the camera screen closes without a capture
        menu(2);
        ShadowActivity.IntentForResult start = shadowOf(activity).getNextStartedActivityForResult();
        Activity camera = camera(start);
        assertEquals(Manifest.permission.CAMERA, answerPermission(camera, PackageManager.PERMISSION_DENIED));
        assertTrue(camera.isFinishing());
        // After a denial no capture is started.
        assertNull(shadowOf(camera).getNextStartedActivityForResult());
        returnFromCamera(start, camera);
        // The sketch made for the denied capture is removed once its result reaches the overview.
        assertEquals(0, sketches().size());

        // granted when asked, then the capture is cancelled
        menu(2);
        start = shadowOf(activity).getNextStartedActivityForResult();
        camera = camera(start);
        answerPermission(camera, PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The sketch exists while the capture is pending and is removed only after the cancelled
        // result is handed back.
        assertEquals(1, sketches().size());
        shadowOf(camera).receiveResult(capture.intent, Activity.RESULT_CANCELED, null);
        returnFromCamera(start, camera);
        assertEquals(0, sketches().size());
    }

    @Test
    public void aGalleryPictureBecomesTheNewSketchsBackground() throws Exception {
        launch();
        activity.findViewById(R.id.button_add_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The gallery button starts a chooser that wraps a GET_CONTENT request for images.
        Intent get = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());

        Uri picked = Uri.parse("content://media/external/images/media/7");
        File photo = new File(app.getCacheDir(), "photo.jpg");
        writePicture(photo, 400, 300);
        // Serves the 400 x 300 JPEG as the content of the picked uri.
        shadowOf(app.getContentResolver()).registerInputStream(picked, new FileInputStream(photo));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        Sketch sketch = sketches().get(0);
        assertEquals(Uri.fromFile(sketch.getExternalBackgroundFile()).toString(), sketch.bmpUrl);
        // An equal length shows that the bytes were copied as they are, unlike the rescaled camera
        // photo.
        assertEquals(photo.length(), sketch.getExternalBackgroundFile().length());
        assertEquals(400, sketch.sizeWidth);
        assertEquals(300, sketch.sizeHeight);
    }

    @Test
    public void editModeRemovesThePickedSketchesAfterTheDialog() throws Exception {
        Sketch kept = addSketch("2020-03-01 09:00:00", null);
        addSketch("2020-03-01 10:00:00", null);
        launch();
        awaitRows(3);
        Toolbar toolbar = activity.findViewById(R.id.my_awesome_toolbar);
        // Id 1338 (delete) is not offered outside edit mode.
        assertNull(toolbar.getMenu().findItem(1338));

        // Id 1337 enters edit mode: delete appears, add sketch (4) goes and every cell shows its
        // checkbox.
        menu(1337);
        awaitRows(3);
        assertNotNull(toolbar.getMenu().findItem(1338));
        assertNull(toolbar.getMenu().findItem(4));
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.relCheckBox).getVisibility());
        // Clicking the box's container ticks the checkbox.
        row(1).findViewById(R.id.relCheckBox).performClick();
        assertTrue(((CheckBox) row(1).findViewById(R.id.mCheckBoxChoose)).isChecked());
        menu(1338);
        // The negative answer deletes nothing and still leaves edit mode.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, sketches().size());
        assertNull(toolbar.getMenu().findItem(1338));
        awaitRows(3);
        assertEquals(View.GONE, row(1).findViewById(R.id.relCheckBox).getVisibility());

        menu(1337);
        awaitRows(3);
        ((CheckBox) row(1).findViewById(R.id.mCheckBoxChoose)).performClick();
        menu(1338);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, sketches().size());
        // Row 1 holds the 10:00 sketch because the grid is newest first, so the 09:00 one is kept.
        assertEquals(kept._id, sketches().get(0)._id);
        awaitRows(2);
        assertNotNull(toolbar.getMenu().findItem(4));
    }

    @Test
    public void aPickedSketchStaysPickedAloneWhileItsCellIsReusedForOthers() throws Exception {
        for (int i = 0; i < 30; i++) {
            // Thirty sketches on one day, 09:00 to 09:29, make one header and 30 cells.
            addSketch(String.format(Locale.ROOT, "2020-03-01 09:%02d:00", i), null);
        }
        launch();
        awaitRows(31);
        menu(1337);
        awaitRows(31);
        // Picks row 1, the 09:29 sketch.
        row(1).findViewById(R.id.relCheckBox).performClick();
        // Scrolling away and back recycles the view holders and rebinds them to other sketches.
        grid.scrollBy(0, 5000);
        grid.scrollBy(0, -5000);
        assertTrue(((CheckBox) row(1).findViewById(R.id.mCheckBoxChoose)).isChecked());
        menu(1338);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(29, sketches().size());
        // Only 09:29 was removed, so no other sketch bound to the reused cell was picked.
        assertEquals("2020-03-01 09:28:00", sketches().get(28).created);
    }

    @Test
    public void theOverviewAsksForStorageAndLocationWhenTheyAreMissing() throws Exception {
        locate();
        // Built directly with storage not yet granted, so the activity's own storage request is
        // pending.
        activity = Robolectric.buildActivity(SketchOverviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        grid = activity.findViewById(R.id.recyclerView);
        // The grid gets no adapter until storage is granted.
        assertNull(grid.getAdapter());

        // denied: the reason is shown, and OK asks again
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answerPermission(activity, PackageManager.PERMISSION_DENIED));
        assertEquals(app.getString(R.string.PhotoPermission),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answerPermission(activity, PackageManager.PERMISSION_GRANTED));
        View empty = activity.findViewById(android.R.id.empty);
        await(() -> empty.getVisibility() == View.VISIBLE);

        // a new sketch asks for the location first and is tagged once it is allowed
        activity.findViewById(R.id.button_add_grid).performClick();
        assertEquals(1, sketches().size());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, answerPermission(activity, PackageManager.PERMISSION_GRANTED));
        await(() -> sketches().get(0).address != null);
        assertEquals(52.52, sketches().get(0).latitude, 1e-9);
    }

    @Test
    public void aSketchFromTheCameraOrGalleryOpensItOnceStorageOrLocationIsAnswered() throws Exception {
        activity = Robolectric.buildActivity(SketchOverviewActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        answerPermission(activity, PackageManager.PERMISSION_DENIED);
        // Declining the reason dialog ends the start-up request without asking again.
        answer(DialogInterface.BUTTON_NEGATIVE);

        // storage was refused at the start: the gallery sketch asks for it and then opens the gallery
        menu(3);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, answerPermission(activity, PackageManager.PERMISSION_GRANTED));
        Intent get = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());

        // the camera opens after the location is asked for, whatever the answer
        activity.findViewById(R.id.button_add_camera).performClick();
        // The location is asked for before Camera starts, and Camera starts even though it is
        // denied.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, answerPermission(activity, PackageManager.PERMISSION_DENIED));
        assertEquals(Camera.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
