package com.dalmetia.ricedonate.app;

import android.support.v4.app.Fragment;

import com.dalmetia.ricedonate.message.callback.ImageActionListener;

/**
 * Base of the tab pages: the host calls refresh() on the page it shows and release() on the
 * ones it hides. Picture pages also take the listener for taps and load failures.
 */
public class MBaseFragment extends Fragment {

	public void refresh() {
	}

	public void release() {
	}

	/** The message centre's "read all" button: marks everything on this page read. */
	public void markAllRead() {
	}

	public void onMessageReceived(ImageActionListener listener) {
	}
}
