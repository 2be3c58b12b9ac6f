/*
 * Shows the sketches in a grid grouped under per-day headers, and creates new sketches from the
 * camera, from the gallery or with no picture. A CursorLoader reads every sketch newest first,
 * sortSketches groups them by the date part of their created value, and OverviewAdapter displays
 * the groups. addSketch writes a new record first, may attach a location and a geocoded address,
 * and then addPhoto opens the camera or the gallery; onActivityResult attaches the picture or
 * deletes the record again. Permission requests use code 2 for location and code 3 for storage,
 * and clickedItemId keeps the pending choice until onRequestPermissionsResult resumes the flow.
 */
package de.brirazo.leica.sketchlibrary.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.brirazo.leica.sketchlibrary.Camera;
import de.brirazo.leica.sketchlibrary.LeicaApplication;
import de.brirazo.leica.sketchlibrary.Main;
import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.classes.JQuery;
import de.brirazo.leica.sketchlibrary.classes.MenuColorizer;
import de.brirazo.leica.sketchlibrary.classes.SketchFunctions;
import de.brirazo.leica.sketchlibrary.classes.recycler.OverviewAdapter;
import de.brirazo.leica.sketchlibrary.classes.recycler.SpacesItemDecoration;
import de.brirazo.leica.sketchlibrary.database.Sketch;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own loader callback, Google API client callback and sketch-click listener; the
 * client is only used to read the last known location on demand.
 */
public class SketchOverviewFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OverviewAdapter.OnSketchClickedListener {

    /**
     * Item id (2 camera, 3 gallery, 4 empty) kept while a location or storage permission request
     * is pending; read back in the request-code 2 and 3 results.
     */
    private int clickedItemId;

    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private OverviewAdapter mAdapter;
    /**
     * Built only when storage permission holds; connected in initViews and onStart, disconnected
     * in onStop, and read by addSketch only while connected.
     */
    private GoogleApiClient mGoogleApiClient;


    /**
     * Toggled by the Edit menu item; decides whether the menu shows Remove or the add submenu, and
     * is copied into the adapter.
     */
    private boolean editMode = false;
    /**
     * The sketch most recently created by addSketch; the permission and activity results act on
     * it, and while it is null onActivityResult does nothing.
     */
    private Sketch currentSketch;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_new_sketch_overview, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.addItemDecoration(new SpacesItemDecoration(JQuery.dip2pixel(getActivity(), 5), false));
        // The column count comes from resources, so it can differ between configurations.
        mLayoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.span_count));
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Below API 23 permissions are granted at install, so only newer versions check storage at
        // run time; without it the views stay unwired until the code 3 result calls initViews.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

            if (mGoogleApiClient == null) {
                // Create an instance of GoogleAPIClient.
                mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }

            initViews(view);

        } else {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        }
        return view;
    }


    /**
     * Initialize the interaction with the views
     *
     * @param view
     */
    private void initViews(View view) {
        // init the recyclerview to display the sketches in a grid
        mAdapter = new OverviewAdapter(getActivity());
        mAdapter.setOnSketchClickedListener(this);
        mRecyclerView.setAdapter(mAdapter);
        // A header takes every column and a sketch takes one; with a span count of 3, a header
        // uses 3 spans, so each day's sketches start on a new row.
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // headers (view type 1) span the whole row
                boolean isHeader = mAdapter.getItemViewType(position) == 1;

                return isHeader ? mLayoutManager.getSpanCount() : 1;
            }
        });

        // load the sketches from the database
        getLoaderManager().initLoader(1337, null, this);

        // add button
        view.findViewById(R.id.button_add_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button codes 2, 3 and 4 match the ids of the add submenu items, so both
                // routes reach addSketch with the same meaning.
                addSketch(2);
            }
        });
        view.findViewById(R.id.button_add_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSketch(3);
            }
        });
        view.findViewById(R.id.button_add_grid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSketch(4);
            }
        });


        // The client can still be null here when initViews is reached from the storage permission
        // result, because onCreateView builds it only once storage is granted.
        if (mGoogleApiClient == null) {
            // Create an instance of GoogleAPIClient.
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        if (mGoogleApiClient != null) {
            if (!mGoogleApiClient.isConnected()) {
                mGoogleApiClient.connect();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // mAdapter stays null while storage permission is missing; otherwise the items are redrawn
        // each time the fragment resumes.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }

        //Get tracker.
        Tracker t = ((LeicaApplication) getActivity().getApplication()).getTracker();
        //Set screen name.
        t.setScreenName("Sketch Overview");
        //Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        mFirebaseAnalytics.logEvent("Screen_Sketch_Overview", null);
    }

    @Override
    public void onStart() {
        // Connecting in onStart and disconnecting in onStop ties the location client to the
        // visible lifetime of the fragment.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }

        super.onStart();
    }


    @Override
    public void onStop() {
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }

        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results only matter for a sketch made by addSketch: code 1340 comes from the camera,
        // 1341 from the gallery, and any other outcome, including a cancel, deletes the new
        // record.
        if (currentSketch != null) {
            if (requestCode == 1340 && resultCode == Activity.RESULT_OK) {
                File f = currentSketch.getExternalBackgroundFile();
                // The camera branch compresses the background file and inserts it by file Uri; the
                // gallery branch instead passes an input stream and no Uri.
                SketchFunctions.compressPicture(f);

                SketchFunctions.insertPicture(getActivity(), currentSketch, Uri.fromFile(f), null);
                // clear the cache for the file to show every time a new picture


                Fresco.getImagePipeline().evictFromCache(Uri.fromFile(f));
                // Redraws the grid so the evicted thumbnail is loaded again.
                mAdapter.notifyDataSetChanged();


                //Get tracker.
                Tracker t = ((LeicaApplication) getActivity().getApplication()).getTracker();
                //Build and send an Event.
                t.send(new HitBuilders.EventBuilder().setCategory("Sketch").setAction("WithPicture").build());

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                mFirebaseAnalytics.logEvent("Sketch_WithPicture", null);

            } else if (requestCode == 1341 && resultCode == Activity.RESULT_OK) {
                try {
                    // data.getData() is the content Uri the picker returned; if it cannot be
                    // opened, the record is deleted and no analytics event is sent.
                    InputStream is = getActivity().getContentResolver().openInputStream(data.getData());
                    SketchFunctions.insertPicture(getActivity(), currentSketch, null, is);

                    // The same background file Uri is evicted from the image cache so the grid
                    // shows the new picture instead of a cached one.
                    Fresco.getImagePipeline().evictFromCache(Uri.fromFile(currentSketch.getExternalBackgroundFile()));
                    mAdapter.notifyDataSetChanged();
                } catch (FileNotFoundException e) {
                    JQuery.e(e);
                    // no picture: the record goes, as after a cancelled pick
                    currentSketch.deleteRecord(getContext());
                    return;
                }

                //Get tracker.
                Tracker t = ((LeicaApplication) getActivity().getApplication()).getTracker();
                //Build and send an Event.
                t.send(new HitBuilders.EventBuilder().setCategory("Sketch").setAction("WithPicture").build());

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                mFirebaseAnalytics.logEvent("Sketch_WithPicture", null);

            } else {
                // photo was canceled but we already created an empty sketch record so we need to remove this again
                currentSketch.deleteRecord(getContext());
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1 continues with addPhoto, code 2 follows the location request from addSketch, code
        // 3 follows a storage request from onCreateView, addPhoto or the retry dialog.
        switch (requestCode) {
            case 1: { // photo request
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    addPhoto(clickedItemId);

                }
            }
            break;
            case 2: // location
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // With permission now granted, the location read that addSketch skipped is
                    // done here for the same sketch.
                    Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                            mGoogleApiClient);

                    if (mLastLocation != null && currentSketch != null) {
                        currentSketch.longitude = mLastLocation.getLongitude();
                        currentSketch.latitude = mLastLocation.getLatitude();
                        new AddressAsyncTask().execute();
                    }
                }
                // The sketch goes on to its camera or gallery whatever the answer.
                addPhoto(clickedItemId);
                break;
            case 3: // External Storage
                // initViews needs the root view, so a granted result with no view is handled like
                // a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && getView() != null) {
                    initViews(getView());
                    // A sketch added while storage was missing goes on to its camera or gallery.
                    if (clickedItemId != 0) {
                        // clickedItemId is still 0 when the request came from onCreateView before
                        // any add was deferred, so no camera or gallery opens then.
                        addPhoto(clickedItemId);
                    }
                } else {
                    // A denial explains why storage is needed; OK asks again with code 3, so this
                    // can repeat until the user grants or cancels.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(R.string.PhotoPermission)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @SuppressLint("NewApi")
                                public void onClick(DialogInterface dialog, int which) {
                                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null).create().show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // getString and getActivity need an attached activity, so nothing is added while detached.
        if (isAdded()) {
            menu.add(Menu.NONE, 1337, Menu.NONE, "Edit").setIcon(R.drawable.ic_mode_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (editMode) {
                // Remove appears only in edit mode and the add submenu only outside it, so the two
                // never show together.
                menu.add(Menu.NONE, 1338, Menu.NONE, "Remove").setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (!editMode) {
                SubMenu sub = menu.addSubMenu("Neu");
                sub.getItem().setIcon(R.drawable.ic_add_white_36dp)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                sub.add(Menu.NONE, 2, Menu.NONE, getString(R.string.photo_camera));
                sub.add(Menu.NONE, 3, Menu.NONE, getString(R.string.photo_gallery));
                sub.add(Menu.NONE, 4, Menu.NONE, getString(R.string.photo_grid));

            }

            // Tints the menu icons white.
            MenuColorizer.colorMenu(getActivity(), menu, Color.WHITE);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case 1337: // edit mode
                editMode = !editMode;
                if (mAdapter != null) {
                    mAdapter.setEditMode(editMode);
                }
                // Rebuilding the menu swaps between Remove and the add submenu according to the
                // new editMode.
                getActivity().invalidateOptionsMenu();
                break;
            case 1338: {
                // Asks before deleting; both answers leave edit mode, and only the positive one
                // removes the selected sketches.
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.really_delete_all_sketches))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                mAdapter.removeSelectedSketches();
                                editMode = false;
                                mAdapter.setEditMode(false);
                                getActivity().invalidateOptionsMenu();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                editMode = false;
                                mAdapter.setEditMode(false);
                                getActivity().invalidateOptionsMenu();
                            }
                        }).show();
                break;
            }
            case 2:
            case 3:
            case 4:
                addSketch(item.getItemId());
                break;
            default:
                // Unknown ids go to the superclass; every handled id returns true.
                return super.onOptionsItemSelected(item);
        }

        return true;
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only loader id 1337, started in initViews, is answered; a null projection selects all
        // columns, ordered by created descending.
        if (id == 1337) {
            String sortOrder = "created DESC";
            return new CursorLoader(getActivity(), Sketch.CONTENT_URI, null, null, null, sortOrder);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, final Cursor data) {
        // Runs after each finished load, so every data change rebuilds the groups.
        sortSketches(data);
    }

    /**
     * In this method the sketches list is build and given to the adapter to display
     * Each section will get a new header
     *
     * @param data
     */
    private void sortSketches(Cursor data) {
        JQuery.e("SKETCHES SIZE: " + data.getCount());
        ArrayList<Sketch> sketches = new ArrayList<>();

        // moveToFirst followed by moveToNext visits each row once; an empty cursor yields an empty
        // list.
        if (data.moveToFirst()) {
            sketches.add(new Sketch(data));
        }

        while (data.moveToNext()) {
            sketches.add(new Sketch(data));
        }

        HashMap<String, ArrayList<Sketch>> mData = new HashMap<>();

        for (Sketch sketch : sketches) {
            // The key is the text before the first space of created; "A B" gives "A". A created
            // value without a space makes indexOf return -1 and substring throw.
            String date = sketch.created.substring(0, sketch.created.indexOf(" "));

            if (!mData.containsKey(date)) {
                mData.put(date, new ArrayList<Sketch>());
            }

            mData.get(date).add(sketch);
        }

        // HashMap keeps no order, so the order of the groups is left to the adapter.
        mAdapter.setData(mData);

        if (getView() != null) {
            // The empty view shows only when the cursor held no sketches.
            getView().findViewById(android.R.id.empty).setVisibility(sketches.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    @Override
    public void onSketchClicked(Sketch sketch) {
        startActivity(new Intent(getActivity(), Main.class).putExtra("sketch", sketch));
    }

    // ################################### new Sketch ###############################
    /**
     * Add the sketch to the database, try to fetch its location and then use the camera, the gallery or keep it empty
     *
     * @param itemId whether the empty sketch should be added or the camera or the gallery
     */
    private void addSketch(int itemId) {
        // The record is written before the location and picture steps; if no picture arrives,
        // onActivityResult deletes it again.
        currentSketch = new Sketch();
        currentSketch.name = "";
        currentSketch.addRecord(getActivity());

        // Without a connected client the location step is skipped and the sketch gets no
        // coordinates.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) { // we have a connected google api client so try to fetch a location

            // Asks with request code 2 and returns; its result calls addPhoto.
            if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                clickedItemId = itemId;
                requestPermissions(new String[]{
                        Manifest.permission.ACCESS_COARSE_LOCATION}, 2);
                return;
            }
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);

            // getLastLocation can return null when no location is known; then no address lookup
            // starts.
            if (mLastLocation != null) {
                currentSketch.longitude = mLastLocation.getLongitude();
                currentSketch.latitude = mLastLocation.getLatitude();
                // Geocoding runs off the main thread and saves the address by itself, while
                // addPhoto goes on at once.
                new AddressAsyncTask().execute();
            }
        }

        addPhoto(itemId);
    }


    /**
     * Open the camera or the gallery, or track a sketch without picture
     */
    private void addPhoto(int itemId) {
        // Storage permission is checked before camera or gallery; when missing, the choice is
        // stored so the code 3 result can resume here.
        if (Build.VERSION.SDK_INT >= 23 && getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            clickedItemId = itemId;
            // request permission for the external storage
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
        } else {
            // Code 3 opens the gallery, code 2 the camera; any other code, such as 4 from the grid
            // button, keeps the sketch without picture and only logs it.
            if (itemId == 3) {
                showGallery();
            } else if (itemId == 2) {
                createPhoto();
            } else {
                //Get tracker.
                Tracker t = ((LeicaApplication) getActivity().getApplication()).getTracker();
                //Build and send an Event.
                t.send(new HitBuilders.EventBuilder().setCategory("Sketch").setAction("WithoutPicture").build());

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                mFirebaseAnalytics.logEvent("Sketch_WithoutPicture", null);
            }
        }
    }

    /**
     * Create an Intent for a new photo to add to the database
     */
    private void createPhoto() {
        // create a file to save the image
        Uri _fileUri;
        // The file is named after the sketch id; id 7 gives the folder Sketch.FOLDER on external
        // storage with 7_background.jpg inside.
        String path = Environment.getExternalStorageDirectory() + File.separator + Sketch.FOLDER + File.separator + currentSketch._id + "_background.jpg";
        JQuery.d("create path: " + path);
        File f = new File(path);

        try {
            // Missing folders and an empty file are created first; an IOException returns before
            // the camera starts, so no result arrives and the new record stays.
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                f.createNewFile();
            }
        } catch (IOException e) {
            JQuery.e(e);
            return;
        }
        _fileUri = Uri.fromFile(f);

        Intent intent = new Intent(getActivity(), Camera.class);
        // The Camera activity receives the target file Uri as EXTRA_OUTPUT, and its result comes
        // back with code 1340.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, _fileUri);

        startActivityForResult(intent, 1340);
    }


    /**
     * Display the gallery to select a photo
     */
    private void showGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.photo_gallery)), 1341);
    }


    @Override
    public void onConnected(Bundle bundle) {
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


    class AddressAsyncTask extends AsyncTask<Void, Void, Void> {
        // The sketch the task was started for; addSketch may replace the fragment's one meanwhile.
        private final Sketch currentSketch = SketchOverviewFragment.this.currentSketch;

        @Override
        protected Void doInBackground(Void... params) {
            // A zero latitude or longitude counts as no location, and the lookup is skipped.
            if (currentSketch != null && currentSketch.latitude != 0) {
                double longitude = currentSketch.longitude;
                try {


                    if (longitude != 0) {
                        Geocoder gcd = new Geocoder(getActivity(), Locale.getDefault());
                        // Asks for at most one address.
                        List<Address> addresses = gcd.getFromLocation(currentSketch.latitude, currentSketch.longitude, 1);
                        if (addresses.size() > 0 && currentSketch != null) {
                            Address address = addresses.get(0);
                            // Locality, then the admin area or, if that is null, the country name;
                            // locality X with admin area null and country Y gives "X, Y".
                            currentSketch.address = address.getLocality() + ", " + (address.getAdminArea() != null ? address.getAdminArea() : address.getCountryName());
                            JQuery.d("ADDRESS: " + currentSketch.address);
                            // Persists the address from the background thread; a geocoder
                            // IOException leaves the address unset.
                            currentSketch.updateRecord(getActivity());
                        }

                    }
                } catch (IOException e) {
                }
            }

            return null;
        }
    }
}
