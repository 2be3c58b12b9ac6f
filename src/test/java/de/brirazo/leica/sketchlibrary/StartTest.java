/*
 * Checks what starting the app sets up and where it leads, launching the launcher activity through
 * StartApp.launch. Within a test, preferences persist from one launch to the next. The toolbar
 * menu's item 10 puts settings into the overview's container, and item 11 starts the device
 * screen. A URL stored under the "ad" preference makes the next launch start the advertisement
 * screen, which removes the key, so a later launch starts nothing.
 */
package de.brirazo.leica.sketchlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.webkit.WebView;

import com.facebook.drawee.backends.pipeline.Fresco;

import de.brirazo.leica.sketchlibrary.database.Sketch;
import de.brirazo.leica.sketchlibrary.fragments.SettingsFragment;
import de.brirazo.leica.sketchlibrary.fragments.SketchOverviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAppStartsIntoTheSketchOverview() throws Exception {
        // The tracker, Fresco and the .nomedia file in the sketch folder are checked before any
        // activity starts, so they come from the application's own start.
        assertNotNull(((LeicaApplication) app).getTracker());
        assertTrue(Fresco.hasBeenInitialized());
        assertTrue(new File(Environment.getExternalStorageDirectory(), Sketch.FOLDER + "/.nomedia").exists());

        // With no "ad" preference, the launch stays on the overview: its fragment is resumed in
        // the container and no further activity is started.
        AppCompatActivity activity = (AppCompatActivity) StartApp.launch();
        assertEquals(SketchOverviewActivity.class, activity.getClass());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SketchOverviewFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container).isResumed());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theLauncherMenuReachesSettingsAndMyDevices() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) StartApp.launch();
        Menu menu = ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu();
        assertEquals(app.getString(R.string.tab_my_devices), menu.findItem(11).getTitle().toString());

        menu.performIdentifierAction(10, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
        // Back after settings brings the overview fragment back into the container.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SketchOverviewFragment);

        menu.performIdentifierAction(11, 0);
        assertEquals(BleDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAdvertisementShowsOnceAndDoneClosesIt() throws Exception {
        // the advertisement service is not rebuilt; this stands for the URL it stores
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ad", "https://example.com/offer").commit();
        Intent ad = shadowOf(StartApp.launch()).getNextStartedActivity();
        assertEquals(Advertisement.class.getName(), ad.getComponent().getClassName());

        AppCompatActivity advertisement = Robolectric.buildActivity(Advertisement.class, ad).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The advertisement's fragment view is a WebView that loads the stored URL. The key is
        // gone afterwards, which is why the final launch starts no activity.
        WebView web = (WebView) advertisement.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("https://example.com/offer", shadowOf(web).getLastLoadedUrl());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("ad"));
        Menu menu = shadowOf(advertisement).getOptionsMenu();
        assertEquals("Done", menu.getItem(0).getTitle().toString());
        advertisement.onOptionsItemSelected(menu.getItem(0));
        assertTrue(advertisement.isFinishing());

        assertNull(shadowOf(StartApp.launch()).getNextStartedActivity());
    }
}
