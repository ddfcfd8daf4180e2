/*
 * Lets the signed-in user view and edit profile fields. It fills each row from the AccountManager
 * singleton and opens a separate screen per field, then refreshes the rows on start, on resume and
 * after a server fetch of the user record. A new avatar goes from the picker result to a
 * background task that saves the bitmap to a file. From there it passes through the main-thread
 * handler to a multipart upload, whose result comes back to the same handler as a success or
 * failure message. A loading dialog opened when the task starts stays up until one of those
 * results, or a failed save, closes it.
 */
package com.dalmetia.ricedonate.self.page;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.BitmapUtil;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.ImageUtil;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.UserAccount;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.SelectDialog;
import com.dalmetia.ricedonate.framework.widgets.ActivityCollector;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.imageview.SelfPhotoImageView;
import com.dalmetia.ricedonate.login.RegisterActivity;
import com.dalmetia.ricedonate.more.ContactAddressActivity;

import java.io.File;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class EditSelfInfoActivity extends MBaseActivity implements View.OnClickListener {
	
	private Button btnBack;
	private RelativeLayout headLayout;
	private RelativeLayout nicknameLayout;
	private RelativeLayout contentLayout;
	private RelativeLayout accountLayout;
	private RelativeLayout passwordLayout;
	private View bindThirdLayout;
	private RelativeLayout companyCodeLayout;
	private SelfPhotoImageView headImage;
	private TextView nicknameText;
	private TextView contentText;
	private TextView accountText;
	private TextView companyCodeText;
	
	/**
	 * Bitmap decoded from the picker result. On upload success it is shown directly instead of
	 * reloading the image from the returned URL, unless it is null or already recycled.
	 */
	private Bitmap pendingBitmap = null;
	
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	private static final int HEAD_PICK_REQUEST = 3;
	private static final int REQUEST_CONSTANT = 4;
	
	/**
	 * Created with the activity, so messages posted here from the AsyncTask thread or the network
	 * callbacks are handled on the main thread.
	 */
	private Handler handler = new Handler(){

		@Override
		public void handleMessage(Message message) {
			// 73 carries the saved file map from AvatarUploadTask. 71 carries the new avatar URL
			// in obj. 72 is a failure, with the server error code in arg1 or 0 when there is none.
			switch (message.what) {
				case 71:
					// avatar upload succeeded
					String avatarUrl = (String) message.obj;
					if(pendingBitmap != null && !pendingBitmap.isRecycled()){
						headImage.setBitmap(pendingBitmap);
					}else{
						headImage.setImageUrl(avatarUrl);
					}
					
					// Stores the new URL so later refreshUserInfo calls load it rather than the
					// old avatar.
					AccountManager.getInstance().setAvatar(avatarUrl);
					dismissLoading();
					break;
				case 73:
					// avatar file prepared, start the upload
					@SuppressWarnings("unchecked")
					HashMap<String, File> files = (HashMap<String, File>) message.obj;
					uploadHeadPhoto(files);
					break;	
				case 72:
					// avatar upload failed
					dismissLoading();
					int errorCode = message.arg1;
					// Only server error 4023 gets its own toast. Every other code, including an
					// arg1 of 0 from network or parse failures, gets the network error toast.
					if (errorCode == 4023) {
						ToastUtil.showMessage("不能修改头像");
					} else {
						ToastUtil.showMessage("网络连接失败，请检查网络");
					}
					break;
				default:
					break;	
			}
		}
		
	};
	
	/**
	 * Source 2 is sent by the take-photo button and 1 by the album button. The picker's result
	 * comes back to onActivityResult under HEAD_PICK_REQUEST.
	 */
	private void startPickHeadPhoto(int source) {
		Intent intent = new Intent(this, PickHeadPhotoActivity.class);
		intent.putExtra("pick_app", source);
		startActivityForResult(intent, HEAD_PICK_REQUEST);
	}
	
	/**
	 * Uploads the file map with the current uid as request 205. Each branch below posts one
	 * message, 71 with the URL or 72, which closes the loading dialog opened by AvatarUploadTask.
	 */
	private void uploadHeadPhoto(HashMap<String, File> files) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().uploadFiles(205, params, files, new JsonResponseHandler(){

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (handler != null) {
					handler.obtainMessage(72).sendToTarget();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					
					// A missing error, data or avatar field makes these getters throw, so that
					// case reaches the catch block and becomes message 72.
					int errorCode = response.getInt("error");
					if (errorCode == 0) {
						JSONObject dataObject = response.getJSONObject("data");
						if(dataObject != null) {
							String headUrl = dataObject.getString("avatar");
							
							if (handler != null) {
								Message message = handler.obtainMessage(71);
								message.obj = headUrl;
								message.sendToTarget();
							}
						}else{
							if (handler != null) {
								handler.obtainMessage(72).sendToTarget();
							}
						}

					} else {
						if (handler != null) {
							Message message = handler.obtainMessage(72);
							// The server code is passed on so the handler can choose which toast
							// to show.
							message.arg1 = errorCode;
							message.sendToTarget();
						}
					}
				} catch (Exception e) {
					if (handler != null) {
						handler.obtainMessage(72).sendToTarget();
					}
				}
			}
			
		});
	}
	
	/**
	 * Saves a picked bitmap to a file off the main thread, then hands the file to uploadHeadPhoto
	 * through handler message 73. A loading dialog covers both the save and the upload.
	 */
	private final class AvatarUploadTask extends AsyncTask<Integer, Void, String> {

		private Bitmap bitmap = null;
		private File avatarFile = null;

		public AvatarUploadTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		/**
		 * Runs on the background thread. It returns "ok" once the file map has been posted and ""
		 * when there is no bitmap or saveBitmap returned null.
		 */
		protected String uploadAvatar(Integer... params) {
			String result = "";
			if (bitmap != null) {
				String storageDir = AppUtils.ensureRiceDirectory();
				try {
					// A failed delete is only printed, so the new file is still saved.
					AppUtils.deleteRecursively(storageDir + "TEMPIMG.jpeg");
				} catch(Exception e) {
					e.printStackTrace();
				}
				// Each avatar is written under a new random name with a .png suffix inside the
				// app's storage directory.
				avatarFile = ImageUtil.saveBitmap(bitmap, storageDir + AppUtils.generateRandomId() + ".png");
			}

			// When the save fails, no message is sent; onUploadFinished closes the loading dialog
			// opened in onPreExecute and reports the failure on the main thread.
			if (avatarFile == null) {
				result = "";
			} else {
				HashMap<String, File> avatarParams = new HashMap<String, File>();
				avatarParams.put("avatar", avatarFile);
				if (handler != null) {
					Message message = handler.obtainMessage(73);
					message.obj = avatarParams;
					message.sendToTarget();
				}
				result = "ok";
			}

			return result;
		}

		/**
		 * Runs on the main thread. An "ok" result does nothing here, leaving the dialog open until
		 * message 71 or 72 arrives.
		 */
		protected void onUploadFinished(String result) {
			if (TextUtils.isEmpty(result)) {
				dismissLoading();
				ToastUtil.showMessage("上传头像失败，请尝试更换图片");
			}
		}

		@Override
		protected String doInBackground(Integer... params) {
			return uploadAvatar(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onUploadFinished(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shown on the main thread before doInBackground starts.
			LoadingDialog.showLoading(EditSelfInfoActivity.this);
		}

	}
	
	/**
	 * Checks only length and first character, so any 11-character string beginning with 1 passes.
	 */
	private boolean isValidPhone(String phone) {
		if (TextUtils.isEmpty(phone) || phone.length() != 11 || !phone.startsWith("1")) {
			return false;
		}
		return true;
	}
	
	/**
	 * Binds rows to this listener. The password row and its v3 divider are clickable only when
	 * hasBoundPassport is false. Third-party rows and their container are only ever made visible
	 * here, never hidden.
	 */
	private void initViews() {
		btnBack = (Button) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(this);	
		
		TextView titleTextView = (TextView)findViewById(R.id.title);
		titleTextView.setText(R.string.self_edit_title);

		headLayout = (RelativeLayout) findViewById(R.id.rl_head);
		headLayout.setOnClickListener(this);
		headImage = (SelfPhotoImageView) headLayout.findViewById(R.id.iv_head);
		
		nicknameLayout = (RelativeLayout) findViewById(R.id.rl_nickname);
		nicknameLayout.setOnClickListener(this);
		nicknameText = (TextView) nicknameLayout.findViewById(R.id.tv_nickname);
		findViewById(R.id.rl_gender).setOnClickListener(this);
		
		contentLayout = (RelativeLayout) findViewById(R.id.rl_content);
		contentLayout.setOnClickListener(this);
		contentText = (TextView) contentLayout.findViewById(R.id.tv_content);
		
		accountLayout = (RelativeLayout) findViewById(R.id.rl_account);
		accountText = (TextView) accountLayout.findViewById(R.id.tv_account);
		accountLayout.setOnClickListener(this);
		
		passwordLayout = (RelativeLayout) findViewById(R.id.rl_password);
		
		bindThirdLayout = findViewById(R.id.ll_bindthird);
		
		if (AccountManager.getInstance().hasBoundPassport()) {
			passwordLayout.setVisibility(View.GONE);
			findViewById(R.id.v3).setVisibility(View.GONE);
		} else {
			passwordLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.v3).setVisibility(View.VISIBLE);
			passwordLayout.setOnClickListener(this);
		}
		
		if (AccountManager.getInstance().isQqBound()) {
			findViewById(R.id.rl_qq).setVisibility(View.VISIBLE);
			findViewById(R.id.v_qq).setVisibility(View.VISIBLE);
			bindThirdLayout.setVisibility(View.VISIBLE);
		}
		if (AccountManager.getInstance().isWeixinBound()) {
			findViewById(R.id.rl_weixin).setVisibility(View.VISIBLE);
			findViewById(R.id.v_weixin).setVisibility(View.VISIBLE);
			bindThirdLayout.setVisibility(View.VISIBLE);
		}
		if (AccountManager.getInstance().isWeiboBound()) {
			findViewById(R.id.rl_weibo).setVisibility(View.VISIBLE);
			bindThirdLayout.setVisibility(View.VISIBLE);
		}
		
		companyCodeLayout = (RelativeLayout) findViewById(R.id.rl_company_code);
		companyCodeLayout.setOnClickListener(this);
		companyCodeText = (TextView) findViewById(R.id.tv_company_code);
		
		View addressLayout = findViewById(R.id.rl_address);
		addressLayout.setOnClickListener(this);
	}

	
	/**
	 * Rewrites every row from the cached account. It repeats the visibility rules of initViews so
	 * changes made on other screens show up when this one returns.
	 */
	private void refreshUserInfo() {
		nicknameText.setText(AccountManager.getInstance().getNickname());
		
		String account = AccountManager.getInstance().getPassport();
		// mask the middle digits of a phone number
		if (account.length() == 11 && isValidPhone(account)) {
			account = account.substring(0, 3) + "****" + account.substring(7, 11);
		}
		
		if(AccountManager.getInstance().hasBoundPassport()){
			if (isValidPhone(account)) {
				accountText.setText(account);
				accountText.setVisibility(View.VISIBLE);
			} else {
				accountText.setText("");
			}			
		}else{
			accountText.setText(account);
			accountText.setVisibility(View.VISIBLE);
		}
		
		String avatar = AccountManager.getInstance().getAvatar();
		// Only values longer than 10 characters are loaded; a shorter value leaves the current
		// image in place.
		if (avatar.length() > 10)
			headImage.setImageUrl(avatar);
		
		if (AccountManager.getInstance().hasBoundPassport()) {
			passwordLayout.setVisibility(View.GONE);
			findViewById(R.id.v3).setVisibility(View.GONE);
		} else {
			passwordLayout.setVisibility(View.VISIBLE);
			findViewById(R.id.v3).setVisibility(View.VISIBLE);
			passwordLayout.setOnClickListener(this);
		}
		
		if (AccountManager.getInstance().isQqBound()) {
			findViewById(R.id.rl_qq).setVisibility(View.VISIBLE);
			findViewById(R.id.v_qq).setVisibility(View.VISIBLE);
			bindThirdLayout.setVisibility(View.VISIBLE);
		}
		if (AccountManager.getInstance().isWeixinBound()) {
			findViewById(R.id.rl_weixin).setVisibility(View.VISIBLE);
			findViewById(R.id.v_weixin).setVisibility(View.VISIBLE);
			bindThirdLayout.setVisibility(View.VISIBLE);
		}
		if (AccountManager.getInstance().isWeiboBound()) {
			findViewById(R.id.rl_weibo).setVisibility(View.VISIBLE);
			bindThirdLayout.setVisibility(View.VISIBLE);
		}
		
		companyCodeText.setText("");
		// A literal "null" string is treated like a missing code, so the verified label appears
		// only for a real, non-empty invite code.
		if(AccountManager.getInstance().getInviteCode()!=null&&!AccountManager.getInstance().getInviteCode().equals("null")){
			if(!AccountManager.getInstance().getInviteCode().equals("")){
				companyCodeText.setText("已验证");
			}
		}
		
		// An empty introduction shows a prompt text instead.
		if(AccountManager.getInstance().getIntroduction().equals(""))
		    contentText.setText("介绍一下你自己");
		else
			contentText.setText(AccountManager.getInstance().getIntroduction());

	}

	

	
	private void startRegisterForBinding() {
		Intent registerIntent = new Intent(this, RegisterActivity.class);
		// The flag tells RegisterActivity to open in binding mode.
		registerIntent.putExtra("bind_register_mark", true);
		startActivity(registerIntent);
	}

	private void startModifyAccount() {
		Intent modifyAccountIntent = new Intent(this, ModifyAccountActivity.class);
		startActivity(modifyAccountIntent);
		// This refresh runs as soon as startActivity returns, before the new screen shows. Edits
		// made there are picked up later by onStart and onResume.
		refreshUserInfo();
	}

	
	private void closePage() {
		this.finish();
	}

	
	/**
	 * Fetches the user record as request 203. On error 0 it parses data into a UserAccount, saves
	 * it and refreshes the rows. Every other outcome is only logged, so the cached values stay on
	 * screen.
	 */
	private void fetchUserInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(203, params, new JsonResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				Log.i("devuser","Track 33333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int errorCode = response.getInt("error");
					if (errorCode == 0) {
						JSONObject objectData = response.getJSONObject("data");
						UserAccount account = UserAccount.fromJson(objectData);
						AccountManager.getInstance().saveAccount(account);
						refreshUserInfo();
						Log.i("devuser","Track Share Success data:"+response);
					}
					else {
						Log.i("devuser","Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					Log.i("devuser","Track 22222 Fail");
				}
			}
			
		});
	}
	
	private void dismissLoading() {
		LoadingDialog.dismissLoading();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for both request codes.
		if (resultCode != Activity.RESULT_OK)
			return;

		switch (requestCode) {
			case HEAD_PICK_REQUEST:
				// Expects the picker to return the temporary image path under the headfile_tmp
				// extra.
				String tempPhotoPath = data.getExtras().getString("headfile_tmp");
				this.pendingBitmap = BitmapUtil.loadBitmapFromPath(tempPhotoPath);
				if (this.pendingBitmap != null) {
					new AvatarUploadTask(this.pendingBitmap).execute(0);
				} else {
					// No task is started in this case, so no loading dialog opens.
					DebugLog.logError("Head picture tempPhoto is null!");
				}
				break;
			case REQUEST_CONSTANT:
				// Registers this activity with ActivityCollector before DialogManager handles the
				// JSON response. A missing or malformed response is only logged.
				ActivityCollector.getInstance().setActivity(this);
				try {
					String response = data.getStringExtra("response");
					JSONObject json = new JSONObject(response);
					DialogManager.getInstance().handleResponse(json);
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
				}
				break;
		}
	}
	
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.btn_back:
				closePage();
				break;
			case R.id.rl_head:
				// Each button passes its source code to startPickHeadPhoto: 2 for taking a photo,
				// 1 for choosing from the album.
				new SelectDialog(this)
				.addButton(0, "拍照", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startPickHeadPhoto(2);
					}
				}).addButton(1, "从相册选择", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startPickHeadPhoto(1);
					}
				})
				.buildContent().show();
				break;
			case R.id.rl_nickname:
				Intent nicknameIntent = new Intent(this, ModifyNickActivity.class);
				nicknameIntent.putExtra("nickname", nicknameText.getText().toString());
				startActivity(nicknameIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				break;
				
			case R.id.rl_gender:
				startActivity(new Intent(this, ModifyGenderActivity.class));
				break;
			case R.id.rl_content:
				Intent ContentIntent = new Intent(this, ModifyContentActivity.class);
			    startActivity(ContentIntent);
				break;
				
			case R.id.rl_address:
				Intent addressIntent = new Intent(this, ContactAddressActivity.class);
				startActivity(addressIntent);
				break;
			case R.id.rl_account:
				// When hasBoundPassport is true, the account row opens registration in binding
				// mode; otherwise it opens ModifyAccountActivity.
				if (AccountManager.getInstance().hasBoundPassport()) {
					startRegisterForBinding();
				} else {
					startModifyAccount();
				}				
				break;
			case R.id.rl_password:
				Intent passwordIntent = new Intent(this, ModifyPasswordActivity.class);
				startActivity(passwordIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
				break;
			case R.id.rl_company_code:
				Intent companyCodeIntent = new Intent(this, BindCompanyCodeActivity.class);
				// Started for result so the company code screen's response comes back under
				// REQUEST_CONSTANT.
				startActivityForResult(companyCodeIntent, REQUEST_CONSTANT);
				break;
		}
	}

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.self_editpage);
		// initViews must run before fetchUserInfo, because the fetch callback calls
		// refreshUserInfo, which writes to these views.
		initViews();
		fetchUserInfo();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Together with onStart this runs refreshUserInfo twice on first display, and again each
		// time a child edit screen closes.
		refreshUserInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
		refreshUserInfo();
	}



}
