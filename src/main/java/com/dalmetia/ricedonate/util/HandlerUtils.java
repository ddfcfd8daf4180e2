/*
 * Clears a handler's pending messages whose what codes are 0 through 199; null is ignored.
 */
package com.dalmetia.ricedonate.util;

import android.os.Handler;

public class HandlerUtils {
	public static void removeAllMessages(Handler handler) {
		if (handler == null)
			return;
		for (int ii = 0; ii < 200; ++ii) {
			handler.removeMessages(ii);
		}
	}
}
