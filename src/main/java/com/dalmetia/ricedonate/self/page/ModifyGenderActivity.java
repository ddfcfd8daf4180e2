/*
 * Lets the user pick male or female and save the choice to the server. On opening, the stored sex
 * selects one option, with any value other than female falling back to male. Tapping an option
 * sets the gender field and swaps the pressed and normal images of both options. Saving sends the
 * gender field. On success, the handler writes that field to AccountManager, and the screen stays
 * open in both outcomes. requestTime works as a single-request guard: saves are ignored while it
 * is nonzero.
 */
package com.dalmetia.ricedonate.self.page;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class ModifyGenderActivity extends MBaseActivity implements View.OnClickListener{
	/**
	 * Codes sent to the server as the sex parameter and compared against AccountManager.getSex().
	 */
	private static int GENDER_MALE = 1;
	private static int GENDER_FEMALE = 2;
	
	private Button btnBack, btnSave;
	private ImageView manImage, womanImage, manIcon, womanIcon;
	
	private long requestTime = 0;//不为0时，表示正在更新性别的请求
	
	/**
	 * The current selection, set only by selectMan and selectWoman; onCreate always calls one of
	 * them, so it is 1 or 2 before any save.
	 */
	private int gender;
	
	/**
	 * Code 1 stores the gender and code 2 reports failure; both clear requestTime and the loading
	 * dialog.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 1://保存性别成功
					// Writes the gender field as it stands when the reply is handled.
					AccountManager.getInstance().setSex(gender);
					resetRequest();
					ToastUtil.showMessage("修改成功");
					break;
				case 2://保存性别失败
					resetRequest();
					ToastUtil.showMessage("修改未成功");
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.self_edit_gender);
		
		initViews();
		
		int sex = AccountManager.getInstance().getSex();
		// Any stored value other than 2, including 0, shows male as selected.
		if(sex == GENDER_FEMALE){
			selectWoman();
		}else{
			selectMan();
		}
	}
	
	private void initViews() {
		btnBack = (Button)findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);
		
		btnSave = (Button)findViewById(R.id.btn_text);
		btnSave.setOnClickListener(this);
		
		
		((TextView)findViewById(R.id.title)).setText("更改性别");
		btnSave.setText("保存");
		btnSave.setVisibility(View.VISIBLE);
		
		findViewById(R.id.ll_gender_man).setOnClickListener(this);
		findViewById(R.id.ll_gender_woman).setOnClickListener(this);
		manImage = (ImageView)findViewById(R.id.iv_image_man);
		manIcon = (ImageView)findViewById(R.id.iv_icon_man);
		womanImage = (ImageView)findViewById(R.id.iv_image_woman);
		womanIcon = (ImageView)findViewById(R.id.iv_icon_woman);
	}
	
	/**
	 * Highlights the male images and resets the female images, so exactly one option looks
	 * pressed.
	 */
	private void selectMan(){
		gender = GENDER_MALE;
		manImage.setImageResource(R.drawable.image_login_man_pressed);
		manIcon.setImageResource(R.drawable.ic_login_man_pressed);
		
		womanImage.setImageResource(R.drawable.image_login_woman);
		womanIcon.setImageResource(R.drawable.ic_login_woman);
	}
	
	private void selectWoman(){
		gender = GENDER_FEMALE;
		manImage.setImageResource(R.drawable.image_login_man);
		manIcon.setImageResource(R.drawable.ic_login_man);
		
		womanImage.setImageResource(R.drawable.image_login_woman_pressed);
		womanIcon.setImageResource(R.drawable.ic_login_woman_pressed);
	}
	
	private void saveGender(){
		requestUpdateGender();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_text:
			saveGender();
			break;
		case R.id.ll_gender_man:
			selectMan();
			break;
		case R.id.ll_gender_woman:
			selectWoman();
			break;
		default:
			break;
		}
	}
	
	private void resetRequest(){
		requestTime = 0;
		LoadingDialog.dismissLoading();
	}
	
	private boolean isRequesting(){
		return requestTime != 0;
	}
	
	private void requestUpdateGender(){
		// Ignores a second tap on save while a request is pending.
		if(isRequesting()) return;
		LoadingDialog.showLoading(this);
		final long startTime = System.currentTimeMillis();
		requestTime = startTime;
		
		final HashMap<String, String> p = new HashMap<String, String>();
		p.put("uid", AccountManager.getInstance().getUid());
		// Sent as a string, e.g. "2" for female.
		p.put("sex", ""+gender);
		ApiClient.getInstance().sendRequest(303, p, new JsonResponseHandler(){			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Drops the reply when requestTime belongs to a different request; when it is 0 or
				// matches startTime, the reply is handled.
				if(requestTime != 0 && requestTime != startTime) return;
				if(handler != null) handler.obtainMessage(2).sendToTarget();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if(requestTime != 0 && requestTime != startTime) return;
				try {
					// error 0 posts success and any other value posts failure.
					int error = response.getInt("error");
					if(error == 0){
						Message.obtain(handler, 1).sendToTarget();
					}else{
						handler.obtainMessage(2).sendToTarget();
					}
				} catch (Exception e) {
					handler.obtainMessage(1).sendToTarget();
				}
			}
		});
	}
}
