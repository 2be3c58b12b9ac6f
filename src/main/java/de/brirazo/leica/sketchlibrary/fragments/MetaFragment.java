/*
 * Dialog for viewing and editing one line's metadata: length, gradient, name, description, style
 * toggles, color and width. newInstance packs sketch, line and meta into the arguments, onCreate
 * reads them back, and onCreateDialog builds and shows the dialog before setData fills its views.
 * OK runs saveData, which records an undo entry and writes the edited values back to meta, while
 * Delete records an undo entry and deletes the line; both then clear the grid's temporary path and
 * selected line. When the Disto device is connected, the measure icons send commands to it, and
 * readings arriving through onMeasure are written into the length and gradient fields. On
 * dismissal the grid is reset, or the list's loader 0 is reloaded.
 */
package de.brirazo.leica.sketchlibrary.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.brirazo.leica.sketchlibrary.Main;
import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.database.Sketch;
import de.brirazo.leica.sketchlibrary.disto.DistoBluetoothService;
import de.brirazo.leica.sketchlibrary.disto.DistoMeasurement;
import de.brirazo.leica.sketchlibrary.undo.UndoManager;
import de.brirazo.leica.sketchlibrary.undo.actions.UndoActionDeleteLine;
import de.brirazo.leica.sketchlibrary.undo.actions.UndoActionEditMeta;

public class MetaFragment extends DialogFragment implements View.OnClickListener {

	private Sketch sketch;
	private View v;
	private Line line;
	private Meta meta;
	/**
	 * The length shown when the dialog was filled or last set by a measurement; saveData compares
	 * against it to detect a manual edit.
	 */
	private String lengthAtBegin;

	/**
	 * The three objects travel through the argument Bundle as Parcelables rather than as fields,
	 * so onCreate reads them back from the arguments.
	 */
	public static MetaFragment newInstance(final Sketch sketch, final Line line, final Meta meta) {

		final Bundle bundle = new Bundle();
		bundle.putParcelable("sketch", sketch);
		bundle.putParcelable("line", line);
		bundle.putParcelable("meta", meta);

		final MetaFragment metaFragment = new MetaFragment();
		metaFragment.setArguments(bundle);
		return metaFragment;
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		sketch = getArguments().getParcelable("sketch");
		line = getArguments().getParcelable("line");
		meta = getArguments().getParcelable("meta");
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		v = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.metafragment, null, false);

		// state 3: device connected
		if (DistoBluetoothService.getInstance().getState() == 3
				&& DistoBluetoothService.getInstance().getConnectedThread() != null) {
			// Listeners are attached only while connected; otherwise the icons are hidden, so
			// onClick is reached only through a connected state.
			v.findViewById(R.id.imageMeasureLength).setOnClickListener(this);
			v.findViewById(R.id.imageMeasureGradient).setOnClickListener(this);
		} else {
			v.findViewById(R.id.imageMeasureLength).setVisibility(View.GONE);
			v.findViewById(R.id.imageMeasureGradient).setVisibility(View.GONE);
		}

		// show() is called on the builder, so the dialog is already visible when setData fills the
		// inflated view below.
		final Dialog myDialog = new AlertDialog.Builder(getActivity())
				.setView(v)

				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int whichButton) {
						saveData();
						dismiss();
						// The cast requires the host activity to be Main; the grid may be absent,
						// hence the null check.
						GridFragment grid = ((Main) getActivity()).getGridFragment();
						if (grid != null) {
							grid.getTempPath().reset();
							grid.touchListener.setSelectedLine(null);
						}
					}
				})
				.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {

					public void onClick(final DialogInterface dialog, final int whichButton) {

						// The undo entry is added before the record is deleted.
						UndoManager.add(new UndoActionDeleteLine(getActivity(), line
								.sketchId, line, meta));
						line.deleteRecord(getActivity());
						dismiss();

						GridFragment grid = ((Main) getActivity()).getGridFragment();
						if (grid != null) {
							grid.getTempPath().reset();
							grid.touchListener.setSelectedLine(null);
						}
					}
				}).show();

		setData(meta);
		return myDialog;
	}

	@Override
	public void onDismiss(final DialogInterface dialog) {
		super.onDismiss(dialog);
		// Prefers the "grid" fragment; only if none is found does it refresh the "list" fragment
		// by forcing its loader 0 to reload.
		if(getFragmentManager() != null) {
			if (getFragmentManager().findFragmentByTag("grid") != null) {
				((GridFragment) getFragmentManager().findFragmentByTag("grid")).reset();
			} else if (getFragmentManager().findFragmentByTag("list") != null) {
				getFragmentManager().findFragmentByTag("list").getLoaderManager().getLoader(0)
						.forceLoad();
			}
		}
	}

	protected void saveData() {
		if (meta != null) {
			// The undo entry is added before any field of meta is overwritten.
			UndoManager.add(new UndoActionEditMeta(getActivity(), sketch
					._id, meta));
			meta.length = ((TextView) v.findViewById(R.id.editLength)).getText().toString();
			meta.gradient = ((TextView) v.findViewById(R.id.editGradient)).getText().toString();
			meta.name = ((TextView) v.findViewById(R.id.editName)).getText().toString();
			meta.description = ((TextView) v.findViewById(R.id.editDescription))
					.getText().toString();

			// Marks the length as edited by hand only when it differs from lengthAtBegin, e.g.
			// "12.3m" changed to "12.5m" sets manuallyEdited to 1, while a value just filled in by
			// onMeasure does not.
			if (!meta.length.equals(lengthAtBegin)) {
				meta.manuallyEdited = 1;
			}

			Spinner spinner = (Spinner) v.findViewById(R.id.spinnerColor);

			// getCount() returns one less than the stored items, so it equals the index of the
			// trailing hint entry; choosing the hint leaves meta.color unchanged.
			if (spinner.getSelectedItemPosition() != spinner.getCount()) {

				switch (spinner.getSelectedItemPosition()) {
					case 0:
						meta.color = Color.BLACK;
					break;
					case 1:
						meta.color = Color.WHITE;
					break;
					case 2:
						meta.color = Color.RED;
					break;
					case 3:
						meta.color = Color.GREEN;
					break;
					case 4:
						meta.color = Color.BLUE;
					break;
					case 5:
						meta.color = Color.YELLOW;
					break;
				}
			}

			spinner = (Spinner) v.findViewById(R.id.spinnerWidth);

			// The width is stored as the spinner position, i.e. the index into the 50% to 300%
			// list.
			meta.width = spinner.getSelectedItemPosition();

			meta.updateRecord(getActivity());
		}
	}

	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Only under Main, and only if a "grid" fragment exists, is its dontOpenMeta flag cleared.
		if(getActivity() instanceof Main) {
			if (getFragmentManager().findFragmentByTag("grid") != null) {
				((GridFragment) getFragmentManager().findFragmentByTag("grid")).dontOpenMeta = false;
			}
		}
	}

	/**
	 * Fills the views from meta, sets style toggles and spinners, and records lengthAtBegin last,
	 * after all fields are shown.
	 */
	private void setData(final Meta meta) {

		this.meta = meta;

		((TextView) v.findViewById(R.id.editLength)).setText(meta.length);
		((TextView) v.findViewById(R.id.editGradient)).setText(meta.gradient);
		((EditText) v.findViewById(R.id.editName)).setText(meta.name);
		((EditText) v.findViewById(R.id.editName)).setSelection(meta.name != null ? meta.name.length() : 0);
		((TextView) v.findViewById(R.id.editDescription)).setText(meta.description);

		ToggleButton left = ((ToggleButton) v.findViewById(R.id.toggleLeft));
		ToggleButton right = ((ToggleButton) v.findViewById(R.id.toggleRight));

		/* Set style of toggle buttons */
		switch (meta.style) {
			case 1:
				left.setChecked(true);
			break;
			case 2:
				right.setChecked(true);
			break;
			case 3:
				left.setChecked(true);
				right.setChecked(true);
			break;
		}

		// Listeners are attached after the initial setChecked calls, so filling the toggles does
		// not trigger setStyle; later toggles pass 1 for left and 2 for right.
		left.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				meta.setStyle(1);
			}
		});

		right.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				meta.setStyle(2);
			}
		});

		// Without a bitmap URL on the sketch, both style toggles are hidden.
		if (sketch.bmpUrl == null) {
			v.findViewById(R.id.toggleLeft).setVisibility(View.GONE);
			v.findViewById(R.id.toggleRight).setVisibility(View.GONE);
		}

		setSpinner();
		setSpinnerWidth();

		lengthAtBegin = meta.length;
	}

	private void setSpinnerWidth() {

		Spinner spinner = (Spinner) v.findViewById(R.id.spinnerWidth);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item) {

			// The item at index getCount() is the trailing hint; it is drawn with empty text and
			// the hint string, e.g. "Choose line width" with 7 stored items and getCount() of 6.
			public View getView(final int position, final View convertView, final ViewGroup parent) {
				final View v = super.getView(position, convertView, parent);
				if (position == getCount()) {
					((TextView) v.findViewById(android.R.id.text1)).setText("");
					((TextView) v.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
				}

				return v;
			}

			@Override
			public int getCount() {
				// Hiding the last stored item from the count keeps the hint out of the dropdown
				// while it can still be shown as the selected view.
				return super.getCount() - 1;
			}
		};

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		/* Add values */
		adapter.add("50%");
		adapter.add("100%");
		adapter.add("150%");
		adapter.add("200%");
		adapter.add("250%");
		adapter.add("300%");
		adapter.add("Choose line width");

		spinner.setAdapter(adapter);

		// A width of -1 is shown as position 1, the 100% entry.
		int selection = meta.width;
		if(meta.width == -1) {
			selection = 1;
		}

		spinner.setSelection(selection);

	}

	private void setSpinner() {

		Spinner spinner = (Spinner) v.findViewById(R.id.spinnerColor);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item) {

			public View getView(final int position, final View convertView, final ViewGroup parent) {
				final View v = super.getView(position, convertView, parent);
				if (position == getCount()) {
					((TextView) v.findViewById(android.R.id.text1)).setText("");
					((TextView) v.findViewById(android.R.id.text1)).setHint(getItem(getCount()));
				}

				return v;
			}

			@Override
			public int getCount() {
				return super.getCount() - 1;
			}
		};

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		/* Add values */
		adapter.add(getString(R.string.line_color_black));
		adapter.add(getString(R.string.line_color_white));
		adapter.add(getString(R.string.line_color_red));
		adapter.add(getString(R.string.line_color_green));
		adapter.add(getString(R.string.line_color_blue));
		adapter.add(getString(R.string.line_color_yellow));
		adapter.add(getString(R.string.line_color).replace(":", ""));

		spinner.setAdapter(adapter);

		// Defaults to the hint position (6 of 7 stored items), kept when meta.color matches none
		// of the six listed colors.
		int selection = adapter.getCount();

		switch (meta.color) {
			case Color.BLACK:
				selection = 0;
			break;
			case Color.WHITE:
				selection = 1;
			break;
			case Color.RED:
				selection = 2;
			break;
			case Color.GREEN:
				selection = 3;
			break;
			case Color.BLUE:
				selection = 4;
			break;
			case Color.YELLOW:
				selection = 5;
			break;
		}

		spinner.setSelection(selection);
	}

	/**
	 * Fields are overwritten only by non-empty readings, each value joined with its unit, e.g.
	 * distance "3.45" and unit "m" gives "3.45m".
	 */
	public void onMeasure(final DistoMeasurement measure) {

		if (measure.m_Angle != null && !measure.m_Angle.isEmpty()) {
			((EditText) v.findViewById(R.id.editGradient)).setText(measure.m_Angle
					+ measure.m_AngleUnit);
		}
		if (measure.m_Distance != null && !measure.m_Distance.isEmpty()) {
			((EditText) v.findViewById(R.id.editLength)).setText(measure.m_Distance
					+ measure.m_DistanceUnit);
			// Updating lengthAtBegin too keeps a measured length from being counted as a manual
			// edit in saveData.
			lengthAtBegin = measure.m_Distance + measure.m_DistanceUnit;
		}
	}

	@Override
	public void onClick(final View v) {

		int id = v.getId();
		if (id == R.id.imageMeasureLength) {
			// Command 2 requests a length reading and command 4 a gradient reading; both are
			// skipped when no service instance exists.
			if (DistoBluetoothService.getInstance() != null) {
				// 2: request length measurement
				DistoBluetoothService.getInstance().SendCommand(2);
			}
		} else if (id == R.id.imageMeasureGradient) {
			if (DistoBluetoothService.getInstance() != null) {
				// 4: request gradient measurement
				DistoBluetoothService.getInstance().SendCommand(4);
			}
		}
	}
}
