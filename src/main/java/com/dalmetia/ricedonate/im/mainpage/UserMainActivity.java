/*
 * Shows a user's profile page, either the signed-in user's own or someone else's. onCreate takes a
 * UserData object from DataCacheManager, sizes the header, and builds a two-tab ViewPager of an
 * info page and a project list with a sliding indicator line; updateDisplay fills the header again
 * on every resume. Taps on views start follow, unfollow or partner-cancel requests through
 * NetworkManager with numeric request codes. They also open chat, profile editing, follow lists or
 * a full-screen photo, or start a head-photo pick whose result onActivityResult sends on for
 * upload.
 */
package com.dalmetia.ricedonate.im.mainpage;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.BaseFragment;
import com.dalmetia.ricedonate.statistics.EventTracker;
import com.dalmetia.ricedonate.util.ToastUtil;
import com.dalmetia.ricedonate.framework.data.cache.DataCacheManager;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.NetworkManager;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.CustomDialogBuilder;
import com.dalmetia.ricedonate.framework.widgets.PhotoPopup;
import com.dalmetia.ricedonate.framework.widgets.ProgressUtil;
import com.dalmetia.ricedonate.framework.widgets.SelfPhotoImageView;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.im.FollowPage;
import com.dalmetia.ricedonate.im.model.UserData;
import com.dalmetia.ricedonate.im.chat.ChatPage;
import com.dalmetia.ricedonate.main.adapter.MainPagerAdapter;
import com.dalmetia.ricedonate.message.model.ImageInfo;
import com.dalmetia.ricedonate.message.model.ImageItem;
import com.dalmetia.ricedonate.message.page.ShowImageActivity;
import com.dalmetia.ricedonate.self.page.EditSelfInfoActivity;
import com.dalmetia.ricedonate.self.page.PickHeadPhotoActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserMainActivity extends FragmentActivity implements View.OnClickListener {

	ViewPager viewPager;
	/**
	 * Fragments in tab order: index i must match tabViews[i], and onSelected casts every entry to
	 * BaseFragment and assumes exactly two.
	 */
	private ArrayList pages;

	/**
	 * Index of the selected page; only onSelected writes it.
	 */
	int currentTab = 0;

	ImageView tabLine;

	/**
	 * Indicator width in pixels (44dp); tabWidth and sideMargin below are pixel sizes computed in
	 * onCreate and used to place the indicator under the chosen tab.
	 */
	int tabLineWidth;
	int tabWidth;

	int sideMargin;

	TextView ongoingTab;

	TextView finishedTab;

	TextView[] tabViews = new TextView[2];

	/**
	 * Text colours of tab 0 captured before it is highlighted, reused to reset whichever tab is
	 * deselected.
	 */
	private ColorStateList tabNormalColors;

	private UserInfoPage infoPage;

	private FavProjectUserMainPage favProjectPage;

	/**
	 * Key into DataCacheManager taken from the intent, -1 when the extra is absent.
	 */
	private int dataCacheId;

	private TextView titleView;
	
	private ImageButton topRightButton;

	private AsyncImageView headImage;

	private TextView nicknameView;

	private TextView contentView;

	private TextView followNumView;

	private TextView fansNumView;

	private View followButton;

	private TextView followText;

	private View addFollowIcon;

	private TextView levelView;
	
	
	SelfPhotoImageView selfPhotoView;
	
	private LinearLayout headLayout;
	
	private LinearLayout riceGroupLayout;

	/**
	 * Stays an empty UserData unless the cache holds a UserData under dataCacheId.
	 */
	UserData userData = new UserData();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_main_activity);

		Intent i = getIntent();
		String uid = null;

		if (i.hasExtra("uid")) {
			uid = i.getStringExtra("uid");
		} else {
			uid = AccountManager.getInstance().getUid();
		}

		// 拿到数据
		dataCacheId = i.getIntExtra("intent_key_datacache_id", -1);
		// A missing entry or an object of another type leaves the default userData in place;
		// instanceof already rejects null.
		Object obj = DataCacheManager.getInstance().get(dataCacheId);
		if (obj != null && obj instanceof UserData) {
			userData  = (UserData) obj;
		}

		titleView = (TextView) findViewById(R.id.title);

		findViewById(R.id.btn_back).setOnClickListener(this);

		topRightButton = (ImageButton) findViewById(R.id.btn_top_right);
		topRightButton.setVisibility(View.VISIBLE);
		topRightButton.setOnClickListener(this);

		headImage = (AsyncImageView) findViewById(R.id.iv_head);

		nicknameView = (TextView) findViewById(R.id.tv_nickname);

		contentView = (TextView) findViewById(R.id.tv_content);

		followNumView = (TextView) findViewById(R.id.tv_follow_num);
		findViewById(R.id.ll_follow).setOnClickListener(this);

		fansNumView = (TextView) findViewById(R.id.tv_fans_num);
		findViewById(R.id.ll_fans).setOnClickListener(this);

		followButton = findViewById(R.id.rl_follow);
		followButton.setOnClickListener(this);

		followText = (TextView) findViewById(R.id.tv_follow);

		addFollowIcon = findViewById(R.id.tv_add_follow);

		selfPhotoView = (SelfPhotoImageView) findViewById(R.id.iv_head);
		selfPhotoView.setOnClickListener(this);

		levelView = (TextView) findViewById(R.id.tv_level);
		levelView.setOnClickListener(this);

		headLayout = (LinearLayout) findViewById(R.id.ll_head);
		
		riceGroupLayout = (LinearLayout) findViewById(R.id.ll_ricegroup);

		// Pages with the rice group row make the header 177dp tall, others 144dp; scrollHeadTo
		// later uses the laid-out height to decide how far the header can slide.
		if(this.userData.showRiceGroup){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headLayout.getLayoutParams();
			params.height =  ToastUtil.dpToPx(this, 177.0F);
			headLayout.setLayoutParams(params);
			riceGroupLayout.setVisibility(View.VISIBLE);
		}else{
			riceGroupLayout.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headLayout.getLayoutParams();
			params.height =  ToastUtil.dpToPx(this, 144.0F);
			headLayout.setLayoutParams(params);
			
		}
		
		

		
		
		
		/**
		 * ViewPager
		 */
		tabLine = (ImageView) findViewById(R.id.tab_line);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);

		tabLineWidth = ToastUtil.dpToPx(this, 44.0F);
		sideMargin = ToastUtil.dpToPx(this, 140.0F);
		// Integer division: on a 1080 px wide screen at density 3, sideMargin is 420, so tabWidth
		// = (1080 - 840) / 3 = 80.
		tabWidth = (metric.widthPixels - 2 * sideMargin) / 3;

		ongoingTab = (TextView) findViewById(R.id.tv_ongoing);
		finishedTab = (TextView) findViewById(R.id.tv_finished);
		// The first tab's label depends on whether the profile is the viewer's own.
		if(userData.isSelf) {
			ongoingTab.setText("更好的自己");
		}else {
			ongoingTab.setText("更好的 TA");
		}

		ongoingTab.setOnClickListener(new TabOnClickListener(this, 0));
		finishedTab.setOnClickListener(new TabOnClickListener(this, 1));

		tabViews[0] = ongoingTab;
		tabViews[1] = finishedTab;

		viewPager = (ViewPager) findViewById(R.id.viewpager);

		pages = new ArrayList();

		// Both pages are fully configured from userData before the adapter is attached, so each
		// fragment is built with the right user, self flag and rice group setting.
		infoPage = new UserInfoPage();
		infoPage.setTags(userData.tag1, userData.tag2, userData.tag3, userData.tag4);
		infoPage.setTagList(userData.tagList);
		infoPage.setSelf(userData.isSelf);
		infoPage.setShowRiceGroup(userData.showRiceGroup);
		infoPage.setExtraText(userData.extraText);
		infoPage.setScrollListener(new InfoPageListener(this));

		pages.add(infoPage);


		favProjectPage = new FavProjectUserMainPage();
		favProjectPage.showDonated();
		if(!userData.isSelf)
			favProjectPage.hideOwnPage();
		favProjectPage.setShowRiceGroup(userData.showRiceGroup);
		favProjectPage.setUserId(userData.userId);
		favProjectPage.disableStatusFilter();
		favProjectPage.setSortMode(userData.followStatus);
		favProjectPage.setScrollListener(new FavProjectListener(this));

		pages.add(favProjectPage);

		// The adapter serves the pages list in order, so page position equals tab index.
		viewPager.setAdapter(new MainPagerAdapter(this.getSupportFragmentManager(), pages));

		viewPager.setOnPageChangeListener(new PageChangeListener());

		// Only tab 0 is coloured here; onSelected changes the tab colours when the page
		// changes.
		tabNormalColors = tabViews[0].getTextColors();
		tabViews[0].setTextColor(getResources().getColor(R.color.tv_tab_focus));

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLine.getLayoutParams();
		params.width = tabLineWidth;
		// With the numbers above and a 132 px line: x = 80 + (420 - 132) / 2 = 224, centring the
		// line under tab 0.
		int x = tabWidth + (sideMargin - tabLineWidth) / 2;
		params.setMargins(x, 0, x + tabLineWidth, 0);
		tabLine.setLayoutParams(params);

		// Runs the full selection path once, so page 0 gets onSelect, page 1 gets onDeselect and
		// the colours match the indicator.
		onSelected(0);

	}

	/**
	 * Shows a progress indicator and sends request 152; the uid is included only for a logged-in
	 * account, and the followed id goes with FollowCallback.
	 */
	private void onFollow() {
		ProgressUtil.show(this);

		HashMap<String, String> params = new HashMap<String, String>();
		if (AccountManager.getInstance().isLogin()) {
			params.put("uid", AccountManager.getInstance().getUid());
		}
		params.put("follow_uid", userData.userId);

		NetworkManager.getInstance().request(152, params,
				new FollowCallback(this, userData.userId));

	}

	@Override
	public void onResume() {
		super.onResume();

		// Calling updateDisplay here means values read from AccountManager are read again each
		// time the activity returns to the foreground.
		updateDisplay();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK results are handled; any code other than 3 or 4 returns before the bitmap
		// step.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 3:
				break;
			case 4:
				String title = data.getStringExtra("company_title");
				String text = data.getStringExtra("company_message");
				new CustomDialogBuilder(this).setTitle(title).setMessage(text).setIcon(R.drawable.dialog_stick_top)
						.setPositiveButton("知道了", null).create().show();
				break;
			default:
				return;
			}
			// Both code 3 (a head photo picked through the popup) and code 4 (after its dialog) go
			// on to read a "data" bitmap and upload it in the background when it is present.
			tempPhoto = (Bitmap) data.getParcelableExtra("data");
			if (tempPhoto != null) {
				new UploadHeadTask(this, tempPhoto).execute(new Integer[] { 0 });
			} else
				com.c.a.a_2.a("Head picture tempPhoto is null!");
		}
	}

	/**
	 * Fills the header from userData and then sets the buttons; for the viewer's own page several
	 * fields are overwritten with AccountManager values.
	 */
	final void updateDisplay() {

		// 标题
		titleView.setText("个人主页");
		headImage.setImageUrl(userData.headUrl);
		// 昵称
		nicknameView.setText(userData.nickname);
		
		//关注数
		followNumView.setText(userData.followNum + "");
		//粉丝数
		fansNumView.setText(userData.fansNum + "");
		//等级
		levelView.setText("Lv." + userData.level);
		//个人宣言
		if(userData.signature.equals("")){
			// An empty signature hides the line; otherwise setContent flattens it to a single line
			// before showing it.
			contentView.setVisibility(View.GONE);
		}else{
			setContent(userData.signature);
			contentView.setVisibility(View.VISIBLE);
		}
		
		

		//设置各种按钮的状态
		if (userData.isSelf) {
			// 关注状态
			followButton.setVisibility(View.GONE);
			
			// 个人宣言
			if(AccountManager.getInstance().getSignature().equals("")){
				// On the viewer's own page the account's current signature replaces the one set
				// just above, and head and nickname below also come from AccountManager.
				contentView.setVisibility(View.GONE);
			}else{
				setContent(AccountManager.getInstance().getSignature());
				contentView.setVisibility(View.VISIBLE);
			}

			//从用户数据更新
			headImage.setImageUrl(AccountManager.getInstance().getHeadUrl());
			nicknameView.setText(AccountManager.getInstance().getNickname());

			

			// The same button opens EditSelfInfoActivity here and ChatPage for other users; see
			// onClick.
			topRightButton.setImageResource(R.drawable.ic_modify);
		} else {
			// 关注状态
			followButton.setVisibility(View.VISIBLE);
			
			// The three followStatus values give "follow", "following" and "mutual" styling; any
			// other value leaves the button as it was before.
			if(userData.followStatus == 0){
				followButton.setBackgroundResource(R.drawable.btn_main_follow);
				followText.setTextColor(getResources().getColor(R.color.orange1));

				addFollowIcon.setVisibility(View.VISIBLE);
				followText.setText("关注");
			}else if(userData.followStatus == 1){
				followButton.setBackgroundResource(R.drawable.round_button_orange1_2dp);
				followText.setTextColor(getResources().getColor(R.color.white));

				addFollowIcon.setVisibility(View.GONE);
				followText.setText("正在关注");
			}else if(userData.followStatus == 2){
				followButton.setBackgroundResource(R.drawable.round_button_orange1_2dp);
				followText.setTextColor(getResources().getColor(R.color.white));

				addFollowIcon.setVisibility(View.GONE);
				followText.setText("互相关注");
			}

			// 别人
			topRightButton.setImageResource(R.drawable.ic_chat);
		}



	}

	/**
	 * Only onPageSelected is used, so swipes and tab taps both end in onSelected.
	 */
	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			onSelected(arg0);
		}

	}

	/**
	 * Resets every other tab's colour and calls its onDeselect, highlights the chosen tab, moves
	 * the indicator, and only then calls onSelect on the chosen page.
	 */
	private void onSelected(int tabIndex) {
		currentTab = tabIndex;

		for (int i = 0; i < 2; i++) {
			if (i != tabIndex) {
				((BaseFragment) pages.get(i)).onDeselect();
				tabViews[i].setTextColor(tabNormalColors);
			}
			
			
		}

		tabViews[tabIndex].setTextColor(getResources().getColor(R.color.tv_tab_focus));
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabLine.getLayoutParams();
		// Each tab step adds tabWidth + sideMargin; with the numbers from onCreate, tab 1 gives
		// 224 + 500 = 724.
		int x = tabWidth + (sideMargin - tabLineWidth) / 2 + tabIndex * (tabWidth + sideMargin);
		params.setMargins(x, 0, x + tabLineWidth, 0);
		tabLine.setLayoutParams(params);

		((BaseFragment) pages.get(tabIndex)).onSelect();
	}

	/**
	 * Sends request 25 with the account uid plus the given file parameters; UploadHeadCallback
	 * receives the result.
	 */
	void uploadHeadPhoto(HashMap fileParams) {
		HashMap params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		NetworkManager.getInstance().request(25, params, fileParams, new UploadHeadCallback(this));
	}

	// 随页面滚动移动头部，限制在完全显示与完全隐藏之间
	void scrollHeadTo(int scrollY) {
		// With top = 48dp + 1 px (145 at density 3) and a 531 px header, scrollY 100 gives margin
		// 45 and scrollY 600 is clamped to -386; a negative scroll is clamped to 145, and while
		// getHeight is still 0 the header cannot slide.
		View head = findViewById(R.id.ll_head);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) head.getLayoutParams();
		int top = ToastUtil.dpToPx(this, 48.0F) + 1;
		params.topMargin = top - scrollY;
		if (params.topMargin > top) {
			params.topMargin = top;
		}
		if (params.topMargin < top - head.getHeight()) {
			params.topMargin = top - head.getHeight();
		}
		head.setLayoutParams(params);
	}

	/**
	 * Newlines become spaces, runs of spaces shrink to one, and one leading space is dropped:
	 * "\n\nhi  there" becomes "hi there"; a trailing space is kept.
	 */
	private void setContent(String str) {
		String result = str.replace("\n", " ");
		while (result.indexOf("  ") != -1){
			result = result.replace("  ", " ");
		}
		if (result.startsWith(" "))
			result = result.substring(1);

		StringBuilder sb = new StringBuilder(result);

		contentView.setText(sb.toString());

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btn_back:
			finish();
			break;

		case R.id.tv_level: {
			Intent intent = new Intent(this, FaqWebViewActivity.class);
			intent.putExtra("url_name", "level_explain_url");
			startActivity(intent);

		}
			break;

		case R.id.iv_head: {
			// Another user's photo, or one's own when photoFlag is 0, opens full screen as a
			// single 640x640 ImageItem; otherwise the photo-source popup appears.
			if (userData.photoFlag == 0 || !userData.isSelf) {
				List<ImageItem> showImageItems = new ArrayList<ImageItem>();
				ImageItem item = new ImageItem();
				item.info = new ImageInfo();
				item.info.url = userData.photoUrl;
				item.info.width = 640;
				item.info.height = 640;
				showImageItems.add(item);

				Bundle b = new Bundle();
				b.putSerializable("bean", (Serializable) showImageItems);
				Intent intent = new Intent(this, ShowImageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtras(b);
				intent.putExtra("bean_number", showImageItems.size());
				intent.putExtra("pos", 0);
				startActivity(intent);
				
			} else {
				//打开弹出框
				findViewById(R.id.take_photo_background).setVisibility(View.VISIBLE);
				// The popup is created once and reused; if it is already showing it is dismissed
				// before being shown again at the bottom of the root view.
				if (photoPopup == null) {
					photoPopup = new PhotoPopup(this, photoPopupListener);
					photoPopup.setOnDismissListener(new PhotoPopupDismissListener(this));
				} else if (photoPopup.isShowing()) {
					photoPopup.dismiss();
				}
				photoPopup.showAtLocation(findViewById(R.id.root), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		}
			break;

		case R.id.btn_top_right: {
			if (userData.isSelf) {
				Intent intent = new Intent(this,EditSelfInfoActivity.class);
				startActivity(intent);
			} else {
				// Guests get a toast instead of a chat; signed-in users open ChatPage with the
				// target's id and nickname.
				if (AccountManager.getInstance().isGuest()) {
					ToastUtil.showToast(this,"游客不能私信，快去注册吧！", false);
				}else {
					Intent intent = new Intent(this, ChatPage.class);
					intent.putExtra("target_uid_intent_key", userData.userId);
					intent.putExtra("target_name_intent_key", userData.nickname);
					startActivity(intent);
				}
				
			}

		}
			break;

		case R.id.rl_follow: {
			// Any non-zero followStatus counts as followed, so the tap unfollows; a rice partner
			// needs confirmation first, because cancelling also ends that partnership.
			if(userData.followStatus != 0){
				
				if(userData.isRiceMate){
					//取消 
					new CustomDialogBuilder(this)
					.setTitle((CharSequence) "取消米伙伴")
					.setMessage("对方是你的米伙伴，取消关注就解除米伙伴关系，确认取消？")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
				
							// Request 158 always sends the account uid together with partner_uid,
							// unlike the follow requests, which add uid only when logged in.
							ProgressUtil.show(UserMainActivity.this);
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("uid", AccountManager.getInstance().getUid());
							params.put("partner_uid", userData.userId);

							NetworkManager.getInstance().request(158, params,
									new CancelRiceMateCallback(UserMainActivity.this, userData.userId));

						}
					})
					.setNegativeButton("取消", null)
					.create()
					.show();
					
				}else{
					// Ordinary unfollow sends request 153 straight away with no confirmation.
					String uid = userData.userId;

					ProgressUtil.show(this);

					HashMap<String, String> params = new HashMap<String, String>();
					if (AccountManager.getInstance().isLogin()) {
						params.put("uid", AccountManager.getInstance().getUid());
					}
					params.put("follow_uid", uid);

					NetworkManager.getInstance().request(153, params,
							new UnfollowCallback(UserMainActivity.this, uid));
				}
				
				
			}else{
				// Guests get a toast; everyone else goes through onFollow.
				if (AccountManager.getInstance().isGuest()) {
					ToastUtil.showToast(this, "游客无法关注，快去注册吧！", false);
				} else {
					onFollow();
				}
			}
			
		}
			break;
		case R.id.ll_follow: {
			// The follow and fans rows open the same FollowPage and differ only in
			// intent_key_is_show_follow; the fans row also records a "friend" event.
			Intent intent = new Intent(this, FollowPage.class);
			intent.putExtra("intent_key_userid", userData.userId);
			intent.putExtra("intent_key_is_show_follow", true);
			intent.putExtra("intent_key_is_show_myself", userData.isSelf);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			
		}
			break;
		
		case R.id.ll_fans: {
			Intent intent = new Intent(this, FollowPage.class);
			intent.putExtra("intent_key_userid", userData.userId);
			intent.putExtra("intent_key_is_show_follow", false);
			intent.putExtra("intent_key_is_show_myself", userData.isSelf);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			EventTracker.init();
			EventTracker.trackEvent("friend");
			
		}
			break;
		}
	}

	PhotoPopup photoPopup;


	/**
	 * Dismisses the popup first, then opens PickHeadPhotoActivity with pick_app 2 for the camera
	 * or 1 for the gallery, both under request code 3 so onActivityResult uploads the result.
	 */
	private View.OnClickListener photoPopupListener = new View.OnClickListener() {

		public void onClick(View v) {
			photoPopup.dismiss();

			Intent intent;
			switch (v.getId()) {
			case R.id.btn_take_photo:
				intent = new Intent(UserMainActivity.this, PickHeadPhotoActivity.class);
				intent.putExtra("pick_app", 2);
				startActivityForResult(intent, 3);
				break;

			case R.id.btn_pick_photo:
				intent = new Intent(UserMainActivity.this, PickHeadPhotoActivity.class);
				intent.putExtra("pick_app", 1);
				startActivityForResult(intent, 3);
				break;
			}
		}
	};

	/**
	 * Holds the last bitmap returned by onActivityResult, which is passed to UploadHeadTask.
	 */
	Bitmap tempPhoto = null;
	Handler handler = new MainHandler(this, this);

	/**
	 * Static listener that holds the activity and a tab index; it only moves the pager, and the
	 * page change listener then does the selection work.
	 */
	public static class TabOnClickListener implements View.OnClickListener {

		private UserMainActivity activity;
		
		private int index = 0;
		
		public  TabOnClickListener(UserMainActivity activity, int index) {
			this.activity = activity;
			this.index = index;
		}
		
		@Override
		public void onClick(View v) {
			
			
			// Changing the page fires onPageSelected, which runs onSelected for this index.
			activity.viewPager.setCurrentItem(index);
		}

	}
	
}
