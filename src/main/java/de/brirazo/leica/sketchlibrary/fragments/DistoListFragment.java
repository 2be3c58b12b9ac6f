package de.brirazo.leica.sketchlibrary.fragments;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.brirazo.leica.sketchlibrary.DistoDeviceSettings;
import de.brirazo.leica.sketchlibrary.classes.recycler.DistoListAdapter;
import de.brirazo.leica.sketchlibrary.database.DistoDevice;
import de.brirazo.leica.sketchlibrary.disto.DistoBluetoothService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * The saved devices (loader over the DistoDevice table), the devices found nearby while the
 * fragment is resumed, and the search status in the footer. With setDetailMode it shows one saved
 * device, as the header of DistoDeviceSettings.
 */
public class DistoListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        DistoListAdapter.OnDistoClickedListener, DistoBluetoothService.OnDeviceFoundListener {

    private DistoListAdapter mAdapter;
    private int mDetailMode = 0;
    /**
     * Devices found since the search started, by bluetoothId; given to the adapter again when the
     * saved rows (re)load, so those found among them show as reachable.
     */
    private final LinkedHashMap<String, DistoDevice> mFound = new LinkedHashMap<>();

    private final BroadcastReceiver mBluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startSearch();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new DistoListAdapter(getActivity());
        mAdapter.setOnDistoClickedListener(this);
        mAdapter.setDetailModeId(mDetailMode);
        recyclerView.setAdapter(mAdapter);
        return recyclerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        startSearch();
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(mBluetoothStateReceiver);
        DistoBluetoothService.getInstance().stopScan();
        super.onPause();
    }

    /**
     * Shows only the saved device with this _id.
     */
    public void setDetailMode(int id) {
        mDetailMode = id;
        if (mAdapter != null) mAdapter.setDetailModeId(id);
    }

    /**
     * Starts over: nothing is reachable until found again. The refresh also rebinds the footer,
     * which shows whether Bluetooth is on. Paired devices join as compatMode (classic) devices
     * when the compatibility preference is on or the phone has no Bluetooth LE.
     */
    private void startSearch() {
        mFound.clear();
        mAdapter.clear();
        BluetoothAdapter bluetoothAdapter = DistoBluetoothService.getInstance().getBluetoothManager();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) return;

        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("prefBluetoothCompat", false)
                || !getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Robolectric's adapter gives null rather than an empty set
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            for (BluetoothDevice bonded : bondedDevices != null ? bondedDevices : new HashSet<BluetoothDevice>()) {
                if (bonded.getName() == null) continue;
                DistoDevice device = new DistoDevice(bonded, bonded.getName(), true);
                device.reachable = true;
                onDeviceFound(device);
            }
        }
        DistoBluetoothService.getInstance().startScan(this);
    }

    @Override
    public void onDeviceFound(DistoDevice device) {
        if (!mFound.containsKey(device.bluetoothId)) mFound.put(device.bluetoothId, device);
        mAdapter.addTempDevice(device);
    }

    /**
     * Model from the advertised name, e.g. "DISTO D810 1234567" gives D810; OTHER when no word
     * names a known model.
     */
    public static String getDeviceType(String name) {
        for (String word : name.toUpperCase().split(" ")) {
            switch (word) {
                case "D110":
                case "D510":
                case "D810":
                case "S910":
                case "D2":
                case "D1":
                    return word;
            }
        }
        return "OTHER";
    }

    @Override
    public void onDistoClicked(DistoDevice device) {
        // only saved devices have settings; the detail header is those settings already
        if (mDetailMode != 0 || device._id == 0) return;
        Intent intent = new Intent(getActivity(), DistoDeviceSettings.class);
        intent.putExtra("device", device);
        startActivity(intent);
    }

    /**
     * Saves a device found nearby, connects to it and closes the list.
     */
    @Override
    public void onDistoSelected(DistoDevice device) {
        if (device._id == 0) {
            device.deviceType = getDeviceType(device.name);
            device.addRecord(getActivity());
        }
        DistoBluetoothService.getInstance().connect(getActivity(), device);
        getActivity().finish();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(getActivity(), DistoDevice.CONTENT_URI, null, null, null, "_id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        ArrayList<DistoDevice> devices = new ArrayList<>();
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            devices.add(new DistoDevice(data));
        }
        mAdapter.setDistoDevices(devices);
        mAdapter.clear();
        for (DistoDevice device : new ArrayList<>(mFound.values())) {
            mAdapter.addTempDevice(device);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.setDistoDevices(new ArrayList<DistoDevice>());
    }
}
