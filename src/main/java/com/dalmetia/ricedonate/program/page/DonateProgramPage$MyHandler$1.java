/*
 * Dialog button listener that sends a rocket vote for one project, using the count currently held
 * by VoteManager; if that count is 0, the click does nothing. The vote goes through
 * DonateProgramPage.voteRocket with the page held by the message handler.
 */
package com.dalmetia.ricedonate.program.page;

import android.content.DialogInterface;

import com.dalmetia.ricedonate.program.VoteManager;

class DonateProgramPage$MyHandler$1 implements DialogInterface.OnClickListener {
    private final int projectId;
    private DonateMessageHandler handler;

    DonateProgramPage$MyHandler$1(DonateMessageHandler page, int projectId) {
        this.handler = page;
        this.projectId = projectId;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (VoteManager.getInstance().rocketNum != 0) {
            DonateProgramPage.voteRocket(handler.page, this.projectId, VoteManager.getInstance().rocketNum);
        }
    }
}
