/*
 * Shows a daily quiz question and lets the user answer it or share it. loadQuestion sends request
 * 45, and handleQuestionResult fills the views, the four answer codes and shareInfo, then reveals
 * the page. Tapping the submit text sends the chosen code as request 43, or opens the share sheet
 * once isAnswered is set. The SharedPreferences file "rice_know_daily_id" remembers the last
 * answered daily_id, so reopening that question goes straight to the answered state. EventBus
 * share events log the share with request 301 and refresh the consecutive-day dialog when one
 * exists.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.config.UserConfig;
import com.dalmetia.ricedonate.fetchrice.logic.CoefficientManager;
import com.dalmetia.ricedonate.fetchrice.model.FetchRiceCache;
import com.dalmetia.ricedonate.fetchrice.model.FetchriceConsDayDialog;
import com.dalmetia.ricedonate.fetchrice.model.FetchriceDayData;
import com.dalmetia.ricedonate.fetchrice.model.ShareEvent;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.HttpManager;
import com.dalmetia.ricedonate.framework.storage.PersistentStore;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.HelpUtil;
import com.dalmetia.ricedonate.main.page2.FetchRicePage4;
import com.dalmetia.ricedonate.message.pullmsg.PullMsgNotification;
import com.dalmetia.ricedonate.program.model.ShareChannel;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.program.model.ShareResultEvent;
import com.dalmetia.ricedonate.program.model.ProgramEvent;
import com.dalmetia.ricedonate.program.model.ShareUtil;
import com.torletor.demo.frame.SocialShareHelper;
import com.torletor.demo.frame.ShareResult;
import com.torletor.demo.frame.social.model.ShareFileContent;
import com.torletor.demo.frame.social.model.ImageShareContent;
import com.torletor.demo.frame.social.model.MomentsShareResponse;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RiceKnowActivity extends MBaseActivity implements View.OnClickListener {
	private Button backButton;

	private TextView timeText;
	/**
	 * Stays -1 until a question loads; it is then sent with the answer and the share log, and
	 * saved as the answered marker.
	 */
	int dailyId = -1;
	/**
	 * Index 0..3 into answers and the choice arrays; -1 means nothing is picked, and submit then
	 * does nothing.
	 */
	private int selectedChoice = -1;
	int shareChoice = -1;
	/**
	 * Taken from the "message_id" extra; 0 asks for a question without a daily_id parameter.
	 */
	private int messageId = 0;

	TextView questionText, answerText;

	TextView[] contentTexts = new TextView[4];
	RelativeLayout[] choiceLayouts = new RelativeLayout[4];
	RelativeLayout errorLayout;
	ImageView[] choiceImages = new ImageView[4];
	TextView submitText;
	/**
	 * Holds each option's "number" field, which is what gets sent as the answer, not the option
	 * text.
	 */
	String[] answers = new String[4];

	AsyncImageView dailyImage;
	FetchriceDayData dailyData;
	FetchriceConsDayDialog consDayDialog;
	/**
	 * Set to 1 after a successful parse; loadQuestion then stops before making another request.
	 */
	int loaded = 0;
	/**
	 * Starts at 1 and is raised once for each network error reported through handleNetworkError.
	 */
	int retryCount = 1;
	String dailyImgUrl, dailyTitle, dailyContent;

	ScrollView scrollView;
	ImageView errorImage;
	private LoadingDialog loadingDialog;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back: {
			exitPage();
			break;
		}
		case R.id.btn_right: {
			Intent i = new Intent(this, FaqWebViewActivity.class);
			i.putExtra("url_name", "faq_rice_daily_url");
			i.putExtra("is_no_commit",true);
			startActivity(i);
			break;
		}
		case R.id.rl_choice_1: {
			selectedChoice = 0;
			highlightSubmitButton();
			refreshChoiceColors();
			break;
		}
		case R.id.rl_choice_2: {
			selectedChoice = 1;
			highlightSubmitButton();
			refreshChoiceColors();
			break;
		}
		case R.id.rl_choice_3: {
			selectedChoice = 2;
			highlightSubmitButton();
			refreshChoiceColors();
			break;
		}
		case R.id.rl_choice_4: {
			selectedChoice = 3;
			highlightSubmitButton();
			refreshChoiceColors();
			break;
		}

		case R.id.tv_btn: {
			// The same button serves two purposes: before answering it submits, and after
			// showAnsweredState sets isAnswered it shares.
			if (isAnswered) {
				if(shareInfo == null) {
					HelpUtil.showToast(this, "数据源错误，分享失败！", false);
					return;
				}
				ShareInfo info = shareInfo;
				int shareDailyId = dailyId;
				ShareUtil.showShare(mShareHelper, shareInfo, this);
			} else {
				if (selectedChoice == -1) {
					break;
				}
				// Only one answer request can be in flight: the first tap stamps the time, and
				// later taps break out until resetSubmitTime sets it back to 0.
				if (lastSubmitTime == 0) {
					lastSubmitTime = System.currentTimeMillis();
				} else {
					break;
				}
				HashMap<String, String> params = new HashMap<String, String>();
				params.put(
						"uid",
						AccountManager.getInstance()
								.getUid());
				params.put("daily_id", String.valueOf(dailyId));
				if (selectedChoice != -1) {
					params.put("answer", answers[selectedChoice]);
				}
				params.put("coefficient", String.valueOf(CoefficientManager.getInstance()
						.getCoefficient()));
				// AnswerResponseHandler holds this activity, so the result comes back through the
				// static helpers below.
				HttpManager.getInstance().request(43,
						params, new AnswerResponseHandler(this));
			}
			break;
		}
		case R.id.rl_error: {
			// Tapping the error layout retries with the same message id.
			loadQuestion(messageId);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * The dialog is created lazily and shown before the loaded check, so a call made after a
	 * successful load shows it without making a request.
	 */
	private void loadQuestion(int messageId2) {
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(this);
		}
		loadingDialog.show();

		if (loaded == 1) {
			return;
		}
		HashMap<String, String> params = new HashMap<String, String>();
		// With 0, the request carries only uid.
		if (messageId2 != 0) {
			params.put("daily_id", String.valueOf(messageId2));
		}
		params.put("uid",
				AccountManager.getInstance()
						.getUid());
		HttpManager.getInstance().request(45, params,
				new QuestionResponseHandler(this));
	}
	/**
	 * Nulls the dialog after dismissing it, so the next loadQuestion builds a new one.
	 */
	final void dismissLoading() {
		if(loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Parses a question reply into the activity. With error 0, it copies the image URL, title,
	 * HTML content and id, and fills four answer codes and texts. It then looks up the choice
	 * views, wires them and sets shareInfo. Any other error code, or any JSON exception, is only
	 * logged. An option array shorter than four throws inside the loop, after some answers may
	 * already be written. The loading dialog is dismissed and the scroll view shown in every case.
	 */
	static void handleQuestionResult(RiceKnowActivity activity, JSONObject object) {
		try {
			if (object.getInt("error") == 0) {
				JSONObject data = object.getJSONObject("data");
				activity.errorLayout.setVisibility(View.GONE);
				activity.dailyImgUrl = data.getString("daily_img");
				activity.dailyTitle = data.getString("daily_title");
				activity.dailyContent = data.getString("content");
				activity.dailyId = data.getInt("daily_id");
				JSONArray options = data.getJSONArray("option");
				String[] texts = new String[4];
				for (int i = 0; i < 4; i++) {
					activity.answers[i] = options.getJSONObject(i).getString("number");
					texts[i] = options.getJSONObject(i).getString("text");
				}
				activity.questionText = (TextView) activity.findViewById(R.id.tv_know_question);
				activity.findViewById(R.id.ll_choice).setVisibility(View.VISIBLE);
				activity.submitText.setText("提交答案");
				activity.contentTexts[0] = (TextView) activity.findViewById(R.id.tv_choice_1);
				activity.contentTexts[1] = (TextView) activity.findViewById(R.id.tv_choice_2);
				activity.contentTexts[2] = (TextView) activity.findViewById(R.id.tv_choice_3);
				activity.contentTexts[3] = (TextView) activity.findViewById(R.id.tv_choice_4);
				activity.choiceLayouts[0] = (RelativeLayout) activity.findViewById(R.id.rl_choice_1);
				activity.choiceLayouts[1] = (RelativeLayout) activity.findViewById(R.id.rl_choice_2);
				activity.choiceLayouts[2] = (RelativeLayout) activity.findViewById(R.id.rl_choice_3);
				activity.choiceLayouts[3] = (RelativeLayout) activity.findViewById(R.id.rl_choice_4);
				activity.choiceImages[0] = (ImageView) activity.findViewById(R.id.iv_choice_1);
				activity.choiceImages[1] = (ImageView) activity.findViewById(R.id.iv_choice_2);
				activity.choiceImages[2] = (ImageView) activity.findViewById(R.id.iv_choice_3);
				activity.choiceImages[3] = (ImageView) activity.findViewById(R.id.iv_choice_4);
				// The choice layouts get this activity as click listener only after the text and
				// image arrays that refreshChoiceColors reads are filled.
				for (int i = 0; i < 4; i++) {
					activity.choiceLayouts[i].setOnClickListener(activity);
					activity.contentTexts[i].setText(texts[i]);
				}
				activity.dailyImage.setImageUrl(activity.dailyImgUrl);
				activity.questionText.setText(activity.dailyTitle);
				activity.answerText.setText(Html.fromHtml(activity.dailyContent));
				activity.shareInfo = ShareInfo.fromJson(data.getJSONObject("share"));
				// Marks success so later loadQuestion calls skip the request.
				activity.loaded = 1;
			} else {
				Log.i("RiceKnowLog", "Track 11111 Fail");
			}
		} catch (Exception e) {
			Log.i("RiceKnowLog", "Track 22222 Fail");
		}
		// This runs after both success and failure, so the page becomes visible even when parsing
		// failed.
		activity.dismissLoading();
		activity.scrollView.setVisibility(View.VISIBLE);
		// a question that was already answered opens in the answered state
		if (activity.getSharedPreferences("rice_know_daily_id", 0).getInt("daily_id", -999) == activity.dailyId) {
			activity.showAnsweredState();
		}
	}

	/**
	 * Writes the answer time in millis and whether it was correct into the "rice_know"
	 * preferences, with two separate commits.
	 */
	static void saveAnswerResult(RiceKnowActivity activity, boolean correct) {
		activity.getSharedPreferences("rice_know", 0).edit().putLong("last_ans_time", System.currentTimeMillis())
				.commit();
		activity.getSharedPreferences("rice_know", 0).edit().putBoolean("ans_yes_no", correct).commit();
	}

	/**
	 * Shows the tappable error layout, counts the attempt and toasts a network error; the
	 * ErrorRetryRunnable thread is started first.
	 */
	static void handleNetworkError(RiceKnowActivity activity) {
		new Thread(new ErrorRetryRunnable(activity)).start();
		activity.errorLayout.setVisibility(View.VISIBLE);
		if (activity.retryCount == 2) {
			activity.errorImage.setImageResource(R.drawable.common_error1);
		}
		if (activity.retryCount == 3) {
			activity.errorImage.setImageResource(R.drawable.common_error1);
		}
		activity.retryCount++;
		HelpUtil.showShortToast(DonateApplication.getContext(), R.string.fetchdata_err_net);
	}

	/**
	 * Replaces any previous dialog reference; onResume and the share events act on whichever one
	 * is stored here.
	 */
	static void showConsDayDialog(RiceKnowActivity activity, FetchriceDayData data) {
		activity.consDayDialog = new FetchriceConsDayDialog(activity, data, 1);
		activity.consDayDialog.show();
	}

	/**
	 * Sets isAnswered without changing the views, so the next tap on the button shares instead of
	 * submitting.
	 */
	static void markAnswered(RiceKnowActivity activity) {
		activity.isAnswered = true;
	}

	/**
	 * Stores the value under "sequence" in the "cTime" preferences.
	 */
	static void saveSequence(RiceKnowActivity activity, int sequence) {
		SharedPreferences.Editor editor = activity.getSharedPreferences("cTime", 0).edit();
		editor.putInt("sequence", sequence);
		editor.commit();
	}

	/**
	 * Clears the guard in onClick so another answer can be submitted.
	 */
	static void resetSubmitTime(RiceKnowActivity activity) {
		activity.lastSubmitTime = 0L;
	}

	ShareInfo shareInfo;
	private SocialShareHelper mShareHelper;
	/**
	 * 0 means no answer request is outstanding; see the guard in onClick.
	 */
	long lastSubmitTime = 0;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		mShareHelper.release();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onCreate registers first; this re-registers only after onStop has unregistered, which
		// avoids a double registration.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(consDayDialog != null) {
			consDayDialog.dismissLoading();
		}
	}
	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mShareHelper != null) {
			// Forwards results to the share helper so share callbacks that come back through an
			// activity result reach it.
			mShareHelper.handleActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		JumpType jumpType = JumpType.NORMAL;
		if (i.hasExtra("intent_jump_type_key")) {
			int curIndex = i.getIntExtra("intent_jump_type_key", -1);
			// Index 0 up to values().length - 1 picks a JumpType; -1, or an index that is too
			// large, keeps NORMAL.
			if (curIndex != -1 && curIndex < JumpType.values().length) {
				jumpType = JumpType.values()[curIndex];
			}
		}
		if(jumpType == JumpType.NOTICE_INVOKE) {
			// 激活常态化
			PersistentStore.getInstance().putString("RICEKNOWNOTICERESTRAIN_PERSISTENT_KEY", "");
			HelpUtil.setNoticeActive(true);
		}
		setContentView(R.layout.riceknow_page);
		PullMsgNotification.cancel();
		// Records the current time in millis as the moment the page was seen.
		PersistentStore.getInstance().putString(
				"rice_know_be_seen_today",
				String.valueOf(System.currentTimeMillis()));
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(R.string.rice_know);
		ImageButton rightBtn = (ImageButton) findViewById(R.id.btn_right);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);

		scrollView = (ScrollView) findViewById(R.id.sv);
		// Kept hidden until handleQuestionResult has run.
		scrollView.setVisibility(View.GONE);

		timeText = (TextView) findViewById(R.id.tv_time);
		questionText = (TextView) findViewById(R.id.tv_know_question);
		answerText = (TextView) findViewById(R.id.tv_know_answar);
		findViewById(R.id.rl_know_answar);

		dailyImage = (AsyncImageView) findViewById(R.id.av_image);
		submitText = (TextView) findViewById(R.id.tv_btn);
		submitText.setOnClickListener(this);

		errorLayout = (RelativeLayout) findViewById(R.id.rl_error);
		errorLayout.setOnClickListener(this);
		errorImage = (ImageView) findViewById(R.id.iv_error_image);

		mShareHelper = new SocialShareHelper();
		mShareHelper.attachActivity(this);

		// Works out the hours left in the day, rounded up. For example, at 10:30:15: hour=14,
		// minute=30, second=44; minute drops to 29 and hour to 13, and 13+1 shows "14", for
		// 13h29m45s remaining.
		Time t = new Time();
		t.setToNow(); // 取得系统时间。
		int hour = 24 - t.hour;
		int minute = 60 - t.minute;
		int second = 59 - t.second;
		if(second != 60) --minute;
		if(minute < 0) minute = 60 + minute;
		if(minute != 60) --hour;
		if(hour < 0) hour = 24 + hour;
		// Integer addition happens before the string concatenation, so this shows "14", not "131".
		timeText.setText(hour+1+"");
		Intent intent = getIntent();
		if(intent != null) {
			messageId = intent.getIntExtra("message_id", 0);
		}
		loadQuestion(messageId);
		FetchRiceCache.needRefresh = false;
		// Registering here lets share events arrive before onStart.
		EventBus.getDefault().register(this);

	}

	/**
	 * Moments and Qzone share the event's image through shareImage with type 2 or 4; Weibo also
	 * passes the text and URL; any other channel is ignored.
	 */
	public void onEventMainThread(ShareEvent event) {
		if(event.channel == ShareChannel.moments){
			ShareUtil.shareImage(mShareHelper,"",2,event.content,"");
		}else if(event.channel == ShareChannel.qzone){
			ShareUtil.shareImage(mShareHelper,"",4,event.content,"");
		}else if(event.channel == ShareChannel.weibo){
			ShareUtil.shareToWeibo(mShareHelper,event.text,this,event.content,event.url);
		}
	}

	/**
	 * Every share event is logged with request 301 under module "rice_daily", using the current
	 * dailyId.
	 */
	public void onEventMainThread(ProgramEvent event) {
		String sc = ""+event.channel;
		HashMap<String, String> params = new HashMap<String, String>();
		String module = "rice_daily";
		params.put("module", module);
		params.put("s_sc", sc);
		params.put("uid", AccountManager.getInstance()
				.getUid());
		params.put("module_id", dailyId+"");
		HttpManager.getInstance().request(
				301,
				params,
				new ShareLogResponseHandler());
		// While the consecutive-day dialog is showing, only a Qzone share refreshes its task
		// status, and other channels do nothing more. Otherwise the share is recorded in
		// UserConfig.
		if (consDayDialog != null && consDayDialog.isShowing()) {
			ShareChannel scc = event.channel;
			if (event.channel == ShareChannel.qzone) {
				consDayDialog.fetchTaskStatus();
			}
		} else {
			ShareChannel scc = event.channel;
			UserConfig.recordShare(this,""+event.channel);
		}
	}

    /**
     * A successful result for a file, moments or image share refreshes the dialog's task status,
     * if one has been created.
     */
    public void onEventMainThread(ShareResultEvent event) {
        if (event.platform instanceof ShareFileContent && event.result == ShareResult.RES_OK) {
            if (consDayDialog != null) {
                consDayDialog.fetchTaskStatus();
            }

        }else if ((event.platform instanceof MomentsShareResponse || event.platform instanceof ImageShareContent)
                && event.result == ShareResult.RES_OK) {
            if (consDayDialog != null) {
                consDayDialog.fetchTaskStatus();
            }
        }
	}

	/**
	 * Saves dailyId first, so that handleQuestionResult finds it on the next open. It then swaps
	 * the choices for the answer text and turns the button into the share button.
	 */
	final void showAnsweredState() {
		SharedPreferences.Editor editor = getSharedPreferences("rice_know_daily_id", 0).edit();
		editor.putInt("daily_id", dailyId);
		editor.commit();
		
		answerText.setVisibility(View.VISIBLE);
		questionText.setVisibility(View.GONE);
		findViewById(R.id.ll_choice).setVisibility(View.GONE);
		findViewById(R.id.rl_know_answar).setVisibility(View.VISIBLE);

		isAnswered = true;
		submitText.setText("考考小伙伴");
		submitText
				.setBackgroundResource(R.drawable.round_button_side_orange1_3px_allround);
		submitText.setTextColor(getResources().getColor(
				R.color.orange1));
	}

	/**
	 * Reopens FetchRicePage4 only when FetchRiceCache says it is not already open, so going back
	 * does not stack a second copy.
	 */
	private void exitPage() {
		if (!FetchRiceCache.isFetchPageOpen) {
			startActivity(new Intent(this, FetchRicePage4.class));
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		exitPage();

		super.onBackPressed();
	}

	int pendingChoice = -1;
	boolean isAnswered = false;

	/**
	 * Gives the button the same orange style the answered state uses, to show that a choice now
	 * makes submitting possible.
	 */
	private void highlightSubmitButton() {
		submitText
				.setBackgroundResource(R.drawable.round_button_side_orange1_3px_allround);
		submitText.setTextColor(getResources().getColor(
				R.color.orange1));
	}

	/**
	 * Resets all four choices to gray and unselected, then marks only the selected index in
	 * orange; with -1, all of them stay gray.
	 */
	private void refreshChoiceColors() {
		for (int i = 0; i < 4; i++) {
			contentTexts[i].setTextColor(getResources().getColor(
					R.color.gray3));
			choiceImages[i].setImageResource(R.drawable.riceknow_choice_flase);
			if (i == selectedChoice) {
				contentTexts[i].setTextColor(getResources().getColor(
						R.color.orange1));
				choiceImages[i].setImageResource(R.drawable.ricekonw_choice_true);
			}
		}
	}
}
