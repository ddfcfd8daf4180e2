/*
 * Dialog button listener that sends a rocket vote with voteNum as the project id and VoteManager's
 * current rocket count, skipping the request when that count is 0.
 */
package com.dalmetia.ricedonate.main.page2;

import android.content.DialogInterface;

import com.dalmetia.ricedonate.program.VoteManager;

class VoteRocketConfirmListener implements DialogInterface.OnClickListener {
    private ProgramHandler handler;
    private final int voteNum;

    VoteRocketConfirmListener(ProgramHandler handler, int voteNum) {
        this.handler = handler;
        this.voteNum = voteNum;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (VoteManager.getInstance().rocketNum != 0) {
            DonateProgramPage2.voteRocket(handler.page, voteNum, VoteManager.getInstance().rocketNum);
        }
    }
}
