/*
 * Shows the settings list for one device, which arrives in the launching intent under "device". A
 * header fragment shows that device in detail mode. Devices whose name contains the marker string,
 * ignoring case, get nine entries; all others get only connect and remove. A tap is mapped back to
 * its label text and compared with the same localized strings, so the handlers depend on labels,
 * not row positions. Most entries open a web page picked from the device type or name and report
 * it to both analytics services first. Remove deletes the stored record after a confirmation
 * dialog.
 */
package de.brirazo.leica.sketchlibrary;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.brirazo.leica.sketchlibrary.classes.recycler.DistoSettingsAdapter;
import de.brirazo.leica.sketchlibrary.classes.recycler.DividerItemDecoration;
import de.brirazo.leica.sketchlibrary.database.DistoDevice;
import de.brirazo.leica.sketchlibrary.disto.DistoBluetoothService;
import de.brirazo.leica.sketchlibrary.fragments.DistoListFragment;

import java.util.Arrays;

/**
 * onCreate registers this activity as the adapter's click listener, so onItemClicked receives the
 * adapter position of each tapped row.
 */
public class DistoDeviceSettings extends LeicaBaseActivity implements DistoSettingsAdapter.OnSettingClickedListener {

	private RecyclerView mRecyclerView;
	private LinearLayoutManager mLayoutManager;
	private DistoSettingsAdapter mAdapter;
	/**
	 * Read once from the intent in onCreate. The handlers that set warrantyDone change this object
	 * and save it through updateRecord.
	 */
	private DistoDevice device;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_disto_device_settings);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Required extra: if it is missing, device is null and the read of device._id just below
		// throws.
		device = getIntent().getParcelableExtra("device");

		// The layout must contain a DistoListFragment with id headerInfo, or this cast fails.
		// onItemClicked looks the fragment up again the same way.
		DistoListFragment listFragment = (DistoListFragment) getSupportFragmentManager().findFragmentById(R.id.headerInfo);
		listFragment.setDetailMode(device._id);

		mRecyclerView = (RecyclerView) findViewById(R.id.listView);
		// Lets the RecyclerView skip remeasuring itself when the adapter contents change.
		mRecyclerView.setHasFixedSize(true);

		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.addItemDecoration(new DividerItemDecoration(this));

		mAdapter = new DistoSettingsAdapter(this);
		mAdapter.setOnSettingClickedListener(this);

		// Both sides are lower-cased, so the marker matches in any capitalization. device.name
		// must not be null here or in the link rules below.
		if (device.name.toLowerCase().contains("DISTO".toLowerCase())) {
			mAdapter.setSettings(device, Arrays.asList(
					getString(R.string.connect),
					getString(R.string.disto_settings_register),
					getString(R.string.disto_settings_more_apps),
					getString(R.string.disto_settings_manual),
					getString(R.string.disto_settings_videos),
					getString(R.string.disto_settings_connection_problems),
					getString(R.string.disto_settings_information),
					getString(R.string.disto_settings_accessories),
					getString(R.string.disto_settings_remove_device)
			));
		} else {
			// Devices without the marker get only the two entries that do not depend on the model.
			mAdapter.setSettings(device, Arrays.asList(
					getString(R.string.connect),
					getString(R.string.disto_settings_remove_device)
			));
		}

		mRecyclerView.setAdapter(mAdapter);
	}

	/**
	 * Only delegates. LeicaBaseActivity clears the Bluetooth service's force-stopped flag here and
	 * sets it again in onPause.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onItemClicked(int position) {

		// Labels are compared with equals against getString results. If two settings had identical
		// text, the first matching branch would always win.
		String item = mAdapter.mSettings.get(position);
		if (item.equals(getString(R.string.connect))) {
			DistoListFragment listFragment = (DistoListFragment) getSupportFragmentManager().findFragmentById(R.id.headerInfo);
			// Hands the device to the header fragment as if it had been chosen from its list,
			// starting the connect path there.
			listFragment.onDistoSelected(device);
		} else if (item.equals(getString(R.string.disto_settings_remove_device))) {
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.device_settings_really_delete))
					.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// state 3: connected
							if (DistoBluetoothService.getInstance().getState() == 3 && DistoBluetoothService.getInstance().getDbDevice() != null && DistoBluetoothService.getInstance().getDbDevice().bluetoothId.equals(device.bluetoothId)) {
								// Disconnects only when the service reports the connected state
								// and its current device has the same bluetoothId as this one.
								// Deleting a different device leaves an active connection
								// untouched.
								DistoBluetoothService.getInstance().disconnectIfNeeded();
							}
							// Takes a fresh copy from the intent instead of the field. This local
							// name shadows the field for the rest of the handler.
							DistoDevice device = getIntent().getParcelableExtra("device");
							device.deleteRecord(DistoDeviceSettings.this);
							// The screen closes because the device it describes no longer exists
							// in storage.
							finish();
						}
					})
					.setNegativeButton(android.R.string.cancel, null).show();
		} else if (item.equals(getString(R.string.disto_settings_information))) {
			// Fallback page used when no rule below matches, for example a null deviceType and a
			// name with neither substring checked below.
			String link = "http://vendor.example";

			// Rules are tried top to bottom and the first match wins. Most type rules need exact
			// equality, but the fourth uses contains, so longer type strings still match it. A
			// device with a null deviceType skips every type rule and is placed only by its
			// lowercased name, or gets the fallback.
			if (device.deviceType != null && device.deviceType.equals("D110")) {
				link = "http://dev.agency.example/product/redirects/d110_information.php";
			} else if (device.deviceType != null && device.deviceType.equals("D2")) {
				link = "http://dev.agency.example/product/redirects/d2_information.php";
			} else if (device.deviceType != null && device.deviceType.equals("D510")) {
				link = "http://dev.agency.example/product/redirects/d510_information.php";
			} else if (device.deviceType != null && device.deviceType.contains("D810")) {
				link = "http://dev.agency.example/product/redirects/d810_information.php";
			} else if (device.deviceType != null && device.deviceType.equals("S910")) {
				link = "http://dev.agency.example/product/redirects/s910_information.php";
			} else if (device.name.toLowerCase().contains("d3")) {
				link = "http://dev.agency.example/product/redirects/d3aBT_information.php";
			} else if (device.name.toLowerCase().contains("d8")) {
				link = "http://dev.agency.example/product/redirects/d8_information.php";
			} else if (device.deviceType != null && device.deviceType.equals("D1")) {
				link = "http://dev.agency.example/product/redirects/d1_information.php";
			}

			// Each redirect is reported twice: to the app-wide tracker as a Redirects event with
			// the URL as action, and to Firebase under an event named Redirects_ followed by the
			// URL.
			Tracker t = ((LeicaApplication) getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Redirects")
					.setAction(link)
					.build());
			FirebaseAnalytics.getInstance(this).logEvent("Redirects_" + link, null);

			// The custom-tabs session extra, even with a null binder, asks a browser that supports
			// Custom Tabs to open the page as a tab tinted with the toolbar color. Other browsers
			// treat it as a plain view intent.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			Bundle b = new Bundle();
			b.putBinder("android.support.customtabs.extra.SESSION", null);
			intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", getResources().getColor(R.color.leica_red));
			intent.putExtras(b);
			startActivity(intent);
		} else if (item.equals(getString(R.string.disto_settings_manual))) {
			// Same rule order and fallback as the information page, but picking the manual page.
			String link = "http://vendor.example";

			// A new device type has to be added to all four of these chains to get its own page in
			// each section.
			if (device.deviceType != null && device.deviceType.equals("D110")) {
				link = "http://dev.agency.example/product/redirects/d110_user_manual.php";
			} else if (device.deviceType != null && device.deviceType.equals("D2")) {
				link = "http://dev.agency.example/product/redirects/d2_user_manual.php";
			} else if (device.deviceType != null && device.deviceType.equals("D510")) {
				link = "http://dev.agency.example/product/redirects/d510_user_manual.php";
			} else if (device.deviceType != null && device.deviceType.contains("D810")) {
				link = "http://dev.agency.example/product/redirects/d810_user_manual.php";
			} else if (device.deviceType != null && device.deviceType.equals("S910")) {
				link = "http://dev.agency.example/product/redirects/s910_user_manual.php";
			} else if (device.name.toLowerCase().contains("d3")) {
				link = "http://dev.agency.example/product/redirects/d3aBT_user_manual.php";
			} else if (device.name.toLowerCase().contains("d8")) {
				link = "http://dev.agency.example/product/redirects/d8_user_manual.php";
			} else if (device.deviceType != null && device.deviceType.equals("D1")) {
				link = "http://dev.agency.example/product/redirects/d1_user_manual.php";
			}

			Tracker t = ((LeicaApplication) getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Redirects")
					.setAction(link)
					.build());
			FirebaseAnalytics.getInstance(this).logEvent("Redirects_" + link, null);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			Bundle b = new Bundle();
			b.putBinder("android.support.customtabs.extra.SESSION", null);
			intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", getResources().getColor(R.color.leica_red));
			intent.putExtras(b);
			startActivity(intent);
		} else if (item.equals(getString(R.string.disto_settings_videos))) {
			// The video page uses the same rule order, so the same device always lands on the same
			// model group across the sections.
			String link = "http://vendor.example";

			// As above, the contains rule matches any type that includes its text, while the other
			// type rules need an exact match.
			if (device.deviceType != null && device.deviceType.equals("D110")) {
				link = "http://dev.agency.example/product/redirects/d110_video.php";
			} else if (device.deviceType != null && device.deviceType.equals("D2")) {
				link = "http://dev.agency.example/product/redirects/d2_video.php";
			} else if (device.deviceType != null && device.deviceType.equals("D510")) {
				link = "http://dev.agency.example/product/redirects/d510_video.php";
			} else if (device.deviceType != null && device.deviceType.contains("D810")) {
				link = "http://dev.agency.example/product/redirects/d810_video.php";
			} else if (device.deviceType != null && device.deviceType.equals("S910")) {
				link = "http://dev.agency.example/product/redirects/s910_video.php";
			} else if (device.name.toLowerCase().contains("d3")) {
				link = "http://dev.agency.example/product/redirects/d3aBT_video.php";
			} else if (device.name.toLowerCase().contains("d8")) {
				link = "http://dev.agency.example/product/redirects/d8_video.php";
			} else if (device.deviceType != null && device.deviceType.equals("D1")) {
				link = "http://dev.agency.example/product/redirects/d1_video.php";
			}

			Tracker t = ((LeicaApplication) getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Redirects")
					.setAction(link)
					.build());
			FirebaseAnalytics.getInstance(this).logEvent("Redirects_" + link, null);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			Bundle b = new Bundle();
			b.putBinder("android.support.customtabs.extra.SESSION", null);
			intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", getResources().getColor(R.color.leica_red));
			intent.putExtras(b);
			startActivity(intent);
		} else if (item.equals(getString(R.string.disto_settings_connection_problems))) {
			// The connection-problems page follows the same order and fallback, so only the page
			// name differs from the other three sections.
			String link = "http://vendor.example";

			if (device.deviceType != null && device.deviceType.equals("D110")) {
				link = "http://dev.agency.example/product/redirects/d110_problems.php";
			} else if (device.deviceType != null && device.deviceType.equals("D2")) {
				link = "http://dev.agency.example/product/redirects/d2_problems.php";
			} else if (device.deviceType != null && device.deviceType.equals("D510")) {
				link = "http://dev.agency.example/product/redirects/d510_problems.php";
			} else if (device.deviceType != null && device.deviceType.contains("D810")) {
				link = "http://dev.agency.example/product/redirects/d810_problems.php";
			} else if (device.deviceType != null && device.deviceType.equals("S910")) {
				link = "http://dev.agency.example/product/redirects/s910_problems.php";
			} else if (device.name.toLowerCase().contains("d3")) {
				link = "http://dev.agency.example/product/redirects/d3aBT_problems.php";
			} else if (device.name.toLowerCase().contains("d8")) {
				link = "http://dev.agency.example/product/redirects/d8_problems.php";
			} else if (device.deviceType != null && device.deviceType.equals("D1")) {
				link = "http://dev.agency.example/product/redirects/d1_problems.php";
			}

			Tracker t = ((LeicaApplication) getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Redirects")
					.setAction(link)
					.build());
			FirebaseAnalytics.getInstance(this).logEvent("Redirects_" + link, null);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			Bundle b = new Bundle();
			b.putBinder("android.support.customtabs.extra.SESSION", null);
			intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", getResources().getColor(R.color.leica_red));
			intent.putExtras(b);
			startActivity(intent);
		} else if (item.equals(getString(R.string.disto_settings_register))) {
			// Registration uses a single fixed page whatever the device type, so no model rules
			// apply.
			String link = "http://extwarranty.vendor.example/";

			Tracker t = ((LeicaApplication) getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Redirects")
					.setAction(link)
					.build());
			FirebaseAnalytics.getInstance(this).logEvent("Redirects_" + link, null);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			Bundle b = new Bundle();
			b.putBinder("android.support.customtabs.extra.SESSION", null);
			intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", getResources().getColor(R.color.leica_red));
			intent.putExtras(b);
			startActivity(intent);

			// The warranty step is marked done and saved as soon as the page is launched. Nothing
			// checks whether anything was completed on the page.
			device.warrantyDone = true;
			device.updateRecord(this);
		} else if (item.equals(getString(R.string.disto_settings_accessories))) {
			// A fixed page with no choice per model.
			String link = "http://dev.agency.example/product/redirects/accessories.php";

			Tracker t = ((LeicaApplication) getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Redirects")
					.setAction(link)
					.build());
			FirebaseAnalytics.getInstance(this).logEvent("Redirects_" + link, null);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			Bundle b = new Bundle();
			b.putBinder("android.support.customtabs.extra.SESSION", null);
			intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", getResources().getColor(R.color.leica_red));
			intent.putExtras(b);
			startActivity(intent);

			// Opening accessories also sets warrantyDone and saves the record, the same as
			// registration.
			device.warrantyDone = true;
			device.updateRecord(this);
		} else if (item.equals(getString(R.string.disto_settings_more_apps))) {
			// A fixed page with no choice per model.
			String link = "http://dev.agency.example/product/redirects/apps.php";

			Tracker t = ((LeicaApplication) getApplication()).getTracker();
			t.send(new HitBuilders.EventBuilder()
					.setCategory("Redirects")
					.setAction(link)
					.build());
			FirebaseAnalytics.getInstance(this).logEvent("Redirects_" + link, null);

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			Bundle b = new Bundle();
			b.putBinder("android.support.customtabs.extra.SESSION", null);
			intent.putExtra("android.support.customtabs.extra.TOOLBAR_COLOR", getResources().getColor(R.color.leica_red));
			intent.putExtras(b);
			startActivity(intent);

			// More apps likewise sets warrantyDone and saves the record.
			device.warrantyDone = true;
			device.updateRecord(this);
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == android.R.id.home) {
			// The up arrow enabled in onCreate closes this screen instead of navigating to a
			// declared parent activity.
			finish();
			return true;
		}

		// Other items get the default handling.
		return super.onOptionsItemSelected(item);
	}
}
