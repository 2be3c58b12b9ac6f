/*
 * Shows the measured lines of one sketch as a list and exports them to a CSV file. A CursorLoader
 * queries Meta rows for the sketch passed in the "sketch" argument, skipping rows whose distance
 * is -1, and a SimpleCursorAdapter binds name, length, gradient and description into each list
 * item. Tapping a row looks up the matching Line and opens a MetaFragment dialog for it. exportCsv
 * logs analytics events and runs CsvExportTask, which copies the adapter's rows on the UI thread,
 * writes the file in the background, then reports the outcome and offers to open the file.
 */
package de.brirazo.leica.sketchlibrary.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.brirazo.leica.sketchlibrary.LeicaApplication;
import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.classes.JQuery;
import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.database.Sketch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

public class LineListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
AdapterView.OnItemClickListener {

	private SimpleCursorAdapter mAdapter;

	/**
	 * Read from the fragment arguments in onActivityCreated; its _id scopes both the loader query
	 * and the CSV file name.
	 */
	private Sketch sketch;

	/**
	 * Cursor column names, matched by position to the four TextView ids passed to the adapter.
	 */
	private String[] dataColumns;

	public LineListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.list, null);
	}

	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must be set before initLoader below, because onCreateLoader builds its selection from
		// sketch._id.
		sketch = getArguments().getParcelable("sketch");

		dataColumns = new String[] { "name", "length", "gradient",
				"description"
		};

		// Starts with a null cursor; rows appear only once onLoadFinished swaps in the loaded
		// cursor.
		mAdapter = new SimpleCursorAdapter(
				getActivity(),
				R.layout.listitem, null, dataColumns, new int[] {
						R.id.textName, R.id.textLength, R.id.textGradient, R.id.textDescription
				}, 0);

		setListAdapter(mAdapter);
		getListView().setOnItemClickListener(this);
		// Loader id 0 is the one MetaFragment.onDismiss force-reloads after an edit, so the two
		// ids must stay equal.
		getLoaderManager().initLoader(0, null, this);

	}

	public void onPause() {
		super.onPause();
	}

	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return false;
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
		// The selection is built by string concatenation from the numeric sketch id; rows with
		// distance -1 are left out here and again in the CSV loop.
		final CursorLoader loader = new CursorLoader(getActivity(), // context
				Meta.CONTENT_URI, // uri
				null, // projection
				"sketchId=" + sketch._id + " AND distance!=-1", // selection
				null, // selectionArgs
				null); // sortOrder
		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {

		mAdapter.swapCursor(data);

	}

	public void onLoaderReset(final Loader<Cursor> loader) {
		mAdapter.swapCursor(null);
	}

	@Override
	public void onItemClick(final AdapterView<?> adapter, final View view,
			final int position, final long id) {

		// The adapter item at a position is its cursor moved to that row, so Meta reads the tapped
		// row's values.
		Meta meta = new Meta((Cursor) mAdapter.getItem(position));
		Cursor cursor = getActivity().getContentResolver().query(Line.CONTENT_URI, null,
				"_id=" + meta.lineId, null, null);
		// The query matches at most one row by _id; the cursor is closed only after Line has been
		// built from it and the dialog shown.
		cursor.moveToFirst();
		MetaFragment metaFragment = MetaFragment.newInstance(sketch, new Line(cursor), meta);
		metaFragment.show(getFragmentManager(), "meta");
		cursor.close();
	}

	/**
	 * Writes all measured lines to a CSV file and opens it.
	 */
	public void exportCsv() {
		Tracker t = ((LeicaApplication) getActivity().getApplication()).getTracker();
		t.send(new HitBuilders.EventBuilder()
				.setCategory("Export")
				.setAction("CSV")
				.build());

		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
		analytics.logEvent("Export_CSV", null);

		// The task's lifecycle methods run in order: onPreExecute on the UI thread, doInBackground
		// on a worker thread, onPostExecute back on the UI thread.
		new CsvExportTask().execute();
	}

	/**
	 * Returns null on success or the caught exception on failure; onPostExecute uses that result
	 * to choose between the failure and success messages.
	 */
	private class CsvExportTask extends AsyncTask<Object, Object, Object> {
		private ProgressDialog progressDialog;
		/**
		 * Full path of the output file, set in doInBackground and shown in both result toasts.
		 */
		private String url;
		// The rows, read on the UI thread, which owns the adapter's cursor.
		private final ArrayList<Meta> metas = new ArrayList<>();

		@Override
		protected Object doInBackground(Object... params) {

			// The file is named after the sketch id under Sketch.FOLDER on external storage, so
			// exporting the same sketch again overwrites the earlier file.
			url = Environment.getExternalStorageDirectory() + File.separator + Sketch.FOLDER + File.separator + sketch._id + ".csv";
			final File file = new File(url);
			if (!file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			FileOutputStream writer = null;
			try {
			writer = new FileOutputStream(file);

				// The first line holds name;address;created, with the main_sketch string replacing
				// a null name and an empty field replacing a null address.
				String title = String.format(Locale.getDefault(), "%s;%s;%s\r\n",
						sketch.name != null ? sketch.name : getString(R.string.main_sketch),
						sketch.address != null ? sketch.address : "",
						sketch.created);

				writer.write(title.getBytes());
				writer.write(getString(R.string.csv_header).getBytes());
				for(Meta meta : metas) {
					
					// Each row becomes length;gradient;name;description; followed by CRLF, and a
					// null field becomes an empty field, e.g. length "5m", gradient null, name
					// "A", description null gives "5m;;A;;".
					if(meta.distance != -1) {
						writer.write(meta.length == null ? ";".getBytes() : (meta.length+";").getBytes());
						writer.write(meta.gradient == null ? ";".getBytes() : (meta.gradient+";").getBytes());
						writer.write(meta.name == null ? ";".getBytes() : (meta.name+";").getBytes());
						writer.write(meta.description == null ? ";".getBytes() : (meta.description+";").getBytes());
						writer.write("\r\n".getBytes());
						
					}
					
				}

			writer.close();
			} catch (FileNotFoundException e) {
				// The error goes on to onPostExecute, which reports it and opens nothing.
				JQuery.e(e);
				return e;
			} catch (IOException e) {
				JQuery.e(e);
				return e;
			} finally {
				// closes the file also when a write failed
				try {
					if (writer != null) writer.close();
				} catch (IOException e) {
					JQuery.e(e);
				}
			}



			return null;
		}

		@Override
		public void onPreExecute() {

			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				progressDialog = new ProgressDialog(getActivity(), R.style.AppThemeDialog);
			} else {
				progressDialog = new ProgressDialog(getActivity());
			}

			progressDialog.setMessage(getString(R.string.pdf_export));
			progressDialog.show();
			// Fills metas before doInBackground starts, so the background loop reads a complete
			// list and never touches the cursor itself.
			for(int i = 0; i < mAdapter.getCount(); ++i) {
				metas.add(new Meta((Cursor)mAdapter.getItem(i)));
			}
		}

		@Override
		public void onPostExecute(Object res) {
			progressDialog.cancel();
			if (res != null) {
				Toast.makeText(getActivity(), getString(R.string.csv_failed)+url, Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(getActivity(), getString(R.string.csv_created)+url, Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setDataAndType(Uri.fromFile(new File(url)),"text/csv");
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(Intent.createChooser(intent, "CSV-Reader"));

		}
	}
}
