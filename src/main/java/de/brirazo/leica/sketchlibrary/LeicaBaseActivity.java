/*
 * Base class for the app's activities. It applies shared window and orientation setup in onCreate
 * and keeps the Bluetooth service's force-stopped flag in step with the foreground screen. The
 * flag is set to true on every pause and back to false on every resume, so whichever activity is
 * visible clears it. Subclasses that override these methods must call super to keep this working.
 */
package de.brirazo.leica.sketchlibrary;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import de.brirazo.leica.sketchlibrary.disto.DistoBluetoothService;

public class LeicaBaseActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle save) {
		super.onCreate(save);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		// portrait_only is a boolean resource, so it can differ by device configuration. Either
		// way the sensor can still flip between the two directions of the chosen orientation.
		if (getResources().getBoolean(R.bool.portrait_only)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	@Override
	public void onPause() {
		DistoBluetoothService.getInstance().setForceStopped(true);
		super.onPause();
	}

	@Override
	public void onResume() {
		DistoBluetoothService.getInstance().setForceStopped(false);
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reapply the theme's action bar height to the toolbar
		if (findViewById(R.id.my_awesome_toolbar) != null) {
			int[] actionBarSizeAttr = new int[]{R.attr.actionBarSize};
			int indexOfActionBarSize = 0;
			TypedArray a = obtainStyledAttributes(actionBarSizeAttr);
			// -1 comes back if the theme lacks the attribute. The TypedArray is recycled only
			// after the value has been read.
			int actionBarHeight = a.getDimensionPixelSize(indexOfActionBarSize, -1);
			a.recycle();

			findViewById(R.id.my_awesome_toolbar).setMinimumHeight(actionBarHeight);
			// The new params are RelativeLayout params, matching a toolbar placed directly inside
			// a RelativeLayout.
			findViewById(R.id.my_awesome_toolbar).setLayoutParams(
					new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, actionBarHeight)
			);
		}
	}
}
