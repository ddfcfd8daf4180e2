/*
 * Builds a four-page swipeable guide, then sends the user on to the main screen or to
 * registration, depending on whether an account is logged in. A launch-type extra picks between
 * the NORMAL and COMPLETE_ACCOUNT flows. That choice decides what counts as a usable login in
 * isLoginReady and which network request requestGuideData sends. Network callbacks never touch the
 * views: they post MSG_REG_SUCC or MSG_REG_FAIL to a handler holding the activity weakly, and
 * onRegSucc and onRegFail then switch the last page between its enter and error views. onDestroy
 * clears those messages and drops the handler, which each callback checks before posting.
 */
package com.dalmetia.ricedonate.welcome;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.storage.ConfigStore;
import com.dalmetia.ricedonate.framework.storage.codec.GuidEncoder;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.AutoRegisterPage;
import com.dalmetia.ricedonate.framework.account.UserAccount;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.main.page.MainActivity;
import com.dalmetia.ricedonate.program.model.ProgramState;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.json.JSONObject;

public class GuideNewPage extends MBaseActivity {
	private ViewPager viewPager;		
	/**
	 * One indicator dot per page; its length is set from guideImages.length, which also equals the
	 * number of pages initViews builds (three image pages plus the final page).
	 */
	private ImageView[] pageIndicators;	
	

	/**
	 * Image and word drawables are read in pairs by index, so both arrays must keep the same
	 * length; guideImages.length sizes the indicators, while only its first length - 1 entries
	 * become image pages.
	 */
	private static int[] guideImages = {
		R.drawable.guide_word,
		R.drawable.guide_word,
		R.drawable.guide_word,
		R.drawable.guide_word,
	};
	private static int[] guideWords = {
		R.drawable.guide_word,
		R.drawable.guide_word,
		R.drawable.guide_word,
		R.drawable.guide_word,
	};
	
	private LinearLayout indicatorContainer;
	private Animation bgAnimation;
	
	public static enum LaunchType {
		NORMAL, COMPLETE_ACCOUNT;
	};
	
	/**
	 * Stays NORMAL unless onCreate finds a valid ordinal in the launch-type extra.
	 */
	private LaunchType launchType = LaunchType.NORMAL;
	/**
	 * Both live on the final page; showEnterView and showErrorView make one visible and hide the
	 * other, and both start hidden.
	 */
	private View enterView = null, errorView = null;
	
	/**
	 * Stays -1 until trackCustomedVersion gets a successful reply; while it is -1, every
	 * showEnterView call sends that request again.
	 */
	private int customedVer = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_page);
		
		Intent intent = getIntent();
		if (intent.hasExtra("intent_key_launch_type")) {
			int index = intent.getIntExtra("intent_key_launch_type", -1);
			// A missing extra or the -1 default keeps NORMAL; an in-range index such as 1, which
			// WelcomeActivity sends as COMPLETE_ACCOUNT.ordinal(), maps back through values()[1]
			// to COMPLETE_ACCOUNT.
			if (index != -1 && index < LaunchType.values().length) {
				launchType = LaunchType.values()[index];
			}
		}
		
		initViews();
		// Runs right after the views are built, so on creation this activity starts the next
		// screen and finishes at once.
		enterApp();
	}

	/**
	 * Created with the activity and set to null in onDestroy; every network callback checks it for
	 * null first, so nothing is posted after destruction.
	 */
	private Handler handler = new GuideHandler(this);
	/**
	 * Message codes carried from the network callbacks to GuideHandler; any other what value is
	 * ignored there.
	 */
	private static final int MSG_REG_SUCC = 77;
	private static final int MSG_REG_FAIL = 78;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the loading dialog that enterApp or the error-view click may have left showing.
		LoadingDialog.dismissLoading();
		if (handler != null) {
			// Pending replies are removed before the handler is dropped, so onRegSucc or onRegFail
			// cannot run on a destroyed activity.
			handler.removeMessages(MSG_REG_SUCC);
			handler.removeMessages(MSG_REG_FAIL);
			handler = null;
		}
	}
	

	
	@Override
	protected void onResume() {
		super.onResume();
		// An account that already satisfies the launch type skips the network; otherwise the
		// request for the current launch type is sent, and its reply decides the final page.
		if (isLoginReady()) {
			showEnterView();
		} else {
			requestGuideData();
		}
	}

	/**
	 * Static, so it holds no strong reference to the activity; a message that arrives after the
	 * activity has been collected is dropped.
	 */
	private static class GuideHandler extends Handler {
		/** 持有 GuideNewPage 的弱引用 */
		private WeakReference<GuideNewPage> activityRef;
		
		GuideHandler(GuideNewPage activity) {
			this.activityRef = new WeakReference<GuideNewPage>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			GuideNewPage activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
			case MSG_REG_SUCC:
				activity.onRegSucc(msg);
				break;
			case MSG_REG_FAIL:
				activity.onRegFail(msg);
				break;
			}
		}
	};

	

	private void setupIndicators(int count) {
		this.pageIndicators = new ImageView[count];
		
		// One layout params object, with 7 dp left and right margins, is shared by every dot.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(DensityUtil.dpToPx(7), 0, DensityUtil.dpToPx(7), 0);
		
		// Clearing first means a repeated call replaces the row of dots instead of appending a
		// second row.
		indicatorContainer.removeAllViews();
		for (int i = 0; i < count; ++i) {
			ImageView imageView = new ImageView(this);
			// The first dot starts filled to match viewPager.setCurrentItem(0).
			if (i == 0) {
				imageView.setBackgroundResource(R.drawable.ic_guide_act);
			} else {
				imageView.setBackgroundResource(R.drawable.ic_guide_empty);
			}
			pageIndicators[i] = imageView;
			imageView.setLayoutParams(lp);
			this.indicatorContainer.addView(imageView);
		}
	}
	
	/**
	 * NORMAL needs a logged-in account with a non-empty getUidMd5 value; COMPLETE_ACCOUNT checks
	 * only that getUidMd5 is non-empty.
	 */
	private boolean isLoginReady() {
		switch (launchType) {
		case NORMAL:
			if (!AccountManager.getInstance().isLoggedIn() || TextUtils.isEmpty(AccountManager.getInstance().getUidMd5())) {
					return false;
			}
			break;
		case COMPLETE_ACCOUNT:
			if (TextUtils.isEmpty(AccountManager.getInstance().getUidMd5())) {
				return false;
			}
			break;
		default:
			break;
		}
		return true;
	}

	private void initViews() {
		this.viewPager = (ViewPager) findViewById(R.id.vPager);	
		viewPager.setOnPageChangeListener(new PageChangeListener());

		List<View> pageViews = new ArrayList<View>();
		
		// 以下是图片引导页面
		LayoutInflater inflater = getLayoutInflater();
		// With four entries, len is 3, so i runs from 0 to 2 and builds three image pages; the
		// fourth slot goes to the guide_new_page layout added below.
		int len = guideImages.length - 1;
		for (int i = 0; i < len; ++i) {
			View view = inflater.inflate(R.layout.guide_base_page, null);
			((ImageView) view.findViewById(R.id.iv_guide_image)).setImageResource(guideImages[i]);
			((ImageView) view.findViewById(R.id.iv_guide_word)).setImageResource(guideWords[i]);
			if (i == 3) {
				((ImageView) view.findViewById(R.id.iv_enter)).setVisibility(View.VISIBLE);
			} else {
				((ImageView) view.findViewById(R.id.iv_enter)).setVisibility(View.GONE);
			}
			pageViews.add(view);
		}
		
		// 最后一页
		View view = inflater.inflate(R.layout.guide_new_page, null);
		// Added last, so the final page sits at position guideImages.length - 1, which is 3.
		pageViews.add(view);
		viewPager.setAdapter(new GuidePagerAdapter(pageViews));
		viewPager.setCurrentItem(0);	
		this.indicatorContainer = (LinearLayout) findViewById(R.id.ll_pageguide);
		// Uses the full array length, which equals the page count: three image pages plus the
		// final page give four dots.
		setupIndicators(guideImages.length);
		
		// Both views are looked up in the inflated final page rather than in the activity layout.
		enterView = view.findViewById(R.id.iv_enter);
		errorView = view.findViewById(R.id.ll_error);
		// Both start hidden until the onResume check, a network reply or the end of the background
		// animation decides which to show.
		enterView.setVisibility(View.INVISIBLE);
		errorView.setVisibility(View.INVISIBLE);
		
		// Tapping anywhere on the final page enters the app the same way onCreate does.
		view.findViewById(R.id.rl_root).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				enterApp();
			}
		});
		
		errorView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The dialog shown here is dismissed by onRegSucc or onRegFail once the retried
				// request answers.
				LoadingDialog.showLoading(GuideNewPage.this);
				retryRequest();
			}
		});
		
		// When this animation ends, the same readiness check used in onResume picks the enter or
		// error view.
		bgAnimation = AnimationUtils.loadAnimation(this, R.anim.guide_bg_anim);
		bgAnimation.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (isLoginReady()) {
					showEnterView();
				} else {
					showErrorView();
				}
			}
		});
	}

	/**
	 * Serves the prebuilt views in pageViews rather than inflating per position; each view is its
	 * own key object, and isViewFromObject compares keys by identity.
	 */
	public class GuidePagerAdapter extends PagerAdapter {
		private List<View> pageViews;

		public GuidePagerAdapter(List<View> pageViews) {
			this.pageViews = pageViews;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view from the container only; the list keeps it, so instantiateItem can
			// add the same instance back later.
			container.removeView(this.pageViews.get(position));
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	private class PageChangeListener implements OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int arg0) {
			// Fills the dot whose index equals the selected position and empties the rest;
			// positions 0 to 3 map to the four dots.
			for (int i = 0; i < pageIndicators.length; ++i) {
				if (arg0 == i) {
					pageIndicators[i].setBackgroundResource(R.drawable.ic_guide_act);
				} else {
					pageIndicators[i].setBackgroundResource(R.drawable.ic_guide_empty);
				}
			}
		}
	}
	
	private void showErrorView() {
		enterView.setVisibility(View.INVISIBLE);
		errorView.setVisibility(View.VISIBLE);
	}
	
	private void showEnterView() {
		enterView.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.INVISIBLE);
		// The version request is sent only while customedVer still holds its initial -1.
		if (customedVer == -1) {
			trackCustomedVersion();
		}
	}
	
	private void retryRequest() {
		requestGuideData();
	}
	
	private void enterApp() {
		// Sets the global loaded flag before either next screen is started.
		ProgramState.loaded = true;
		// A logged-in account goes to MainActivity with is_show_loading set; any other case goes
		// to AutoRegisterPage.
		if (AccountManager.getInstance().isLoggedIn()) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.putExtra("is_show_loading", true);
			startActivity(intent);
		} else {
			startActivity(new Intent(this, AutoRegisterPage.class));
		}
		
		// The dialog stays up while the activity finishes; the dismissLoading call in onDestroy
		// closes it.
		LoadingDialog.showLoading(this);
		finish(); // 销毁当前界面
	}
	
	private void onRegSucc(Message msg) {
		
		LoadingDialog.dismissLoading();
		// If the stored account already meets the launch type's rule, the account in the reply is
		// not saved.
		if (isLoginReady()) {
			showEnterView();
		} else if (msg.obj != null && msg.obj instanceof UserAccount) {
			UserAccount account = (UserAccount)msg.obj;
			if (launchType == LaunchType.COMPLETE_ACCOUNT) {
				// 补全账户时沿用本地已有的 uid
				String str = AccountManager.getInstance().getUid();
				// An empty local uid leaves the uid from the reply in place.
				if (!TextUtils.isEmpty(str)) {
					account.uid = str;
				}
			}
			// Saved before showEnterView, because trackCustomedVersion reads the uid back from
			// AccountManager.
			AccountManager.getInstance().saveAccount(account);
			
			showEnterView();
		} else {
			// A message with no UserAccount in obj ends on the error view.
			showErrorView();
		}
	}

	private void onRegFail(Message msg) {

		LoadingDialog.dismissLoading();
		if (isLoginReady()) {
			// A failed request still shows the enter view if the stored account already satisfies
			// isLoginReady.
			showEnterView();
		}  else {
			showErrorView();
		}
	}
	
	/**
	 * NORMAL sends request 601 to register a new account, and COMPLETE_ACCOUNT sends request 203
	 * with the stored uid; both answer through MSG_REG_SUCC with a UserAccount or through
	 * MSG_REG_FAIL.
	 */
	private void requestGuideData() {
		switch (launchType) {
		case NORMAL:
			
			trackRegistration();
			break;
			
		case COMPLETE_ACCOUNT:
			
			trackCompleteAccount();
			break;
		}
		
	}
	
	private void trackCustomedVersion() {
		HashMap<String, String> params = new HashMap<String, String>();
		// A stored cv of 0, or none since 0 is the default, sends install and sets cv to 1; any
		// other value sends upgrade.
		if (PrefsUtil.getInt2("customed_ver", "cv", 0) == 0) {
			params.put("call_time", "install");
			PrefsUtil.putInt2("customed_ver", "cv", 1);
		} else {
			params.put("call_time", "upgrade");
		}
		params.put("uid", AccountManager.getInstance().getUid());
		
		ApiClient.getInstance().sendRequest(810, params, new JsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (handler != null) {
					handler.obtainMessage(MSG_REG_FAIL).sendToTarget();
				}
				Log.i("xiaoming", "Track 33333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				try {
					// A reply without an integer error field throws a JSONException; the catch
					// below turns it into MSG_REG_FAIL, just like a transport failure.
					int result = response.getInt("error");
					if (result == 0) {
						JSONObject data = response.getJSONObject("data");
						
						// Setting customedVer stops showEnterView from sending this request again,
						// unless the reply itself is -1.
						customedVer = data.getInt("customed_ver");
						
						// The key ends with the app version name, so each version keeps its own
						// value; a version name of 2.1 gives the key cv2.1.
						PrefsUtil.putInt2("customed_ver", "cv" + AppUtils.getAppVersionName(), customedVer);
						
						Log.i("xiaoming", "Track Share Success data:" + response);
						
					} else {
						if (handler != null) {
							Message msg = handler.obtainMessage(MSG_REG_FAIL);
							// A non-zero error code travels in arg1 of the failure message.
							msg.arg1 = result;
							msg.sendToTarget();
						}
						Log.i("xiaoming", "Track 11111 Fail");
						
					}
				} catch (Exception e) {
					// Any exception here, including a null response or a missing data object,
					// posts a plain MSG_REG_FAIL with no error code.
					DebugLog.logError(e.getMessage());
					if (handler != null) {
						handler.obtainMessage(MSG_REG_FAIL).sendToTarget();
					}
					Log.i("xiaoming", "Track 22222 Fail");
				}
			}
		});
	}
	
	private void trackCompleteAccount() {
		HashMap<String, String> params = new HashMap<String, String>();
			// Sends only the stored uid; a successful reply is parsed into a UserAccount and
			// reaches onRegSucc as msg.obj.
			params.put("uid", AccountManager.getInstance().getUid());
		
		ApiClient.getInstance().sendRequest(203, params, new JsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (handler != null) {
					handler.obtainMessage(MSG_REG_FAIL).sendToTarget();
				}
				Log.i("xiaoming", "Track 33333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				try {
					int result = response.getInt("error");
					if (result == 0) {
						JSONObject data = response.getJSONObject("data");
						
						UserAccount account = UserAccount.fromJson(data);
						if (handler != null) {
							Message msg = handler.obtainMessage(MSG_REG_SUCC);
							msg.obj = account;
							msg.sendToTarget();
						}
						Log.i("xiaoming", "Track Share Success data:" + response);
					} else {
						if (handler != null) {
							Message msg = handler.obtainMessage(MSG_REG_FAIL);
							msg.arg1 = result;
							msg.sendToTarget();
						}
						Log.i("xiaoming", "Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if (handler != null) {
						handler.obtainMessage(MSG_REG_FAIL).sendToTarget();
					}
					Log.i("xiaoming", "Track 22222 Fail");
				}
			}
		});
	}
	
	private void trackRegistration() {
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("reg_type", "startup");
		// Each call sends a fresh random UUID, passed through GuidEncoder, as guid.
		params.put("guid", GuidEncoder.encode(UUID.randomUUID().toString()));
		// data_upload_guid is written only while empty, from a separately generated UUID, so once
		// set it keeps its value across later calls.
		if (TextUtils.isEmpty(ConfigStore.getInstance().getString("data_upload_guid"))) {
			ConfigStore.getInstance().putString("data_upload_guid", GuidEncoder.encode(UUID.randomUUID().toString()));
		}
		
		ApiClient.getInstance().sendRequest(601, params, new JsonResponseHandler() {

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (handler != null) {
					handler.obtainMessage(MSG_REG_FAIL).sendToTarget();
				}
				Log.i("xiaoming", "Track 33333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				try {
					int result = response.getInt("error");
					if (result == 0) {
						JSONObject data = response.getJSONObject("data");
						
						// The parsed account travels as msg.obj, which onRegSucc checks with
						// instanceof before saving.
						UserAccount account = UserAccount.fromJson(data);
						if (handler != null) {
							Message msg = handler.obtainMessage(MSG_REG_SUCC);
							msg.obj = account;
							msg.sendToTarget();
						}
						Log.i("xiaoming", "Track Share Success data:" + response);
					} else {
						if (handler != null) {
							Message msg = handler.obtainMessage(MSG_REG_FAIL);
							msg.arg1 = result;
							msg.sendToTarget();
						}
						Log.i("xiaoming", "Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					if (handler != null) {
						handler.obtainMessage(MSG_REG_FAIL).sendToTarget();
					}
					Log.i("xiaoming", "Track 22222 Fail");
				}
			}
		});
	}
	
}
