/*
 * Drives the settings screen under Robolectric. Each test opens it through the toolbar menu of a
 * freshly launched start activity, then clicks preferences by key. Every click is followed by
 * idling the main looper, so dialogs, stored values and started activities exist before the
 * shadows are read. One test walks the offered entries and what each stores or starts. The other
 * shows that the Bluetooth compatibility entry appears only when the device reports Bluetooth Low
 * Energy.
 */
package de.brirazo.leica.sketchlibrary.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.widget.Toolbar;

import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.StartApp;
import de.brirazo.leica.sketchlibrary.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Default shared preferences of the same application the fragment runs in, so values written
     * here are the ones the screen reads and writes.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Set by open() and read afterwards to take the intents that link entries started from this
     * activity's shadow.
     */
    private AppCompatActivity activity;

    /** Opens Settings from the launcher's menu. */
    private SettingsFragment open() throws Exception {
        // Launches a new activity on every call, so a second open() in one test sees any device
        // state changed in between.
        activity = (AppCompatActivity) StartApp.launch();
        ((Toolbar) activity.findViewById(R.id.my_awesome_toolbar)).getMenu().performIdentifierAction(10, 0);
        // Lets the fragment transaction run; without it findFragmentById below would find nothing
        // yet.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void click(SettingsFragment settings, String key) {
        // An unknown key makes findPreference return null and the test fail here, so keys double
        // as checks that the entry exists.
        settings.findPreference(key).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsShowAndStoreWhatTheyOffer() throws Exception {
        // Marks the tutorial as done before opening, so the tutorial box starts unticked at the
        // check further down.
        prefs.edit().putBoolean("tutorial1completed", true).commit();
        SettingsFragment settings = open();
        assertEquals("1.0", settings.findPreference("prefVersion").getSummary().toString());

        // default endings: each tick stores the arrow's label, and the dialog shows what is stored
        click(settings, "prefDefaultEndings");
        // Ticks the second entry of the multi-choice list; the stored set then holds only that
        // label, so the first entry was unticked before.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals(Set.of(app.getString(R.string.line_arrow_right)), prefs.getStringSet("prefDefaultEndings", null));
        // Dismissed so that the next click opens a new dialog, which getLatestAlertDialog then
        // returns.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        click(settings, "prefDefaultEndings");
        AlertDialog endings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.prefDefaultEndingsTitle), shadowOf(endings).getTitle().toString());
        assertFalse(endings.getListView().isItemChecked(0));
        assertTrue(endings.getListView().isItemChecked(1));

        // the tutorial box is ticked while the tutorial is still to come
        CheckBoxPreference tutorial = (CheckBoxPreference) settings.findPreference("prefTutorial");
        // The box is the inverse of the stored flag: completed (true) reads as unticked.
        assertFalse(tutorial.isChecked());
        click(settings, "prefTutorial");
        // The default of true would make a missing key fail too, so this proves the click wrote
        // false.
        assertFalse(prefs.getBoolean("tutorial1completed", true));
        prefs.edit().putBoolean("tutorial1completed", true).commit();
        // With the flag back to true, the box again reads as unticked.
        assertFalse(tutorial.isChecked());

        click(settings, "prefAcknowledgment");
        assertEquals(app.getString(R.string.main_acknowledgment), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Each pair is a preference key and the exact data string its ACTION_VIEW intent must
        // carry.
        String[][] links = {{"prefVideos", "http://www.youtube.com/watch?v=yyASRDcT2MA&feature=share&list=PL0td7rOVk_IXpY7ky0vBJt263OMGO9VaZ"},
                {"prefRegister", "http://warranty.vendor.example/"}, {"prefWebsite", "http://www.vendor.example"}};
        for (String[] link : links) {
            click(settings, link[0]);
            // getNextStartedActivity takes the intent off the queue, so each round sees only the
            // intent its own click started.
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link[1], view.getDataString());
        }
        click(settings, "prefIntroduction");
        assertEquals(TutorialActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theBluetoothCompatOptionShowsOnlyWithBluetoothLowEnergy() throws Exception {
        // No BLE feature is declared yet, so the fragment leaves this entry out.
        assertNull(open().findPreference("prefBluetoothCompat"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The new activity from this second open() is built after the feature was declared.
        assertNotNull(open().findPreference("prefBluetoothCompat"));
    }
}
