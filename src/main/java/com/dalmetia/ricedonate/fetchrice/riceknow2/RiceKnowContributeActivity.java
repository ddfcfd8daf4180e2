/*
 * Lets the user write a text contribution, attach up to three gallery images, and post it to the
 * API. pickImage, onActivityResult and removeImage share imageCount and the three parallel slot
 * arrays. updateSendButton derives canSubmit from the text and imageCount. On send,
 * UploadImagesTask writes the chosen bitmaps to files off the main thread and posts them as
 * message 73 to the handler, which calls submitContentWithImages; submitContent posts text alone.
 * A response with error 0 shows a confirmation dialog whose button closes the activity, and any
 * other outcome shows a failure toast.
 */
package com.dalmetia.ricedonate.fetchrice.riceknow2;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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

import java.io.File;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class RiceKnowContributeActivity extends MBaseActivity implements View.OnClickListener {

	/* UI */
	private Button backButton;
	/**
	 * The slot arrays are parallel: index i (0 to 2) holds the picked bitmap, its thumbnail view,
	 * its delete button and its hint view.
	 */
	private Bitmap[] bitmaps = new Bitmap[3];
	private RoundImageView[] addImageViews = new RoundImageView[3];
	private ImageView[] deleteImageViews = new ImageView[3];
	private View[] addHints = new View[3];
	private EditText contentInput;

	/* Data */
	private int imageCount = 0;
	/**
	 * Written only by updateSendButton, and onClick ignores send taps while it is false;
	 * imageCount above counts filled slots from 0 to 3 and also indexes the next empty slot.
	 */
	private boolean canSubmit = false;

	/* Utils */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The handler is created with the activity on the main thread, so message 73 runs the
			// submit there after UploadImagesTask has written every image file into the HashMap it
			// carries.
			switch (msg.what) {
			case 73:
				HashMap<String, File> imgFiles = (HashMap<String, File>) msg.obj;
				// The text is read when the message arrives, not when send was tapped.
				submitContentWithImages(contentInput.getEditableText().toString(), imgFiles);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.riceknow_contribute_activity);
		initViews();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick leaves every slot as it was.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		// Request code 3 is the code pickImage starts the gallery with.
		case 3:
			if (data.getData() != null) {
				// The image is decoded twice: one bitmap is kept in bitmaps for upload, and a
				// separate one is given to the thumbnail view.
				bitmaps[imageCount] = BitmapUtil.loadBitmap(this, data.getData());
				Bitmap newBm = BitmapUtil.loadBitmap(this, data.getData());
				addImageViews[imageCount].setBitmap(newBm);
				addHints[imageCount].setVisibility(View.VISIBLE);
				deleteImageViews[imageCount].setVisibility(View.VISIBLE);
	
				// Advance to the next slot and reveal its add button; once the third image is in,
				// imageCount is 3, no further slot exists, and the guard keeps the index inside
				// the arrays.
				imageCount++;
				if (imageCount < 3) {
					addImageViews[imageCount].setVisibility(View.VISIBLE);
				}
				// The word hint stays hidden while any image is attached; removeImage shows it
				// again when the count returns to 0.
				findViewById(R.id.tv_add_word).setVisibility(View.GONE);
				updateSendButton();
			}
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.tv_send:
			if (canSubmit) {
				LoadingDialog.showLoading(this);
				if (bitmaps != null) {
					// The task is given the activity's array itself and uploads its first
					// imageCount entries.
					UploadImagesTask task = new UploadImagesTask(bitmaps);
					task.execute(0);
				} else {
					submitContent(contentInput.getEditableText().toString());
				}
			}
			break;
		case R.id.iv_add_1:
			// Slot numbers passed to pickImage and removeImage are 1-based.
			pickImage(1);
			break;
		case R.id.iv_del_1:
			removeImage(1);
			break;
		case R.id.iv_add_2:
			pickImage(2);
			break;
		case R.id.iv_del_2:
			removeImage(2);
			break;
		case R.id.iv_add_3:
			pickImage(3);
			break;
		case R.id.iv_del_3:
			removeImage(3);
			break;
		}
	}
	
	/* 已选图片少于 count 张时，选择一张图片 */
	private void pickImage(int count) {
		// Returns when slot count is already filled; otherwise the picked image always lands in
		// the first empty slot, so with imageCount 1, tapping slot 3 fills slot 2.
		if (imageCount >= count) {
			return;
		}
		Intent getImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(getImage, 3);
	}

	/**
	 * Submit content only.
	 * @param content
	 */
	private void submitContent(String content) {
		// The server receives the user id and the text as plain parameters.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", AccountManager.getInstance().getUid());
		map.put("content", content);

		ApiClient.getInstance().sendRequest(1614, map, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					// A response without an integer error field throws and is reported with the
					// same failure toast.
					int error = response.getInt("error");
					if (error == 0) {
						RiceAlertDialog.Builder builder = new RiceAlertDialog.Builder(RiceKnowContributeActivity.this)
								.setTitle((CharSequence) "发送成功！")
								.setMessage("谢谢你的投稿，米小宝会尽快查看题目。")
								.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Closes the loading dialog that onClick opened
												// before leaving the screen.
												LoadingDialog.dismissLoading();
												dialog.dismiss();
												finish();
											}
										});
						builder.create().show();
					} else {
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

	/**
	 * Submit content and images.
	 * @param content
	 */
	private void submitContentWithImages(String content, HashMap<String, File> imgs) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", AccountManager.getInstance().getUid());
		map.put("content", content);
		
		// Same request code as submitContent, but the image files are sent with the parameters.
		ApiClient.getInstance().uploadFiles(1614, map, imgs, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");
					if (error == 0) {
						RiceAlertDialog.Builder builder = new RiceAlertDialog.Builder(RiceKnowContributeActivity.this)
								.setTitle((CharSequence) "发送成功！")
								.setMessage("谢谢你的投稿，米小宝会尽快查看题目。")
								.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												// No loading dialog is dismissed here, because
												// uploadImages dismissed it when it posted the
												// files.
												dialog.dismiss();
												finish();
											}
										});
						builder.create().show();
					} else {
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

	/**
	 * 初始化控件
	 */
	private void initViews() {
		// Every clickable view registers this activity, so all taps are routed through onClick.
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText("米知投稿");
		
		addImageViews[0] = (RoundImageView) findViewById(R.id.iv_add_1);
		addImageViews[0].setOnClickListener(this);
		
		addImageViews[1] = (RoundImageView) findViewById(R.id.iv_add_2);
		addImageViews[1].setOnClickListener(this);
		
		addImageViews[2] = (RoundImageView) findViewById(R.id.iv_add_3);
		addImageViews[2].setOnClickListener(this);
		
		deleteImageViews[0] = (ImageView) findViewById(R.id.iv_del_1);
		deleteImageViews[0].setOnClickListener(this);
		
		deleteImageViews[1] = (ImageView) findViewById(R.id.iv_del_2);
		deleteImageViews[1].setOnClickListener(this);
		
		deleteImageViews[2] = (ImageView) findViewById(R.id.iv_del_3);
		deleteImageViews[2].setOnClickListener(this);
		
		addHints[0] = findViewById(R.id.tv_add_round_1);
		addHints[1] = findViewById(R.id.tv_add_round_2);
		addHints[2] = findViewById(R.id.tv_add_round_3);

		contentInput = (EditText) findViewById(R.id.et_input);
		// Recomputes the send state after every edit, so clearing the text disables sending unless
		// an image is attached.
		contentInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				updateSendButton();
			}
		});
		
		findViewById(R.id.tv_send).setOnClickListener(this);
	}

	/* 删除图片
	 * @param index 删除图片的位置     下标从1开始
	 */
	private void removeImage(int index) {
		// index is 1-based, and the loop shifts later images one slot left; with imageCount 3 and
		// index 1, slots 2 and 3 move into slots 1 and 2.
		for (int i = index; i < imageCount; i++) {
			addImageViews[i - 1].setBitmap(bitmaps[i]);
			bitmaps[i - 1] = bitmaps[i];
		}
		// Acts only when the slot was filled. It hides the add button just past the last image
		// (none exists when all three were full), decrements imageCount, then resets the new last
		// slot to the add placeholder.
		if (imageCount >= index) {
			if (imageCount != 3) {
				addImageViews[imageCount].setVisibility(View.GONE);
			}
			imageCount--;
			
			deleteImageViews[imageCount].setVisibility(View.GONE);
			addHints[imageCount].setVisibility(View.GONE);
			addImageViews[imageCount].setImage(getResources().getDrawable(R.drawable.feedback_add));
		}
		// This path calls updateSendButton, so canSubmit is refreshed after the last picture is
		// removed.
		if (imageCount == 0) {
			findViewById(R.id.tv_add_word).setVisibility(View.VISIBLE);
		}
		updateSendButton();
	}
	
	/**
	 * 更新发送按钮的状态
	 */
	private void updateSendButton() {
		// Sending is allowed with text, with at least one image, or with both.
		if (TextUtils.isEmpty(contentInput.getText().toString()) && imageCount == 0) {
			canSubmit = false;
			TextView sendTextView = (TextView) findViewById(R.id.tv_send);
			sendTextView.setTextColor(getResources().getColor(R.color.gray9));
		} else {
			canSubmit = true;
			TextView sendTextView = (TextView) findViewById(R.id.tv_send);
			sendTextView.setTextColor(getResources().getColor(R.color.orange1));
		}
	}
	
	//将图片保存为文件，再交给 handler 发送投稿
	private final class UploadImagesTask extends AsyncTask<Integer, Integer, String> {

		/**
		 * Refers to the activity's bitmaps array rather than a copy, while the loop in
		 * uploadImages still reads the outer imageCount.
		 */
		private Bitmap[] images = null;
		
		public UploadImagesTask(Bitmap[] bitmaps) {
			this.images = bitmaps;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before doInBackground.
			LoadingDialog.showLoading(RiceKnowContributeActivity.this);
		}

		@Override
		protected String doInBackground(Integer... params) {
			// Runs off the main thread, so the file writes in uploadImages do not block the UI.
			return uploadImages(params);
		}

		@Override
		protected void onPostExecute(String result) {
			onUploadResult(result);
		}

		private String uploadImages(Integer... params) {
			String result = "ok";
			HashMap<String, File> imgFiles = new HashMap<String, File>();
			// Files are keyed img_0, img_1 and so on in slot order, and each bitmap is saved under
			// a newly generated name in the directory returned by ensureRiceDirectory.
			for (int i = 0; i < imageCount; i++) {
				File f = null;
				if (images[i] != null && !images[i].isRecycled()) {
					String rice = AppUtils.ensureRiceDirectory();
					try {
						// A fixed temp path is removed before each save, and a failure there is
						// only logged.
						AppUtils.deleteRecursively(rice + "TEMPIMG.jpeg");
					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
					}
					f = ImageUtil.saveBitmap(images[i], rice + AppUtils.generateRandomId() + ".png");
				}
				// Any missing or recycled bitmap aborts the whole upload with "" and no message is
				// sent; onUploadResult then closes the loading dialog and reports the failure.
				if (f == null) {
					return "";
				}
				imgFiles.put("img_" + i, f);
			}
			// The network call is not made here: the main-thread handler starts it when it
			// receives message 73.
			if (handler != null) {
				Message msg = handler.obtainMessage(73);
				msg.obj = imgFiles;
				msg.sendToTarget();
				LoadingDialog.dismissLoading();
			}
			// A result of "ok" makes onUploadResult do nothing.
			return result;
		}

		protected void onUploadResult(String val) {
			// An empty result means a bitmap could not be saved.
			if (TextUtils.isEmpty(val)) {
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage("发送失败");
			}
		}
	}
}
