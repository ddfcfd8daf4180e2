/*
 * The constructor registers this object on the decor view's tree observer, so every layout pass
 * calls onGlobalLayout, which compares the bottom of the visible frame with the root view's
 * height. keyboardShown remembers the last state, so the listener hears only changes. A change
 * that happens before setListener is recorded but not reported.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches an activity's window for the soft keyboard coming up or going down (the visible part of
 * the window shrinks by more than a quarter of the screen) and tells its listener, with the
 * keyboard's height, each time that changes.
 */
public class EmojiListenerHost implements ViewTreeObserver.OnGlobalLayoutListener {

	public interface EmojiListener {
		void onKeyboardVisibilityChanged(boolean keyboardShown, int keyboardHeight);
	}

	private View rootView;
	private EmojiListener listener;
	private boolean keyboardShown = false;

	public EmojiListenerHost(Activity activity) {
		rootView = activity.getWindow().getDecorView();
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	public void setListener(EmojiListener listener) {
		this.listener = listener;
	}

	@Override
	public void onGlobalLayout() {
		Rect visible = new Rect();
		rootView.getWindowVisibleDisplayFrame(visible);
		int screenHeight = rootView.getRootView().getHeight();
		// Before the first layout the height is 0; skipping keeps an unmeasured view from counting
		// as a change.
		if (screenHeight <= 0) {
			return;
		}
		int keyboardHeight = screenHeight - visible.bottom;
		// For example, a screen of 1920 with a visible bottom of 1100 gives 820, which is more
		// than 480, so the keyboard is shown. A bottom of 1800 gives 120, which stays below the
		// threshold, so small gaps do not count.
		boolean shown = keyboardHeight > screenHeight / 4;
		if (shown != keyboardShown) {
			keyboardShown = shown;
			if (listener != null) {
				// A hide is reported with height 0.
				listener.onKeyboardVisibilityChanged(shown, shown ? keyboardHeight : 0);
			}
		}
	}
}
