/*
 * Share chooser that takes a ShareItem plus ShareExtra and routes sharing through
 * LoginStateManager.share. The constructor wires every button, the root and the cancel text back
 * to onClick, which dismisses the dialog and dispatches by view id. The sina button is
 * asynchronous: with a non-empty content url it sends request 87 carrying that url under
 * "url_long" and leaves the follow-up to ShortUrlCallback, which holds this dialog. With an empty
 * url it shares at once with target 0. setShareData must run before any button is pressed.
 */
package com.dalmetia.ricedonate.framework.widgets;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.program.model.LoginStateManager;
import com.dalmetia.ricedonate.program.model.ShareExtra;
import com.dalmetia.ricedonate.program.model.ShareItem;
import com.torletor.demo.frame.SocialShareHelper;

import java.util.HashMap;

public class ShareDialog2 extends Dialog implements DialogInterface, View.OnClickListener {

	/** share button. **/
	private RelativeLayout qqButton, qzoneButton, sinaButton, weixinButton, timelineButton;

	private SocialShareHelper shareHelper;

	ShareItem shareItem;

	private ShareExtra shareExtra;

	/** context. **/
	private Context context;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_share_cancel:
		case R.id.root:
			// Exceptions from dismiss are swallowed, so a close tap never escapes the click
			// handler.
			try{
				dismiss();	
			}catch(Exception e){
				
			}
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
			try{
				dismiss();	
			}catch(Exception e){
				
			}
			// shareItem and its content must be non-null at this point. A null or empty url skips
			// the network round trip entirely.
			String url = shareItem.content.url;
			if (TextUtils.isEmpty(url)) {
				shareVia(0);
				break;
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("url_long", url);
			// The dialog is already dismissed here, so the callback acts on a closed dialog;
			// sharing continues only when the response arrives.
			RequestManager.getInstance().sendRequest(87, params, new ShortUrlCallback(this));
			break;
		}
	}

	final void shareVia(int target) {
		dismiss();
		// Any exception from the share call is logged under the "share" tag instead of
		// propagating, so a failing share cannot crash the click handler.
		try {
			LoginStateManager.share(shareHelper, shareItem, context, target, shareExtra);
		} catch (Exception e) {
			Log.e("share", "e:" + e);
		}
	}

	/**
	 * Static helper that runs shareVia with target 0 on the given dialog.
	 */
	static void access$2600(ShareDialog2 dialog) {
		dialog.shareVia(0);
	}

	/**
	 * set ShareData.
	 */
	public final void setShareData(SocialShareHelper shareHelper, ShareItem shareItem, ShareExtra shareExtra) {
		this.shareHelper = shareHelper;
		this.shareItem = shareItem;
		this.shareExtra = shareExtra;
	}

	/**
	 * share dialog construction.
	 * 
	 * @param context *
	 */
	public ShareDialog2(Context context) {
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
