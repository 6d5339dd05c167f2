/*
 * Reserves a gap to the left of every item after the first in a horizontal RecyclerView, and
 * paints the divider drawable into that gap. The gap's width is the drawable's intrinsic width.
 */
package com.welmevan.fap.customViews;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws the divider between neighbouring items of a horizontal list, left of every item but the
 * first. The drawable's intrinsic width is the gap it takes.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Drawable divider;

    public DividerItemDecoration(Drawable divider) {
        this.divider = divider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Position 0 and NO_POSITION (-1, a view being removed) get no gap.
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.left = divider.getIntrinsicWidth();
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int top = parent.getPaddingTop();
        int bottom = parent.getHeight() - parent.getPaddingBottom();

        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (parent.getChildAdapterPosition(child) > 0) {
                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // The divider ends at the child's outer left edge and follows its translation, so
                // it moves with animated items; left 100, margin 8, translation 0 and width 4 give
                // bounds 88 to 92.
                int right = child.getLeft() - params.leftMargin + Math.round(child.getTranslationX());
                divider.setBounds(right - divider.getIntrinsicWidth(), top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
