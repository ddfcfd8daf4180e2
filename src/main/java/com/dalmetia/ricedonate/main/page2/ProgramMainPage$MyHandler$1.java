/*
 * Dialog click listener that shows the page's loading dialog and then sends request 50 with only
 * the current account uid, handing the reply to a UidRequestCallback built with that same page.
 */
package com.dalmetia.ricedonate.main.page2;

import android.content.DialogInterface;

import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;

import java.util.HashMap;

class ProgramMainPage$MyHandler$1 implements DialogInterface.OnClickListener {

    private PageHandler handler;

    ProgramMainPage$MyHandler$1(PageHandler page) {
        this.handler = page;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        handler.page.showLoading(null);

        HashMap<String, String> data = new HashMap<String, String>();

        data.put("uid", AccountManager.getInstance().getUid());

        RequestManager.getInstance().sendRequest(50, data, new UidRequestCallback(handler.page));
    }
}
