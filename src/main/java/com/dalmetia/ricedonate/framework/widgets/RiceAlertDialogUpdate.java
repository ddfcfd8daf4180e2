/*
 * Dialog that dismisses on either the positive or the negative button and ignores the back key;
 * show is overridden to do nothing.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;

import com.dalmetia.ricedonate.R;

public class RiceAlertDialogUpdate extends Dialog implements DialogInterface,
		View.OnClickListener {

	protected RiceAlertDialogUpdate() {
		super(null);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.positiveButton:
			dismiss();
			break;
		case R.id.negativeButton:
			dismiss();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 覆写onKeyDown，使返回键无效化。否则直接调用了dismiss()。
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			return false;
		}
		// All other keys keep Dialog's default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void show() {
	}
}
