package de.brirazo.leica.sketchlibrary.classes.recycler;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spaces the cells of a grid by px. Cells share the gaps between columns, so all columns keep the
 * same width; with includeEdge the outer edges get the full gap too, otherwise none.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final int space;
    private final boolean includeEdge;

    public SpacesItemDecoration(int px, boolean includeEdge) {
        this.space = px;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int spanCount = ((GridLayoutManager) parent.getLayoutManager()).getSpanCount();
        GridLayoutManager.LayoutParams lp = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        int column = lp.getSpanIndex();
        // headers span the whole row, so their right edge is the last column's
        int end = column + lp.getSpanSize();

        if (includeEdge) {
            outRect.left = space - column * space / spanCount;
            outRect.right = end * space / spanCount;
            // only the first row is preceded by nothing but its own cells
            if (parent.getChildAdapterPosition(view) == column) {
                outRect.top = space;
            }
        } else {
            outRect.left = column * space / spanCount;
            outRect.right = space - end * space / spanCount;
        }
        outRect.bottom = space;
    }
}
