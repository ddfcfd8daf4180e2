/*
 * Runs the "earn rice" home tab: four cards (walking, early clock-in, quiz, calls) summarise
 * today's progress and each opens its own activity. Card texts are built in refreshCardTexts from
 * RiceDataManager's today record, ChatTaskStats counts and several shared-preference files. They
 * are rebuilt in onCreate, on every onResume and whenever the EventBus delivers a MoveDataEvent.
 * The activity registers with the EventBus in onCreate and again in onResume if it is not
 * registered, and unregisters in onStop, so events arrive only while it is visible. Guests see a
 * sliding login panel whose open state lives in loginPanelOpen, and red dots flag new messages and
 * app updates.
 */
package com.dalmetia.ricedonate.main.page2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.common.DateUtils;
import com.dalmetia.ricedonate.notice.DataRefresher;
import com.dalmetia.ricedonate.fetchrice.move.MoveDataEvent;
import com.dalmetia.ricedonate.fetchrice.move.RiceDataManager;
import com.dalmetia.ricedonate.fetchrice.model.FetchRiceCache;
import com.dalmetia.ricedonate.fetchrice.page.MoveEntryActivity;
import com.dalmetia.ricedonate.fetchrice.page.MoveGoalActivity;
import com.dalmetia.ricedonate.fetchrice.page.RiceKnowActivity;
import com.dalmetia.ricedonate.fetchrice.ricecard.RiceCardPage;
import com.dalmetia.ricedonate.fetchrice.ricechat.task.ChatTaskStats;
import com.dalmetia.ricedonate.fetchrice.ricechat.RiceChatPage;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.LoginPage;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageEvent;

import de.greenrobot.event.EventBus;

import java.util.Calendar;

/**
 * 首页-赚大米的主页面
 * 
 */
@SuppressLint("NewApi")
public class FetchRicePage3 extends MBaseActivity implements View.OnClickListener {

	View rootView;
	private View loginRoot;
	View loginMark;

	private RelativeLayout cardLayout1;
	private RelativeLayout cardLayout2;
	private RelativeLayout cardLayout3;
	private RelativeLayout cardLayout4;

	/**
	 * Set at the end of onCreate's view lookup; onResume checks it before refreshing the card
	 * texts.
	 */
	private boolean initialized = false;
	private TextView stepText;
	private TextView signText;
	private TextView contactText;
	private TextView answerText;
	private TextView continueText;

	/**
	 * True once the login mark has slid in or the login page was opened; decides which way the
	 * next mark click goes.
	 */
	boolean loginPanelOpen;

	/**
	 * Left padding given to the login mark when it tucks away; the value is not set in this class.
	 */
	int loginPadding;

	/**
	 * Maps each card role to a slot in the id arrays below; with the identity order {0,1,2,3},
	 * walking uses rl_card1, tv_card1 and so on. Reordering it moves roles between slots.
	 */
	private int[] cardIndexes = { 0, 1, 2, 3 };
	private int[] cardIds = { R.id.rl_card1, R.id.rl_card2, R.id.rl_card3,
			R.id.rl_card4 };
	private int[] cardTextIds = { R.id.tv_card1, R.id.tv_card2, R.id.tv_card3,
			R.id.tv_card4,
	};

	private int[] cardContentIds = { R.id.tv_con1, R.id.tv_con2, R.id.tv_con3,
			R.id.tv_con4,
	};
	private int[] cardNameIds = { R.id.tv_card_name1, R.id.tv_card_name2,
			R.id.tv_card_name3, R.id.tv_card_name4,
	};

	private int[] bgUpIds = { R.id.rl_bg_up1, R.id.rl_bg_up2, R.id.rl_bg_up3,
			R.id.rl_bg_up4, };

	int unusedInt;

	// =================== Override methods ========================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The data manager is initialised and refreshed before the first refreshCardTexts call,
		// which reads its today record.
		RiceDataManager.getInstance().init(this);
		RiceDataManager.getInstance().refreshData();

		setContentView(R.layout.page_fetchrice3);

		DonateApplication.getInstance()
				.getSharedPreferences("customed_ver", Context.MODE_PRIVATE)
				.getInt("cv" + DateUtils.getTodayString(), 0);

		rootView = findViewById(R.id.rl_fetchroot);
		((TextView) findViewById(R.id.title)).setText("赚取大米");

		cardLayout1 = (RelativeLayout) findViewById(cardIds[cardIndexes[0]]);
		cardLayout2 = (RelativeLayout) findViewById(cardIds[cardIndexes[1]]);
		cardLayout3 = (RelativeLayout) findViewById(cardIds[cardIndexes[2]]);
		cardLayout4 = (RelativeLayout) findViewById(cardIds[cardIndexes[3]]);

		// Card 1 picks its target from isFirstMoveEntry: until the flag is cleared it goes to goal
		// setup, then to the walking entry page.
		cardLayout1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				if (isFirstMoveEntry()) {
					intent = new Intent(FetchRicePage3.this,
							MoveGoalActivity.class);
				} else {
					intent = new Intent(FetchRicePage3.this,
							MoveEntryActivity.class);
				}
				startActivity(intent);
			}
		});

		cardLayout2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FetchRicePage3.this,
						RiceCardPage.class);
				startActivity(intent);
			}
		});

		cardLayout3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FetchRicePage3.this,
						RiceKnowActivity.class);
				startActivity(intent);
			}
		});

		cardLayout4.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FetchRicePage3.this,
						RiceChatPage.class);
				startActivity(intent);
			}
		});

		stepText = (TextView) findViewById(cardTextIds[cardIndexes[0]]);
		signText = (TextView) findViewById(cardTextIds[cardIndexes[1]]);
		answerText = (TextView) findViewById(cardTextIds[cardIndexes[2]]);
		contactText = (TextView) findViewById(cardTextIds[cardIndexes[3]]);
		// Only the clock-in card shows its content line, used for the streak count; the other
		// content lines are hidden below.
		continueText = (TextView) findViewById(cardContentIds[cardIndexes[1]]);

		findViewById(cardContentIds[cardIndexes[0]]).setVisibility(View.GONE);
		findViewById(cardContentIds[cardIndexes[1]]).setVisibility(
				View.VISIBLE);
		findViewById(cardContentIds[cardIndexes[2]]).setVisibility(View.GONE);
		findViewById(cardContentIds[cardIndexes[3]]).setVisibility(View.GONE);

		((TextView) findViewById(cardNameIds[cardIndexes[0]]))
				.setText("米有氧");
		((TextView) findViewById(cardNameIds[cardIndexes[1]]))
				.setText("米早起");
		((TextView) findViewById(cardNameIds[cardIndexes[2]]))
				.setText("米知");
		((TextView) findViewById(cardNameIds[cardIndexes[3]]))
				.setText("米聊聊");

		initialized = true;
		// Fills the card texts once the views exist, and sets the message red dot without waiting
		// for an event.
		refreshCardTexts();
		updateRedDot3();

		rootView = findViewById(R.id.rl_fetchroot);

		// 检查账号登录情况
		loginRoot = findViewById(R.id.rl_login_root);
		loginMark = findViewById(R.id.iv_login_mark);
		loginMark.setOnClickListener(this);

		// The layout listener gets this activity so it can act once the root view has been laid
		// out.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
				new LoginLayoutListener(this));

		findViewById(R.id.rl_btn_1).setOnClickListener(this);
		((ImageView) findViewById(R.id.btn_2))
				.setImageResource(R.drawable.bottom_bar_fetchrice_click);
		((TextView) findViewById(R.id.tv_2)).setTextColor(getResources()
				.getColor(R.color.orange1));
		findViewById(R.id.rl_btn_3).setOnClickListener(this);
		findViewById(R.id.rl_btn_4).setOnClickListener(this);

		// Paired with the unregister in onStop; onResume registers again after a stop.
		EventBus.getDefault().register(this);
		DateUtils.mainPageCreated = true;
		FetchRiceCache.fetchPageCreated = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private long lastBackPressTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {

			// Two back presses within 3000 ms exit. Example: a press at t=10000 shows the toast
			// and stores 10000; a press at t=12000 gives 2000, so the app exits. With the field
			// still 0, the first press always shows the toast.
			if ((System.currentTimeMillis() - lastBackPressTime) > 3000) {
				ToastHelper.showToast(getApplicationContext(), R.string.back_exit_toast);
				lastBackPressTime = System.currentTimeMillis();
			} else {
				FetchRiceCache.exitApp(this);
			}

			// Consumes the back key so the activity is not finished the normal way.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Passing 0 for both animations shows this activity again with no transition.
		overridePendingTransition(0, 0);
		updateRedDot3();
		updateRedDot4();
	}

	@Override
	public void onResume() {
		// Runs before anything else in onResume so the card texts below read reloaded data.
		if (FetchRiceCache.needReload) {
			FetchRiceCache.reload(this);
		}

		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("has_show_guide_rice", true).commit();

		// Guests see the login panel; signed-in users get it hidden but still laid out (INVISIBLE,
		// not GONE).
		if (AccountManager.getInstance().isGuest()) {
			loginRoot.setVisibility(View.VISIBLE);
		} else {
			loginRoot.setVisibility(View.INVISIBLE);
		}

		if (initialized) {
			refreshCardTexts();
		}
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		updateRedDot4();
		super.onResume();
	}

	@Override
	public void onStop() {
		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	// =================== Event method ========================

	public void onEventMainThread(MoveDataEvent event) {
		refreshCardTexts();
	}

	public void onEventMainThread(PullMessageEvent event) {
		updateRedDot3();
	}

	private void updateRedDot3() {
		// The message data is refreshed first, so hasNewMessage is read from current data.
		DataRefresher.refresh();
		if (DataRefresher.hasNewMessage()) {
			findViewById(R.id.red_dot3).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.red_dot3).setVisibility(View.INVISIBLE);
		}
	}

	private void updateRedDot4() {
		if (UpdateChecker.hasNewVersion()) {
			findViewById(R.id.red_dot4).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.red_dot4).setVisibility(View.INVISIBLE);
		}
	}

	// =================== normal method ========================

	private void refreshCardTexts() {
		// Until the walking goal has been set, the card only prompts for it and the step record is
		// not read.
		if (isFirstMoveEntry()) {
			stepText.setText("进入设置每天步行目标");
		} else {
			int todayStepCnt = RiceDataManager.getInstance().getTodayRecord().getStepCount();
			// Percentage of the goal, using integer division. Example: 6000 steps with a goal of
			// 5000 gives 600000/5000 = 120, which meets the 100 check.
			int complishCnt = todayStepCnt
					* 100
					/ RiceDataManager.getInstance().getTodayRecord().getStepGoal();
			// A record dated today always shows the plain step count. Only a record from another
			// day that reached 100% shows the "can collect rice" text.
			if (DateUtils
					.isToday(RiceDataManager.getInstance().getTodayRecord().getRecordTime())) {
				stepText.setText("今天走了" + todayStepCnt + "步");
			} else if (complishCnt >= 100) {
				stepText.setText(todayStepCnt + "步，可进入获米");
			} else {
				stepText.setText("今天走了" + todayStepCnt + "步");
			}
		}

		// A stored time of 0 is the preference default, meaning no clock-in was ever recorded.
		if (getLastCardTime() == 0) {
			signText.setText("早起打卡赚米");
		} else if (DateUtils.isToday(getLastCardTime())) {
			signText.setText("已打卡，今天加油哦！");
		} else if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < 5) {
			signText.setText("晚安，记得早起打卡哈！");
		} else {
			signText.setText("快起床打卡啦");
		}

		// With no finished and no pending tasks, no contacts are set up yet, so the card asks the
		// user to add them.
		if (ChatTaskStats.getFinishedTaskCount(this) + ChatTaskStats.getPendingTaskCount(this) == 0) {
			contactText.setText("进入设置联系人");
		} else {
			int copyTaskCnt = ChatTaskStats.getRemainingCallCount(this);
			if (copyTaskCnt == 0) {
				contactText.setText("本周打完所有电话了");
			} else {
				String str = "还要给%1$d人打电话";
				// The %1$d slot takes the remaining call count; 3 becomes "还要给3人打电话".
				str = String.format(str, copyTaskCnt);
				contactText.setText(str);
			}
		}

		// The quiz result is shown only when the last answer time is today. The 0 default is never
		// today, so a user who has never answered sees the "not answered yet" text.
		if (DateUtils.isToday(DonateApplication.getInstance()
				.getSharedPreferences("rice_know", Context.MODE_PRIVATE)
				.getLong("last_ans_time", 0))) {
			if (getSharedPreferences("rice_know", Context.MODE_PRIVATE)
					.getBoolean("ans_yes_no", false)) {
				answerText.setText("恭喜，今天答对了！");
			} else {
				answerText.setText("可惜答错了，明天加油！");
			}
		} else {
			answerText.setText("今日还没答题呢");
		}
		// The streak count defaults to 0 days when nothing is stored yet.
		continueText.setText("连续"
				+ DonateApplication
						.getInstance()
						.getSharedPreferences("rice_card", Context.MODE_PRIVATE)
						.getInt("continue_days", 0) + "天");
	}

	// =========== static methods =================
	private static Long getLastCardTime() {
		// Returns the stored clock-in time, or 0 when none was saved.
		return DonateApplication.getInstance()
				.getSharedPreferences("rice_card", Context.MODE_PRIVATE)
				.getLong("last_card_time", 0);
	}

	static boolean isFirstMoveEntry() {
		// Defaults to true, so a fresh install counts as the first walking entry until the flag is
		// written false.
		return DonateApplication
				.getInstance()
				.getSharedPreferences("rice_donate", Context.MODE_PRIVATE)
				.getBoolean("move_first_entry", true);
	}

	// ============== onClick listener ===================
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_btn_1:
		case R.id.rl_btn_2:
		case R.id.rl_btn_3:
		case R.id.rl_btn_4:
			// All four tab ids go to one shared tab handler, which receives the clicked id.
			FetchRiceCache.onBottomTabClick(this, v.getId());
			break;

		case R.id.rl_login_root:
			// Tapping the dimmed area tucks the panel away: the background turns transparent and
			// the root stops taking clicks, so the cards behind it can be used.
			loginPanelOpen = true;
			loginRoot.setBackgroundColor(Color
					.parseColor("#00000000"));
			loginRoot.setOnClickListener(null);
			loginRoot.setClickable(false);
			// Slides the mark left by 75% of its own width over 300 ms; the listener, given this
			// activity, handles what follows the slide.
			final Animation retractAnim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, -0.75f,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0);
			retractAnim.setDuration(300);
			retractAnim.setAnimationListener(new LoginRetractAnimationListener(this));

			loginMark.startAnimation(retractAnim);
			break;
		case R.id.iv_login_mark:
			// An open panel is closed: the background turns translucent black, root clicks are
			// taken again, and the mark slides back from -75% to its rest place.
			if (loginPanelOpen) {
				loginPanelOpen = false;
				loginRoot.setBackgroundColor(Color
						.parseColor("#8A000000"));
				loginRoot.setOnClickListener(this);
				loginMark.setPadding(0, 0, 0, 0);
				final Animation expandAnim = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, -0.75f,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0);
				expandAnim.setDuration(300);

				loginMark.startAnimation(expandAnim);
			} else {
				// From the closed state a click leaves the panel tucked in, with the padding
				// applied at once, and opens the login page.
				loginPanelOpen = true;
				loginRoot.setBackgroundColor(Color
						.parseColor("#00000000"));
				loginRoot.setOnClickListener(null);
				loginRoot.setClickable(false);
				loginMark.setPadding(loginPadding, 0, 0, 0);
				ToastHelper.showTip(this, "登录注册", false);
				// 登录/注册页面
				Intent intent = new Intent(this, LoginPage.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_card1:
			startActivity(isFirstMoveEntry() ? new Intent(this,
					MoveGoalActivity.class) : new Intent(this,
					MoveEntryActivity.class));
			break;
		case R.id.rl_card2:
			startActivity(new Intent(this, RiceCardPage.class));
			break;
		case R.id.rl_card3:
			startActivity(new Intent(this, RiceKnowActivity.class));
			break;
		case R.id.rl_card4:
			startActivity(new Intent(this, RiceChatPage.class));
			break;
		default:
			break;
		}
	}

}
