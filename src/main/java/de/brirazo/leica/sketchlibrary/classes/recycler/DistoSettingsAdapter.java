/*
 * Shows a list of setting labels, one single-line row each, and reports clicked rows to a listener
 * by adapter position. setSettings replaces the whole list and redraws it.
 */
package de.brirazo.leica.sketchlibrary.classes.recycler;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.brirazo.leica.sketchlibrary.R;
import de.brirazo.leica.sketchlibrary.database.DistoDevice;

import java.util.ArrayList;
import java.util.List;

public class DistoSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Index equals adapter position; setSettings replaces the list reference itself.
     */
    public List<String> mSettings = new ArrayList<>();
    private final Context mContext;

    private OnSettingClickedListener onSettingClickedListener;

    public interface OnSettingClickedListener {
        void onItemClicked(int itemPosition);
    }

    public DistoSettingsAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolderItem holderItem = null;
        // getItemViewType always returns 2, so every holder is inflated here; any other type would
        // give null.
        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listitem_single_line, parent, false);
            holderItem = new ViewHolderItem(v);
        }
        return holderItem;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if(holder instanceof ViewHolderItem) {
            final ViewHolderItem holderItem = (ViewHolderItem) holder;
            holderItem.mTextView.setText(mSettings.get(position));
            holderItem.baseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(onSettingClickedListener != null)
                        onSettingClickedListener.onItemClicked(holder.getAdapterPosition());
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mSettings.size();
    }

    @Override
    public int getItemViewType(int position) {
        return 2;
    }

    public void setSettings(DistoDevice device, List<String> data) {
        mSettings = data;
        notifyDataSetChanged();
    }

    public void setOnSettingClickedListener(OnSettingClickedListener listener) {
        onSettingClickedListener = listener;
    }

    public static class ViewHolderItem extends RecyclerView.ViewHolder {
        private final View baseView;
        private final TextView mTextView;

        public ViewHolderItem(View view) {
            super(view);
            baseView = view;
            // android.R.id.text1 is the text view inside listitem_single_line.
            mTextView = (TextView) view.findViewById(android.R.id.text1);
        }
    }
}
