/*
 * Click handler that opens FaqWebViewActivity from the builder's context, passing the builder's
 * web URL and jump-back name and setting is_no_commit to true. It then dismisses the dialog it was
 * constructed with.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.content.Intent;
import android.view.View;

import com.dalmetia.ricedonate.help.FaqWebViewActivity;

class RiceAlertDialog$Builder$1 implements android.view.View.OnClickListener {
	private final RiceAlertDialog dialog3;
	private AlertDialogBuilder builder2;

	RiceAlertDialog$Builder$1(AlertDialogBuilder builder2, RiceAlertDialog dialog3) {
		this.builder2 = builder2;
		this.dialog3 = dialog3;
	}

	public void onClick(View view) {
		Intent intent = new Intent(builder2.context, FaqWebViewActivity.class);
		intent.putExtra("web_url", builder2.webUrl);
		intent.putExtra("jump_back_name", builder2.jumpBackName);
		intent.putExtra("is_no_commit", true);
		builder2.context.startActivity(intent);
		dialog3.dismiss();
	}
}
