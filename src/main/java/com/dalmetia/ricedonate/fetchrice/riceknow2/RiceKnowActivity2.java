/*
 * Runs a daily quiz screen: it loads today's question with request 405, lets the user pick one of
 * four options and submit it with request 403, then shows the answer, weekly score, streak and
 * share actions. Every network callback hands its result to ActivityHandler as a numbered message,
 * and the handler updates riceKnowData and calls refreshUi, which binds the header, body and
 * footer in that order. riceKnowData, selectedChoice, lastSubmitTime and profileRequestTime are
 * shared between click handlers, network callbacks and the handler. The same handler also drives
 * two stepwise scrolls: one moves down to the answer before its animations play, and one moves
 * past the first-use help panel. Callbacks check handler for null because onCreate creates it only
 * after loadDailyData has been called.
 */
package com.dalmetia.ricedonate.fetchrice.riceknow2;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.widgets.DebugToast;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ObserveScrollView;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.AnchoredGuideDialog;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.FetchriceConsDayDialog2;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.fetchrice.model.MainNavigator;
import com.dalmetia.ricedonate.main.page.FetchRicePage;
import com.dalmetia.ricedonate.message.pullmsg.PullAlarmScheduler;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ShareBean;
import com.dalmetia.ricedonate.share.helper.ShareTypeEvent;
import com.dalmetia.ricedonate.share.helper.SocialShare;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;
import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class RiceKnowActivity2 extends MBaseActivity implements View.OnClickListener {
	
	/**
	 * Step counts and durations for the two stepwise scrolls and the answer animations; each
	 * scroll step waits 250 / 5 = 50 ms.
	 */
	private static int HELP_SCROLL_STEPS = 5 ;
	private static long HELP_SCROLL_DURATION = 250 ;
	private static int ANSWER_SCROLL_STEPS = 5 ;
	private static long ANSWER_SCROLL_DURATION = 250 ;
	private static long ANSWER_ANIM_DURATION = 400 ;
	private static long ANSWER_TEXT_ANIM_DURATION = 250 ;
	/**
	 * Null until the first message 1 arrives; refreshUi, the share buttons and the contributor
	 * click all read it.
	 */
	private RiceKnowDailyData riceKnowData ;
	
	private Button backButton ;
	private ObserveScrollView scrollView ;
	private View animationBlank ;
	private View loadFailView ;
	private View headView ;
	private View historyView ;
	private TextView rightQuestionText ;
	private ImageView ratioImage ;
	private TextView rightCountText ;
	private ImageView rightImage ;
	private TextView wrongCountText ;
	private ImageView wrongImage ;
	private AsyncImageView typeImage ;
	private TextView typeText ;
	private TextView titleText ;
	private View askView ;
	private TextView submitText ;
	private View answerView ;
	private View rightAnswerView ;
	private TextView rightAnswerText ;
	private View wrongAnswerView ;
	private TextView wrongAnswerText ;
	private TextView answerText ;
	private View shareWechatView ;
	private View shareTimelineView ;
	private View shareWeiboView ;
	private View shareMoreView ;
	private View contributeView ;
	private AsyncImageView contributeHeadImage ;
	private TextView contributeNameText ;
	private View answerLine ;
	private View footView ;
	private TextView consWordText ;
	private TextView consTimesText ;
	private TextView consAnswerText ;
	private View dotView ;
	private View firstHelpView ;
	
	/**
	 * Created in onCreate after loadDailyData is called, so every sender checks it for null before
	 * posting.
	 */
	private Handler handler = null ;
	/**
	 * Index into choiceViews and riceKnowData.optionNumbers; -1 means no option is picked, and the
	 * submit click does nothing until highlightChoice sets it.
	 */
	private int selectedChoice = -1;
	/**
	 * Holds the four option views; their indices match optionTexts and optionNumbers.
	 */
	private TextView[] choiceViews = new TextView[4];
	/**
	 * Set when bindBody shows the unanswered question, so the answer animation plays only when an
	 * answer arrives in this session, not when the page opens already answered.
	 */
	private boolean pendingAnswerAnim = false ;
	
	/**
	 * True while the first-use help panel is up; showMonthTest stays hidden while it is set.
	 */
	private boolean firstHelpShowing = false ;
	/**
	 * Nonzero while a submit request is in flight; messages 5 and 6 reset it to 0 so the user can
	 * submit again.
	 */
	private long lastSubmitTime = 0 ;
	// Marks the latest profile request; responses to older or cancelled requests are ignored
	private long profileRequestTime ;
	
	/**
	 * Runs on the UI thread and returns early once its weak reference is cleared; each case reads
	 * and writes the outer activity's fields.
	 */
	private class ActivityHandler extends Handler {
		
		private WeakReference<RiceKnowActivity2> activityRef;
		
		ActivityHandler(RiceKnowActivity2 activity) {
			activityRef = new WeakReference<RiceKnowActivity2>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			RiceKnowActivity2 activity = activityRef.get();
			if (activity == null) {
				return;
			}
			// Codes: 1 and 2 are daily load success and failure, 5 and 6 are submit success and
			// failure, 14 and 15 are profile success and failure, and 150 and 151 are scroll
			// steps.
			switch (msg.what) {
			case 1:
				LoadingDialog.dismissLoading();
				riceKnowData = (RiceKnowDailyData) msg.obj ;
				refreshUi(); 
				break;
			case 2:
				LoadingDialog.dismissLoading();
				loadFailView.setVisibility(View.VISIBLE) ;
				// arg1 is the server error number; the exception and failure paths post the
				// message without setting it, so it stays 0.
				ErrorHandler.showError(RiceKnowActivity2.this.activity, msg.arg1);
				break;
			case 5:
				LoadingDialog.dismissLoading();
				// Clears the in-flight guard before anything else, so a later submit is possible
				// even if the rest of this case throws.
				RiceKnowActivity2.this.lastSubmitTime = 0 ;
				RiceReply riceReply = (RiceReply) msg.obj ;
				
				ProgramState.reset();
				PullAlarmScheduler.scheduleBackLongPull(DonateApplication.getInstance().getApplicationContext());
				PrefsUtil.putLong2("wake_up_silence", "back_long_time", System.currentTimeMillis());
				
				// A reply of 0 counts as wrong and any other value counts as right; recordAnswer
				// updates the local counters so the screen can refresh without a reload.
				if (riceReply.reply == 0){
					recordAnswer(false) ;
					ToastUtil.showToast("答错了，获得" + riceReply.rice + "粒米", true) ;
				} else {
					recordAnswer(true) ;
					ToastUtil.showToast("答对了，获得" + riceReply.rice + "粒米", true) ;
				}
				// todayFlag is no longer TYPE_SINGLE and pendingAnswerAnim is still set from the
				// question bind, so this rebind starts playAnswerFadeOut.
				refreshUi(); 
				break;
			case 6:
				LoadingDialog.dismissLoading();
				ErrorHandler.showError(RiceKnowActivity2.this.activity, msg.arg1);
				RiceKnowActivity2.this.lastSubmitTime = 0 ;
				break;
			case 14:
				LoadingDialog.dismissLoading();
				if (msg.obj != null && msg.obj instanceof UserProfile) {
					UserProfile cp = (UserProfile) msg.obj;
					Intent intent = new Intent(RiceKnowActivity2.this.activity, UserMainActivity.class);
					// The profile object is not put in the Intent; it is stored in DataCache and
					// only the returned id is passed as an extra.
					intent.putExtra("intent_key_datacache_id", DataCache.getInstance().save(cp));
					startActivity(intent);
				} 
				break;
			case 15:
				LoadingDialog.dismissLoading();
				ErrorHandler.showError(RiceKnowActivity2.this.activity, msg.arg1);
				break;
			case 150:
				// Scrolls step by step down to the answer area, then starts the answer animations
				int nextBase = (RiceKnowActivity2.this.headView.getHeight() -  msg.arg2) / ANSWER_SCROLL_STEPS * msg.arg1 + msg.arg2 ;
				// On the last step the animations begin. A wrong answer (TYPE_MULTI) fades in the
				// wrong-answer row first, and that chains to the right answer and then the text; a
				// right answer starts at the right-answer row.
				if (msg.arg1 == ANSWER_SCROLL_STEPS) {
					nextBase = RiceKnowActivity2.this.headView.getHeight() ;
					if (riceKnowData.todayFlag == RiceKnowDailyData.DailyOptionType.TYPE_MULTI){
						RiceKnowActivity2.this.showWrongAnswerAnim() ;
					} else {
						RiceKnowActivity2.this.showRightAnswerAnim() ;
					}
				} else {
					if (handler != null){
						Message m = handler.obtainMessage(150) ;
						m.arg1 = msg.arg1 + 1 ;
						m.arg2 = msg.arg2 ;
						handler.sendMessageDelayed(m, ANSWER_SCROLL_DURATION / ANSWER_SCROLL_STEPS) ;
					}
				}
				scrollView.smoothScrollTo(0, nextBase);
				break;
			case 151:
				// Scrolls step by step past the first-help view, then hides it
				nextBase = (RiceKnowActivity2.this.firstHelpView.getHeight() -  msg.arg2) / HELP_SCROLL_STEPS * msg.arg1 + msg.arg2;
				if (msg.arg1 == HELP_SCROLL_STEPS) {
					firstHelpView.setVisibility(View.GONE) ;
					nextBase = 0 ;
				} else {
					if (handler != null){
						Message m = handler.obtainMessage(151)  ;
						m.arg1 = msg.arg1 + 1 ;
						m.arg2 = msg.arg2 ;
						handler.sendMessageDelayed(m, HELP_SCROLL_DURATION / HELP_SCROLL_STEPS) ;
					}
				}
				scrollView.smoothScrollTo(0, nextBase);
				break ;
			default:
				break;
			}
		}
		
	}
	
	/**
	 * Finds the display text for an option number by a linear search over all four options. If
	 * nothing matches it falls back to the first option's text, and if numbers repeat the last
	 * match wins.
	 */
	private String getAnswerLabel(String answer){
		String re = riceKnowData.optionTexts[0] ;
		for (int i = 0 ; i < 4 ; i ++){
			if (answer.equals(riceKnowData.optionNumbers[i]))
				re = riceKnowData.optionTexts[i] ;
		}
		return re ;
	}
	
	/**
	 * Resets all four options to the gray style, then marks the picked one orange, records it in
	 * selectedChoice and turns the submit button orange.
	 */
	private void highlightChoice(int choice) {
		for (int i = 0; i < 4; i++) {

			choiceViews[i].setBackgroundResource(R.drawable.round_button_gray8_side_2dp_gray6_3dp);
			choiceViews[i].setTextColor(getResources().getColor(R.color.gray3));
			if (i == choice) {
				choiceViews[i].setBackgroundResource(R.drawable.round_button_ffab91_side_2dp_orange1_3dp_5per);
				choiceViews[i].setTextColor(getResources().getColor(R.color.orange1));
				selectedChoice = i;
				submitText.setBackgroundResource(R.drawable.round_button_orange1);
			}
			// Padding is set again after every background change, because setting a background
			// drawable can replace the view's padding.
			choiceViews[i].setPadding(DensityUtil.dpToPx(19), DensityUtil.dpToPx(14),
					DensityUtil.dpToPx(19), DensityUtil.dpToPx(14));
		}
	}
	
	/**
	 * Applies the result of a submit to the local data instead of reloading it. It increments the
	 * streak and total, enables the history entry, and adds one to the weekly right or wrong
	 * count. It then sets todayFlag to TYPE_JUDGE for a right answer or TYPE_MULTI for a wrong
	 * one. It needs selectedChoice to be a valid index.
	 */
	private void recordAnswer(boolean isRight){
		riceKnowData.sequence ++ ;
		riceKnowData.total ++ ;
		riceKnowData.historyFlag = 1 ;
		if (isRight){
			riceKnowData.weekCorrect ++ ;
			riceKnowData.todayFlag = RiceKnowDailyData.DailyOptionType.TYPE_JUDGE ;
		}
		else {
			riceKnowData.weekWrong ++ ;
			riceKnowData.todayFlag = RiceKnowDailyData.DailyOptionType.TYPE_MULTI ;
		}
		riceKnowData.chosen = riceKnowData.optionNumbers[selectedChoice] ;
	}
	
	/**
	 * Shows the monthly test banner only when no help panel is up and monthVer is greater than the
	 * stored version. For example, with a stored 3 and an incoming 4 the banner appears, and a
	 * click stores 4 so it does not appear again until a higher version comes. The click opens the
	 * exam URL in a web page that carries the share data.
	 */
	private void showMonthTest(final int monthVer){
		if (firstHelpShowing)
			return ;
		if (monthVer <= PrefsUtil.getInt2("know", "month_ver", 0))
			return ;
		final View monthTestView = findViewById(R.id.rl_month_test) ;
		monthTestView.setVisibility(View.VISIBLE) ;
		
		monthTestView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefsUtil.putInt2("know", "month_ver", monthVer);
				monthTestView.setVisibility(View.GONE) ;
				Intent intent = new Intent(activity, BannerWebViewActivity.class);
				intent.putExtra("web_url", riceKnowData.examUrl) ;
				intent.putExtra("share_title", riceKnowData.share.title);
				intent.putExtra("share_summary", riceKnowData.share.summary);
				intent.putExtra("share_img_url", riceKnowData.share.imgUrl);
				intent.putExtra("share_url", riceKnowData.share.url);
				intent.putExtra("jump_back_name", "米知月考");
				intent.putExtra("has_comment", true);
				intent.putExtra("has_close", true);
				startActivity(intent);
			}
		});
		TextView intro = (TextView) findViewById(R.id.tv_month_test);
		intro.setText(riceKnowData.examIntro);
	}
	
	/**
	 * Reports a share to request 1702 with the channel name under s_sc; the response is only read,
	 * and failures are logged.
	 */
	private void uploadStatistics(String sc) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("module", "rice_daily");
		param.put("s_sc", sc);
		param.put("uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(1702, param,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							response.getInt("error");
						} catch (Exception e) {
						}
					}
					
					@Override
					public void onFailure(int errorNo, Header[] headers, Throwable throwable, JSONObject json) {
						super.onFailure(errorNo, headers, throwable, json);
						Log.i("tracklog", "Track Statistics upload Fail");
					}

				});
	}
	
	/**
	 * Requests the contributor's profile with request 316 and opens their page on success.
	 * profileRequestTime works as a token: a newer call replaces it, and cancelling the loading
	 * dialog sets it to 0. A callback whose captured token no longer matches returns without
	 * posting, so only the latest request that was not cancelled reaches the handler.
	 */
	private void loadShareInfo(String uid) {
		LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				profileRequestTime = 0;
			}
		});

		profileRequestTime = System.currentTimeMillis();
		final long token = profileRequestTime;
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("uid", uid);
		param.put("my_uid", AccountManager.getInstance().getUid());
		ApiClient.getInstance().sendRequest(316, param,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						DebugToast.show(response + "");
						// The debug toast runs before the token check, so it also appears for
						// responses that are then dropped.
						if (token != profileRequestTime)
							return;
						try {
							int errorNo = response.getInt("error");
							if (errorNo == 0) {
								JSONObject data = response.getJSONObject("data");
								Log.i("tracklog", "Track Share Success data:" + response);
								if (handler != null) {
									Message msg = handler.obtainMessage(14);
									msg.obj = UserProfile.parse(data);
									msg.sendToTarget();
								}
							} else {
								if (handler != null) {
									Message msg = handler
											.obtainMessage(15);
									msg.sendToTarget();
								}
								Log.i("tracklog", "Track 11111 Fail");
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							if (handler != null) {
								Message msg = handler
										.obtainMessage(15);
								msg.sendToTarget();
							}
							Log.i("tracklog", "Track 22222 Fail");
						}
					}

					@Override
					public void onFailure(int errorNo, Header[] headers, Throwable throwable, JSONObject json) {
						super.onFailure(errorNo, headers, throwable, json);
						if (token != profileRequestTime)
							return;
						if (handler != null) {
							Message msg = handler.obtainMessage(15);
							msg.sendToTarget();
						}
						Log.i("tracklog", "Track 333333 Fail");
					}

				});
	}
	
	/**
	 * Looks up and wires the views in layout order; the data-driven sections start hidden until
	 * refreshUi shows them.
	 */
	private void initViews() {
		initTopViews() ;
		initHeadViews() ;
		initAskViews() ;
		initFootViews() ;
	}
	
	/**
	 * Wires the back button, the help button on the right and the retry link on the load-failure
	 * view to onClick.
	 */
	private void initTopViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.rice_know);
		ImageButton right = (ImageButton) findViewById(R.id.btn_right);
		right.setVisibility(View.VISIBLE);
		right.setOnClickListener(this);
		
		scrollView = (ObserveScrollView) findViewById(R.id.sv);
		animationBlank = findViewById(R.id.tv_animition_blank);
		loadFailView = (LinearLayout) findViewById(R.id.ll_webload_fail);
		findViewById(R.id.tv_click_try_again_webload).setOnClickListener(this);
	}
	
	/**
	 * The header and history entry stay hidden until bindHeader has data to show.
	 */
	private void initHeadViews(){
		headView = findViewById(R.id.rl_head);
		headView.setVisibility(View.GONE);
		historyView = findViewById(R.id.rl_history);
		historyView.setVisibility(View.GONE);
		historyView.setOnClickListener(this);
		ratioImage = (ImageView) findViewById(R.id.iv_ratio);
		rightQuestionText = (TextView) findViewById(R.id.tv_right_question) ;
		rightImage = (ImageView) findViewById(R.id.iv_right);
		rightCountText = (TextView) findViewById(R.id.tv_right);
		wrongImage = (ImageView) findViewById(R.id.iv_wrong);
		wrongCountText = (TextView) findViewById(R.id.tv_wrong);
		typeImage = (AsyncImageView) findViewById(R.id.av_image);
		typeText = (TextView) findViewById(R.id.tv_know_type);
	}
	
	/**
	 * Registers every option, the submit button, the share icons and the contributor row with
	 * onClick; the question and answer areas start hidden.
	 */
	private void initAskViews() {
		titleText = (TextView) findViewById(R.id.tv_title);
		titleText.setVisibility(View.GONE);
		askView = findViewById(R.id.rl_body_ask);
		askView.setVisibility(View.GONE);
		choiceViews[0] = (TextView) findViewById(R.id.tv_choice_1);
		choiceViews[1] = (TextView) findViewById(R.id.tv_choice_2);
		choiceViews[2] = (TextView) findViewById(R.id.tv_choice_3);
		choiceViews[3] = (TextView) findViewById(R.id.tv_choice_4);
		choiceViews[0].setOnClickListener(this);
		choiceViews[1].setOnClickListener(this);
		choiceViews[2].setOnClickListener(this);
		choiceViews[3].setOnClickListener(this);
		submitText = (TextView) findViewById(R.id.tv_sub);
		submitText.setOnClickListener(this);
		answerView = findViewById(R.id.rl_body_answar) ;
		answerView.setVisibility(View.GONE);
		rightAnswerView = findViewById(R.id.rl_answar_right);
		rightAnswerText = (TextView) findViewById(R.id.tv_answar_right) ;
		wrongAnswerView = findViewById(R.id.rl_answar_wrong);
		wrongAnswerText = (TextView) findViewById(R.id.tv_answar_wrong) ;
		answerText = (TextView) findViewById(R.id.tv_answar) ;
		shareWechatView = findViewById(R.id.iv_share_wechat) ;
		shareTimelineView = findViewById(R.id.iv_share_timeline) ;
		shareWeiboView = findViewById(R.id.iv_share_weibo) ;
		shareMoreView = findViewById(R.id.iv_share_more) ;
		shareWechatView.setOnClickListener(this);
		shareTimelineView.setOnClickListener(this);
		shareWeiboView.setOnClickListener(this);
		shareMoreView.setOnClickListener(this);
		contributeView = findViewById(R.id.rl_contribute) ;
		contributeView.setOnClickListener(this);
		contributeHeadImage = (AsyncImageView) findViewById(R.id.iv_contribute_head);
		contributeNameText = (TextView) findViewById(R.id.tv_contribute_name) ;
		answerLine = findViewById(R.id.tv_answar_line) ;
		answerLine.setVisibility(View.GONE);
	}
	
	/**
	 * The dot starts INVISIBLE rather than GONE, so it keeps its space and showing it later does
	 * not shift the footer.
	 */
	private void initFootViews(){
		footView = findViewById(R.id.rl_foot) ;
		footView.setVisibility(View.GONE) ;
		consWordText = (TextView) findViewById(R.id.tv_cons_word) ;
		consTimesText = (TextView) findViewById(R.id.tv_cons_times) ;
		consAnswerText = (TextView) findViewById(R.id.tv_cons_answar) ;
		consTimesText.setOnClickListener(this);
		dotView = findViewById(R.id.iv_dot);
		dotView.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Needs riceKnowData to be set; it is called after a successful load and after each answer
	 * reply.
	 */
	private void refreshUi(){
		bindHeader() ;
		bindBody() ;
		bindFoot() ;
	}
	
	private void bindHeader(){
		headView.setVisibility(View.VISIBLE) ;
		
		// With no answers this week it shows gray zero counts, which also keeps the ratio branch
		// below from dividing by zero.
		if (riceKnowData.weekCorrect + riceKnowData.weekWrong == 0){
			rightQuestionText.setText("本周未答题");
			rightCountText.setText("0");
			rightCountText.setTextColor(getResources().getColor(R.color.gray9));
			rightImage.setImageResource(R.drawable.icon_know_right_empty) ;
			wrongCountText.setText("0");
			wrongCountText.setTextColor(getResources().getColor(R.color.gray9));
			wrongImage.setImageResource(R.drawable.icon_know_wrong_empty) ;
		}
		else {
			rightQuestionText.setText("本周已答 " + (riceKnowData.weekCorrect + riceKnowData.weekWrong) + " 题");
			rightCountText.setText("" + riceKnowData.weekCorrect);
			rightCountText.setTextColor(getResources().getColor(R.color.gray3));
			rightImage.setImageResource(R.drawable.icon_know_right) ;
			wrongCountText.setText("" + riceKnowData.weekWrong);
			wrongCountText.setTextColor(getResources().getColor(R.color.gray3));
			wrongImage.setImageResource(R.drawable.icon_know_wrong) ;
			// The percentage is shown only when ratioFlag is nonzero and today's question has been
			// answered. It is an integer: for example, 7 right and 3 wrong gives 700 / 10 = 70.
			// The arrow points down or up against lastWeekRatio and is hidden when the two are
			// equal. When the branch is skipped the arrow keeps its previous visibility.
			if (riceKnowData.ratioFlag != 0 && riceKnowData.todayFlag != RiceKnowDailyData.DailyOptionType.TYPE_SINGLE){
				riceKnowData.ratio = riceKnowData.weekCorrect * 100 
						/ (riceKnowData.weekCorrect + riceKnowData.weekWrong);
				rightQuestionText.setText("本周正确率 " + riceKnowData.ratio + "%");
				if (riceKnowData.lastWeekRatio > riceKnowData.ratio){
					ratioImage.setVisibility(View.VISIBLE) ;
					ratioImage.setImageResource(R.drawable.ratio_down) ;
				} else if (riceKnowData.lastWeekRatio < riceKnowData.ratio){
					ratioImage.setVisibility(View.VISIBLE) ;
					ratioImage.setImageResource(R.drawable.ratio_up) ;
				} else{
					ratioImage.setVisibility(View.GONE) ;
				}
			}
		}
		typeImage.setImageUrl(riceKnowData.imageUrl);
		typeText.setText(riceKnowData.typeDesc);
		if (riceKnowData.historyFlag == 1){
			historyView.setVisibility(View.VISIBLE) ;
		} else {
			historyView.setVisibility(View.GONE) ;
		}
		// Checked on every bind, so a newer exam version shows up as soon as data arrives.
		showMonthTest(riceKnowData.examVersion) ;
	}
	
	private void bindBody(){
		titleText.setText(riceKnowData.title);
		titleText.setVisibility(View.VISIBLE);
		// TYPE_SINGLE means today's question has not been answered, so the options are shown and
		// the answer animation is armed.
		if (riceKnowData.todayFlag == RiceKnowDailyData.DailyOptionType.TYPE_SINGLE){
			askView.setVisibility(View.VISIBLE) ;
			answerView.setVisibility(View.GONE) ;
			for (int i = 0 ; i < 4 ; i ++ ){
				choiceViews[i].setText(riceKnowData.optionTexts[i]) ;
			}
			pendingAnswerAnim = true ;
		}
		else {
			askView.setVisibility(View.GONE) ;
			answerView.setVisibility(View.VISIBLE) ;
			// Once answered, the ask view is hidden and the explanation, the correct option's text
			// and, for a wrong answer, the option the user chose are shown.
			AppUtils.setParagraphText(activity, answerText, riceKnowData.content, 24, 8);
			rightAnswerView.setVisibility(View.VISIBLE) ;
			rightAnswerText.setText(getAnswerLabel(riceKnowData.optionKey)) ;
			if (riceKnowData.todayFlag == RiceKnowDailyData.DailyOptionType.TYPE_MULTI){
				wrongAnswerView.setVisibility(View.VISIBLE) ;
				wrongAnswerText.setText(getAnswerLabel(riceKnowData.chosen)) ;
			} else {
				wrongAnswerView.setVisibility(View.GONE) ;
				rightAnswerText.setTextColor(getResources().getColor(R.color.orange1));
			}
			
			// An empty contributeUid hides the contributor row and shows a divider line in its
			// place.
			if (riceKnowData.contributeUid.equals("")){
				contributeView.setVisibility(View.GONE) ;
				answerLine.setVisibility(View.VISIBLE) ;
			} else {
				contributeView.setVisibility(View.VISIBLE) ;
				contributeHeadImage.setImageUrl(riceKnowData.contributeAvatar);
				contributeNameText.setText(riceKnowData.contributeNickname);
				answerLine.setVisibility(View.GONE) ;
			}
			showConsDot() ;
			// Plays the fade and scroll only once per armed question; clearing the flag stops
			// later rebinds from replaying it.
			if (pendingAnswerAnim){
				playAnswerFadeOut();
				pendingAnswerAnim = false ;
			}
		}
	}
	
	/**
	 * Shows the streak, its multiplier and the total count, and stores the streak under
	 * know/consday. The multiplier is 1× below 5 days, 1.5× from 5 to 9 and 2× from 10 up; for
	 * example, a 7-day streak shows 1.5×.
	 */
	private void bindFoot(){
		footView.setVisibility(View.VISIBLE) ;
		consWordText.setText("已连续答题 " + riceKnowData.sequence + " 天");
		String s = "1×" ;
		if (riceKnowData.sequence < 5)
			s = "1×" ;
		else if (riceKnowData.sequence >= 5 && riceKnowData.sequence < 10)
			s = "1.5×" ;
		else if (riceKnowData.sequence >= 10)
			s = "2×" ;
		consTimesText.setText(s);
		consAnswerText.setText("累计回答 " + riceKnowData.total + " 题");
		PrefsUtil.putInt2("know", "consday", riceKnowData.sequence);
	}
	
	/**
	 * Fades the question out over 200 ms and sets it to GONE at the end. The answer rows and text
	 * are set INVISIBLE rather than GONE, so they take up layout space for the scroll while still
	 * hidden. After 200 ms it posts scroll step 1 from the current offset, and case 150 then
	 * reveals them.
	 */
	private void playAnswerFadeOut() {
		askView.setVisibility(View.INVISIBLE);
		AlphaAnimation animation = new AlphaAnimation(1, 0);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				askView.setVisibility(View.GONE);

			}
		});
		animation.setDuration(200);
		askView.setAnimation(animation);
		answerView.setVisibility(View.VISIBLE);
		rightAnswerView.setVisibility(View.INVISIBLE);
		if (riceKnowData.todayFlag == RiceKnowDailyData.DailyOptionType.TYPE_MULTI)
			wrongAnswerView.setVisibility(View.INVISIBLE);
		else
			wrongAnswerView.setVisibility(View.GONE);
		answerText.setVisibility(View.INVISIBLE);
		if (handler != null) {
			Message msg = handler.obtainMessage(150);
			msg.arg1 = 1;
			msg.arg2 = scrollView.scrollY;
			handler.sendMessageDelayed(msg, 200);
		}
	}
	
	/**
	 * Shows the help panel only on first use. The flag is cleared as soon as the panel is shown,
	 * so it will not appear again even if it is never dismissed.
	 */
	private void showFirstHelp(){
		if (!PrefsUtil.getBoolean2("know", "is_first_help", true))
			return ;
		PrefsUtil.putBoolean2("know", "is_first_help", false);
		firstHelpView = findViewById(R.id.rl_first_help) ;
		firstHelpView.setVisibility(View.VISIBLE) ;
		firstHelpShowing = true ;
		findViewById(R.id.tv_ok).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissFirstHelp();
					}
				});
	}
	
	/**
	 * The dot stays visible until the multiplier text is tapped, which clears the flag for good.
	 */
	private void showConsDot(){
		if (PrefsUtil.getBoolean2("know", "is_first_cons_dot", true)){
			dotView.setVisibility(View.VISIBLE) ;
		}
	}
	
	/**
	 * Starts the help scroll at once from the current offset. firstHelpShowing is cleared only
	 * when the handler exists.
	 */
	private void dismissFirstHelp() {
		if (handler != null) {
			Message msg = handler.obtainMessage(151);
			msg.arg1 = 1;
			msg.arg2 = scrollView.scrollY;
			handler.sendMessage(msg);
			firstHelpShowing = false ;
		}
	}
	
	@Override
	public void onBackPressed() {
		exitPage();
		super.onBackPressed();
	}
	
	/**
	 * Opens FetchRicePage unless MainNavigator.fetchReuseTask is set, then finishes this activity.
	 */
	private void exitPage() {
		if (!MainNavigator.fetchReuseTask){
			Intent intent = new Intent(this, FetchRicePage.class);
			startActivity(intent);
		}
		finish();
	}
	
	/**
	 * Loads today's data with proto_ver 2. A response with error 0 is parsed into message 1 and
	 * then passed to DialogManager. A nonzero error posts message 2 with that number, and a parse
	 * exception or network failure posts message 2 with arg1 0.
	 */
	private void loadDailyData() {
		LoadingDialog.showLoading(this);
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("uid", AccountManager.getInstance().getUid());
		param.put("proto_ver", "2") ;
		ApiClient.getInstance().sendRequest(405, param,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int errorNo = response.getInt("error");
							if (errorNo == 0) {
								if (handler != null) {
									Message msg = handler
											.obtainMessage(1);
									msg.obj = RiceKnowDailyData.fromJson(response.getJSONObject("data"));
									msg.sendToTarget();
								}
								DialogManager.getInstance().handleResponse(response);
							} else {
								if (handler != null) {
									Message msg = handler
											.obtainMessage(2);
									msg.arg1 = errorNo;
									msg.sendToTarget();
								}
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							if (handler != null)
								handler.sendMessage(handler.obtainMessage(2));
						}
					}

					@Override
					public void onFailure(int errorNo, Header[] headers, Throwable throwable, JSONObject json) {
						super.onFailure(errorNo, headers, throwable, json);
						if (handler != null)
							handler.sendMessage(handler.obtainMessage(2));
					}
				});
	}
	
	/**
	 * The loading dialog is shown before the in-flight check. A repeated tap during a request
	 * shows it and returns, and the pending message 5 or 6 dismisses it.
	 */
	private void submitAnswer(){
		LoadingDialog.showLoading(activity);
		if (lastSubmitTime != 0){
			return ;
		} 
		lastSubmitTime = System.currentTimeMillis() ;
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("uid", AccountManager.getInstance().getUid());
		param.put("daily_id", riceKnowData.dailyId + "") ;
		// The server receives the option number of the picked option, not its index or text.
		param.put("answer", riceKnowData.optionNumbers[selectedChoice]) ;
		ApiClient.getInstance().sendRequest(403, param,
				new JsonResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int errorNo = response.getInt("error");
							if (errorNo == 0) {
								if (handler != null) {
									Message msg = handler
											.obtainMessage(5);
									msg.obj = RiceReply.fromJson(response.getJSONObject("data"));
									msg.sendToTarget();
								}
								DialogManager.getInstance().handleResponse(response);
							} else {
								if (handler != null) {
									Message msg = handler
											.obtainMessage(6);
									msg.arg1 = errorNo;
									msg.sendToTarget();
								}
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							if (handler != null)
								handler.sendMessage(handler.obtainMessage(6));
						}
					}

					@Override
					public void onFailure(int errorNo, Header[] headers, Throwable throwable, JSONObject json) {
						super.onFailure(errorNo, headers, throwable, json);
						if (handler != null)
							handler.sendMessage(handler.obtainMessage(6));
					}
				});
	}
	
	/**
	 * Slides the right-answer row up from 15 dp while fading it in over 400 ms. fillAfter keeps
	 * the final state, and the end callback starts the explanation text animation.
	 */
	private void showRightAnswerAnim() {
		rightAnswerView.setVisibility(View.VISIBLE);

		AnimationSet set = new AnimationSet(true);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				showAnswerTextAnim();
			}
		});
		TranslateAnimation translate = new TranslateAnimation(0, 0,
				DensityUtil.dpToPx(15), 0);
		translate.setDuration(ANSWER_ANIM_DURATION);
		set.addAnimation(translate);
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		alpha.setDuration(ANSWER_ANIM_DURATION);
		set.addAnimation(alpha);
		set.setFillAfter(true);
		rightAnswerView.startAnimation(set);

	}

	/**
	 * Same slide and fade for the wrong-answer row. It then chains to the right-answer row, so a
	 * wrong answer plays 400 + 400 + 250 ms in sequence.
	 */
	private void showWrongAnswerAnim() {
		wrongAnswerView.setVisibility(View.VISIBLE);

		AnimationSet set = new AnimationSet(true);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				showRightAnswerAnim();
			}
		});
		TranslateAnimation translate = new TranslateAnimation(0, 0,
				DensityUtil.dpToPx(15), 0);
		translate.setDuration(ANSWER_ANIM_DURATION);
		set.addAnimation(translate);
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		alpha.setDuration(ANSWER_ANIM_DURATION);
		set.addAnimation(alpha);
		set.setFillAfter(true);
		wrongAnswerView.startAnimation(set);

	}

	/**
	 * Last step of the chain; it slides and fades the explanation in over 250 ms and has no
	 * follow-up.
	 */
	private void showAnswerTextAnim() {
		answerText.setVisibility(View.VISIBLE);

		AnimationSet set = new AnimationSet(true);
		set.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});
		TranslateAnimation translate = new TranslateAnimation(0, 0,
				DensityUtil.dpToPx(15), 0);
		translate.setDuration(ANSWER_TEXT_ANIM_DURATION);
		set.addAnimation(translate);
		AlphaAnimation alpha = new AlphaAnimation(0, 1);
		alpha.setDuration(ANSWER_TEXT_ANIM_DURATION);
		set.addAnimation(alpha);
		set.setFillAfter(true);
		answerText.startAnimation(set);

	}
	
	/**
	 * The share channel numbers passed to SocialShare are 1 for the wechat icon, 2 for timeline
	 * and 0 for weibo; the share icons, contributor row and history read riceKnowData.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			exitPage();
			break;
		case R.id.btn_right:
			Intent intent = new Intent(this, RiceKnowHelpActivity.class);
			startActivity(intent);
			break;
		case R.id.tv_choice_1:
			highlightChoice(0);
			break;
		case R.id.tv_choice_2:
			highlightChoice(1);
			break;
		case R.id.tv_choice_3:
			highlightChoice(2);
			break;
		case R.id.tv_choice_4:
			highlightChoice(3);
			break;
		case R.id.tv_sub:
			// Submits only after an option has been picked.
			if (selectedChoice != -1)
				submitAnswer(); 
			break;
		case R.id.iv_share_wechat:
			SocialShare.openShareActivity(riceKnowData.share.toShareBean(), this, 1);
			break;
		case R.id.iv_share_timeline:
			SocialShare.openShareActivity(riceKnowData.share.toShareBean(), this, 2);
			break;
		case R.id.iv_share_weibo:
			SocialShare.openShareActivity(riceKnowData.share.toShareBean(), this, 0);
			break;
		case R.id.iv_share_more:
			SocialShare.showShareDialog(riceKnowData.share.toShareBean(), this);
			break;
		// Hides the failure view and reloads; a new failure shows it again through message 2.
		case R.id.tv_click_try_again_webload:
			loadFailView.setVisibility(View.GONE) ;
			loadDailyData() ;
			break ;
		case R.id.rl_contribute:
			loadShareInfo(riceKnowData.contributeUid) ;
			break ;
		case R.id.rl_history:
			startActivity(new Intent(this, RiceKnowHistroyActivity.class));
			break ;
		// Shows a guide anchored to the multiplier text and permanently hides the first-use dot.
		case R.id.tv_cons_times:
			AnchoredGuideDialog guideDialog = new AnchoredGuideDialog(this, consTimesText, "");
			guideDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			guideDialog.show();
			PrefsUtil.putBoolean2("know", "is_first_cons_dot", false) ;
			dotView.setVisibility(View.INVISIBLE);
			break ;
		default:
			break;
		}
	}
	
	/**
	 * Views must be initialized before loadDailyData, because the handler cases touch them; the
	 * handler is created after the load call and registration comes last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.riceknow_activity);
		initViews();
		showFirstHelp();
		loadDailyData();
		handler = new ActivityHandler(this);
		MainNavigator.homeExitPending = false;
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Removing pending messages stops queued scroll steps and results from touching views after
	 * destruction.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		HandlerUtils.removeAllMessages(handler);
	}

	/**
	 * Builds an image-only share for channels 2 and 4 and an image with text and URL for channel
	 * 0; any other channel is ignored.
	 */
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

	/**
	 * Reports only when a share type is set, reading the static ShareTypeEvent.type rather than
	 * the event instance.
	 */
	public void onEventMainThread(ShareTypeEvent shareTypeEvent) {
		if (SocialShare.getShareType() != -1) {
			uploadStatistics(SocialShare.getChannelName(ShareTypeEvent.type));
			FetchriceConsDayDialog2.reportEntry(1);
		}
	}
	
	/**
	 * Closes any loading dialog still showing when the screen comes back, for example after the
	 * profile page or web page opened from here.
	 */
	@Override
	public void onResume() {
		super.onResume();
		LoadingDialog.dismissLoading();
	}

}
