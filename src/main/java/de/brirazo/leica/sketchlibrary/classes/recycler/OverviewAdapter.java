/*
 * Shows sketches grouped under date keys. setData sorts the keys newest first and computes where
 * header rows fall, so that each group is a header row followed by its sketches. getItemViewType
 * uses those header positions to choose between header and image cells, and onBindViewHolder maps
 * a row back to its key and index in the group. Headers show the relative date of the group's
 * newest sketch plus its distinct addresses, and image cells load a picture through Fresco. In
 * edit mode cells are dimmed and show checkboxes that collect ids in checkedIds, which
 * removeSelectedSketches deletes. setData must run before the list asks for rows, since the header
 * positions and keys are null until then.
 */
package de.brirazo.leica.sketchlibrary.classes.recycler;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.classes.JQuery;
import de.brirazo.leica.sketchlibrary.database.Sketch;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

/**
 *
 * - RecyclerView.Adapter: TextView or SimpleDraweeView
 * - RecyclerView.ViewHolder: ViewHolderItem
 *
 * It shows all Sketches from Database (sorted by date,new to old) as a sequence of grouped items
 */

public class OverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Records, for each sketch id, the adapter position it was last bound at; written in
     * onBindViewHolder.
     */
    private final SparseIntArray mIdMap;
    private final Context mContext;

    /**
     * Header row positions plus one trailing entry equal to the item count; built by setData.
     */
    private ArrayList<Integer> mHeaderPositions;
    private int mItemCount;
    /**
     * Group keys as yyyy-MM-dd strings, newest first; index k belongs to header k.
     */
    private ArrayList<String> mSortedKeys;
    private HashMap<String, ArrayList<Sketch>> mData = new HashMap<>();
    private OnSketchClickedListener onSketchClickedListener;
    /**
     * sdf parses group keys, and sdfFull parses the created timestamps of sketches.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat sdfFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private boolean editMode;
    /**
     * Ids of sketches ticked in edit mode; every add is guarded by a contains check, so the list
     * holds no duplicates.
     */
    private ArrayList<Integer> checkedIds = new ArrayList<>();


    public OverviewAdapter(Context context) {
        mContext = context;
        mIdMap = new SparseIntArray();
    }
    /**
     * @param parent The parent ViewGroup
     * @param viewType int 1 = Header TextView item, 2 = SimpleDraweeView
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        // Headers are plain white TextViews built in code; every other view type gets an inflated
        // image cell.
        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.overview_imageview, parent, false);
            vh = new ViewHolderItem(v);
        } else {
            TextView textView = new TextView(parent.getContext());
            textView.setTextColor(Color.WHITE);
            vh = new ViewHolderHeader(textView);
        }
        return vh;
    }

    /**
     * @param holder The ViewHolder to bind Data to
     * @param position The position (row) to bind data to
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolderHeader) {
            ViewHolderHeader h = (ViewHolderHeader) holder;

            // determine which header group this is:
            int i = 0;
            // Walks the headers until the first one at or past this row; since the row is a
            // header, that is the header itself, and i is its group index. Example: headers [0, 4,
            // 7] and position 4 stop at i = 1.
            for (Integer keyPlace : mHeaderPositions) {
                if (keyPlace >= position) {
                    // get more info (date) from key
                    String date = mSortedKeys.get(i);
                    try {
                        // determine group time
                        Date latest = null;
                        // The title uses the newest created time in the group; a timestamp that
                        // fails to parse skips the whole header text for this bind.
                        for (Sketch s : mData.get(date)) {
                            Date sketchDate = sdfFull.parse(s.created);
                            if (latest == null || latest.before(sketchDate)) {
                                latest = sketchDate;
                            }
                        }

                        // now get a more convenient group title
                        String dateStr = "";
                        if (latest != null) {
                            // Yields relative day text followed by a comma and the time; only the
                            // part before the first comma is kept below.
                            CharSequence relativeDate = DateUtils.getRelativeDateTimeString(mContext, latest.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0);
                            dateStr = relativeDate.toString();
                        }

                        // collect the distinct addresses of the group
                        String address = "";
                        for (Sketch s : mData.get(date)) {
                            if (s.address != null) {
                                if (!s.address.isEmpty() && !address.contains(s.address)) {
                                    // An address is skipped if it is already listed, or if its
                                    // part before the first ", " is already present. Example:
                                    // "Main St 1, Town" after "Main St 1, Village" is skipped.
                                    if (!s.address.contains(", ") || !address.contains(s.address.substring(0,s.address.indexOf(", ")))) {
                                        address += s.address + " & ";
                                    }
                                }
                            }
                        }
                        if (!address.isEmpty() && address.contains(" & ")) {
                            // Cuts the final two characters, the "& " of the last separator.
                            address = address.substring(0, address.length() - 2);
                        }
                        // Date in big text on the first line; addresses go on a second line only
                        // when any were found.
                        String text = "<big>" + (dateStr.contains(",") ? dateStr.substring(0,dateStr.indexOf(",")) : dateStr) + "</big>" + (!address.isEmpty() ? ("<br>" + address) : "");
                        h.mTextView.setText(Html.fromHtml(text));
                    } catch (ParseException e) {
                        JQuery.e(e);
                    }
                    break;
                }
                i++;
            }

        } else if (holder instanceof ViewHolderItem) {
            final ViewHolderItem holderItem = (ViewHolderItem) holder;

            // where are we?
            int valuePlace = 0; // place of the value we want to show
            int keyPlace = -1; // place of the key to the matching value

            int previousHeader = 0;
            if (mHeaderPositions.size() == 1) {
                valuePlace = position - 1;
                keyPlace = 0;
            } else {
                // determine where we are:
                for (Integer headerPlace : mHeaderPositions) {
                    // Each header the row has passed advances keyPlace and is remembered in
                    // previousHeader; the first header after the row ends the search. Example:
                    // headers [0, 4, 7] and position 5 pass 0 and 4 and stop at 7, giving keyPlace
                    // 1 and valuePlace 5 - 1 - 4 = 0.
                    if (position < headerPlace) {
                        valuePlace = position - 1 - previousHeader; // dont forget to subtract the header that row
                        break;
                    }
                    previousHeader = headerPlace; // passed this group's header
                    keyPlace++;
                }
            }
            String key = mSortedKeys.get(keyPlace);
            final Sketch s = mData.get(key).get(valuePlace);
            mIdMap.put(s._id, position);

            Uri imageUri;
            File tnFile = s.getThumbnailFile();
            // Order of preference: the sketch's thumbnail, then its external background image,
            // then a bundled placeholder drawable addressed with a res: URI.
            if (tnFile.exists()) {
                imageUri = Uri.fromFile(tnFile);
                // A rewritten thumbnail keeps the same file URI, so its cached image is evicted to
                // force a fresh decode.
                Fresco.getImagePipeline().evictFromCache(imageUri);
            } else if (s.getExternalBackgroundFile().exists()) {
                imageUri = Uri.fromFile(s.getExternalBackgroundFile());
            } else {
                imageUri = new Uri.Builder()
                        .scheme("res")
                        .path(String.valueOf(R.drawable.thumb_grid))
                        .build();
            }

            // request and set rendering
            int px =  JQuery.dip2pixel(holderItem.mImageView.getContext(), 130f);
            // Decodes at a square size of 130 dp converted by JQuery.dip2pixel, which bounds
            // memory per cell.
            ImageRequest request = ImageRequestBuilder
                    .newBuilderWithSource(imageUri)
                    .setResizeOptions(new ResizeOptions(px, px))
                    .build();

            AbstractDraweeController controller = Fresco.newDraweeControllerBuilder()
                    .setOldController(holderItem.mImageView.getController())
                    .setImageRequest(request)
                    .build();
            holderItem.mImageView.setController(controller);

            // clickability
            holderItem.mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // onSketchClickedListener must be set before any image is tapped, as it is
                    // called without a null check.
                    onSketchClickedListener.onSketchClicked(s);
                }
            });

            // Alpha and checkbox visibility are set on every bind, so recycled cells match the
            // current mode.
            holderItem.mImageView.setAlpha(editMode ? 0.6f : 1f);
            holderItem.mRelCheckBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
            holderItem.mRelCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Tapping the overlay toggles membership and the box together; the setChecked
                    // call then fires the listener below, whose contains checks make it do
                    // nothing.
                    if (!checkedIds.contains(s._id)) {
                        checkedIds.add(s._id);
                        holderItem.mCheckBoxChoose.setChecked(true);
                    } else if (checkedIds.contains(s._id)) {
                        checkedIds.remove((Integer) s._id);
                        holderItem.mCheckBoxChoose.setChecked(false);
                    }
                }
            });

            // The reused cell's listener belongs to the sketch bound before, so it goes first.
            holderItem.mCheckBoxChoose.setOnCheckedChangeListener(null);
            holderItem.mCheckBoxChoose.setChecked(checkedIds.contains(s._id));
            holderItem.mCheckBoxChoose.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Keeps checkedIds in step with direct taps on the box itself.
                    if (checked && !checkedIds.contains(s._id)) {
                        checkedIds.add(s._id);
                    } else if (!checked && checkedIds.contains(s._id)) {
                        checkedIds.remove((Integer) s._id);
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mItemCount;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 2;
        // Any row listed in mHeaderPositions is a header; the trailing entry equals the item
        // count, so it never matches a valid row.
        if (mHeaderPositions.contains(position)) {
            viewType = 1;
        }
        return viewType;
    }


    /**
     * Rebuilds all row bookkeeping from the new map and rebinds everything; keys are expected to
     * parse as yyyy-MM-dd.
     */
    public void setData(HashMap<String, ArrayList<Sketch>> data) {
        mData = data;
        mItemCount = 0;
        mHeaderPositions = new ArrayList<>();

        mSortedKeys = new ArrayList<>(mData.keySet());
        Collections.sort(mSortedKeys, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                int diff = 0;
                try {
                    // Comparing rhs with lhs sorts newest first; keys that fail to parse compare
                    // as equal.
                    diff = sdf.parse(rhs).compareTo(sdf.parse(lhs));
                } catch (ParseException e) {
                    JQuery.e(e);
                }
                return diff;
            }
        });

        mHeaderPositions.add(0);
        for (String key : mSortedKeys) {
            ArrayList<Sketch> items = mData.get(key);
            // next header follows this group's items and all previous headers
            mItemCount += items.size();
            // Example: groups of 3 and 2 give headers [0, 4, 7] and 7 rows: header 0, sketches
            // 1-3, header 4, sketches 5-6.
            mHeaderPositions.add(mItemCount + mHeaderPositions.size());
        }
        //add headers
        mItemCount += mSortedKeys.size();
        notifyDataSetChanged();
    }

    public void setOnSketchClickedListener(OnSketchClickedListener l) {
        onSketchClickedListener = l;
    }

    /**
     * @param isNowEditMode boolean edit or normal mode
     */
    public void setEditMode(boolean isNowEditMode) {
        // Entering edit mode starts with an empty selection; leaving it keeps checkedIds.
        editMode = isNowEditMode;
        if (editMode) {
            checkedIds.clear();
        }
        // Rebinds so every visible cell picks up the new alpha and checkbox visibility.
        notifyDataSetChanged();
    }

    public void removeSelectedSketches() {
        // Deletes each checked sketch's record but leaves mData, checkedIds and the rows
        // untouched; the list changes only after the caller passes fresh data to setData.
        for (String key : mSortedKeys) {
            ArrayList<Sketch> sketches = mData.get(key);
            for (Sketch s : sketches) {
                if (checkedIds.contains(s._id)) {
                    s.deleteRecord(mContext);
                }
            }
        }
    }

    /**
     * ViewHolderHeader Class
     */
    public static class ViewHolderHeader extends RecyclerView.ViewHolder {
        private final TextView mTextView;

        public ViewHolderHeader(TextView v) {
            super(v);
            mTextView = v;
        }
    }

    /**
     * ViewHolderItem Class
     */
    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        private final SimpleDraweeView mImageView;
        private final RelativeLayout mRelCheckBox;
        private final CheckBox mCheckBoxChoose;


        public ViewHolderItem(View v) {
            super(v);
            // The inflated layout must contain these three ids, with mImageView a
            // SimpleDraweeView.
            mImageView = (SimpleDraweeView) v.findViewById(R.id.mImageView);
            mRelCheckBox = (RelativeLayout) v.findViewById(R.id.relCheckBox);
            mCheckBoxChoose = (CheckBox) v.findViewById(R.id.mCheckBoxChoose);
        }
    }

    /**
     * Called with the sketch behind a tapped image cell.
     */
    public interface OnSketchClickedListener {
        void onSketchClicked(Sketch s);
    }
}
