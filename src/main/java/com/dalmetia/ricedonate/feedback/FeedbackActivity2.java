/*
 * Lets the user send feedback text with an optional gallery image. Typing turns sending on or off
 * through canSend. Tapping the image slot opens the gallery with request code 3, and the result
 * fills selectedBitmap and sets hasImage. On send, plain text goes straight to request 801. With
 * an image, ImageUploadTask writes the bitmap to a file in the background and posts it as message
 * 73 to uploadHandler on the main thread, which uploads the text and the file to the same request
 * 801.
 */
package com.dalmetia.ricedonate.feedback;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.BitmapUtil;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.ImageUtil;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import java.io.File;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class FeedbackActivity2 extends MBaseActivity implements View.OnClickListener{
	
	private Button backButton;
	private RoundImageView addImageView;
	private ImageView deleteImageView;
	private EditText inputText;
	private View addHintView;
	
	/**
	 * selectedBitmap decides which send path is taken, while hasImage decides whether taps on the
	 * slot add or delete; both are set together in onActivityResult and cleared together on
	 * delete.
	 */
	private Bitmap selectedBitmap = null;
	private boolean hasImage = false;
	/**
	 * True only while the input holds non-empty text; enableSend and disableSend are the only
	 * writers, driven by the text watcher.
	 */
	private boolean canSend = false;
	
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.feedback_activity);
		initViews();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK for request code 3, the code pickImage uses, is handled; cancelling the
		// picker leaves the current image state untouched.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
				if (data.getData() != null) {
					// The URI is decoded twice, giving one bitmap kept for sending and a separate
					// one handed to the view.
					selectedBitmap = BitmapUtil.loadBitmap(this, data.getData());
					Bitmap selectedBitmap1 = BitmapUtil.loadBitmap(this, data.getData());
					addImageView.setBitmap(selectedBitmap1);
					addHintView.setVisibility(View.VISIBLE);
					deleteImageView.setVisibility(View.VISIBLE);
					hasImage = true;
				}
				break;
			
			}
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.iv_add:
			// Once an image is chosen, tapping it does nothing; the user must delete it before
			// picking another.
			if (!hasImage) {
				pickImage();
			}
			break;
		case R.id.iv_del:
			if (hasImage) {
				hasImage = false;
				selectedBitmap = null;
				deleteImageView.setVisibility(View.GONE);
				addHintView.setVisibility(View.GONE);
				// Restores the placeholder drawable so the slot looks empty again.
				addImageView.setImage(getResources().getDrawable(R.drawable.feedback_add));
			}
			break;
		case R.id.tv_send:
			// Send is ignored while the text is empty, so an image alone can never be sent.
			if (canSend) {
				// On the image path the task's onPreExecute shows the loading dialog again.
				LoadingDialog.showLoading(this);
				if (selectedBitmap != null) {
					new ImageUploadTask(selectedBitmap).execute(0);
				} else {
					sendFeedbackText(inputText.getEditableText().toString());
				}
			}
			break;
        // The help row opens the FAQ web page, passing the brand key and the key name
        // faq_walk_url.
        case R.id.rl_help_move:
                Intent intent = new Intent(this, FaqWebViewActivity.class);
                intent.putExtra("os_ui", AppUtils.getBrandKey());
                intent.putExtra("url_name", "faq_walk_url");
                this.startActivity(intent);
                break;


		}	
	}
	private void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(R.string.feedback);
		
		addImageView = (RoundImageView) findViewById(R.id.iv_add);
		addImageView.setOnClickListener(this);
		deleteImageView = (ImageView) findViewById(R.id.iv_del);
		deleteImageView.setOnClickListener(this);
		
		inputText = (EditText) findViewById(R.id.et_input);
		inputText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// TextUtils.isEmpty checks only length, so whitespace-only text still enables
				// sending.
				String content = inputText.getText().toString();
				if (!TextUtils.isEmpty(content)) {
					enableSend();
				} else {
					disableSend();
				}
			}
		});
		addHintView = findViewById(R.id.tv_add_round);
		findViewById(R.id.tv_send).setOnClickListener(this);
        findViewById(R.id.rl_help_move).setOnClickListener(this);

	}
	
	
	private void enableSend() {
		canSend = true;
		((TextView) findViewById(R.id.tv_send)).setTextColor(getResources().getColor(R.color.orange1));
	}

	private void disableSend() {
		canSend = false;
		((TextView) findViewById(R.id.tv_send)).setTextColor(getResources().getColor(R.color.gray9));
	}
	
	private void pickImage() {
		// Opens the external image collection for picking; the request code 3 must match the case
		// in onActivityResult.
		Intent getAlbum = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(getAlbum, 3);
	}
	
	
	
	
	/**
	 * Built without a Looper argument, so it is bound to the main thread that constructs the
	 * activity, letting the background task hand the saved file back to the UI thread.
	 */
	private Handler uploadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 73 is the code posted by saveImage, and obj maps the form field name img to the
			// saved file.
			case 73:
				@SuppressWarnings("unchecked")
				HashMap<String, File> imageFiles = (HashMap<String, File>) msg.obj;
				sendFeedbackWithImage(inputText.getEditableText().toString(), imageFiles);
				break;
			}
		}
	};
	
	/**
	 * Saves the bitmap to a randomly named png in the app directory. It returns "ok" after posting
	 * the file map, or "" when no file could be written, in which case onResult reports failure.
	 */
	private final class ImageUploadTask extends AsyncTask<Integer, String, String> {
		private Bitmap bitmap = null;
		private File imageFile = null;

		public ImageUploadTask(Bitmap bm) {
			bitmap = bm;
		}

		@Override
		protected String doInBackground(Integer... params) {
			return saveImage(params);
		}

		@Override
		protected void onPostExecute(String rtype) {
			onResult(rtype);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LoadingDialog.showLoading(FeedbackActivity2.this);
		}

		/**
		 * Runs on the background thread. If deleting the fixed temp file fails, the error is only
		 * logged and the save still goes ahead.
		 */
		protected String saveImage(Integer... params) {
			if (bitmap != null && !bitmap.isRecycled()) {
				String albumPath = AppUtils.ensureRiceDirectory();
				try {
					AppUtils.deleteRecursively(albumPath + "TEMPIMG.jpeg");
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
				}
				imageFile = ImageUtil.saveBitmap(bitmap, albumPath + AppUtils.generateRandomId() + ".png");
			}
			// A null or recycled bitmap, or a failed save, leaves imageFile null and ends with "".
			if (imageFile == null) {
				return "";
			}

			HashMap<String, File> imageFiles = new HashMap<String, File>();
			imageFiles.put("img", imageFile);
			if (uploadHandler != null) {
				Message msg = uploadHandler.obtainMessage(73);
				msg.obj = imageFiles;
				msg.sendToTarget();
				// The loader is dismissed as soon as the file is handed off, so the upload request
				// that follows runs without it.
				LoadingDialog.dismissLoading();
			}
			return "ok";
		}

		protected void onResult(String r) {
			// Only the empty result needs handling here, because on "ok" the handler message
			// carries the flow on.
			if (TextUtils.isEmpty(r)) {
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage("发送失败");
			}
		}
	}
	
	
	
	
	
/********************************************************************************************************************
*****************************************  以下是网络与反馈相关  *****************************************************
********************************************************************************************************************/

	//纯文字反馈
	private void sendFeedbackText(String content) {
		// Request 801 takes the account uid and the raw text as content.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("content", content);
		ApiClient.getInstance().sendRequest(801, params, new JsonResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// Any non-zero "error", or a missing key (which throws), is reported as a
					// failed send, and the loading dialog is dismissed in that case.
					if(response.getInt("error") == 0){
						// If "error" is missing, getInt throws, so the catch below reports a
						// failed send just like a non-zero code.
						RiceAlertDialog.Builder builder = new RiceAlertDialog.Builder(FeedbackActivity2.this).setTitle("发送成功！").setMessage("爱心行动鼓励师小帆会尽快私信回复。")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The loader is still showing from the send tap, so it is
										// dismissed here before the activity finishes.
										LoadingDialog.dismissLoading();
										dialog.dismiss();
										FeedbackActivity2.this.finish();
									}
								});
						builder.create().show();
					}else{
						LoadingDialog.dismissLoading();
						ToastUtil.showMessage("发送失败");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage("发送失败");
				}
			}



            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                LoadingDialog.dismissLoading();
                ToastUtil.showMessage("发送失败");
            }
        });
	}
	
	//带有图片的反馈
	private void sendFeedbackWithImage(String content, HashMap<String, File> imageFiles) {
		// Uses the same request id 801 as the text path, but goes through uploadFiles with the
		// file map.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("content", content);

		ApiClient.getInstance().uploadFiles(801, params, imageFiles, new JsonResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					if(response.getInt("error") == 0){
						RiceAlertDialog.Builder builder = new RiceAlertDialog.Builder(FeedbackActivity2.this).setTitle("发送成功！").setMessage("爱心行动鼓励师小帆会尽快私信回复。")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										FeedbackActivity2.this.finish();
									}
								});
						builder.create().show();
					}else{
						// No loader dismissal is needed here, since saveImage already dismissed
						// it.
						ToastUtil.showMessage("发送失败");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					ToastUtil.showMessage("发送失败");
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				ToastUtil.showMessage("发送失败");
			}
		});
	}
	

}
