/*
 * Runs once per process at startup. It creates the single analytics tracker that activities fetch
 * through getTracker and initializes the Fresco image pipeline before any screen uses it. It also
 * makes sure the sketch folder on external storage contains a .nomedia file, so media scanners
 * leave its images out of galleries.
 */
package de.brirazo.leica.sketchlibrary;

import android.app.Application;
import android.os.Environment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import de.brirazo.leica.sketchlibrary.classes.JQuery;
import de.brirazo.leica.sketchlibrary.database.Sketch;

import java.io.File;
import java.io.IOException;

public class LeicaApplication extends Application {

	private Tracker tracker;

	@Override
    public void onCreate() {
        super.onCreate();
        if ("".equals("partner")) {

        }

		tracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
		Fresco.initialize(this);

		// Parent directories are created first, because createNewFile throws IOException when its
		// directory is missing. Its boolean result, false if the file already exists, is passed to
		// JQuery.e.
		String path = Environment.getExternalStorageDirectory() + File.separator + Sketch.FOLDER + File.separator + ".nomedia";
		File file = new File(path);
		if (!file.exists()) {
			try {
				if (!file.getParentFile().exists()) {
					file.getParentFile().mkdirs();
				}
				JQuery.e("MAKING NOMEDIA FILE: " + file.createNewFile());
			} catch (IOException e) {
				JQuery.e(e);
			}
		}
    }

	public Tracker getTracker() {
		return tracker;
	}
}
