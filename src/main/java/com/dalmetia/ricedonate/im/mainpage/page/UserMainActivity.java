/*
 * Shows one user's profile screen: a header with avatar, nickname, counts, level and badges, a
 * follow/blacklist button, and three fragment pages under a tab bar with a sliding underline. The
 * profile comes from DataCache, using the id passed in the intent. onCreate builds views, tab
 * metrics, tab labels and pages in that order, because each step reads what the previous one set.
 * Follow, unfollow, partner-cancel, blacklist and avatar-upload callbacks turn their results into
 * Message codes posted to MainHandler, which updates the shared userInfo and redraws through
 * refreshUserInfo. An avatar change runs from the photo-picker result, through AvatarSaveTask
 * writing a PNG, then uploadAvatar, and ends with the handler showing the new image.
 */
package com.dalmetia.ricedonate.im.mainpage.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseFragment;
import com.dalmetia.ricedonate.app.MBaseFragmentActivity;
import com.dalmetia.ricedonate.badge.UnreadManager;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.framework.widgets.dialog.SelectDialog;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.imageview.SelfPhotoImageView;
import com.dalmetia.ricedonate.framework.widgets.showimage.ShowImageActivity;
import com.dalmetia.ricedonate.im.chat.ChatPage;
import com.dalmetia.ricedonate.im.info.page.FollowPage;
import com.dalmetia.ricedonate.im.mainpage.ScrollListener;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.login.RegisterActivity;
import com.dalmetia.ricedonate.main.adapter.MainPagerAdapter;
import com.dalmetia.ricedonate.message.entity.DynamicMessage;
import com.dalmetia.ricedonate.self.page.EditSelfInfoActivity;
import com.dalmetia.ricedonate.self.page.PickHeadPhotoActivity;
import com.dalmetia.ricedonate.self.page.ReportActivity;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.BitmapUtil;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.ImageUtil;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Profile activity; it also handles clicks on its header views itself, switching on the clicked
 * view's id in onClick.
 */
public class UserMainActivity extends MBaseFragmentActivity implements
		View.OnClickListener {
	/**
	 * Created together with the activity, on the thread that instantiates it, so messages posted
	 * from network callbacks and from AvatarSaveTask's background thread are handled on that
	 * thread. Every request result below reaches the UI through this instance.
	 */
	private Handler handler = new MainHandler(this);

	/**
	 * Result codes for MainHandler, in FINISHED/FAIL pairs. A FAIL message's arg1 stays 0 unless
	 * the sending path copies a nonzero server error code into it.
	 */
	private static final int MSG_FOLLOW_FINISHED = 60;
	private static final int MSG_FOLLOW_FAIL = 61;
	private static final int MSG_UNFOLLOW_FINISHED = 62;
	private static final int MSG_UNFOLLOW_FAIL = 63;
	private static final int MSG_HEAD_IMAGE_UPLOAD_FINISHED = 71;
	private static final int MSG_HEAD_IMAGE_UPLOAD_FAIL = 72;
	private static final int MSG_HEAD_IMAGE_UPLOAD_START = 73;
	private static final int MSG_ADD_TO_BLACKLIST_FINISHED = 164;
	private static final int MSG_ADD_TO_BLACKLIST_FAIL = 165;
	private static final int MSG_REMOVE_FROM_BLACKLIST_FINISHED = 166;
	private static final int MSG_REMOVE_FROM_BLACKLIST_FAIL = 167;
	/**
	 * Request code for PickHeadPhotoActivity. onActivityResult lets this code (and code 4) go on
	 * to the avatar-save step.
	 */
	private static final int RC_PICK_HEAD_PHOTO = 3;

	private ImageButton topRightButton;
	private ImageButton topMoreButton;

	/**
	 * Tab geometry in pixels, set by initTabLayout. tabSlotWidth is the width of each tab slot,
	 * tabSpacing is the gap around the slots, and tabWidth is the underline width.
	 */
	private int tabSlotWidth;
	private int tabSpacing;
	private int tabWidth;

	private ViewPager viewPager;
	private View followLayout;
	private LinearLayout headLayout;
	private LinearLayout riceGroupLayout;

	private SelfPhotoImageView headImage;
	private AsyncImageView avatarImage;
	private TextView nicknameText;
	private TextView contentText;
	private TextView followNumText;
	private TextView fansNumText;
	private TextView followText;
	private TextView levelText;
	private TextView userTypeText;
	private TextView riceMessengerText;
	private TextView titleText;
	private View addFollowIcon;
	private View followWordText;
	private View fansWordText;
	private View blockedLayout;

	private ImageView tabLine;
	private String userId;

	/**
	 * Profile shown by the whole screen. onCreate replaces it with the cached profile when one
	 * exists, and MainHandler changes it in place after follow and blacklist results.
	 */
	private UserProfile userInfo = new UserProfile();

	/**
	 * Page whose underline position is current. onPageSelected animates from this index, and
	 * switchPage then overwrites it with the new one.
	 */
	private int currentTab = 0;

	// 数据缓存id 是否从数据缓存获取的数据
	private int dataCacheId;
	private boolean hasCachedInfo = false;

	/**
	 * Bitmap picked as the new avatar. It is kept so that a successful upload can show it at once
	 * instead of loading the returned URL.
	 */
	private Bitmap pendingBitmap = null;

	/**
	 * The three fragments in tab order. The order depends on userInfo.oneself (see initPages), and
	 * the page at index i goes with the label in tabTexts[i].
	 */
	private ArrayList<MBaseFragment> pages;

	private TextView ongoingTab;
	private TextView treeHoleTab;
	private TextView finishedTab;
	/**
	 * Tab labels indexed by page position, filled by initTabs. selectTab and onPageSelected index
	 * into it directly, so positions must stay below 3.
	 */
	private TextView[] tabTexts = new TextView[3];
	private TreeHolePage treeHolePage;
	private FavProjectUserMainPage favProjectPage;
	private BetterSelfPage profileRecordPage;

	/**
	 * Decodes the resource into a new Bitmap on every call and wraps it with the activity's
	 * Resources, so the drawable gets the screen's density.
	 */
	private Drawable loadDrawable(int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
				resId);
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Flattens the introduction to one line. Newlines become spaces, runs of spaces collapse to
	 * one, and a single leading space is then dropped. Example: "\n\nHi  there\n" becomes "  Hi
	 * there ", then " Hi there ", then "Hi there "; the trailing space stays. Callers pass a
	 * non-null, non-empty string.
	 */
	private void showContent(String content) {
		content = content.replace("\n", " ");
		while (content.indexOf("  ") != -1) {
			content = content.replace("  ", " ");
		}
		if (content.startsWith(" ")) {
			content = content.substring(1);
		}
		contentText.setText("" + content);
	}

	/**
	 * Shows the loading dialog and uploads the saved avatar file. The callbacks report back only
	 * through handler messages: FINISHED carries the new avatar URL in obj, and FAIL carries the
	 * server error in arg1 when there is one. The dialog stays up until MainHandler handles one of
	 * those messages.
	 */
	private void uploadAvatar(HashMap<String, File> files) {
		LoadingDialog.showLoading(this);
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("uid", AccountManager.getInstance().getUid());
		JsonResponseHandler handler = new JsonResponseHandler() {
			@Override
			public void onFailure(int resultId, Header[] headers, Throwable t,
					JSONObject errorResponse) {
				super.onFailure(resultId, headers, t, errorResponse);
				if (UserMainActivity.this.handler != null) {
					UserMainActivity.this.handler.obtainMessage(
							MSG_HEAD_IMAGE_UPLOAD_FAIL)
							.sendToTarget();
				}
			}

			@Override
			public void onSuccess(int resultId, Header[] headers, JSONObject response) {
				super.onSuccess(resultId, headers, response);
				// Any JSON problem, such as a missing "error", "data" or "avatar" key, lands in
				// the catch block and is reported as a generic upload failure with arg1 0.
				try {
					int error = response.getInt("error");
					if (error == 0) {
						JSONObject data = response.getJSONObject("data");
						if (data != null) {
							String avatar = data.getString("avatar");
							if (UserMainActivity.this.handler != null) {
								Message msg = UserMainActivity.this.handler
										.obtainMessage(MSG_HEAD_IMAGE_UPLOAD_FINISHED);
								msg.obj = avatar;
								msg.sendToTarget();
							}
						} else {
							if (UserMainActivity.this.handler != null) {
								UserMainActivity.this.handler
										.obtainMessage(
												MSG_HEAD_IMAGE_UPLOAD_FAIL)
										.sendToTarget();
							}
						}
					} else {
						if (UserMainActivity.this.handler != null) {
							Message msg = UserMainActivity.this.handler
									.obtainMessage(MSG_HEAD_IMAGE_UPLOAD_FAIL);
							// The server error code is passed on so MainHandler can show the
							// specific message for code 4023.
							msg.arg1 = error;
							msg.sendToTarget();
						}
					}
				} catch (Exception e) {
					if (UserMainActivity.this.handler != null) {
						UserMainActivity.this.handler.obtainMessage(
								MSG_HEAD_IMAGE_UPLOAD_FAIL)
								.sendToTarget();
					}
				}
			}
		};
		// The uid travels in the headers map, and the files go under their map keys ("avatar" when
		// called from AvatarSaveTask).
		ApiClient.getInstance().uploadFiles(205,
				headers, files, handler);
	}

	/**
	 * Binds the header views and sets click listeners, then lays out the badge row from userInfo.
	 * onCreate calls it once, after userInfo is set, so the header height and badge texts reflect
	 * the profile at creation time; refreshUserInfo does not redo them.
	 */
	private void initViews() {
		titleText = (TextView) findViewById(R.id.title);

		findViewById(R.id.btn_back).setOnClickListener(this);

		topRightButton = (ImageButton) findViewById(R.id.btn_top_right);
		topRightButton.setVisibility(View.VISIBLE);
		topRightButton.setOnClickListener(this);

		topMoreButton = (ImageButton) findViewById(R.id.btn_top_more);
		topMoreButton.setOnClickListener(this);
		topMoreButton.setVisibility(View.VISIBLE);

		// The more button (report and blacklist menu) is hidden when viewing oneself and for
		// userType 3, and nothing later shows it again.
		if (userInfo.oneself) {
			topMoreButton.setVisibility(View.GONE);
		}

		if (userInfo.userType == 3) {
			topMoreButton.setVisibility(View.GONE);
		}

		avatarImage = (AsyncImageView) findViewById(R.id.iv_head);
		nicknameText = (TextView) findViewById(R.id.tv_nickname);
		contentText = (TextView) findViewById(R.id.tv_content);

		followNumText = (TextView) findViewById(R.id.tv_follow_num);
		findViewById(R.id.ll_follow).setOnClickListener(this);
		followWordText = findViewById(R.id.tv_follow_word);

		fansNumText = (TextView) findViewById(R.id.tv_fans_num);
		findViewById(R.id.ll_fans).setOnClickListener(this);
		fansWordText = findViewById(R.id.tv_fans_word);

		followLayout = findViewById(R.id.rl_follow);
		followLayout.setOnClickListener(this);

		followText = (TextView) findViewById(R.id.tv_follow);
		addFollowIcon = findViewById(R.id.tv_add_follow);
		// Same view id as avatarImage, so both fields refer to one view. That view's class must
		// work with both casts, and setting an image through either field changes the same widget.
		headImage = (SelfPhotoImageView) findViewById(R.id.iv_head);
		headImage.setOnClickListener(this);

		levelText = (TextView) findViewById(R.id.tv_level);
		levelText.setOnClickListener(this);

		headLayout = (LinearLayout) findViewById(R.id.ll_head);

		riceGroupLayout = (LinearLayout) findViewById(R.id.ll_ricegroup);

		userTypeText = (TextView) findViewById(R.id.tv_user_type);
		userTypeText.setOnClickListener(this);

		riceMessengerText = (TextView) findViewById(R.id.tv_ricemessenger);

		// With no verified, organization or herald badge, the badge row is hidden and the header
		// shrinks to 144dp. Otherwise the header grows to 177dp to make room for the row.
		if (!userInfo.verified && !userInfo.organization
				&& !userInfo.heraldFlag) {
			riceGroupLayout.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headLayout
					.getLayoutParams();
			params.height = DensityUtil.dip2px(144.0F);
			headLayout.setLayoutParams(params);
		} else {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headLayout
					.getLayoutParams();
			params.height = DensityUtil.dip2px(177.0F);
			headLayout.setLayoutParams(params);
			riceGroupLayout.setVisibility(View.VISIBLE);
			riceGroupLayout.setOnClickListener(this);
			if (userInfo.verified) {
				userTypeText.setText("米友团成员");
				userTypeText.setCompoundDrawablesWithIntrinsicBounds(
						loadDrawable(R.drawable.ic_ricegroup_1), null, null,
						null);
			}
			// When both verified and organization are set, this label and icon are applied last
			// and replace the verified ones.
			if (userInfo.organization) {
				userTypeText.setText("米饭团成员");
				userTypeText.setCompoundDrawablesWithIntrinsicBounds(
						loadDrawable(R.drawable.ic_ricefan_1), null, null,
						null);
			}
			if (userInfo.heraldFlag) {
				riceMessengerText.setOnClickListener(this);
				riceMessengerText.setVisibility(View.VISIBLE);
			} else {
				riceMessengerText.setVisibility(View.GONE);
			}
		}

		blockedLayout = findViewById(R.id.rl_blocked);
	}

	/**
	 * Slides the header up as a page scrolls, by lowering its top margin. The margin is kept
	 * between its resting value (48dp plus 1px) and that value minus the header height, so the
	 * header moves at most its own height. Example: if dip2px(48) gives 96, the resting value is
	 * 97. With a header height of 354 and an offset of 100, the margin is -3. An offset of 500
	 * clamps to 97 - 354 = -257, and a negative offset clamps back to 97.
	 */
	private void adjustHeadOffset(final int yOffset) {
		View headLayout = findViewById(R.id.ll_head);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headLayout
				.getLayoutParams();
		int originTop = DensityUtil.dip2px(48.0F) + 1;
		params.topMargin = originTop - yOffset;
		if (params.topMargin > originTop) {
			params.topMargin = originTop;
		}
		if (params.topMargin < (originTop - headLayout.getHeight())) {
			params.topMargin = originTop - headLayout.getHeight();
		}
		headLayout.setLayoutParams(params);
	}

	/**
	 * Redraws the header and follow button from userInfo. It runs on every onResume and after each
	 * handler result that changes the profile. A nonzero blocked value hides the counts, level,
	 * introduction, follow button, pages and chat button, leaving only the blocked notice, avatar
	 * and nickname.
	 */
	private void refreshUserInfo() {
		if (userInfo.blocked != 0) {
			blockedLayout.setVisibility(View.VISIBLE);
			titleText.setText("个人主页");
			avatarImage.setImageUrl(userInfo.avatar);
			nicknameText.setText(userInfo.nickname);
			followNumText.setVisibility(View.GONE);
			fansNumText.setVisibility(View.GONE);
			levelText.setVisibility(View.GONE);
			contentText.setVisibility(View.GONE);
			followLayout.setVisibility(View.GONE);
			followWordText.setVisibility(View.GONE);
			fansWordText.setVisibility(View.GONE);
			viewPager.setVisibility(View.GONE);
			topRightButton.setVisibility(View.GONE);
		} else {
			blockedLayout.setVisibility(View.GONE);
			titleText.setText("个人主页");
			avatarImage.setImageUrl(userInfo.avatar);
			nicknameText.setText(userInfo.nickname);
			followNumText.setText("" + userInfo.followNum);
			fansNumText.setText("" + userInfo.fansNum);
			levelText.setText("Lv." + userInfo.level);
			// An empty introduction hides the text view rather than showing a blank line.
			if (userInfo.introduction.equals("")) {
				contentText.setVisibility(View.GONE);
			} else {
				showContent(userInfo.introduction);
				contentText.setVisibility(View.VISIBLE);
			}
			// For one's own profile, the introduction, avatar and nickname are read from
			// AccountManager instead of userInfo, so changes stored there (for example by an
			// avatar upload) show whenever the screen resumes.
			if (userInfo.oneself) {
				followLayout.setVisibility(View.GONE);
				if (AccountManager.getInstance().getIntroduction().equals("")) {
					contentText.setVisibility(View.GONE);
				} else {
					showContent(AccountManager.getInstance().getIntroduction());
					contentText.setVisibility(View.VISIBLE);
				}
				avatarImage.setImageUrl(AccountManager.getInstance().getAvatar());
				nicknameText.setText(AccountManager.getInstance().getNickname());
				topRightButton.setImageResource(R.drawable.ic_modify);
			} else {
				followLayout.setVisibility(View.VISIBLE);
				topRightButton.setVisibility(View.VISIBLE);
				addFollowIcon.setVisibility(View.GONE);
				// A blacklisted user gets an "unblock" button and no chat button. Clicks on
				// followLayout then go to removeFromBlacklist.
				if (userInfo.inBlacklist) { // 黑名单
					followLayout.setBackgroundResource(R.drawable.btn_main_follow);
					followText.setTextColor(getResources().getColor(
							R.color.orange1));
					topRightButton.setVisibility(View.GONE);
					followText.setText("解除黑名单");
				} else {
					// followStatus 0 shows an outlined "follow" button with the plus icon, 1 shows
					// "following", and 2 shows "mutual". Any other value leaves the previous
					// background and text in place.
					if (userInfo.followStatus == 0) {
						followLayout
								.setBackgroundResource(R.drawable.btn_main_follow);
						followText.setTextColor(getResources().getColor(
								R.color.orange1));
						addFollowIcon.setVisibility(View.VISIBLE);
						followText.setText("关注");
					} else if (userInfo.followStatus == 1) {
						followLayout
								.setBackgroundResource(R.drawable.round_button_orange1_2dp);
						followText.setTextColor(getResources().getColor(
								R.color.white));
						followText.setText("正在关注");
					} else if (userInfo.followStatus == 2) {
						followLayout
								.setBackgroundResource(R.drawable.round_button_orange1_2dp);
						followText.setTextColor(getResources().getColor(
								R.color.white));
						followText.setText("互相关注");
					}
				}

				topRightButton.setImageResource(R.drawable.ic_chat);
			}
		}
	}

	/**
	 * Builds the three fragments from userInfo and attaches them to the ViewPager. Each fragment
	 * gets a scroll callback that feeds adjustHeadOffset, so scrolling any page slides the shared
	 * header. It must run after initTabs and initTabLayout, because the closing selectTab(0) reads
	 * tabTexts and the tab metrics.
	 */
	private void initPages() {
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		pages = new ArrayList<MBaseFragment>();

		profileRecordPage = new BetterSelfPage();
		profileRecordPage.setCounts(userInfo.walkGoalTotal,
				userInfo.getupAttendTotal,userInfo.ricedailyCorrectTotal,userInfo.chatTotal);
		profileRecordPage.setItems(userInfo.medals);
		profileRecordPage.setShowAddItem(userInfo.oneself);
		profileRecordPage.setRiceGroupHeadVisible(userInfo.verified
				|| userInfo.organization);
		profileRecordPage.setJoinDays(userInfo.joinedDay);
		profileRecordPage.setCallback(new ScrollListener() {

			@Override
			public void onScrolled(int offset) {
				adjustHeadOffset(offset);
			}
		});

		treeHolePage = new TreeHolePage();
		treeHolePage.setSelectedIndex(1);
		if (!userInfo.oneself) {
			treeHolePage.setSelf(false);
		}
		treeHolePage.setRiceGroupHeadVisible(userInfo.verified || userInfo.organization);
		treeHolePage.setTargetUid(userInfo.uid);
		treeHolePage.setRiceGroupFlag(true);
		treeHolePage.setAdapterMode(userInfo.followStatus);
		treeHolePage.setScrollCallback(new ScrollListener() {
			@Override
			public void onScrolled(int offset) {
				adjustHeadOffset(offset);
			}
		});

		favProjectPage = new FavProjectUserMainPage();
		favProjectPage.setTabType(2);
		if (!userInfo.oneself) {
			favProjectPage.setShowTime(false);
		}
		favProjectPage.setShowRiceGroupHead(userInfo.verified
				|| userInfo.organization);
		favProjectPage.setUid(userInfo.uid);
		favProjectPage.setShowAll(true);
		favProjectPage.setAdapterMode(userInfo.followStatus);
		// This page is given the same header-shifting listener as the other two pages, through
		// onMessageReceived.
		favProjectPage.onMessageReceived(new ScrollListener() {
			@Override
			public void onScrolled(int offset) {
				adjustHeadOffset(offset);
			}
		});

		// Own profile: the record page first, then the tree hole. Someone else's profile: the tree
		// hole first, then the record page. initTabs labels the first two tabs to match this
		// order, and the favourites page is third either way.
		if (userInfo.oneself) {
			pages.add(profileRecordPage);
			pages.add(treeHolePage);
			pages.add(favProjectPage);
		} else {
			pages.add(treeHolePage);
			pages.add(profileRecordPage);
			pages.add(favProjectPage);
		}
		final MainPagerAdapter mpAdapter = new MainPagerAdapter(getSupportFragmentManager(), pages);
		viewPager.setAdapter(mpAdapter);
		viewPager.setOnPageChangeListener(new TabPageChangeListener());
		// Highlights tab 0, places the underline under it and refreshes page 0. This sets the
		// starting point that later onPageSelected animations move from.
		selectTab(0);
	}

	/**
	 * Splits the screen width into three tab slots with four equal gaps: before, between and
	 * after. Example: a 1080px screen with a slot of 210px gives a spacing of (1080 - 630) / 4 =
	 * 112. Integer division drops any remainder.
	 */
	private void initTabLayout() {
		tabLine = (ImageView) findViewById(R.id.tab_line);
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		tabWidth = DensityUtil.dip2px(30.0F);
		tabSlotWidth = DensityUtil.dip2px(70.0F);
		tabSpacing = (metric.widthPixels - tabSlotWidth * 3) / 4;
	}

	/**
	 * Labels the first two tabs according to the page order in initPages. Own profile: tab 0
	 * "更好的我" and tab 1 "我的树洞". Otherwise: tab 0 "TA的树洞" and tab 1 "更好的 TA". The third label keeps
	 * its layout text.
	 */
	private void initTabs() {
		ongoingTab = (TextView) findViewById(R.id.tv_ongoing);
		treeHoleTab = (TextView) findViewById(R.id.tv_tree_hole);
		finishedTab = (TextView) findViewById(R.id.tv_finished);

		if (userInfo.oneself) {
			ongoingTab.setText("更好的我");
		} else {
			treeHoleTab.setText("更好的 TA");
		}

		if (userInfo.oneself) {
			treeHoleTab.setText("我的树洞");
		} else {
			ongoingTab.setText("TA的树洞");
		}

		ongoingTab.setOnClickListener(new TabOnClickListener(0));
		treeHoleTab.setOnClickListener(new TabOnClickListener(1));
		finishedTab.setOnClickListener(new TabOnClickListener(2));

		tabTexts[0] = ongoingTab;
		tabTexts[1] = treeHoleTab;
		tabTexts[2] = finishedTab;
	}

	/**
	 * Sends a follow request for the given user; the uid is added only when logged in. On success,
	 * the message carries the user id in obj and the server's new follow_status in arg1. A missing
	 * "data" object throws inside the try block and becomes a plain FAIL with arg1 0.
	 */
	private void followUser(final String userId) {
		LoadingDialog.showLoading(this);
		HashMap<String, String> params = new HashMap<String, String>();
		if (AccountManager.getInstance().isLoggedIn()) {
			params.put("uid", AccountManager.getInstance().getUid());
		}
		params.put("follow_uid", userId);
		ApiClient.getInstance().sendRequest(1303,
				params, new JsonResponseHandler() {
					@Override
					public void onFailure(int resultId, Header[] headers, Throwable t,
							JSONObject errorResponse) {
						super.onFailure(resultId, headers, t, errorResponse);
						if (UserMainActivity.this.handler != null) {
							UserMainActivity.this.handler.obtainMessage(
									MSG_FOLLOW_FAIL).sendToTarget();
						}
						Log.i("devtrack",
								"Track 33333 Fail");
					}

					@Override
					public void onSuccess(int resultId, Header[] headers,
							JSONObject response) {
						super.onSuccess(resultId, headers, response);
						try {
							int error = response.getInt("error");
							if (error == 0) // 成功
							{
								if (UserMainActivity.this.handler != null) {
									Message msg = UserMainActivity.this.handler
											.obtainMessage(MSG_FOLLOW_FINISHED);
									msg.obj = userId;
									// The server decides the new status (for example 1 or 2), so a
									// follow can become mutual without another fetch.
									msg.arg1 = response.getJSONObject("data")
											.getInt("follow_status");
									msg.sendToTarget();
								}
								Log.i("devtrack", "Track Share Success data:"
										+ response);
							} else // 失败
							{
								if (UserMainActivity.this.handler != null) {
									Message msg = UserMainActivity.this.handler
											.obtainMessage(MSG_FOLLOW_FAIL);
									msg.arg1 = error;
									msg.sendToTarget();
								}
								Log.i("devtrack",
										"Track 11111 Fail");
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							if (UserMainActivity.this.handler != null) {
								UserMainActivity.this.handler.obtainMessage(
										MSG_FOLLOW_FAIL).sendToTarget();
							}
							Log.i("devtrack",
									"Track 22222 Fail");
						}
					}
				});
	}

	/**
	 * Sends an unfollow request. Success carries only the user id; MainHandler then sets
	 * followStatus to 0 and decrements fansNum.
	 */
	private void unfollowUser(final String userId) {
		LoadingDialog.showLoading(this);
		HashMap<String, String> params = new HashMap<String, String>();
		if (AccountManager.getInstance().isLoggedIn()) {
			params.put("uid", AccountManager.getInstance().getUid());
		}
		params.put("follow_uid", userId);
		ApiClient.getInstance().sendRequest(1304,
				params, new JsonResponseHandler() {
					@Override
					public void onFailure(int resultId, Header[] headers, Throwable t,
							JSONObject errorResponse) {
						super.onFailure(resultId, headers, t, errorResponse);
						if (UserMainActivity.this.handler != null) {
							UserMainActivity.this.handler.obtainMessage(
									MSG_UNFOLLOW_FAIL).sendToTarget();
						}
						Log.i("devtrack",
								"Track 33333 Fail");
					}

					@Override
					public void onSuccess(int resultId, Header[] headers,
							JSONObject response) {
						super.onSuccess(resultId, headers, response);
						try {
							int error = response.getInt("error");
							if (error == 0) // 成功
							{
								if (UserMainActivity.this.handler != null) {
									Message msg = UserMainActivity.this.handler
											.obtainMessage(MSG_UNFOLLOW_FINISHED);
									msg.obj = userId;
									msg.sendToTarget();
								}
								Log.i("devtrack", "Track Share Success data:"
										+ response);
							} else // 失败
							{
								if (UserMainActivity.this.handler != null) {
									Message msg = UserMainActivity.this.handler
											.obtainMessage(MSG_UNFOLLOW_FAIL);
									msg.arg1 = error;
									msg.sendToTarget();
								}
								Log.i("devtrack",
										"Track 11111 Fail");
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							if (UserMainActivity.this.handler != null) {
								UserMainActivity.this.handler.obtainMessage(
										MSG_UNFOLLOW_FAIL).sendToTarget();
							}
							Log.i("devtrack",
									"Track 22222 Fail");
						}
					}
				});
	}

	/**
	 * Sends a blacklist request for the given user, using the account uid. On failure, arg1 holds
	 * the server error when there is one, and ErrorHandler turns it into a message.
	 */
	private void addToBlacklist(final String userID) {
		LoadingDialog.showLoading(this);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("black_uid", userID);
		params.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(1313,
				params, new JsonResponseHandler() {
					@Override
					public void onFailure(int resultId, Header[] headers, Throwable t,
							JSONObject errorResponse) {
						super.onFailure(resultId, headers, t, errorResponse);
						if (UserMainActivity.this.handler != null) {
							UserMainActivity.this.handler.obtainMessage(
									MSG_ADD_TO_BLACKLIST_FAIL)
									.sendToTarget();
						}
						Log.i("devtrack",
								"Track 333333 Fail");
					}

					@Override
					public void onSuccess(int resultId, Header[] headers,
							JSONObject response) {
						super.onSuccess(resultId, headers, response);
						try {
							int error = response.getInt("error");
							if (error == 0) // 成功
							{
								Message msg = UserMainActivity.this.handler
										.obtainMessage(MSG_ADD_TO_BLACKLIST_FINISHED);
								Log.i("devtrack", "Track Share Success data:"
										+ response);
								if (UserMainActivity.this.handler != null) {
									msg.sendToTarget();
								}
							} else // 失败
							{
								Message msg = UserMainActivity.this.handler
										.obtainMessage(MSG_ADD_TO_BLACKLIST_FAIL);
								if (UserMainActivity.this.handler != null) {
									msg.arg1 = error;
									msg.sendToTarget();
								}
								Log.i("devtrack",
										"Track 11111 Fail");
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							if (UserMainActivity.this.handler != null) {
								UserMainActivity.this.handler.obtainMessage(
										MSG_ADD_TO_BLACKLIST_FAIL)
										.sendToTarget();
							}
							Log.i("devtrack",
									"Track 22222 Fail");
						}
					}
				});
	}

	/**
	 * Sends an unblock request and stamps it with the current time. A callback acts only if
	 * lastRequestTime still equals its own stamp. A newer call overwrites the stamp, so the older
	 * response is ignored; cancelling the loading dialog resets it to 0, so a response to a
	 * cancelled request is dropped.
	 */
	private void removeFromBlacklist(final String userID) {
		LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Resetting to 0 makes the pending request's stamp stop matching, so its result is
				// never shown.
				lastRequestTime = 0;
			}
		});
		lastRequestTime = System.currentTimeMillis();
		final long requestTime = lastRequestTime;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("black_uid", userID);
		params.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(1314,
				params, new JsonResponseHandler() {
					@Override
					public void onFailure(int resultId, Header[] headers, Throwable t,
							JSONObject errorResponse) {
						super.onFailure(resultId, headers, t, errorResponse);
						// Example: a request stamped at time T whose dialog was cancelled sees T
						// != 0 here and does nothing.
						if (requestTime == lastRequestTime) {
							if (UserMainActivity.this.handler != null) {
								UserMainActivity.this.handler.obtainMessage(
										MSG_REMOVE_FROM_BLACKLIST_FAIL)
										.sendToTarget();
							}
							Log.i("devtrack",
									"Track 333333 Fail");
						}
					}

					@Override
					public void onSuccess(int resultId, Header[] headers,
							JSONObject response) {
						super.onSuccess(resultId, headers, response);
						if (requestTime == lastRequestTime) {
							try {
								int error = response.getInt("error");
								if (error == 0) // 成功
								{
									Message msg = UserMainActivity.this.handler
											.obtainMessage(MSG_REMOVE_FROM_BLACKLIST_FINISHED);
									Log.i("devtrack",
											"Track Share Success data:"
													+ response);
									if (UserMainActivity.this.handler != null) {
										msg.sendToTarget();
									}
								} else // 失败
								{
									if (UserMainActivity.this.handler != null) {
										UserMainActivity.this.handler
												.obtainMessage(
														MSG_REMOVE_FROM_BLACKLIST_FAIL)
												.sendToTarget();
									}
									Log.i("devtrack",
											"Track 11111 Fail");
								}
							} catch (Exception e) {
								DebugLog.logError(e.getMessage());
								if (UserMainActivity.this.handler != null) {
									UserMainActivity.this.handler
											.obtainMessage(
													MSG_REMOVE_FROM_BLACKLIST_FAIL)
											.sendToTarget();
								}
								Log.i("devtrack",
										"Track 22222 Fail");
							}
						}
					}
				});
	}

	/**
	 * Ends a partner relationship (partner_uid) and reuses the MSG_UNFOLLOW_* codes. MainHandler
	 * therefore shows the same result as a plain unfollow: followStatus 0 and one fan fewer.
	 */
	private void cancelRiceFriend(final String userId) {
		LoadingDialog.showLoading(this);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("partner_uid", userId);
		ApiClient.getInstance().sendRequest(1309, params, new JsonResponseHandler(){
			public void onFailure(int resultId, Header[] headers,Throwable t,JSONObject errorResponse) {
				super.onFailure(resultId, headers, t, errorResponse);
				if (UserMainActivity.this.handler != null) {
					UserMainActivity.this.handler.obtainMessage(
							MSG_UNFOLLOW_FAIL).sendToTarget();
				}
				Log.i("devtrack",
						"Track 33333 Fail");
			}
			
			public void onSuccess(int resultId, Header[] headers,
							JSONObject response) {
				super.onSuccess(resultId, headers, response);
				try {
					int error = response.getInt("error");
					if (error == 0) // 成功
					{
						if (UserMainActivity.this.handler != null) {
							Message msg = UserMainActivity.this.handler
									.obtainMessage(MSG_UNFOLLOW_FINISHED);
							msg.obj = userId;
							msg.sendToTarget();
						}
						Log.i("devtrack", "Track Share Success data:"
								+ response);
					} else // 失败
					{
						if (UserMainActivity.this.handler != null) {
							Message msg = UserMainActivity.this.handler
									.obtainMessage(MSG_UNFOLLOW_FAIL);
							msg.arg1 = error;
							msg.sendToTarget();
						}
						Log.i("devtrack",
								"Track 11111 Fail"+error);
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if (UserMainActivity.this.handler != null) {
						UserMainActivity.this.handler.obtainMessage(
								MSG_UNFOLLOW_FAIL).sendToTarget();
					}
					Log.i("devtrack",
							"Track 22222 Fail");
				}
			}
		});
	}

	/**
	 * requestType 2 is used for "拍照" (take a photo) and 1 for "从相册选择" (choose from album). The
	 * value is passed to the picker as "pick_app", and the result comes back under
	 * RC_PICK_HEAD_PHOTO.
	 */
	private void pickHeadPhoto(int requestType) {
		Intent intent = new Intent(this, PickHeadPhotoActivity.class);
		intent.putExtra("pick_app", requestType);
		startActivityForResult(intent, RC_PICK_HEAD_PHOTO);
	}

	/**
	 * Without a level-explain URL in the profile, the FAQ page receives only the
	 * "level_explain_url" name. Otherwise it receives the URL itself plus a back-button title.
	 */
	private void openLevelExplain() {
		Intent intent = new Intent(this, FaqWebViewActivity.class);
		if(TextUtils.isEmpty(userInfo.levelExplainUrl))
		{
			intent.putExtra("url_name", "level_explain_url");
		}
		else
		{
			intent.putExtra("web_url", userInfo.levelExplainUrl);
			intent.putExtra("jump_back_name", "等级说明和米袋上限");
		}
		startActivity(intent);
	}

	/**
	 * Acts only on RESULT_OK. Request codes other than RC_PICK_HEAD_PHOTO and 4 return before the
	 * bitmap step. For the two codes handled, the result's "headfile_tmp" path is loaded into
	 * pendingBitmap and handed to AvatarSaveTask.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {

			switch (requestCode) {

			case RC_PICK_HEAD_PHOTO:
				break;
			// Shows an alert whose title and message come from the result's "company_title" and
			// "company_message" extras.
			case 4:
                new RiceAlertDialog.Builder(this).setTitle(data.getStringExtra("company_title")).setMessage(data.getStringExtra("company_message")).setIconRes(R.drawable.dialog_stick_top).setPositiveButton("知道了", null).create().show();
                break;
			default:
				return;
			}

			// data.getExtras() must be non-null here. A path that fails to load leaves
			// pendingBitmap null, and only an error is logged.
			pendingBitmap = BitmapUtil.loadBitmapFromPath(data.getExtras()
					.getString("headfile_tmp"));
			if (pendingBitmap != null) {
				new AvatarSaveTask(pendingBitmap).execute(0);
			} else {
				DebugLog.logError("Head picture tempPhoto is null!");
			}
		}
	}

	/**
	 * Dispatches header clicks. Actions that need a real account check isSpecialUser first, and
	 * show a toast or open registration instead.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_top_right:
			if (userInfo.oneself) {
				intent = new Intent(this, EditSelfInfoActivity.class);
				startActivity(intent);
			} else {
				if (AccountManager.getInstance().isSpecialUser()) {
					ToastUtil.showMessage("需要注册或登录");
					return;
				}
				intent = new Intent(this, ChatPage.class);
				intent.putExtra("target_uid_intent_key", userInfo.uid);
				intent.putExtra("target_name_intent_key",
						userInfo.nickname);
				intent.putExtra("target_user_type_intent_key",
						userInfo.userType);
				startActivity(intent);
			}
			break;
		case R.id.tv_level:
			if (userInfo.oneself) {
				openLevelExplain();
			}
			break;
		case R.id.iv_head:
			// Own profile with a nonzero defaultAvatar: offers camera or album to replace the
			// avatar. Every other case opens the large avatar in the image viewer.
			if (userInfo.defaultAvatar != 0 && userInfo.oneself) {
				SelectDialog dialog = new SelectDialog(this);
				dialog.addButton(0, "拍照",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								pickHeadPhoto(2);
							}
						});
				dialog.addButton(1, "从相册选择",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								pickHeadPhoto(1);
							}
						});
				dialog.buildContent().show();
			} else {
				List<DynamicMessage.Pictures> imageList = new ArrayList<DynamicMessage.Pictures>();
				DynamicMessage.Pictures bpicture = new DynamicMessage.Pictures();
				DynamicMessage.Image image = new DynamicMessage.Image();
				image.url = userInfo.bigAvatar;
				// The viewer is given a fixed 640×640 size for the single avatar image.
				image.height = 640;
				image.width = 640;
				bpicture.original = image;
				imageList.add(bpicture);

				Bundle bundle = new Bundle();
				bundle.putSerializable("bean", (Serializable) imageList);// 用Bundle携带数据
				intent = new Intent(this, ShowImageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtras(bundle);
				intent.putExtra("bean_number", imageList.size()); // 携带集合大小
				intent.putExtra("pos", 0);

				startActivity(intent);
			}

			break;
		// Blacklisted: unblock. followStatus 0: follow. Any other status (following or mutual):
		// unfollow, which first asks for confirmation when the user is also a partner.
		case R.id.rl_follow:
			if (userInfo.inBlacklist) {
				removeFromBlacklist(userInfo.uid);
			} else {
				if (userInfo.followStatus == 0) {
					if (AccountManager.getInstance().isSpecialUser()) {
						ToastUtil.showMessage("需要注册或登录");
						return;
					}
					followUser(userInfo.uid);
				} else {
					// Partners are unfollowed through cancelRiceFriend, and only after the user
					// confirms that this also ends the partnership.
					if(userInfo.partner){
						new RiceAlertDialog.Builder(this)
						.setTitle("取消米伙伴")
						.setMessage("对方是你的米伙伴，取消关注就解除米伙伴关系，是否取消关注？")
						.setPositiveButton(
								"是",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {										
										cancelRiceFriend(userInfo.uid);
									}
								}).setNegativeButton("否", null).create()
						.show();
					}else{
						unfollowUser(userInfo.uid);
					}
				}
			}
			break;
		case R.id.ll_follow:
			intent = new Intent(this, FollowPage.class);
			intent.putExtra("intent_key_userid", userInfo.uid);
			intent.putExtra("intent_key_is_show_follow", true);
			intent.putExtra("intent_key_is_show_myself",
					userInfo.oneself);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			break;
		case R.id.ll_fans:
			intent = new Intent(this, FollowPage.class);
			intent.putExtra("intent_key_userid", userInfo.uid);
			intent.putExtra("intent_key_is_show_follow", false);
			intent.putExtra("intent_key_is_show_myself",
					userInfo.oneself);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,
					R.anim.slide_out_left);
			// Opening the fans list clears the "friend" unread badge.
			UnreadManager.getInstance().clearModuleUnread("friend");
			break;
		// Builds a menu with report at index 0 and blacklist at index 1. Both actions check
		// isSpecialUser again when tapped, not when the menu opens.
		case R.id.btn_top_more:
			DialogInterface.OnClickListener reportListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (AccountManager.getInstance().isSpecialUser()) {
						ToastUtil.showMessage("需要登录或注册");
					} else {
						Intent intent = new Intent(UserMainActivity.this.context,
								ReportActivity.class);
						intent.putExtra("accuse_uid",
								userInfo.uid);
						UserMainActivity.this.context.startActivity(intent);
					}
				}
			};
			DialogInterface.OnClickListener blacklistListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (AccountManager.getInstance().isSpecialUser()) {
						ToastUtil.showMessage("需要登录或注册");
					} else {
						new RiceAlertDialog.Builder(UserMainActivity.this.context)
								.setTitle("确认加入黑名单？")
								.setMessage(
										"加入黑名单后，对方将无法进入你的个人主页、发起私信或对你所发的内容进行回复和点赞。")
								.setPositiveButton(
										"确定加入",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												addToBlacklist(userInfo.uid);
											}
										}).setNegativeButton("取消", null)
								.create().show();
					}
				}
			};
			SelectDialog dialog = new SelectDialog(this);
			dialog.setSimpleButton(0, "举报", reportListener);
			// The blacklist option is left out when the user is already blacklisted; unblocking
			// goes through the follow button instead.
			if (!userInfo.inBlacklist) {
				dialog.setSimpleButton(1, "加入黑名单", blacklistListener);
			}
			dialog.buildContent().show();
			break;
		// Opens the badge's web page. If both verified and organization are set, fansUserUrl is
		// put last and overrides coreUserUrl.
		case R.id.tv_user_type:
			if (AccountManager.getInstance().isSpecialUser()) {
				intent = new Intent(this,RegisterActivity.class);
				startActivity(intent);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}else{
				if(userInfo.organization||userInfo.verified){
					intent = new Intent(this,BannerWebViewActivity.class);
					intent.putExtra("has_comment", false);
					intent.putExtra("has_share", false);
					if (userInfo.verified) {					
						intent.putExtra("web_url", userInfo.coreUserUrl);	
					}
					if (userInfo.organization) {					
						intent.putExtra("web_url", userInfo.fansUserUrl);
					}
					startActivity(intent);
				}
			}
			break;
		case R.id.tv_ricemessenger:
			if (AccountManager.getInstance().isSpecialUser()) {
				intent = new Intent(this,RegisterActivity.class);
				startActivity(intent);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			}else{
				if(userInfo.heraldFlag){
					intent = new Intent(this,BannerWebViewActivity.class);
					intent.putExtra("has_comment", false);
					intent.putExtra("has_share", false);
					if (userInfo.heraldFlag) {					
						intent.putExtra("web_url", userInfo.heraldUrl);	
					}
					startActivity(intent);
				}
			}
			break;
		}
	}

	/**
	 * Keeps the tab bar in step with swipes: on each page change it recolours the labels, moves
	 * the underline and switches the active fragment.
	 */
	private class TabPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			if (position < 3) {
				ongoingTab.setTextColor(getResources().getColor(R.color.gray3));
				treeHoleTab.setTextColor(getResources().getColor(R.color.gray3));
				finishedTab.setTextColor(getResources()
						.getColor(R.color.gray3));
				tabTexts[position].setTextColor(getResources().getColor(
						R.color.orange1));
				// The animation shifts the underline from where selectTab placed it by one
				// slot-plus-gap per tab. Example: with a spacing of 112 and a slot of 210, going
				// from tab 0 to tab 2 moves it from 0 to 644px. fillAfter keeps it at the end
				// position.
				Animation animation = new TranslateAnimation(
						(tabSpacing + tabSlotWidth) * currentTab,
						(tabSpacing + tabSlotWidth) * position, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(200);
				tabLine.startAnimation(animation);
				// Called after the animation is built, because the animation reads the old
				// currentTab and switchPage overwrites it.
				switchPage(position);
			}
		}

	}

	/**
	 * Jumps the ViewPager to a fixed tab index. The resulting page change goes through
	 * TabPageChangeListener.
	 */
	public class TabOnClickListener implements View.OnClickListener {
		private int tabIndex = 0;

		public TabOnClickListener(int tabIndex) {
			this.tabIndex = tabIndex;
		}

		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(tabIndex);
		}
	}

	/**
	 * Highlights a tab and places the underline at its resting position, centred in that slot.
	 * Example: with a spacing of 112, a slot of 210 and an underline of 90, tab 0 gets 112 + 0 +
	 * 60 = 172 and tab 1 gets 224 + 210 + 60 = 494. Later moves are relative translations from
	 * this position.
	 */
	private void selectTab(int tabIndex) {
		if (tabIndex < 3) {
			tabTexts[tabIndex].setTextColor(getResources().getColor(
					R.color.orange1));
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLine
					.getLayoutParams();
			params.width = tabWidth;
			int leftMargin = tabSpacing * (tabIndex + 1) + tabSlotWidth
					* tabIndex + (tabSlotWidth - tabWidth) / 2;
			params.setMargins(leftMargin, 0, leftMargin + tabWidth, 0);
			tabLine.setLayoutParams(params);
			switchPage(tabIndex);
		}
	}

	/**
	 * Records the page as current, calls release() on the other two pages and refresh() on this
	 * one. The loop assumes pages holds exactly three entries, as initPages builds.
	 */
	private void switchPage(int pageIndex) {
		currentTab = pageIndex;
		for (int i = 0; i < 3; ++i) {
			if (i != pageIndex) {
				pages.get(i).release();
			}
		}
		pages.get(pageIndex).refresh();
	}

	/**
	 * Sets the viewed uid from the "uid" extra, falling back to the logged-in account's uid. It
	 * then takes the profile from DataCache when the intent names a cached UserProfile; otherwise
	 * userInfo stays a fresh UserProfile.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_main_activity);
		Intent intent = getIntent();
		if (intent.hasExtra("uid")) {
			userId = intent.getStringExtra("uid");
		} else {
			userId = AccountManager.getInstance().getUid();
		}

		// A missing extra gives -1. Any value that does not map to a UserProfile leaves the
		// default profile in place.
		dataCacheId = intent.getIntExtra("intent_key_datacache_id", -1);
		Object obj = DataCache.getInstance().get(dataCacheId);

		if (obj != null && obj instanceof UserProfile) {
			UserProfile user = (UserProfile) obj;
			userInfo = user;
			hasCachedInfo = true;
		}

		// The order matters: initViews binds the views refreshUserInfo needs, initTabLayout and
		// initTabs prepare what selectTab reads, and initPages creates viewPager and calls
		// selectTab.
		initViews();
		initTabLayout();
		initTabs();
		initPages();
	}

	/**
	 * Redraws the header on every return to the screen, so changes made by other screens through
	 * AccountManager appear.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refreshUserInfo();
	}

	/**
	 * Writes the picked avatar to a PNG in the app directory off the main thread, then asks
	 * MainHandler to upload it. The loading dialog opened here stays up on success until the
	 * upload result arrives.
	 */
	private final class AvatarSaveTask extends AsyncTask<Integer, Integer, String> {

		private Bitmap bitmap = null;
		private File savedFile = null;

		public AvatarSaveTask(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		/**
		 * An empty result means nothing was saved, so the dialog is closed and a failure toast
		 * shown here. On "ok", the dialog is left for the upload result to close.
		 */
		protected void onAvatarSaved(final String success) {
			if (TextUtils.isEmpty(success)) {
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage("上传头像未成功");
			}
		}

		/**
		 * Deletes any old TEMPIMG.jpeg, then saves the bitmap under a random name. Deletion errors
		 * are only printed, so the save still runs.
		 */
		@Override
		protected String doInBackground(Integer... params) {
			if (bitmap != null) {
				String riceDir = AppUtils.ensureRiceDirectory();
				try {
					AppUtils.deleteRecursively(riceDir
							+ "TEMPIMG.jpeg");
				} catch (Exception e) {
					e.printStackTrace();
				}

				savedFile = ImageUtil.saveBitmap(bitmap, riceDir
						+ AppUtils.generateRandomId() + ".png");
			}
			if (savedFile != null) {
				HashMap<String, File> files = new HashMap<String, File>();
				files.put("avatar", savedFile);
				// The upload is started by posting to the handler rather than calling uploadAvatar
				// here, so uploadAvatar and its dialog run on the handler's thread.
				if (UserMainActivity.this.handler != null) {
					Message msg = UserMainActivity.this.handler
							.obtainMessage(MSG_HEAD_IMAGE_UPLOAD_START);
					msg.obj = files;
					msg.sendToTarget();
				}
				return "ok";
			} else {
				return "";
			}
		}

		@Override
		protected void onPostExecute(final String success) {
			onAvatarSaved(success);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LoadingDialog.showLoading(UserMainActivity.this);
		}

	}

	/**
	 * Stamp of the latest unblock request. removeFromBlacklist sets it, and the dialog-cancel
	 * listener resets it to 0.
	 */
	private long lastRequestTime;

	/**
	 * Applies request results on the activity's thread. It holds the activity only weakly and
	 * reads and changes the outer userInfo directly.
	 */
	private class MainHandler extends Handler {

		private WeakReference<UserMainActivity> activityRef;

		MainHandler(UserMainActivity activity) {
			this.activityRef = new WeakReference<UserMainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive after the weakly held activity has been cleared are ignored.
			UserMainActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case MSG_FOLLOW_FINISHED:
				LoadingDialog.dismissLoading();
				if (msg.obj != null && msg.obj instanceof String) {
					String userIdStr = (String) msg.obj;
					// The uid check makes a result for a different user than the one now shown
					// change nothing.
					if (userInfo.uid.equals(userIdStr)) {
						userInfo.followStatus = msg.arg1;
						userInfo.fansNum++;
						ToastUtil.showToast("关注成功", true);
						refreshUserInfo();
					}
				}
				break;
			case MSG_FOLLOW_FAIL:
				LoadingDialog.dismissLoading();
				// Code 15002 is shown as "cannot follow yourself" and 15011 as "the other user's
				// settings forbid it". Every other value, including 0 from network or parse
				// failures, shows the generic network message.
				if (msg.arg1 == 15002) {

					ToastUtil.showMessage("不能关注你自己");
				} else if (msg.arg1 == 15011) {
					ToastUtil.showMessage("由于对方的设置，你不能关注他");
				} else {
					ToastUtil.showMessage("网络连接失败，请检查网络");
				}
				break;
			case MSG_UNFOLLOW_FINISHED:
				LoadingDialog.dismissLoading();
				if (msg.obj != null && msg.obj instanceof String) {
					String userIdStr = (String) msg.obj;
					if (userInfo.uid.equals(userIdStr)) {
						userInfo.followStatus = 0;
						userInfo.fansNum--;
						ToastUtil.showMessage("已经取消关注");
						refreshUserInfo();
					}
				}
				break;
			case MSG_UNFOLLOW_FAIL:
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage("网络连接失败，请检查网络");
				break;
			case MSG_ADD_TO_BLACKLIST_FINISHED:
				LoadingDialog.dismissLoading();
				userInfo.inBlacklist = true;
				refreshUserInfo();
				ToastUtil.showMessage("已加入黑名单");
				break;
			case MSG_ADD_TO_BLACKLIST_FAIL:
				LoadingDialog.dismissLoading();
				// arg1 is the server code or 0, and ErrorHandler chooses the message.
				ErrorHandler.handleError(activity, msg.arg1);
				break;
			case MSG_REMOVE_FROM_BLACKLIST_FINISHED:
				LoadingDialog.dismissLoading();
				userInfo.inBlacklist = false;
				// Unblocking also resets followStatus to 0, so the button returns to "follow"
				// rather than any earlier follow status.
				userInfo.followStatus = 0;
				refreshUserInfo();
				ToastUtil.showToast("解除黑名单成功", true);
				break;
			case MSG_REMOVE_FROM_BLACKLIST_FAIL:
				LoadingDialog.dismissLoading();
				ErrorHandler.handleError(activity, msg.arg1);
				break;
			// Arrives from AvatarSaveTask's background thread. The cast relies on obj being the
			// HashMap built there.
			case MSG_HEAD_IMAGE_UPLOAD_START:
				HashMap<String, File> uploadAvatarFiles = (HashMap<String, File>) msg.obj;
				uploadAvatar(uploadAvatarFiles);
				break;
			case MSG_HEAD_IMAGE_UPLOAD_FAIL:
				LoadingDialog.dismissLoading();
				if (msg.arg1 == 4023) {
					ToastUtil.showMessage("不能修改头像");
				} else {
					ToastUtil.showMessage("上传头像未成功");
				}
				break;
			case MSG_HEAD_IMAGE_UPLOAD_FINISHED:
				String biggestAvatar = (String) msg.obj;

				// Shows the local bitmap when it is still usable, avoiding a download; otherwise
				// it loads the returned URL.
				if (pendingBitmap != null && !pendingBitmap.isRecycled()) {
					headImage.setBitmap(pendingBitmap);
				} else {
					headImage.setImageUrl(biggestAvatar);
				}
				// Stores the new URL in the account, so refreshUserInfo's own-profile branch shows
				// it on later resumes.
				AccountManager.getInstance().setAvatar(biggestAvatar);
				LoadingDialog.dismissLoading();
				break;
			}
		}
	}

}
