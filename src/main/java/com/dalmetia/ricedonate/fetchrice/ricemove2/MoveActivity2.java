/*
 * Shows the day's walking progress and lets the user exchange the day's steps for rice once per
 * day. It also shows a greeting dialog for another walker met on the map and can pull step counts
 * from a linked band account. onCreate builds the views, parses greeting stickers from config,
 * creates the handler and sends the first request for move info. Network callbacks and the
 * WalkGoalRequest report back as numbered messages to ActivityHandler on the main thread; it
 * updates userInfo, the StepCounter2 record and the flags, then calls refreshUI. EventBus events
 * and onResume also call refreshUI, which recomputes every label from the step record and
 * userInfo.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.config.ConfigStore;
import com.dalmetia.ricedonate.config.FunFacts;
import com.dalmetia.ricedonate.fetchrice.controller.WalkGoalRequest;
import com.dalmetia.ricedonate.fetchrice.model.MainNavigator;
import com.dalmetia.ricedonate.fetchrice.model.QuarterStepCounter;
import com.dalmetia.ricedonate.fetchrice.model.ValueHolder;
import com.dalmetia.ricedonate.fetchrice.ricemove.MoveSettingActivity;
import com.dalmetia.ricedonate.fetchrice.step.StepCounter2;
import com.dalmetia.ricedonate.fetchrice.step.StepReserved;
import com.dalmetia.ricedonate.fetchrice.step.StepService;
import com.dalmetia.ricedonate.fetchrice.step.StepSettings;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.AutoPlusMinusTextView;
import com.dalmetia.ricedonate.framework.widgets.EmojiListenerHost;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.SlideAnimation;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.chartbar.BarChartPanel;
import com.dalmetia.ricedonate.framework.widgets.chartbar.BarChartPanelDays;
import com.dalmetia.ricedonate.framework.widgets.chartbar.MoveMap;
import com.dalmetia.ricedonate.framework.widgets.dialog.AnchoredGuideDialog;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.FetchriceConsDayDialog2;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.imageview.SelfPhotoImageView;
import com.dalmetia.ricedonate.framework.widgets.roundbackground.RoundRelativeLayout;
import com.dalmetia.ricedonate.im.chat.ChatPage;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.main.page.FetchRicePage;
import com.dalmetia.ricedonate.message.pullmsg.PullAlarmScheduler;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ShareBean;
import com.dalmetia.ricedonate.share.helper.ShareTypeEvent;
import com.dalmetia.ricedonate.share.helper.SocialShare;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;
import com.openauth.client.sdk.ThirdLoginAuthCallback;
import com.openauth.client.sdk.ThirdLoginAuthHelper;
import com.openauth.client.sdk.ThirdLoginAuthResult;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Activity for the walking screen; it handles its own clicks and keyboard show and hide events.
 * Views are looked up once in initViews and initMeetViews, so both must run before refreshUI or
 * any handler message touches a view field.
 */
public class MoveActivity2 extends MBaseActivity implements
		View.OnClickListener, EmojiListenerHost.EmojiListener {

	/**
	 * Root of the greeting dialog, shown and hidden with the slide animations in showView and
	 * hideView.
	 */
	private View meetDialog;
	private SelfPhotoImageView meetHead;
	private EditText helloInputText;
	private TextView sendHelloText;
	private SelfPhotoImageView selfHead;
	private SelfPhotoImageView friendHead;
	private View friendMeetView;
	/**
	 * beforeSendView holds the sticker picker and input; afterSendView holds the sent-greeting
	 * result. showHello resets them to the before state and showHelloSent swaps them.
	 */
	private View beforeSendView;
	private View afterSendView;
	/**
	 * One background per sticker slot. Index i here matches helloItems.get(i) and the value of
	 * selectedHello, so the layout must keep exactly six slots.
	 */
	private RoundRelativeLayout[] helloBg = new RoundRelativeLayout[6];

	/**
	 * Set true at the end of onCreate; onResume checks it before calling refreshUI.
	 */
	private boolean isCreated = false;
	/**
	 * Server-side walking stats for this user. It starts empty and is replaced as a whole by
	 * RiceStats.parse when the move-info request succeeds. ActivityHandler case 5 then updates its
	 * fields locally after a successful claim.
	 */
	private RiceStats userInfo = new RiceStats();
	/**
	 * Profile of the walker met today. It is replaced in loadMeet and read by showHello, the chat
	 * intents and sendHello.
	 */
	private com.dalmetia.ricedonate.fetchrice.ricemove2.UserProfile meetInfo = new com.dalmetia.ricedonate.fetchrice.ricemove2.UserProfile();
	/**
	 * Sends the rice claim. It is built with the handler, so its results arrive as messages 5, 6,
	 * 32 or 33.
	 */
	private WalkGoalRequest action;
	private AutoPlusMinusTextView stepCountText;
	private TextView tv_stepwords;
	private MoveMap mapView;
	private BarChartPanelDays barChartWeek;
	private BarChartPanel barChartToday;
	private View mRlWeek;
	private View mRlToday;
	private TextView avgStepText;
	private TextView maxStepText;
	private TextView minStepText;
	private TextView bar_chart_week_text;
	private TextView bar_chart_today_text;
	private View meetBackground;
	private TextView totalriceText;
	private TextView consecutime;
	private TextView consecu_riceText;
	private View mIvGoal;
	/**
	 * Steps stored by the record as its last value, clamped to zero or more by refreshMinStep.
	 */
	private int lastStepCount;
	/**
	 * Rice the user would get if they claimed now; refreshUI computes it and the claim dialog
	 * shows it.
	 */
	int walkRice;

	/**
	 * Maps a streak length to the rice multiplier. For example 4 gives 1, 5 through 9 give 1.5,
	 * and 10 or more give 2. The branches cover every int, so the final return is reached by no
	 * input.
	 */
	private double getIntervals(int walkGoalDays) {
		if (walkGoalDays < 5) {
			return 1;
		} else if (walkGoalDays >= 5 && walkGoalDays < 10) {
			return 1.5;
		} else if (walkGoalDays >= 10) {
			return 2;
		}
		return 1;
	}

	/**
	 * Fills the greeting dialog from meetInfo. Setting meetShown first stops refreshUI from
	 * calling loadMeet again on later refreshes.
	 */
	private void showHello() {
		meetShown = true;
		meetHead.setImageUrl(meetInfo.avatar);
		meetTitle.setText("与 " + meetInfo.nickname + " 偶遇");
		meetUserName.setText(meetInfo.nickname);
		// An empty introduction hides its line. The view is never made visible again here, so a
		// later meet with an introduction still has the line hidden.
		if (meetInfo.introduction.equals("")) {
			meetIntroduction.setVisibility(View.GONE);
		} else {
			meetIntroduction.setText(meetInfo.introduction);
		}
		// dailyToday values 0, 1 and 2 pick the unanswered, wrong and right labels. Any other
		// value leaves the previous text.
		if (meetInfo.dailyToday == 0) {
			meetKnowlege.setText("米知未答");
		} else if (meetInfo.dailyToday == 1) {
			meetKnowlege.setText("米知答错");
		} else if (meetInfo.dailyToday == 2) {
			meetKnowlege.setText("米知答对");
		}
		if (meetInfo.getupTime == com.dalmetia.ricedonate.fetchrice.ricemove2.UserProfile.UNSET) {
			meetGetuptime.setText("今天未打卡");
		} else {
			// getupTime is taken as seconds and reduced to seconds within one day. For example
			// 25800 gives hour 25800/3600 = 7 and minutes 430 % 60 = 10, shown as 7:10.
			int hour = meetInfo.getupTime % (24 * 60 * 60) / 60 / 60;
			int minutes = meetInfo.getupTime % (24 * 60 * 60) / 60 % 60;
			String min = "" + minutes;
			// Pads single-digit minutes so 7 and 5 display as 7:05, not 7:5.
			if (minutes < 10) {
				min = "0" + minutes;
			}
			meetGetuptime.setText("米早起 " + hour + ":" + min);
		}
		// Whether the walk time line is shown is decided by walkActive being unset.
		if (meetInfo.walkActive == com.dalmetia.ricedonate.fetchrice.ricemove2.UserProfile.UNSET) {
			meetWalktime.setText("今天未打卡");
		} else {
			Calendar calendar = Calendar.getInstance();
			// walkActive is in seconds, so it is scaled to milliseconds for Calendar.
			calendar.setTimeInMillis(meetInfo.walkActive * 1000L);
			// Calendar.HOUR is the 12-hour field (0 to 11), so a walk at 15:05 shows as 3:05 with
			// no AM or PM mark.
			int hour = calendar.get(Calendar.HOUR);
			int minutes = calendar.get(Calendar.MINUTE);
			String min = "" + minutes;
			if (minutes < 10) {
				min = "0" + minutes;
			}
			meetWalktime.setText("米有氧 " + hour + ":" + min + " 前后最活跃");
		}

		Calendar cala = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so January is 0. The value is passed unchanged to
		// AppUtils.chineseNumeral.
		int month_now = cala.get(Calendar.MONTH);
		int day = cala.get(Calendar.DAY_OF_MONTH);

		meetMonth.setText(AppUtils.chineseNumeral(month_now) + "月");

		meetDay.setText(day + "");

		// Each time the dialog is filled, it goes back to the picker state, even if a greeting was
		// sent earlier.
		beforeSendView.setVisibility(View.VISIBLE);

		afterSendView.setVisibility(View.GONE);
	}

	/**
	 * Runs on message 8, after the server accepts a greeting. It copies the user's avatar, text
	 * and chosen sticker into the after-send views, then starts the fade-out that swaps the
	 * panels.
	 */
	private void showHelloSent() {
		hideBeforeSendView();
		((SelfPhotoImageView) findViewById(R.id.av_image_self1))
				.setImageUrl(AccountManager.getInstance().getAvatar());
		((SelfPhotoImageView) findViewById(R.id.av_image_self2))
				.setImageUrl(AccountManager.getInstance().getAvatar());
		((TextView) findViewById(R.id.tv_content2)).setText(helloInputText
				.getText().toString());
		// An empty greeting text hides the second bubble, so only the sticker bubble appears.
		if (helloInputText.getText().toString().equals("")) {
			findViewById(R.id.ll_hello2).setVisibility(View.GONE);
		}
		// selectedHello is -1 when nothing is picked. sendHello is only reached with a selection,
		// so this normally holds.
		if (selectedHello != -1) {
			((AsyncImageView) findViewById(R.id.av_hello_self))
					.setImageUrl(helloItems.get(selectedHello).imageUrl);
		}
	}

	/**
	 * Fades the picker out over 400 ms. Only when the fade ends does it swap the panels and start
	 * playHelloSentAnimation, so the result panel never shows on top of the fading picker.
	 */
	private void hideBeforeSendView() {
		AlphaAnimation aa = new AlphaAnimation(1, 0);
		aa.setDuration(400);
		aa.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				beforeSendView.setVisibility(View.GONE);
				afterSendView.setVisibility(View.VISIBLE);
				findViewById(R.id.tv_send_hello).setVisibility(View.GONE);
				playHelloSentAnimation();
			}
		});
		beforeSendView.startAnimation(aa);

		// A second, 200 ms fade for the send button. fillAfter keeps it at alpha 0 until
		// onAnimationEnd above sets it GONE.
		aa = new AlphaAnimation(1, 0);
		aa.setDuration(200);
		aa.setFillAfter(true);
		findViewById(R.id.tv_send_hello).startAnimation(aa);
	}

	/**
	 * Staggers three entrances: the check icon fades in after 100 ms, the first bubble rises 300
	 * dp after 500 ms and the second rises 100 dp after 700 ms. Each lasts 400 ms.
	 */
	private void playHelloSentAnimation() {
		AlphaAnimation aa1 = new AlphaAnimation(0, 1);
		aa1.setDuration(400);
		aa1.setStartOffset(100);
		findViewById(R.id.iv_hello_ok).startAnimation(aa1);

		aa1 = new AlphaAnimation(0, 1);
		TranslateAnimation tra1 = new TranslateAnimation(0, 0,
				DensityUtil.dpToPx(300), 0);
		AlphaAnimation aa2 = new AlphaAnimation(0, 1);
		TranslateAnimation tra2 = new TranslateAnimation(0, 0,
				DensityUtil.dpToPx(100), 0);

		// Passing true shares one interpolator across the set. setDuration on the set applies 400
		// ms to both the fade and the slide.
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(aa1);
		set.addAnimation(tra1);
		set.setDuration(400);
		set.setStartOffset(500);
		findViewById(R.id.ll_hello1).startAnimation(set);

		set = new AnimationSet(true);
		set.addAnimation(aa2);
		set.addAnimation(tra2);
		set.setDuration(400);
		set.setStartOffset(700);
		findViewById(R.id.ll_hello2).startAnimation(set);
	}

	/**
	 * Redraws all six sticker slots. Every slot is reset to the plain colors first and then only
	 * the selected one is highlighted, so an old selection never stays lit.
	 */
	private void refreshHelloSelection() {
		for (int i = 0; i < 6; i++) {
			helloBg[i].setStrokeColor(getResources()
					.getColor(R.color.white0));
			helloBg[i].setRoundColor(getResources()
					.getColor(R.color.white0));
			if (i == selectedHello) {
				helloBg[i].setStrokeColor(getResources()
						.getColor(R.color.gray6));
				helloBg[i].setRoundColor(getResources()
						.getColor(R.color.gray8));
			}
		}

		// The send button turns orange once any sticker is chosen and stays gray while
		// selectedHello is -1.
		if (selectedHello >= 0) {
			sendHelloText.setBackgroundResource(R.drawable.round_button_orange1);
		} else {
			sendHelloText.setBackgroundResource(R.drawable.round_button_gray5);
		}
	}

	private static final String MOVE_PREF_NAME = "move";
	private List<RiceTip> helloItems = new ArrayList<RiceTip>();
	/**
	 * Index into helloItems and helloBg; -1 means no sticker is chosen.
	 */
	private int selectedHello = -1;
	/**
	 * Guards sendHello against a double send. Only message 9 (failure) clears it, so after a
	 * successful send no second greeting can go out from this screen.
	 */
	private boolean sendingHello = false;

	/**
	 * isFetchingRice is true while a claim is in flight. riceFetched is set optimistically when a
	 * claim starts and cleared again on failure (6) or an already-claimed reply (32). Together
	 * they make tryFetchRice a no-op while a claim is pending or done.
	 */
	private boolean isFetchingRice = false;

	private TextView donateGoal;
	private RoundRelativeLayout donateBtn;
	private RoundRelativeLayout miRiceButton;

	private boolean riceFetched = false;
	/**
	 * Built in onCreate and set to null in onDestroy. Every network callback checks it for null,
	 * so replies that arrive after destroy are dropped.
	 */
	private Handler handler = null;

	/**
	 * Scrolls the meet dialog to its bottom when the keyboard opens, so the input and send button
	 * stay above it.
	 */
	@Override
	public void onKeyboardVisibilityChanged(boolean shown, int height) {
		if (shown) {
			((ScrollView) findViewById(R.id.sv_meet)).fullScroll(View.FOCUS_DOWN);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards results to the auth helper so the band-account authorization started by
		// authorize can finish and reach the callback in initShareAuth.
		super.onActivityResult(requestCode, resultCode, data);
		authHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Handles clicks from every view that registered this activity as its listener. Each case is
	 * keyed by view id, and some cases open other screens or start requests whose results come
	 * back through ActivityHandler.
	 */
	@Override
	public void onClick(View clickView) {
		switch (clickView.getId()) {
		case R.id.btn_back: {
			exitPage();
			break;
		}
		case R.id.btn_right: {
			Intent intent = new Intent(this, MoveSettingActivity.class);
			startActivity(intent);
			break;
		}
		case R.id.iv_close: {
			hideView(meetDialog);
			hideKeyboard();
			break;
		}
		// Guests have no profile to show, so tapping one's own avatar does nothing for them.
		case R.id.rl_my_meet: {
			if (!AccountManager.getInstance().isGuest()) {
				loadUserInfo(AccountManager.getInstance().getUid());
			}
			break;
		}
		case R.id.rl_friend_meet: {
			// Once the server says today's meet has already been greeted, the friend avatar opens
			// chat directly instead of the greeting dialog.
			if (userInfo.meetGreeted) {
				Intent intent = new Intent(activity, ChatPage.class);
				intent.putExtra("target_uid_intent_key", meetInfo.uid);
				intent.putExtra("target_name_intent_key",
						meetInfo.nickname);
				startActivity(intent);
			} else {
				showView(meetDialog);
			}
			break;
		}
		case R.id.btn_get_rice: {
			// canGetRice is set by refreshUI only when today's steps reach 2000. Below that the
			// button does nothing even though it is visible.
			if (canGetRice) {
				// The first claim ever shows a longer warning. The flag is cleared before the
				// dialog is queued, so it shows once even if the user cancels.
				if (PrefsUtil.getBoolean2(MOVE_PREF_NAME,
						"first_get_rice", true)) {
					PrefsUtil.putBoolean2(MOVE_PREF_NAME,
							"first_get_rice", false);
					DialogManager.getInstance().enqueue(
							new RiceAlertDialog.Builder(this)
									.setTitle("现在兑米")
									.setMessage(
											"你每天仅有一次兑米机会，且须在 24 点前手动完成，过时则会清零并重新计步。确定现在兑米吗？")
									.setPositiveButton("确定兑米",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													tryFetchRice(false);
												}
											}).setNegativeButton("取消", null)
									.create());
				} else {
					// Later claims show the current estimate from walkRice, as computed by the
					// last refreshUI.
					DialogManager.getInstance().enqueue(
							new RiceAlertDialog.Builder(this)
									.setTitle("现在兑米")
									.setMessage(
											"你每天仅有一次兑米机会，当前可兑 " + walkRice
													+ " 粒米。确定现在兑米吗？")
									.setPositiveButton("确定兑米",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													tryFetchRice(false);
												}
											}).setNegativeButton("取消", null)
									.create());
				}
			}
			break;
		}
		case R.id.btn_mi_rice: {
			// A null handler means the activity is being destroyed. Skipping here avoids posting
			// band results to a handler that is gone.
			if (handler != null) {
				String maccessToken = MiBandManager.getUserId();
				LoadingDialog.showLoading(activity);

				// With no stored band user id, the account must first be authorized. Otherwise
				// step sync starts at once and reports as message 34 or 35.
				if (maccessToken == "") {
					authHelper.authorize(activity);
				} else {
					MiBandManager.trackStepShare(handler);
				}

			}
			break;
		}
		case R.id.tv_week_bar: {
			bar_chart_week_text.setTextColor(getResources().getColor(
					R.color.orange1));
			bar_chart_today_text.setTextColor(getResources().getColor(
					R.color.gray3));
			mRlWeek.setVisibility(View.VISIBLE);
			mRlToday.setVisibility(View.GONE);
			break;
		}
		case R.id.tv_today_bar: {
			bar_chart_today_text.setTextColor(getResources().getColor(
					R.color.orange1));
			bar_chart_week_text.setTextColor(getResources().getColor(
					R.color.gray3));
			mRlWeek.setVisibility(View.GONE);
			mRlToday.setVisibility(View.VISIBLE);
			break;
		}
		// Shows the multiplier rules anchored to the label and clears the red-dot flag, so
		// showConsDot no longer shows the dot.
		case R.id.tv_cons_times: {
			AnchoredGuideDialog dialog = new AnchoredGuideDialog(this,
					consecutime, "连续兑米 5 天，每日获米数 ×1.5\n" + "连续兑米 10 天，每日获米数 ×2");
			dialog.getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			dialog.show();
			PrefsUtil.putBoolean2(MOVE_PREF_NAME, "is_first_cons_dot", false);
			mIvGoal.setVisibility(View.INVISIBLE);
			break;
		}
		case R.id.iv_neterr: {
			// 重试
			tryFetchRice(true);
			break;
		}
		case R.id.iv_i: {
			Intent intent = new Intent(this, FaqWebViewActivity.class);
			intent.putExtra("url_name", "faq_walk_xiaomi_url");
			startActivity(intent);
			break;
		}
		case R.id.tv_send_hello:
			hideKeyboard();
			// Greetings longer than 140 chars are refused before the sticker check, so the length
			// message wins when both apply.
			if (helloInputText.getText().toString().length() > 140) {
				ToastUtil.showMessage("打招呼不可超过 140 字");
			} else if (selectedHello >= 0) {
				sendHello(helloInputText.getText().toString(),
						helloItems.get(selectedHello).expressionId);
			} else {
				ToastUtil.showMessage("请先选择表情贴图");
			}
			break;
		// Opens chat with the met user and then closes the dialog and keyboard by clicking the
		// close button.
		case R.id.tv_jump_chat:
			Intent intent = new Intent(activity, ChatPage.class);
			intent.putExtra("target_uid_intent_key", meetInfo.uid);
			intent.putExtra("target_name_intent_key", meetInfo.nickname);
			startActivity(intent);
			findViewById(R.id.iv_close).callOnClick();
			break;
		case R.id.rl_user: {
			loadUserInfo(meetInfo.uid);
			break;
		}
		case R.id.tv_blank: {
			hideKeyboard();
			break;
		}
		}
	}

	/**
	 * True once showHello has filled the dialog; it stops repeated loadMeet calls from refreshUI.
	 */
	private boolean meetShown = false;

	/**
	 * The order matters: helloItems must be parsed before initMeetViews reads them, and the views
	 * must exist before refreshUI. The handler must exist before fetchMoveInfo and the
	 * WalkGoalRequest, because their results are posted to it. The step service is started first
	 * so counting runs while the screen is open.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.move_activity);
		startService(new Intent(this, StepService.class));
		try {
			// On a JSON error helloItems stays empty, and initMeetViews leaves the six sticker
			// slots blank and unselectable unless the config holds at least six entries.
			helloItems = RiceTip.parseList(new JSONArray(ConfigStore
					.getGreetExpression()));
		} catch (JSONException e) {
			DebugLog.logError(e.getMessage());
		}

		initViews();
		initMeetViews();
		refreshUI();

		initShareAuth();

		handler = new ActivityHandler(this);
		action = new WalkGoalRequest(this, handler);
		EventBus.getDefault().register(this);
		fetchMoveInfo();
		AppUtils.shareEnabled = true;
		MainNavigator.homeExitPending = false;
		isCreated = true;
		// The emoji listener reports keyboard show and hide events to onKeyboardVisibilityChanged.
		new EmojiListenerHost(this).setListener(this);
		MoveState.setActive(true);
	}

	/**
	 * Unregisters from EventBus and clears pending messages. Nulling the handler then makes every
	 * late network callback skip its post.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		HandlerUtils.removeAllMessages(handler);
		handler = null;
	}

	/**
	 * The back key goes through exitPage so the home screen is reopened when needed. The key event
	 * is still passed on to the base class.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent key) {
		if (keyCode == KeyEvent.KEYCODE_BACK && key.getAction() == KeyEvent.ACTION_DOWN) {
			exitPage();
		}
		return super.onKeyDown(keyCode, key);
	}

	/**
	 * Any ValueHolder event refreshes the screen and closes a loading dialog that may be open.
	 */
	public void onEventMainThread(ValueHolder holder) {
		refreshAndHideLoading();
	}

	/**
	 * Forwards a pair event to onShareNow; first is the act number and second the choice.
	 */
	public void onEventMainThread(IntPair pair) {
		onShareNow(pair.first, pair.second);
	}

	/**
	 * A step update from the counter redraws the counts and charts.
	 */
	public void onEventMainThread(StepReserved evt) {
		refreshUI();
	}

	/**
	 * Opens the share screen for the picture from the streak dialog. Channels 2 and 4 share the
	 * image only; channel 0 also sends text and a link. Any other channel is ignored.
	 */
	public void onEventMainThread(FetchriceConsDayDialog2.ShareEvent evt) {
		ShareBean sb = new ShareBean();
		if (evt.channel == 2) {
			sb.momentsBean.setImagePath(evt.picPath);
			sb.momentsBean.imageOnly = true;
			SocialShare.openShareActivity(sb, this, 2);
		} else if (evt.channel == 4) {
			sb.qzoneBean.setImagePath(evt.picPath);
			sb.qzoneBean.imageOnly = true;
			SocialShare.openShareActivity(sb, this, 4);
		} else if (evt.channel == 0) {
			sb.weiboBean.setImagePath(evt.picPath);
			sb.weiboBean.summary = evt.text;
			sb.weiboBean.url = evt.url;
			SocialShare.openShareActivity(sb, this, 0);
		}
	}

	/**
	 * Reports a share only when a share type is set, which SocialShare marks with a value other
	 * than -1.
	 */
	public void onEventMainThread(ShareTypeEvent evt) {
		if (SocialShare.getShareType() != -1) {
			uploadStatistics(SocialShare.getCurrentChannelName());
			FetchriceConsDayDialog2.reportEntry(3);
		}
	}

	/**
	 * Sends a share-tracking record for the given channel. The reply is only read for its error
	 * field and is otherwise ignored.
	 */
	private void uploadStatistics(String sharename) {
		HashMap<String, String> bangdan_shareMap = new HashMap<String, String>();
		bangdan_shareMap.put("module", "rice_daily");
		bangdan_shareMap.put("s_sc", sharename);
		bangdan_shareMap.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().request(1702, bangdan_shareMap,
				new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable t,
								  JSONObject response) {
						super.onFailure(statusCode, headers, t, response);
						Log.i("jdoe", "Track Statistics upload Fail");
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
						super.onSuccess(statusCode, headers, obj);
						try {
							obj.getInt("error");
						} catch (Exception e) {

						}
					}
				});
	}

	/**
	 * Any loading dialog left from another screen is closed, and the counts are redrawn because
	 * steps may have changed while the screen was hidden.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LoadingDialog.dismissLoading();
		if (isCreated) {
			refreshUI();
		}
	}

	private void refreshMinStep() {
		lastStepCount = StepCounter2.getInstance().getRecord()
				.getLastSteps();
		if (lastStepCount < 0) {
			lastStepCount = 0;
		}
	}

	/**
	 * Writes the step record to storage whenever the screen is no longer visible.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		StepCounter2.getInstance().save();
	}

	/**
	 * Rebuilds every label from the step record and userInfo. It is called from many places, so it
	 * must work both before and after the move-info reply has filled userInfo.
	 */
	private void refreshUI() {
		refreshMinStep();
		int s = StepCounter2.getInstance().getRecord().getTotalSteps();
		int[] weekSteps = StepCounter2.getInstance().getRecord().getDaysSteps()
				.getLast7DaysSteps();
		// The count animates up from 0 only on the first refresh. Later refreshes set the number
		// directly.
		if (this.firstStepRefresh) {
			stepCountText.animateNumber(0, s, 400);
			this.firstStepRefresh = false;
		}
		stepCountText.setText(s + "");
		// The claim button is hidden if the local record shows a claim today or the server says
		// one was made (walkToday == 1). Either source alone is enough.
		if (AppUtils.isToday(StepCounter2.getInstance().getRecord()
				.getLastDonateTime())
				|| userInfo.walkToday == 1) {
			updateRiceText();
			donateBtn.setVisibility(View.GONE);
		} else {
			donateBtn.setVisibility(View.VISIBLE);
			if (s < 2000) {
				donateGoal.setText("达到 2000 步即可兑米");
				donateBtn.setRoundColor(getResources().getColor(R.color.gray5));
				canGetRice = false;
			} else {
				canGetRice = true;
				// Base 100 rice at 2000 steps plus 5 for each full 100 steps above it, capped at
				// 1000 before the multiplier. For example 3450 steps gives 100 + 5 × 14 = 170.
				// With walkGoalDays 4, the claim would be the 5th streak day, so 170 × 1.5 = 255.
				// The cap is reached at 20000 steps.
				walkRice = 100 + 5 * ((s - 2000) / 100);
				if (walkRice > 1000) {
					walkRice = 1000;
				}
				// Uses walkGoalDays + 1, the streak including today's claim, while the multiplier
				// label below uses walkGoalDays as it stands. The compound assignment converts the
				// product back to int by truncation.
				walkRice *= getIntervals(userInfo.walkGoalDays + 1);

				donateGoal.setText("可兑 " + walkRice + " 粒米");
				donateBtn
						.setRoundColor(getResources().getColor(R.color.orange1));
			}
		}
		// The Mi button shows only with Mi sync on and a full (non-guest) account.
		if ((StepSettings.isMiEnabled() && !AccountManager.getInstance().isGuest())) {
			miRiceButton.setVisibility(View.VISIBLE);
		}else {
			miRiceButton.setVisibility(View.GONE);
		}
		tv_stepwords.setText(FunFacts.getFact(s));
		mapView.setStep(s);

		// A meet uid from the server starts the meet flow once: the first-meet tip and the profile
		// request.
		if (!userInfo.meetUid.equals("") && !meetShown) {
			checkSecondEntryForMeet();
			loadMeet(userInfo.meetUid);
		}

		QuarterStepCounter qt = StepCounter2.getInstance().getRecord().getQuarterCounter();
		int[] x96Steps = new int[] { 0, 1000, 2000, 0, 4001, 3001, 1 };
		barChartWeek.setData(weekSteps);
		barChartToday.setData(qt.getHourlySteps());
		// Summary of the last seven days. The minimum counts zero days, but the average divides
		// only by days with steps. For example {0, 3000, 5000} gives max 5000, min 0 and average
		// 8000 / 2 = 4000.
		if (weekSteps.length == 0) {
			avgStepText.setText("本周平均 0 步");
			maxStepText.setText("最多 0 步");
			minStepText.setText("最少 0 步");
		} else {
			int maxadd = 0;
			// Starts high so the first day always replaces it; 999999 is assumed above any real
			// daily count.
			int minadd = 999999;
			int totaladd = 0;
			int notzerocount = 0;
			for (int i = 0; i < weekSteps.length; i++) {
				int curadd = weekSteps[i];
				if (maxadd <= curadd) {
					maxadd = curadd;
				}
				if (minadd >= curadd) {
					minadd = curadd;
				}
				totaladd += curadd;
				if (curadd != 0) {
					notzerocount++;
				}
			}
			if (notzerocount == 0) {
				avgStepText.setText("本周平均 0 步");
			} else {
				avgStepText.setText("本周平均 " + totaladd / notzerocount
						+ " 步");
			}
			maxStepText.setText("最多 " + maxadd + " 步");
			minStepText.setText("最少 " + minadd + " 步");
		}
		totalriceText.setText("累计走路兑米 " + userInfo.walkTotal + " 天");
		// Mirrors the getIntervals thresholds as a label for the current streak.
		String ricetiums = "1×";
		if (userInfo.walkGoalDays < 5) {
			ricetiums = "1×";
		} else if (userInfo.walkGoalDays >= 5 && userInfo.walkGoalDays < 10) {
			ricetiums = "1.5×";
		} else if (userInfo.walkGoalDays >= 10) {
			ricetiums = "2×";
		}
		consecutime.setText(ricetiums);
		consecu_riceText.setText("已连续走路兑米 " + userInfo.walkGoalDays + " 天");
		showConsDot();
		if (!userInfo.meetUid.equals("")) {
			friendHead.setImageUrl(userInfo.meetAvatar);
			// The friend's map position is fixed to the user's own count at the first refresh
			// after a meet appears, and stays there while it is nonzero.
			if (friendStepCount == 0) {
				friendStepCount = s;
			}
			mapView.setFriendStep(friendStepCount);
			friendMeetView.setVisibility(View.VISIBLE);
		} else {
			friendMeetView.setVisibility(View.GONE);
		}
	}

	/**
	 * Reopens the home screen unless MainNavigator says the task is being reused, then closes this
	 * screen.
	 */
	private void exitPage() {
		if (!MainNavigator.fetchReuseTask) {
			startActivity(new Intent(this, FetchRicePage.class));
		}
		finish();
	}

	/**
	 * friendStepCount is 0 until refreshUI first sees a meet.
	 */
	private boolean firstStepRefresh = true;
	private int friendStepCount = 0;

	/**
	 * Looks up and wires the main views and registers this activity as click listener. It also
	 * runs the first-time help and the entry counter, so each creation bumps that counter once.
	 */
	private void initViews() {

		findViewById(R.id.btn_back).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("米有氧");
		ImageButton rice_dialog = (ImageButton) findViewById(R.id.btn_right);
		rice_dialog.setVisibility(View.VISIBLE);
		rice_dialog.setImageResource(R.drawable.icon_move_more);
		rice_dialog.setOnClickListener(this);
		stepCountText = (AutoPlusMinusTextView) findViewById(R.id.tv_step);
		tv_stepwords = (TextView) findViewById(R.id.tv_step_word);
		mRlWeek = findViewById(R.id.rl_bar_chart_week);
		mRlToday = findViewById(R.id.rl_bar_chart_today);
		// The hourly chart is the starting tab; tv_week_bar and tv_today_bar switch between them
		// in onClick.
		mRlWeek.setVisibility(View.GONE);
		mRlToday.setVisibility(View.VISIBLE);
		meetBackground = findViewById(R.id.meet_background);
		avgStepText = (TextView) findViewById(R.id.tv_avg_step);
		maxStepText = (TextView) findViewById(R.id.tv_max_step);
		minStepText = (TextView) findViewById(R.id.tv_min_step);
		bar_chart_week_text = (TextView) findViewById(R.id.tv_week_bar);
		bar_chart_today_text = (TextView) findViewById(R.id.tv_today_bar);

		bar_chart_week_text.setOnClickListener(this);
		bar_chart_today_text.setOnClickListener(this);

		donateGoal = (TextView) findViewById(R.id.tv_can_get_rice);

		donateBtn = (RoundRelativeLayout) findViewById(R.id.btn_get_rice);
		donateBtn.setOnClickListener(this);

		miRiceButton = (RoundRelativeLayout) findViewById(R.id.btn_mi_rice);
		miRiceButton.setOnClickListener(this);
		barChartWeek = (BarChartPanelDays) findViewById(R.id.bar_chart_week);
		barChartToday = (BarChartPanel) findViewById(R.id.bar_chart_today);
		mapView = (MoveMap) findViewById(R.id.mm_move_map);
		mapView.setWillNotDraw(false);
		// The map reports where each avatar belongs, and the margins of the two avatar views are
		// moved to match. Both views must sit in a RelativeLayout for the cast to work.
		mapView.setmeetChangeListener(new MoveMap.MeetChangeListener() {
			@Override
			public void onStepPosition(int left, int top) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(
						R.id.rl_my_meet).getLayoutParams();
				params.topMargin = top;
				params.leftMargin = left;
				findViewById(R.id.rl_my_meet).setLayoutParams(params);
			}

			@Override
			public void onFriendPosition(int left, int top) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(
						R.id.rl_friend_meet).getLayoutParams();
				params.topMargin = top;
				params.leftMargin = left;
				findViewById(R.id.rl_friend_meet).setLayoutParams(params);
			}
		});

		selfHead = (SelfPhotoImageView) findViewById(R.id.iv_my_meet_head);
		selfHead.setImageUrl(AccountManager.getInstance().getAvatar());
		findViewById(R.id.rl_my_meet).setOnClickListener(this);
		friendHead = (SelfPhotoImageView) findViewById(R.id.iv_friend_meet_head);
		friendMeetView = findViewById(R.id.rl_friend_meet);
		friendMeetView.setOnClickListener(this);

		totalriceText = (TextView) findViewById(R.id.tv_total_move);
		consecutime = (TextView) findViewById(R.id.tv_cons_times);
		consecu_riceText = (TextView) findViewById(R.id.tv_cons_move);
		consecutime.setOnClickListener(this);
		mIvGoal = findViewById(R.id.iv_dot);
		mIvGoal.setVisibility(View.INVISIBLE);

		showFirstHelp();
		checkSecondEntry();

		beforeSendView = findViewById(R.id.rl_before_hello);
		afterSendView = findViewById(R.id.rl_after_hello);

		findViewById(R.id.tv_blank).setOnClickListener(this);
	}

	/**
	 * Shows the tip about meeting another walker only the first time a meet is seen, and clears
	 * the flag before queuing the dialog.
	 */
	private void checkSecondEntryForMeet() {
		if (PrefsUtil.getBoolean2(MOVE_PREF_NAME,
				"is_first_across", true)) {
			PrefsUtil.putBoolean2(MOVE_PREF_NAME,
					"is_first_across", false);
			DialogManager.getInstance().enqueue(
					new RiceAlertDialog.Builder(this)
							.setTitle("偶遇到一个米有氧同伴")
							.setIconRes(R.drawable.dialog_meet_first)
							.setMessage(
									"咦，对面是谁？居然在米有氧的路上偶遇到一个同伴！快去点一下 TA 的头像！")
							.setPositiveButton("好的，去点点看",
									(DialogInterface.OnClickListener) null).create());
		}
	}

	/**
	 * The red dot on the multiplier label shows until the user first taps it, which clears the
	 * flag in onClick.
	 */
	private void showConsDot() {
		if (PrefsUtil.getBoolean2(MOVE_PREF_NAME,
				"is_first_cons_dot", true)) {
			mIvGoal.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Label after a claim: today's amount from the local record if the claim time is today, or
	 * else the server's walkRice when only the server reports a claim.
	 */
	private void updateRiceText() {
		long lastdonate = StepCounter2.getInstance().getRecord()
				.getLastDonateTime();
		int todayRice = StepCounter2.getInstance().getRecord().getTodayRice();
		donateBtn.setVisibility(View.GONE);
		if (AppUtils.isToday(lastdonate)) {
			donateGoal.setText("今天已兑 " + todayRice + " 粒米");
		} else {
			donateGoal.setText("已兑 " + userInfo.walkRice + " 粒米");
		}
	}

	/**
	 * Receives every numbered result on the main thread. Each case updates flags, the step record
	 * or the UI. The early return skips work once the weak reference to the activity is cleared.
	 */
	private class ActivityHandler extends Handler {
		private WeakReference<Context> activityRef;

		ActivityHandler(Context activity) {
			activityRef = new WeakReference<Context>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (activityRef.get() == null) {
				return;
			}

			switch (msg.what) {
			// A successful claim: arg1 is the rice given, arg2 the new streak length and obj the
			// server time in seconds. userInfo is updated locally, so the screen is right without
			// another move-info request.
			case 5: {
				isFetchingRice = false;
				riceFetched = true;
				userInfo.walkRice = msg.arg1;
				userInfo.walkGoalDays = msg.arg2;
				userInfo.walkTotal++;
				userInfo.walkToday = 1;
				refreshAndHideLoading();
				// The streak and claim time are written into the step record and saved, so isToday
				// on the claim time hides the button after a restart.
				StepCounter2.getInstance().getRecord()
						.setGoalDays(msg.arg2);
				StepCounter2.getInstance().save();
				markFirstGain();
				ToastUtil.showToast("获得 " + msg.arg1 + " 粒米", true);
				donateBtn.setVisibility(View.GONE);
				ProgramState.reset();
				PullAlarmScheduler
						.scheduleBackLongPull(DonateApplication.getInstance().getApplicationContext());
				PrefsUtil.putLong2("wake_up_silence", "back_long_time",
						System.currentTimeMillis());
				// obj is turned into a string and parsed as seconds, then scaled to ms. A
				// non-numeric obj would throw here.
				PrefsUtil.putLong2("rice_move", "fetch_rice_time",
						Long.valueOf("" + msg.obj).longValue() * 1000);
				StepCounter2.getInstance().getRecord().setLastGoalRiceTime(Long.valueOf("" + msg.obj).longValue() * 1000);
				StepCounter2.getInstance().getRecord().setTodayRice(msg.arg1);
				refreshUI();
				break;
			}
			// Claim failed: both flags reset so the user can try again.
			case 6:
				isFetchingRice = false;
				riceFetched = false;
				refreshAndHideLoading();
				ToastUtil.showMessage("网络连接失败，请检查网络");
				break;
			// Network failure for the band account; only the loading dialog is closed.
			case 7:
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage("网络连接失败，请检查网络");
				break;
			case 8:
				showHelloSent();
				break;
			case 9: {
				sendingHello = false;
				ToastUtil.showMessage("网络连接失败，请检查网络");
				break;
			}
			// The profile is stored in DataCache and only its id goes into the intent, so
			// UserMainActivity reads the object back from the cache.
			case 14:
				LoadingDialog.dismissLoading();
				if (msg.obj != null
						&& msg.obj instanceof UserProfile) {
					Intent intent = new Intent(activity,
							UserMainActivity.class);
					intent.putExtra(
							"intent_key_datacache_id",
							DataCache.getInstance().put(
									msg.obj));
					startActivity(intent);
				}
				break;
			case 15:
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage("用户数据获取错误");
				break;
			// Case 32 means the server reports that today's rice was already taken. The local claim
			// time is moved to now so the step record matches the server.
			case 32:
				isFetchingRice = false;
				riceFetched = false;
				donateBtn.setVisibility(View.GONE);
				StepCounter2.getInstance().getRecord().setLastGoalRiceTime(System.currentTimeMillis());
				PrefsUtil.putLong2("rice_move", "fetch_rice_time",
						System.currentTimeMillis());
				ToastUtil.showMessage("今天已经拿过大米了");
				refreshAndHideLoading();
				break;
			// The server refused because this device has already claimed. riceFetched stays as
			// set, so no new claim can start on this screen.
			case 33:
				isFetchingRice = false;
				ToastUtil.showMessage("这台手机米有氧已经领过大米了");
				refreshAndHideLoading();
				break;
			// Band sync succeeded with arg1 as the band's count. Steps are only ever added: for
			// example, band 8000 and local 6500 adds 1500, while a lower band count changes
			// nothing.
			case 34: {
				LoadingDialog.dismissLoading();
				ToastUtil.showToast("同步成功", true);
				int localStep = msg.arg1;
				int curStep = StepCounter2.getInstance().getRecord()
						.getTotalSteps();
				if (localStep > curStep) {
					try {
						StepCounter2.getInstance().addSteps(
								localStep - curStep);
						StepCounter2.getInstance().save();
					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
						ToastUtil.showMessage("error:3000 存储错误");
					}
				}
				refreshUI();
				break;
			}
			// Error codes 8104 and 8109 start authorization again; any other code goes to the
			// shared error handler.
			case 35: {
				LoadingDialog.dismissLoading();
				int errorCode = msg.arg1;
				if (errorCode != 8104 && errorCode != 8109) {
					ErrorHandler.handleError(MoveActivity2.this, errorCode);
				} else {
					authHelper.authorize(activity);
				}
				break;
			}
			// Share reward: choice 0 (arg2) shows only a smile, otherwise a nonzero rice count in
			// arg1 is announced.
			case 36: {
				if (msg.arg2 == 0) {
					ToastUtil.showToast("^_^", true);
					break;
				}
				if (msg.arg1 != 0) {
					ToastUtil.showToast("获得 " + msg.arg1 + " 粒米", true);
				}
				break;
			}
			case 37:
				ErrorHandler.handleError(MoveActivity2.this, msg.arg1);
				break;
			// Sent after band authorization; it starts the step sync now that a session exists.
			case 38:
				LoadingDialog.dismissLoading();
				MiBandManager.trackStepShare(handler);
				break;
			case 39:
				LoadingDialog.dismissLoading();
				ErrorHandler.handleError(MoveActivity2.this, msg.arg1);
				break;
			// move info loaded
			case 169:
				refreshUI();
				break;
			case 175:
				MiBandManager.uploadTokens();
				break;
			}
		}
	}

	/********************************************* 小米运动 **********************************************/

	private ThirdLoginAuthHelper authHelper;

	/**
	 * Builds the authorization helper for the band account. A success hands the user id, token,
	 * expiry in seconds as a string and mac key to MiBandManager.startSession, whose replies
	 * arrive on the handler. Error 10014 asks the user to install the band app; other errors show
	 * the code and message.
	 */
	private void initShareAuth() {
		authHelper = new ThirdLoginAuthHelper(this)
				.setSkipConfirm(false)
				.setAppId("YOUR_APP_ID")
				.setCallback(
						new ThirdLoginAuthCallback<ThirdLoginAuthResult>() {
							@Override
							public void onResult(ThirdLoginAuthResult mr) {
								if (mr.hasError()) {
									int code = mr.getErrorCode();
									String data = mr.getErrorMessage();
									if (code == 10014) {
										ToastUtil.showMessage("请先安装小米运动app");
									} else {
										ToastUtil.showMessage("授权失败:" + code + " " + data);
									}
								} else {
									String userId = mr.getUserId();
									String accessToken = mr.getAccessToken();
									int expiredAt = mr.getExpiresIn();
									String macKey = mr.getMacKey();
									mr.getMacAlgorithm();
									MiBandManager.startSession(userId,
											accessToken, expiredAt + "",
											macKey, handler);

								}
							}
						});
	}

	/**
	 * Set only by refreshUI, true when the button is visible and today's steps are at least 2000.
	 */
	private boolean canGetRice = false;

	/**
	 * Refreshes before closing the loading dialog, so the updated labels are in place when it
	 * disappears.
	 */
	private void refreshAndHideLoading() {
		refreshUI();
		LoadingDialog.dismissLoading();
	}

	/**
	 * Stores a 1 that marks a first successful claim.
	 */
	private void markFirstGain() {
		PrefsUtil.putInt2("goad_first_gain", "first_gain", 1);
	}

	/**
	 * Reports a share action and its choice. Success posts 36 with rice_num, or 0 if there is no
	 * data, and the choice. Errors post 37 with the server code, or -1 on a network or parse
	 * failure. A response with data is also passed to DialogManager.
	 */
	private void onShareNow(int actNo, final int choice) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", AccountManager.getInstance().getUid());
		map.put("act_no", "" + actNo);
		map.put("choice", "" + choice);
		ApiClient.getInstance().request(1311, map, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t,
						  JSONObject response) {
				super.onFailure(statusCode, headers, t, response);
				if (handler != null) {
					Message msg = handler.obtainMessage(37);
					msg.arg1 = -1;
					msg.sendToTarget();
				}
				Log.i("jdoe", "Track 333333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
				super.onSuccess(statusCode, headers, obj);
				try {
					int error = obj.getInt("error");
					if (error == 0) {
						JSONObject jsonData = obj.optJSONObject("data");
						if (handler != null) {
							Message msg = handler.obtainMessage(36);
							if (jsonData != null) {
								msg.arg1 = jsonData.optInt("rice_num", 0);
							} else {
								msg.arg1 = 0;
							}
							msg.arg2 = choice;
							msg.sendToTarget();
						}
						if (jsonData != null) {
							DialogManager.getInstance().handleResponse(obj);
						}
						Log.i("jdoe", "Track Share Success data:" + obj);
					} else {
						if (handler != null) {
							Message msg = handler.obtainMessage(37);
							msg.arg1 = error;
							msg.sendToTarget();
						}
						Log.i("jdoe", "Track 11111 Fail");
					}
				} catch (Exception e) {
					if (handler != null) {
						Message msg = handler.obtainMessage(37);
						msg.arg1 = -1;
						msg.sendToTarget();
					}
					DebugLog.logError(e.getMessage());
					Log.i("jdoe", "Track 22222 Fail");
				}
			}
		});
	}

	/**
	 * Requests the met walker's profile. On success it parses meetInfo and fills the dialog with
	 * showHello before posting 171. Failures post 172 with the error code or -1.
	 */
	private void loadMeet(final String uid) {
		HashMap<String, String> _map = new HashMap<String, String>();
		_map.put("uid", AccountManager.getInstance().getUid());
		_map.put("meet_uid", uid);
		ApiClient.getInstance().request(308, _map, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t,
						  JSONObject response) {
				super.onFailure(statusCode, headers, t, response);
				if (handler != null) {
					Message msg = handler.obtainMessage(172);
					msg.arg1 = -1;
					msg.sendToTarget();
				}
				Log.i("jdoe", "Track 333333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
				super.onSuccess(statusCode, headers, obj);
				try {
					int error = obj.getInt("error");
					if (error == 0) {
						JSONObject jsonData = obj.optJSONObject("data");
						if (handler != null) {
							Message msg = handler.obtainMessage(171);
							meetInfo = com.dalmetia.ricedonate.fetchrice.ricemove2.UserProfile.parse(jsonData);
							showHello();
							msg.sendToTarget();
						}
						Log.i("jdoe", "Track Share Success data:" + obj);
					} else {
						if (handler != null) {
							Message msg = handler.obtainMessage(172);
							msg.arg1 = error;
							msg.sendToTarget();
						}
						Log.i("jdoe", "Track 11111 Fail");
					}
				} catch (Exception e) {
					if (handler != null) {
						Message msg = handler.obtainMessage(172);
						msg.arg1 = -1;
						msg.sendToTarget();
					}
					DebugLog.logError(e.getMessage());
					Log.i("jdoe", "Track 22222 Fail");
				}

			}
		});
	}

	/**
	 * Sends today's total steps and asks for this user's stats. On success userInfo is replaced
	 * before message 169 is posted, so the refresh it triggers reads the new values.
	 */
	private void fetchMoveInfo() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", AccountManager.getInstance().getUid());
		map.put("today_step",
				""
						+ StepCounter2.getInstance().getRecord()
								.getTotalSteps());
		ApiClient.getInstance().request(307, map, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t,
						  JSONObject response) {
				super.onFailure(statusCode, headers, t, response);
				if (handler != null) {
					// Message 170 has no case in ActivityHandler, so a failed move-info load only
					// leaves the defaults of the initial RiceStats.
					Message msg = handler.obtainMessage(170);
					msg.arg1 = -1;
					msg.sendToTarget();
				}
				Log.i("jdoe", "Track 333333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
				super.onSuccess(statusCode, headers, obj);
				try {
					int error = obj.getInt("error");
					if (error == 0) {
						JSONObject jsonData = obj.optJSONObject("data");
						if (handler != null) {
							Message msg = handler.obtainMessage(169);
							userInfo = RiceStats.parse(jsonData);
							msg.sendToTarget();
						}
						Log.i("jdoe", "Track Share Success data:" + obj);
					} else {
						if (handler != null) {
							Message msg = handler.obtainMessage(170);
							msg.arg1 = error;
							msg.sendToTarget();
						}
						Log.i("jdoe", "Track 11111 Fail");
					}
				} catch (Exception e) {
					if (handler != null) {
						Message msg = handler.obtainMessage(170);
						msg.arg1 = -1;
						msg.sendToTarget();
					}
					DebugLog.logError(e.getMessage());
					Log.i("jdoe", "Track 22222 Fail");
				}

			}
		});
	}

	/**
	 * Starts a claim only when none is pending or done and the local count is at least 2000.
	 * riceFetched is set before the request, so a second tap while it is in flight is ignored.
	 */
	private void tryFetchRice(boolean isRetry) {
		if (!isFetchingRice && !riceFetched) {
			if (2000 > StepCounter2.getInstance().getRecord().getTotalSteps()) {
				ToastUtil.showMessage("今天的目标还没完成");
			} else {
				riceFetched = true;
				isFetchingRice = true;
				LoadingDialog.showLoading(this);
				action.requestWalkGoal(StepCounter2.getInstance().getRecord()
						.getTotalSteps());
			}
		}
	}

	/**
	 * Posts a greeting to the met user. An expressionId of 0 is left out of the request. Success
	 * posts 8, which shows the sent view; every failure path posts 9, which allows another try.
	 */
	private void sendHello(String content, int expressionId) {
		if (!sendingHello) {
			sendingHello = true;
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("from_uid", AccountManager.getInstance().getUid());
			params.put("to_uid", "" + meetInfo.uid);
			params.put("content", content);
			if (expressionId != 0) {
				params.put("expression_id", "" + expressionId);
			}
			params.put("greet_type", "1");
			ApiClient.getInstance().request(1508, params,
					new JsonResponseHandler() {
						@Override
						public void onFailure(int statusCode, Header[] headers,
									  Throwable t, JSONObject response) {
							super.onFailure(statusCode, headers, t, response);
							if (handler != null) {
								handler.obtainMessage(9)
										.sendToTarget();
							}
							Log.i("jdoe", "Track 333333 Fail");
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								JSONObject obj) {
							super.onSuccess(statusCode, headers, obj);
							try {
								int error = obj.getInt("error");
								if (error == 0) {
									if (handler != null) {
										handler.obtainMessage(8)
												.sendToTarget();
									}
									Log.i("jdoe", "Track Share Success data:" + obj);
								} else {
									if (handler != null) {
										Message msg = handler.obtainMessage(9);
										msg.arg1 = error;
										msg.sendToTarget();
									}
									Log.i("jdoe", "Track 11111 Fail");
								}
							} catch (Exception e) {
								if (handler != null) {
									handler.obtainMessage(9)
											.sendToTarget();
								}
								DebugLog.logError(e.getMessage());
								Log.i("jdoe", "Track 22222 Fail");
							}

						}
					});
		}
	}

	/**
	 * Shows the help overlay only on the very first open; the flag is cleared right away, so later
	 * opens never show it even if the user leaves without tapping OK.
	 */
	private void showFirstHelp() {
		if (PrefsUtil.getBoolean2(MOVE_PREF_NAME, "is_first_help",
				true)) {
			PrefsUtil.putBoolean2(MOVE_PREF_NAME, "is_first_help",
					false);
			firstView = findViewById(R.id.rl_first_help);
			firstView.setVisibility(View.VISIBLE);
			findViewById(R.id.tv_ok).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							hideFirstHelp();
						}
					});
		}
	}

	/**
	 * Set only when the help overlay is shown; hideFirstHelp depends on it.
	 */
	private View firstView;

	/**
	 * Slides the help overlay using its current height, and sets it GONE only when the animation
	 * ends. fillAfter keeps the end frame until then.
	 */
	private void hideFirstHelp() {
		Animation animation = new SlideAnimation(firstView,
				firstView.getHeight(), 0, 300);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				firstView.setVisibility(View.GONE);
			}
		});
		firstView.startAnimation(animation);
	}

	/**
	 * Counts every creation of this screen in prefs and shows the background-permission tip only
	 * on exactly the second. For example the counts 1, 2, 3 show it only at 2. An empty brand name
	 * falls back to the generic text.
	 */
	private void checkSecondEntry() {

		int entryCount = PrefsUtil.getInt2(MOVE_PREF_NAME,
				"second_entry", 0);
		entryCount++;
		PrefsUtil.putInt2(MOVE_PREF_NAME, "second_entry", entryCount);
		if (entryCount == 2) {
			String name = AppUtils.getRomBrandName();
			String content = "嗨，想要更好的使用米有氧吗？需为米公益开启后台权限，才可准确记步哦！";
			if (!name.equals("")) {
				content = "米小宝识别到你是「" + name
						+ "」手机，需为米公益开启后台权限，才可精确计步哦！";
			}
			DialogManager.getInstance().enqueue(
					new RiceAlertDialog.Builder(this)
							.setTitle("计步器需要设置")
							.setMessage(content)
							.setIconRes(R.drawable.dialog_move_help)
							.setNegativeButton("我已开启", null)
							.setPositiveButton("查看方法",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													MoveActivity2.this,
													FaqWebViewActivity.class);
											intent.putExtra("os_ui",
													AppUtils.getBrandKey());
											intent.putExtra("url_name",
													"faq_walk_url");
											startActivity(intent);
										}
									}).create());
		}
	}

	/**
	 * Slides the view up from one screen height below while the backdrop fades in, both over 300
	 * ms. Both are made visible first so the animation has something to draw.
	 */
	private void showView(View v) {
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(dm);

		meetBackground.setVisibility(View.VISIBLE);
		v.setVisibility(View.VISIBLE);
		AlphaAnimation aa = new AlphaAnimation(0, 1);
		aa.setDuration(300);
		TranslateAnimation tra = new TranslateAnimation(0, 0, dm.heightPixels, 0);
		tra.setDuration(300);
		tra.setInterpolator(new AccelerateInterpolator());
		v.startAnimation(tra);
		meetBackground.startAnimation(aa);
	}

	/**
	 * Slides the view down by a screen height and fades the backdrop over 200 ms. Both become GONE
	 * only when the slide ends.
	 */
	private void hideView(final View mv) {
		WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		manager.getDefaultDisplay().getMetrics(dm);
		AlphaAnimation aa = new AlphaAnimation(1, 0);
		aa.setDuration(200);
		TranslateAnimation tra = new TranslateAnimation(0, 0, 0, dm.heightPixels);
		tra.setDuration(200);
		tra.setInterpolator(new AccelerateInterpolator());
		tra.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				mv.setVisibility(View.GONE);
				meetBackground.setVisibility(View.GONE);
			}
		});
		mv.startAnimation(tra);
		meetBackground.startAnimation(aa);
	}

	/**
	 * Hides the soft keyboard using the window's decor view token, whichever view has focus.
	 */
	private void hideKeyboard() {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}

	/**
	 * Id of the latest profile request. Cancelling the loading dialog sets it to 0, so a reply for
	 * an older or cancelled request fails the requestId check and is dropped.
	 */
	private long requestTimestamp;

	/**
	 * Loads a user profile and opens it through message 14, or reports failure with 15. my_uid is
	 * sent only for a logged-in user.
	 */
	private void loadUserInfo(final String sender_uid) {
		LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				requestTimestamp = 0;
			}
		});
		requestTimestamp = System.currentTimeMillis();
		final long requestId = requestTimestamp;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("uid", sender_uid);
		if (AccountManager.getInstance().isLogin()) {
			map.put("my_uid", AccountManager.getInstance().getUid());
		}
		ApiClient.getInstance().request(316, map, new JsonResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject obj) {
				super.onSuccess(statusCode, headers, obj);
				if (requestId != requestTimestamp) {
					return;
				}
				try {
					int error = obj.getInt("error");
					if (error == 0) {
						JSONObject jsonData = obj.getJSONObject("data");
						Message msg = handler.obtainMessage(14);
						msg.obj = UserProfile.parse(jsonData);
						Log.i("jdoe", "Track Share Success data:" + obj);
						if (handler != null) {
							msg.sendToTarget();
						}
					} else {
						if (handler != null) {
							handler.obtainMessage(15).sendToTarget();
						}
						Log.i("jdoe", "Track 11111 Fail");
					}
				} catch (Exception e) {
					if (handler != null) {
						handler.obtainMessage(15).sendToTarget();
					}
					DebugLog.logError(e.getMessage());
					Log.i("jdoe", "Track 22222 Fail");
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable t,
						  JSONObject response) {
				super.onFailure(statusCode, headers, t, response);
				if (handler != null) {
					handler.obtainMessage(15)
							.sendToTarget();
				}
				Log.i("jdoe", "Track 333333 Fail");
			}
		});
	}

	/**
	 * Looks up the meet dialog's views and wires the six sticker slots. The labels are filled only
	 * when config gave at least six stickers; with fewer the slots stay blank, and their click
	 * handlers return early so nothing can be selected.
	 */
	private void initMeetViews() {
		meetHead = (SelfPhotoImageView) findViewById(R.id.av_meet_head);
		meetTitle = (TextView) findViewById(R.id.tv_title);
		meetUserName = (TextView) findViewById(R.id.tv_meet_name);
		meetIntroduction = (TextView) findViewById(R.id.tv_meet_content);
		meetKnowlege = (TextView) findViewById(R.id.tv_meet_know);
		meetGetuptime = (TextView) findViewById(R.id.tv_meet_card);
		meetWalktime = (TextView) findViewById(R.id.tv_meet_move);
		meetMonth = (TextView) findViewById(R.id.tv_meet_month);
		meetDay = (TextView) findViewById(R.id.tv_meet_day);

		helloBg[0] = (RoundRelativeLayout) findViewById(R.id.rl_meet_hello_0);
		helloBg[1] = (RoundRelativeLayout) findViewById(R.id.rl_meet_hello_1);
		helloBg[2] = (RoundRelativeLayout) findViewById(R.id.rl_meet_hello_2);
		helloBg[3] = (RoundRelativeLayout) findViewById(R.id.rl_meet_hello_3);
		helloBg[4] = (RoundRelativeLayout) findViewById(R.id.rl_meet_hello_4);
		helloBg[5] = (RoundRelativeLayout) findViewById(R.id.rl_meet_hello_5);
		helloInputText = (EditText) findViewById(R.id.et_hello);
		meetDialog = findViewById(R.id.rl_meet_dialog);
		findViewById(R.id.iv_close).setOnClickListener(this);
		findViewById(R.id.rl_user).setOnClickListener(this);
		findViewById(R.id.tv_jump_chat).setOnClickListener(this);

		sendHelloText = (TextView) findViewById(R.id.tv_send_hello);
		sendHelloText.setOnClickListener(this);

		// Each listener captures its own final index, so a tap selects the matching helloItems
		// entry.
		for (int i = 0; i < 6; i++) {
			helloBg[i].setStrokeColor(getResources()
					.getColor(R.color.white0));
			final int index = i;
			helloBg[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (helloItems.size() < 6) {
						return;
					}
					selectedHello = index;
					refreshHelloSelection();
				}
			});
		}
		// Draws the starting state: nothing selected, so every slot is plain and the send button
		// gray.
		refreshHelloSelection();
		if (helloItems.size() < 6) {
			return;
		}
		((AsyncImageView) findViewById(R.id.av_meet_hello_0))
				.setImageUrl(helloItems.get(0).imageUrl);
		((AsyncImageView) findViewById(R.id.av_meet_hello_0))
				.setImageUrl(helloItems.get(0).thumbUrl);
		((AsyncImageView) findViewById(R.id.av_meet_hello_1))
				.setImageUrl(helloItems.get(1).imageUrl);
		((AsyncImageView) findViewById(R.id.av_meet_hello_1))
				.setImageUrl(helloItems.get(1).thumbUrl);
		((AsyncImageView) findViewById(R.id.av_meet_hello_2))
				.setImageUrl(helloItems.get(2).imageUrl);
		((AsyncImageView) findViewById(R.id.av_meet_hello_2))
				.setImageUrl(helloItems.get(2).thumbUrl);
		((AsyncImageView) findViewById(R.id.av_meet_hello_3))
				.setImageUrl(helloItems.get(3).imageUrl);
		((AsyncImageView) findViewById(R.id.av_meet_hello_3))
				.setImageUrl(helloItems.get(3).thumbUrl);
		((AsyncImageView) findViewById(R.id.av_meet_hello_4))
				.setImageUrl(helloItems.get(4).imageUrl);
		((AsyncImageView) findViewById(R.id.av_meet_hello_4))
				.setImageUrl(helloItems.get(4).thumbUrl);
		((AsyncImageView) findViewById(R.id.av_meet_hello_5))
				.setImageUrl(helloItems.get(5).imageUrl);
		((AsyncImageView) findViewById(R.id.av_meet_hello_5))
				.setImageUrl(helloItems.get(5).thumbUrl);

		((TextView) findViewById(R.id.tv_meet_hello_0))
				.setText(helloItems.get(0).title);
		((TextView) findViewById(R.id.tv_meet_hello_1))
				.setText(helloItems.get(1).title);
		((TextView) findViewById(R.id.tv_meet_hello_2))
				.setText(helloItems.get(2).title);
		((TextView) findViewById(R.id.tv_meet_hello_3))
				.setText(helloItems.get(3).title);
		((TextView) findViewById(R.id.tv_meet_hello_4))
				.setText(helloItems.get(4).title);
		((TextView) findViewById(R.id.tv_meet_hello_5))
				.setText(helloItems.get(5).title);
	}

	private TextView meetTitle;//偶遇标题
	private TextView meetUserName;//米用户名
	private TextView meetIntroduction;//米介绍
	private TextView meetKnowlege;//米知答题
	private TextView meetGetuptime;//米早起
	private TextView meetWalktime;//米有氧
	private TextView meetMonth;//米月份
	private TextView meetDay;//米几号
}
