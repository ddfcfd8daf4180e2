/*
 * Sets horizontal gaps around RecyclerView items by adapter position. Position 0 gets double
 * spacing on the left and single spacing on the right, position spanCount - 1 gets double spacing
 * on the right, and every other item gets single spacing on the right.
 */
package com.dalmetia.ricedonate.program.list;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private int spanCount;

    public SpacingItemDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.left = 2 * spacing;
            outRect.right = spacing;
        } else if (parent.getChildAdapterPosition(view) == spanCount - 1) {
            outRect.right = 2 * spacing;
        } else {
            outRect.right = spacing;
        }
    }
}
