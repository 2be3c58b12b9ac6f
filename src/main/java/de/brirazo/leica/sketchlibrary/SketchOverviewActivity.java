package de.brirazo.leica.sketchlibrary;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.URLUtil;

import de.brirazo.leica.sketchlibrary.fragments.SettingsFragment;
import de.brirazo.leica.sketchlibrary.fragments.SketchOverviewFragment;

/**
 * The launcher: the sketch overview, with Settings and My devices in the toolbar menu.
 */
public class SketchOverviewActivity extends LeicaBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sketch_overview);
		setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));

		// After recreation the fragment manager restores the shown fragment itself.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, new SketchOverviewFragment())
					.commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// WebFragment removes the URL once it has loaded it, so the advertisement shows once.
		if (URLUtil.isValidUrl(PreferenceManager.getDefaultSharedPreferences(this).getString("ad", ""))) {
			startActivity(new Intent(this, Advertisement.class));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Ids 10 and 11 stay clear of the overview fragment's items (1 to 4, 1337, 1338).
		menu.add(Menu.NONE, 10, Menu.NONE, R.string.overview_settings);
		menu.add(Menu.NONE, 11, Menu.NONE, R.string.tab_my_devices);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 10:
				// Shown in place of the overview; back returns to it.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, new SettingsFragment())
						.addToBackStack(null)
						.commit();
				return true;
			case 11:
				startActivity(new Intent(this, BleDeviceActivity.class));
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
