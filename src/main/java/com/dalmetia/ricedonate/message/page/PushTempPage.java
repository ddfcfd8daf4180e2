/*
 * Interstitial screen opened from a push notification that reports the tap to the server and
 * forwards the user to the matching page. It requires a non-empty push_msg_id extra and sends it
 * with the user id as request 911. The response's data.notice string is parsed into Notice objects
 * and passed to the main thread through handler, which routes them by forward module. Modules 20
 * and 21 start an asynchronous dynamic load whose result arrives later as a ProgramDynamicEvent
 * over EventBus. EventBus registration in onCreate and unregistration in onDestroy bracket that
 * event callback.
 */
package com.dalmetia.ricedonate.message.page;

import de.greenrobot.event.EventBus;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.entry.model.ProgramDynamicJumpModel;
import com.dalmetia.ricedonate.fetchrice.riceknow.RiceKnowActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.message.entity.Notice;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.web.ProgramDetailWebPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/** push消息点击后临时告诉服务器点击信息**/
public class PushTempPage extends MBaseActivity implements View.OnClickListener {
	
	/**
	 * Set by hasPushMessageId and sent as message_content_id.
	 */
	private String pushMessageId;// push消息的id

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_register_page);
		// Registered before the early return below because onDestroy unregisters unconditionally.
		EventBus.getDefault().register(this);
		
		// A missing or empty id closes the page without any request.
		if(!hasPushMessageId(this.getIntent())) {
			ToastUtil.showMessage("抱歉，跳转参数错误");
			closePage();
			return;
		}
		
		initViews();
		reloadPage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		LoadingDialog.dismissLoading();
	}

	@Override
	public void onBackPressed() {
		// Dismisses the loading dialog before the default back handling.
		closePage();
		super.onBackPressed();
	}
	
	/**
	 * Delivered on the main thread by EventBus naming convention. A nonzero errorCode keeps the
	 * page open with the retry view. Otherwise event.type picks the page_type label: 10 and
	 * unknown types give the default label, 11 and 13 their own.
	 */
	public void onEventMainThread(ProgramDynamicJumpModel.ProgramDynamicEvent event) {
		int code = event.errorCode;
		if(code != 0) {
			LoadingDialog.dismissLoading();
			findViewById(R.id.ll_load_fail).setVisibility(View.VISIBLE);
			ToastUtil.showMessage("请求失败，请刷新重试");
		}else{
			Intent intent = new Intent(this, ProgramDetailWebPage.class);
			intent.putExtra("url_key", event.url);
			String resource = "项目动态";
			switch (event.type) {
			case 10:
				resource = "项目动态";
				break;
			case 11:
				resource = "反馈报告";
				break;
			case 13:
				resource = "执行计划";
				break;
			default:
				break;
			}
			intent.putExtra("page_type", resource);
			startActivity(intent);
			closePage();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_topbar_left_back: {
			closePage();
		}
			break;
		case R.id.ll_load_fail:
			reloadPage();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Message 0 carries the parsed List<Notice>, which may be null; message 1 means the request
	 * failed and the page closes.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				List<Notice> notices = (List<Notice>) msg.obj;
				showMessages(notices);
			}
				break;
				
			case 1: {
				closePage();
			}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Returns null for empty input. A malformed element, such as a non-object entry whose cast
	 * throws, ends parsing early and returns the notices built so far.
	 */
	private List<Notice> parseMessages(String info) {
		List<Notice> notices = null;
		
		if(TextUtils.isEmpty(info)) {
			return notices;
		}
		try {
			notices = new ArrayList<Notice>();
			JSONArray infos = new JSONArray(info);
			int length = infos.length();
			for(int i = 0; i < length; i ++) {
				JSONObject oneInfo = (JSONObject) infos.get(i);
				Notice notice = new Notice();
				int forwardID = oneInfo.optInt("forward_id");
				int forwardModule = oneInfo.optInt("forward_module");
				notice.content = oneInfo.optString("title");
				// Notice fields are reused: type holds forward_id, status holds forward_module,
				// and count holds message_id only when that key is present.
				notice.time = System.currentTimeMillis();
				notice.type = forwardID;
				notice.status = forwardModule;
				if (oneInfo.has("message_id")) {
					notice.count = oneInfo.optInt("message_id");
				} 
				notices.add(notice);
			} 
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
		
		return notices;
	}
	
	/**
	 * A null or empty list closes the page. Otherwise the first notice decides: 20 and 21 return
	 * without finishing so the EventBus result can still open the detail page. Module 25 opens
	 * RiceKnowActivity, and every other module just finishes.
	 */
	private void showMessages(List<Notice> notices) {
		if(notices == null || notices.size() < 1) {
			closePage();
		}else{
			int length = notices.size();
			for(int i = 0; i < length; i ++) {
				Notice notice = notices.get(i);
				switch (notice.status) {
				case 20:
				case 21: {
					ProgramDynamicJumpModel.loadDynamicAndMarkRead(notice.type, notice.count);
				}
					return;

				case 22:
				case 24:
					LoadingDialog.dismissLoading();
					break;
					
				case 25:
					LoadingDialog.dismissLoading();
					{
						Intent intent = new Intent(this, RiceKnowActivity.class);
						// RiceKnowActivity receives the forward id under the message_id key.
						intent.putExtra("message_id", notice.type);
						intent.putExtra("forward_module", notice.status);
				    	intent.putExtra("intent_jump_type_key", RiceKnowActivity.JumpType.NOTICE_INVOKE.ordinal());
				    	startActivity(intent);
					}
					break;

				default:
					break;
				}

				// Default modules do not dismiss the dialog here; onDestroy's dismissal covers
				// them.
				finish();
			}
		}
	}
	
	/**
	 * Also stores the id in pushMessageId as a side effect.
	 */
	private boolean hasPushMessageId(Intent intent) {
		boolean ret = false;
		if(intent.hasExtra("push_msg_id")) {
			pushMessageId = intent.getStringExtra("push_msg_id");
			if(!TextUtils.isEmpty(pushMessageId)) {
				ret = true;
			}
		}
		
		return ret;
	}
	
	private void initViews() {
		findViewById(R.id.iv_topbar_left_back).setOnClickListener(this);
		findViewById(R.id.ll_load_fail).setOnClickListener(this);
		// Starts hidden; a failed dynamic request shows it.
		findViewById(R.id.ll_load_fail).setVisibility(View.INVISIBLE);

		((TextView)findViewById(R.id.tv_des)).setText("正在为您跳转页面");
	}
	

	/**
	 * The dialog shown here is dismissed by closePage, showMessages or the event handler's error
	 * branch. The retry view calls this again.
	 */
	private void reloadPage() {
		LoadingDialog.showLoading(this);
		requestPushBox();
	}
	
	private void requestPushBox() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("message_content_id", pushMessageId);
		
		ApiClient.getInstance().sendRequest(911, params, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject responseString) {
				super.onFailure(statusCode, headers, throwable, responseString);
				if (handler != null) {
					handler.obtainMessage(1).sendToTarget();
				}
				DebugLog.logError("-----push BOX PORT err");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject responseString) {
				super.onSuccess(statusCode, headers, responseString);
				try {
					DebugLog.logError("-----push BOX PORT:" + responseString.toString());
					int error = responseString.getInt("error");
					if (error == 0) {
						JSONObject data = responseString.getJSONObject("data");
						if (handler != null) {
							// optString gives an empty string when notice is missing, so
							// parseMessages returns null and showMessages closes the page.
							String info = data.optString("notice");
							Message msg = handler.obtainMessage(0);
							msg.obj = parseMessages(info);
							msg.sendToTarget();
						}
					} else {
						// A nonzero server error closes the page without any navigation.
						if (handler != null) {
							handler.obtainMessage(1).sendToTarget();
						}
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if (handler != null) {
						handler.obtainMessage(1).sendToTarget();
					}
					DebugLog.logError("-----push BOX PORT:" + responseString.toString());
				}
			}
		});
	}
	
	/**
	 * Used on every exit path so the loading dialog never outlives the page.
	 */
	private void closePage() {
		LoadingDialog.dismissLoading();
		finish();
	}
}
