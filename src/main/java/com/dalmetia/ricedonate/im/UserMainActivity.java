/*
 * Shows a user's profile screen. The profile is a UserInfo looked up in DataCacheManager by an id
 * passed in the launching intent, or a blank UserInfo if none is found. onCreate wires the header
 * views and a two-page ViewPager with a sliding indicator. Tab clicks and swipes both reach
 * PageChangeListener, which moves the indicator, recolours the tabs and calls selectTab to show
 * one page and hide the other. onResume redraws the header each time, using AccountManager values
 * when the profile is the user's own. onClick handles navigation, chat, the follow requests sent
 * through ApiClient, and head photo viewing or picking; a picked bitmap returns through
 * onActivityResult and is uploaded by UploadHeadTask.
 */
package com.dalmetia.ricedonate.im;

import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.analytics.Analytics;
import com.dalmetia.ricedonate.app.BasePage;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.data.cache.DataCacheManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.widgets.AlertDialogBuilder;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.PhotoPopupWindow;
import com.dalmetia.ricedonate.framework.widgets.SelfPhotoImageView;
import com.dalmetia.ricedonate.im.chat.ChatPage;
import com.dalmetia.ricedonate.im.model.UserInfo;
import com.dalmetia.ricedonate.log.Logger;
import com.dalmetia.ricedonate.main.adapter.MainPagerAdapter;
import com.dalmetia.ricedonate.message.model.PhotoInfo;
import com.dalmetia.ricedonate.message.model.PhotoItem;
import com.dalmetia.ricedonate.message.page.ShowImageActivity;
import com.dalmetia.ricedonate.self.page.EditSelfInfoActivity;
import com.dalmetia.ricedonate.self.page.PickHeadPhotoActivity;
import com.dalmetia.ricedonate.util.DensityUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserMainActivity extends FragmentActivity implements View.OnClickListener 
{
	/**
	 * Both pick buttons in the photo popup use REQUEST_PHOTO_PICK, so picked photos come back
	 * under this code; REQUEST_PHOTO_ZOOM is handled separately in onActivityResult.
	 */
	private static final int REQUEST_PHOTO_PICK = 3;
	private static final int REQUEST_PHOTO_ZOOM = 4;

	Handler mHandler = new MainHandler(this, this);
	
	private TextView titleView;
	private ImageButton topRightButton;
	private AsyncImageView headImage;
	private TextView nicknameView;
	private TextView contentView;
	private TextView followNumView;
	private TextView fansNumView;
	private View followLayout;
	private TextView followText;
	SelfPhotoImageView selfHeadImage;
	PhotoPopupWindow mPop;
	
	/**
	 * Holds exactly the two pages, in tab order. selectTab casts each entry to BasePage.
	 */
	private ArrayList fragments;
	ImageView tabLine;
	TextView tabOngoing;
	TextView tabFinished;
	/**
	 * Index i here must match page i of the pager, because onPageSelected uses the page position
	 * to index this array.
	 */
	TextView[] tabViews = new TextView[2]; 
	/**
	 * These are pixel values computed in onCreate and reused by onPageSelected to place the
	 * indicator.
	 */
	int tabLineWidth;
	int tabLineMargin;
	int tabSlotWidth;
	ViewPager viewPager;
	
	UserInfo userInfo = new UserInfo();
	/**
	 * Only selectTab writes this field.
	 */
	int currentTab = 0;
	
	private int dataCacheId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_main_activity);
		
		Intent intent = getIntent();
		String uid = "";
		if (intent.hasExtra("uid")) {
			uid = intent.getStringExtra("uid");
		} else {
			uid = AccountManager.getInstance().getUid();
		}
		
		// With no extra the id is -1. If the cache returns nothing or a non-UserInfo object, the
		// default empty UserInfo stays in place.
		dataCacheId = intent.getIntExtra("intent_key_datacache_id", -1);
		Object obj = DataCacheManager.getInstance().get(dataCacheId);
		if (obj != null && obj instanceof UserInfo) {
			userInfo = (UserInfo)obj;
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
		followLayout = findViewById(R.id.rl_follow);
		followLayout.setOnClickListener(this);
		followText = (TextView) findViewById(R.id.tv_follow);
		// This looks up the same view id as headImage, so both fields refer to the one view with
		// different types.
		selfHeadImage = (SelfPhotoImageView)findViewById(R.id.iv_head);
		selfHeadImage.setOnClickListener(this);

		tabLine = (ImageView) findViewById(R.id.tab_line);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		tabLineWidth = DensityUtil.dpToPx(this, 44.0F);
		tabLineMargin = DensityUtil.dpToPx(this, 80.0F);
		// The screen width minus both margins is split into three parts. For example, if dpToPx
		// gives 132 and 240 on a 1080-pixel-wide screen, the slot is (1080 - 480) / 3 = 200.
		tabSlotWidth = (dm.widthPixels - 2 * tabLineMargin) / 3;
		
		tabOngoing = (TextView) findViewById(R.id.tv_ongoing);
		tabFinished = (TextView) findViewById(R.id.tv_finished);
		
		// Only the first tab's label depends on whether the profile is the user's own.
		if (userInfo.isSelf) {
			tabOngoing.setText("更好的自己");
		} else {
			tabOngoing.setText("更好的 Ta");
		}
		tabOngoing.setOnClickListener(new UserMainActivity$TabOnClickListener(this, 0));
		tabFinished.setOnClickListener(new UserMainActivity$TabOnClickListener(this, 1));
	
		tabViews[0] = tabOngoing;
		tabViews[1] = tabFinished;
		
		viewPager = (ViewPager) findViewById(R.id.viewpager);
		fragments = new ArrayList();
		final OngoingProjectPage firstPage = new OngoingProjectPage();
		final FavProjectPage secondPage = new FavProjectPage();
		// The first page gets its offsets and size from the cached UserInfo. Only the user's own
		// profile passes its stored filter; other profiles get -1.
		firstPage.init(userInfo.ongoingOffsetX, userInfo.ongoingOffsetY, userInfo.ongoingWidth, userInfo.ongoingHeight);
		if (userInfo.isSelf) {
			firstPage.setFilter(userInfo.ongoingFilter);
		} else {
			firstPage.setFilter(-1);
		}		
		
		fragments.add(firstPage);
		
		// The second page is bound to the profiled user and loaded right away, before the adapter
		// is attached. Editing stays enabled only on the user's own profile.
		secondPage.setTabIndex(1);
		if (!userInfo.isSelf) {
			secondPage.disableEditing();
		}
		secondPage.setUserId(userInfo.userId);
		secondPage.load();
		fragments.add(secondPage);
		
		viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager(), fragments));
		viewPager.setOnPageChangeListener(new PageChangeListener());
		
		tabViews[0].setTextColor(getResources().getColor(R.color.tv_tab_focus));
		
		// This uses the same formula as onPageSelected for position 0. With the numbers above, the
		// margin is 200 + (240 - 132) / 2 = 254 on the left and 254 + 132 = 386 on the right.
		LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) tabLine
				.getLayoutParams();
		linearParams.width = tabLineWidth;
		int i = tabSlotWidth + (tabLineMargin - tabLineWidth) / 2;
		linearParams.setMargins(i, 0, i + tabLineWidth, 0);
		tabLine.setLayoutParams(linearParams);
		
		// The initial page is not reported as a selection, so this call gives the first page
		// onShow and the second onHide from the start.
		selectTab(0);
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshUserInfo();
	}
	
	/**
	 * The header is drawn from userInfo first. For the user's own profile, the signature, head
	 * image and nickname are then replaced with AccountManager values, so edits made in
	 * EditSelfInfoActivity appear when this activity resumes.
	 */
	final void refreshUserInfo() {
		titleView.setText("个人主页");
		headImage.setImageUrl(userInfo.headUrl);
		nicknameView.setText(userInfo.nickname);
		
		followNumView.setText(userInfo.followCount+"");
		fansNumView.setText(userInfo.fansCount+"");
		
		// An empty signature hides the text view instead of showing a blank line.
		if (userInfo.signature.equals("")) {
			contentView.setVisibility(View.GONE);
		} else {
			contentView.setText(userInfo.signature+"");
			contentView.setVisibility(View.VISIBLE);
		}
		
		
		// The follow button is hidden on the user's own profile. The top-right button shows an
		// edit icon there and a chat icon on anyone else's profile, which matches the branch taken
		// in onClick.
		if (userInfo.isSelf) {
			followLayout.setVisibility(View.GONE);
			if (AccountManager.getInstance().getSignature().equals("")) {
				contentView.setVisibility(View.GONE);
			} else {
				contentView.setText(AccountManager.getInstance().getSignature());
				contentView.setVisibility(View.VISIBLE);
			}
			headImage.setImageUrl(AccountManager.getInstance().getHeadUrl());
			nicknameView.setText(AccountManager.getInstance().getNickname());
			topRightButton.setImageResource(R.drawable.ic_modify);
		} else {
			followLayout.setVisibility(View.VISIBLE);
			// A followStatus of 0 gets one button style and label; any other value gets the other.
			if (userInfo.followStatus == 0) {
				followLayout.setBackgroundResource(R.drawable.btn_main_follow);
				followText.setTextColor(getResources().getColor(R.color.orange1));
				followText.setText("+ 关注");
			} else {
				followLayout.setBackgroundResource(R.drawable.round_button_orange1_2dp);
				followText.setTextColor(getResources().getColor(R.color.white));
				followText.setText("正在关注");
			}
			topRightButton.setImageResource(R.drawable.ic_chat);
		}
	}
	
	/**
	 * This assumes fragments holds exactly two pages; a tab index outside 0..1 would fail on the
	 * list lookup.
	 */
	final void selectTab(int tab) {
		currentTab = tab;
		for (int i = 0; i < 2; ++i) {
			if (i != tab) {
				((BasePage)fragments.get(i)).onHide();
			} 
		}
		((BasePage)fragments.get(tab)).onShow();
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != RESULT_OK) {
            return;
        }
        // A pick result goes straight to processPhotoZoom. A zoom result first shows a dialog
        // whose title and message come from the result extras, then is processed the same way. Any
        // other request code returns without processing.
        switch (requestCode) {
        case REQUEST_PHOTO_PICK:
            break;
        case REQUEST_PHOTO_ZOOM:
            new AlertDialogBuilder(this).setTitle(data.getStringExtra("company_title"))
                    .setMessage(data.getStringExtra("company_message")).setIcon(R.drawable.dialog_stick_top)
                    .setPositiveButton("知道了", (DialogInterface.OnClickListener) null).create().show();
            break;
        default:
            return;
        }
        processPhotoZoom(data);
    }	

    Bitmap tempPhoto = null;
    /**
     * The bitmap is taken from the "data" extra and kept in tempPhoto. A missing bitmap is only
     * logged, and no upload starts.
     */
    private void processPhotoZoom(Intent data){
        tempPhoto = (Bitmap) data.getParcelableExtra("data");
        if (tempPhoto!=null) {
        	new UploadHeadTask(this, tempPhoto).execute(0);
        } else {
            Logger.log("Head picture tempPhoto is null!");
        }
    }

    // Sends the current user's id together with the given upload parameters
    static void uploadHeadPhoto(UserMainActivity activity, HashMap uploadParams) {
        // The current account uid is sent along with the caller's upload parameters. The outcome
        // goes to an UploadHeadCallback bound to the given activity.
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("uid", AccountManager.getInstance().getUid());
        ApiClient.getInstance().upload(25, args, uploadParams, new UploadHeadCallback(activity));
    }
    
	/**
	 * Swipes and tab clicks both end here, because setCurrentItem from TabOnClickListener also
	 * triggers page selection.
	 */
	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) tabLine
					.getLayoutParams();
			// Each later position shifts the indicator by one slot plus one margin. With a slot of
			// 200, a margin of 240 and a width of 132, position 1 gives 200 + 440 + 54 = 694 on
			// the left.
			int i = tabSlotWidth + (tabSlotWidth + tabLineMargin) * position + (tabLineMargin - tabLineWidth) / 2;
			linearParams.setMargins(i, 0, i + tabLineWidth, 0);
			tabLine.setLayoutParams(linearParams);
			tabViews[position].setTextColor(getResources().getColor(
					R.color.tv_tab_focus));
			// Every tab other than the selected one gets the unfocused colour, so only one tab is
			// highlighted at a time.
			for (int j = 0; j < tabViews.length; j++) {
				if (j != position) {
					tabViews[j].setTextColor(getResources().getColor(
							R.color.tv_tab_unfocus));
				}
			}
			selectTab(position);
		}
	}

	@Override
	public void onClick(View v) 
	{
		Intent intent;
		
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
			
		case R.id.btn_top_right:
			// On the user's own profile this opens the editor. Otherwise guests get a toast and
			// the break skips the chat screen; logged-in users open ChatPage with the target id
			// and nickname.
			if (userInfo.isSelf) {
				intent = new Intent(this, EditSelfInfoActivity.class);
				startActivity(intent);
			} else {
				if (AccountManager.getInstance().isGuest()) {
					DensityUtil.showToast(this, "游客不能私信，快去注册吧！", false);
					break;
				}
				
				intent = new Intent(this, ChatPage.class);
	        	intent.putExtra("target_uid_intent_key", userInfo.userId);
	        	intent.putExtra("target_name_intent_key", userInfo.nickname);
	        	startActivity(intent);
			}
			
			break;
		case R.id.rl_follow:
			// A non-zero followStatus sends request 158 for partners, and only after they confirm
			// in a dialog; other users get request 153 immediately. In both cases the loading
			// dialog is shown before the request goes out.
			if (userInfo.followStatus != 0) {
				if(userInfo.isPartner ){
					new AlertDialogBuilder(this)
					.setTitle("取消米伙伴")
					.setMessage("对方是你的米伙伴，取消关注就解除米伙伴关系，确认取消？")
					.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							LoadingDialog.showLoading(UserMainActivity.this);
		        			HashMap<String, String> args = new HashMap<String, String>();
		        			args.put("uid", AccountManager.getInstance().getUid());
		        			args.put("partner_uid", userInfo.userId);
		        			ApiClient.getInstance().request(158, args, new PartnerRequestCallback(UserMainActivity.this, userInfo.userId));
						}
					})
					.setNegativeButton("取消", null).create().show();
				}else{				
					String tag_user_id = userInfo.userId;
					LoadingDialog.showLoading(this);
	        		HashMap<String, String> args = new HashMap<String, String>();
	        		// The uid is added only for a logged-in account. follow_uid is always sent.
	        		if (AccountManager.getInstance().isLogin())	args.put("uid", AccountManager.getInstance().getUid());
	    			args.put("follow_uid", tag_user_id);
	    			ApiClient.getInstance().request(153, args, new FollowCallback(this, tag_user_id));
				}
			} else {
				// With followStatus 0, guests are stopped with a toast before any request. Other
				// users send request 152, again adding uid only when logged in.
				if (AccountManager.getInstance().isGuest()) {
					DensityUtil.showToast(this, "游客无法关注，快去注册吧！", false);
					break;
				}
				
				String tag_user_id = userInfo.userId;
				LoadingDialog.showLoading(this);
        		HashMap<String, String> args = new HashMap<String, String>();
        		if (AccountManager.getInstance().isLogin()) args.put("uid", AccountManager.getInstance().getUid());
        		args.put("follow_uid", tag_user_id);
            	ApiClient.getInstance().request(152, args, new UnfollowCallback(this, tag_user_id));
			}
			break;
		// Both counters open FollowPage for the profiled user; the boolean extra chooses which
		// list it shows. Only the fans tap also records an analytics event.
		case R.id.ll_follow:
			intent = new Intent(this, FollowPage.class);
			intent.putExtra("intent_key_userid", userInfo.userId);
			intent.putExtra("intent_key_is_show_follow", true);
			intent.putExtra("intent_key_is_show_myself", userInfo.isSelf);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			break;
		case R.id.ll_fans:
			intent = new Intent(this, FollowPage.class);
			intent.putExtra("intent_key_userid", userInfo.userId);
			intent.putExtra("intent_key_is_show_follow", false);
			intent.putExtra("intent_key_is_show_myself", userInfo.isSelf);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			
			Analytics.init();
			Analytics.trackEvent("friend");
			break;
        case R.id.iv_head:
        {
            // The full-size viewer opens when headState is 0 or the profile is not the user's own.
            // It gets a one-item list built from photoUrl with a fixed 640 by 640 size, and the
            // return skips the photo-picking popup.
            if (userInfo.headState == 0 || !userInfo.isSelf) { // 0 : can not set image
                List<PhotoItem> photos = new ArrayList<PhotoItem>();
                PhotoItem item = new PhotoItem();
                item.info = new PhotoInfo();
    			item.info.url = userInfo.photoUrl;
                item.info.width = 640;
                item.info.height = 640;
                photos.add(item);
                Bundle bundle = new Bundle();
                bundle.putSerializable("bean", (Serializable)photos);
                
                intent = new Intent(this, ShowImageActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);                	
                intent.putExtras(bundle);
                intent.putExtra("bean_number", photos.size());
                intent.putExtra("pos", 0);
                startActivity(intent);
            	return;
            }
            // The background overlay is made visible before the popup appears. The popup and its
            // dismiss listener are created once and reused; if it is already showing, it is
            // dismissed and shown again at the bottom centre of the root view.
            findViewById(R.id.take_photo_background).setVisibility(View.VISIBLE);
            if (mPop==null) {
                mPop = new PhotoPopupWindow(this, this.photoPopupListener);
                mPop.setOnDismissListener(new PhotoPopupDismissListener(this));
            } else if (mPop.isShowing()){
                mPop.dismiss();
            }
            mPop.showAtLocation(findViewById(R.id.root),
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        } break;
		default:
			break;
		}
	}
	
    /**
     * The popup is dismissed before either choice is handled. Both buttons open
     * PickHeadPhotoActivity with pick_app set to 2 or 1, and the result comes back under
     * REQUEST_PHOTO_PICK.
     */
    private View.OnClickListener photoPopupListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mPop.dismiss();
            switch(v.getId()) {
            case R.id.btn_take_photo:
            {
                Intent certainIntent = new Intent(UserMainActivity.this, PickHeadPhotoActivity.class);
                certainIntent.putExtra("pick_app", 2);
                startActivityForResult(certainIntent, REQUEST_PHOTO_PICK);
                break;
            }
            case R.id.btn_pick_photo:
            {
                Intent intent = new Intent(UserMainActivity.this, PickHeadPhotoActivity.class);
                intent.putExtra("pick_app", 1);
                startActivityForResult(intent, REQUEST_PHOTO_PICK);
                break;
            }
            default:
                break;
            }
        }
    };	
	
}
