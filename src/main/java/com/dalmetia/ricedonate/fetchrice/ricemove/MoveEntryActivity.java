/*
 * Drives the walking screen: it reads step data from the StepCounter2 singleton, shows today's
 * steps, calories, goal progress, streak medals and two bar charts, and lets the user claim the
 * day's rice once today's steps reach the goal. Claims go through WalkGoalRequest, and the replies
 * for claiming, step reporting and the account step sync come back as messages to the inner
 * UiHandler, which updates the flags and calls refreshView again. The fetch_rice_time preference
 * holds the last claim time and decides whether today counts as done. EventBus step events and
 * onStart also redraw the screen, and onStop and onDestroy save and report steps.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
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
import com.dalmetia.ricedonate.fetchrice.model.UserBodyInfo;
import com.dalmetia.ricedonate.fetchrice.model.ValueHolder;
import com.dalmetia.ricedonate.fetchrice.step.StepCounter2;
import com.dalmetia.ricedonate.fetchrice.step.StepReserved;
import com.dalmetia.ricedonate.fetchrice.step.StepService;
import com.dalmetia.ricedonate.fetchrice.step.StepSettings;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.chartbar.BarChartPanel;
import com.dalmetia.ricedonate.framework.widgets.chartbar.BarChartPanelDays;
import com.dalmetia.ricedonate.framework.widgets.chartbar.ChartBarItem;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.main.page.FetchRicePage;
import com.dalmetia.ricedonate.message.pullmsg.PullAlarmScheduler;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;
import com.dalmetia.ricedonate.web.MiWebViewActivity;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

public class MoveEntryActivity extends MBaseActivity implements View.OnClickListener {
	/**
	 * Cleared when the sync result toast finishes sliding out, on sync results and network errors,
	 * and in onStart.
	 */
	private boolean isBusy = false;
	private TextView tvProtectDays;
	private TextView tvGetRice;
	private TextView tvCanGetRice;
	private RelativeLayout rlGetRice;
	/**
	 * True once today's rice is claimed or a claim is in flight. It keeps tryGetRice from sending
	 * a second request and keeps updateMedals from showing the "already claimed" toast twice.
	 */
	private boolean isTodayDone = false;

	private View rlGuide;
	private TextView tvTodayStep;
	private TextView tvTodayStepEquiv;
	private TextView tvCalories;
	private TextView tvGoal;
	private TextView tvEqual;
	private TextView tvCompleteGoal;
	private TextView tvCompleteDay;
	private TextView tvTotalStep;
	private TextView tvTotalEq;
	
	
	private RelativeLayout rlGoal;
	private SeekBar seekBarToday;

	private ImageView ivGoalComplete;

	private Handler uiHandler = null;
	private WalkGoalRequest riceFetcher;
	/**
	 * Set while a claim request is in flight and cleared by each UiHandler reply, so taps during
	 * the request are ignored.
	 */
	private boolean isRequesting = false;
	/**
	 * Guards showGetRiceButton so the slide-in animation starts only once per goal completion.
	 * updateMedals resets it when progress drops below 100.
	 */
	private boolean isRiceAnimating = false;
	/**
	 * Cached total step count, clamped to 0 by loadTotalStep and raised in place when an account
	 * sync adds steps.
	 */
	private int totalStep;

	private RelativeLayout rlCardBelowGetRice;
	private BarChartPanelDays barChartNineDays;
	private BarChartPanel barChartToday;
	private TextView tvNineDaysBar;
	private TextView tvTodayBar;

	public static boolean isMoveEntryShown = false;
	private PopupWindow popupWindow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.move_entry);
		startService(new Intent(this, StepService.class));
		// The fetcher gets its own UiHandler instance, separate from the uiHandler field, so its
		// replies are handled by this activity's handler logic even though it is built before the
		// field is set.
		riceFetcher = new WalkGoalRequest(this, new UiHandler(this));

		// Views must be bound before refreshView writes into them.
		initViews();

		refreshView();
		// uiHandler has to exist before showGuideOnce, which posts a delayed message through it.
		// The network callbacks also check this field for null.
		uiHandler = new UiHandler(this);
		// Registers for the ValueHolder and StepReserved events. It is matched by unregister in
		// onDestroy.
		EventBus.getDefault().register(this);

		showGuideOnce();
		
		// report steps
		syncStepsToServer();

		checkForgetRice();

		AppUtils.shareEnabled = true;
		MainNavigator.homeExitPending = false;
	}

	/**
	 * Shows a one-time reminder dialog when the last claim happened before the start of yesterday
	 * and the last entry of the nine-day step array reached the goal. The is_first_forget flag is
	 * set before the dialog is queued, so the dialog appears at most once per install.
	 */
	private void checkForgetRice() {
		long lastFecthTime = PrefsUtil.getLong2("rice_move", "fetch_rice_time", (long) 0);
		int[] last9DaysSteps = StepCounter2.getInstance().getStepData().getDaysSteps().getLast9DaysSteps();

		// The cutoff is one day (86400000 ms) before today's midnight. A claim at any time
		// yesterday is at or after the cutoff and suppresses the dialog, while a claim two days
		// ago falls below it.
		if ((lastFecthTime < (AppUtils.startOfDay(System.currentTimeMillis()) - 86400000))
				&& (last9DaysSteps[8] >= StepCounter2.getInstance().getStepData().getGoalSteps())
				&& PrefsUtil.getBoolean2("move", "is_first_forget", false) == false) {
			// forget fetch rice
			PrefsUtil.putBoolean2("move", "is_first_forget", true);
			DialogManager.getInstance().enqueue(new RiceAlertDialog.Builder(this)
					.setTitle("哎呀，又忘记兑米？").setIconRes(R.drawable.dialog_forget_notice)
					.setMessage("在右上角「设置」里打开领米提醒，每天领米会有满满的成就感哦~")
					.setPositiveButton("去打开", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent(MoveEntryActivity.this, RiceMoveClockActivity.class);
							startActivity(intent);
						}
					}).setNegativeButton("暂不打开", null).create());
		}
	}

	/**
	 * Picks the state of the claim area from the progress bar, so the bar must already hold
	 * today's value when this runs. The days value then picks the medal image and streak hint: 10
	 * or more, 5 to 9, 1 to 4, and 0 leaves both unchanged.
	 */
	private void updateMedals(int days) {
		int progress = seekBarToday.getProgress();
		if (progress >= 100) { // show gray icon or click button
			long lasetFetchRiceTime = PrefsUtil.getLong2("rice_move", "fetch_rice_time", (long) 0);
			// Reaching the goal with a claim already made today shows the medal. Reaching it
			// without a claim hides the medal and offers the claim button.
			if (AppUtils.isToday(lasetFetchRiceTime)) {
				if (!isTodayDone) {
					isTodayDone = true;
					ToastUtil.showMessage("今天已经拿过大米了");
				}
				ivGoalComplete.setVisibility(View.VISIBLE);
			} else {
				ivGoalComplete.setVisibility(View.INVISIBLE);
				showGetRiceButton();
			}
		} else { // hide medal, get rice button
			// Below the goal, the claim button and medal are hidden and the flags are reset, so
			// the slide-in can play again once the goal is met.
			rlGetRice.setVisibility(View.GONE);
			isRiceAnimating = false;

			isTodayDone = false;
			ivGoalComplete.setVisibility(View.INVISIBLE);
		}

		if (days >= 10) {
			ivGoalComplete.setImageResource(R.drawable.move_target_medals_1);
			tvCompleteDay.setText("坚持下来，每天有2倍大米奖励！");
		} else if (days >= 5) {
			ivGoalComplete.setImageResource(R.drawable.move_target_medals_2);
			tvCompleteDay.setText("连续完成10天后，每天获得2倍大米数");
		} else if (days > 0) {
			tvCompleteDay.setText("连续完成5天后，每天获得1.5倍大米数");
			ivGoalComplete.setImageResource(R.drawable.move_target_medals_3);
		}
	}

	/**
	 * Slides the view up from one view-height below its place over 1 s, holds it (fillAfter), then
	 * waits 5 s and slides it back down over 1 s before clearing isBusy.
	 */
	private void slideInAndOut(final View view) {
		TranslateAnimation animation = new TranslateAnimation(0, 0, view.getHeight(), 0);
		animation.setDuration(1000);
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
				// view.getHeight() is read again here, so the outward slide uses the height the
				// view has after the first animation.
				TranslateAnimation animation2 = new TranslateAnimation(0, 0, 0, view.getHeight());
				animation2.setDuration(1000);
				animation2.setFillAfter(true);
				animation2.setStartOffset(5000);
				animation2.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						isBusy = false;
					}
				});
				view.startAnimation(animation2);
			}
		});
		view.startAnimation(animation);
	}

	/**
	 * Formats the string resource with the integer, then enlarges by 2.2x and colours orange every
	 * run of digits, dots and '<' in the result. For example, if the formatted text contains 8000,
	 * those four characters get both spans and the rest keeps its normal style.
	 */
	private void setHighlightedText(TextView textView, int textId, int textValue) {
		String format = getResources().getString(textId);
		String orignText = String.format(format, textValue);

		SpannableString spanText = new SpannableString(orignText);
		Matcher numMatcher = Pattern.compile("[0-9.<]+").matcher(orignText);
		while (numMatcher.find()) {
			spanText.setSpan(new RelativeSizeSpan(2.2f), numMatcher.start(), numMatcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanText.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), numMatcher.start(),
					numMatcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		textView.setText(spanText);
	}

	/**
	 * Sends request 306 with the uid and the user id and token returned by the login web page.
	 * Every outcome becomes a UiHandler message: success triggers a fresh step sync, and failure
	 * carries the server error code, or -1 for transport or parse errors, to ErrorHandler.
	 */
	private void bindXiaomiAccount(String userId, String appToken) {
		LoadingDialog.showLoading(this);
		HashMap<String, String> params = new HashMap<String, String>();
		AccountManager am = AccountManager.getInstance();
		params.put("uid", am.getUid());

		params.put("user_id", userId);
		params.put("app_token", appToken);
		// The uiHandler null checks in this callback drop replies that arrive after onDestroy has
		// cleared the field.
		ApiClient.getInstance().sendRequest(306, params, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (uiHandler != null) {
					Message message = uiHandler.obtainMessage(UiHandler.MSG_XIAOMI_BIND_XIAOMI_FAIL);
					message.arg1 = -1;
					message.sendToTarget();
				}
				Log.i("movetrack", "Track 333333 Fail");

			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");
					if (error == 0) {
						if (uiHandler != null) {
							Message message = uiHandler.obtainMessage(UiHandler.MSG_XIAOMI_BING_XIAOMI_SUCCESS);
							message.sendToTarget();
						}

						Log.i("movetrack", "Track Share Success data:" + response);
					} else {
						if (uiHandler != null) {
							Message message = uiHandler.obtainMessage(UiHandler.MSG_XIAOMI_BIND_XIAOMI_FAIL);
							message.arg1 = error;
							message.sendToTarget();
						}

						Log.i("movetrack", "Track 11111 Fail");
					}
				} catch (Exception e) {
					if (uiHandler != null) {
						Message message = uiHandler.obtainMessage(UiHandler.MSG_XIAOMI_BIND_XIAOMI_FAIL);
						message.arg1 = -1;
						message.sendToTarget();
					}
					DebugLog.logError(e.getMessage());
					Log.i("movetrack", "Track 22222 Fail");
				}

			}
		});

	}

	/**
	 * Allows a claim only when no request is in flight, today is not yet done, and today's steps
	 * are at least the goal. The flags are set before the request so that a second tap cannot send
	 * another one. UiHandler clears them again on failure.
	 */
	private void tryGetRice(boolean forceRetry) {
		if (!isRequesting && isTodayDone == false) {
			if (StepCounter2.getInstance().getStepData().getGoalSteps() > StepCounter2.getInstance().getStepData().getTodaySteps()) {
				ToastUtil.showMessage("今天的目标还没完成");
			} else {
				isTodayDone = true;
				isRequesting = true;
				LoadingDialog.showLoading(this);

				riceFetcher.requestWalkGoal(StepCounter2.getInstance().getStepData().getTodaySteps());
			}
		}
	}

	/**
	 * Height is converted to metres, so 175 cm gives 1.75. Example: 10000 steps at 60 kg and
	 * 175 cm gives 1.75 * 10000 * 60 * 0.41 / 1000 = 430.5, truncated to 430.
	 */
	private int calcCalories(int steps) {
		UserBodyInfo uinfo = StepCounter2.getInstance().getStepData().getUserBodyInfo();
		// Height is read in centimetres and divided by 100.0 so that the product stays in floating
		// point until the final cast.
		double strip = uinfo.getHeight() / 100.0;
		int calories = (int) (strip * steps * uinfo.getWeight() * 0.41 / 1000);
		return calories;
	}

	/**
	 * Binds the views and listeners, then marks today as done if fetch_rice_time falls on today.
	 * This must happen before refreshView so that updateMedals does not offer the claim button
	 * again.
	 */
	private void initViews() {
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.tv_more).setOnClickListener(this);

		((TextView) findViewById(R.id.title)).setText("米有氧");
		tvTodayStep = (TextView) findViewById(R.id.tv_todaystep);
		tvTodayStepEquiv = (TextView) findViewById(R.id.tv_todaystep_equiv);
		tvCalories = (TextView) findViewById(R.id.tv_calories);
		ivGoalComplete = (ImageView) findViewById(R.id.iv_goalcomplete);
		tvGoal = (TextView) findViewById(R.id.tv_goal);
		rlGoal = (RelativeLayout) findViewById(R.id.rl_goal);
		rlGoal.setOnClickListener(this);
		tvEqual = (TextView) findViewById(R.id.tv_equal);

		tvCompleteGoal = (TextView) findViewById(R.id.tv_complete_goal);
		tvCompleteDay = (TextView) findViewById(R.id.tv_complete_day);

		tvTotalStep = (TextView) findViewById(R.id.tv_totalstep);
		tvTotalEq = (TextView) findViewById(R.id.tv_total_eq);

		seekBarToday = (SeekBar) findViewById(R.id.sbar_today);

		long lasetFetchRiceTime = PrefsUtil.getLong2("rice_move", "fetch_rice_time", (long) 0);
		if (AppUtils.isToday(lasetFetchRiceTime)) {
			isTodayDone = true;
		}

		// The first-goal label stays visible until markFirstGoalFinish writes the flag after the
		// first successful claim. It is only re-evaluated here, when the screen is created.
		if (isFirstGoalFinish()) {
			((TextView) findViewById(R.id.tv_first_goal_finish)).setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.tv_first_goal_finish)).setVisibility(View.GONE);
		}
				
		findViewById(R.id.rl_goto).setOnClickListener(this);

		barChartNineDays = (BarChartPanelDays) findViewById(R.id.bar_chart_ninedays);
		barChartToday = (BarChartPanel) findViewById(R.id.bar_chart_today);

		tvNineDaysBar = (TextView) findViewById(R.id.tv_ninedays_bar);
		tvTodayBar = (TextView) findViewById(R.id.tv_today_bar);
		tvNineDaysBar.setOnClickListener(this);
		tvTodayBar.setOnClickListener(this);
		findViewById(R.id.iv_i).setOnClickListener(this);

		rlCardBelowGetRice = (RelativeLayout) findViewById(R.id.rl_card_below_get_rice);
		rlGetRice = (RelativeLayout) findViewById(R.id.rl_get_rice);
		tvGetRice = (TextView) findViewById(R.id.tv_get_rice);
		tvCanGetRice = (TextView) findViewById(R.id.tv_can_get_rice);
		tvGetRice.setOnClickListener(this);
		tvProtectDays = (TextView)findViewById(R.id.tv_protect_days);
		
		showSetupDialog();
	}

	/**
	 * Counts screen creations in the second_entry preference and queues the background-permission
	 * dialog only when the count is exactly 2. Later entries keep incrementing the counter but
	 * never show the dialog again.
	 */
	private void showSetupDialog() {
		int miScreenCounter = PrefsUtil.getInt2("move", "second_entry", 0);
		miScreenCounter += 1;
		PrefsUtil.putInt2("move", "second_entry", miScreenCounter);
		
		// 第二次进入米有氧时出现
		if (miScreenCounter == 2) {
			String name = AppUtils.getRomBrandName();
			String message;
			// A non-empty ROM brand name gets a message that names the brand. Otherwise a generic
			// message is used.
			if (!name.equals("")) {
				message = "米小宝识别到你是「" + name + "」手机，需为米公益开启后台权限，才可精确计步哦！";
			} else {
				message = "嗨，想要更好的使用米有氧吗？需为米公益开启后台权限，才可准确记步哦！";
			}
			
			DialogManager.getInstance().enqueue(
					new RiceAlertDialog.Builder(this).setTitle("计步器需要设置").setMessage(message)
							.setIconRes(R.drawable.dialog_move_help).setNegativeButton("我已开启", null)
							.setPositiveButton("查看方法", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(MoveEntryActivity.this, FaqWebViewActivity.class);
									intent.putExtra("os_ui", AppUtils.getBrandKey());
									intent.putExtra("url_name", "faq_walk_url");
									startActivity(intent);
								}
							}).create());

		}
	}

	private void loadTotalStep() {
		totalStep = StepCounter2.getInstance().getStepData().getTotalStep();
		if (totalStep < 0) {
			totalStep = 0;
		}
	}

	/**
	 * Redraws every number on the screen from StepCounter2. It is called on create, on start,
	 * after each claim or sync reply, and on step events, so it must stay safe to call repeatedly.
	 */
	private void refreshView() {
		loadTotalStep();

		int goalSteps = StepCounter2.getInstance().getStepData().getGoalSteps();
		int days = StepCounter2.getInstance().getStepData().getConsecutiveDays();
		int todaySteps = StepCounter2.getInstance().getStepData().getTodaySteps();

		setHighlightedText(tvTodayStep, R.string.move_today_step, todaySteps);
		tvTodayStepEquiv.setText(FunFacts.getFact(todaySteps));

		int calory = calcCalories(todaySteps);
		tvCalories.setText("" + calory);
		tvCalories.setOnClickListener(this);

		tvGoal.setText("" + goalSteps);
		tvEqual.setText(FunFacts.getCaloriesStringRes(calory));
		setHighlightedText(tvCompleteGoal, R.string.move_goal, days);
		setHighlightedText(tvTotalStep, R.string.move_total, totalStep);
		tvTotalEq.setText(FunFacts.getFact(totalStep));

		// Integer percentage of the goal, capped at 100. For example, 7500 steps against a 10000
		// goal gives 75, and 12000 gives 120, which is cut to 100.
		int progress = (todaySteps * 100 / goalSteps);
		if (progress > 100) {
			progress = 100;
		}

		refreshExtras();
		// The progress must be set before updateMedals, because updateMedals decides between medal
		// and claim button from seekBarToday.getProgress().
		seekBarToday.setProgress(progress);

		updateMedals(StepCounter2.getInstance().getStepData().getConsecutiveDays());
		barChartNineDays.setDataSeries(buildNineDaysData());
		barChartToday.setDataSeries(buildTodayData());

		// The account-sync row appears only when StepSettings enables it and the account is not a
		// special user.
		if (StepSettings.isMiEnabled() && !AccountManager.getInstance().isSpecialUser()) {
			findViewById(R.id.rl_mi).setVisibility(View.VISIBLE);
			findViewById(R.id.tv_mi).setOnClickListener(this);
		} else {
			findViewById(R.id.rl_mi).setVisibility(View.GONE);
		}
	}

	/**
	 * Works out how many grains today's steps earn, then animates the claim button in. Thresholds
	 * from ConfigStore are checked in their stored order, the grain list is indexed in parallel
	 * with them, and the first threshold that today's steps meet wins. If none match, grains stays
	 * -1.
	 */
	private void showGetRiceButton() {
		int[] goalSteps = ConfigStore.getWalkGoalRices();
		if (goalSteps == null) {
			goalSteps = new int[0];
		}
		List<String> goalStrings = new ArrayList<String>();
		if (goalSteps != null) {
			for (int k = 0; k < goalSteps.length; ++k) {
				goalStrings.add(String.valueOf(goalSteps[k]));
			}
		}
		int[] goalGrains = new int[goalSteps.length];
		int grains = -1;
		goalGrains = ConfigStore.getWalkGoalRicesFor(goalStrings);
		int todaySteps = StepCounter2.getInstance().getStepData().getTodaySteps();
		for (int i = 0; i < goalSteps.length; ++i) {
			if (todaySteps >= goalSteps[i]) {
				grains = goalGrains[i];
				break;
			}
		}

		// Streak bonus: 9 or more consecutive days doubles the grains, and 4 to 8 days multiplies
		// them by 1.5. The compound assignment truncates, so 20 becomes 30 but 15 becomes 22.
		if (StepCounter2.getInstance().getStepData().getConsecutiveDays() >= 9) {
			grains *= 2;
		} else if (StepCounter2.getInstance().getStepData().getConsecutiveDays() >= 4) {
			grains *= 1.5;
		}
		tvCanGetRice.setText("不错呦，今天可以领取" + grains + "粒大米");

		// The card below slides down from 111 dp above over 600 ms while the button stays
		// invisible. When the slide ends, the button is shown with its label and faded in.
		if (!isRiceAnimating) {
			isRiceAnimating = true;
			rlGetRice.setVisibility(View.INVISIBLE);

			TranslateAnimation animation = new TranslateAnimation(0, 0, -DensityUtil.dpToPx(111), 0);
			animation.setDuration(600);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					rlGetRice.setVisibility(View.VISIBLE);
					tvGetRice.setText("领取大米");
					fadeInGetRice();
				}
			});
			rlCardBelowGetRice.startAnimation(animation);
		}
	}

	private void fadeInGetRice() {
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(400);
		rlGetRice.startAnimation(animation);
	}

	/**
	 * Posts the guide message after 300 ms and clears the move_entry_guide flag right away, so the
	 * guide is scheduled at most once even if the screen closes before the message fires.
	 */
	private void showGuideOnce() {
		boolean isOpen = PrefsUtil.getBoolean2("rice_donate", "move_entry_guide", true);
		if (isOpen) {
			uiHandler.sendMessageDelayed(uiHandler.obtainMessage(UiHandler.MSG_SHOW_GUIDE_PAGE), 300);
			PrefsUtil.putBoolean2("rice_donate", "move_entry_guide", false);
		}
	}

	/**
	 * Also checks has_show_guide_message_page in the default SharedPreferences, which this class
	 * only reads. The bubble scales up over 250 ms from a pivot at 95% of its width and its top
	 * edge. When the animation ends, an automatic hide is scheduled 10 s later.
	 */
	private void showGuidePage() {
		boolean mHasShowGuide = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("has_show_guide_message_page", false);

		if (!mHasShowGuide) {
			if (rlGuide == null) {
				rlGuide = findViewById(R.id.rl_guide);
			}
			// The OK button hides the guide early. The delayed hide message then finds the bubble
			// already invisible and does nothing.
			findViewById(R.id.tv_guide_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideGuidePage();
				}
			});

			rlGuide.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tv_guide_content)).setText("来这里设置，让你的手机记步更准确哦~");
			ScaleAnimation animation = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.95f,
					Animation.RELATIVE_TO_SELF, 0f);

			animation.setDuration(250);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					rlGuide.setVisibility(View.VISIBLE);
					uiHandler.sendMessageDelayed(uiHandler.obtainMessage(UiHandler.MSG_ANIMATION_OUT_MEGGAGEBOX_GUIDE), 10000);
				}
			});
			rlGuide.startAnimation(animation);
		}
	}

	/**
	 * Acts only while the guide is visible, so a tap followed by the delayed message does not
	 * animate it twice. fillAfter keeps it at zero scale until it is marked invisible.
	 */
	private void hideGuidePage() {
		if (rlGuide.getVisibility() == View.VISIBLE) {
			ScaleAnimation animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.95f,
					Animation.RELATIVE_TO_SELF, 0f);
			animation.setDuration(250);
			animation.setInterpolator(new AccelerateInterpolator());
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
					rlGuide.setVisibility(View.INVISIBLE);
				}
			});
			rlGuide.startAnimation(animation);
		}
	}

	private void refreshExtras() {
	}

	/**
	 * Opens the login web page for result code 1. onActivityResult uses the returned userId and
	 * appToken to bind the account.
	 */
	private void openXiaomiLogin() {
		Intent intent = new Intent(this, MiWebViewActivity.class);
		intent.putExtra(
				"web_url",
				"https://openapi.mi-ae.cn/xiaomiLogin.json?appId=YOUR_APP_ID&appName=test&apiVersion=1.0&appPlatform=android_phone&callbackURL=http://www.huami.com");
		intent.putExtra("jump_back_name", "登录小米账号");
		intent.putExtra("has_comment", true);
		intent.putExtra("has_close", true);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request code 1 matches openXiaomiLogin. Only a RESULT_OK reply triggers the bind
		// request.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) { // mi webview
			bindXiaomiAccount(data.getStringExtra("userId"), data.getStringExtra("appToken"));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			exitToFetchPage();
			break;
		case R.id.tv_more:
			startActivity(new Intent(this, MoveSettingActivity.class));
			break;
		case R.id.tv_get_rice:
			tryGetRice(false);
			break;
		// Switches the chart to the hourly view and relabels the x axis to the hours of the day.
		// The nine-day tab does the reverse with day labels.
		case R.id.tv_today_bar:
			tvTodayBar.setTextColor(getResources().getColor(R.color.orange));
			tvNineDaysBar.setTextColor(getResources().getColor(R.color.gray_ba));
			barChartNineDays.setVisibility(View.GONE);
			barChartToday.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tv_left_coordinate)).setText("00:00");
			((TextView) findViewById(R.id.tv_mid_coordinate)).setText("12:00");
			((TextView) findViewById(R.id.tv_right_coordinate)).setText("23:00");
			break;
		case R.id.iv_neterr:
			tryGetRice(true);
			break;
		case R.id.tv_calories:
			startActivity(new Intent(MoveEntryActivity.this, MoveUserSettingActivity.class));
			break;
		case R.id.rl_goal:
			startActivity(new Intent(MoveEntryActivity.this, MoveGoalActivity.class));
			break;
		case R.id.tv_ninedays_bar:
			tvNineDaysBar.setTextColor(getResources().getColor(R.color.orange));
			tvTodayBar.setTextColor(getResources().getColor(R.color.gray_ba));
			barChartNineDays.setVisibility(View.VISIBLE);
			barChartToday.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_left_coordinate)).setText("9天前");
			((TextView) findViewById(R.id.tv_mid_coordinate)).setText("5天前");
			((TextView) findViewById(R.id.tv_right_coordinate)).setText("昨天");
			break;
		case R.id.iv_i:
			Intent intent = new Intent(MoveEntryActivity.this, FaqWebViewActivity.class);
			intent.putExtra("url_name", "faq_walk_xiaomi_url");
			startActivity(intent);
			break;
		case R.id.tv_mi:
			syncXiaomiSteps();
			break;
		/* 弹出口 */
		case R.id.ll_pop_setting:
			startActivity(new Intent(this, RiceMoveCountConfigActivity.class));
			dismissPopup();
			break;
		case R.id.ll_pop_goal:
			startActivity(new Intent(this, MoveGoalActivity.class));
			dismissPopup();
			break;
		case R.id.ll_count_conf:
			startActivity(new Intent(this, MoveUserSettingActivity.class));
			dismissPopup();
			break;
		case R.id.ll_mi:
			syncXiaomiSteps();
			break;
		/* 弹出口 end */
		}
	}

	private void dismissPopup() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * Runs all UI updates for network and timer results on the main thread. The weak reference
	 * lets a message that outlives the activity be dropped instead of touching a dead screen.
	 * Because it is an inner class, the handlers read and write the activity's flags directly.
	 */
	private class UiHandler extends Handler {
		private WeakReference<Context> contextRef;
		static final int MSG_REQ_WALK_GOAL_OK = 5;
		static final int MSG_REQ_WALK_GOAL_FAIL = 6;
		static final int MSG_NETWORK_ERROR = 7;

		static final int MSG_ANIMATION_OUT_MEGGAGEBOX_GUIDE = 21;

		static final int MSG_SHOW_GUIDE_PAGE = 20;
		static final int MSG_TODAY_WALK_GOAL_DONE = 32;
		static final int MSG_FETCH_INFO = 33;
		static final int MSG_XIAOMI_SYNC_STEP_SUCCESS = 34;
		static final int MSG_XIAOMI_SYNC_STEP_FAIL = 35;

		static final int MSG_XIAOMI_BING_XIAOMI_SUCCESS = 38;
		static final int MSG_XIAOMI_BIND_XIAOMI_FAIL = 39;
		static final int MSG_ONE_STEP_TO_GOAL = 36;
		static final int MSG_SERVER_ERROR = 37;
		
		UiHandler(Context context) {
			this.contextRef = new WeakReference<Context>(context);

		}

		@Override
		public void handleMessage(Message msg) {
			if (contextRef.get() == null) {
				return;
			}

			switch (msg.what) {
			// A successful claim carries the rice count in arg1, the new consecutive-day count in
			// arg2, and the server claim time in seconds in obj. The time is multiplied by 1000
			// before storing, so 1700 seconds becomes 1700000 ms.
			case MSG_REQ_WALK_GOAL_OK:
				isRequesting = false;
				isTodayDone = true;

				refreshAll();
				StepCounter2.getInstance().getStepData().setWalkGoalConsDay(msg.arg2);
				StepCounter2.getInstance().save();
				// markFirstGoalFinish writes the flag that hides the first-goal label, which
				// initViews reads the next time the screen is created.
				refreshExtras();
				markFirstGoalFinish();

				ToastUtil.showToast("完成目标，获得" + msg.arg1 + "米", true);
				tvProtectDays.setVisibility(View.GONE);
				rlGetRice.setVisibility(View.GONE);
				ProgramState.reset();

				PullAlarmScheduler.scheduleBackLongPull(DonateApplication.getInstance().getApplicationContext());
				PrefsUtil.putLong2("wake_up_silence", "back_long_time", System.currentTimeMillis());
				PrefsUtil.putLong2("rice_move", "fetch_rice_time", Long.valueOf(msg.obj + "") * 1000);

				// refreshView runs again after fetch_rice_time is updated, so updateMedals now
				// sees today as claimed and shows the medal instead of the claim button.
				refreshView();
				break;
			case MSG_REQ_WALK_GOAL_FAIL:
				// Both flags are reset so that another tap can retry the claim, and the button
				// text changes to the reconnect label.
				isRequesting = false;
				isTodayDone = false;

				tvGetRice.setText("点击重连");
				refreshAll();
				ToastUtil.showMessage("网络连接失败，请检查网络");
				break;
			case MSG_ANIMATION_OUT_MEGGAGEBOX_GUIDE:
				hideGuidePage();
				break;
			case MSG_SHOW_GUIDE_PAGE:
				showGuidePage();
				break;
			// Both replies mean the server already records a claim for today. Storing the current
			// time makes later isToday checks treat today as done.
			case MSG_TODAY_WALK_GOAL_DONE:
				isRequesting = false;
				rlGetRice.setVisibility(View.GONE);
				PrefsUtil.putLong2("rice_move", "fetch_rice_time", System.currentTimeMillis());
				ToastUtil.showMessage("今天已经拿过大米了");
				refreshAll();
				break;
			case MSG_FETCH_INFO:
				isRequesting = false;
				rlGetRice.setVisibility(View.GONE);
				PrefsUtil.putLong2("rice_move", "fetch_rice_time", System.currentTimeMillis());
				ToastUtil.showMessage("这台手机米有氧已经领过大米了");
				refreshAll();
				break;
			// Only raises the local count. If the account's today_step in arg1 exceeds the local
			// figure, the difference is added to both today's and the total count. For example, a
			// local 5000 and a remote 6200 add 1200, and a remote 4000 changes nothing.
			case MSG_XIAOMI_SYNC_STEP_SUCCESS:
				LoadingDialog.dismissLoading();
				TextView tvToastOK = (TextView) findViewById(R.id.tv_toast_ok);
				int todayStepNum = msg.arg1;
				int curSteps = StepCounter2.getInstance().getStepData().getTodaySteps();
				if (todayStepNum > curSteps) {
					try {
						int addNum = todayStepNum - curSteps;
						StepCounter2.getInstance().addSteps(addNum);
						StepCounter2.getInstance().save();

						totalStep += addNum;
						StepCounter2.getInstance().getStepData().setTotalStep(totalStep);
						setHighlightedText(tvTotalStep, R.string.move_total, totalStep);
						curSteps = todayStepNum;
					} catch (Exception e) {
						DebugLog.logError(e.getMessage());
						ToastUtil.showMessage("error:3000 存储错误");
					}
				}

				tvToastOK.setText("同步成功，增加步数至" + curSteps);

				tvToastOK.setVisibility(View.VISIBLE);
				findViewById(R.id.rl_toast_fail).setVisibility(View.GONE);
				// The success banner slides in and out while the failure banner is hidden.
				slideInAndOut(tvToastOK);
				refreshView();
				isBusy = false;
				break;
			case MSG_XIAOMI_SYNC_STEP_FAIL:
				LoadingDialog.dismissLoading();
				int errorCode = msg.arg1;
				// Error codes 8104 and 8109 send the user to the login page, which leads to bind
				// and then a fresh sync. Any other code goes to ErrorHandler.
				if (errorCode == 8104 || errorCode == 8109) {
					openXiaomiLogin();
				} else {
					ErrorHandler.handleError(MoveEntryActivity.this, errorCode);
				}
				isBusy = false;
				break;
			case MSG_XIAOMI_BING_XIAOMI_SUCCESS:
				LoadingDialog.dismissLoading();
				syncXiaomiSteps();
				break;
			case MSG_XIAOMI_BIND_XIAOMI_FAIL:
				LoadingDialog.dismissLoading();
				int errcode = msg.arg1;
				ErrorHandler.handleError(MoveEntryActivity.this, errcode);
				break;
			// An arg2 of 0 shows the smiley toast. Otherwise a grain toast appears only when arg1
			// is non-zero.
			case MSG_ONE_STEP_TO_GOAL:
				if (msg.arg2 == 0) {
					ToastUtil.showToast("^_^", true);
				} else {
					if (msg.arg1 != 0) {
						ToastUtil.showToast("获得" + msg.arg1 + "粒大米", true);
					}
				}
				break;
			case MSG_SERVER_ERROR:
				ErrorHandler.handleError(MoveEntryActivity.this, msg.arg1);
				break;
			case MSG_NETWORK_ERROR:
				LoadingDialog.dismissLoading();
				ToastUtil.showMessage("网络连接失败，请检查网络");
				isBusy = false;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Used where a reply or event ends a loading state, so the loading dialog is dismissed after
	 * the redraw.
	 */
	private void refreshAll() {
		refreshView();
		LoadingDialog.dismissLoading();
	}

	/**
	 * Builds one bar per hourly count. Data older than 24 hours after the counter's zero time is
	 * shown as all zero bars, so yesterday's hours do not appear as today's.
	 */
	private List<ChartBarItem> buildTodayData() {
		int normalColor = getResources().getColor(R.color.orange);
		List<ChartBarItem> series = new ArrayList<ChartBarItem>();
		QuarterStepCounter quarterStepCounter = StepCounter2.getInstance().getStepData().getQuarterCounter();
		int[] steps = quarterStepCounter.getHourlySteps();
		if (System.currentTimeMillis() < (quarterStepCounter.getZeroTime() + 86400000)) {
			int maxHour = 0;
			for (int i = 0; i < steps.length; i++) {
				if (maxHour < steps[i]) {
					maxHour = steps[i];
				}
			}

			for (int i = 0; i < steps.length; i++) {
				// Every bar equal to the maximum uses the three-argument constructor and the rest
				// pass false. With counts [0, 300, 300] both 300 bars match, and when all counts
				// are 0 every bar matches.
				if (maxHour == steps[i]) {
					series.add(new ChartBarItem(String.valueOf(i), (float) steps[i], normalColor));
				} else {
					series.add(new ChartBarItem(String.valueOf(i), (float) steps[i], normalColor, false));
				}
			}
		} else {
			for (int i = 0; i < steps.length; i++) {
				series.add(new ChartBarItem(String.valueOf(i), (float) 0, normalColor));
			}
		}

		return series;
	}

	/**
	 * Same max-bar rule as buildTodayData, applied to the nine daily totals without any staleness
	 * check.
	 */
	private List<ChartBarItem> buildNineDaysData() {
		int normalColor = getResources().getColor(R.color.orange);
		List<ChartBarItem> series = new ArrayList<ChartBarItem>();

		int steps[] = StepCounter2.getInstance().getStepData().getDaysSteps().getLast9DaysSteps();
		int maxSteps = 0;
		for (int i = 0; i < steps.length; i++) {
			if (maxSteps < steps[i]) {
				maxSteps = steps[i];
			}
		}

		for (int i = 0; i < steps.length; i++) {
			if (maxSteps == steps[i]) {
				series.add(new ChartBarItem(String.valueOf(i), (float) steps[i], normalColor));
			} else {
				series.add(new ChartBarItem(String.valueOf(i), (float) steps[i], normalColor, false));
			}
		}

		return series;
	}

	/**
	 * Returns true while the goad_first_gain flag is still 0, meaning no successful claim has been
	 * recorded yet.
	 */
	private boolean isFirstGoalFinish() {
		int flag = PrefsUtil.getInt2("goad_first_gain", "first_gain", 0);

		if (flag == 0) {

			return true;
		} else {

			return false;
		}
	}

	private void markFirstGoalFinish() {
		PrefsUtil.putInt2("goad_first_gain", "first_gain", 1);
	}

	/**
	 * Starts the fetch page unless MainNavigator.fetchReuseTask says it can be reused, then
	 * finishes this screen.
	 */
	private void exitToFetchPage() {
		if (!MainNavigator.fetchReuseTask) {
			Intent intent = new Intent(this, FetchRicePage.class);
			startActivity(intent);
		}
		finish();
	}

	/**
	 * Sends request 305 with protocol version 2 and turns the reply into a UiHandler message. On
	 * success, data.today_step goes into arg1. On failure, arg1 carries the server error or -1,
	 * and a missing field lands in the catch block, which also sends -1.
	 */
	private void syncXiaomiSteps() {
		LoadingDialog.showLoading(this);
		HashMap<String, String> params = new HashMap<String, String>();
		AccountManager am = AccountManager.getInstance();
		params.put("uid", am.getUid());
        params.put("proto_ver", "2");
		ApiClient.getInstance().sendRequest(305, params, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				if (uiHandler != null) {
					Message message = uiHandler.obtainMessage(UiHandler.MSG_XIAOMI_SYNC_STEP_FAIL);
					message.arg1 = -1;
					message.sendToTarget();
				}
				Log.i("movetrack", "Track 333333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");
					if (error == 0) {
						if (uiHandler != null) {
							Message message = uiHandler.obtainMessage(UiHandler.MSG_XIAOMI_SYNC_STEP_SUCCESS);
							int todayStep = response.getJSONObject("data").getInt("today_step");
							
							message.arg1 = todayStep;
							message.sendToTarget();
						}

						Log.i("movetrack", "Track Share Success data:" + response);
					} else {
						if (uiHandler != null) {
							Message message = uiHandler.obtainMessage(UiHandler.MSG_XIAOMI_SYNC_STEP_FAIL);
							message.arg1 = error;
							message.sendToTarget();
						}

						Log.i("movetrack", "Track 11111 Fail");
					}
				} catch (Exception e) {
					if (uiHandler != null) {
						Message message = uiHandler.obtainMessage(UiHandler.MSG_XIAOMI_SYNC_STEP_FAIL);
						message.arg1 = -1;
						message.sendToTarget();
					}
					DebugLog.logError(e.getMessage());
					Log.i("movetrack", "Track 22222 Fail");
				}

			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through exitToFetchPage so that the fetch page is started when needed, and the
		// event still reaches the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			exitToFetchPage();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears any loading dialog left over when the user returns, for example from the login
		// page.
		LoadingDialog.dismissLoading();

	}

	/**
	 * Reports today's step increment with request 504. The reply updates the consecutive-day count
	 * and all-step number in StepCounter2 and then redraws. Failures and parse errors are only
	 * logged, so the screen keeps its local values.
	 */
	private void syncStepsToServer() {
		HashMap<String, String> params = new HashMap<String, String>();
		AccountManager am = AccountManager.getInstance();
		params.put("uid", am.getUid());
		params.put("step_inc_num", StepCounter2.getInstance().getStepData().getTodayIncrement() + "");
		StepCounter2.getInstance().getStepData().getDaysSteps().getLast9DaysSteps();
		
		ApiClient.getInstance().sendRequest(504, params, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				try {
					int error = response.getInt("error");
					if (error == 0) {
						final JSONObject data = response.getJSONObject("data");
						int days = data.optInt("walk_goal_consday");
						StepCounter2.getInstance().getStepData().setWalkGoalConsDay(days);
						StepCounter2.getInstance().getStepData().setAllStepNum(data.optInt("all_step_num"));
						// walk_protect == 1 shows the streak-protection label, which links to the
						// URL in the response. The explanation dialog is queued only the first
						// time, as tracked by is_protect_move_first in the default preferences.
						if (data.optInt("walk_protect") == 1) {
							tvProtectDays.setVisibility(View.VISIBLE);
							tvProtectDays.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(MoveEntryActivity.this, FaqWebViewActivity.class);
									intent.putExtra("web_url", data.optString("walk_protect_url"));
									intent.putExtra("jump_back_name", "连续天数保护");
									startActivity(intent);
								}
							});
							
							SharedPreferences defaultPreference = PreferenceManager.getDefaultSharedPreferences(
									MoveEntryActivity.this);
							boolean isFirstProtect = defaultPreference.getBoolean("is_protect_move_first", true);
							if(isFirstProtect) {
								DialogManager.getInstance().enqueue(
										new RiceAlertDialog.Builder(MoveEntryActivity.this).setTitle("连续天数保护").setIconRes(R.drawable.dialog_protect)
												.setMessage("你的连续天数在昨天中断了！不过别担心，我们将提供一次保护（5天一次）。请注意，这种机会非常宝贵~")
												.setMoreLink("查看保护规则 ", data.optString("walk_protect_url"), "连续天数保护")
												.setPositiveButton("知道了", (DialogInterface.OnClickListener) null).create());
								PreferenceManager.getDefaultSharedPreferences(MoveEntryActivity.this).edit()
										.putBoolean("is_protect_move_first", false).commit();
							}
						} else {
							tvProtectDays.setVisibility(View.GONE);
						}
						refreshView();
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
				}
			}
		});
	}
	
	/**
	 * Order matters: messages are removed and uiHandler is nulled before the final step report, so
	 * pending network callbacks see null and post nothing. riceFetcher.clear() is called on the
	 * fetcher, which holds its own handler.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		HandlerUtils.removeAllMessages(uiHandler);
		uiHandler = null;
		riceFetcher.clear();
		syncStepsToServer();

		if (rlGuide != null) {
			rlGuide.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * ValueHolder events redraw the screen and dismiss the loading dialog.
	 */
	public void onEventMainThread(ValueHolder holder) {
		refreshAll();
	}

	/**
	 * StepReserved events redraw the screen only.
	 */
	public void onEventMainThread(StepReserved holder) {
		refreshView();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Redraws when returning from the settings, goal or body-info screens so that changed
		// goals or body data show at once.
		refreshView();
		isBusy = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves the step counter whenever the screen leaves the foreground, and hides the guide so
		// it is not left half-shown.
		StepCounter2.getInstance().save();

		if (rlGuide != null) {
			rlGuide.setVisibility(View.INVISIBLE);
		}
	}
}
