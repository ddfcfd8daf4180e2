/*
 * Click listener for the tip's "more" link. It loads comments for the tip's next project on the
 * page, then hides the tip panel.
 */
package com.dalmetia.ricedonate.main.page2;

import android.view.View;

import com.dalmetia.ricedonate.program.model.ProgramTip;

class TipMoreClickListener implements View.OnClickListener {
	private final ProgramTip tip;
	private QuickDonatePage2 page;

	/**
	 * 构造函数
	 * 
	 * @param page
	 * @param tip
	 */
	TipMoreClickListener(QuickDonatePage2 page, ProgramTip tip) {
		this.page = page;
		this.tip = tip;
	}

	@Override
	public void onClick(View v) {
		// Comments are requested before the tip panel is hidden.
		page.loadComments(Integer.valueOf(tip.nextProgramId));
		page.hideTips();
	}
}
