/*
 * Wraps the system camera capture screen. On a fresh start it first asks for the camera permission
 * when the API level requires it, then starts capture with the caller's extras. Whatever result
 * comes back is passed to this activity's own caller. A denied or cancelled permission request
 * finishes without capturing.
 */
package de.brirazo.leica.sketchlibrary;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;

import de.brirazo.leica.sketchlibrary.classes.JQuery;

import java.util.Set;

public class Camera extends LeicaBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_loader);

		// Skipped on recreation, so a rotation while the camera app is open does not start a
		// second capture.
		if (savedInstanceState == null) {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					&& ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				// Request code 1 is matched in onRequestPermissionsResult, which starts capture
				// once the permission is granted.
				requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
			} else {
				Intent i2 = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// Copies every extra from the launching intent, so options the caller set reach
				// the camera app unchanged.
				i2.putExtras(getIntent());
				startActivityForResult(i2, 1340);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result is forwarded without checking requestCode or resultCode, so a cancelled
		// capture reaches the caller as cancelled.
		setResult(resultCode, data);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (data != null && data.getExtras() != null) {
			final Set<String> set = data.getExtras().keySet();
			for (String s : set) {
				JQuery.d("set: " + s + " " + data.getExtras().get(s));
			}
		}

		// finish runs one second later through a main-thread Handler, after portrait orientation
		// has been requested.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1000);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent i2 = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					i2.putExtras(getIntent());
					startActivityForResult(i2, 1340);
				} else {
					finish();
				}
				break;
			}
		}
	}

}
