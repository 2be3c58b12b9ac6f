/*
 * Shows every measurement in MesswertHistory except its first entry as a horizontal list, with
 * distance or angle text in each cell. The constructor hooks the adapter into the history, so
 * onHistoryChanged rebinds the list. It then decides, after a delay, whether the frames around the
 * left and right arrow buttons should show. A scroll listener updates the same frames while the
 * user scrolls. Touches on a cell go to an OnMeasurementClickedListener, and the cell's tag
 * carries the history index.
 */
package de.brirazo.leica.sketchlibrary.classes.recycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.classes.JQuery;
import de.brirazo.leica.sketchlibrary.classes.MesswertHistory;
import de.brirazo.leica.sketchlibrary.disto.DistoMeasurement;

/**
 *
 * - RecyclerView.Adapter: TextView listitem_single_line_horizontal
 *
 * It shows all saved Measurements as a sequence of formatted items
 */

public class MeasurementsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MesswertHistory.OnHistoryChangedListener {

    /**
     * The list whose scroll state decides whether the arrow frames show; it is also used to post
     * the delayed checks after a history change.
     */
    private final RecyclerView mParent;
    private OnMeasurementClickedListener onMeasurementClickedListener;
    /**
     * Each button's parent must be a FrameLayout, because that frame, not the button, is what gets
     * shown or hidden.
     */
    private final ImageButton mImageButtonLeft;
    private final ImageButton mImageButtonRight;

    public MeasurementsAdapter(Context context, RecyclerView parent, ImageButton imageButtonLeft, ImageButton imageButtonRight) {
        mParent = parent;
        mImageButtonLeft = imageButtonLeft;
        mImageButtonRight = imageButtonRight;

        // Rechecks both arrow frames on every scroll: the right frame shows while content remains
        // to the right, the left one while content remains to the left. Only the sign of the
        // direction argument counts, so 10 and -10 act like 1 and -1.
        mParent.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                ((FrameLayout) mImageButtonRight.getParent()).setVisibility(mParent.canScrollHorizontally(10) ? View.VISIBLE : View.GONE);
                ((FrameLayout) mImageButtonLeft.getParent()).setVisibility(mParent.canScrollHorizontally(-10) ? View.VISIBLE : View.GONE);
            }
        });

        // Hooks the adapter into MesswertHistory so onHistoryChanged runs when the history
        // changes.
        MesswertHistory.setOnHistoryChanged(this);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolderItem vh = null;
        // Only view type 2 gets a holder, and getItemViewType returns 2 for every position.
        if (viewType == 2) {
            TextView v = (TextView) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_single_line_horizontal, parent, false);
            vh = new ViewHolderItem(v);
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ViewHolderItem) {
            ViewHolderItem holderItem = (ViewHolderItem) holder;

            // the first history entry is not shown
            DistoMeasurement m = MesswertHistory.getMeasures().get(position + 1);

            String text = null;
            // Distance wins over angle: a measurement with both shows only the distance, and one
            // with neither gets null text, which leaves the cell empty. Example: distance "2.5"
            // with unit "m" gives "2.5m".
            if (!m.m_Distance.equals("")) {
                text = m.m_Distance + m.m_DistanceUnit;
            } else if (!m.m_Angle.equals("")) {
                text = m.m_Angle + m.m_AngleUnit;
            }
            holderItem.mTextView.setText(text);

            // forward touches to the listener, tagged with the history index
            if (onMeasurementClickedListener != null) {
                // The listener is attached only if one was set before this bind; cells bound
                // earlier get it on their next bind.
                holderItem.baseView.setTag(position + 1);
                holderItem.baseView.setOnTouchListener(onMeasurementClickedListener);
            }
        }
    }

    @Override
    public int getItemCount() {
        // One fewer than the history size because entry 0 is skipped; the clamp keeps an empty
        // history at 0 instead of -1.
        return Math.max(0, MesswertHistory.getMeasures().size() - 1);
    }

    @Override
    public int getItemViewType(int position) {
        // 2 = horizontal list item
        return 2;
    }

    public void setOnMeasurementClickedListener(OnMeasurementClickedListener l) {
        onMeasurementClickedListener = l;
    }

    @Override
    public void onHistoryChanged() {
        // Rebinds all cells, then waits for the new layout before deciding arrow visibility: a
        // redraw is requested after 200 ms and the check runs after 500 ms.
        notifyDataSetChanged();

        mParent.postInvalidateDelayed(200);
        mParent.postDelayed(new Runnable() {
            @Override
            public void run() {
                JQuery.i("SCROLL: ext: " + mParent.computeHorizontalScrollExtent() + " off: " + mParent.computeHorizontalScrollOffset() + " rng: " + mParent.computeHorizontalScrollRange());
                final int lastVisible = ((LinearLayoutManager) mParent.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                JQuery.i("LAYOUT: " + lastVisible + " items: " + getItemCount());

                // The right arrow also shows when the last item is not completely visible, which
                // catches an item appended past the edge before the scroll range reflects it.
                // Example: 6 items with item 4 last fully visible gives 4 < 5, so the arrow shows.
                final boolean visibleRight = mParent.canScrollHorizontally(1) || lastVisible < getItemCount() - 1;
                final boolean visibleLeft = mParent.canScrollHorizontally(-1);
                JQuery.i("VISIBLE 1: " + visibleRight + " 2: " + visibleLeft);

                ((FrameLayout) mImageButtonRight.getParent()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((FrameLayout) mImageButtonRight.getParent()).setVisibility(visibleRight ? View.VISIBLE : View.GONE);
                        // Showing the frame asks the button's grandparent to lay out again so the
                        // frame takes its space.
                        if (visibleRight) {
                            mImageButtonRight.getParent().getParent().requestLayout();
                        }
                        JQuery.i("VISIBILITY___ 1: " + ((FrameLayout) mImageButtonLeft.getParent()).getVisibility() + " 2: " + ((FrameLayout) mImageButtonRight.getParent()).getVisibility());
                    }
                });
                ((FrameLayout) mImageButtonLeft.getParent()).post(new Runnable() {
                    @Override
                    public void run() {
                        ((FrameLayout) mImageButtonLeft.getParent()).setVisibility(visibleLeft ? View.VISIBLE : View.GONE);
                        if (visibleLeft) {
                            mImageButtonRight.getParent().getParent().requestLayout();
                        }
                        JQuery.i("VISIBILITY 1: " + ((FrameLayout) mImageButtonLeft.getParent()).getVisibility() + " 2: " + ((FrameLayout) mImageButtonRight.getParent()).getVisibility());
                    }
                });
            }
        }, 500);
    }


    // this is a placeholder with a single textview that we can recycle
    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        private final TextView mTextView;
        private final View baseView;

        /**
         * The inflated TextView is the whole cell, so baseView and mTextView are the same view.
         */
        public ViewHolderItem(TextView v) {
            super(v);
            baseView = v;
            mTextView = v;
        }
    }

    /**
     * Receives raw touch events on each cell; the touched view's tag holds the Integer history
     * index, one more than the adapter position.
     */
    public interface OnMeasurementClickedListener extends View.OnTouchListener {
    }
}
