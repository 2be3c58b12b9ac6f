/*
 * Lists Disto devices in a RecyclerView in this order: saved devices, a header row, devices found
 * during a Bluetooth scan, and a footer showing the scan status. In detail mode (mDetailMode
 * non-zero), one row shows only the saved device whose _id matches. addTempDevice merges each scan
 * result into a saved entry or into the temporary list. clear resets reachability and drops
 * temporary devices between scans. Row and button clicks go to OnDistoClickedListener.
 */
package de.brirazo.leica.sketchlibrary.classes.recycler;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.database.DistoDevice;
import de.brirazo.leica.sketchlibrary.disto.DistoBluetoothService;

import java.util.ArrayList;

public class DistoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Saved devices, replaced as a whole by setDistoDevices, which stores the given list itself.
     */
    private ArrayList<DistoDevice> mDistoDevices = new ArrayList<>();
    /**
     * Devices seen during a scan that match no saved device; guarded by synchronizer in
     * addTempDevice and clear.
     */
    private ArrayList<DistoDevice> mTempDevices = new ArrayList<>();
    private final Context mContext;
    /**
     * 0 shows the full list; any other value is the _id of the single saved device to show.
     */
    private int mDetailMode = 0;
    private final Object synchronizer = new Object();
    private OnDistoClickedListener onDistoClickedListener;

    public interface OnDistoClickedListener {
        void onDistoClicked(DistoDevice device);
        void onDistoSelected(DistoDevice device);
    }

    public DistoListAdapter(Context context) {
        mContext = context;
    }

    public void setDetailModeId(int detailModeId) {
        mDetailMode = detailModeId;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_disto_device, parent, false);
            holder = new ViewHolderItem(v);
        } else if (viewType == 1) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_disto_device_header, parent, false);
            holder = new ViewHolderHeader(v);
        } else {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_disto_device_footer, parent, false);
            holder = new ViewHolderFooter(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ViewHolderHeader) {
            ViewHolderHeader header = (ViewHolderHeader) holder;
            header.baseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mContext.startActivity(Intent.createChooser(
                            new Intent(Intent.ACTION_VIEW, Uri.parse("http://docs.example/redirects/d2_information.php")), ""));
                }
            });
        } else if(holder instanceof ViewHolderFooter) {
            ViewHolderFooter footer = (ViewHolderFooter) holder;
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                footer.mProgressSearchStatus.setVisibility(View.GONE);
                footer.mTextProgressStatus.setText("");
            } else if (!mBluetoothAdapter.isEnabled()) {
                footer.mProgressSearchStatus.setVisibility(View.GONE);
                footer.mTextProgressStatus.setText(R.string.enable_bluetooth);
            } else {
                footer.mProgressSearchStatus.setVisibility(View.VISIBLE);
                footer.mTextProgressStatus.setText(R.string.searching_for_devices);
            }
        } else if(holder instanceof ViewHolderItem) {
            final ViewHolderItem holderItem = (ViewHolderItem) holder;

            // Positions below mDistoDevices.size() are saved devices; in detail mode the saved
            // device is found by _id instead of by position.
            boolean isPersistent = mDetailMode != 0 || position < mDistoDevices.size();
            if(mDetailMode != 0) {
                position = -1;
                for(int i=0; i<mDistoDevices.size(); i++) {
                    if(mDistoDevices.get(i)._id == mDetailMode) {
                        position = i;
                        break;
                    }
                }
                // If no saved device has that id, the row is left unbound.
                if(position == -1) return;
            }

            // Temporary devices come after the saved ones and the header, so both are skipped:
            // with 3 saved devices, position 5 maps to mTempDevices index 1.
            final DistoDevice device = isPersistent?
                    mDistoDevices.get(position):
                    mTempDevices.get(position-1-mDistoDevices.size());

            holderItem.mTextDistoType.setText(device.getUpperName());
            holderItem.mTextDistoName.setText(device.getBottomName());
            holderItem.mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Selection is passed on only for reachable devices.
                    if(onDistoClickedListener != null && device.reachable)
                        onDistoClickedListener.onDistoSelected(device);
                }
            });
            holderItem.mImageDevice.setImageResource(device.getDeviceTypeImg());
            holderItem.mFab.setVisibility(View.VISIBLE);

            // The first matching case wins. A device the service reports in state 3 with the same
            // Bluetooth address gets a fixed blue tint. Otherwise _id 0 gets the add icon, a
            // reachable device gets leica_red, and any other device gets icons_tint.
            if(DistoBluetoothService.getInstance().getState() == 3
                    && DistoBluetoothService.getInstance().getCurrentDevice() != null
                    && DistoBluetoothService.getInstance().getCurrentDevice().getAddress().equals(device.bluetoothId)) {
                holderItem.mFab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FF181CFF")));
                holderItem.mFab.setImageResource(R.drawable.ic_bluetooth_near);
            } else if(device._id == 0) {
                holderItem.mFab.setBackgroundTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.leica_red)));
                holderItem.mFab.setImageResource(R.drawable.ic_add_white_36dp);
            } else if(device.reachable) {
                holderItem.mFab.setBackgroundTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.leica_red)));
                holderItem.mFab.setImageResource(R.drawable.ic_bluetooth_near);
            } else {
                holderItem.mFab.setBackgroundTintList(ColorStateList.valueOf(mContext.getResources().getColor(R.color.icons_tint)));
                holderItem.mFab.setImageResource(R.drawable.ic_bluetooth_near);
            }

            holderItem.baseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onDistoClickedListener != null)
                        onDistoClickedListener.onDistoClicked(device);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // In full mode this is saved + temporary + header + footer, e.g. 3 saved and 2 temporary
        // give 7.
        return mDetailMode != 0? 1:
                mDistoDevices.size() + mTempDevices.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 saved and 2 temporary devices, positions 0-2 are saved, 3 is the header, 4-5 are
        // temporary and 6 is the footer.
        return mDetailMode != 0? 2:
                position == mDistoDevices.size()? 1:
                position == getItemCount()-1? 3:2;
    }

    public void setDistoDevices(ArrayList<DistoDevice> data) {
        mDistoDevices = data;
        notifyDataSetChanged();
    }

    public void setOnDistoClickedListener(OnDistoClickedListener listener) {
        onDistoClickedListener = listener;
    }

    /**
     * Checks saved devices first. A saved bluetoothId of exactly 10 characters is treated as a
     * serial number. It matches when the found device's name contains that id from index 4 on; the
     * saved record then takes the real Bluetooth id, is stored with updateRecord and is selected
     * through the listener. Other saved ids must equal the found id exactly. Only devices that
     * match none of these reach the temporary list.
     */
    public void addTempDevice(DistoDevice device) {
        for(DistoDevice db: mDistoDevices) {
            if(db.bluetoothId.length()==10) {
                String serialNr = db.bluetoothId;
                String foundName = device.name;
                // For example, a saved id ABCD123456 matches a found device whose name contains
                // 123456.
                if(foundName.contains(serialNr.substring(4, serialNr.length()))) {
                    db.bluetoothId = device.bluetoothId;
                    db.reachable = true;
                    db.updateRecord(mContext);
                    notifyItemChanged(mDistoDevices.indexOf(db));
                    if(onDistoClickedListener != null)
                        onDistoClickedListener.onDistoSelected(db);
                    return;
                }
            } else if(db.bluetoothId.equals(device.bluetoothId)) {
                if(!db.reachable) {
                    db.reachable = true;
                    notifyItemChanged(mDistoDevices.indexOf(db));
                }
                return;
            }
        }
        synchronized (synchronizer) {
            for(DistoDevice existingDevice: mTempDevices) {
                // A temporary device matches by id or by name. A changed name redraws only that
                // row, at saved count + 1 (header) + its index.
                if(existingDevice.bluetoothId.equals(device.bluetoothId) || existingDevice.name.equals(device.name)) {
                    existingDevice.reachable = true;
                    if(!existingDevice.name.equals(device.name)) {
                        existingDevice.name = device.name;
                        notifyItemChanged(mDistoDevices.size() + 1 + mTempDevices.indexOf(existingDevice));
                    }
                    return;
                }
            }
            // A new device is appended and the whole list is redrawn, which also moves the footer.
            mTempDevices.add(device);
            notifyDataSetChanged();
        }
    }

    /**
     * Marks every saved device unreachable and empties the temporary list, so the next scan
     * rebuilds reachability through addTempDevice.
     */
    public void clear() {
        for(DistoDevice device: mDistoDevices)
            device.reachable = false;
        synchronized (synchronizer) {
            mTempDevices.clear();
            notifyDataSetChanged();
        }
    }

    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        private final View baseView;
        private final ImageView mImageDevice;
        private final TextView mTextDistoType;
        private final TextView mTextDistoName;
        private final FloatingActionButton mFab;

        public ViewHolderItem(View view) {
            super(view);
            baseView = view;
            mImageDevice = (ImageView) view.findViewById(R.id.imageDevice);
            mTextDistoName = (TextView) view.findViewById(R.id.textDistoName);
            mTextDistoType = (TextView) view.findViewById(R.id.textDistoType);
            mFab = (FloatingActionButton) view.findViewById(R.id.imageReachability);
        }
        
    }

    public static class ViewHolderHeader extends RecyclerView.ViewHolder {
        private final View baseView;

        public ViewHolderHeader(View view) {
            super(view);
            baseView = view;
        }
    }

    public static class ViewHolderFooter extends RecyclerView.ViewHolder {
        private final View baseView;
        private final ProgressBar mProgressSearchStatus;
        private final TextView mTextProgressStatus;

        public ViewHolderFooter(View view) {
            super(view);
            baseView = view;
            mProgressSearchStatus = (ProgressBar) view.findViewById(R.id.progressSearchStatus);
            mTextProgressStatus = (TextView) view.findViewById(R.id.textSearchStatus);
        }
    }

    /**
     * Counts saved devices only, without header, footer or temporary devices.
     */
    public int getDatabaseCount() {
        return mDistoDevices.size();
    }
}
