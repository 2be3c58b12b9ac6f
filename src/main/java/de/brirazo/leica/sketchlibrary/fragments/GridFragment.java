/*
 * Hosts a libGDX drawing surface inside an Android fragment and connects it to the current
 * sketch's lines and their measurement metadata. Two cursor loaders (id 0 for lines, id 1 for
 * metas) refill the shared `lines` and `metas` lists, which the GridCalculator helpers and the
 * LeicaClass renderer read; every load ends with a renderer refresh. Measurements from
 * MesswertHistory appear as chips that can be dragged onto the grid: dropping one on a line writes
 * its value into that line's Meta, and dropping a special measurement creates a new point line.
 * Bottom-bar clicks toggle scale mode and the freehand overlay, undo, add text labels and
 * recentre. A step-based tutorial overlay and two background export tasks (PDF and gallery) run on
 * top of the same data.
 */
package de.brirazo.leica.sketchlibrary.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.lowagie.text.DocumentException;

import de.brirazo.leica.sketchlibrary.LeicaApplication;
import de.brirazo.leica.sketchlibrary.Main;
import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.classes.GridCalculator;
import de.brirazo.leica.sketchlibrary.classes.GridListener;
import de.brirazo.leica.sketchlibrary.classes.GridTouchListener;
import de.brirazo.leica.sketchlibrary.classes.JQuery;
import de.brirazo.leica.sketchlibrary.classes.MesswertHistory;
import de.brirazo.leica.sketchlibrary.classes.SerializablePath;
import de.brirazo.leica.sketchlibrary.classes.TintedImageButton;
import de.brirazo.leica.sketchlibrary.classes.recycler.MeasurementsAdapter;
import de.brirazo.leica.sketchlibrary.database.Line;
import de.brirazo.leica.sketchlibrary.database.Meta;
import de.brirazo.leica.sketchlibrary.database.Sketch;
import de.brirazo.leica.sketchlibrary.disto.DistoMeasurement;
import de.brirazo.leica.sketchlibrary.export.GalleryWriter;
import de.brirazo.leica.sketchlibrary.export.PDFWriterDemo;
import de.brirazo.leica.sketchlibrary.libgdx.LeicaClass;
import de.brirazo.leica.sketchlibrary.undo.UndoManager;
import de.brirazo.leica.sketchlibrary.undo.actions.UndoActionCreateLine;
import de.brirazo.leica.sketchlibrary.undo.actions.UndoActionDeleteLine;
import de.brirazo.leica.sketchlibrary.undo.actions.UndoActionEditMeta;
import de.brirazo.leica.sketchlibrary.view.DrawView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as its own loader, click, drag and touch callback, and as the GridListener that
 * GridTouchListener and LeicaClass call back into, so all grid state lives in this one instance.
 */
public class GridFragment extends AndroidFragmentApplication implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, View.OnDragListener, View.OnTouchListener, AndroidFragmentApplication.Callbacks, GridListener, MeasurementsAdapter.OnMeasurementClickedListener {

    /**
     * Last step passed to showTutorial, including -1; setMeasureState only advances to step 3 when
     * this is greater than 1.
     */
    private int currentTutorialStep;

    private RecyclerView mRecyclerView;

    private DrawView drawView;

    private LeicaClass gdxClass;
    /**
     * Starts true and is flipped only by toggleScaleMode; onClick keeps it exclusive with the
     * visible draw overlay.
     */
    public boolean isScaleMode = true;

    /**
     * Line found on the previous drag-location event, so lineHighlight can skip redrawing while
     * the pointer stays near the same line.
     */
    private Line lastSelected;

    private Sketch sketch;
    /**
     * Set true by every onCreateLoader call and consumed by the next lines load, which then
     * restores the camera or loads the background picture once.
     */
    public boolean firstLoad;
    private ImageButton mButtonDisto;
    /**
     * Set after MetaFragment is opened and checked first in onEdit; no code in this class sets it
     * back to false.
     */
    boolean dontOpenMeta = false;
    public GridTouchListener touchListener;
    private ShowcaseView showCase;
    private FloatingActionButton mFab;
    private GridCalculator calculator;
    /**
     * Highlight path drawn over the grid for the line under a drag or selection; every path that
     * ends a selection resets it.
     */
    private SerializablePath tempPath = new SerializablePath();

    /**
     * Rebuilt in place by updateData; the renderer and calculator receive these same list objects,
     * so they see each reload.
     */
    public ArrayList<Line> lines = new ArrayList<>();
    public ArrayList<Meta> metas = new ArrayList<>();
    /**
     * Result of GridCalculator.computePolygons over the current lines and metas, recomputed on
     * every lines load.
     */
    public ArrayList[] polys;
    /**
     * Non-null only between editText opening its dialog and one of its buttons being pressed;
     * setMeasure appends new readings into it meanwhile.
     */
    private EditText textInput;
    /**
     * Grid coordinates of the latest ACTION_DROP, read at ACTION_DRAG_ENDED to place a special
     * measurement.
     */
    private PointF dropPoint;
    /**
     * Tracks whether the drag shadow is inside the libGDX view, driven by ENTERED and EXITED
     * events and reset at drag end.
     */
    private boolean containsDraggable;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setHasOptionsMenu(true);
        // The fragment object and its fields survive configuration changes; only the views are
        // rebuilt in onCreateView.
        setRetainInstance(true);

        sketch = getArguments().getParcelable("sketch");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The tutorial's point target is computed from the old view size, so the overlay is hidden
        // when the layout changes.
        hideTutorial();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Read again because with a retained instance onCreate may not run before a new view is
        // built.
        sketch = getArguments().getParcelable("sketch");

        gdxClass = new LeicaClass(this);
        AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
        // Creates the GL view that runs gdxClass; it must exist before the touch listener and
        // layout wiring below.
        View libgdx = initializeForView(gdxClass, cfg);

        // The Handler is created here on the UI thread, giving the touch listener a way to post
        // back onto it.
        touchListener = new GridTouchListener(new Handler(), this, getActivity());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // The libGDX view and the draw overlay share these params and fill drawArea above the
        // bottom bar; drawView, added second, lies on top and starts hidden.
        params.addRule(RelativeLayout.ABOVE, R.id.RelativeLayout1);
        libgdx.setLayoutParams(params);

        drawView = new DrawView(getActivity(), this);
        drawView.setLayoutParams(params);
        drawView.setVisibility(View.GONE);

        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.bottombar, container, false);
        RelativeLayout content = (RelativeLayout) v.findViewById(R.id.drawArea);
        content.addView(libgdx);
        content.addView(drawView);

        mButtonDisto = (ImageButton) v.findViewById(R.id.button_disto);
        mButtonDisto.setOnClickListener(this);
        mFab = (FloatingActionButton) v.findViewById(R.id.buttonCenter);
        mFab.setOnClickListener(this);
        v.findViewById(R.id.buttonRevert).setOnClickListener(this);
        v.findViewById(R.id.buttonEdit).setOnClickListener(this);
        v.findViewById(R.id.buttonList).setOnClickListener(this);
        v.findViewById(R.id.buttonText).setOnClickListener(this);
        v.findViewById(R.id.buttonMesswertPrevious).setOnClickListener(this);
        v.findViewById(R.id.buttonMesswertNext).setOnClickListener(this);
        // The tag is an index into MesswertHistory.getMeasures(); the centre field always stands
        // for index 0, and the drag code reads this tag from the drag's local state.
        v.findViewById(R.id.editMeasure).setTag(0);
        v.findViewById(R.id.editMeasure).setOnTouchListener(this);

        // Only the libGDX view accepts drops, so ENTERED and EXITED on it define
        // containsDraggable.
        libgdx.setOnDragListener(this);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerMeasures);
        mRecyclerView.setHasFixedSize(true);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter receives the previous and next buttons; their clicks come back to onClick,
        // which scrolls by one list width.
        MeasurementsAdapter mAdapter = new MeasurementsAdapter(getActivity(), mRecyclerView,
                (ImageButton) v.findViewById(R.id.buttonMesswertPrevious), (ImageButton) v.findViewById(R.id.buttonMesswertNext));
        mAdapter.setOnMeasurementClickedListener(this);
        mRecyclerView.setAdapter(mAdapter);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both loaders query by sketch id and deliver to onLoadFinished; a restarted fragment
        // reconnects to existing loaders rather than creating new ones.
        getLoaderManager().initLoader(0, null, this);
        getLoaderManager().initLoader(1, null, this);

        // Created after the loaders are started; the getClosestPoint and find helpers below depend
        // on it.
        calculator = new GridCalculator();
        getActivity().invalidateOptionsMenu();

        // The prompt reappears on each start until the flag is stored; answering no or cancelling
        // stores it, answering yes starts step 0 and step 4 stores it later.
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("tutorial1completed", false))
            new AlertDialog.Builder(getActivity()).
                    setMessage(R.string.tutorial0).
                    setPositiveButton(R.string.tutorialYes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showTutorial(0);
                        }
                    }).
                    setNegativeButton(R.string.tutorialNo, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("tutorial1completed", true).apply();
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("tutorial1completed", true).apply();
                        }
                    }).show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // With no current reading the field shows "..."; setMeasureText first writes "_" and then
        // overwrites it.
        if (MesswertHistory.getCurrentMeasure() != null) {
            setMeasure(MesswertHistory.getCurrentMeasure());
        } else setMeasureText("...");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Passes null to MesswertHistory's change callback, so no callback set there outlives this
        // fragment's attachment.
        MesswertHistory.setOnHistoryChanged(null);
    }

    /**
     * Hiding is posted to the showcase view's queue, so it runs on the UI thread whichever thread
     * calls this.
     */
    public void hideTutorial() {
        if (showCase != null) {
            showCase.post(new Runnable() {
                @Override
                public void run() {
                    showCase.hide();
                }
            });
        }
    }

    /**
     * Steps 0 to 4 advance the overlay and -1 hides it; once the completed flag is set, only step
     * -1 has any effect. A new ShowcaseView is built on first use and for steps 3 and 4, otherwise
     * the existing one is reshown. Step 1 targets a point at 25% of the view's width and 60% of
     * its height, e.g. (270, 960) for a 1080×1600 view. Step 4 stores the completed flag, ending
     * the tutorial for later runs.
     */
    public void showTutorial(int step) {
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("tutorial1completed", false)) {
            if (step == -1 && showCase != null) showCase.hide();
            return;
        }

        JQuery.d("STEP: " + step + " PREV: " + currentTutorialStep);

        if (step == -1 && showCase != null) showCase.hide();
        if (showCase == null || step == 3 || step == 4) {
            if (showCase != null) showCase.hide();

            showCase = new ShowcaseView.Builder(getActivity()).build();
            showCase.hideButton();
            showCase.setContentTitle("Tutorial");
        } else if (!showCase.isShowing()) {
            showCase.show();
        }

        int width = (int) (getView().getWidth() * 0.25);
        int height = (int) (getView().getHeight() * 0.6);

        Point TOP_POINT_PART = new Point(width, height);

        JQuery.d("STEP PISS ASS " + TOP_POINT_PART);

        switch (step) {
            case 0:
                showCase.setContentText(getString(R.string.tutorial0_android));
                showCase.setShowcase(new ViewTarget(R.id.buttonEdit, getActivity()), true);

                break;
            case 1:
                showCase.setContentText(getString(R.string.tutorial1_android));
                showCase.setTarget(new PointTarget(TOP_POINT_PART.x, TOP_POINT_PART.y));
                showCase.show();

                break;
            case 2:
                showCase.setContentText(getString(R.string.tutorial2_android));
                showCase.setShowcase(new ViewTarget(R.id.button_disto, getActivity()), true);
                showCase.show();

                break;
            case 3:
                showCase.setContentText(getString(R.string.tutorial3_android));
                showCase.setShowcase(new ViewTarget(R.id.button_disto, getActivity()), true);
                showCase.show();

                break;
            case 4:
                showCase.setContentText(getString(R.string.tutorial4_android));
                showCase.setShowcase(new ViewTarget(R.id.editMeasure, getActivity()), true);
                showCase.show();

                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("tutorial1completed", true).apply();
                break;
        }

        currentTutorialStep = step;
    }

    /**
     * Handles a drop inside the grid: the dragged chip's tag selects the measurement, and the
     * nearest line by the put-search counts only if its tempDistance, filled by the calculator, is
     * under 45. A line whose Meta is special is never overwritten. The highlight and selection are
     * cleared after the size check even when no line qualified.
     */
    protected void linePut(DragEvent dragEvent) {

        if (MesswertHistory.getMeasures().size() >= (int) ((View) dragEvent.getLocalState()).getTag()) {
            Line nearest = findLineToPutByCoordinate(dragEvent.getX(), dragEvent.getY());
            if (nearest != null && nearest.tempDistance < 45) {
                for (Meta meta : metas) {
                    if (nearest._id == meta.lineId) {
                        if (!meta.isSpecial())
                            onLineSelected(MesswertHistory.getMeasures().get((int) ((View) dragEvent.getLocalState()).getTag()), nearest, meta);
                        break;
                    }
                }
            }
            getTempPath().reset();
            touchListener.setSelectedLine(null);
        }

    }

    /**
     * Used at drag end when the drop fell outside the grid view but a line was already
     * highlighted; it applies the measurement to that line without a distance check.
     */
    protected void linePut(DragEvent dragEvent, Line nearest) {

        JQuery.d("linePut!!!");

        if (MesswertHistory.getMeasures().size() >= (int) ((View) dragEvent.getLocalState()).getTag()) {
            for (Meta meta : metas) {
                if (nearest._id == meta.lineId) {
                    JQuery.d("isSpecial: " + meta.isSpecial());
                    if (!meta.isSpecial())
                        onLineSelected(MesswertHistory.getMeasures().get((int) ((View) dragEvent.getLocalState()).getTag()), nearest, meta);
                    break;
                }
            }
            getTempPath().reset();
            touchListener.setSelectedLine(null);
        }
    }

    /**
     * Drives the highlight while dragging inside the grid. Special measurements never highlight,
     * because at drag end they create a point rather than fill a line. If the nearest line is the
     * same object as last time, the method returns early, so repeated events near one line do no
     * work. Lines whose Meta is special are also skipped; otherwise a line within 45 is traced end
     * to start into the temp path and selected, and anything farther clears both.
     */
    private void lineHighlight(DragEvent dragEvent) {

        if (dragEvent.getLocalState() != null) {
            DistoMeasurement current = MesswertHistory.getMeasures().get((int) ((View) dragEvent.getLocalState()).getTag());

            if (current == null || current.isSpecial())
                return;

            Line nearest = findLineToPutByCoordinate(dragEvent.getX(), dragEvent.getY());
            if (nearest != null && nearest == lastSelected)
                return;
            lastSelected = nearest;

            if (lastSelected != null)
                for (Meta meta : metas) {
                    if (lastSelected._id == meta.lineId)
                        if (meta.isSpecial())
                            return;
                }

            if (nearest != null && nearest.tempDistance < 45) {
                setTempMode(true);
                getTempPath().moveTo(nearest.endX, nearest.endY);
                getTempPath().lineTo(nearest.startX, nearest.startY);

                touchListener.setSelectedLine(nearest);
            } else {
                setTempMode(false);
                getTempPath().reset();
                touchListener.setSelectedLine(null);
            }
        }
    }

    /**
     * resetMeasurementCache writes "_" first, and the given text replaces it straight away.
     */
    public void setMeasureText(String textValue) {
        resetMeasurementCache();

        ((TextView) getView().findViewById(R.id.editMeasure)).setText(textValue);
    }

    /**
     * A distance wins over an angle; the angle is used only when the distance string is empty. For
     * example, "2.345" with "m" shows "2.345m". While the text dialog is open, the value is
     * appended with a separating space unless the current text is blank, so "Kitchen" becomes
     * "Kitchen 2.345m", and the cursor moves to the end. The tutorial moves to step 4 only once
     * the sketch has at least one line.
     */
    public void setMeasure(DistoMeasurement current) {
        String textValue = null;

        JQuery.i("", "SETTING MEASURE: " + current.m_Distance + " - " + current.m_Angle);

        if (!current.m_Distance.equals("")) {
            textValue = current.m_Distance + current.m_DistanceUnit;
        } else if (!current.m_Angle.equals("")) {
            textValue = current.m_Angle + current.m_AngleUnit;
        }

        if (textValue != null && getView() != null) {
            ((TextView) getView().findViewById(R.id.editMeasure)).setText(textValue);
            if (textInput != null) {
                textInput.setText(textInput.getText().toString() + (textInput.getText().toString().trim().equals("") ? "" : " ") + textValue);
                textInput.setSelection(textInput.getText().toString().length());
            }

            if (lines.size() > 0)
                showTutorial(4);
        }
    }

    /**
     * Each call re-arms firstLoad; the sketch id is embedded in the selection string, and ids
     * other than 0 and 1 get no loader.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        firstLoad = true;

        if (id == 0) {
            return new CursorLoader(getActivity(), Line.CONTENT_URI, null, "sketchId=" + sketch._id, null, null);
        } else if (id == 1) {
            return new CursorLoader(getActivity(), Meta.CONTENT_URI, null, "sketchId=" + sketch._id, null, null);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader id tells updateData whether the cursor holds lines or metas.
        updateData(loader.getId(), data);
    }

    /**
     * Nothing is cleared here, so the lists keep their last loaded contents.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * A distance of -1 sends the label to the inline text dialog; any other value opens
     * MetaFragment and clears the highlight. Once MetaFragment has been opened, dontOpenMeta
     * blocks further calls.
     */
    public synchronized void onEdit(final Line line, final Meta meta) {
        if (dontOpenMeta)
            return;

        // A distance of -1 marks a text label
        if (meta.distance != -1.0f) {
            MetaFragment.newInstance(sketch, line, meta).show(getFragmentManager(), "meta");
            getTempPath().reset();

            dontOpenMeta = true;
        } else {
            editText(meta);
        }
    }

    /**
     * A description equal to "Text" starts as an empty field with the hint showing. OK with empty
     * input leaves the description unchanged; either button clears textInput so setMeasure stops
     * appending.
     */
    private void editText(final Meta meta) {
        textInput = new EditText(getActivity());
        textInput.setHint(R.string.list_name);
        textInput.setText(meta.description.equals("Text") ? "" : meta.description);
        textInput.setSelection(textInput.length());

        new AlertDialog.Builder(getActivity()).
                setTitle(null).
                setView(textInput).
                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String val = textInput.getText().toString();

                        if (!val.isEmpty()) {
                            meta.description = val;
                            meta.updateRecord(getActivity());
                        }

                        textInput = null;
                    }
                }).
                setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        textInput = null;
                    }
                }).show();
    }

    /**
     * Simulates a tap on the list button, so the overlay toggles and the button tint updates
     * exactly as they would for a user tap.
     */
    public void freehandModeChanged() {
        getView().findViewById(R.id.buttonList).performClick();
    }

    /**
     * Writes a dragged measurement into a line's Meta. The undo entry is created from the meta
     * before any field changes. The gradient becomes null when the reading has no angle, the
     * numeric distance comes from m_DistanceOriginal, and manuallyEdited drops to 0. Auto-scaling
     * runs unless the preference, which defaults to true, is off, and the tutorial is then hidden.
     */
    public void onLineSelected(DistoMeasurement current, Line nearest, Meta meta) {
        if (current == null || current.isSpecial())
            return;

        UndoManager.add(new UndoActionEditMeta(getActivity(), sketch._id, meta));

        meta.length = current.m_Distance + current.m_DistanceUnit;
        if (current.m_Angle != null)
            meta.gradient = current.m_Angle + current.m_AngleUnit;
        else meta.gradient = null;

        meta.distance = current.m_DistanceOriginal;
        meta.manuallyEdited = 0;
        meta.updateRecord(getActivity());

        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefAutoScale", true))
            doMagicScale(nearest);

        showTutorial(-1);
    }

    /**
     * The UI work is posted to the edit button's queue, so it runs on the UI thread. Scale mode
     * shows the tinted and unselected icon; edit mode shows it white and selected.
     */
    public void scaleModeChanged(final boolean isScale) {
        getView().findViewById(R.id.buttonEdit).post(new Runnable() {
            @Override
            public void run() {
                getTempPath().reset();
                TintedImageButton imageButton = ((TintedImageButton) getView().findViewById(R.id.buttonEdit));
                imageButton.applyTint(isScale ? getResources().getColor(R.color.icons_tint) : getResources().getColor(android.R.color.white));
                imageButton.setSelected(!isScale);
            }
        });
    }

    /**
     * Logs the export to both analytics services and then starts the background task, which owns
     * the progress dialog.
     */
    public void exportPdf() {
        /* GOOGLE ANALYTICS */
        Tracker t = ((LeicaApplication) getActivity().getApplication()).getTracker();
        t.send(new HitBuilders
                .EventBuilder()
                .setCategory("Export")
                .setAction("PDF")
                .build());

        FirebaseAnalytics.getInstance(getActivity()).logEvent("Export_PDF", null);
        /* END GOOGLE ANALYTICS */

        new PdfExportTask().execute();
    }

    /**
     * Same flow as exportPdf, with gallery event names and GalleryExportTask.
     */
    public void exportGallery() {
        /* GOOGLE ANALYTICS */
        Tracker t = ((LeicaApplication) getActivity().getApplication()).getTracker();
        t.send(new HitBuilders
                .EventBuilder()
                .setCategory("Export")
                .setAction("Gallery")
                .build());

        FirebaseAnalytics.getInstance(getActivity()).logEvent("Export_Gallery", null);
        /* END GOOGLE ANALYTICS */

        new GalleryExportTask().execute();
    }

    /**
     * State 3 shows the "on" icon and always reveals the measurement bar; any other state shows
     * the "off" icon and keeps the bar only if history has entries. Step 3 of the tutorial follows
     * only once the tutorial is past step 1.
     */
    public void setMeasureState(int newState) {
        if (getView() != null) {
            // Set icon for distometer button
            if (newState == 3) {
                mButtonDisto.setImageResource(R.drawable.leica_disto_on);

                JQuery.e("STEP SHOW TUT " + currentTutorialStep);

                if (currentTutorialStep > 1)
                    showTutorial(3);

                getView().findViewById(R.id.relMesswerte).setVisibility(View.VISIBLE);
            } else {
                mButtonDisto.setImageResource(R.drawable.leica_disto_off);
                getView().findViewById(R.id.relMesswerte).setVisibility(MesswertHistory.getMeasures().size() == 0 ? View.GONE : View.VISIBLE);
            }
        }
    }

    /**
     * Rebuilds one list from a loader cursor and then refreshes the renderer, for either loader
     * id. Polygons are computed from the new lines and whatever metas the other loader delivered
     * last, since the two loaders finish independently. The lines branch also upgrades old-version
     * sketches using the loaded lines and, only on the first load, schedules the camera restore
     * and picture loading.
     */
    private void updateData(int loaderId, Cursor cursor) {
        if (loaderId == 0) {
            // Both blocks lock the same interned string literal, so a lines rebuild and a metas
            // rebuild never run at the same time.
            synchronized ("") {
                lines.clear();

                while (cursor.moveToNext()) {
                    Line tmp = new Line(cursor);
                    lines.add(tmp);
                }

                polys = GridCalculator.computePolygons(lines, metas);

                if (sketch.isOldVersion())
                    sketch.updateVersion(this, lines);

                if (firstLoad) {
                    firstLoad = false;

                    // After 600 ms the camera is recentred, but only if it exists and the zoom
                    // still equals that exact value.
                    getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getGdxClass().camera != null && getGdxClass().getZoom() == 0.3117f)
                                getGdxClass().resetToCenter(true);
                        }
                    }, 600);

                    // Picture url available?
                    if (sketch.bmpUrl != null) {

                        ((Main) getActivity()).setProgressState(Main.Progress.NONE);

                        Uri url = Uri.parse(sketch.bmpUrl);

                        // With a picture the progress state is cleared immediately; without one,
                        // the delayed runnables below restore the camera and clear it.
                        insertPicture(url);
                    } else {

                        // After 60 ms the saved position is restored if a zoom was saved
                        // (non-zero); only the position is set here.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (sketch.zoom != 0 && getGdxClass().camera != null)
                                    getGdxClass().camera.position.set(sketch.positionX, sketch.positionY, 0);
                            }
                        }, 60);

                        // After 340 ms the progress state is cleared, but only if it is still
                        // BACKGROUND, so another state set in the meantime is left alone.
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (((Main) getActivity()).currentProgressState == Main.Progress.BACKGROUND) {
                                    ((Main) getActivity()).setProgressState(Main.Progress.NONE);
                                }
                            }
                        }, 340);
                    }
                }
            }
        } else if (loaderId == 1) {
            synchronized ("") {
                metas.clear();
                while (cursor.moveToNext()) {
                    Meta tmp = new Meta(cursor);
                    metas.add(tmp);
                }
            }
        }

        // Runs after either loader, so the renderer sees every change to lines or metas.
        getGdxClass().updateData();
    }

    /**
     * Fades the centre button out while zoomed and back in otherwise. The exact alpha checks mean
     * a call during a running fade, at some middle alpha, does nothing.
     */
    public void setZoom(boolean isZoomed) {
        if (isZoomed && mFab.getAlpha() == 1.0f) {
            mFab.post(new Runnable() {
                @Override
                public void run() {
                    mFab.animate().alpha(0.0f).setDuration(300);
                }
            });
        } else if (!isZoomed && mFab.getAlpha() == 0.0f) {
            mFab.post(new Runnable() {
                @Override
                public void run() {
                    mFab.animate().alpha(1.0f).setDuration(300);
                }
            });
        }
    }

    /**
     * Drag events arrive on the libGDX view, and the local state is the dragged chip. Without a
     * current measurement, the chip is shown again and a drag end counts as a tap on it.
     * Otherwise, DROP precedes DRAG_ENDED, so dropPoint is already set when DRAG_ENDED reads it.
     */
    @Override
    public boolean onDrag(View v, DragEvent event) {
        final int action = event.getAction();

        // Returning false ends interest in the drag when the fragment has no view or the drag did
        // not start from a chip.
        if (getView() == null || event.getLocalState() == null) return false;

        if (MesswertHistory.getCurrentMeasure() == null) {
            ((View) event.getLocalState()).setVisibility(View.VISIBLE);

            if (action == DragEvent.ACTION_DRAG_ENDED)
                onClick(((View) event.getLocalState()));

            return false;
        } else
            switch (action) {
                // ENTERED and EXITED bracket the time the shadow is over the grid.
                case DragEvent.ACTION_DRAG_EXITED:
                    containsDraggable = false;
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    containsDraggable = true;
                    break;

                case DragEvent.ACTION_DRAG_ENDED:

                    JQuery.d("PIPIPsddsd");

                    // Ended outside the grid: a chip with text and an existing highlighted line
                    // still fills that line; otherwise the drag counts as a tap.
                    if (!containsDraggable && ((TextView) event.getLocalState()).getText().length() > 0 && touchListener.getSelectedLine() != null) {
                        linePut(event, touchListener.getSelectedLine());
                    } else if (!containsDraggable) {
                        onClick(((View) event.getLocalState()));
                    } else {

                        // Ended inside the grid: a normal measurement was already applied at DROP,
                        // so only special measurements act here, by creating a point.
                        if (MesswertHistory.getMeasures().get((int) ((View) event.getLocalState()).getTag()).isSpecial()) {
                            DistoMeasurement currentMeasure = MesswertHistory.getMeasures().get((int) ((View) event.getLocalState()).getTag());

                            // A zero-length line at the drop point marks the point.
                            Line line = new Line(dropPoint.x, dropPoint.y, dropPoint.x, dropPoint.y, getSketchId());
                            line.addRecord(getActivity());

                            Meta t = null;

                            String type = currentMeasure.getType();

                            // The label is the type plus the next line number, e.g. "type 5" when
                            // the sketch already has 4 lines. The angle is stored when present and
                            // the distance or its unit is empty; otherwise the distance is stored.
                            if (currentMeasure.m_Angle != null && !currentMeasure.m_Angle.isEmpty() &&
                                    (currentMeasure.m_Distance.isEmpty() || currentMeasure.m_DistanceUnit.isEmpty())) {
                                t = new Meta(line._id, getSketchId(), type + " " + (lines.size() + 1), "",
                                        currentMeasure.m_Angle + currentMeasure.m_AngleUnit, "");

                            } else {
                                t = new Meta(line._id, getSketchId(), type + " " + (lines.size() + 1), "",
                                        currentMeasure.m_Distance + currentMeasure.m_DistanceUnit, "");
                            }
                            t.addRecord(getActivity());

                            // Registered as a line creation, so undo removes the point.
                            UndoManager.add(new UndoActionCreateLine(getActivity(), getSketchId(), line._id));
                        }
                    }

                    ((View) event.getLocalState()).setVisibility(View.VISIBLE);

                    containsDraggable = false;
                    break;

                // Highlighting follows the pointer only while it is over the grid.
                case DragEvent.ACTION_DRAG_LOCATION:
                    if (containsDraggable)
                        lineHighlight(event);
                    break;

                case DragEvent.ACTION_DROP:

                    if (containsDraggable) {
                        // The drop point is stored in grid coordinates either way; the line is
                        // filled only when the drop is inside.
                        dropPoint = getGdxClass().toGrid(event.getX(), event.getY());
                        linePut(event);
                    } else {
                        dropPoint = getGdxClass().toGrid(event.getX(), event.getY());
                    }

                    break;
            }

        return true;
    }

    /**
     * Pressing the centre field starts a drag at once with an empty ClipData and the view itself
     * as local state, which onDrag casts back and reads the tag from. The original view is hidden
     * during the drag, and lifting without a drag shows it again.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            view.startDrag(data, shadowBuilder, view, 0);
            view.setVisibility(View.INVISIBLE);
            return true;
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            view.setVisibility(View.VISIBLE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only runs once the camera exists. The position is truncated to whole units before saving,
     * and the zoom is kept as a float.
     */
    public void saveCameraState() {
        if (getGdxClass().camera != null) {
            Sketch sketch = getSketch();
            sketch.positionX = (int) getGdxClass().camera.position.x;
            sketch.positionY = (int) getGdxClass().camera.position.y;
            sketch.zoom = getGdxClass().camera.zoom;

            sketch.updateRecord(getActivity());
        }
    }

    public void reset() {
    }

    /**
     * Dispatches bottom-bar clicks by view id; ids not listed, such as the centre field, fall
     * through with no effect.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.buttonEdit) {

            // When the overlay is visible and edit mode begins, a simulated list click hides it.
            // That click then sees the overlay as hidden, so it does not click edit back.
            toggleScaleMode();
            getActivity().invalidateOptionsMenu();

            if (drawView.getVisibility() == View.VISIBLE && !isScaleMode)
                getView().findViewById(R.id.buttonList).performClick();

            showTutorial(1);

        } else if (id == R.id.buttonRevert) {

            // Undo changes the stored data; the highlight is cleared because the selected line may
            // no longer exist.
            UndoManager.undo(sketch);

            getTempPath().reset();
            touchListener.setSelectedLine(null);

        } else if (id == R.id.buttonList) {

            // Showing the overlay while in edit mode simulates an edit click to return to scale
            // mode, keeping the overlay and edit mode apart.
            drawView.setVisibility(drawView.getVisibility() == View.VISIBLE ?
                    View.GONE : View.VISIBLE);

            if (!isScaleMode && drawView.getVisibility() == View.VISIBLE)
                getView().findViewById(R.id.buttonEdit).performClick();

            // Tint the list button to show whether the draw view is visible
            TintedImageButton btn = (TintedImageButton) v;
            btn.applyTint(drawView.getVisibility() == View.VISIBLE ?
                    getResources().getColor(android.R.color.white) : getResources().getColor(R.color.icons_tint));

            btn.setSelected(drawView.getVisibility() == View.VISIBLE);

        } else if (id == R.id.button_disto) {
            // The flag is set on the renderer before Main handles the measurement field click.
            getGdxClass().firstResize = true;
            ((Main) getActivity()).measureFieldClicked();

        } else if (id == R.id.buttonText) {

            // The label is placed at the grid point under the screen centre.
            PointF p = getGdxClass().toGrid(Gdx.graphics.getWidth() / 2,
                    Gdx.graphics.getHeight() / 2);

            // Falls auf den Bildern Text hinzugefügt werden, soll dieser innerhalb der Zeichnungsfläche gesetzt werden
            if (getSketch().bmpUrl != null) {
                // Clamps x to [0, width - 30] and y to [0, height], e.g. x 900 on an 800-wide
                // picture becomes 770.
                p = new PointF(Math.max(0, Math.min(p.x, getGdxClass().getWidth() - 30)), Math.max(0, Math.min(p.y, getGdxClass().getHeight())));
            }

            Line line = new Line(p.x, p.y, p.x, p.y, sketch._id);
            line.addRecord(getActivity());

            // Create text
            Meta meta = new Meta(line._id, getSketchId(), "", "", "", "");
            // A distance of -1 is what onEdit uses to treat this line as a text label.
            meta.distance = -1.0f;
            meta.description = getString(R.string.export_text);
            meta.addRecord(getActivity());

            /* GOOGLE ANALYTICS */
            Tracker t = ((LeicaApplication) getActivity().getApplication()).getTracker();
            t.send(new HitBuilders
                    .EventBuilder()
                    .setCategory("Drawing")
                    .setAction("Text")
                    .build());

            FirebaseAnalytics.getInstance(getActivity()).logEvent("Drawing_Text", null);
            /* END GOOGLE ANALYTICS */

            getGdxClass().performZoomAtPoint(p.x, p.y, true);

            // Recorded after both rows exist, so undo removes the new line.
            UndoManager.add(new UndoActionCreateLine(getActivity(), sketch._id, line._id));

        } else if (id == R.id.buttonCenter) {
            if (getGdxClass() != null)
                getGdxClass().resetToCenter(false);

        } else if (id == R.id.buttonMesswertPrevious) {
            // Scrolls the measurement list by one visible width backwards or forwards.
            mRecyclerView.smoothScrollBy(-mRecyclerView.getWidth(), 0);
        } else if (id == R.id.buttonMesswertNext) {
            mRecyclerView.smoothScrollBy(mRecyclerView.getWidth(), 0);
        }
    }

    /**
     * Writes "_" to the centre field; setMeasureText overwrites it immediately.
     */
    public void resetMeasurementCache() {
        // Messwertanzeige in der Mitte zurücksetzen
        ((TextView) getView().findViewById(R.id.editMeasure)).setText("_");
    }

    /**
     * Loads a background picture and keeps sketch.bmpUrl in step with it. For content URIs, Picasa
     * paths are refused and the URL cleared; other content URIs are stored and resolved to a file
     * path through the MediaStore DATA column, and an empty query result clears the URL again. For
     * file URIs, a missing file clears the URL. Any other scheme leaves the sketch unchanged.
     * Old-version sketches are decoded at screen size, others at the sketch's stored size.
     */
    public void insertPicture(Uri path) {
        String picturePath;
        Sketch sketch = getSketch();

        JQuery.e("path: " + path);

        if (path.toString().startsWith("content:/")) {
            if (path.toString().contains("picasa")) {
                sketch.bmpUrl = null;
                sketch.updateRecord(getActivity());

                Toast.makeText(getActivity(), "Fotos aus Picasa werden nicht unterstützt", Toast.LENGTH_LONG).show();
            } else {
                sketch.bmpUrl = path.toString();
                sketch.updateRecord(getActivity());

                Cursor cursor = getActivity().getContentResolver().query(path,
                        new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                cursor.moveToFirst();
                if (cursor.getCount() == 0) {
                    sketch.bmpUrl = null;
                    sketch.updateRecord(getActivity());

                    cursor.close();
                } else {
                    File image = new File(cursor.getString(0));
                    picturePath = image.getPath();

                    Bitmap background;
                    if (sketch.isOldVersion())
                        background = JQuery.decodeResizedBitmapFromFile(sketch, picturePath, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                    else
                        background = JQuery.decodeResizedBitmapFromFile(sketch, picturePath, sketch.sizeWidth, sketch.sizeHeight);

                    if (background != null) {
                        // Flip the bitmap for OpenGL rendering
                        Matrix matrix = new Matrix();
                        // Scale (+1, -1) mirrors the rows top to bottom and keeps the width.
                        matrix.preScale(+1, -1);

                        background = Bitmap.createBitmap(background, 0, 0,
                                background.getWidth(), background.getHeight(), matrix, false);

                        getGdxClass().setBitmap(background);
                    }

                    cursor.close();
                }
            }
        } else if (path.toString().startsWith("file://")) {
            if (!(new File(path.getPath()).exists())) {
                sketch.bmpUrl = null;
                sketch.updateRecord(getActivity());
            } else {
                sketch.bmpUrl = path.toString();
                sketch.updateRecord(getActivity());

                Bitmap background;
                if (sketch.isOldVersion())
                    background = JQuery.decodeResizedBitmapFromFile(sketch, path.getPath(), Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
                else
                    background = JQuery.decodeResizedBitmapFromFile(sketch, path.getPath(), sketch.sizeWidth, sketch.sizeHeight);

                if (background != null) {
                    // Flip the bitmap for OpenGL rendering
                    Matrix matrix = new Matrix();
                    matrix.preScale(+1, -1);

                    background = Bitmap.createBitmap(background, 0, 0,
                            background.getWidth(), background.getHeight(), matrix, false);

                    getGdxClass().setBitmap(background);
                }
            }
        }
    }

    public LeicaClass getGdxClass() {
        return gdxClass;
    }

    /**
     * Flips the mode and lets scaleModeChanged update the edit button.
     */
    public void toggleScaleMode() {
        isScaleMode = !isScaleMode;

        scaleModeChanged(isScaleMode);
    }

    /**
     * The overlay is always toggled through a simulated list click; the analytics event is only
     * sent when something was drawn.
     */
    public void toggleFreehandMode(boolean hasDrawn) {
        freehandModeChanged();

        if (hasDrawn) {
            /* GOOGLE ANALYTICS */
            Tracker t = ((LeicaApplication) getActivity().getApplication()).getTracker();
            t.send(new HitBuilders
                    .EventBuilder()
                    .setCategory("Drawing")
                    .setAction("Freehand")
                    .build());

            FirebaseAnalytics.getInstance(getActivity()).logEvent("Drawing_Freehand", null);
            /* END GOOGLE ANALYTICS */
        }
    }

    public SerializablePath getTempPath() {
        return tempPath;
    }

    /**
     * The flag is not read; both values just clear the highlight path, which lineHighlight then
     * fills again when needed.
     */
    public void setTempMode(boolean temp) {
        tempPath.reset();
    }

    /**
     * The calculator receives the fragment's live lists, so results reflect the latest loads.
     */
    public ArrayList<Line> getConnectedLines(PointF point) {
        return calculator.getConnectedLines(lines, metas, point);
    }

    public PointF getClosestPoint(float x, float y) {
        return calculator.getClosestPoint(x, y, lines, null, getGdxClass(), null);
    }

    public PointF getClosestPoint(float x, float y, PointF dontSnapOnThisPoint, ArrayList<Line> connectedLines) {
        return calculator.getClosestPoint(x, y, lines, dontSnapOnThisPoint, getGdxClass(), connectedLines);
    }

    /**
     * Converts screen coordinates to grid space first; the current zoom is passed along to the
     * calculator.
     */
    public PointF getNearestPointFromLines(float left, float top) {
        PointF point = getGdxClass().toGrid(left, top);
        return calculator.getNearestPointFromLines(lines, point.x, point.y, getGdxClass().getZoom());
    }

    /**
     * The three find methods convert to grid space and then differ only in the zoom and the two
     * flags they pass: text search uses zoom 1, line search the current zoom, and drop search zoom
     * 1 with the last flag set.
     */
    public Line findTextByCoordinate(float x, float y) {
        PointF point = getGdxClass().toGrid(x, y);
        return calculator.findLineByCoordinate(lines, point.x, point.y, metas, 1, true, false);
    }

    public Line findLineByCoordinate(float x, float y) {
        PointF point = getGdxClass().toGrid(x, y);
        return calculator.findLineByCoordinate(lines, point.x, point.y, metas, getGdxClass().getZoom(), false, false);
    }

    public Line findLineToPutByCoordinate(float x, float y) {
        PointF point = getGdxClass().toGrid(x, y);
        return calculator.findLineByCoordinate(lines, point.x, point.y, metas, 1, false, true);
    }


    /**
     * Shows a small icon menu beside the touched point: edit, then left and right arrows only when
     * a background picture exists and the line is absent or not special, then delete. Positions
     * shift when the arrows are hidden, so item clicks are remapped below.
     */
    public void startContextMode(final Line nearestLine, int dropX, int dropY) {
        // Arrow entries are hidden unless a background picture is set and the line is not a special measurement
        final boolean hidePfeile = !(sketch.bmpUrl != null && (nearestLine == null || !nearestLine.getMeta(metas).isSpecial()));

        ArrayAdapter<Integer> aa = new ArrayAdapter<Integer>(getActivity(), 0) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView img = new ImageView(getContext());
                img.setImageResource(getItem(position));
                img.setColorFilter(Color.WHITE);
                img.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, JQuery.dip2pixel(getContext(), 42)));
                img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                int padding = JQuery.dip2pixel(getContext(), 2);
                img.setPadding(padding, padding, padding, padding);
                // Marks the active arrow style in red: position 1 for style 1 or 3, position 2 for
                // style 2 or 3.
                if (!hidePfeile && nearestLine != null) {
                    int s = nearestLine.getMeta(metas).style;
                    if (position == 1 && (s == 3 || s == 1))
                        img.setColorFilter(Color.RED);
                    else if (position == 2 && (s == 3 || s == 2))
                        img.setColorFilter(Color.RED);
                }
                return img;
            }
        };

        aa.add(R.drawable.ic_create_white_36dp);
        if (!hidePfeile) {
            aa.add(R.drawable.popup_pfeil_left);
            aa.add(R.drawable.popup_pfeil_right);
        }
        aa.add(R.drawable.popup_delete);

        final ListView lv = (ListView) LayoutInflater.from(getActivity()).inflate(
                R.layout.popupwindow, null);

        lv.setVerticalScrollBarEnabled(false);
        lv.setAdapter(aa);

        final Dialog popup = new Dialog(getActivity(), R.style.Theme_Transparent);
        Window window = popup.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        final int width = JQuery.dip2pixel(getActivity(), 55);
        // Height is (45 dp + divider) per item plus 23 dp; at density 2 with a 2 px divider and 4
        // items, that is (90 + 2) × 4 + 46 = 414 px.
        final int height = (JQuery.dip2pixel(getActivity(), 45) + lv.getDividerHeight()) * aa.getCount() + JQuery.dip2pixel(getActivity(), 23);
        wlp.gravity = Gravity.TOP | Gravity.LEFT;
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        // The popup is centred horizontally on the touch and placed below it by height / 2.4, e.g.
        // 414 / 2.4 gives dropY + 172.
        wlp.x = dropX - width / 2;
        wlp.y = (int) (dropY + (height / 2.4));
        window.setAttributes(wlp);

        popup.setTitle(null);
        popup.setContentView(lv);
        popup.getWindow().setLayout(width, height);
        popup.setCancelable(true);
        popup.setCanceledOnTouchOutside(true);
        popup.show();
        // Cancelling by touching outside clears the selection and the highlight, as the delete and
        // arrow items do.
        popup.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                touchListener.setSelectedLine(null);
                getTempPath().reset();
            }
        });

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();

                // Without the arrows the list has only edit and delete, so position 1 is delete
                // and is mapped to case 3.
                if (hidePfeile && position == 1) position = 3;
                switch (position) {

                    case 0:
                        getTempPath().reset();

                        if (nearestLine != null)
                            GridFragment.this.onEdit(nearestLine, nearestLine.getMeta(metas));
                        break;

                    case 1:
                        if (nearestLine != null) {
                            Meta meta = nearestLine.getMeta(metas);
                            // Style 1 and 2 set the left and right arrow; the change is saved to
                            // the meta record.
                            meta.setStyle(1);
                            meta.updateRecord(getActivity());
                        }

                        touchListener.setSelectedLine(null);
                        getTempPath().reset();
                        break;

                    case 2:
                        if (nearestLine != null) {
                            Meta meta = nearestLine.getMeta(metas);
                            meta.setStyle(2);
                            meta.updateRecord(getActivity());
                        }

                        touchListener.setSelectedLine(null);
                        getTempPath().reset();
                        break;

                    case 3:

                        // The undo entry is added before the line is deleted, and only when the
                        // line has a meta.
                        if (nearestLine != null && nearestLine.getMeta(metas) != null) {
                            UndoManager.add(new UndoActionDeleteLine(getActivity(), getSketchId(), nearestLine, nearestLine.getMeta(metas)));
                            nearestLine.deleteRecord(getActivity());
                        }

                        getTempPath().reset();
                        touchListener.setSelectedLine(null);
                        break;
                }
            }

        });
    }

    public Sketch getSketch() {
        return sketch;
    }

    public int getSketchId() {
        return sketch._id;
    }

    /**
     * Scales using the current screen size in pixels and the renderer's state.
     */
    public void doMagicScale(Line cur) {
        calculator.doMagicRectScale(getActivity(), lines, metas, cur, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), getGdxClass());
    }

    /**
     * Waits for the renderer to produce its export image, writes it to a PDF under Sketch.FOLDER
     * named after the sketch id, and then offers a viewer. Cancelling through the progress dialog
     * stops the task before writing and suppresses onPostExecute.
     */
    class PdfExportTask extends AsyncTask<Object, Object, Object> {
        private ProgressDialog progressDialog;
        private String url;

        @Override
        protected Object doInBackground(Object... params) {

            // The export is requested from the renderer, and the worker loops until the renderer
            // reports it is ready.
            getGdxClass().makeExport();
            while (!getGdxClass().hasCreatedExport()) {
            }

            if (isCancelled()) return null;

            Bitmap bmp = getGdxClass().getExportManager().getBitmap(getGdxClass().getExportWidth(), getGdxClass().getExportHeight());

            url = Environment.getExternalStorageDirectory() + File.separator + Sketch.FOLDER + File.separator
                    + sketch._id + ".pdf";
            File file = new File(url);

            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();

            Object result = null;
            if (!isCancelled()) {
                try {
                    new PDFWriterDemo(getActivity(), url, sketch, lines, metas, bmp);
                } catch (DocumentException | IOException e) {
                    // onPostExecute reports it and opens no viewer
                    result = e;
                }
            }

            // The bitmap is recycled after writing, also when the task was cancelled in the
            // meantime or writing failed.
            bmp.recycle();
            return result;
        }

        @Override
        protected void onCancelled() {
            // Do nothing
        }

        @Override
        public void onPreExecute() {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                progressDialog = new ProgressDialog(getActivity(), R.style.AppThemeDialog);
            else
                progressDialog = new ProgressDialog(getActivity());

            progressDialog.setMessage(getString(R.string.pdf_export));
            progressDialog.show();
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    JQuery.e("ON CANZEL!!");
                    if (getActivity() != null)
                        ((Main) getActivity()).setProgressState(Main.Progress.NONE);

                    progressDialog.cancel();

                    // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute. It
                    // comes first, so the worker that cancelExport releases finds the task cancelled.
                    cancel(true);
                    getGdxClass().cancelExport();
                }
            });
            ((Main) getActivity()).setProgressState(Main.Progress.BACKGROUND);
        }

        @Override
        public void onPostExecute(Object res) {

            // A cancelled task reports nothing.
            if (isCancelled()) return;

            if (getActivity() != null) ((Main) getActivity()).setProgressState(Main.Progress.NONE);
            // The toast and viewer appear only while the progress dialog is still showing; a
            // failure shows the failed message with the path and opens no viewer.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                if (res != null) {
                    Toast.makeText(getActivity(), getString(R.string.pdf_failed) + url, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(getActivity(), getString(R.string.pdf_created) + url, Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                // The file URI is opened with an app chooser for the PDF type.
                intent.setDataAndType(Uri.fromFile(new File(url)), "application/pdf");
                intent.setAction(Intent.ACTION_VIEW);
                startActivity(Intent.createChooser(intent, "PDF-Reader"));
            }
        }
    }

    /**
     * Same renderer handshake as PdfExportTask, but GalleryWriter receives the image; the result
     * is always null, so completion always reports success.
     */
    private class GalleryExportTask extends AsyncTask<Object, Object, Object> {
        private ProgressDialog progressDialog;

        @Override
        protected Object doInBackground(Object... params) {

            getGdxClass().makeExport();
            while (!getGdxClass().hasCreatedExport()) {
            }

            if (isCancelled()) return null;

            Bitmap bmp = getGdxClass().getExportManager().getBitmap(getGdxClass().getExportWidth(), getGdxClass().getExportHeight());

            // Skips writing if the task was cancelled after the image was read; the bitmap is
            // recycled in both cases.
            if (!isCancelled())
                new GalleryWriter(getActivity(), sketch, lines, metas, bmp);

            bmp.recycle();
            return null;
        }

        @Override
        public void onPreExecute() {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                progressDialog = new ProgressDialog(getActivity(), R.style.AppThemeDialog);
            else
                progressDialog = new ProgressDialog(getActivity());

            // Reuses the PDF export message for the gallery export.
            progressDialog.setMessage(getString(R.string.pdf_export));
            progressDialog.show();
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    JQuery.e("ON CANZEL!!");
                    if (getActivity() != null)
                        ((Main) getActivity()).setProgressState(Main.Progress.NONE);

                    progressDialog.cancel();

                    // Cancelled before the renderer is told to cancel, as in PdfExportTask.
                    cancel(true);
                    getGdxClass().cancelExport();
                }
            });
            ((Main) getActivity()).setProgressState(Main.Progress.BACKGROUND);
        }

        @Override
        public void onPostExecute(Object res) {

            // Cancelled tasks skip the dismiss and the toast; the cancel listener has already
            // closed the dialog.
            if (isCancelled()) return;

            progressDialog.dismiss();

            if (getActivity() != null) ((Main) getActivity()).setProgressState(Main.Progress.NONE);

            Toast.makeText(getActivity(), getActivity().getString(R.string.export_pdf_finished), Toast.LENGTH_SHORT).show();
        }
    }
}
