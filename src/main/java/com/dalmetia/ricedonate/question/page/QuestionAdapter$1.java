/*
 * Click handler for one list row: it flips that row's expanded flag in the adapter and asks the
 * list to redraw.
 */
package com.dalmetia.ricedonate.question.page;

import android.view.View;

class QuestionAdapter$1 implements View.OnClickListener {
	private final int position;
	private QuestionAdapter adapter;

	QuestionAdapter$1(QuestionAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		// Toggles between 0 and 1: (1 + 0) % 2 = 1, (1 + 1) % 2 = 0.
		adapter.expanded[this.position] = (1 + adapter.expanded[this.position]) % 2;
		adapter.notifyDataSetChanged();
	}
}
