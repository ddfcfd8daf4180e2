/*
 * Shows a day-summary dialog filled from a ConsDayData and lets the user share a rendered image of
 * it to three channels. The constructor binds the avatar and text views once, wires the dismiss
 * and no-op listeners, and has ConsDayRenderer fill a hidden layout. A share tap shows a loading
 * indicator, then shareToPlatform draws that hidden layout into a bitmap, saves it as a file and
 * posts a ShareEvent on EventBus. The share is carried out by whatever subscribes to that event.
 * The static sendShareLog and onShareSuccess report a share to the server and react to a
 * successful one without needing a dialog instance.
 */
package com.dalmetia.ricedonate.fetchrice.model;

import de.greenrobot.event.EventBus;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.base.log.LogUtil;
import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.network.NetworkManager;
import com.dalmetia.ricedonate.framework.widgets.DialogUtil;
import com.dalmetia.ricedonate.framework.widgets.RoundImageView;
import com.dalmetia.ricedonate.message.pullmsg.PullMsgUtil;
import com.dalmetia.ricedonate.program.model.ShareChannel;
import com.dalmetia.ricedonate.program.model.ShareState;
import com.dalmetia.ricedonate.util.ToastUtil;
import com.torletor.demo.frame.social.BitmapUtil;
import com.torletor.demo.frame.social.model.image.ShareImage;

import java.util.HashMap;

public class FetchriceConsDayDialog2 extends Dialog implements View.OnClickListener {
	
	private RoundImageView avatarView;
	
	private TextView titleView;
	private TextView contentView;
	private TextView moreView;
	private TextView consNumView;
	
	private Context context;
	
	/**
	 * Source of every displayed text and of the share title and text; it is read in the
	 * constructor and again on each share.
	 */
	private ConsDayData data;
	
	/**
	 * Layout that ConsDayRenderer fills; it is kept INVISIBLE rather than GONE, so it still has a
	 * laid-out size to draw at when captured.
	 */
	private RelativeLayout consRoot;
	
	public FetchriceConsDayDialog2(Context context,ConsDayData data) {
		super(context,R.style.FetchriceConsDayDialog);
		this.context = context;
		this.data = data;
		this.setContentView(R.layout.fetchrice_cons_day_dialog2);
		this.setCanceledOnTouchOutside(true);
		
		avatarView = (RoundImageView)findViewById(R.id.av_head);
		avatarView.setImageUrl(this.data.avatarUrl);
		
		titleView = (TextView)findViewById(R.id.tv_title);
		titleView.setText(this.data.title+"");
		
		
		contentView = (TextView)findViewById(R.id.tv_content);
		contentView.setText(this.data.content);
		
		moreView = (TextView)findViewById(R.id.tv_more);
		moreView.setText(this.data.moreText);		
		
		consNumView = (TextView)findViewById(R.id.tv_con_num);
		// Appending "" turns the numeric count into a string, because TextView.setText with an int
		// would treat the count as a resource id.
		consNumView.setText(this.data.consNum+"");
		
		// Counts of three or more digits get the smaller size, e.g. 100 uses 27 while 99 uses 30.
		if(this.data.consNum>99){
			consNumView.setTextSize(27);
		}else{
			consNumView.setTextSize(30);
		}
		
		this.findViewById(R.id.rl_ok).setOnClickListener(new FetchriceConsDayDialog2$1(this));
		this.findViewById(R.id.root).setOnClickListener(new FetchriceConsDayDialog2$2(this));
		// The body's listener does nothing, but it consumes taps inside the body so they never
		// reach the root's dismiss listener.
		this.findViewById(R.id.rl_body).setOnClickListener(new FetchriceConsDayDialog2$3());
		
		this.findViewById(R.id.iv_share_weibo).setOnClickListener(this);
		this.findViewById(R.id.iv_share_space).setOnClickListener(this);
		this.findViewById(R.id.iv_share_timeline).setOnClickListener(this);
		
		consRoot = (RelativeLayout)this.findViewById(R.id.rl_cons_root);
		// The renderer is created only for its work on consRoot; the instance is not stored.
		new ConsDayRenderer(context, consRoot, this.data);
		consRoot.setVisibility(View.INVISIBLE);
	}

	
	/**
	 * Sends request 46 with from_module set to type plus 72 as a string (type 2 sends "74") and
	 * the current uid; ShareCallback handles the reply.
	 */
	public static void sendShareLog(int type){
		HashMap<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("from_module", String.valueOf(type + 72));
		paramsMap.put("uid", AccountManager.getInstance().getUid());
		NetworkManager.getInstance().request(46, paramsMap, new ShareCallback());	
	}	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.iv_share_weibo:
			// Each share button first shows the loading indicator, then captures and posts for its
			// own channel; clicks with any other id are ignored.
			DialogUtil.showLoading(context);
			shareToPlatform(ShareChannel.weibo);
			break;
		case R.id.iv_share_timeline:
			DialogUtil.showLoading(context);
			shareToPlatform(ShareChannel.moments);
			break;
		case R.id.iv_share_space:
			DialogUtil.showLoading(context);
			shareToPlatform(ShareChannel.qzone);
			break;
			
	    default:
	    	break;
		}
	}


	private void shareToPlatform(ShareChannel channel) {
		// The layout is made VISIBLE before drawing and is hidden again only after a successful
		// capture.
		consRoot.setVisibility(View.VISIBLE);
		consRoot.setDrawingCacheEnabled(true);
		Bitmap bitmap = null;
		try {
			// The bitmap matches consRoot's current size; a zero width or height makes
			// createBitmap throw, which lands in the catch, leaves bitmap null and ends in the
			// failure toast.
			bitmap = Bitmap.createBitmap(consRoot.getWidth(), consRoot.getHeight(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bitmap);
		    consRoot.draw(canvas);
		} catch (Exception e) {
			bitmap = null;
			LogUtil.logError(e.getMessage());
		}
		if (bitmap == null) {
			ToastUtil.showToast(context, "截图数据错误，分享失败", false);
		} else {				
			String path =  com.sina.weibo.sdk.d.EventBus.getDefault() + "/sinaBitmap.jpg";
			// The path is the string form of the getDefault() result with /sinaBitmap.jpg
			// appended, so every share reuses the same file name.
			BitmapUtil.saveBitmap(bitmap, path);
			// The image is referenced by a file URI rather than by the bitmap, which is why the
			// bitmap can be recycled right after saving.
			ShareImage image = ShareImage.fromUri("file:/" + path);
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			consRoot.setVisibility(View.INVISIBLE);
       		// The dialog supplies only the channel, the saved image and data's share title and
       		// text.
       		EventBus.getDefault().post( new ShareEvent(channel, image, data.shareTitle, data.shareText));			
		}

		
	}	

	/**
	 * 分享成功后提示获得的大米，并记录本次活跃时间
	 */
	static void onShareSuccess(int riceCount) {
		// Static and using the application context, so it does not depend on the dialog still
		// being open; riceCount is used only in the toast text.
		ShareState.update();
		ToastUtil.showGlobalToast("分享成功，获得" + riceCount + "粒大米", true);
		PullMsgUtil.checkMessages(DonateApplication.getInstance().getApplicationContext());
		ToastUtil.savePreference("wake_up_silence", "back_long_time", Long.valueOf(System.currentTimeMillis()));
	}
}
