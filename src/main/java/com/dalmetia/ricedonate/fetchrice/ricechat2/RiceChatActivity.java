/*
 * Runs a weekly phone-call screen where the user keeps up to six contacts, dials them from a
 * two-column grid, and each confirmed call asks the server for rice, with the week's progress
 * shown as six header avatars. Network callbacks and adapter actions report through ChatHandler
 * messages, which update the shared contacts list and stats on the main thread and usually end in
 * refreshUi. Both grids render the same contacts list, which ends in one empty slot while fewer
 * than six contacts are stored; the edit panel drops that slot and hideEditPanel restores it. A
 * dial is completed later, in onResume, by checking pendingCall.
 */
package com.dalmetia.ricedonate.fetchrice.ricechat2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.BitmapUtil;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.model.MainNavigator;
import com.dalmetia.ricedonate.fetchrice.ricechat.contact.ContactStore;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.SlideAnimation;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.ArrowGuideDialog;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.FetchriceConsDayDialog2;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.framework.widgets.dialog.SelectDialog;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.main.page.FetchRicePage;
import com.dalmetia.ricedonate.message.pullmsg.PullAlarmScheduler;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ShareBean;
import com.dalmetia.ricedonate.self.page.PickHeadPhotoActivity;
import com.dalmetia.ricedonate.share.helper.ShareTypeEvent;
import com.dalmetia.ricedonate.share.helper.SocialShare;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class RiceChatActivity extends MBaseActivity implements View.OnClickListener {

	/**
	 * Message codes for ChatHandler. The pick, photo, dial and delete codes are never sent from
	 * this file; the handler is handed to both adapters through setHandler.
	 */
	public static final int HANDLE_LOAD_SUCCESS = 1;
	public static final int HANDLE_LOAD_FAILURE = 2;
	public static final int HANDLE_DA_IN = 5;
	public static final int HANDLE_DA_FAIL = 6;
	public static final int HANDLE_CHOOSE_PHOTO = 160;
	public static final int HANDLE_DIAL_SURE = 161;
	public static final int HANDLE_UPDATE_CALL_RESULT = 162;
	public static final int HANDLE_DELETE = 163;
	public static final int HANDLE_PICK_CONTACT = 159;
	private RecyclerView chatList;
	private RecyclerView editList;
	private ContactAdapter chatAdapter;
	private ContactAdapter editAdapter;
	private View header, footer;
	private TextView callTimesText, mostRiceText, totalText;
	private TextView contactNumText, editContactNumText;
	private View editIcon, editHeadBlank;
	private View editPanel;
	private View loadFailLayout;
	/** 确认编辑的按钮 */
	private View finishEditButton;
	/** 从header传至editPanel的偏移值*/
	private int editOffset = 0;

	/**
	 * Six header images, one per call allowed each week; refreshUi highlights the first
	 * thisWeekCount of them.
	 */
	private RoundImageView[] avatars;

	/**
	 * One list shared by both adapters and by ContactManager.saveContacts. It may end with an
	 * empty Contact (hasNoPhone true) that acts as the add slot.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();

	/**
	 * Replaced on HANDLE_LOAD_SUCCESS. requestRice writes its counts straight from the network
	 * callback, and HANDLE_DA_IN then saves them.
	 */
	private ChatStats stats;

	/**
	 * Created in onCreate before any dial can happen. It holds index, name, number and call time
	 * between dialing and onResume.
	 */
	private CallRecord pendingCall;

	/**
	 * Set while a rice request is in flight, so a second requestRice call is ignored until the
	 * callback clears it.
	 */
	private boolean requesting = false;

	public static final int REQUEST_PICK_CONTACT = 1;
	public static final int REQUEST_PICK_HEAD_PHOTO = 3;

	private ChatHandler handler;
	/**
	 * Runs on the looper of the thread that built it in onCreate. It reads the activity through a
	 * weak reference and returns early once that reference is cleared.
	 */
	private class ChatHandler extends Handler{

		private WeakReference<RiceChatActivity> activityRef;

		ChatHandler(RiceChatActivity activity){
			activityRef = new WeakReference<RiceChatActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			final RiceChatActivity activity = activityRef.get();
			if(activity==null){
				return;
			}
			switch (msg.what) {
				case HANDLE_LOAD_SUCCESS:
					LoadingDialog.dismissLoading();
					// The server's stats replace the locally loaded ones before the UI is redrawn.
					stats = (ChatStats) msg.obj;
					refreshUi();
					findViewById(R.id.tv_blank).setVisibility(View.GONE);
					break;
				case HANDLE_LOAD_FAILURE:
					// Shows the retry layout. Its button calls fetchChatInfo again through
					// onClick.
					loadFailLayout.setVisibility(View.VISIBLE);
					LoadingDialog.dismissLoading();
					ErrorHandler.handleError(activity, msg.arg1);
					break;
				case HANDLE_DA_IN:
					LoadingDialog.dismissLoading();
					// stats already holds the new counts written by requestRice, so this only
					// persists them.
					stats.save();
					refreshUi();
					ToastUtil.showToast("获得 " + msg.arg2 + "粒米", true);
					ProgramState.reset();
					PullAlarmScheduler.scheduleBackLongPull(DonateApplication.getInstance().getApplicationContext());
					PrefsUtil.putLong2("wake_up_silence",
							"back_long_time", System.currentTimeMillis());
					break;
				case HANDLE_DA_FAIL:
					LoadingDialog.dismissLoading();
					refreshUi();
					// arg1 holds the server error code, and is 0 for network or parse failures.
					// 9002 gives a weekly-cap toast, 9003 a guest-usage dialog, and anything else
					// a retry dialog for the same contact position in arg2.
					if(msg.arg1==9002){
						ToastUtil.showMessage("本周已达到获米上限");
					}else if(msg.arg1==9003){
						new RiceAlertDialog.Builder(activity).setTitle("米聊聊停用").setMessage("你已经用游客身份使用过多米聊聊，请注册登陆后再使用").setPositiveButton("确定", (DialogInterface.OnClickListener) null).create().show();
					}else{
						showLoadFailDialog(msg.arg2);
					}
					break;
				case HANDLE_PICK_CONTACT:
					pickContact();
					break;
				case HANDLE_CHOOSE_PHOTO:
					// Remembered so onActivityResult knows which contact receives the cropped head
					// photo.
					editingIndex = msg.arg1;
					new SelectDialog(activity).addButton(0, "拍照",
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									// The camera option passes 2 and the album option passes 1 as
									// pick_app to PickHeadPhotoActivity.
									pickHeadPhoto(2);
								}
							}).addButton(1, "从相册选择",
							new OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									pickHeadPhoto(1);
								}
							}).buildContent().show();
					break;
				case HANDLE_UPDATE_CALL_RESULT:
					// The list may have been edited while the call was in progress. The call only
					// counts if the slot still has the same name and number that were dialed;
					// otherwise it is discarded.
					Contact contact = contacts.get(pendingCall.index);
					if (contact.hasNoPhone() || !contact.name.equals(pendingCall.name) || !contact.phoneNumber.equals(pendingCall.phoneNumber)) {
						//当前索引的联系人已不存在，或已被修改，拨打后的电话无效
						ToastUtil.showMessage("通话结果已失效");
					}else{
						recordCall(pendingCall.index, pendingCall.callTime);
					}
					// Cleared in both branches, so one call is never counted twice.
					pendingCall.clear();
					break;
				case HANDLE_DIAL_SURE: {
					// The tapped contact arrives in obj and its position in arg1. Confirming the
					// dialog dials through pendingCall, which records what onResume will later
					// check.
					final Contact number = (Contact) msg.obj;
					final int index = msg.arg1;
					OnClickListener onClickListener = new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								pendingCall.dial(index, number.name, number.phoneNumber, activity);
							} catch (Exception e) {
								DebugLog.logError(e.getMessage());
							}
						}
					};
					new RiceAlertDialog.Builder(activity)
						.setTitle(number.phoneNumber)
						.setMessage("")
						.setPositiveButton("呼叫", onClickListener)
						.setNegativeButton("取消", null).create().show();
				}
				break;
				case HANDLE_DELETE: {
					// Deletion waits for confirmation in the dialog.
					final int index = msg.arg1;
					OnClickListener onClickListener = new OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							deleteContact(index);
						}
					};
					new RiceAlertDialog.Builder(activity).setTitle("删除联系人").setMessage("确定删除此联系人？").setPositiveButton("确定", onClickListener).setNegativeButton("取消", null)
							.create().show();
				}
				break;
			}
		}
	}

	/**
	 * Builds two grids over the same contacts list. The chat grid has the stats header and footer.
	 * The edit grid uses editMode and its own footer and has no header, so the two grids count
	 * positions differently.
	 */
	private void initViews() {
		((TextView) findViewById(R.id.title)).setText("米聊聊");
		findViewById(R.id.btn_back).setOnClickListener(this);

		avatars = new RoundImageView[6];

		chatList = (RecyclerView) findViewById(R.id.rv_chat);
		chatList.setHasFixedSize(true);

		initHeader();
		initFooter();

		chatAdapter = new ContactAdapter<Contact>(activity,R.layout.rice_chat_item, contacts);
		chatAdapter.setHandler(handler);
		chatAdapter.addHeaderView(header);
		chatAdapter.addFooterView(footer);
		// Two columns, so the header and footer presumably span via the adapter; contacts sit two
		// per row.
		chatList.setLayoutManager(new GridLayoutManager(this,2));
		chatList.setAdapter(chatAdapter);

		editPanel = findViewById(R.id.ll_edit);
		editHeadBlank = findViewById(R.id.tv_edit_head_blank);
		editList = (RecyclerView) findViewById(R.id.rv_edit);
		editList.setHasFixedSize(true);
		editAdapter = new ContactAdapter<Contact>(activity,R.layout.rice_chat_item, contacts);
		editAdapter.editMode = true;
		editAdapter.setHandler(handler);
		View editFooter = getLayoutInflater().inflate(R.layout.chat_edit_footer, null);
		editAdapter.addFooterView(editFooter);
		editList.setLayoutManager(new GridLayoutManager(this,2));
		editList.setAdapter(editAdapter);

		loadFailLayout = (LinearLayout) findViewById(R.id.ll_webload_fail);
		findViewById(R.id.tv_click_try_again_webload).setOnClickListener(this);
	}

	/**
	 * The retry button shows the loading dialog again and repeats requestRice for the same
	 * position.
	 */
	private void showLoadFailDialog(final int position) {

		OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				LoadingDialog.showLoading(activity);
				dialog.dismiss();
				requestRice(position);
			}
		};

		OnClickListener onCancelClick = new OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		};

		if (this != null && !isFinishing()) {
			RiceAlertDialog dialog = null;
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}

			// The same message is shown for every error code that is not 9002 or 9003, including
			// server errors.
			dialog = new RiceAlertDialog.Builder(this).setTitle("很抱歉，获米失败").setMessage("当前网络状况不佳，无法成功获米。请不要关闭当前页面，检查网络连接，再点击下方按钮「再试一次」")
					.setPositiveButton("再试一次", onClickListener).setNegativeButton("取消", onCancelClick).create();

			dialog.show();
		}
	}

		/**
		 * Reports the chosen share channel under the rice_daily module. The response is only
		 * logged or read, and nothing changes in the UI.
		 */
		private void uploadTrack(String s_sc) {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("module", "rice_daily");
			params.put("s_sc", s_sc);
			params.put("uid", AccountManager.getInstance().getUid());
			ApiClient.getInstance().sendRequest(1702, params,
	                new JsonResponseHandler() {

	                    @Override
	                    public void onFailure(int arg0, Header[] arg1,
	                                          Throwable arg2, JSONObject arg3) {
	                        super.onFailure(arg0, arg1, arg2, arg3);
	                        Log.i("track_log", "Track Statistics upload Fail");
	                    }

	                    @Override
	                    public void onSuccess(int arg0, Header[] arg1,
	                                          JSONObject arg2) {
	                        super.onSuccess(arg0, arg1, arg2);
	                        try {
	                            arg2.getInt("error");
	                        } catch (Exception e) {
	                        }
	                    }

	                });
		}

	/**
	 * editContactNumText and finishEditButton come from the activity layout, not the header,
	 * because they belong to the edit panel.
	 */
	private void initHeader() {
		header = getLayoutInflater().inflate(R.layout.rice_chat_header, null);
		contactNumText = (TextView) header.findViewById(R.id.tv_contact_num);
		editContactNumText = (TextView) findViewById(R.id.tv_contact_num_edit);
		editIcon = header.findViewById(R.id.iv_edit);
		editIcon.setOnClickListener(this);
		finishEditButton = findViewById(R.id.tv_finish_edit);
		finishEditButton.setOnClickListener(this);
		callTimesText = (TextView) header.findViewById(R.id.tv_call_times);
		mostRiceText = (TextView) header.findViewById(R.id.tv_most_rice);
		avatars[0] = (RoundImageView) header.findViewById(R.id.av_master_1);
		avatars[1] = (RoundImageView) header.findViewById(R.id.av_master_2);
		avatars[2] = (RoundImageView) header.findViewById(R.id.av_master_3);
		avatars[3] = (RoundImageView) header.findViewById(R.id.av_master_4);
		avatars[4] = (RoundImageView) header.findViewById(R.id.av_master_5);
		avatars[5] = (RoundImageView) header.findViewById(R.id.av_master_6);
	}

	/**
	 * Reads the contact's photo row from the contacts data table (data15 holds the photo blob).
	 * Returns null when there is no row or the blob is empty, for example when the contact has no
	 * picture.
	 */
	private Bitmap loadContactPhoto(String contactID) {

		Uri uri = Uri.parse("content://com.android.contacts/data");
		Cursor cursor = getContentResolver()
				.query(uri, null,
						"contact_id = ? AND mimetype = ?",
						new String[] {contactID, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
						null);
		// Starts as an empty array so a missing row falls through to the length check and returns
		// null.
		byte[] bitmapData = new byte[] {};
		if (cursor.moveToFirst()) {
			int column_index = cursor.getColumnIndex("data15");
			bitmapData = cursor.getBlob(column_index); // 获取的图片二进制数据
		}

		cursor.close();
		Bitmap bitmap = null;
		if (bitmapData != null && bitmapData.length != 0) {
			bitmap = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
		}

		return bitmap;
	}


	/**
	 * Returns via onActivityResult with REQUEST_PICK_HEAD_PHOTO and a headfile_tmp path.
	 */
	private void pickHeadPhoto(int pick_app) {
		Intent i = new Intent(RiceChatActivity.this, PickHeadPhotoActivity.class);
		i.putExtra("pick_app", pick_app);
		startActivityForResult(i, REQUEST_PICK_HEAD_PHOTO);
	}

	private void initFooter() {
		footer = getLayoutInflater().inflate(R.layout.rice_chat_footer, null);
		totalText = (TextView) footer.findViewById(R.id.tv_total);
	}

	/**
	 * Stored per user under a key built from the md5 uid. Reaching six also stamps
	 * finished_time2_, which onCreate compares with the current week to decide whether to zero the
	 * count.
	 */
	private void saveWeekCallNum(int num) {
		PrefsUtil.putInt2("chat", "this_week_num_" + AccountManager.getInstance().getUidMd5(), num);
		if (num == 6) {
			PrefsUtil.putLong2("chat", "finished_time2_" + AccountManager.getInstance().getUidMd5(), System.currentTimeMillis());
		}
	}

	/**
	 * Pushes the list into both adapters, persists it, and redraws the header. For example, with
	 * thisWeekCount 2 the text reads 2/6, avatars 0 and 1 use the focus drawable, and 2 to 5 use
	 * the plain one. It also rewrites the saved weekly count each time.
	 */
	private void refreshUi() {
		chatAdapter.setData(contacts);
		chatAdapter.notifyDataSetChanged();
		editAdapter.setData(contacts);
		editAdapter.notifyDataSetChanged();
		ContactManager.saveContacts(contacts);

		if (stats.thisWeekCount == 6) {
			callTimesText.setText("不止 6 个电话，更有满满的爱");
			mostRiceText.setText("本周已获满 1500 粒米");
		} else {
			callTimesText.setText("本周已打 " + stats.thisWeekCount + "/6 次电话");
			mostRiceText.setText("每周最多可获 1500 粒米");
		}
		saveWeekCallNum(stats.thisWeekCount);

		totalText.setText("累计拨打 " + stats.totalCount + " 次电话");

		for (int i = 0; i < 6; i++) {
			if (i < stats.thisWeekCount) {
				avatars[i].setImage(getResources().getDrawable(R.drawable.rice_chat_monster_focus));
			} else {
				avatars[i].setImage(getResources().getDrawable(R.drawable.rice_chat_monster));
			}
		}

		// Takes the count from ContactManager, not contacts.size(), because the list may include
		// the empty add slot.
		updateContactCount(ContactManager.countContacts());
	}

	/**
	 * showPickError receives raw 0, 1 or 2 from onActivityResult. 1 gives the permission dialog, 2
	 * the empty-number dialog, and 0 falls through to a generic toast.
	 */
	private static final int ERR_MANIFEST = 1;
	private static final int ERR_NULL = 2;

	private void showPickError(int error) {
		if (error == ERR_MANIFEST) {
			OnClickListener onClickListener = new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					openCallPermissionHelp();
				}
			};

			new RiceAlertDialog.Builder(activity).setIconRes(R.drawable.dialog_right).setTitle("需要打开通讯录及电话权限")
					.setMessage("请在系统「设置」中允许米公益访问「通讯录」及「电话」，也可点击下方按钮查看设置方法。").setPositiveButton("查看方法", onClickListener).setNegativeButton("取消", null)
					.create().show();
		} else if (error == ERR_NULL) {
			new RiceAlertDialog.Builder(this).setTitle("添加失败").setMessage("联系人号码为空").setPositiveButton("重新添加", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					pickContact();
				}
			}).setNegativeButton("取消", null).create().show();
		} else {
			ToastUtil.showMessage("联系人数据错误");
		}
	}

	/**
	 * Removes the add slot so the edit grid shows only real contacts. The panel's blank is sized
	 * to the edit icon's screen height minus 33dp, for example 300px minus 66px at density 2 gives
	 * 234. The panel fades in over 200ms, and only then does the blank slide to 49dp over 300ms.
	 */
	private void showEditPanel() {

		removePlaceholder();
		editAdapter.notifyDataSetChanged();

		int[] pos = new int[2];
		editIcon.getLocationOnScreen(pos);

		LinearLayout.LayoutParams listParams = (LinearLayout.LayoutParams) editList.getLayoutParams();
		listParams.leftMargin = DensityUtil.dpToPx(11.5f);
		listParams.rightMargin = DensityUtil.dpToPx(11.5f);
		editList.setLayoutParams(listParams);

		editOffset = pos[1] - DensityUtil.dpToPx(33f);
		// An icon scrolled above the top would give a negative height, so the value is clamped to
		// 0.
		if (editOffset < 0) {
			editOffset = 0;
		}

		LinearLayout.LayoutParams blankParams = (LinearLayout.LayoutParams) editHeadBlank.getLayoutParams();
		blankParams.height = editOffset;
		editHeadBlank.setLayoutParams(blankParams);

		final Animation blankSlide =
				new SlideAnimation(editHeadBlank, editOffset, DensityUtil.dpToPx(49f), 300);
		blankSlide.setFillAfter(true);

		AlphaAnimation inAlpha = new AlphaAnimation(0f, 1f);
		inAlpha.setFillAfter(true);
		inAlpha.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				editHeadBlank.startAnimation(blankSlide);
			}
		});
		inAlpha.setDuration(200);

		editPanel.startAnimation(inAlpha);
	}

	/**
	 * Ignores out-of-range indexes. The displayed count is lowered before removal, using
	 * ContactManager's count, and the cached avatar bitmap keyed by the phone number is deleted.
	 */
	private void deleteContact(int index) {

		if (contacts.size() > index) {
			updateContactCount(ContactManager.countContacts() - 1);

			AppUtils.deleteCachedBitmap("rice_chat_" + contacts.get(index).phoneNumber);
			// The edit adapter is told about the removal and the shifted range before the list
			// changes.
			editAdapter.notifyItemRemoved(index);
			editAdapter.notifyItemChanged(index,editAdapter.getItemCount());
			contacts.remove(index);
			ContactManager.saveContacts(contacts);
			// Deleting the last contact closes the edit panel through the finish button's click
			// path, which also saves.
			if (contacts.size() == 0) {
				finishEditButton.callOnClick();
			}

			chatAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reverse of showEditPanel. The add slot is restored for the chat grid, the blank slides from
	 * 49dp back to editOffset, then the panel fades out over 200ms and is left INVISIBLE.
	 */
	private void hideEditPanel() {

		addPlaceholder();
		chatAdapter.notifyDataSetChanged();

		// Clears fill-after state left from showEditPanel so the new animations start from a clean
		// state.
		editPanel.clearAnimation();
		editHeadBlank.clearAnimation();
		editPanel.setVisibility(View.VISIBLE);

		final AlphaAnimation outAlpha = new AlphaAnimation(1f, 0f);
		outAlpha.setFillAfter(true);
		outAlpha.setDuration(200);
		outAlpha.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				editPanel.setVisibility(View.INVISIBLE);
				editPanel.clearAnimation();
				editHeadBlank.clearAnimation();
			}
		});

		Animation slideAnimation = new SlideAnimation(editHeadBlank, DensityUtil.dpToPx(49f), editOffset, 300);
		slideAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				editPanel.startAnimation(outAlpha);
			}
		});

		slideAnimation.setFillAfter(true);
		editHeadBlank.startAnimation(slideAnimation);
	}

	/**
	 * With zero contacts the edit icon is hidden, so the edit panel cannot be opened empty.
	 */
	private void updateContactCount(int num) {
		if (num == 0) {
			editIcon.setVisibility(View.INVISIBLE);
			contactNumText.setText("还未添加联系人");
			editContactNumText.setText("还未添加联系人");
		} else {
			editIcon.setVisibility(View.VISIBLE);
			contactNumText.setText("已有 " + num + " 个联系人");
			editContactNumText.setText("已有 " + num + " 个联系人");
		}
	}

	/**
	 * Sends uid with proto_ver 2. On error 0 it copies this_week_num and total into stats and
	 * posts HANDLE_DA_IN carrying the position and the rice amount. A nonzero error posts
	 * HANDLE_DA_FAIL with that code in arg1. Network or parse failures leave arg1 at 0, which
	 * leads to the retry dialog.
	 */
	private void requestRice(final int position) {
		if (!requesting) {
			requesting = true;
			LoadingDialog.showLoading(this);
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("uid", AccountManager.getInstance().getUid());
			params.put("proto_ver","2");
			ApiClient.getInstance().sendRequest(404, params,
					new JsonResponseHandler() {

						@Override
						public void onFailure(int arg0, Header[] arg1, Throwable arg2, JSONObject arg3) {
							super.onFailure(arg0, arg1, arg2, arg3);
							// Cleared before posting, so a retry from the failure dialog is
							// accepted.
							requesting = false;
							if (handler != null) {
								Message msg = handler.obtainMessage(HANDLE_DA_FAIL);
								msg.arg2 = position;
								msg.sendToTarget();
							}
							Log.i("track_log", "Track 33333 Fail");
						}

						@Override
						public void onSuccess(int arg0, Header[] arg1, JSONObject arg2) {
							super.onSuccess(arg0, arg1, arg2);
							requesting = false;
							try {

								int error = arg2.getInt("error");
								if (error == 0) {
									JSONObject object = arg2.getJSONObject("data");
									int rice = object.getInt("rice");
									stats.thisWeekCount = object.getInt("this_week_num");
									stats.totalCount = object.getInt("total");
									if (handler != null) {
										Message msg = handler.obtainMessage(HANDLE_DA_IN);
										msg.arg1 = position;
										msg.arg2 = rice;
										msg.sendToTarget();
									}
									DialogManager dialogManager = DialogManager.getInstance();
									// The full response is also passed to DialogManager, which may
									// show its own dialog from it.
									dialogManager.handleResponse(arg2);
									Log.i("track_log", "Track Share Success data:" + arg2);
								} else {
									if (handler != null) {
										Message msg = handler.obtainMessage(HANDLE_DA_FAIL);
										msg.arg1 = error;
										msg.arg2 = position;
										msg.sendToTarget();
									}

									Log.i("track_log", "Track 11111 Fail");
								}

							} catch (Exception e) {
								if (handler != null) {
									Message msg = handler.obtainMessage(HANDLE_DA_FAIL);
									msg.arg2 = position;
									msg.sendToTarget();
								}
								DebugLog.logError(e.getMessage());
								Log.i("track_log", "Track 22222 Fail");
							}
						}
					});
		}
	}

	private View firstHelpLayer;

	/**
	 * The flag is written before the layer is shown, so the help appears at most once even if the
	 * page is closed right away.
	 */
	private void showFirstHelp() {
		if (PrefsUtil.getBoolean2("chat", "is_first_help", true)) {
			PrefsUtil.putBoolean2("chat", "is_first_help", false);

			firstHelpLayer = header.findViewById(R.id.rl_first_help);
			firstHelpLayer.setVisibility(View.VISIBLE);

			header.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideFirstHelp();
				}
			});
		}
	}

	/**
	 * Shrinks the layer from its measured height to 0 over 300ms, then removes it from layout.
	 */
	private void hideFirstHelp() {
		Animation slideAnimation = new SlideAnimation(firstHelpLayer, firstHelpLayer.getHeight(), 0, 300);
		slideAnimation.setFillAfter(true);
		slideAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				firstHelpLayer.setVisibility(View.GONE);
			}
		});

		firstHelpLayer.startAnimation(slideAnimation);
	}

	/**
	 * A one-time guide arrow anchored to the edit icon. It fires from addContact, so it appears
	 * after the first successful add.
	 */
	private void showFirstAddTip() {
		if (PrefsUtil.getBoolean2("chat", "first_add", true)) {
			PrefsUtil.putBoolean2("chat", "first_add", false);

			new ArrowGuideDialog.Builder(activity, editIcon, "点击管理联系人或添加头像",
					true, -DensityUtil.dpToPx(7), true, DensityUtil.dpToPx(20))
					.build()
					.show();
		}
	}

	/**
	 * Adds one empty slot only when there are fewer than six entries and the last one is not
	 * already empty. For example, three real contacts gain a slot, three real contacts plus a slot
	 * are left unchanged, and six real contacts get none.
	 */
	private void addPlaceholder() {
		if (contacts.size() < 6 && (contacts.size() == 0 || !contacts.get(contacts.size() - 1).hasNoPhone())) {
			Contact contact = new Contact();
			contacts.add(contact);
		}
	}

	/**
	 * Removes only a trailing empty slot. It expects a non-empty list, because callers run it
	 * while the list holds contacts or the slot.
	 */
	private void removePlaceholder() {
		if (contacts.get(contacts.size() - 1).hasNoPhone()) {
			contacts.remove(contacts.size() - 1);
		}
	}

	/**
	 * 弹出通讯录
	 */
	private void pickContact() {
		// When no app can handle ACTION_PICK for contacts, nothing is started and nothing is
		// shown.
		final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		if (intent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(intent, REQUEST_PICK_CONTACT);
		}
	}

	private void openCallPermissionHelp() {
		Intent intent = new Intent(this, FaqWebViewActivity.class);
		intent.putExtra("url_name", "faq_chat_contacts_url");
		startActivity(intent);
	}

	/**
	 * -1 means no contact is being edited. onActivityResult refuses a head photo in that state.
	 */
	private int editingIndex = -1;

	/**
	 * 联系人添加
	 */
	private void addContact(final String name, String phone, final Bitmap bitmap) {
		final String number = phone.replace("-", "").replace("+86", "").replace("+", "").replace(" ", "");
		for (Contact contact : contacts) {
			if (!contact.hasNoPhone() && contact.phoneNumber.equals(number)) {
				RiceAlertDialog.Builder builder = new RiceAlertDialog.Builder(this).setTitle("添加失败").setMessage("不能添加相同号码")
						.setPositiveButton("重新添加", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								pickContact();
							}
						})
						.setNegativeButton("取消", null);

				builder.create().show();
				return;
			}
		}

		if (ContactManager.countContacts() < 6) {
			Contact contact = new Contact(name, number, bitmap);
			removePlaceholder();
			contacts.add(contact);
			addPlaceholder();
			showFirstAddTip();
			refreshUi();
		}
	}

	/**
	 * 保存联系人数据
	 */
	private void recordCall(int index, long callTime) {
		PrefsUtil.putLong2("chat", "last_phone_time_" + AccountManager.getInstance().getUidMd5(), callTime);
		Contact contact=contacts.get(index);
		contact.lastCallTime = callTime;
		contact.weekCallCount++;
		ContactManager.saveContacts(contacts);
		requestRice(index);
	}

	/** 获取联系人 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 这里是选联系人
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				case REQUEST_PICK_CONTACT:
					// A missing URI goes to showPickError(0), the generic data-error toast.
					Uri contactData = data.getData();
					if (contactData == null) {
						showPickError(0);
						break;
					}
					Cursor cursor = null;
					String name = "";
					Bitmap bitmap = null;
					try {
						cursor = getContentResolver().query(contactData, null, null, null, null);
						if (cursor.moveToFirst()) {
							name = cursor.getString(cursor.getColumnIndexOrThrow(Phone.DISPLAY_NAME));
						}
						// The last path segment of the picked contact URI is used as the contact
						// id for both the photo query and the phone query.
						String id = contactData.getLastPathSegment();
						bitmap = loadContactPhoto(id);
					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
					} finally {
						if (cursor != null) {
							cursor.close();
						}
					}

					// An empty name, for example when the query failed, shows the permission
					// dialog.
					if (TextUtils.isEmpty(name)) {
						showPickError(1);
					} else {
						List<String> numbers = new ArrayList<String>();
						try {
							String id = contactData.getLastPathSegment();
							cursor =
									getContentResolver().query(Phone.CONTENT_URI, null,
											Phone.CONTACT_ID + "=?",
											new String[]{id}, null);
							if (cursor.moveToFirst()) {
								// Collects every number stored for the contact before deciding how
								// to add it.
								while (!cursor.isAfterLast()) {
									String num = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
									numbers.add(num);
									cursor.moveToNext();
								}
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}

						// Several numbers open a chooser with at most three buttons. Any numbers
						// past the third cannot be chosen.
						if (numbers.size() > 1) {
							final String contactName = name;
							final Bitmap photo = bitmap;
							final CharSequence[] items = numbers.toArray(new String[numbers.size()]);
							SelectDialog dialog = new SelectDialog(this).setMessage("选择一个号码").buildContent();
							for (int i = 0; i < 3 && i < items.length; i++) {
								final int index = i;
								dialog.setSimpleButton(i, items[i] + "", new OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										addContact(contactName, items[index] + "", photo);
									}
								});
							}
							dialog.show();
						} else if (numbers.size() == 1) {
							addContact(name, numbers.get(0), bitmap);
						} else {
							showPickError(2);
						}
					}
					break;
				case REQUEST_PICK_HEAD_PHOTO:
					// The head photo is loaded from the temporary path returned by
					// PickHeadPhotoActivity. It is set on the contact in memory and not saved
					// here.
					String filePath = data.getExtras().getString("headfile_tmp");
					Bitmap headPhoto = BitmapUtil.loadBitmapFromPath(filePath);
					if (headPhoto == null || editingIndex == -1) {
						ToastUtil.showMessage("编辑头像失败，请重新编辑");
					} else {
						contacts.get(editingIndex).avatar = headPhoto;
						chatAdapter.notifyDataSetChanged();
						editAdapter.notifyDataSetChanged();
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Opens FetchRicePage unless MainNavigator says the fetch task is being reused, then closes
	 * this page.
	 */
	private void exitPage() {

		if (!MainNavigator.fetchReuseTask) {
			startActivity(new Intent(this, FetchRicePage.class));
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				exitPage();
				break;
			case R.id.iv_edit:
				// Opening the editor is refused with no contacts, and animation errors are only
				// logged.
				if (ContactManager.countContacts() != 0) {
					try {
						showEditPanel();
					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
					}
				}
				break;
			case R.id.tv_finish_edit:
				hideEditPanel();
				// Saves after hiding, because the placeholder has just been added back.
				ContactManager.saveContacts(contacts);
				break;
			case R.id.tv_click_try_again_webload:
				loadFailLayout.setVisibility(View.GONE);
				fetchChatInfo();

			default:
				break;
		}
	}

	/**
	 * 读取以前旧版本的联系人数据
	 */
	@SuppressWarnings("deprecation")
	private void loadOldContacts() {
		if (!PrefsUtil.getBoolean2("chat", "read_old", false)) {
			PrefsUtil.putBoolean2("chat", "read_old", true);
			if (ContactManager.countContacts() <= 0) {
				ContactStore store = new ContactStore(this);
				List<com.dalmetia.ricedonate.fetchrice.ricechat.contact.Contact> contacts = store.load();
				for (int i = 0; i < contacts.size(); i++) {
					if (!contacts.get(i).phone.equals("")) {
						Contact contact = new Contact();
						contact.phoneNumber = contacts.get(i).phone;
						contact.name = contacts.get(i).name;
						contact.lastCallTime = contacts.get(i).lastCallTime;
						if (ContactManager.isSameWeekAsNow(contact.lastCallTime)) {
							contact.weekCallCount = 1;
						}
						contact.randomizeBaseHead();
						// Kept in the old order, before the trailing empty slot.
						this.contacts.add(Math.max(0, this.contacts.size() - 1), contact);
					}
				}
			}
		}
	}

	/**
	 * Order matters. The handler exists before any request, and the contacts list is loaded,
	 * migrated and given its add slot before initViews hands it to the adapters. The weekly count
	 * is zeroed and saved when the stored finish time (0 if none) is not in the current week
	 * according to ContactManager. Local state is drawn first, then the server fetch replaces
	 * stats.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rice_chat_activity);

		handler = new ChatHandler(this);

		pendingCall = new CallRecord();
		contacts = ContactManager.loadContacts();
		loadOldContacts();
		addPlaceholder();
		stats = ChatStats.load();
		long finish_time = PrefsUtil.getLong2("chat", "finished_time2_" + AccountManager.getInstance().getUidMd5(), 0L);
		if (!ContactManager.isSameWeekAsNow(finish_time)) {
			stats.thisWeekCount = 0;
			stats.save();
		}

		initViews();
		refreshUi();
		EventBus.getDefault().register(this);

		MainNavigator.homeExitPending = false;

		LoadingDialog.showLoading(this);
		fetchChatInfo();
		showFirstHelp();
	}

	/**
	 * Loads the stats from the server. Success posts a parsed ChatStats in obj. A nonzero error
	 * posts HANDLE_LOAD_FAILURE with the code in arg1, and network or parse failures post it with
	 * arg1 0.
	 */
	private void fetchChatInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(508, params,
				new JsonResponseHandler() {

					@Override
					public void onFailure(int arg0, Header[] arg1,
										  Throwable arg2, JSONObject arg3) {
						super.onFailure(arg0, arg1, arg2, arg3);
						if (handler != null) {
							handler.obtainMessage(HANDLE_LOAD_FAILURE).sendToTarget();
						}

						Log.i("track_log", "Track 33333 Fail");
					}

					@Override
					public void onSuccess(int arg0, Header[] arg1,
										  JSONObject arg2) {
						super.onSuccess(arg0, arg1, arg2);
						try {

							int error = arg2.getInt("error");
							if (error == 0) {
								JSONObject object = arg2.getJSONObject("data");
								if (handler != null) {
									Message msg = handler.obtainMessage(HANDLE_LOAD_SUCCESS);
									msg.obj = ChatStats.fromJson(object);
									msg.sendToTarget();
								}
								Log.i("track_log", "Track Share Success data:"
										+ arg2);
							} else {
								if (handler != null) {
									Message msg = handler.obtainMessage(HANDLE_LOAD_FAILURE);
									msg.arg1 = error;
									msg.sendToTarget();
								}
								Log.i("track_log", "Track 11111 Fail");
							}

						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							if (handler != null) {
								handler.obtainMessage(HANDLE_LOAD_FAILURE).sendToTarget();
							}
							Log.i("track_log", "Track 22222 Fail");
						}
					}
				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops queued handler messages so no handler work runs for this destroyed page.
		HandlerUtils.removeAllMessages(handler);
		LoadingDialog.dismissLoading();
		EventBus.getDefault().unregister(this);
	}

	// 接收 FetchriceConsDayDialog2 的分享事件
	public void onEventMainThread(FetchriceConsDayDialog2.ShareEvent event) {
		ShareBean shareBean = new ShareBean();
		if (event.channel == 2) {
			shareBean.momentsBean.setImagePath(event.picPath);
			shareBean.momentsBean.imageOnly = true;
			SocialShare.openShareActivity(shareBean, this, 2);
		} else if (event.channel == 4) {
			shareBean.qzoneBean.setImagePath(event.picPath);
			shareBean.qzoneBean.imageOnly = true;
			SocialShare.openShareActivity(shareBean, this, 4);
		} else if (event.channel == 0) {
			shareBean.weiboBean.setImagePath(event.picPath);
			shareBean.weiboBean.summary = event.text;
			shareBean.weiboBean.url = event.url;
			SocialShare.openShareActivity(shareBean, this, 0);
		}
	}

	// 接收分享类型的事件，上传分享渠道
	public void onEventMainThread(ShareTypeEvent event) {
		int shareType = SocialShare.getShareType();
		// -1 means no share type is set, so nothing is reported.
		if (shareType != -1) {
			uploadTrack(SocialShare.getCurrentChannelName());

			FetchriceConsDayDialog2.reportEntry(2);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LoadingDialog.dismissLoading();
		// Weekly counts are reset and redrawn only when ContactManager reports a change.
		if (ContactManager.resetWeeklyCounts(contacts)) {
			ContactManager.saveContacts(contacts);
			refreshUi();
		}

		//有待处理的通话结果时交由 handler 更新
		if (pendingCall.isValid()) {
			Message msg = handler.obtainMessage(HANDLE_UPDATE_CALL_RESULT);
			msg.arg1 = 0;
			msg.sendToTarget();
		}
	}
}
