/*
 * Opens the image viewer activity for a message's pictures when clicked, always starting at the
 * first image. The intent carries the caller-supplied extras plus the image count and a start
 * position of 0.
 */
package com.dalmetia.ricedonate.message.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalmetia.ricedonate.message.model.RiceMessage;
import com.dalmetia.ricedonate.message.page.ShowImageActivity;

class RiceImageListener implements View.OnClickListener {

	private RiceMessageListAdapter adapter;
	private final Bundle extras;
	private final RiceMessage riceMessage;

	RiceImageListener(RiceMessageListAdapter adapter, Bundle extras, RiceMessage riceMessage) {
		this.adapter = adapter;
		this.extras = extras;
		this.riceMessage = riceMessage;
	}

	@Override
	public void onClick(View view) {
		Intent i = new Intent(this.adapter.context, ShowImageActivity.class);
		// Turns off the transition animation when the viewer opens.
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtras(this.extras);
		// The count is read from the message's images list at click time, so a message holding 3
		// images passes 3.
		i.putExtra("bean_number", this.riceMessage.images.size());
		i.putExtra("pos", 0);
		adapter.context.startActivity(i);
	}

}
