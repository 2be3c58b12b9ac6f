/*
 * Shows a web page fragment full screen with one Done action in the app bar; picking any menu item
 * closes the screen.
 */
package de.brirazo.leica.sketchlibrary;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import de.brirazo.leica.sketchlibrary.fragments.WebFragment;

public class Advertisement extends LeicaBaseActivity {
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.leica_activity_main);

		// This runs on every creation, so a recreated activity swaps the restored fragment for a
		// new one.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, new WebFragment())
				.commit();
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem done = menu.add("Done");
		done.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		finish();
		return true;
	}
}
