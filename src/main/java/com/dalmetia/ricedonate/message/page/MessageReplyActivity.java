/*
 * Screen for replying to a comment. It reads the target's ids and a style from the launching
 * intent and maps the style to an API request type. It then posts the typed text under that type.
 * The send button is enabled only while the input holds text. Network results reach the UI thread
 * through ReplyHandler as message 126 for success or 127 for failure, with arg1 carrying the
 * server error code. The handler then dismisses the loading dialog, shows a toast and, on success,
 * closes the screen.
 */
package com.dalmetia.ricedonate.message.page;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class MessageReplyActivity extends MBaseActivity implements View.OnClickListener {
	
	/**
	 * Created at the end of initViews; the network callbacks check it for null before posting.
	 */
	private Handler replyHandler = null;
	
	/** UI Views**/
	private View backView;
	private Button sendButton;
	private EditText inputEdit;
	private TextView wordsNumView;
	
	private int	module = 0;
	private int projectId = 0;
	private String replyId = "";
	private String replyUid = "";
	private int style = 0;
	/**
	 * Request type handed to ApiClient; stays 0 unless style is 1 or 2.
	 */
	private int replyType = 0;
	private String pendingText = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_reply_page);
		
		Intent intent = getIntent();	
		module = intent.getIntExtra("module", 0);
		projectId = intent.getIntExtra("project_id", 0);
		// getStringExtra returns null when the extra is absent, so these fields can become null
		// instead of keeping their empty defaults.
		replyId = intent.getStringExtra("reply_id");
		replyUid = intent.getStringExtra("reply_uid");
		style = intent.getIntExtra("style", 0);
		
		initViews();
		// Must run after style is read above, since it derives replyType from it.
		initReplyType(); // 根据消息类型决定回复的接口
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismisses a dialog left open by a send still in flight when the screen closes.
		LoadingDialog.dismissLoading();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_back:
			finish();
			break;
		case R.id.btn_text:
			sendReply(inputEdit.getEditableText().toString());
			break;

		default:
			break;
		}
	}
	
	/**
	 * Sends uid, content, reply_id and module (as a decimal string) under replyType, after showing
	 * the loading dialog that the handler later dismisses.
	 */
	private void sendReply(final String content) {

		// 发送请求
		LoadingDialog.showLoading(this);
		final String uid = AccountManager.getInstance().getUid();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		params.put("content", content);
		params.put("reply_id", replyId);
		params.put("module", module + "");
		
		ApiClient.getInstance().sendRequest(replyType, params, new JsonResponseHandler() {		
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
				// Transport failures post 127 with arg1 left at 0, so the handler shows the
				// generic network toast.
				super.onFailure(statusCode, headers, throwable, json);
				if(replyHandler != null) {
					replyHandler.obtainMessage(127).sendToTarget();			
				}
				Log.i("jdoe", "Track 333333 Fail");
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject json) {
				super.onSuccess(statusCode, headers, json);
				try {
					// A missing or non-numeric "error" field throws and lands in the catch below,
					// which also posts 127 with arg1 0.
					int error = json.getInt("error");
					if(error == 0) {
						Message msg = replyHandler.obtainMessage(126);
						Log.i("jdoe", "Track Share Success data:" + json);
						if(replyHandler != null) {
							msg.sendToTarget();		
						}						
					}else {
						if(replyHandler != null) {
							Message msg = replyHandler.obtainMessage(127);
							// Passes the server code on so the handler can pick the toast; for
							// example error 5005 gives the empty-content message.
							msg.arg1 = error;
							msg.sendToTarget();			
						}
						Log.i("jdoe", "Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if(replyHandler != null) {
						replyHandler.obtainMessage(127).sendToTarget();			
					}
					Log.i("jdoe", "Track 22222 Fail");
				}
			}
		});
	}
	
	// 设置发送按钮是否可用
	private void setSendEnabled(boolean isValid){
		// The disabled colour is the same orange with an alpha of 0x7f, about half opacity.
		if(isValid) {
			sendButton.setTextColor(Color.parseColor("#ff5722"));
			sendButton.setEnabled(true);
		}else {
			sendButton.setTextColor(Color.parseColor("#7fff5722"));
			sendButton.setEnabled(false);
		}
	}
	
	private void initViews() {
		
		findViewById(R.id.btn_back).setVisibility(View.GONE); 
		backView = findViewById(R.id.tv_back);
		backView.setOnClickListener(this);
		
		((TextView)findViewById(R.id.title)).setText("回复评论");	
		
		sendButton = (Button) findViewById(R.id.btn_text);
		sendButton.setOnClickListener(this);
		// sendButton初始显示为禁用
		setSendEnabled(false);
		sendButton.setVisibility(View.VISIBLE);
		sendButton.setText("发送");
		sendButton.setTextColor(Color.parseColor("#7fff5722"));
		sendButton.setEnabled(false);
		
		wordsNumView = (TextView) findViewById(R.id.tv_words_num);
		inputEdit = (EditText) findViewById(R.id.edit_input);
		inputEdit.addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
				
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only length is checked, so whitespace-only text still enables sending.
				if(s.length() == 0) {
					setSendEnabled(false);
				}else {
					setSendEnabled(true);
				}						
            }

			@Override
			public void afterTextChanged(Editable s) {
				
			}
        });
		
		// The handler is built on the main thread, so its handleMessage runs there.
		replyHandler = new ReplyHandler(this);
	}

	/**
	 * Style 1 maps to request 2001 and style 2 to 2002; any other style leaves replyType
	 * unchanged.
	 */
	private void initReplyType(){
		switch (style) {
		case 1:
			replyType = 2001;
			break;
		case 2:
			replyType = 2002;
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the activity weakly so queued messages do not keep a destroyed screen reachable;
	 * handleMessage skips messages once the reference is cleared.
	 */
	private class ReplyHandler extends Handler {
		private WeakReference<MessageReplyActivity> activityRef;

		ReplyHandler(MessageReplyActivity activity) {
			super();
			activityRef = new WeakReference<MessageReplyActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			MessageReplyActivity activity = activityRef.get();
			if(activity == null) {
				return ;
			}

			switch(msg.what) {
			case 126:
			{
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage("评论成功！");
				// Closes the reply screen only after a confirmed success.
				finish();
			}
			break;
			case 127:
			{
				LoadingDialog.dismissLoading();
				// Codes 5004, 5005 and 15011 get specific toasts; any other code, including 0 from
				// transport or parse failures, gets the network message.
				int code = msg.arg1;
				if(code == 5004){
					ToastUtil.showMessage("游客无法参与项目讨论，请前往注册");
				}
				else if(code == 5005){
					ToastUtil.showMessage("评论内容不能为空");
				}
				else if(code == 15011){
					ToastUtil.showMessage("由于对方的设置，你不能回复他");
				}
				else {
					ToastUtil.showMessage("网络连接失败，请检查网络");
				}
			}
			break;
			default:
				break;
			}
		}
	}
}
