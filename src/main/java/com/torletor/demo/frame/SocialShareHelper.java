/*
 * Collects share items, lets the user pick one from a dialog, and runs the chosen share through a
 * per-share ShareAction. attachActivity must come first: it stores the activity and creates the
 * Sina and QQ auth helpers that the QQ and Sina routes and handleActivityResult use. ShareAction
 * shows a cancelable progress dialog and loads the item's data through ShareTaskRunner. It also
 * holds the WeChat session and timeline, QQ and Sina routes. Every outcome, including the cancel
 * sent by release, goes through notifyResult, which passes at most one result per share to the
 * result listener.
 */
package com.torletor.demo.frame;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;

import com.torletor.demo.frame.social.ShareCallback;
import com.torletor.demo.frame.social.content.QqContent;
import com.torletor.demo.frame.social.content.ShareContent;
import com.torletor.demo.frame.social.content.SinaContent;
import com.torletor.demo.frame.social.content.WeixinSessionImageContent;
import com.torletor.demo.frame.social.content.WeixinSessionWebContent;
import com.torletor.demo.frame.social.content.WeixinTimelineImageContent;
import com.torletor.demo.frame.social.content.WeixinTimelineWebContent;
import com.torletor.demo.frame.social.content.base.BaseContent;
import com.torletor.demo.frame.social.content.base.ContentType;
import com.torletor.demo.frame.social.qq.QqAuthHelper;
import com.torletor.demo.frame.social.sina.SinaAuthHelper;
import com.torletor.demo.frame.social.task.ShareTaskRunner;
import com.torletor.demo.frame.social.view.ShareWayAdapter;
import com.torletor.demo.frame.social.view.ShareWayDialogBuilder;
import com.torletor.demo.frame.social.weixin.ShareManager;

//纯粹的分享，不要关注数据的获取过程
public final class SocialShareHelper{

	/**
	 * Null until attachActivity and again after release. ShareAction.onClick does nothing while it
	 * is null, and the WeChat routes skip their UI feedback.
	 */
	Activity activity = null;
	private ArrayList<ShareContent> shareItems = null;
	ShareItemSelectListener selectListener = null;
	private ShareResultListener resultListener = null;
	/**
	 * Set by share. notifyResult only calls the result listener when this is non-null, so a result
	 * reported before any share reaches no one.
	 */
	private ShareContent selectedItem;
	
	
	ProgressDialog progressDialog = null;

	public SocialShareHelper()
	{
		shareItems = new ArrayList<ShareContent>();
	}
	
	/**
	 * Cleared by attachActivity and share, and set by the first notifyResult. For example, if a
	 * share already reported success, the cancel sent later by release is dropped.
	 */
	private boolean resultReported = false;
	// 每次分享只回调一次结果
	private void notifyResult(ShareResult result)
	{
		// The flag is set even when no listener is registered, so a listener attached afterwards
		// never receives that share's result.
		if(!resultReported)
		{
			resultReported = true;
			if(resultListener != null)
			{
				if(selectedItem != null)
				{
					resultListener.onShareResult(selectedItem, result);
				}
			}
		}
	}

	/**
	 * The one-result report, for the share's callbacks and tasks beside this class.
	 */
	void reportResult(ShareResult result)
	{
		// Callers outside this class get the same once-per-share guard as the internal routes.
		notifyResult(result);
	}

	public final void clearShareItems(){
		// After clearing, showShareDialog shows its error toast until new items are added.
		shareItems.clear();
	}
	/**
	 * Meant to be called from the host activity's onActivityResult. It is only forwarded while the
	 * Sina helper is authorizing. sinaShareApi is null before attachActivity and after release, so
	 * this needs an attached helper.
	 */
	public final void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(sinaShareApi.isAuthorizing())
			sinaShareApi.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Stamped by ShareAction.onClick and passed with the data-load request. It is volatile so
	 * writes are visible across threads.
	 */
	volatile long startTime;
	
	public final void attachActivity(Activity activity)
	{
		
		// Resetting the flag here means a new screen can report a result even if the previous
		// screen's share already reported one.
		resultReported = false;
		this.activity = activity;
		sinaShareApi = new SinaAuthHelper(activity);
		shareHandler = new QqAuthHelper(activity);
	}
	
	/**
	 * Same as attachActivity, under the name several screens use.
	 */
	public final void init(Activity activity)
	{
		attachActivity(activity);
	}
	
	//弹出分享内容选择列表
	public final void showShareDialog(final Context context) {
		// Nothing to share: show a toast and open no dialog.
		if(shareItems.size()==0)
		{
			Toast.makeText(context, "数据错误，分享调起失败", Toast.LENGTH_SHORT).show();
			return;
		}
		final ShareWayAdapter adapter = new ShareWayAdapter(context, shareItems);
		ShareWayDialogBuilder builder = new ShareWayDialogBuilder(context);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The select listener sees the item before share starts the progress dialog and
				// data load.
				ShareContent item = (ShareContent) adapter.getItem(which);
				if(selectListener != null)
				{
					selectListener.onItemSelected(item);
				}
				share(item);
			}
		} ).setOnCancelListener(new CancelableDialog()).show();
		return;
	}

	//弹出分享内容选择列表
	public final void showShareDialogWithListener(final Context context, final ShareWaySelectListener listener) {
		// Unlike showShareDialog, this has no empty-list check and does not share. The caller's
		// listener decides what a tap does, so listener must not be null.
		final ShareWayAdapter adapter = new ShareWayAdapter(context, shareItems);
		ShareWayDialogBuilder builder = new ShareWayDialogBuilder(context);
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				ShareContent item = (ShareContent) adapter.getItem(which);
				listener.onClick(which, item);
			}
		} ).setOnCancelListener(new ShareWayCancelListener()).show();
		return;
	}
	
	QqAuthHelper shareHandler = null;

	SinaAuthHelper sinaShareApi = null;
	
	public final void setSelectListener(ShareItemSelectListener listener)
	{
		selectListener = listener;
	}
	
	public final void setResultListener(ShareResultListener listener)
	{
		resultListener = listener;
	}

	public final void addShareItem(ShareContent item)
	{
		shareItems.add(item);
	}
	
	public final void release()
	{
		// The activity is dropped first, so any ShareAction.onClick run afterwards returns
		// immediately.
		activity = null;
		if(sinaShareApi != null)
		{
			sinaShareApi.release();
			sinaShareApi = null;
		}
		if(shareHandler != null)
		{
			shareHandler.release();
			shareHandler = null;
		}
		
		ShareManager.getInstance().release();
		// Reports a cancel only if this share has not reported yet. If no share was started,
		// nothing reaches the listener because selectedItem is null.
		notifyResult(ShareResult.RES_CANCLE);
		
		if(progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
	
	public final void share(ShareContent item)
	{
		// selectedItem and the reset flag must be in place before the action starts, so its result
		// is reported against this item.
		selectedItem = item;
		resultReported = false;
		ShareAction action = new ShareAction(this, item);
		action.onClick();
	}
	
	/**
	 * One instance per share. It carries the item, a ShareActionCallback built around itself for
	 * the WeChat manager, and a back reference to the helper's activity, progress dialog and auth
	 * helpers.
	 */
	class ShareAction{
		public ShareContent item;
		ShareCallback callback;
		final SocialShareHelper helper;
		public ShareAction(SocialShareHelper helper, ShareContent item)
		{
			this.helper = helper;
			this.callback = new ShareActionCallback(this);
			this.item = item;
		}

		void shareToWeixinSession(BaseContent content, byte[] imageData)
		{
			// When WeChat is not installed, feedback runs through runOnUiThread, so this path
			// works from a non-UI thread.
			if(!ShareManager.getInstance().isWeixinInstalled())
			{
				if(helper.activity != null)
				{
					helper.activity.runOnUiThread(new WeixinNotInstalledTask(this));
				}
			}
			else
			{
				boolean sent = false;
				if(content instanceof WeixinSessionWebContent)
				{
					sent = ShareManager.getInstance().shareToSession(content, imageData, ContentType.WEB_URL, callback);
				}
				else if(content instanceof WeixinSessionImageContent)
				{
					sent = ShareManager.getInstance().shareToSession(content, imageData, ContentType.IMAGE, callback);
				}
				// sent stays false for content that is neither session class, so unsupported
				// content is also handled as a launch failure.
				if(!sent && helper.activity != null)
				{
					helper.activity.runOnUiThread(new WeixinLaunchFailedTask(this));
				}
			}
		}

		void shareToQq(QqContent content, String extra)
		{
			// QQ needs authorization first. The content and extra ride along in QqShareCallback
			// until authorization returns.
			helper.shareHandler.authorize(new QqShareCallback(this, content, extra));
		}

		void shareToSina(SinaContent content, byte[] imageData, String extra)
		{
			// Same authorize-then-share pattern as QQ, with the image bytes carried as well.
			helper.sinaShareApi.authorize(new SinaShareCallback(this, content, imageData, extra));
		}

		void shareToWeixinTimeline(BaseContent content, byte[] imageData)
		{
			// Unlike the session route, this route shows its toasts directly and reports RES_ERROR
			// itself instead of posting a task.
			if(!ShareManager.getInstance().isWeixinInstalled())
			{
				if(helper.activity != null)
				{
					Toast.makeText(helper.activity, "请您先安装微信！", Toast.LENGTH_SHORT).show();
				}
				helper.notifyResult(ShareResult.RES_ERROR);
			}
			else
			{
				boolean sent = false;
				if(content instanceof WeixinTimelineWebContent)
				{
					sent = ShareManager.getInstance().shareToTimeline(content, imageData, ContentType.WEB_URL, callback);
				}
				else if(content instanceof WeixinTimelineImageContent)
				{
					sent = ShareManager.getInstance().shareToTimeline(content, imageData, ContentType.IMAGE, callback);
				}
				if(!sent)
				{
					if(helper.activity != null)
					{
						Toast.makeText(helper.activity, "微信启动失败...", Toast.LENGTH_SHORT).show();
					}
					helper.notifyResult(ShareResult.RES_ERROR);
				}
			}
		}

		public void onClick()
		{
			if(helper.activity == null)
			{
				return;
			}

			// Indeterminate progress dialog. Because it is cancelable, backing out triggers
			// ShareCancelListener while the data is still loading.
			helper.progressDialog = ProgressDialog.show(helper.activity, null, "准备分享", true);
			helper.progressDialog.setCancelable(true);
			helper.progressDialog.setOnCancelListener(new ShareCancelListener(this));
			helper.startTime = System.currentTimeMillis();
			// The same timestamp is kept in startTime and sent with the request, tying the load to
			// this share attempt.
			ShareTaskRunner.loadShareData(helper.startTime, item, new ShareDataCallback(this));
		}
	}

	/**
	 * Used by showShareDialogWithListener. It receives the tapped row's position and item.
	 */
	public interface ShareWaySelectListener
	{
		public void onClick(int position, ShareContent shareContent);
	}
}
