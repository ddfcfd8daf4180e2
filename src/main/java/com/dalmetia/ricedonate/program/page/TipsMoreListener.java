/*
 * Handles a tap on the tip's more link: opens comments for the tip's next project on the page,
 * then hides the tip.
 */
package com.dalmetia.ricedonate.program.page;

import android.view.View;

import com.dalmetia.ricedonate.program.model.ProgramTip;

class TipsMoreListener implements View.OnClickListener {
    private QuickDonatePage page;

    private final ProgramTip tip;

    TipsMoreListener(QuickDonatePage page, ProgramTip tip) {
        this.page = page;
        this.tip = tip;
    }

    @Override
    public void onClick(View view) {
        page.loadComments(Integer.valueOf(tip.nextProjectId));
        page.hideTips();
    }
}
