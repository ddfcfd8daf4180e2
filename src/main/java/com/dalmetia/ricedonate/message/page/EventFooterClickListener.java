/*
 * A footer tap on the event message page asks it to load again, unless the last load failed or a
 * load is already running.
 */
package com.dalmetia.ricedonate.message.page;

import android.view.View;

class EventFooterClickListener implements View.OnClickListener {

	private EventMessagePage page;

	EventFooterClickListener(EventMessagePage page) {
		this.page = page;
	}

	@Override
	public void onClick(View view) {
		if (!page.loadFailed && !page.loading) {
			EventMessagePage.reloadMessages(this.page);
		}
	}

}
