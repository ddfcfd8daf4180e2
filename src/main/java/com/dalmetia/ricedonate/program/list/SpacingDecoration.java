/*
 * Adds horizontal gaps between RecyclerView items: every item gets spacing on its right, and the
 * first also gets it on its left.
 */
package com.dalmetia.ricedonate.program.list;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {
	private int spacing;
	
	public SpacingDecoration(int spacing) {
		this.spacing = spacing;
	}
	
	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		int position = parent.getChildAdapterPosition(view);
		// Giving the first item a left gap makes both ends match the gaps between items.
		if(position == 0) {
			outRect.left = spacing;
		} 
		outRect.right = spacing;
	}
}
