package com.dalmetia.ricedonate.app;

import android.content.Context;
import android.os.Handler;

/**
 * Base of the request helpers that report to a screen's handler. clear() lets go of the context
 * and the handler, so replies that come after it reach no screen.
 */
public class ContextHandlerHolder {

	protected Context context;
	protected Handler handler;

	public ContextHandlerHolder(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	public void clear() {
		context = null;
		handler = null;
	}
}
