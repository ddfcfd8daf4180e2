/*
 * A ListView that adds no behaviour; the two-argument constructor passes a default style of zero
 * to the three-argument one.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ProgramDetailPageListView extends ListView {
	public ProgramDetailPageListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProgramDetailPageListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
}
