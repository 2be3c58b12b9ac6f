/*
 * Reserves a gap the height of the theme's android:listDivider drawable below every row, and
 * paints that drawable into the gap of each visible row except the last one on screen, spanning
 * the list's width inside its padding. getItemOffsets makes the space and onDraw fills it; both
 * take the height from getHeight, so a theme without a divider gives no gap and draws nothing.
 */
package de.brirazo.leica.sketchlibrary.classes.recycler;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws the theme's list divider below every row of a vertical list but the last.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Drawable mDivider;

    public DividerItemDecoration(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (mDivider == null) return;
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount() - 1; i++) {
            View child = parent.getChildAt(i);
            // The divider starts below the child's bottom margin, so it sits in the space
            // getItemOffsets added.
            int top = child.getBottom() + ((RecyclerView.LayoutParams) child.getLayoutParams()).bottomMargin;
            mDivider.setBounds(left, top, right, top + getHeight());
            mDivider.draw(c);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, getHeight());
    }

    private int getHeight() {
        // A drawable without an intrinsic height reports -1; clamping turns that into 0 instead of
        // a negative offset.
        return mDivider == null ? 0 : Math.max(0, mDivider.getIntrinsicHeight());
    }
}
