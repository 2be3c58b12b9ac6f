/*
 * Hosts the device list screen under a toolbar whose back arrow behaves like the system back
 * button. The list fragment is added only on first creation and tagged distolist, so a recreated
 * activity keeps the restored fragment instead of stacking a second one.
 */
package de.brirazo.leica.sketchlibrary;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import de.brirazo.leica.sketchlibrary.fragments.DistoListFragment;

public class BleDeviceActivity extends LeicaBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.tab_my_devices);
		setContentView(R.layout.activity_main_list);

		// Wrapping the drawable lets the white tint apply on older API levels as well.
		Drawable toolbarNavigation = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_arrow_back_white_36dp));
		DrawableCompat.setTint(toolbarNavigation, Color.WHITE);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(toolbarNavigation);
		setSupportActionBar(toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				onBackPressed();
			}
		});

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.container, new DistoListFragment(), "distolist")
					.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true shows the options menu even though no items are added to it.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			finish();
			return true;
		}

		// Every item except the up arrow is left unhandled here.
		return false;
	}

}
