/*
 * Builds the settings screen from the preferences XML and attaches behaviour to its entries: a
 * version summary, removal of the Bluetooth compatibility entry on devices without Bluetooth Low
 * Energy, a multi-choice dialog for default line endings, a tutorial checkbox, and links or
 * activities for the remaining entries. onCreatePreferences does all the wiring. onResume re-syncs
 * the tutorial checkbox and logs a screen view to Google Analytics and Firebase. onDestroy
 * unregisters the shared-preference listener that onCreatePreferences registered. Persistent
 * values live in the default SharedPreferences, which the listeners both read and write.
 */
package de.brirazo.leica.sketchlibrary.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.brirazo.leica.sketchlibrary.LeicaApplication;
import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.TutorialActivity;
import de.brirazo.leica.sketchlibrary.classes.JQuery;

import java.util.HashSet;
import java.util.Set;

/**
 * The Settings Fragment shows the app preferences loaded from the xml file.
 *
 */
public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Kept here, as the preferences hold their listeners only weakly; unregistered in onDestroy.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener tutorialListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Refreshes the values of the fragment and logs a hit at Firebase and Google Analytics.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The checkbox shows the inverse of "tutorial1completed": checked means the tutorial is
        // not yet completed. It is re-read on every resume so the box matches the flag even if the
        // flag changed while the fragment was in the background.
        if (findPreference("prefTutorial") !=null)
            ((CheckBoxPreference) findPreference("prefTutorial")).setChecked(!(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("tutorial1completed", false)));
        //Google Analytics
        Tracker t = ((LeicaApplication) getActivity().getApplication()).getTracker();
        // The screen name is set on the tracker before the hit is sent, so this screen view is
        // attributed to "Settings".
        t.setScreenName("Settings");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        //Firebase
        FirebaseAnalytics.getInstance(getActivity()).logEvent("Screen_Settings", null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreatePreferences; the field is only assigned there
        // when the "prefTutorial" entry exists.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(tutorialListener);
    }
    @Override
    public void onCreatePreferences(Bundle bundle, String s)
    {
        addPreferencesFromResource(R.xml.preferences);

        // fill version number
        try {
            Preference pref = findPreference("prefVersion");
            // The summary is filled from the installed package's versionName. If the lookup fails,
            // the summary stays unset and the exception is passed to JQuery.e.
            String version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            pref.setSummary(version);
        }
        catch (PackageManager.NameNotFoundException e) {
            JQuery.e(e);
        }

        // If the Feature Bluetooth Low Energy is not available on the device, remove the preference
        if(!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Preference removablePrefBluetoothCompatibility = findPreference("prefBluetoothCompat");
            getPreferenceScreen().removePreference(removablePrefBluetoothCompatibility);
        }
        findPreference("prefDefaultEndings").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // The set stores the localized label strings themselves, so an entry is only
                // recognised if it equals the current text of line_arrow_left or line_arrow_right.
                Set<String> defaultEnds = PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet("prefDefaultEndings", new HashSet<String>());
                final String[] transArray = new String[] {getString(R.string.line_arrow_left), getString(R.string.line_arrow_right)};
                boolean[] defaultArray = null;
                // Maps the stored set to checked states in label order. For example, a set holding
                // only the right-arrow label gives {false, true}. An empty set leaves defaultArray
                // null, so the dialog opens with nothing checked.
                if (defaultEnds.contains(transArray[0]) && defaultEnds.contains(transArray[1]))
                    defaultArray = new boolean[] {true, true};
                else if (defaultEnds.contains(transArray[0]))
                    defaultArray = new boolean[] {true, false};
                else if (defaultEnds.contains(transArray[1]))
                    defaultArray = new boolean[] {false, true};

                new AlertDialog.Builder(getActivity()).setTitle(R.string.prefDefaultEndingsTitle).setMultiChoiceItems(transArray, defaultArray,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which,
                                                boolean isChecked) {
                                // copy, the set returned by getStringSet must not be modified
                                Set<String> defaultEnds = new HashSet<String>(PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet("prefDefaultEndings", new HashSet<String>()));
                                // Each toggle re-reads the stored set and writes the change
                                // immediately with apply(). The OK button only closes the dialog
                                // and saves nothing extra.
                                if (isChecked)
                                    defaultEnds.add(transArray[which]);
                                else
                                    defaultEnds.remove(transArray[which]);
                                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putStringSet("prefDefaultEndings", defaultEnds).apply();
                            }
                        }
                ).setPositiveButton(android.R.string.ok, null).show();
                return false;
            }
        });
        if (findPreference("prefTutorial") != null) {
            // The listener is kept in a field so onDestroy can unregister it. It keeps the
            // checkbox in step when "tutorial1completed" is written elsewhere, for example by the
            // tutorial itself, while this fragment is alive.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(tutorialListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    // The findPreference and getActivity checks skip the update when the entry is
                    // missing or the fragment is no longer attached to an activity.
                    if (key.equals("tutorial1completed") && findPreference("prefTutorial") != null && getActivity() != null) {
                        ((CheckBoxPreference) findPreference("prefTutorial")).setChecked(!(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("tutorial1completed", false)));
                    }
                }
            });
            ((CheckBoxPreference) findPreference("prefTutorial")).setChecked(!(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("tutorial1completed", false)));
            findPreference("prefTutorial").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Writes the inverse of the new checkbox value: checking the box stores
                    // "tutorial1completed" = false, so the tutorial counts as not done. Returning
                    // true lets the checkbox keep its new state. The listener above then sets it
                    // to the same value.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("tutorial1completed", !((boolean)newValue)).apply();
                    return true;
                }
            });
        }
        if (findPreference("prefAcknowledgment") != null)
            findPreference("prefAcknowledgment").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    showAckDialog();
                    return true;
                }
        });
        if (findPreference("prefVideos") != null)
            findPreference("prefVideos").setOnPreferenceClickListener(new UrlOpener("http://www.youtube.com/watch?v=yyASRDcT2MA&feature=share&list=PL0td7rOVk_IXpY7ky0vBJt263OMGO9VaZ"));
        if (findPreference("prefRegister") != null)
            findPreference("prefRegister").setOnPreferenceClickListener(new UrlOpener("http://warranty.vendor.example/"));
        if (findPreference("prefWebsite") != null)
            findPreference("prefWebsite").setOnPreferenceClickListener(new UrlOpener("http://www.vendor.example"));
        if (findPreference("prefIntroduction") != null)
            findPreference("prefIntroduction").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                startActivity(new Intent(getActivity(), TutorialActivity.class));
                return true;
            }
        });

    }
    private void showAckDialog() {
        String message = getString(R.string.main_acknowledgment_text);

        TextView messageText = new TextView(getActivity());
        // The acknowledgment string is parsed as HTML. The LinkMovementMethod set below is what
        // makes the links in it respond to taps.
        messageText.setText(Html.fromHtml(message));
        messageText.setTextSize(18);
        // Padding values are in pixels, giving 15 px on the left and right and none on the top and
        // bottom.
        messageText.setPadding(15,0,15,0);
        messageText.setLinkTextColor(getResources().getColor(R.color.leica_red));
        messageText.setMovementMethod(LinkMovementMethod.getInstance());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(messageText);
        builder.setTitle(R.string.main_acknowledgment);
        // The dialog has only a cancel button, which dismisses it without any further action.
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * A click listener that opens one fixed link with an ACTION_VIEW intent, letting the system
     * pick the app that handles the URL. Returning true marks the click as handled.
     */
    class UrlOpener implements Preference.OnPreferenceClickListener {
        private final String link;

        public UrlOpener(String link) {
            this.link = link;
        }

        public boolean onPreferenceClick(Preference preference) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(this.link)));
            return true;
        }
    }

}
