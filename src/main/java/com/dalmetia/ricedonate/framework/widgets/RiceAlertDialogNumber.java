/*
 * Dialog whose onClick parses a number from a text field and adds or subtracts one for the plus
 * and minus ids, and dismisses on the positive button. show is overridden to do nothing.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.dalmetia.ricedonate.R;

public class RiceAlertDialogNumber extends Dialog implements DialogInterface,
		View.OnClickListener {

	protected RiceAlertDialogNumber() {
		super(null);
	}

	@Override
	public void onClick(View v) {
		EditText et = (EditText) null;
		int num = 0;
		switch (v.getId()) {
		case R.id.iv_plus: {
			num = Integer.parseInt(et.getText().toString());
			// A value of zero is left unchanged, so neither button moves it.
			if (num != 0) {
				num = num + 1;
				et.setText(num + "");
			}
			break;
		}
		case R.id.iv_minus: {
			num = Integer.parseInt(et.getText().toString());
			if (num != 0) {
				num = num - 1;
				et.setText(num + "");
			}
			break;
		}
		case R.id.positiveButton:
			dismiss();
			break;
		}
	}

	@Override
	public void show() {
	}
}
