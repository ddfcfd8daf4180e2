/*
 * Screen where the user enters a six-character SMS code sent to the phone held in the LoginBean
 * passed in by the caller. Intent flags choose which request the finish button sends and what
 * happens on success. onCreate reads the bean and flags, builds the views, starts a 60-second
 * resend countdown, and asks for an SMS unless "is_reset" is set. Network callbacks only post
 * messages; IdentifyingHandler does the UI work: countdown ticks (83), closing the loading dialog,
 * errors, saving the account through AccountManager, and leaving the screen. Success/failure codes
 * pair up per request: 84/85, 81/82, 86/87, 88/89.
 */
package com.dalmetia.ricedonate.login;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.UserAccount;
import com.dalmetia.ricedonate.framework.account.login.PerfectFileActivity;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.main.page.ProgramMainActivity;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.util.DebugLog;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class IdentifyingActivity extends MBaseActivity implements View.OnClickListener{
	private Handler handler = new IdentifyingHandler(this);
	/**
	 * Seconds left before resending is allowed. Message 83 counts it down from 60, and a value of
	 * 0 or below enables the resend link.
	 */
	private int countdownSeconds = 60;
	private TextView resendButton;
	private EditText codeInput;
	private TextView phoneText;
	private TextView finishButton;
	/**
	 * Carries the phone and password from the previous screen. It is required: onCreate finishes
	 * the activity when the extra is missing.
	 */
	private LoginBean loginBean;
	/**
	 * These mode flags are set in onCreate. onClick and initViews test isBindRegister first, then
	 * isChangePhone, then isRegister, so when several are set the earliest one wins.
	 */
	private boolean isRegister = false;
	private boolean isBindRegister = false;
	private boolean isChangePhone = false;
	
	/**
	 * Sends request 604 with the phone and sms_type. An empty phone sends nothing and posts no
	 * message. Success posts 84, and every failure path posts 85, with the server error in arg1
	 * only when the reply was parsed.
	 */
	private void requestSmsCode(final String phone, final int sms_type) {
		if (!phone.equals("")) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("phone", phone);
			// The server expects a string. requestVerificationSms passes 1 in register mode and 3
			// otherwise.
			map.put("sms_type", "" + sms_type);
			ApiClient.getInstance().sendRequest(604, map, new JsonResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable, errorResponse);

							if (handler != null) {
								handler.obtainMessage(85).sendToTarget();
							}
							Log.i("testdev", "Track 33333 Fail");
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
							super.onSuccess(statusCode, headers, response);

							try {
								int error_code = response.getInt("error");
								if (error_code == 0) {
									if (handler != null) {
										handler.obtainMessage(84).sendToTarget();
									}

									Log.i("testdev", "Track Share Success data:" + response);
								} else {
									if (handler != null) {
										Message msg = handler.obtainMessage(85);
										msg.arg1 = error_code;
										msg.sendToTarget();
									}

									Log.i("testdev", "Track 11111 Fail");
								}
							} catch (Exception e) {
								DebugLog.logError(e.getMessage());

								if (handler != null) {
									handler.obtainMessage(85).sendToTarget();
								}
								Log.i("testdev", "Track 22222 Fail");
							}
						}
					});
		}
	}
	
	private void initViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		
		// The title follows the same flag priority that onClick uses to pick a request.
		if(isBindRegister){
			TextView title = (TextView)findViewById(R.id.title);
			title.setText("绑定手机号");
		}else if(isChangePhone){
			TextView title = (TextView)findViewById(R.id.title);
			title.setText("修改账号");
		}else if(isRegister){
			TextView title = (TextView)findViewById(R.id.title);
			title.setText("注册");
		}else{
			TextView title = (TextView)findViewById(R.id.title);
			title.setText("重设密码");
		}
		

		codeInput = (EditText)findViewById(R.id.et_code);
		codeInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateFinishButton();
			}
		});
		
		phoneText = (TextView)findViewById(R.id.tv_phone_num);
		// loginBean must be set before this line; onCreate assigns it before calling initViews.
		phoneText.setText("+86 " + loginBean.phone);
		
		finishButton = (TextView)findViewById(R.id.tv_finish);
		finishButton.setOnClickListener(this);
		
		resendButton = (TextView)findViewById(R.id.tv_resend);
		resendButton.setOnClickListener(this);
		// First countdown tick. Each later tick is rescheduled by updateResendCountdown while
		// seconds remain.
		handler.sendMessageDelayed(handler.obtainMessage(83), 1 * 1000);
	}
	
	private void updateFinishButton() {
		// Exactly 6 characters highlight the button; a longer code dims it again. The button stays
		// clickable in every case.
		if (codeInput.getEditableText().toString().length() == 6) {
			finishButton.setBackgroundResource(R.drawable.round_button_orange1);
		} else {
			finishButton.setBackgroundResource(R.drawable.round_button_orange150);
		}
		
		// "is_reset" is read straight from the intent here, not kept in a field.
		if(isBindRegister || isChangePhone || getIntent().getBooleanExtra("is_reset", false)){
			finishButton.setText("完成");
		}
	}
	
	/**
	 * When the countdown is over, shows an orange underlined resend link and schedules nothing.
	 * Otherwise shows the seconds left with a gray link and schedules the next tick. Example: at 1
	 * it shows "1s" and schedules a tick; that tick drops the count to 0, and this method then
	 * shows the orange link and stops the chain.
	 */
	private void updateResendCountdown() {
		if (countdownSeconds <= 0) {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append("未收到短信？请点击");
			// The spans cover only the appended resend word, between the builder lengths taken
			// before and after appending it.
			int orange1Start = builder.length();
			builder.append("重新发送");
			int orange1End = builder.length();
			builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange1)), orange1Start, orange1End, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setSpan(new UnderlineSpan(), orange1Start, orange1End, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			resendButton.setText(builder);
		} else {
			SpannableStringBuilder builder = new SpannableStringBuilder();
			builder.append("未收到短信？请等待 " + countdownSeconds + "s 后");
			int grayStart = builder.length();
			builder.append("重新发送");
			int grayEnd = builder.length();
			builder.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray9)), grayStart, grayEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.setSpan(new UnderlineSpan(), grayStart, grayEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			resendButton.setText(builder);
			// tick again in one second while the countdown runs
			handler.sendMessageDelayed(handler.obtainMessage(83), 1 * 1000);
		}
	}
	
	private class IdentifyingHandler extends Handler {

		private WeakReference<IdentifyingActivity> activityRef;

		IdentifyingHandler(IdentifyingActivity activity){
			activityRef = new WeakReference<IdentifyingActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final IdentifyingActivity activity =  activityRef.get();
			if(activity != null){
				switch(msg.what){
				// countdown tick
				case 83:
					// Decrements before redrawing, so the first tick after the count is set to 60
					// displays 59.
					countdownSeconds--;
					updateResendCountdown();
					break;
				// SMS code sent
				case 84:
					LoadingDialog.dismissLoading();
					break;
				// SMS code request failed: allow resending right away
				case 85:
					LoadingDialog.dismissLoading();
					int rebackCode = msg.arg1;
					ErrorHandler.showError(activity, rebackCode);
					// Setting 1 shows "1s" and schedules one more tick. That tick drops the count
					// to 0 and enables the link about a second later.
					countdownSeconds = 1;
					updateResendCountdown();
					break;
				// In register mode this comes from verifyPhoneCode, which sets no obj, so the
				// typed code is stored in the bean and the bean is handed to PerfectFileActivity
				// under "reg_bean". Otherwise obj is the UserAccount that registerAccount parsed
				// from the reply.
				case 81:
					LoadingDialog.dismissLoading();
					if(isRegister){
						
						loginBean.verificationCode = codeInput.getEditableText().toString();
						Intent intent = new Intent(activity, PerfectFileActivity.class);
						
						Bundle bundle = new Bundle();
						bundle.putSerializable("reg_bean", loginBean);
						intent.putExtras(bundle);							
						activity.startActivity(intent);
						IdentifyingActivity.this.finish();
						
					}else{
					
						// Copies six fields onto the account AccountManager already holds rather
						// than replacing it, so that object's other fields are kept when it is
						// saved.
						UserAccount account = (UserAccount) msg.obj;
						UserAccount currentAccount = AccountManager.getInstance().getAccount();
						currentAccount.uid = account.uid;
						currentAccount.nickname = account.nickname;
						currentAccount.avatar = account.avatar;
						currentAccount.passport = account.passport;
						currentAccount.level = account.level;
						currentAccount.userType = account.userType;
						AccountManager.getInstance().saveAccount(currentAccount);

						ProgramState.reset();
						
						Intent intent_program = new Intent(activity, ProgramMainActivity.class);
						intent_program.putExtra("is_myself", true);
						activity.startActivity(intent_program);
					}
					break;
				case 82:
					LoadingDialog.dismissLoading();
					int rebackCode2 = msg.arg1;
					ErrorHandler.showError(activity, rebackCode2);				
					break;
					
				// Success of request 310 from resetPassword. The returned account is saved whole,
				// AccountManager.init is called with the activity, and the screen closes.
				case 86:
					LoadingDialog.dismissLoading();
					UserAccount userAccount = (UserAccount)msg.obj;
					AccountManager.getInstance().saveAccount(userAccount);
					AccountManager.getInstance().init(activity);
					ToastUtil.showToast("绑定成功！", true);
					
					ProgramState.reset();
					
					finish();
					break;
				case 87:
					LoadingDialog.dismissLoading();
					int rebackCode3 = msg.arg1;
					ErrorHandler.showError(activity, rebackCode3);				
					break;
					
				// Success of request 315 from bindPhone. The reply carries nothing used here, so
				// the stored account's passport is set to the new phone locally before saving.
				case 88:
					LoadingDialog.dismissLoading();
					
					UserAccount currentAccount2 = AccountManager.getInstance().getAccount();
					currentAccount2.passport = loginBean.phone;
					
					AccountManager.getInstance().saveAccount(currentAccount2);
					AccountManager.getInstance().init(activity);
			
					ProgramState.reset();

					finish();
					break;
				case 89:
					LoadingDialog.dismissLoading();
					int rebackCode4 = msg.arg1;
					ErrorHandler.showError(activity, rebackCode4);				
					break;
				}
			}
		}
	}	
	
	/**
	 * Picks sms_type 1 in register mode and 3 in every other mode.
	 */
	private void requestVerificationSms() {
		if (isRegister) {
			requestSmsCode(loginBean.phone, 1);
		} else {
			requestSmsCode(loginBean.phone, 3);
		}
	}
	
	/**
	 * Sends request 603 with the phone, the typed code and the uid. Success posts 81 with no obj,
	 * which is safe only because onClick calls this in register mode, where case 81 never reads
	 * obj. Every failure posts 82.
	 */
	private void verifyPhoneCode() {
		LoadingDialog.showLoading(this);
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("phone", loginBean.phone);
		map.put("verification_code", codeInput.getEditableText().toString());
		map.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(603, map, new JsonResponseHandler(){
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(handler != null){
					handler.obtainMessage(82).sendToTarget();
				}
				Log.i("testdev", "Track 33333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error_code = response.getInt("error");
					if (error_code == 0) {
						if(handler != null){
							handler.obtainMessage(81).sendToTarget();
						}
						Log.i("testdev", "Track Share Success data:" + response);
					} else {
						if(handler != null){
							Message msg = handler.obtainMessage(82);
							msg.arg1 = error_code;
							msg.sendToTarget();
						}		
						Log.i("testdev", "Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if(handler != null){
						handler.obtainMessage(82).sendToTarget();
					}		
					Log.i("testdev", "Track 22222 Fail");
				}
			}
		});
	}
	
	/**
	 * Sends request 1709 with the phone, password, code and uid. On success it parses "data" into
	 * a UserAccount and posts it as the obj of message 81; a missing or malformed "data" throws
	 * into the catch and posts 82.
	 */
	private void registerAccount() {
		LoadingDialog.showLoading(this);
		
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("phone", loginBean.phone);
		map.put("password", loginBean.password);
		map.put("verification_code", codeInput.getEditableText().toString());
		map.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(1709, map, new JsonResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if(handler != null){
					handler.obtainMessage(82).sendToTarget();
				}
				Log.i("testdev", "Track 33333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error_code = response.getInt("error");
					if (error_code == 0) {
						JSONObject data = response.getJSONObject("data");
						UserAccount userAccount = UserAccount.fromJson(data);
						if(handler != null){
							Message msg = handler.obtainMessage(81);
							msg.obj = userAccount;
							msg.sendToTarget();
						}		
						Log.i("testdev", "Track Share Success data:" + response);
					} else {
						if(handler != null){
							Message msg = handler.obtainMessage(82);
							msg.arg1 = error_code;
							msg.sendToTarget();
						}		
						Log.i("testdev", "Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if(handler != null){
						handler.obtainMessage(82).sendToTarget();
					}		
					Log.i("testdev", "Track 22222 Fail");
				}
			}
		});
	}
	
	/**
	 * Sends request 310 with the phone, the password from the bean, the code and the uid. On
	 * success it posts 86 with the parsed account; every failure posts 87.
	 */
	private void resetPassword() {
		LoadingDialog.showLoading(this);
		
		final String phone = loginBean.phone;
		final String new_password = loginBean.password;
		
		HashMap<String, String> reset_map = new HashMap<String, String>();
		reset_map.put("phone", phone);
		reset_map.put("password", new_password);
		reset_map.put("verification_code", codeInput.getEditableText().toString());
		reset_map.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(310, reset_map, new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);

						if (handler != null) {
							handler.obtainMessage(87).sendToTarget();
						}
						Log.i("testdev", "Track 33333 Fail");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int error_code = response.getInt("error");
							if (error_code == 0) {
								JSONObject data = response.getJSONObject("data");
								UserAccount userAccount = UserAccount.fromJson(data);
								if (handler != null) {
									Message msg = handler.obtainMessage(86);
									msg.obj = userAccount;
									msg.sendToTarget();
								}		
								Log.i("testdev", "Track Share Success data:" + response);
							} else {
								if (handler != null) {
									Message msg = handler.obtainMessage(87);
									msg.arg1 = error_code;
									msg.sendToTarget();
								}		
								Log.i("testdev", "Track 11111 Fail");
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							if (handler != null) {
								handler.obtainMessage(87).sendToTarget();
							}		
							Log.i("testdev", "Track 22222 Fail");
						}
					}
					
				});
	}
	
	
	/**
	 * Sends request 315 with the uid, phone and code. On success it posts 88 with no payload;
	 * every failure posts 89.
	 */
	private void bindPhone() {
		LoadingDialog.showLoading(this);
	
		HashMap<String, String> reset_map = new HashMap<String, String>();
		reset_map.put("uid", AccountManager.getInstance().getUid());
		reset_map.put("phone", loginBean.phone);
		reset_map.put("verification_code", codeInput.getEditableText().toString());
		ApiClient.getInstance().sendRequest(315, reset_map, new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);

						if (handler != null) {
							handler.obtainMessage(89).sendToTarget();
						}
						Log.i("testdev", "Track 33333 Fail");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int error_code = response.getInt("error");
							if (error_code == 0) {
								if (handler != null) {
									Message msg = handler.obtainMessage(88);
									msg.sendToTarget();
								}		
								Log.i("testdev", "Track Share Success data:" + response);
							} else {
								if (handler != null) {
									Message msg = handler.obtainMessage(89);
									msg.arg1 = error_code;
									msg.sendToTarget();
								}		
								Log.i("testdev", "Track 11111 Fail");
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							if (handler != null) {
								handler.obtainMessage(89).sendToTarget();
							}		
							Log.i("testdev", "Track 22222 Fail");
						}
					}
					
				});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_finish:
			// Only empty input is blocked here; a code of any other length is sent.
			if (codeInput.getEditableText().toString().length() == 0) {
				ToastUtil.showMessage("请输入验证码");
				return;
			}
			
			// Each mode check returns, so one click sends exactly one request.
			if(isBindRegister){
				resetPassword();
				return;
			}
			
			if(isChangePhone){
				bindPhone();
				return;
			}
			
			if (isRegister) {
				verifyPhoneCode();
			} else {
				registerAccount();
			}
			break;
		case R.id.tv_resend:
			// Clicks during the countdown do nothing. At 0 or below, a click restarts the count at
			// 60 and asks for a new SMS.
			if(countdownSeconds <= 0){
				countdownSeconds = 60;
				// restarts the countdown and schedules its next tick
				updateResendCountdown();
				requestVerificationSms();
			}
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.identifying_activity);
		StatService.onEvent(this, "activity_identify", "IdentifyingActivity");
		
		// finish() does not end onCreate, so return at once, since initViews reads
		// loginBean.phone.
		if (!getIntent().hasExtra("login_bean")) {
			finish();
			return;
		}
		
		loginBean = (LoginBean) getIntent().getSerializableExtra("login_bean");
		
		// A missing extra reads as false. With all three flags false, the title is the
		// reset-password one and the finish button calls registerAccount.
		isRegister = getIntent().getBooleanExtra("is_reg", false);
		isBindRegister = getIntent().getBooleanExtra("bind_register_mark", false);
		isChangePhone = getIntent().getBooleanExtra("is_change_phone", false);
		
		initViews();
		// With "is_reset" true no SMS is requested on open, but initViews has already started the
		// countdown.
		if (!getIntent().getBooleanExtra("is_reset", false)) {
			requestVerificationSms();
		}
	}
}
