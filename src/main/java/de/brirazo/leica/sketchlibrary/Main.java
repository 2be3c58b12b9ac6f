/*
 * Hosts the drawing screen for one sketch, swapping a single container between a grid view (tag
 * "grid") and a line list (tag "list") and rebuilding the toolbar menu to match whichever is
 * showing. A Disto Bluetooth service reports connection changes and measurements through mHandler,
 * which refreshes the menu, shows toasts and routes each measurement to a "meta" fragment or to
 * the history and grid. currentProgressState is shared by the menu, back handling and the loading
 * overlay: while it is anything but NONE, menu clicks and back presses are ignored. Leaving from
 * the grid asks its renderer for a thumbnail, fades the screen and finishes once the thumbnail
 * exists or the grid is gone.
 */
package de.brirazo.leica.sketchlibrary;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ScaleDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.badlogic.gdx.backends.android.AndroidFragmentApplication;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.brirazo.leica.sketchlibrary.classes.JQuery;
import de.brirazo.leica.sketchlibrary.classes.MenuColorizer;
import de.brirazo.leica.sketchlibrary.classes.MesswertHistory;
import de.brirazo.leica.sketchlibrary.database.Sketch;
import de.brirazo.leica.sketchlibrary.disto.DistoBluetoothService;
import de.brirazo.leica.sketchlibrary.disto.DistoMeasurement;
import de.brirazo.leica.sketchlibrary.fragments.GridFragment;
import de.brirazo.leica.sketchlibrary.fragments.LineListFragment;
import de.brirazo.leica.sketchlibrary.fragments.MetaFragment;

public class Main extends LeicaBaseActivity implements AndroidFragmentApplication.Callbacks {

    /**
     * The sketch handed in by the starting intent; both fragment factories pass this same object
     * on in their argument bundles, and the title dialog edits its name in place.
     */
    private Sketch sketch;
    /**
     * Guards case 10 of mHandler: a failed connection reopens the device picker only while this is
     * true, and a device-name message clears it.
     */
    private boolean isConnecting;
    private TextView titleView;
    /**
     * NONE means idle; any other value makes onOptionsItemSelected and onBackPressed return early.
     * Of the overlay modes, only FADE_IN returns it to NONE on its own, 500 ms later; FADE_OUT
     * stays set until the activity finishes.
     */
    public Progress currentProgressState = Progress.NONE;
    /**
     * Decides which view toggle and which export entries onCreateOptionsMenu builds; set by the
     * two open methods before they invalidate the menu.
     */
    private boolean isGridActive = true;
    private boolean ignoreBackPressed = false;

    /**
     * Overlay modes applied by setProgressState: ALL, BACKGROUND and NONE switch instantly,
     * FADE_IN and FADE_OUT animate over 500 ms.
     */
    public enum Progress {
        ALL, BACKGROUND, FADE_OUT, FADE_IN, NONE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_main);

        // add back arrow to toolbar
        Drawable toolbarNavigation = DrawableCompat.wrap(getResources().getDrawable(R.drawable.ic_arrow_back_white_36dp));
        DrawableCompat.setTint(toolbarNavigation, Color.WHITE);
        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
        toolbar.setNavigationIcon(toolbarNavigation);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // No null check follows, and the log line below dereferences the sketch, so the starting
        // intent must carry a "sketch" extra.
        sketch = getIntent().getParcelableExtra("sketch");
        this.setTitle();
        JQuery.e("dimensions before hwaccel: " + sketch.sizeHeight + ":" + sketch.sizeWidth);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // On recreation the fragment manager restores the existing fragment, so adding a grid here
        // again would stack a second one under the same tag.
        if (savedInstanceState == null) {
            // Add the fragment on initial activity setup
            Fragment fragment = new GridFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("sketch", sketch);
            bundle.putBoolean("openPic", false);

            fragment.setArguments(bundle);

            isGridActive = true;
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "grid").commit();
        }

        // Registers this activity's handler with the shared service so its callbacks arrive in
        // mHandler; onResume repeats this on every resume before reconnecting.
        DistoBluetoothService.getInstance().setup(mHandler);
    }

    @Override
    public synchronized void onResume() {
        super.onResume();


        // Set screen name.
        //Google Analytics Tracking
        Tracker t = ((LeicaApplication) getApplication()).getTracker();
        t.setScreenName("Draw");
        t.send(new HitBuilders.ScreenViewBuilder().build());
        //Google Analytics Tracking ends here
        FirebaseAnalytics.getInstance(this).logEvent("Screen_Draw", null);

        // Re-attaches the handler, reconnects to devices already connected and clears the
        // forced-stop flag, so measurements resume when the activity returns to the foreground.
        DistoBluetoothService.getInstance().setup(mHandler);
        DistoBluetoothService.getInstance().connectToConnectedDevices();
        DistoBluetoothService.getInstance().setForceStopped(false);
        JQuery.w("DISTO STATE: " + DistoBluetoothService.getInstance().getState());

        // Refreshes the grid's measurement readout from history: the latest measurement if one
        // exists, otherwise the "..." placeholder.
        if (getGridFragment() != null) {
            invalidateOptionsMenu();
            if (MesswertHistory.getCurrentMeasure() != null) {
                getGridFragment().setMeasure(MesswertHistory.getCurrentMeasure());
            } else {
                getGridFragment().setMeasureText("...");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        // The view toggle is added disabled and enabled 1000 ms later through the toolbar's
        // message queue; the findItem check matters because a menu rebuild in between may have
        // replaced it with the other toggle.
        if (!isGridActive) {
            menu.add(Menu.NONE, 220, Menu.NONE, "2D").setIcon(R.drawable.icon_2d).setEnabled(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            findViewById(R.id.my_awesome_toolbar).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (menu.findItem(220) != null)
                        menu.findItem(220).setEnabled(true);
                }
            }, 1000);
        } else {
            menu.add(Menu.NONE, 219, Menu.NONE, "List").setIcon(R.drawable.ic_sort_white_36dp).setEnabled(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            findViewById(R.id.my_awesome_toolbar).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (menu.findItem(219) != null)
                        menu.findItem(219).setEnabled(true);
                }
            }, 1000);
        }

        // Export entries depend on the view: the grid offers PDF (1456) and gallery (1458), the
        // list offers CSV (1457).
        SubMenu sub = menu.addSubMenu(getString(R.string.prefCategoryExport));

        sub.getItem().setIcon(R.drawable.ic_action_share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (isGridActive) {
            sub.add(Menu.NONE, 1456, Menu.NONE, getString(R.string.prefExportPDF));
            sub.add(Menu.NONE, 1458, Menu.NONE, getString(R.string.prefExportGallery));
        } else {
            sub.add(Menu.NONE, 1457, Menu.NONE, getString(R.string.prefExportCSV));
        }

        // mHandler invalidates the menu on Bluetooth state changes, so this rebuild is where the
        // grid's measure indicator picks up the current connection state.
        if (getGridFragment() != null) {
            getGridFragment().setMeasureState(DistoBluetoothService.getInstance().getState());
        }

        MenuColorizer.colorMenu(this, menu, Color.WHITE);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // While an overlay state is active, every menu click is consumed without action, so no
        // view switch or export can start during a fade.
        if (currentProgressState != Progress.NONE) {
            return true;
        }

        // IDs 219 and 220 are the toggles added in onCreateOptionsMenu; the export cases do
        // nothing when the fragment holding the data is not showing.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return false;
            case 220:
                openFragmentGrid();
                return true;
            case 219:
                openListFragment();
                return true;
            case 1457: // EXPORT CSV
                if (getListFragment() != null) {
                    getListFragment().exportCsv();
                }
                return false;
            case 1456: // EXPORT PDF
                if (getGridFragment() != null) {
                    getGridFragment().exportPdf();
                }
                return false;
            case 1458: // EXPORT GALLERY
                if (getGridFragment() != null) {
                    getGridFragment().exportGallery();
                }
                return false;
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        if (!ignoreBackPressed) {
            ignoreBackPressed = true;
        }

        if (currentProgressState != Progress.NONE) {
            return;
        }

        // Back from the list returns to the grid instead of leaving; back from the grid starts the
        // exit sequence, which ends in finish() once ThumbnailWaiter sees the thumbnail.
        if (getGridFragment() == null) {
            openFragmentGrid();
        } else {
            // The thumbnail is requested first; setting FADE_OUT then blocks further back presses
            // and menu clicks, since nothing resets the state before finish().
            getGridFragment().getGdxClass().makeThumbnail();
            setProgressState(Progress.FADE_OUT);
            new ThumbnailWaiter().execute();
        }
    }

    @Override
    public void exit() {

    }

    /**
     * Builds the toolbar title once as a custom TextView with an edit icon after the text, and on
     * later calls only updates its text. Clicking the title opens a dialog that renames the
     * sketch.
     */
    private void setTitle() {

        final Sketch curSketch = getCurrentSketch();
        Drawable d = getResources().getDrawable(R.drawable.ic_mode_edit);
        int width = d.getIntrinsicWidth();
        int height = d.getIntrinsicHeight();
        d.setBounds(0, 0, (int) (width * 0.5), (int) (height * 0.5));
        ScaleDrawable sd = new ScaleDrawable(d, Gravity.NO_GRAVITY, JQuery.dip2pixel(this, 10), JQuery.dip2pixel(this, 10));

        if (titleView == null) {
            titleView = new TextView(this);
            // The default sketch string appears only for a non-null empty name; a null name is
            // passed to setText unchanged.
            titleView.setText((curSketch.name != null && curSketch.name.length() == 0) ? getString(R.string.main_sketch) : curSketch.name);
            titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, sd.getDrawable(), null);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setTextColor(Color.WHITE);
            Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
            toolbar.addView(titleView, new Toolbar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
            // Hides the built-in title so only the custom view shows.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            titleView.setText((curSketch.name != null && curSketch.name.length() == 0) ? getString(R.string.main_sketch) : curSketch.name);
        }

        // The listener is reattached on every call, replacing the previous one.
        titleView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final Sketch realCurrentSketch = getCurrentSketch();
                AlertDialog dialog;
                final EditText input = new EditText(Main.this);
                input.setHint(R.string.list_name);
                input.setText(realCurrentSketch.name);
                input.setSelection(realCurrentSketch.name.length());
                dialog = new AlertDialog.Builder(Main.this).setTitle(R.string.list_name)
                        .setView(input).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String value = input.getText().toString();
                                // The emptiness check runs before trimming, so input of only
                                // spaces is saved as an empty name, which the title then shows as
                                // the default string.
                                if (!value.isEmpty()) {
                                    realCurrentSketch.name = value.trim();
                                    // Saves the renamed sketch to its record, then setTitle
                                    // refreshes the toolbar text.
                                    realCurrentSketch.updateRecord(Main.this);
                                    setTitle();
                                }
                            }
                        }).setNegativeButton(android.R.string.cancel, null).show();
                // Opens the keyboard together with the dialog so the name can be edited at once.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        });
    }

    /**
     * Created when the activity is constructed, so it runs on the main thread and may touch views
     * and fragments directly.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what selects the event; for state changes msg.arg1 carries the new state, of
            // which 3 is treated as connected.
            switch (msg.what) {
                case 1: // state change
                    JQuery.e("MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1) {
                        case 3: // connected
                            invalidateOptionsMenu();
                            if (getGridFragment() != null) {
                                getGridFragment().setMeasureText("...");
                            }
                            break;
                        // For states 1 and 0 only the menu is rebuilt, which through
                        // onCreateOptionsMenu passes the new state to the grid.
                        case 1:
                        case 0:
                            invalidateOptionsMenu();
                            break;
                    }
                    break;
                case 4: // device name
                    if (getGridFragment() != null) {
                        getGridFragment().setMeasureText("...");
                    }
                    isConnecting = false;
                    // save the connected device's name
                    String mConnectedDeviceName;
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    // Falls back to a generic label when the message bundle lacks a name.
                    if (mConnectedDeviceName == null) {
                        mConnectedDeviceName = "Device";
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.bluetooth_conntected_to) + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    invalidateOptionsMenu();
                    break;

                case 5: // toast
                    Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                    invalidateOptionsMenu();
                    JQuery.d("MESSAGE_TOAST");
                    break;
                case 10: // unable to connect
                    JQuery.d("UNABLE TO CONNECT");

                    // Reopens the device picker with request code 2 so another device can be
                    // chosen; outside a connection attempt the failure is only logged.
                    if (isConnecting) {
                        isConnecting = false;
                        Toast.makeText(getApplicationContext(), msg.getData().getString("toast"), Toast.LENGTH_SHORT).show();
                        Intent serverIntent = new Intent(getBaseContext(), BleDeviceActivity.class);
                        startActivityForResult(serverIntent, 2);
                    }
                    break;
                case 7:
                    Toast.makeText(getApplicationContext(), "DISTO ERROR", Toast.LENGTH_SHORT).show();
                    break;
                case 8:
                    Toast.makeText(getApplicationContext(), "KEYBOARD ERROR", Toast.LENGTH_SHORT).show();
                    break;
                case 6:
                    Toast.makeText(getApplicationContext(), "BLUETOOTH ERROR", Toast.LENGTH_SHORT).show();
                    break;
                case 9: // measurement
                    // msg.obj is cast without a type check, so the service must send a
                    // DistoMeasurement or null with this code.
                    DistoMeasurement measure = (DistoMeasurement) msg.obj;

                    // While a "meta" fragment is attached it takes every measurement and nothing
                    // enters the history. Otherwise a measurement is kept only if its distance or
                    // angle string is non-empty; one with both empty is dropped.
                    if (getSupportFragmentManager().findFragmentByTag("meta") != null) {
                        ((MetaFragment) getSupportFragmentManager().findFragmentByTag("meta")).onMeasure(measure);
                    } else {
                        // add to history
                        if (measure != null && (!measure.m_Distance.equals("") || !measure.m_Angle.equals(""))) {
                            MesswertHistory.add(measure);
                            if (getGridFragment() != null) {
                                getGridFragment().setMeasure(measure);
                            }
                        }

                    }

                    break;
            }
        }
    };


    /**
     * Stores the grid's camera state before the grid is replaced, hands the list the same sketch,
     * then rebuilds the menu so it shows the 2D toggle and CSV export.
     */
    private void openListFragment() {

        if (getGridFragment() != null) {
            getGridFragment().saveCameraState();
        }

        LineListFragment fragment = new LineListFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("sketch", getCurrentSketch());

        fragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.container, fragment, "list").commit();

        isGridActive = false;
        invalidateOptionsMenu();
    }

    /**
     * Always builds a fresh grid from the original sketch with openPic false, fading between
     * fragments, then rebuilds the menu with the List toggle.
     */
    public void openFragmentGrid() {
        GridFragment fragment = new GridFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("sketch", sketch);
        bundle.putBoolean("openPic", false);

        fragment.setArguments(bundle);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.container, fragment, "grid");
        ft.commit();

        isGridActive = true;
        invalidateOptionsMenu();
    }

    public Sketch getCurrentSketch() {
        return sketch;
    }

    /**
     * Returns null whenever the grid is not the attached fragment, which callers use to tell which
     * view is showing.
     */
    public GridFragment getGridFragment() {
        return (GridFragment) getSupportFragmentManager().findFragmentByTag("grid");
    }


    private LineListFragment getListFragment() {
        return (LineListFragment) getSupportFragmentManager().findFragmentByTag("list");
    }

    /**
     * Records the state first, then adjusts the overlay: visibility of progressBar, loadingText
     * and loadingProgress plus container alpha, 0.3 while busy and 1 when idle.
     */
    public void setProgressState(Progress state) {
        currentProgressState = state;

        switch (state) {
            case ALL:
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                findViewById(R.id.loadingText).setVisibility(View.VISIBLE);
                findViewById(R.id.loadingProgress).setVisibility(View.VISIBLE);
                findViewById(R.id.container).setAlpha(0.3f);
                break;
            case BACKGROUND:
                findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                findViewById(R.id.loadingText).setVisibility(View.INVISIBLE);
                findViewById(R.id.loadingProgress).setVisibility(View.INVISIBLE);
                findViewById(R.id.container).setAlpha(0.3f);
                break;
            case NONE:
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                findViewById(R.id.loadingProgress).setVisibility(View.VISIBLE);
                findViewById(R.id.loadingText).setVisibility(View.VISIBLE);
                findViewById(R.id.container).setAlpha(1f);
                break;
            case FADE_IN:
                View v = findViewById(R.id.container);
                // Brightens the container from 0.3 to 1 over 500 ms while the progress bar fades
                // to alpha 0 and is hidden when that animation ends.
                ObjectAnimator anim = ObjectAnimator.ofFloat(v, "alpha", 0.3f, 1f);
                anim.setDuration(500);
                anim.start();

                findViewById(R.id.progressBar).animate().setDuration(500).alpha(0).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        findViewById(R.id.progressBar).setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });

                // Posted on mHandler so the state returns to NONE once the 500 ms fade is over;
                // clicks stay blocked until then.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        currentProgressState = Progress.NONE;
                    }
                }, 500);

                break;
            case FADE_OUT:
                View va = findViewById(R.id.container);
                // Dims the container to 0.3 and fades the progress bar to full alpha, undoing the
                // alpha 0 a FADE_IN leaves on it; the state is not reset here.
                ObjectAnimator animator = ObjectAnimator.ofFloat(va, "alpha", 1f, 0.3f);
                animator.setDuration(500);
                animator.start();

                findViewById(R.id.loadingText).setVisibility(View.VISIBLE);
                findViewById(R.id.loadingProgress).setVisibility(View.VISIBLE);
                findViewById(R.id.progressBar).animate().setDuration(500).alpha(1).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                break;
        }
    }


    /**
     * Polls on a background thread until the grid's renderer reports a thumbnail, then finishes
     * the activity on the main thread. The loop also stops as soon as the grid fragment or its
     * renderer is absent, so leaving still finishes without a grid.
     */
    class ThumbnailWaiter extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            while ((getGridFragment() != null && getGridFragment().getGdxClass() != null && !getGridFragment().getGdxClass().hasCreatedThumbnail())) {
                // do nothing
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finish();
        }
    }

    /**
     * Picks the next step for a tap on the measure field: enabling Bluetooth first (request 3),
     * then choosing a device (request 2) while the state is not 3, and otherwise triggering a
     * distance measurement.
     */
    public void measureFieldClicked() {
        final BluetoothAdapter mBluetoothAdapter = DistoBluetoothService.getInstance().getBluetoothManager();

        if (null != mBluetoothAdapter && !mBluetoothAdapter.isEnabled()) {
            // start the BT adapter first if it wasn't enabled yet
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 3);
            return;
        }

        if (DistoBluetoothService.getInstance().getState() != 3) {
           Intent serverIntent = new Intent(getBaseContext(), BleDeviceActivity.class);
           startActivityForResult(serverIntent, 2);
        } else if (DistoBluetoothService.getInstance().getDbDevice() != null && DistoBluetoothService.getInstance().getDbDevice().getDeviceTypeImg() != R.drawable.leica_other) {
            // The remote distance command is sent only for a known device whose type image is not
            // leica_other; for other devices the tap does nothing.
            DistoBluetoothService.getInstance().sendCommandBle(DistoBluetoothService.COMMAND_DISTANCE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        JQuery.e("onActivityResult " + resultCode);

        // Only request 3 is handled: on success the service is set up again and the device list
        // opens. Results for request 2 get no handling in this method.
        switch (requestCode) {

            case 3:
                // When the request to enable Bluetooth returns
                if (resultCode == Activity.RESULT_OK) {
                    // Bluetooth is now enabled, so set up a session
                    DistoBluetoothService.getInstance().setup(mHandler);

                    // Launch the device list to see devices and do scan
                    Intent serverIntent = new Intent(getBaseContext(), BleDeviceActivity.class);
                    startActivityForResult(serverIntent, 2);
                }
                break;

        }
    }
}
