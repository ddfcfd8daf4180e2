/*
 * Runs a one-to-one chat screen. It loads the conversation with another user in pages of ten,
 * polls for newer messages every ten seconds, sends text and image messages, and lets the user
 * report or blacklist the other party. Network callbacks do not change the list themselves; they
 * post what-coded messages to ChatHandler, which runs on the main thread, mutates the shared
 * messages list and calls refreshList to redraw. Outgoing messages appear at once under a local
 * id. They are then replaced by the server's records, or flagged for resend when a send or upload
 * fails. Upload progress arrives as UploadResult events through EventBus and is matched on that
 * same local id.
 */
package com.dalmetia.ricedonate.im.chat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragmentActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.storage.path.AppInitializer;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.widgets.EmojiListenerHost;
import com.dalmetia.ricedonate.framework.widgets.LoadMoreView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.upload.UploadResult;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.framework.widgets.dialog.SelectDialog;
import com.dalmetia.ricedonate.framework.widgets.emoji.EmojiKeyboardLayout;
import com.dalmetia.ricedonate.framework.widgets.showimage.ImageActivity;
import com.dalmetia.ricedonate.im.chat.UploadingImage.UploadActivity;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionLoader;
import com.dalmetia.ricedonate.self.page.ReportActivity;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.BitmapUtil;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.util.NumberFormatUtils;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;
import com.dalmetia.ricedonate.web.RiceDonateUrlClient;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener and as the emoji keyboard's listener, so the keyboard's send
 * actions arrive in onEmojiPicked and onSendPicClicked.
 */
public class ChatPage
		extends MBaseFragmentActivity
		implements View.OnClickListener,
		EmojiListenerHost.EmojiListener,
		EmojiKeyboardLayout.EmojiKeyboardListener {

	/**
	 * Conversation in display order, oldest first: older pages are inserted at index 0 and newer
	 * ones appended. Server records are matched by msgId and entries still being sent by localId.
	 */
	private List<ChatMessage> messages = new ArrayList<ChatMessage>();
	private ChatAdapter adapter;
	/**
	 * Set to null in onDestroy; callbacks check it before posting, so responses that arrive after
	 * the page is gone are dropped.
	 */
	private Handler handler = null;
	private String targetUid;
	private String targetName;
	private int userType;

	/**
	 * True while a message-list request is in flight. Only the MESSAGE_LIST_LOADED and
	 * MESSAGE_LIST_FAILED branches of ChatHandler clear it.
	 */
	private boolean requesting = false;
	/**
	 * Cleared once a page of older messages returns fewer than ten entries, which stops the
	 * scroll-to-top trigger.
	 */
	private boolean hasMore = true;
	/**
	 * Start time of the latest fetchUserInfo request. Replies from any other stamp are ignored,
	 * and cancelling the loading dialog sets it to zero so that none match.
	 */
	private long requestStamp;

	private LoadMoreView headerLoadMore;

	private View headerView;
	private View footerView;

	private ListView listView;

	private RelativeLayout emojiLayout;
	private EmojiKeyboardLayout emojiKeyboard;

	private ImageButton rightButton;
	/**
	 * Sentinel values for refreshList's position argument: -2 keeps the current scroll and -1
	 * jumps to the bottom.
	 */
	private static int scrollNone = -2;
	private static int scrollToBottom = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_activity2);
		EventBus.getDefault().register(this);

		Intent intent = getIntent();
		targetUid = intent.getStringExtra("target_uid_intent_key");
		targetName = intent.getStringExtra("target_name_intent_key");
		userType = intent.getIntExtra("target_user_type_intent_key", 0);

		// The handler must exist before initViews runs, because initViews hands it to the adapter.
		handler = new ChatHandler(this);
		initViews();
		// The list is still empty here, so loadMessages asks for the latest ten messages with a
		// blank anchor.
		loadMessages(true, true);

		// Starts the ten-second polling loop. REFRESH_MESSAGES reschedules itself until onDestroy
		// removes pending messages and nulls the handler.
		handler.sendMessageDelayed(handler.obtainMessage(REFRESH_MESSAGES), 10000);

		EmojiListenerHost emojiListenerHost = new EmojiListenerHost(this);
		emojiListenerHost.setListener(this);
	}

	private void initViews() {
		Button buttonBack = (Button) findViewById(R.id.btn_back);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(targetName);
		buttonBack.setOnClickListener(this);
		rightButton = (ImageButton) findViewById(R.id.btn_right);
		rightButton.setImageResource(R.drawable.icon_more);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setOnClickListener(this);
		// For target user type 3 the more button is hidden, so no report or blacklist menu is
		// offered.
		if (userType == 3){
			rightButton.setVisibility(View.GONE);
        }
		adapter = new ChatAdapter(this);
		adapter.setHandler(handler);


		listView = (ListView) findViewById(R.id.lv_list);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads the previous page only when scrolling stops with the header row visible,
				// more history exists and no request is running.
				if (scrollState == SCROLL_STATE_IDLE) {
					if ( view.getFirstVisiblePosition() == 0 && hasMore && !requesting) {
						loadMessages(true, true);
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		// The header row shows the loading spinner or the empty-state hint. It is removed once the
		// history is exhausted.
		headerView = this.getLayoutInflater().inflate(R.layout.common_header, null);
		listView.addHeaderView(headerView);
		headerLoadMore = new LoadMoreView(headerView);
		headerLoadMore.setContext(this);

		footerView = this.getLayoutInflater().inflate(R.layout.chat_footer, null);
		listView.addFooterView(footerView);
		
		// Overlay shown while the keyboard or emoji panel is open; tapping it closes the panel.
		findViewById(R.id.tv_dismiss_input).setOnClickListener(this);

		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		emojiKeyboard = (EmojiKeyboardLayout) findViewById(R.id.emoji_keyboard_private_chat);
		emojiKeyboard.setEmojiListener(this);

		// Container of the emoji panel; its visibility decides what back-press and keyboard-hide
		// do.
		emojiLayout = (RelativeLayout) emojiKeyboard.findViewById(R.id.rl_emoji);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// a private chat is showing: push leaves its messages to the page
		ChatFlags.setFlagTwo(true);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Undoes the flag set in onResume as soon as the page leaves the foreground.
		ChatFlags.setFlagTwo(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops pending polls and results. Nulling handler makes later network callbacks skip
		// posting.
		HandlerUtils.removeAllMessages(handler);
		handler = null;
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.tv_dismiss_input:
				hideEmojiPanel();
				break;
			case R.id.btn_right:
				// More menu: report opens ReportActivity for the target uid, and blacklist first
				// asks for confirmation and then calls addToBlacklist.
				DialogInterface.OnClickListener reportListener  = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(ChatPage.this.context, ReportActivity.class);
						intent.putExtra("accuse_uid", targetUid);
						ChatPage.this.context.startActivity(intent);
					}
				};
				DialogInterface.OnClickListener addToBlacklistListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new RiceAlertDialog.Builder(ChatPage.this.context)
								.setTitle("确认加入黑名单？")
								.setMessage("加入黑名单后，对方将无法进入你的个人主页、发起私信或对你所发的内容进行回复和点赞。")
								.setPositiveButton("确定加入", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ChatPage.this.addToBlacklist(targetUid);
									}
								})
								.setNegativeButton("取消", null)
								.create()
								.show();
					}
				};
				SelectDialog selectDialog = new SelectDialog(this);
				selectDialog
						.addButton(0,"举报",reportListener)
						.addButton(1,"加入黑名单",addToBlacklistListener)
						.buildContent()
						.show();
				break;
		}
	}

	@Override
	public void onKeyboardVisibilityChanged(boolean visible, int height) {
		if (visible) {
			// Jumps to the same fixed selection that refreshList uses for scrollToBottom, so the
			// newest messages stay above the keyboard.
			listView.setSelection(130);
			findViewById(R.id.tv_dismiss_input).setVisibility(View.VISIBLE);
		} else {
	        // Keeps the overlay while the emoji panel is still open, even though the soft keyboard
	        // has closed.
	        if (emojiLayout.getVisibility () != View.VISIBLE) {
	            findViewById(R.id.tv_dismiss_input).setVisibility(View.GONE);
	        }
		}
	}

	@Override
	public void onKeyboardToggled() {
		findViewById(R.id.tv_dismiss_input).setVisibility(View.VISIBLE);
		// The jump to the bottom runs 200 ms after the toggle instead of at once.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(130);
			}
		}, 200);
	}
	
	private void hideEmojiPanel(){
		emojiKeyboard.hideEmojiPanel();
		findViewById(R.id.tv_dismiss_input).setVisibility(View.GONE);
	}

	@Override
	public void onEmojiPicked(String content) {
		// Acts as the send action. The content argument is replaced by the edit box text, guests
		// are refused, and empty text is rejected with a hint.
		if (AccountManager.getInstance().isGuest()) {
			ToastUtil.showMessage("需要注册或登录");
		} else {
			EditText inputEdit = (EditText) findViewById(R.id.edit_input);
			content = inputEdit.getText().toString();
			if (TextUtils.isEmpty(content)) {
				ToastUtil.showMessage("请输入内容");
			} else {
				inputEdit.setText("");
				// The local id ties the entry shown at once to its send result;
				// MESSAGE_REPLACE_LOCAL and MESSAGE_FAILED_INSTANT find the entry by it.
				int localId = (int) System.currentTimeMillis() % 1000000;
				// The entry is added before the request so it shows immediately; sendText relies
				// on it being the last element.
				messages.add(buildMessage(content, localId));
				refreshList(scrollToBottom);
				// The list shows the raw text, while the server receives the encoded form.
				// Resending from CHAT_TYPE_RETRY encodes the stored raw content the same way.
				sendText(NumberFormatUtils.encodeContent(content), localId);
			}
		}
	}

	@Override
	public void onSendPicClicked() {
		DialogInterface.OnClickListener cameraListener  = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Camera capture writes to a fixed TEMPIMG.jpeg in the app directory, and
				// onActivityResult request 2 reads that same file back.
				if(Environment.getExternalStorageState().equals( Environment.MEDIA_MOUNTED)){
					Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
					// 下面这句指定调用相机拍照后的照片存储的路径
					String path = AppUtils.ensureRiceDirectory();
					cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(path,"TEMPIMG.jpeg")));
					startActivityForResult(cameraIntent, 2);
				}else{
					Toast.makeText(getApplicationContext(), "请确认已经插入SD卡",Toast.LENGTH_LONG).show();
				}
			}
		};

		DialogInterface.OnClickListener imageListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				pickFromAlbum();
			}
		};

		// Two-choice picker: camera (request 2) or album (request 3). Both results lead to
		// UploadActivity under request 4.
		SelectDialog dialog = new SelectDialog(context);
		dialog
				.addButton(0, "拍照", cameraListener)
				.addButton(1, "从相册选择", imageListener)
				.buildContent()
				.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored for all three request codes.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case 2:
					// Hands the captured file to UploadActivity with a fresh local id; its result
					// comes back as request 4.
					String path = AppUtils.ensureRiceDirectory() + "TEMPIMG.jpeg";
					int localId = (int) System.currentTimeMillis() % 1000000;
					Intent uploadIntent = new Intent(context,UploadActivity.class);
					uploadIntent.putExtra("file_path", path);
					uploadIntent.putExtra("to_uid", targetUid);
					uploadIntent.putExtra("local_id", localId);
					startActivityForResult(uploadIntent, 4);
					break;
				case 3: {
					if (data.getData() != null) {
						localId = (int) System.currentTimeMillis() % 1000000;
						Uri selectedImage = data.getData();

						// Resolves the picked content Uri to a file path through the MediaStore
						// DATA column. When the cursor is null or empty, the path stays empty and
						// is still passed on.
						Cursor cursor = getContentResolver().query(selectedImage,
								null, null, null, null);
						String absolutePath = "";

						if (cursor != null && cursor.moveToFirst()) {
							int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							absolutePath = cursor.getString(columnIndex);
						}
						uploadIntent = new Intent(context,UploadActivity.class);
						uploadIntent.putExtra("file_path",absolutePath);
						uploadIntent.putExtra("to_uid",targetUid);
						uploadIntent.putExtra("local_id", localId);
						startActivityForResult(uploadIntent, 4);
					}
				}
				break;
				case 4: {
					// Builds an outgoing image entry (type 0) from UploadActivity's result. The
					// local id is taken from the result bundle, so UploadResult events carrying
					// that id update this entry.
					Bundle bun = data.getExtras();
					localId = (int) System.currentTimeMillis() % 1000000;
					ChatMessage msg = new ChatMessage();
					msg.self = true;
					msg.time = (int)(System.currentTimeMillis()/1000);
					msg.avatar = AccountManager.getInstance().getAvatar();
					msg.userType = AccountManager.getInstance().getUserType();
					msg.uid = AccountManager.getInstance().getUid();
					msg.localId = bun.getInt("local_id");
					msg.type = 0;
					// The stored upload map and file path are what CHAT_TYPE_RESEND replays.
					msg.uploadParams = bun.getString("map");
					msg.filePath = bun.getString("file_path");
					// The list shows a scaled thumbnail written to the image directory; the path
					// is empty if writing it fails.
					msg.imagePath = createThumbnail(msg.filePath);
					messages.add(msg);
					adapter.setMessages(messages);
					adapter.notifyDataSetChanged();
					listView.setSelection(130);
					break;
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		if (emojiLayout.getVisibility () == View.VISIBLE) {
			emojiKeyboard.hideEmojiPanel();
		} else {
			super.onBackPressed();
		}
	}

	private void pickFromAlbum () {
		// 使用相册中的图片
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, 3);
	}

	/**
	 * Fetches up to ten messages around an anchor. With previous set, it pages backward from the
	 * oldest loaded msgId and shows the header spinner; otherwise it pages forward from
	 * lastReceivedId. The reply is posted as MESSAGE_LIST_LOADED with arg1 1 for previous, or as
	 * MESSAGE_LIST_FAILED with arg1 1 when firstTime is set. Every call shown passes firstTime
	 * true.
	 */
	private void loadMessages (final boolean previous, final boolean firstTime) {
		// Only one list request runs at a time. A call made while one is running, including a poll
		// tick, is skipped without notice.
		if (!requesting) {
			requesting = true;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("proto_ver", "3");
			params.put("my_uid", AccountManager.getInstance().getUid());
			params.put("other_uid", targetUid);
			params.put("limit", "10");

			if (messages.size() != 0) {
				if (previous) {
					headerLoadMore.showLoading();
					headerLoadMore.setContext(ChatPage.this);
					params.put("last_msg_personal_detail_id", "" + messages.get(0).msgId);
					params.put("timeline", "backward");
				} else {
					params.put("last_msg_personal_detail_id", "" + lastReceivedId());
					params.put("timeline", "forward");
				}
			} else {
				// With nothing loaded, both directions ask backward from a blank anchor, which
				// returns the latest page.
				params.put("last_msg_personal_detail_id", "");
				params.put("timeline", "backward");
			}

			// Request 1501 lists messages. The reply is parsed here, and the parsed list travels
			// to the handler in msg.obj.
			ApiClient.getInstance().sendRequest(1501, params, new JsonResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						int error = response.getInt("error");
						if (error == 0) {
							JSONArray resultsArray = response.getJSONArray("data");

							// handler is null after onDestroy, and the parsed page is then
							// dropped.
							if (handler != null) {
								Message msg = handler.obtainMessage(MESSAGE_LIST_LOADED);
								msg.obj = ChatMessage.fromJsonArray(resultsArray);
								if (previous) {
									msg.arg1 = 1;
								} else {
									msg.arg1 = 0;
								}
								msg.sendToTarget();
							}
							Log.i("chat_trace", "Track Share Success data:" + response);
						} else {
							Log.i("chat_trace", "Track 11111 Fail");
							if (handler != null) {
								Message msg = handler.obtainMessage(MESSAGE_LIST_FAILED);
								if (firstTime) {
									msg.arg1 = 1;
								} else {
									msg.arg1 = 0;
								}
								msg.sendToTarget();
							}
						}
					} catch (Exception e) {
						Log.i("chat_trace", "Track 22222 Fail");
						DebugLog.logError(e.getMessage());
						if (handler != null) {
							Message msg = handler.obtainMessage(MESSAGE_LIST_FAILED);
							if (firstTime) {
								msg.arg1 = 1;
							} else {
								msg.arg1 = 0;
							}
							msg.sendToTarget();
						}
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					super.onFailure(statusCode, headers, throwable, errorResponse);
					Log.i("chat_trace", "Track 33333 Fail");
					if (handler != null) {
						Message msg = handler.obtainMessage(MESSAGE_LIST_FAILED);
						if (firstTime) {
							msg.arg1 = 1;
						} else {
							msg.arg1 = 0;
						}
						msg.sendToTarget();
					}
				}
			});
		}
	}

	/**
	 * Marks which messages show a time header: one appears whenever at least 300 seconds have
	 * passed since the last shown header. For times 1000, 1100 and 1400, the first shows (1000
	 * minus 0), the second does not (100) and the third does (400). Flags that are already true
	 * stay true and reset the baseline.
	 */
	private void updateTimeMarks () {
		long lastTimestamp = 0;
		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).time - lastTimestamp >= 300) {
				messages.get(i).showTime = true;
			}

			if (messages.get(i).showTime) {
				lastTimestamp = messages.get(i).time;
			}
		}
	}

	/**
	 * Outgoing text entry (type 1) stamped with the current account and the time in seconds.
	 * hasMaterial true keeps it out of lastReceivedId until the server copy replaces it.
	 */
	private ChatMessage buildMessage (String content, int localId) {
		ChatMessage msg = new ChatMessage ();
		msg.content = content;
		msg.type = 1;
		msg.self = true;
		msg.time = (int) (System.currentTimeMillis() / 1000);
		msg.avatar = AccountManager.getInstance().getAvatar();
		msg.userType = AccountManager.getInstance().getUserType();
		msg.uid = AccountManager.getInstance().getUid();
		msg.localId = localId;
        msg.hasMaterial = true;
		return msg;
	}

	private void refreshList (int position) {
		// Time headers are recomputed before every redraw, because prepends and appends shift
		// which message starts a new group.
		updateTimeMarks();
		adapter.setMessages(messages);
		adapter.notifyDataSetChanged();

		if (position == scrollToBottom) {
			listView.setSelection(130);
		} else if (position == scrollNone) {
			// keep the current scroll position
		} else if (position < 10) {
			// Selects the last message of a prepended page of n entries. With the header row
			// present, that message sits at list position n; when n is under ten the header has
			// just been removed, so it sits at n minus 1. A page of 10 selects 10, and a page of 4
			// selects 3.
			listView.setSelection(position - 1);
		} else {
			listView.setSelection(position);
		}
	}

	/**
	 * Appends in reverse of the given order and skips any message whose msgId is already present.
	 * Duplicates within the same batch are skipped too, because the first copy has just been
	 * added.
	 */
	private void appendMessages (List<ChatMessage> messagesToAppend) {
		for (int i = messagesToAppend.size() - 1; i >= 0 ; i--) {
			boolean duplicate = false;

			for (int j = 0; j < messages.size(); j++) {
				if (messages.get(j).msgId == messagesToAppend.get(i).msgId) {
					duplicate = true;
				}
			}

			if (!duplicate) {
				messages.add(messagesToAppend.get(i));
			}
		}
	}

	/**
	 * Newest msgId that came from the server, found by scanning from the end past local entries
	 * marked hasMaterial; returns 0 when there is none.
	 */
	private int lastReceivedId () {
		if (messages != null && messages.size() != 0) {
			for (int i = messages.size() - 1; i >= 0; i--) {
				if (!messages.get(i).hasMaterial) {
					return messages.get(i).msgId;
				}
			}
		}
		return 0;
	}

	/**
	 * EventBus calls this on the main thread for each UploadResult. tag is the local id, code is
	 * either progress or a success or failure code, and body carries the server reply on success.
	 * A failure marks the entry for resend, and success replaces the local entry with the parsed
	 * rs records.
	 */
	public void onEventMainThread (final UploadResult result) {
		int localId = result.tag;
		String data = result.body;
		int progress = result.code;

		for (int i = 0; i < messages.size(); i++) {
			if (messages.get(i).localId == localId) {
				if (progress == UploadResult.FAILURE_CODE) {
					messages.get(i).progress = progress;

					if (handler != null) {
						Message msg = handler.obtainMessage(MESSAGE_FAILED_INSTANT);
						msg.arg2 = localId;
						msg.sendToTarget();
					}
					// Stops at the first matching entry on failure.
					return;
				} else {
					messages.get(i).progress = progress;
					adapter.setMessages(messages);
					// Progress events can arrive quickly, so the redraw is throttled, but the
					// stored progress always reflects the last event.
					throttledRefresh(progress);
					if (progress == UploadResult.SUCCESS_CODE) {
						try {
							JSONObject response = new JSONObject(data);
							int error = response.getInt("error");

							if (error == 0) {
								// Upload replies carry the new records under data.rs, the same
								// shape that sendText reads.
								JSONArray resultsArray = response.getJSONObject("data").getJSONArray("rs");

								if (handler != null) {
									Message msg = handler.obtainMessage(MESSAGE_REPLACE_LOCAL);
									msg.obj = ChatMessage.fromJsonArray(resultsArray);
									msg.arg1 = localId;
									msg.sendToTarget();
								}
								Log.i("chat_trace", "Track Share Success data:" + response);
							} else {
								if (handler != null) {
									Message msg = handler.obtainMessage(MESSAGE_FAILED_INSTANT);
									msg.arg1 = error;
									msg.arg2 = localId;
									msg.sendToTarget();
								}
								Log.i("chat_trace", "Track 11111 Fail");
							}
						} catch (Exception e) {
							if (handler != null) {
								Message msg = handler.obtainMessage(MESSAGE_FAILED_INSTANT);
								msg.arg2 = localId;
								msg.sendToTarget();
							}
							DebugLog.logError(e.getMessage());
							Log.i("chat_trace", "Track 22222 Fail");
						}
					}
				}
			}
		}
	}

	private long lastRefreshTime = 0;
	private static long refreshIntervalMs = 50;
	/**
	 * Redraws at most once per 50 ms: an event at 1000 ms redraws, one at 1030 ms is skipped and
	 * one at 1060 ms redraws again.
	 */
	private void throttledRefresh (int position) {
		if (System.currentTimeMillis() - lastRefreshTime >= refreshIntervalMs) {
			lastRefreshTime = System.currentTimeMillis();
			adapter.notifyDataSetChanged();
		}
	}


	/**
	 * Loads another user's profile (request 316) behind a cancellable loading dialog. It posts
	 * GET_USER_DATA_SUCCESS with a UserProfile, which opens UserMainActivity, or
	 * GET_USER_DATA_FAIL.
	 */
	private void fetchUserInfo (String uid) {
		LoadingDialog.showLoading(ChatPage.this, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				requestStamp = 0;
			}
		});

		final long stamp = System.currentTimeMillis();
		requestStamp = stamp;

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);
		// The viewer's uid is sent only when the user is logged in.
		if (AccountManager.getInstance().isLoggedIn()) {
			params.put("my_uid", AccountManager.getInstance().getUid());
		}

		// responses of a cancelled or newer request are ignored
		ApiClient.getInstance().sendRequest(316, params, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// Acts only for the newest request that has not been cancelled.
				if (stamp == requestStamp) {
					if (handler != null) {
						Message msg = handler.obtainMessage(GET_USER_DATA_FAIL);
						msg.sendToTarget();
					}
					Log.i("chat_trace", "Track 333333 Fail");
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,  JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				if (stamp == requestStamp) {
					try {
						int error = response.getInt("error");

						if (error == 0) {
							JSONObject userJson = response.getJSONObject("data");
							Message msg = handler.obtainMessage(GET_USER_DATA_SUCCESS);
							msg.obj = UserProfile.parse(userJson);
							Log.i("chat_trace", "Track Share Success data:" + response);
							if (handler != null) {
								msg.sendToTarget();
							}
						} else {
							if (handler != null) {
								Message msg = handler.obtainMessage(GET_USER_DATA_FAIL);
								msg.sendToTarget();
							}
							Log.i("chat_trace", "Track 11111 Fail");
						}
					} catch (Exception e) {
						if (handler != null) {
							Message msg = handler.obtainMessage(GET_USER_DATA_FAIL);
							msg.sendToTarget();
						}
						DebugLog.logError(e.getMessage());
						Log.i("chat_trace", "Track 22222 Fail");
					}
				}
			}
		});
	}

	/**
	 * 发送文字消息
	 * @param content 发送内容
	 * @param localId 信息id
	 */
	private void sendText (String content,final int localId) {
		// Request 1502 sends text. Success posts the server records that replace the local entry;
		// any failure marks the entry for resend, with the server error code in arg1 when there is
		// one.
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("from_uid", AccountManager.getInstance().getUid());
		params.put("to_uid", targetUid);
		params.put("content", content);
		params.put("proto_ver", "2");

		// The new local entry is last, so the second-to-last entry gives the previous message id.
		// A list holding only the new entry sends no anchor.
		if (messages.size() > 1) {
			params.put("last_msg_personal_detail_id", String.valueOf(messages.get(messages.size() - 2).msgId));
		}

		ApiClient.getInstance().sendRequest(1502, params, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (handler != null) {
					Message msg = handler.obtainMessage(MESSAGE_FAILED_INSTANT);
					msg.arg2 = localId;
					msg.sendToTarget();
				}
				Log.i("chat_trace", "Track 333333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,  JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");

					if (error == 0) {
						JSONArray resultsArray = response.getJSONObject("data").getJSONArray("rs");

						if (handler != null) {
							Message msg = handler.obtainMessage(MESSAGE_REPLACE_LOCAL);
							msg.obj = ChatMessage.fromJsonArray(resultsArray);
							msg.arg1 = localId;
							msg.sendToTarget();
						}
						Log.i("chat_trace", "Track Share Success data:" + response);
					} else {
						if (handler != null) {
							Message msg = handler.obtainMessage(MESSAGE_FAILED_INSTANT);
							msg.arg1 = error;
							msg.arg2 = localId;
							msg.sendToTarget();
						}
						Log.i("chat_trace", "Track 11111 Fail");
					}
				} catch (Exception e) {
					if (handler != null) {
						Message msg = handler.obtainMessage(MESSAGE_FAILED_INSTANT);
						msg.arg2 = localId;
						msg.sendToTarget();
					}
					DebugLog.logError(e.getMessage());
					Log.i("chat_trace", "Track 22222 Fail");
				}
			}
		});
	}

	/**
	 * Request 1313 blacklists the given uid for the current account. The results only show a
	 * toast, and the chat stays open.
	 */
	private void addToBlacklist(String blackUid){
		LoadingDialog.showLoading(ChatPage.this);

		HashMap<String, String> params = new HashMap<String, String>();

		params.put("black_uid",blackUid);
		params.put("uid", AccountManager.getInstance().getUid());

		ApiClient.getInstance().sendRequest(1313, params, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (handler != null) {
					Message msg = handler.obtainMessage(BLACKLIST_ADD_FAILED);
					msg.sendToTarget();
				}
				Log.i("chat_trace", "Track 333333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,  JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");

					if (error == 0) {

						Message msg = handler.obtainMessage(BLACKLIST_ADD_SUCCESS);
						Log.i("chat_trace", "Track Share Success data:" + response);
						if (handler != null) {
							msg.sendToTarget();
						}
					} else {
						if (handler != null) {
							Message msg = handler.obtainMessage(BLACKLIST_ADD_FAILED);
							msg.sendToTarget();
						}
						Log.i("chat_trace", "Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if (handler !=null){
						Message msg = handler.obtainMessage(BLACKLIST_ADD_FAILED);
						msg.sendToTarget();
					}
					Log.i("chat_trace", "Track 22222 Fail");
				}
			}
		});
	}

	/**
	 * Scales the image so its sides fall between 50 and 150 dp, cropping very long images. At
	 * density 2 the bounds are 100 and 300 px. An 800 by 600 image scales by 300/800 to 300 by
	 * 225. A 1200 by 200 strip (ratio 6) scales by one half to height 100 and is cropped to its
	 * first 600 source pixels, giving 300 by 100.
	 */
	private String createThumbnail (String path) {
		String result = "";

		Bitmap src = BitmapUtil.loadBitmapFromPath(path);
		float maxSide = 150.0F * DensityUtil.density;
		float minSide = 50.0F * DensityUtil.density;
		float width = src.getWidth();
		float height = src.getHeight();
		float ratio;
		Matrix matrix = new Matrix ();
		if (width > height) {
			ratio = width / height;
			// Beyond 3:1, the short side is fixed at minSide and the long side is cut to what fits
			// in maxSide after scaling.
			if (ratio > 3) {
				float scale = height / minSide;
				matrix.postScale(1 / scale, 1 / scale);
				if (width / scale > maxSide) {
					width = scale * maxSide;
				}
			} else if (ratio >= 1) {
				// Within 3:1, the long side is checked first. If it is too short, the image scales
				// up by the short side; if too long, it scales down to maxSide; if the short side
				// is below minSide, it scales up; otherwise the size is kept.
				if (width < minSide) {
					float scale = height / minSide;
					matrix.postScale(1 / scale, 1 / scale);
				} else if (width > maxSide) {
					float scale = width / maxSide;
					matrix.postScale(1 / scale, 1 / scale);
				} else if (height < minSide) {
					float scale = height / minSide;
					matrix.postScale(1 / scale, 1 / scale);
				} else {
					matrix.postScale(1, 1);
				}
			}
		} else {
			// Same rules with width and height swapped; square images take this branch.
			ratio = height / width;
			if (ratio > 3) {
				float scale = width / minSide;
				matrix.postScale(1 / scale, 1 / scale);
				if (height / scale > maxSide) {
					height = scale * maxSide;
				}
			} else if (ratio >= 1) {
				if (height < minSide) {
					float scale = width / minSide;
					matrix.postScale(1 / scale, 1 / scale);
				} else if (height > maxSide) {
					float scale = height / maxSide;
					matrix.postScale(1 / scale, 1 / scale);
				} else if (width < minSide) {
					float scale = width / minSide;
					matrix.postScale(1 / scale, 1 / scale);
				} else {
					matrix.postScale(1, 1);
				}
			}
		}
		int widthInt = (int) width;
		int heightInt = (int) height;
		try {
			// Crops the source to widthInt by heightInt from the top-left and applies the scale in
			// one step.
			Bitmap bitmap = Bitmap.createBitmap (src, 0, 0, widthInt, heightInt, matrix, true);
			// A millisecond-stamped name keeps each thumbnail file distinct.
			result = AppInitializer.getImageDir() + "/thumbnail" + System.currentTimeMillis() + ".jpg";
			File file = new File (result);
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();
			// Both bitmaps are recycled after the JPEG is written. On an exception, the method
			// returns an empty path.
			if (src != null && !src.isRecycled()){
				src.recycle();
			}
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
			result = "";
		}

		return result;
	}

	/**
	 * What codes handled by ChatHandler; the values only need to be distinct from one another.
	 */
	private static final int MESSAGE_LIST_LOADED = 3;
	private static final int MESSAGE_LIST_FAILED = 4;
	private static final int MESSAGE_REPLACE_LOCAL = 8;
	private static final int MESSAGE_FAILED_INSTANT = 9;
	private static final int BLACKLIST_ADD_SUCCESS = 164;
	private static final int BLACKLIST_ADD_FAILED = 165;
	private static final int GET_USER_DATA_SUCCESS = 14;
	private static final int GET_USER_DATA_FAIL = 15;
	private static final int REFRESH_MESSAGES = 45;

	/**
	 * Codes for taps on list rows: arg1 carries the index into messages, and for images arg2
	 * carries the chat type.
	 */
	private static final int CHAT_TYPE_BANNER = 100002;
	private static final int CHAT_TYPE_MORE = 100003;
	private static final int CHAT_TYPE_HEAD = 100004;
	private static final int CHAT_TYPE_RETRY = 100005;
	private static final int CHAT_TYPE_RESEND = 100006;
	private static final int CHAT_TYPE_COPY = 100007;
	private static final int CHAT_TYPE_IMAGE = 100008;

	/**
	 * Applies every result to the list on the main thread. It holds the page weakly and returns
	 * early if that reference is empty, but its branches read and change the outer page's fields
	 * directly.
	 */
	private class ChatHandler extends Handler {
		private WeakReference<ChatPage> pageRef = null;
		ChatHandler (ChatPage page) {
			pageRef = new WeakReference<ChatPage>(page);
		}
		@Override
		public void handleMessage(Message msg) {
			if (pageRef == null || pageRef != null && pageRef.get() == null) return;
			final ChatPage parent = pageRef.get();
			switch (msg.what) {
				case MESSAGE_LIST_LOADED: {
					LoadingDialog.dismissLoading();
					// Clearing the flag here reopens loadMessages for the next scroll or poll.
					requesting = false;

					List<ChatMessage> newMessages = (List<ChatMessage>) msg.obj;
					int position = msg.arg1;

					if (newMessages != null) {
						// arg1 1 means an older page, which goes to the front. Fewer than ten
						// entries means the start of history, so the header and its scroll trigger
						// go away.
						if (position == 1) {
							if (newMessages.size() < 10) {
								hasMore = false;
								listView.removeHeaderView(headerView);
							}

							messages.addAll(0, newMessages);
							refreshList(newMessages.size());
						} else {
							// A poll with nothing new leaves the list untouched and skips the
							// empty-state check.
							if (newMessages.size() == 0) {
								break;
							} else {
								appendMessages (newMessages);
								refreshList(scrollToBottom);
							}
						}
						// If the list is still empty after a load, the header shows a greeting
						// hint instead.
						if (messages.size() == 0) {
							headerLoadMore.showEmpty("来打个招呼吧", R.drawable.no_comment);
						}
					}
					break;
				}

				case MESSAGE_LIST_FAILED: {
					LoadingDialog.dismissLoading();
					requesting = false;

					int position = msg.arg1;

					// arg1 1 marks a first-time load and fails silently. Otherwise an empty chat
					// closes the page, and a loaded one shows a toast and jumps to the top.
					if (position != 1) {
						if (messages.size() == 0) {
							ToastUtil.showMessage("聊天加载失败");
							ChatPage.this.finish();
						} else {
							ToastUtil.showMessage("网络连接失败，请检查网络");
							listView.setSelection(1);
						}
					}
					break;
				}

				case MESSAGE_REPLACE_LOCAL: {
					LoadingDialog.dismissLoading();
					List<ChatMessage> newMessages = (List<ChatMessage>) msg.obj;

					// Drops the local entry for this local id before adding the server copies,
					// which appendMessages de-duplicates by msgId.
					for (int i = 0; i < messages.size(); i++) {
						if (messages.get(i).localId == msg.arg1) {
							messages.remove(i);
						}
					}

					appendMessages (newMessages);
					refreshList(scrollToBottom);
					listView.setSelection(130);
					break;
				}

				case MESSAGE_FAILED_INSTANT: {
					LoadingDialog.dismissLoading();

					int errorCode = msg.arg1;
					// 16006 and 16007 go to the shared ErrorHandler, and 15011 means the
					// recipient's settings forbid messages. Upload failures leave arg1 at 0 and
					// get the generic toast.
					if (errorCode == 16006 || errorCode == 16007) {
						ErrorHandler.handleError(pageRef.get(), msg.arg1);
					} else if (errorCode == 15011) {
						ToastUtil.showMessage("由于对方的设置，你不能私信他");
					} else {
						ToastUtil.showMessage("网络连接失败，请检查网络");
					}

					// Flags the entry so its row can offer resend; the entry itself stays in the
					// list.
					for (int i = 0; i < messages.size(); i++) {
						if (messages.get(i).localId == msg.arg2) {
							messages.get(i).resend = true;
						}
					}

					refreshList(scrollToBottom);
					break;
				}
				case BLACKLIST_ADD_SUCCESS: {
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage("已加入黑名单");
					break;
				}
				case BLACKLIST_ADD_FAILED: {
					LoadingDialog.dismissLoading();
					// No error code is attached to this what code's messages, so ErrorHandler
					// receives 0.
					ErrorHandler.handleError(pageRef.get(), msg.arg1);
					break;
				}
				case GET_USER_DATA_SUCCESS: {
					LoadingDialog.dismissLoading();
					if (msg.obj != null) {
						if (msg.obj instanceof UserProfile) {
							Intent intent = new Intent(pageRef.get(), UserMainActivity.class);
							// The profile travels through DataCache; only the cache id goes into
							// the intent.
							int cacheId = DataCache.getInstance().put(msg.obj);
							intent.putExtra("intent_key_datacache_id", cacheId);
							ChatPage.this.startActivity(intent);
							pageRef.get().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
						}
					}
					break;
				}
				case GET_USER_DATA_FAIL: {
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage("用户数据获取错误");
					break;
				}
				case CHAT_TYPE_IMAGE: {
					int msgIndex = msg.arg1;
					int chatType = msg.arg2;
					Intent intent = new Intent(context, ImageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					intent.putExtra("chat_type", chatType);
					// Chat type 4 passes the message's image and 5 its expression. Other types
					// open ImageActivity without a bean.
					switch (chatType) {
						case 4: {
							intent.putExtra("bean", messages.get(msgIndex).image);
							break;
						}
						case 5: {
							intent.putExtra("bean", messages.get(msgIndex).expression);
							break;
						}
					}
					ChatPage.this.startActivity(intent);
					break;
				}
				case CHAT_TYPE_BANNER: {
					ChatMessage message = messages.get(msg.arg1);
					// linkType 1 opens the in-app web view with share data. Module 30 enables
					// banner comments, and modules 20, 21, 28 and 29 enable dynamic comments with
					// the module passed on. linkType 2 hands the URL to RiceDonateUrlClient; other
					// values do nothing.
					if (message.linkType == 1) {
						Intent intent = new Intent(pageRef.get(), BannerWebViewActivity.class);
						intent.putExtra("share_title", message.share.title);
						intent.putExtra("share_summary", message.share.summary);
						intent.putExtra("share_img_url", message.share.imgUrl);
						intent.putExtra("share_url", message.share.url);
						intent.putExtra("share_weibo_summary", message.share.weiboSummary);
						intent.putExtra("share_weibo_img_url", message.share.imgUrlWeibo);
						intent.putExtra("has_close", true);
						if (message.module == 30) {
							intent.putExtra("has_comment", true);
							intent.putExtra("banner_id", message.moduleId);
						} else if (message.module == 20 || message.module == 21 ||
								message.module == 28 || message.module == 29) {
							intent.putExtra("has_comment", true);
							intent.putExtra("dynamic_id", message.moduleId);
							intent.putExtra("forward_module", message.module);
						} else {
							intent.putExtra("has_comment", false);
						}

						intent.putExtra("web_url", message.additionalUrl);
						intent.putExtra("jump_back_name", message.barTitle);
						ChatPage.this.startActivity(intent);
					} else if (message.linkType == 2) {
						RiceDonateUrlClient urlClient = new RiceDonateUrlClient(pageRef.get());
						urlClient.handleUrl(message.additionalUrl);
					}
					break;
				}
				case CHAT_TYPE_MORE: {
					int position = msg.arg1;
					// Indexes outside the current list are ignored, since the list may have
					// changed since the tap.
					if (position >= 0 && position < messages.size()) {
						String url = messages.get(position).moreUrl;
						RiceDonateUrlClient urlClient = new RiceDonateUrlClient(pageRef.get());
						// URLs the client cannot route open in a plain web view with sharing
						// turned off.
						if (!urlClient.handleUrl(url)) {
							Intent intent = new Intent(pageRef.get(), BannerWebViewActivity.class);
							intent.putExtra("web_url", url);
							intent.putExtra("has_close",true);
							intent.putExtra("has_share", false);
							ChatPage.this.startActivity(intent);
						}
					}
					break;
				}
				case CHAT_TYPE_HEAD: {
					int position = msg.arg1;
					if (position >= 0 && position < messages.size()) {
						String uid = messages.get(position).uid;
						if (!TextUtils.isEmpty(uid)) {
						    // Profiles of user type 22 load through InstitutionLoader; all others
						    // go through fetchUserInfo.
						    if(messages.get(position).userType == 22){
                                InstitutionLoader.getInstance().loadInstitution(parent, 2, uid);
                            }else {
                                fetchUserInfo(uid);
                            }
						}
					}
					break;
				}
				case CHAT_TYPE_RETRY: {
					final int msgIndex = msg.arg1;
					SelectDialog dialog = new SelectDialog(pageRef.get());
					dialog.addButton(0, "重新发送", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Reusing the entry's local id lets MESSAGE_REPLACE_LOCAL or
							// MESSAGE_FAILED_INSTANT find this entry again.
							sendText(NumberFormatUtils.encodeContent(messages.get(msgIndex).content), messages.get(msgIndex).localId);
						}
					}).buildContent().show();
					break;
				}
				case CHAT_TYPE_RESEND: {
					final int msgIndex = msg.arg1;
					SelectDialog dialog = new SelectDialog(pageRef.get());
					dialog.addButton(0, "重新发送", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The stored request map (uploadParams) and file path (filePath) are
							// reused. The original local id is passed too, so progress events
							// reach the same entry.
							messages.get(msgIndex).resend = false;
							ApiClient.getInstance().downloadFile(1502,
									AppUtils.parseParamMap(messages.get(msgIndex).uploadParams),
									messages.get(msgIndex).filePath,
									messages.get(msgIndex).localId);
						}
					}).buildContent().show();
					break;
				}
				case CHAT_TYPE_COPY: {
					final int msgIndex = msg.arg1;
					SelectDialog dialog = new SelectDialog(pageRef.get());
					dialog.addButton(0, "复制", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
							// Copies the raw stored text, not the encoded form that was sent to
							// the server.
							ClipData clip = ClipData.newPlainText("code", messages.get(msgIndex).content);
							clipboard.setPrimaryClip(clip);
						}
					}).buildContent().show();
					break;
				}
				case REFRESH_MESSAGES: {
					// Polls forward for newer messages. While another list request is running this
					// tick is skipped, but the next one is still scheduled.
					loadMessages(false, true);

					if (handler != null) {
						handler.sendMessageDelayed(handler.obtainMessage(REFRESH_MESSAGES), 10000);
					}
					break;
				}
			}
		}
	}

}
