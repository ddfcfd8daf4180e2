package com.dalmetia.ricedonate.framework.account.login;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Keeps the finish button of PerfectFileActivity in step with the nickname typed.
 */
class NicknameWatcher implements TextWatcher {
	private PerfectFileActivity activity;

	NicknameWatcher(PerfectFileActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		activity.updateFinishButton();
	}
}
