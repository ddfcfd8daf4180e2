/*
 * Dialog button listener that, whatever button is pressed, asks the handler's page to remove the
 * item's user by uid.
 */
package com.dalmetia.ricedonate.im;

import android.content.DialogInterface;

class UnfollowDialogListener implements DialogInterface.OnClickListener {
	
	private FriendsPageHandler handler;
	private final FriendItem item;

    UnfollowDialogListener(FriendsPageHandler handler, FriendItem item) {
    	this.handler = handler;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        handler.page.removeFriend(item.user.uid);
    }
}
