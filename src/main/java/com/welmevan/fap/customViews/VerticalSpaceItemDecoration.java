/*
 * Adds a fixed bottom gap under RecyclerView items and skips one end item. Without inversion it
 * skips the last item; with inversion it skips the first.
 */
package com.welmevan.fap.customViews;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int verticalSpaceHeight;
    private final boolean inverted;

    public VerticalSpaceItemDecoration(int verticalSpaceHeight, boolean inverted) {
        this.verticalSpaceHeight = verticalSpaceHeight;
        this.inverted = inverted;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // For example, with 5 items and inverted false, positions 0 to 3 get the gap and position
        // 4 does not.
        if (parent.getChildAdapterPosition(view) != (this.inverted?0:parent.getAdapter().getItemCount() - 1)) {
            outRect.bottom = verticalSpaceHeight;
        }
    }

}
