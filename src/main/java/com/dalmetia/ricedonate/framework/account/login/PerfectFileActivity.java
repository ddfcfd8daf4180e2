/*
 * Final registration step: it receives a LoginBean in "reg_bean", lets the user set a nickname, an
 * optional invitation code and a head photo, then starts an upload. A photo picked through
 * PickHeadPhotoActivity comes back in onActivityResult under request code 3 and replaces
 * headBitmap, which starts as a bundled default image. Finish runs UploadTask with headBitmap. The
 * static registerThird and registerPhone build the third-party or phone form and send it with the
 * files through ApiClient. hideLoading is static so code outside this class can close the dialog.
 */
package com.dalmetia.ricedonate.framework.account.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.PhotoPickPopup;
import com.dalmetia.ricedonate.framework.widgets.imageview.SelfPhotoImageView;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.login.LoginBean;
import com.dalmetia.ricedonate.self.page.PickHeadPhotoActivity;

import java.io.File;
import java.util.HashMap;

/**
 * 完善个人资料
 */
public class PerfectFileActivity extends MBaseActivity implements View.OnClickListener {
	EditText nicknameInput;
	EditText invitationInput;
	
	private TextView finishButton;
	private SelfPhotoImageView headImage;
	AsyncImageView headImage2;
	private View headContainer;
	
	LoginBean regBean = new LoginBean();
	
	PhotoPickPopup photoPopup;
	
	LoadingDialog loadingDialog;

	/**
	 * Only the color changes; the finish tap still runs its own empty-nickname check.
	 */
	final void updateFinishButton() {
		if (this.nicknameInput.getEditableText().toString().length() == 0) {
			finishButton.setBackgroundResource(R.drawable.round_button_gray5);
		} else {
			finishButton.setBackgroundResource(R.drawable.round_button_orange1);
		}
	}
	
	boolean isThird = false;
	
	/**
	 * Holds the default image decoded in onCreate until a picked photo replaces it.
	 */
	Bitmap headBitmap = null;
	
	final void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(this);
		}
		loadingDialog.show();
	}
	
	// 关闭加载框
	static void hideLoading(PerfectFileActivity activity) {
		if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
			activity.loadingDialog.dismiss();
			activity.loadingDialog = null;
		}
	}
	
	// 第三方账号注册，附带头像文件
	static void registerThird(PerfectFileActivity activity, HashMap<String, File> files) {
		// Both register methods show the dialog themselves before sending.
		activity.showLoading();
		HashMap<String, String> temp = new HashMap<String, String>();
		// openid comes from regBean.passport and sex from regBean.gender as a decimal string. The
		// nickname is read live from the field, not from regBean.
		temp.put("openid", activity.regBean.passport);
		temp.put("uid", AccountManager.getInstance().getUid());
		temp.put("nickname", activity.nicknameInput.getEditableText().toString());
		temp.put("sex", String.valueOf(activity.regBean.gender));
		temp.put("account_type", activity.regBean.accountType);
		temp.put("access_token", activity.regBean.accessToken);
		temp.put("user_invite_code", activity.invitationInput.getEditableText().toString());
		
		ApiClient.getInstance().uploadFiles(1707, temp, files, new ThirdRegisterCallback(activity));
	}
	
	// 手机号注册，附带头像文件
	static void registerPhone(PerfectFileActivity activity, HashMap<String, File> files) {
		activity.showLoading();
		LoginBean bean = activity.regBean;
		HashMap<String, String> temp = new HashMap<String, String>();
		temp.put("passport", bean.passport);
		temp.put("password", bean.password);
		// Phone registration uses regBean.nickname, which the finish tap copies from the field,
		// and always sends sex "0". user_invite_code comes from the field, while invite_code comes
		// from regBean.code.
		temp.put("nickname", bean.nickname);
		temp.put("sex", "0");
		temp.put("verification_code", bean.verificationCode);
		temp.put("uid", AccountManager.getInstance().getUid());
		temp.put("user_invite_code", activity.invitationInput.getEditableText().toString());
		temp.put("invite_code", bean.code);
		
		ApiClient.getInstance().uploadFiles(601, temp, files, new PhoneRegisterCallback(activity));
	}
	
	// 打开头像选择界面，pickApp 为 2 时拍照，为 1 时从相册选择
	static void startPickPhoto(PerfectFileActivity activity, int pickApp) {
		Intent intent = new Intent(activity, PickHeadPhotoActivity.class);
		intent.putExtra("pick_app", pickApp);
		// Request code 3 is the one onActivityResult matches to read the photo.
		activity.startActivityForResult(intent, 3);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A canceled or failed pick leaves headBitmap and the shown image unchanged.
		if (resultCode == Activity.RESULT_OK) {
	        switch (requestCode) {
		        case 3 :
                    headBitmap = (Bitmap) data.getParcelableExtra("data");
		        	headImage.setBitmap(headBitmap);
		        	break;
	        }
		}
    }
	
	///图片选择
	private View.OnClickListener popupListener = new View.OnClickListener(){			
		public void onClick(View v) {
		    // The popup closes before any choice; a tap on any other button only closes it.
		    photoPopup.dismiss();
		    switch (v.getId()) {
			    case R.id.btn_take_photo :	
			    	startPickPhoto(PerfectFileActivity.this, 2);
		    	    break;	
			    case R.id.btn_pick_photo :
			    	startPickPhoto(PerfectFileActivity.this, 1);
		    	    break;	
		    }
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back :
				this.finish();
				break;
			case R.id.rl_head :
				View background = this.findViewById(R.id.take_photo_background);		    
				background.setVisibility(View.VISIBLE);
			    
			    // The popup is built once and reused. If it is already showing, it is dismissed
			    // first so showAtLocation opens it again.
			    if (photoPopup == null){
			    	photoPopup = new PhotoPickPopup(PerfectFileActivity.this, popupListener);
			    	photoPopup.setOnDismissListener(new PhotoPopupDismissListener(PerfectFileActivity.this));
			    } else if (photoPopup.isShowing()){
			    	photoPopup.dismiss();
			    }
			    photoPopup.showAtLocation((View) this.findViewById(R.id.perfect_file_activity),
				        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			    
			    // Hides the soft keyboard so it does not sit over the bottom popup.
			    InputMethodManager manager = (InputMethodManager)
                this.getSystemService(Activity.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(this.getWindow().getDecorView()
						.getWindowToken(), 0);
				break;
			case R.id.tv_finish :
				regBean.nickname = nicknameInput.getEditableText().toString();
				
				// An empty nickname stops with a toast before any upload starts.
				if (regBean.nickname.equals("")) {
					ToastHelper.showToast(PerfectFileActivity.this, "昵称不能为空", false);
					break;
				}
				
				if (headBitmap != null) {
					// The task gets the bitmap at tap time and is executed with 0 as its argument.
					new UploadTask(PerfectFileActivity.this, headBitmap).execute(0);
				} else {
					Log.e("app_log", "Head picture tempPhoto is null!");
				}
				
				break;
		}
	}
	
	Handler handler = new PerfectFileHandler(PerfectFileActivity.this, PerfectFileActivity.this);
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.perfect_file_activity);
		
		// Without the extra, isThird keeps its default false.
		if (this.getIntent().hasExtra("is_third")) {
			this.isThird = this.getIntent().getBooleanExtra("is_third", false);
		}
		
		headBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.login_base_image);
		
		if (!this.getIntent().hasExtra("reg_bean")) {
			this.finish();
		}
		regBean = (LoginBean) this.getIntent().getSerializableExtra("reg_bean");
		
		if (regBean == null) {
			this.finish();
		}
		
        this.findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) this.findViewById(R.id.title)).setText("注册");
        
        headImage = (SelfPhotoImageView) this.findViewById(R.id.iv_head);
        headImage2 = (AsyncImageView) this.findViewById(R.id.iv_head2);
        // A remote avatar is loaded into both image views, but only when the URL is non-null and
        // non-empty. HeadLoadingListener then watches headImage2.
        if (regBean.avatarUrl != null && !regBean.avatarUrl.equals("")) {
        	headImage.setImageUrl(regBean.avatarUrl);
        	headImage2.setImageUrl(regBean.avatarUrl);
        }
        headImage2.setOnLoadingListener(new HeadLoadingListener(PerfectFileActivity.this));
        
        nicknameInput = (EditText) this.findViewById(R.id.et_nickname);
        // The nickname is prefilled from regBean.
        nicknameInput.setText(regBean.nickname);
        nicknameInput.addTextChangedListener(new NicknameWatcher(PerfectFileActivity.this));
        
        headContainer = this.findViewById(R.id.rl_head);
        headContainer.setOnClickListener(this);
        invitationInput = (EditText) this.findViewById(R.id.et_invitation_code);
        
        finishButton = (TextView) this.findViewById(R.id.tv_finish);
        finishButton.setOnClickListener(this);
        
        // Called once here so the button color matches the prefilled nickname before any typing.
        updateFinishButton();
	}
}
