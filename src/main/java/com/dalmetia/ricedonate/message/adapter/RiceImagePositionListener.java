/*
 * Opens the image viewer like the first-image listener, but starts at the index stored when this
 * listener was built. The intent also carries the given extras and the total image count.
 */
package com.dalmetia.ricedonate.message.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalmetia.ricedonate.message.model.RiceMessage;
import com.dalmetia.ricedonate.message.page.ShowImageActivity;

class RiceImagePositionListener implements View.OnClickListener {

	private RiceMessageListAdapter adapter;
	private final Bundle extras;
	private final RiceMessage riceMessage;
	private final int position;

	RiceImagePositionListener(RiceMessageListAdapter adapter, Bundle extras, RiceMessage riceMessage, int position) {
		this.adapter = adapter;
		this.extras = extras;
		this.riceMessage = riceMessage;
		this.position = position;
	}

	@Override
	public void onClick(View view) {
		Intent i = new Intent(this.adapter.context, ShowImageActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		// The extras are added before the two keys, so bean_number and pos overwrite any entries
		// of the same name in the bundle.
		i.putExtras(this.extras);
		i.putExtra("bean_number", this.riceMessage.images.size());
		// The stored index takes the place of the fixed 0 used by the first-image listener.
		i.putExtra("pos", this.position);
		adapter.context.startActivity(i);
	}

}
