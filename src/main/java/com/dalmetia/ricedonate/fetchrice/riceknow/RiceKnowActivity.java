/*
 * Runs a daily quiz screen: it asks the server for the day's question (request 405), binds the
 * title, image, answer text and exactly four options, lets the user pick one, and posts the pick
 * (request 403). A successful submit or an "already received" reply reveals the answer and turns
 * the action button into a share button. Fields such as loadState, dailyId, selectedChoice,
 * optionType, answered and submitTimestamp carry the state between these callbacks. onCreate must
 * call initViews before showRemainingTime and fetchDaily, because both write to views that
 * initViews looks up. The last answered daily_id is kept in preferences, so reopening the same
 * daily shows the answer straight away.
 */
package com.dalmetia.ricedonate.fetchrice.riceknow;

import android.content.Intent;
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
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.model.MainNavigator;
import com.dalmetia.ricedonate.fetchrice.model.NoticeRestrainHelper;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.main.page.FetchRicePage;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.message.pullmsg.PullAlarmScheduler;
import com.dalmetia.ricedonate.message.pullmsg.KnowSeenTracker;
import com.dalmetia.ricedonate.share.helper.SocialShare;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import de.greenrobot.event.EventBus;

/**
 * Also acts as the single click listener for the back, FAQ, error, option and action views.
 */
public class RiceKnowActivity extends MBaseActivity implements View.OnClickListener{

	private TextView timeText;
	private TextView questionText;
	private TextView answerText;
	private TextView actionButton;
	private Button backButton;
	private ImageView errorImage;
	
	private String dailyImageUrl;
	private String dailyTitle;
	private String content;
	/**
	 * Stays -1 until a daily is bound; it is compared with the stored id, whose default is -999.
	 */
	private int dailyId = -1;
	/**
	 * Index 0..3 of the picked option, or -1 when nothing is picked; submitting is refused while
	 * it is -1.
	 */
	private int selectedChoice = -1;
	/**
	 * Read from the 405 response before binding; the value 1 selects the right/wrong reply branch
	 * in submitAnswer.
	 */
	private int optionType = -1;
	private int riceCount = -1;
	/**
	 * When true, the action button shares instead of submitting.
	 */
	private boolean answered = false;
	/**
	 * Maps an option index to the server's "number" value, which is what gets sent as the answer.
	 */
	private String[] optionNumbers = new String[4];
	private TextView[] choiceTexts = new TextView[4];
	private RelativeLayout[] choiceLayouts = new RelativeLayout[4];
	private ImageView[] choiceImages = new ImageView[4];
	private AsyncImageView questionImage;
	
	private ScrollView scrollView;
	private RelativeLayout errorLayout;
	
	/**
	 * Becomes 1 only after a daily is fully bound; fetchDaily sends no request once it is 1.
	 */
	private int loadState = 0;
	/**
	 * Starts at 1 and grows on each network error; the error image is replaced on the second and
	 * third failures.
	 */
	private int retryCount = 1;
	/**
	 * Taken from the "message_id" extra; 0 means no daily_id parameter is sent.
	 */
	private int messageId = 0;
	/**
	 * Non-zero while a submit is in flight, which blocks a second submit; the failure callback and
	 * each error-code branch set it back to 0L.
	 */
	private long submitTimestamp = 0L;
	private ShareInfo shareInfo;
	
	/**
	 * The intent carries this enum as its ordinal int, so reordering the constants changes how
	 * extras are read.
	 */
	public static enum JumpType {
		NORMAL,
		NOTICE_INVOKE,
	}
	
	private void saveSequence(int sequence) {
		PrefsUtil.putInt2("cTime", "sequence", sequence);
	}
	
	/**
	 * Fills the fields and views only when "error" is 0; the loading dismissal, the scroll view
	 * reveal and the stored-id check run whatever the outcome. Example: stored id 57 and loaded id
	 * 57 means the answer is shown without a submit.
	 */
	private void bindDailyData(JSONObject obj) {
		try {
			int error = obj.getInt("error");
			if (error == 0) {
				JSONObject data = obj.getJSONObject("data");
				errorLayout.setVisibility(View.GONE);
				dailyImageUrl = data.getString("daily_img");
				dailyTitle = data.getString("daily_title");
				content = data.getString("content");
				dailyId = data.getInt("daily_id");
				JSONArray optionAry = data.getJSONArray("option");
				String[] texts = new String[4];
				// A server array with fewer than four options makes getJSONObject throw; control
				// then lands in the catch and loadState stays 0.
				for (int i=0; i<4; ++i) {
					optionNumbers[i] = optionAry.getJSONObject(i).getString("number");
					texts[i] = optionAry.getJSONObject(i).getString("text");
				}
				bindChoices(texts);
				questionImage.setImageUrl(dailyImageUrl);
				questionText.setText(dailyTitle);
				answerText.setText(Html.fromHtml(content));
				// Leaves shareInfo null if "share" is missing, which shareDaily reports with a
				// toast.
				shareInfo = ShareInfo.parse(data.getJSONObject("share"));
				// Set last, so any parse failure above leaves the daily marked as not loaded.
				loadState = 1;
			}else {
				Log.i("zhangsan", "Track 11111 Fail");
			}
		}catch (Exception e) {
			DebugLog.logError(e.getMessage());
			//本地解析错误
			Log.i("zhangsan", "Track 22222 Fail");
		}
		LoadingDialog.dismissLoading();
		scrollView.setVisibility(View.VISIBLE);
		// -999 is the default when no daily has been answered on this device.
		int lastDaliyId = PrefsUtil.getInt2("rice_know_daily_id", "daily_id", -999);
		if (lastDaliyId == dailyId) {
			showAnswer();
		}
	}
	
	/**
	 * Shows the option block and sets the button to its submit label. It then looks up the four
	 * text, layout and image views by index and wires each layout to onClick.
	 */
	private void bindChoices(String[] texts) {
		questionText = (TextView) findViewById(R.id.tv_know_question);
		findViewById(R.id.ll_choice).setVisibility(View.VISIBLE);
		actionButton.setText("提交答案");
		choiceTexts[0] = (TextView) findViewById(R.id.tv_choice_1);
		choiceTexts[1] = (TextView) findViewById(R.id.tv_choice_2);
		choiceTexts[2] = (TextView) findViewById(R.id.tv_choice_3);
		choiceTexts[3] = (TextView) findViewById(R.id.tv_choice_4);
		choiceLayouts[0] = (RelativeLayout) findViewById(R.id.rl_choice_1);
		choiceLayouts[1] = (RelativeLayout) findViewById(R.id.rl_choice_2);
		choiceLayouts[2] = (RelativeLayout) findViewById(R.id.rl_choice_3);
		choiceLayouts[3] = (RelativeLayout) findViewById(R.id.rl_choice_4);
		choiceImages[0] = (ImageView) findViewById(R.id.iv_choice_1);
		choiceImages[1] = (ImageView) findViewById(R.id.iv_choice_2);
		choiceImages[2] = (ImageView) findViewById(R.id.iv_choice_3);
		choiceImages[3] = (ImageView) findViewById(R.id.iv_choice_4);
		for (int i=0; i<4; ++i) {
			choiceLayouts[i].setOnClickListener(this);
			choiceTexts[i].setText(texts[i]);
		}
	}
	
	private void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		TextView titleText = (TextView) findViewById(R.id.title);
		titleText.setText(R.string.rice_know);
		ImageButton rightBtn =(ImageButton) findViewById(R.id.btn_right);
		rightBtn.setVisibility(View.VISIBLE);
		rightBtn.setOnClickListener(this);
		scrollView = (ScrollView) findViewById(R.id.sv);
		scrollView.setVisibility(View.GONE);
		timeText = (TextView) findViewById(R.id.tv_time);
		questionText = (TextView) findViewById(R.id.tv_know_question);
		answerText = (TextView) findViewById(R.id.tv_know_answar);
		questionImage = (AsyncImageView) findViewById(R.id.av_image);
		actionButton = (TextView) findViewById(R.id.tv_btn);
		actionButton.setOnClickListener(this);
		errorLayout = (RelativeLayout) findViewById(R.id.rl_error);
		errorLayout.setOnClickListener(this);
		errorImage = (ImageView)findViewById(R.id.iv_error_image);
	}
	
	/**
	 * The loading dialog is shown before the loadState check. A response goes through onSuccess
	 * into bindDailyData, and a transport failure goes to showNetworkError.
	 */
	private void fetchDaily(final int msgId) {
		LoadingDialog.showLoading(RiceKnowActivity.this);
		if (loadState != 1) {
			HashMap<String, String> hashMap = new HashMap<String, String>();
			if (msgId != 0) {
				hashMap.put("daily_id", String.valueOf(msgId));
			}
			hashMap.put("uid", AccountManager.getInstance().getUid());
			ApiClient.getInstance().sendRequest(405, hashMap, new JsonResponseHandler(){
				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
					super.onFailure(statusCode, headers, throwable, error);
					showNetworkError();
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						JSONObject data = response.getJSONObject("data");
						// A missing "data" or "option_type" throws here and is handled as a
						// network error rather than through bindDailyData's own catch.
						optionType = data.getInt("option_type");
						bindDailyData(response);
					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
						showNetworkError();
					}
				}
			});
		}
	}
	
	// Shows the hours left until midnight
	private void showRemainingTime() {
		// Worked example at 10:20:30: h=14, m=40, s=29; s is not 60, so m=39; m is not 60, so
		// h=13; the text shows 14. At 23:59:59 it shows 1.
		Time time = new Time();
		time.setToNow();
		int h = 24 - time.hour;
		int m = 60 - time.minute;
		int s = 59 - time.second;
		if (s!= 60) {
			m = m -1;
		}
		if (m < 0) {
			m += 60;
		}
		if (m != 60) {
			h = h - 1;
		}
		if (h < 0) {
			h += 24;
		}
		timeText.setText("" + ((h + 1)));
	}
	
	/**
	 * Stores the answer time, then the reply value: 0 or 1 from the server, or 6002 when the
	 * reward was already taken.
	 */
	private void recordAnswer(int yesOrNo) {
		saveAnswerTime();
		PrefsUtil.putInt2("rice_know", "ans_yes_or_no", yesOrNo);
	}
	
	/**
	 * Persists dailyId first, so bindDailyData's id comparison skips straight to this view on a
	 * later visit.
	 */
	private void showAnswer() {
		PrefsUtil.putInt2("rice_know_daily_id", "daily_id", dailyId);
		answerText.setVisibility(View.VISIBLE);
		questionText.setVisibility(View.GONE);
		findViewById(R.id.ll_choice).setVisibility(View.GONE);
		findViewById(R.id.rl_know_answar).setVisibility(View.VISIBLE);
		showShareButton();
	}
	
	/**
	 * Sets answered here as well, so the action button's next tap goes to shareDaily.
	 */
	private void showShareButton() {
		answered = true;
		actionButton.setText("考考小伙伴");
		actionButton.setBackgroundResource(R.drawable.round_button_side_orange1_3px_allround);
		actionButton.setTextColor(getResources().getColor(R.color.orange1));
	}
	
	private void shareDaily() {
		if (shareInfo == null) {
			ToastUtil.showMessage("数据源错误，分享失败！");
		}else {
			// The daily id is copied into shareStyle before the share bean is built.
			shareInfo.shareStyle = dailyId;
			SocialShare.showShareDialog(shareInfo.toShareBean(), activity);
		}
	}
	
	private void openFaq() {
		Intent intent = new Intent(this,  FaqWebViewActivity.class);
		intent.putExtra("url_name", "faq_rice_daily_url");
		startActivity(intent);
	}
	
	private void resetButtonStyle() {
		actionButton.setBackgroundResource(R.drawable.round_button_side_orange1_3px_allround);
		actionButton.setTextColor(getResources().getColor(R.color.orange1));
	}
	
	/**
	 * Resets all four options to gray and unselected, then highlights only selectedChoice, so
	 * picking a new option clears the old one.
	 */
	private void refreshChoiceStates() {
		for (int i=0; i<4; ++i) {
			choiceTexts[i].setTextColor(getResources().getColor(R.color.gray3));
			choiceImages[i].setImageResource(R.drawable.riceknow_choice_flase);
			if (i == selectedChoice) {
				choiceTexts[i].setTextColor(getResources().getColor(R.color.orange1));
				choiceImages[i].setImageResource(R.drawable.ricekonw_choice_true);
			}
		}
	}
	
	private void showNetworkError() {
		// Loading is dismissed from a separate thread after a 10 ms sleep, while the error layout
		// and toast are handled on the calling thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(10);
					LoadingDialog.dismissLoading();
				} catch (InterruptedException e) {
					DebugLog.logError(e.getMessage());
				}
			}
		}).start();
		// Tapping this layout calls fetchDaily again with the same messageId.
		errorLayout.setVisibility(View.VISIBLE);
		if (retryCount == 2) {
			errorImage.setImageResource(R.drawable.common_error1);
		}
		if (retryCount == 3) {
			errorImage.setImageResource(R.drawable.common_error1);
		}
		++retryCount;
		ToastUtil.showMessage(R.string.fetchdata_err_net);	
	}
	
	private void submitAnswer() {
		// The submit guard: a second tap is ignored until a callback resets the timestamp.
		if (submitTimestamp == 0L) {
			submitTimestamp = System.currentTimeMillis();
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("uid", AccountManager.getInstance().getUid());
			map.put("daily_id", "" + dailyId);
			if (selectedChoice != -1) {
				map.put("answer", optionNumbers[selectedChoice]);
			}
			ApiClient.getInstance().sendRequest(403, map, new JsonResponseHandler(){

				@Override
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject error) {
					super.onFailure(statusCode, headers, throwable, error);
					Log.i("zhangsan", "Track 4444 Fail");
					submitTimestamp = 0L;
					ToastUtil.showMessage("网络连接失败，请检查网络");
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					super.onSuccess(statusCode, headers, response);
					try {
						int error = response.getInt("error");
						// 0 means the reward was granted. 6002 is handled as already received
						// today, and any other code only clears the guard.
						if (error == 0) {
							JSONObject data = response.getJSONObject("data");
							riceCount = data.getInt("rice");
							answered = true;
							int sequence = data.getInt("sequence");
							saveSequence(sequence);
							// After a granted reward, program state is reset, a background pull is
							// rescheduled and the time is stored under "wake_up_silence".
							ProgramState.reset();
							PullAlarmScheduler.scheduleBackLongPull(DonateApplication.getInstance().getApplicationContext());
							PrefsUtil.putLong2("wake_up_silence", "back_long_time", System.currentTimeMillis());
							if (optionType == 1) {
								// 选择题
								String hint = "";
								// Gives a prefix for sequence 2 or 3; any other value, including
								// 1, adds no prefix.
								if (sequence == 1) {
									hint = "";
								}else if(sequence == 2) {
									hint = "第二天，";
								}else if (sequence == 3) {
									hint = "第三天，";
								}
								if (data.getInt("reply") == 0) {
									// 回答错误
									submitTimestamp = 0L;
									ToastUtil.showToast(hint + "答错了，获得" + riceCount + "大米", true);
								}else {
									// 回答正确
									submitTimestamp = 0L;
									ToastUtil.showToast(hint + "答对了，获得" + riceCount + "大米", true);
								}
								// The reply is stored only for option type 1; other types just
								// toast the rice count.
								recordAnswer(data.getInt("reply"));
							}else {
								// 非选择题
								submitTimestamp = 0L;
								ToastUtil.showToast("获得大米" + riceCount + "颗", true);
							}
							showAnswer();
							DialogManager.getInstance().handleResponse(response);
							// Scrolls back to the top so the revealed answer is visible.
							scrollView.fullScroll(ScrollView.FOCUS_UP);
							Log.i("zhangsan", "gain_know_rice");
						}else if(error == 6002) {
							submitTimestamp = 0L;
							ToastUtil.showMessage("今天已获取大米");
							// Stores 6002 itself as the reply value, then shows the answer as if
							// it had been submitted.
							recordAnswer(6002);
							showAnswer();
							scrollView.fullScroll(ScrollView.FOCUS_UP);
						}else {
							submitTimestamp = 0L;
							Log.i("zhangsan", "11111 Fail");
						}
					}catch (Exception e) {
						DebugLog.logError(e.getMessage());
						// 本地解析错误
						Log.i("zhangsan", "Track 22222 Fail");
					}
				}
				
			});
		}
	}
	
	private void saveAnswerTime() {
		PrefsUtil.putLong2("rice_know", "last_ans_time", Long.valueOf(System.currentTimeMillis()));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		JumpType jumpType = JumpType.NORMAL;
		if (intent.hasExtra("intent_jump_type_key")) {
			int value = intent.getIntExtra("intent_jump_type_key", -1);
			// Rejects a missing (-1) or out-of-range ordinal; for example, 1 maps to NOTICE_INVOKE
			// and 5 stays NORMAL.
			if (value != -1 && value < JumpType.values().length) {
				jumpType = JumpType.values()[value];
			}
		}
		if (jumpType == JumpType.NOTICE_INVOKE) {
			NoticeRestrainHelper.clearNoticeRestrain();
		}
		
		// The layout must be set before markKnowSeenToday's sibling calls use views; initViews
		// depends on it.
		setContentView(R.layout.riceknow_page);
		KnowSeenTracker.getInstance().markKnowSeenToday();
		initViews();
		showRemainingTime();
		if (getIntent() != null) {
			messageId = getIntent().getIntExtra("message_id", 0);
		}
		fetchDaily(messageId);;
		// Cleared after the fetch starts.
		MainNavigator.homeExitPending = false;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Dismisses loading on every resume, including when the screen comes back while a request
		// is still pending.
		LoadingDialog.dismissLoading();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Starts FetchRicePage only when fetchReuseTask is false, then finishes this screen in both
	 * cases.
	 */
	private void exitToFetch() {
		if (!MainNavigator.fetchReuseTask) {
			startActivity(new Intent(RiceKnowActivity.this, FetchRicePage.class));
		}
		finish();
	}
	
	@Override
	public void onBackPressed() {
		exitToFetch();
		// Runs after exitToFetch has already called finish.
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			exitToFetch();
			break;
		case R.id.btn_right:
			openFaq();
			break;
		case R.id.rl_error:
			fetchDaily(messageId);
			break;
		// 选项部分
		case R.id.rl_choice_1:
			selectedChoice = 0;
			resetButtonStyle();
			refreshChoiceStates();
			break;
		case R.id.rl_choice_2:
			selectedChoice = 1;
			resetButtonStyle();
			refreshChoiceStates();
			break;
		case R.id.rl_choice_3:
			selectedChoice = 2;
			resetButtonStyle();
			refreshChoiceStates();
			break;
		case R.id.rl_choice_4:
			selectedChoice = 3;
			resetButtonStyle();
			refreshChoiceStates();
			break;
		case R.id.tv_btn:
			// Before answering, a tap without a picked option does nothing.
			if (answered) {
				shareDaily();
			}else {
				if (selectedChoice != -1) {
					submitAnswer();
				}
			}
			break;
		}
	}
}
