/*
 * Toggles the like state of a rice message on click. It flips the liked flag and adjusts likeCount
 * in memory, then sends the handler code 15 for a like or 16 for an unlike. The message carries
 * the id in arg1, the position in arg2 and the message in obj, and the list is then redrawn.
 */
package com.dalmetia.ricedonate.message.adapter;

import android.os.Message;
import android.view.View;

import com.dalmetia.ricedonate.message.model.RiceMessage;

class RiceLikeListener implements View.OnClickListener {

	private RiceMessageListAdapter adapter;
	private final RiceMessage riceMessage;
	private final int position;
	
	
	RiceLikeListener(RiceMessageListAdapter adapter, 
			RiceMessage riceMessage, int position){
		this.adapter = adapter;
		this.riceMessage = riceMessage;
		this.position = position;
	}
	
	@Override
	public void onClick(View v) {
		// Any liked value other than 0 counts as liked, so clicking such a message unlikes it and
		// lowers the count by one.
		if(this.riceMessage.liked == 0){
			/* the user likes the message */
			this.riceMessage.liked = 1;
			this.riceMessage.likeCount++;
			// The model is changed before the message is sent, so the handler receives the
			// already-updated message.
			Message m = adapter.handler.obtainMessage(15);
			m.arg1 = this.riceMessage.id;
			m.arg2 = this.position;
			m.obj = this.riceMessage;
			m.sendToTarget();
			// The list redraws from the changed model straight away, without waiting for any
			// reply.
			adapter.notifyDataSetChanged();
			return;
		}else{
			/* the user takes the like back */
			this.riceMessage.liked = 0;
			this.riceMessage.likeCount--;
			Message m = adapter.handler.obtainMessage(16);
			m.arg1 = this.riceMessage.id;
			m.arg2 = this.position;
			m.obj = this.riceMessage;
			m.sendToTarget();
			adapter.notifyDataSetChanged();
			return;
		}
	}

}
