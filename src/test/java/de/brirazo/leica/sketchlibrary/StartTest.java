package de.brirazo.leica.sketchlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;

import de.brirazo.leica.sketchlibrary.fragments.SketchOverviewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void theLauncherShowsTheSketchOverview() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) StartApp.launch();
        assertEquals(SketchOverviewActivity.class, activity.getClass());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SketchOverviewFragment);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container).isResumed());
    }
}
