/*
 * Bottom-sheet share chooser. The constructor inflates the layout and registers this dialog as
 * click listener on every share button, on the background root and on the cancel text. onClick
 * then maps each button id to a numeric target passed to shareVia. setShareData must be called
 * before any share button is pressed, because shareVia reads shareContent and shareHelper
 * directly. Each share path dismisses the dialog, then hands the content, context, target and
 * chosen URL to ShareUtil.share.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.program.model.ShareUtil;
import com.torletor.demo.frame.SocialShareHelper;

public class ShareDialog extends Dialog implements DialogInterface, View.OnClickListener {

	/** share button. **/
	private RelativeLayout qqButton, qzoneButton, sinaButton, weixinButton, timelineButton;

	private SocialShareHelper shareHelper;

	private ShareInfo shareContent;

	/** context. **/
	private Context context;

	@Override
	public void onClick(View v) {
		// Cancel and the root view share one case, so a tap outside the buttons also closes the
		// dialog.
		switch (v.getId()) {
		case R.id.tv_share_cancel:
		case R.id.root:
			dismiss();
			break;
		case R.id.rl_share_weixin:
			shareVia(1);
			break;
		case R.id.rl_share_timeline:
			shareVia(2);
			break;
		case R.id.rl_share_qzone:
			shareVia(4);
			break;
		case R.id.rl_share_qq:
			shareVia(3);
			break;
		case R.id.rl_share_sina:
			dismiss();
			shareVia(0);
			break;
		}
	}

	private void shareVia(int target) {
		dismiss();
	    // shareUrl must be non-null here because equals is called on it. An empty shareUrl falls
	    // back to the content's url, and any other value is passed through as is.
	    if (shareContent.shareUrl.equals("")){
	    	ShareUtil.share(shareHelper, shareContent, null, context, target, shareContent.url);
	    }else{
	    	ShareUtil.share(shareHelper, shareContent, null, context, target, shareContent.shareUrl);
	    }
	}

	/**
	 * set ShareData.
	 */
	public final void setShareData(SocialShareHelper shareHelper, ShareInfo shareContent) {
		this.shareHelper = shareHelper;
		this.shareContent = shareContent;
	}

	/**
	 * share dialog construction.
	 * 
	 * @param context *
	 */
	public ShareDialog(Context context) {
		// The style and the window animation set below decide how the dialog looks and enters; the
		// layout must contain every id looked up here, or the setOnClickListener calls fail.
		super(context, R.style.ShareDialog);
		this.context = context;
		setContentView(R.layout.share_dialog);
		qqButton = (RelativeLayout) findViewById(R.id.rl_share_qq);
		qzoneButton = (RelativeLayout) findViewById(R.id.rl_share_qzone);
		sinaButton = (RelativeLayout) findViewById(R.id.rl_share_sina);
		weixinButton = (RelativeLayout) findViewById(R.id.rl_share_weixin);
		timelineButton = (RelativeLayout) findViewById(R.id.rl_share_timeline);
		qqButton.setOnClickListener(this);
		qzoneButton.setOnClickListener(this);
		sinaButton.setOnClickListener(this);
		weixinButton.setOnClickListener(this);
		timelineButton.setOnClickListener(this);
		findViewById(R.id.root).setOnClickListener(this);
		findViewById(R.id.tv_share_cancel).setOnClickListener(this);
		getWindow().setWindowAnimations(R.style.PopupAnimation);
	}
}
