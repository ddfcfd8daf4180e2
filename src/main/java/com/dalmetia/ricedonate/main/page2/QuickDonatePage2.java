/*
 * Screen that lets the user donate all of their current rice to one project in a single tap.
 * onResume registers with EventBus and calls loadData. loadData either binds the program held in
 * DonateCache and starts the pie progress animation, or fetches the program from the server.
 * onClick routes taps to the donate, rank, sign-in, comment, share and navigation actions, and
 * each request first shows the one shared loading dialog. The pie animation runs through message
 * 11 on the page handler, so resetViews clears that message before a new animation starts and
 * again on pause and destroy.
 */
package com.dalmetia.ricedonate.main.page2;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.preference.PreferenceStore;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.AlertDialogBuilder;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.CustomScrollView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.PieDiagramView;
import com.dalmetia.ricedonate.framework.widgets.PieItem;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.im.UserInfoActivity2;
import com.dalmetia.ricedonate.institution.navigator.InstitutionNavigator;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageEvent;
import com.dalmetia.ricedonate.program.model.DonateCache;
import com.dalmetia.ricedonate.program.model.ProgramEvent;
import com.dalmetia.ricedonate.program.model.ProgramInfo;
import com.dalmetia.ricedonate.program.model.ProgramTip;
import com.dalmetia.ricedonate.program.model.ShareUtil;
import com.dalmetia.ricedonate.program.page.QuickDonateResultPage2;
import com.dalmetia.ricedonate.refresh.DataRefresher;
import com.dalmetia.ricedonate.util.ToastUtil;
import com.torletor.demo.frame.SocialShareHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.greenrobot.event.EventBus;

/**
 * 快速捐赠页面
 * 
 */
public class QuickDonatePage2 extends MBaseActivity implements View.OnClickListener {

	View errorMask;
	PreferenceStore store;
	ProgramInfo program;

	/**
	 * Holds the start and end percent and the fast and slow step sizes that showProgress sets for
	 * each animation run.
	 */
	ShareUtil progressModel = new ShareUtil();

	private SocialShareHelper shareHelper;
	private ImageView userInfoIcon;
	PieDiagramView pieView = null;
	private PieDiagramView pieBgView = null;
	private PieDiagramView pieBgLineView = null;

	private TextView riceNow;
	private TextView itemDes;
	private TextView donateRice;
	private TextView programTitle;
	private TextView programDetail;
	private TextView peopleNum;
	private TextView donateAim;
	private TextView deadlineTime;

	private ImageView barnSharp;

	private RelativeLayout barnDialog;
	private TextView barnText;
	private TextView myRice;
	private ImageView checkinIcon;
	private ImageView barnDetail;
	private LinearLayout moreLayout;

	CustomScrollView rootScroll;
	View contentLayout;
	TextView ratioTip;
	TextView ratioTipNow;

	/**
	 * Created in onCreate, and the other methods use it without a null check, so none of them may
	 * run before onCreate.
	 */
	Handler handler = null;

	LoadingDialog loadingDialog;

	/**
	 * Start times of the latest sign-in, comment and rank requests; each request's callback
	 * receives the same value.
	 */
	long signinTime;
	long commentTime;
	long rankTime;
	private boolean cacheFlag = false;
	/**
	 * Compared with the current time in loadData; a value of 0 counts as never loaded.
	 */
	long lastLoadTime = 0; // 上次加载项目的时间。

	/**
	 * Pie angles in degrees, derived from percentages in showProgress.
	 */
	int startAngle;
	int endAngle;
	float sweepAngle;

	Animation showAnimation;
	Animation scaleAnimation;

	/**
	 * 百分比文字，保留两位小数
	 */
	private static String formatPercent(float percent) {
		// Fixing both the minimum and maximum digits always gives exactly two decimals, so 12.5
		// becomes "12.50%"; separators follow the default locale.
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);
		return new StringBuilder(String.valueOf(format.format(percent))).append("%").toString();
	}

	final void loadData() {
		// Clears any running animation before the views are rebound.
		resetViews();
		cacheFlag = DonateCache.cacheFlag; // 读取数据。
		// A cached program older than 300000 ms (five minutes), or one with no load time on
		// record, is dropped so a fresh one is fetched.
		if (lastLoadTime == 0 || System.currentTimeMillis() - lastLoadTime > 300000) { // 超过5分钟则重新拉新的。
			DonateCache.program = null;
		}
		// 直接获取数据。
		program = DonateCache.program;
		if (program == null) {
			// With the cache flag set and no program, nothing is fetched; only the stored project
			// id is cleared.
			if (cacheFlag) {
				store.put("quick_donate_id_cached", "");
			} else {
				// 在线加载项目
				loadProgram();
			}
		} else {
			// Binding comes before the animation so the texts are in place when the pie starts
			// filling from 0.
			bindProgram(program);
			showProgress(0, program.progress);
		}
	}

	/**
	 * 动画显示
	 */
	final void showProgress(float from, float to) {
		// 必须先重置数据才能做动画
		resetViews();
		// Only from and to are used here, so the range just carries the two percents.
		ProgressRange showData = new ProgressRange((byte) 0);
		showData.from = from;
		showData.to = to;
		// Drops a pending animation step so two runs cannot overlap.
		handler.removeMessages(11);
		progressModel.setStartPercent(showData.from);
		progressModel.setEndPercent(showData.to);
		float dis = showData.to - showData.from;
		// 为总百分比的40%和【60%剩余百分比】*2完成的动画。
		progressModel.setFastStep(dis / 20 * 0.4f);
		progressModel.setSlowStep(dis * 0.6f * 2 / 400);
		List<PieItem> fgArray = new ArrayList<PieItem>();
		// The foreground slice is sized to the target percent, and the visible part is then
		// limited to the start angle; 25% gives (int)(90 + 0.5) = 90 degrees.
		fgArray.add(new PieItem(Color.parseColor("#F16400"), (int) (showData.to / 100f * 360 + 0.5f)));
		pieView.setData(fgArray);
		startAngle = (int) (showData.from * 360 / 100f + 0.5f);
		endAngle = (int) (showData.to * 360 / 100f + 0.5f);
		sweepAngle = endAngle - startAngle;
		// Shows only the part up to the start angle; message 11 carries that angle in arg1 as the
		// first step.
		pieView.updateVisibleSlices(0, startAngle);
		Message msg = handler.obtainMessage(11);
		msg.arg1 = startAngle;
		msg.sendToTarget();
		ratioTip.setVisibility(View.VISIBLE);
		ratioTipNow.setVisibility(View.VISIBLE);
		// The content block is hidden while the percent tips show, the opposite of what resetViews
		// sets.
		contentLayout.setVisibility(View.INVISIBLE);
	}

	private void donate(int rice) {
		// Shows the loading dialog with no cancel listener, so no cancel handler is attached for a
		// donation.
		showLoading(null);
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		// Uses program.id, so a program must be loaded; onClick only gets here when program is
		// non-null.
		params.put("project_id", String.valueOf(program.id));
		params.put("rice", String.valueOf(rice));
		params.put("from_module", "7");
		params.put("stats", "1");
		RequestManager.getInstance().request(18, params, new DonateCallback(this));
	}

	/**
	 * 更新粮仓
	 * 
	 * @param rice
	 *            当前用户米粒数量
	 * @param isExpired
	 *            即将过期
	 * @param time
	 *            截至时间
	 */
	final void updateMyRice(int rice, boolean isExpired, int time) {
		myRice.setText(new StringBuilder(String.valueOf(rice)).toString());
		if (isExpired) {
			myRice.setTextColor(Color.parseColor("#ff4e3a"));
			barnDetail.setVisibility(View.VISIBLE);
			// Within 86400 seconds (one day) the text says the rice expires tonight; otherwise it
			// asks the user to donate soon.
			if (time <= 86400) {
				barnText.setText("米袋满啦，今晚就过期啦！");
			} else {
				barnText.setText("米袋满啦，请尽快捐出！");
			}
		} else {
			// The detail icon is shown only while rice is near expiry, so its barn popup is
			// reachable only then.
			myRice.setTextColor(Color.parseColor("#bababa"));
			barnDetail.setVisibility(View.GONE);
		}
	}

	private void showLoading(DialogInterface.OnCancelListener cancel) {
		// One dialog is reused until hideLoading, which dismisses it and sets the field to null so
		// the next call creates a new one.
		if (null == loadingDialog) {
			loadingDialog = LoadingDialog.create(this);
		}
		// A null listener leaves the previous cancel listener on a reused dialog.
		if (null != cancel) {
			loadingDialog.setOnCancelListener(cancel);
		}
		loadingDialog.show();
	}

	private void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * 显示上一个项目的结果提示
	 */
	private void showTips(ProgramInfo project) {
		String pid = String.valueOf(project.id);
		// Stores this project's id; loadProgram sends it as project_id on the next fetch.
		store.put("quick_donate_id_cached", pid);
		ProgramTip tip = project.tip;
		if (tip != null) {
			((AsyncImageView) findViewById(R.id.av_tips_image_1)).setImageUrl(tip.imageUrl);
			// Status 1 shows the failure text saying the donated rice is returned; any other
			// status shows the success text.
			if (tip.status == 1) {
				((TextView) findViewById(R.id.tv_tips_content1)).setText("很遗憾，“" + tip.programTitle
						+ "”项目没有成功筹得足够的大米，已失败...你为该项目所捐大米将全部返还。");
			} else {
				((TextView) findViewById(R.id.tv_tips_content1)).setText("感谢！在大家的共同努力下“" + tip.programTitle
						+ "”项目已经筹米完成！");
			}
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append("接下来，让我们继续为");
			// begin and end bracket the next project's title, so only that part is colored orange.
			int begin = ssb.length();
			ssb.append("“" + tip.nextProgramTitle + "”");
			int end = ssb.length();
			ssb.append("项目筹满大米，快叫上小伙伴们一起来吧！");
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView) findViewById(R.id.tv_tips_content2)).setText(ssb);
			findViewById(R.id.rl_tips).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_tips_content).setOnClickListener(new TipContentClickListener());
			findViewById(R.id.tv_more).setOnClickListener(new TipMoreClickListener(this, tip));
		}
	}

	private void bindProgram(ProgramInfo project) {
		// Gender 2 picks the girl icons and any other value the boy icons; the "new" variant shows
		// when DataRefresher reports new "friend" data.
		if (AccountManager.getInstance().getGender() == 2) {
			if (DataRefresher.getInstance().hasNew("friend")) {
				userInfoIcon.setImageResource(R.drawable.icon_userinfo_girl_new);
			} else {
				userInfoIcon.setImageResource(R.drawable.icon_userinfo_girl);
			}
		} else {
			if (DataRefresher.getInstance().hasNew("friend")) {
				userInfoIcon.setImageResource(R.drawable.icon_userinfo_boy_new);
			} else {
				userInfoIcon.setImageResource(R.drawable.icon_userinfo_boy);
			}
		}
		riceNow.setText("" + project.myRice);
		updateMyRice(project.myRice, project.riceFull, project.riceExpireTime);
		programTitle.setText(project.title);
		SpannableStringBuilder detail = new SpannableStringBuilder();
		detail.append(project.detailHead);
		// Only the detail head, from 0 to headEnd, is colored orange; the detail body keeps the
		// default color.
		int headEnd = detail.length();
		detail.append(project.detail);
		detail.length();
		detail.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), 0, headEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		programDetail.setText(detail);
		// With no rice the line shows the project's progress percent; otherwise it shows the
		// equivalent text for the user's rice.
		if (project.myRice == 0) {
			SpannableStringBuilder ssb = new SpannableStringBuilder();
			ssb.append("项目进度");
			int begin = ssb.length();
			ssb.append(project.progress + "%");
			int end = ssb.length();
			ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			itemDes.setText(ssb);
		} else {
			itemDes.setText("约" + project.equivalent);
		}
		donateRice.setText("" + project.donatedRice);
		peopleNum.setText("" + project.peopleNum);
		donateAim.setText(ToastHelper.formatNumber(project.aimRice, 6, "粒米"));
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(2);
		String percentText = format.format(project.progress) + "%";
		// Both branches round up: 90000 s gives 90000/86400 + 1 = 2 days, and 3000 s gives 0 + 1 =
		// 1 hour. Exactly 86400 s falls into the hour branch as 25 hours, and 0 shows 0 days.
		deadlineTime.setText(project.remainSeconds == 0 ? ToastHelper.formatNumber(0, 5, "天") : (project.remainSeconds > 86400 ? //
				ToastHelper.formatNumber(((project.remainSeconds / 86400) + 1), 5, "天") : ToastHelper.formatNumber((project.remainSeconds / 3600) + 1, 5, "小时")));
		if (project.checkedIn) {
			checkinIcon.setImageResource(R.drawable.icon_checkin);
		} else {
			checkinIcon.setImageResource(R.drawable.icon_checkin_focus);
		}
	}

	final void hideTips() {
		// Any exception from the tip views is swallowed, so this can be called even when the tips
		// were never shown.
		try {
			findViewById(R.id.rl_tips).setVisibility(View.INVISIBLE);
			((AsyncImageView) findViewById(R.id.av_tips_image_1)).setImage(null);
		} catch (Exception e) {
		}
	}

	final void loadComments(int pid) {
		showLoading(new CommentsCancelListener(this));
		// The field and the callback get the same start time.
		long oldTime = commentTime = System.currentTimeMillis();

		Map<String, String> params = new HashMap<String, String>();
		params.put("project_id", String.valueOf(pid));

		// Each project has its own preferences file, and the first visit sends 0 as
		// last_comment_time.
		SharedPreferences pref = getSharedPreferences("last_comment_time_" + pid, 0);
		long last_comment_time = pref.getLong("last_comment_time", 0);
		params.put("last_comment_time", new StringBuilder(String.valueOf(last_comment_time)).toString());

		if (AccountManager.getInstance().isLogin()) { // 仅在登录状态传 uid
			params.put("uid", AccountManager.getInstance().getUid());
		}
		RequestManager.getInstance().request(2, params, new CommentsCallback(this, oldTime));
	}

	private void resetViews() {
		// Removing message 11 before clearing the animations and visibility stops a queued step
		// from redrawing after the reset.
		handler.removeMessages(11);
		ratioTip.clearAnimation();
		contentLayout.clearAnimation();
		ratioTip.setVisibility(View.INVISIBLE);
		ratioTipNow.setVisibility(View.INVISIBLE);
		contentLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 加载项目
	 */
	private void loadProgram() {
		showLoading(new ProgramCancelListener(this));
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		// project_id is sent only when showTips stored a non-empty id; otherwise the request
		// carries just the uid.
		String pid = store.get("quick_donate_id_cached");
		if (!TextUtils.isEmpty(pid)) {
			params.put("project_id", pid);
		}
		RequestManager.getInstance().request(15, params, new ProgramCallback(this));
	}

	private void openResultPage() {
		Intent intent = new Intent(this, QuickDonateResultPage2.class);
		intent.putExtra("intent_key_program_id", program.id);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void onEventMainThread(PullMessageEvent event) {
		// Rebinds the program so the user icon picks up the new "friend" state from DataRefresher.
		if (program != null) {
			bindProgram(program);
		}
	}

	public void onEventMainThread(ProgramEvent event) {
		ToastUtil.show(this, "QuickDonate", "" + event.label);
	}

	public void onEventMainThread(ToastHelper event) {
		loadData();
	}

	@Override
	public void onClick(View v) {
		// While no program is loaded, a tap on any view except the load-fail button starts loading
		// the program instead of doing its own action.
		if (v.getId() != R.id.ll_load_fail && program == null) {
			loadProgram();
		} else {
			switch (v.getId()) {
			case R.id.ll_load_fail: {
				loadProgram();
			}
				break;
			case R.id.iv_barn_detail: {
				// The page is scrolled to the top first, so the popup pointer lines up with the
				// detail icon's on-screen x plus 6 px.
				rootScroll.scrollTo(0, 0);
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(barnSharp.getLayoutParams());
				int[] location = new int[2];
				barnDetail.getLocationOnScreen(location);
				params.setMargins(location[0] + 6, 0, 0, 0);
				barnSharp.setLayoutParams(params);
				barnDialog.setVisibility(View.VISIBLE);

				break;
			}
			case R.id.iv_share_btn: {
				ShareUtil.share(shareHelper, program.shareInfo, this);
				break;
			}
			case R.id.iv_donate_btn: {
				// Captured as final so the confirm listener donates the amount read at tap time.
				final int rice = program.myRice;
				// 0 rice only shows an info dialog; 2000 or more asks for confirmation first;
				// anything else is donated at once.
				if (rice == 0) { // 米粒的个数为0
					new AlertDialogBuilder(this).setTitle("没有米粒了").//
							setMessage("米粒不足，快去“赚取大米”页获得大米吧").//
							setPositiveButton("确定", (DialogInterface.OnClickListener) null).create().show();
					break;
				}
				if (rice >= 2000) {
					new AlertDialogBuilder(this).setTitle("好多米").//
							setMessage("米豪，是否确定捐出所有大米？").//
							setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									donate(rice);
								}
							}).//
							setNegativeButton("取消", null).create().show();
					break;
				}
				donate(rice);
				break;
			}
			case R.id.ll_userinfo: {
				if (AccountManager.getInstance().isInstitution()) {
					InstitutionNavigator.getInstance().open(this, 2, AccountManager.getInstance().getUid());
				} else {
					Intent intent = new Intent(QuickDonatePage2.this, UserInfoActivity2.class);
					intent.putExtra("is_myself", true);
					startActivity(intent);
				}
				break;
			}
			case R.id.ll_rank_btn: {
				if (null != program) {
					int pid = program.id;
					showLoading(new RankCancelListener(this));
					Map<String, String> params = new HashMap<String, String>();
					params.put("uid", AccountManager.getInstance().getUid());
					params.put("project_id", String.valueOf(pid));
					// Requests the first page of the ranking, at most 30 entries from offset 0.
					params.put("start", String.valueOf(0));
					params.put("limit", String.valueOf(30));
					long oldTime = rankTime = System.currentTimeMillis();
					RequestManager.getInstance().request(131, params, new RankCallback(this, oldTime));
				}
				break;
			}
			case R.id.ll_signin: {
				showLoading(new SigninCancelListener(this));
				// The timestamp is kept in signinTime and also passed to the callback.
				long oldTime = signinTime = System.currentTimeMillis();
				Map<String, String> params = new HashMap<String, String>();
				params.put("uid", AccountManager.getInstance().getUid());
				RequestManager.getInstance().request(47, params, new SigninCallback(this, oldTime));
				break;
			}
			case R.id.tv_program_title:
			case R.id.tv_program_detail:
			case R.id.tv_program_detail_more:
				if (null != program) {
					loadComments(program.id);
				}
				break;
			case R.id.tv_tips_close:
			case R.id.iv_tips_close:
				hideTips();
				break;
			case R.id.ll_more: {
				Intent intent = new Intent(this, FaqWebViewActivity.class);
				intent.putExtra("url_name", "level_explain_url");
				intent.putExtra("is_no_commit", true);
				startActivity(intent);
				break;
			}
			case R.id.tv_barn_dismiss:
			case R.id.tv_barn_dismiss2: {
				barnDialog.setVisibility(View.GONE);
				break;
			}
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_donate_page);
		// The handler is created before anything else in onCreate, so later calls such as
		// resetViews can use it.
		handler = new PageHandler(this, this);
		shareHelper = new SocialShareHelper();
		shareHelper.attachActivity(this);
		store = new PreferenceStore(this);
		errorMask = findViewById(R.id.ll_error_mask);
		errorMask.findViewById(R.id.ll_load_fail).setOnClickListener(this);
		findViewById(R.id.iv_donate_success); // 捐赠成功

		scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.quick_donate_scale_anim);
		showAnimation = AnimationUtils.loadAnimation(this, R.anim.show_anim);
		scaleAnimation.setAnimationListener(new ScaleAnimationListener(this));

		findViewById(R.id.v_detail_area);
		rootScroll = (CustomScrollView) findViewById(R.id.sv_root);
		// The asset font is applied to the number texts below.
		Typeface typeface = Typeface.createFromAsset(getAssets(), "Number.ttf");
		userInfoIcon = (ImageView) findViewById(R.id.iv_userinfo);

		contentLayout = findViewById(R.id.ll_content);
		ratioTip = (TextView) findViewById(R.id.tv_ratio_tip);
		ratioTip.setTypeface(typeface);
		ratioTipNow = (TextView) findViewById(R.id.tv_ratio_tip_now);
		ratioTip.setTypeface(typeface);
		riceNow = (TextView) findViewById(R.id.tv_rice_now);
		riceNow.setTypeface(typeface);
		donateRice = (TextView) findViewById(R.id.tv_donate_rice);
		itemDes = (TextView) findViewById(R.id.tv_item_des);
		programTitle = (TextView) findViewById(R.id.tv_program_title);
		programTitle.setOnClickListener(this);
		programDetail = (TextView) findViewById(R.id.tv_program_detail);
		programDetail.setOnClickListener(this);
		findViewById(R.id.tv_program_detail_more).setOnClickListener(this);
		peopleNum = (TextView) findViewById(R.id.tv_people_num);
		peopleNum.setTypeface(typeface);
		donateAim = (TextView) findViewById(R.id.tv_donate_aim);
		donateAim.setTypeface(typeface);
		deadlineTime = (TextView) findViewById(R.id.tv_deadline_time);
		deadlineTime.setTypeface(typeface);
		findViewById(R.id.iv_donate_btn).setOnClickListener(this);
		findViewById(R.id.iv_tips_close).setOnClickListener(this);
		findViewById(R.id.tv_tips_close).setOnClickListener(this);
		findViewById(R.id.ll_signin).setOnClickListener(this);
		checkinIcon = (ImageView) findViewById(R.id.iv_checkin);
		findViewById(R.id.ll_rank_btn).setOnClickListener(this);
		findViewById(R.id.ll_userinfo).setOnClickListener(this);

		barnText = (TextView) findViewById(R.id.tv_barn);
		barnSharp = (ImageView) findViewById(R.id.iv_barn_sharp);
		moreLayout = (LinearLayout) findViewById(R.id.ll_more);
		moreLayout.setOnClickListener(this);
		barnDialog = (RelativeLayout) findViewById(R.id.rl_barn_dialog);
		myRice = (TextView) findViewById(R.id.tv_my_rice);
		barnDetail = (ImageView) findViewById(R.id.iv_barn_detail);
		barnDetail.setOnClickListener(this);
		findViewById(R.id.tv_barn_dismiss).setOnClickListener(this);
		findViewById(R.id.tv_barn_dismiss2).setOnClickListener(this);

		pieView = (PieDiagramView) findViewById(R.id.pv_pie);
		// All three pie layers use the same start angle of -91 degrees so their slices line up.
		pieView.setStartAngle(-91);
		List<PieItem> fgArray = new ArrayList<PieItem>();
		// The foreground starts at 0 degrees; showProgress later sets its real size.
		fgArray.add(new PieItem(Color.parseColor("#F16400"), 0));
		pieView.setData(fgArray);

		pieBgView = (PieDiagramView) findViewById(R.id.pv_pie_bg);
		pieBgView.setStartAngle(-91);
		List<PieItem> bgArray = new ArrayList<PieItem>();
		// The background and its outline layer are full 360 degree circles behind the progress
		// slice.
		bgArray.add(new PieItem(Color.parseColor("#ffe990"), 360));
		pieBgView.setData(bgArray);

		pieBgLineView = (PieDiagramView) findViewById(R.id.pv_pie_bg_line);
		pieBgLineView.setStartAngle(-91);
		List<PieItem> bglArray = new ArrayList<PieItem>();
		bglArray.add(new PieItem(Color.parseColor("#f7d85c"), 360));
		pieBgLineView.setData(bglArray);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		shareHelper.release();
		// Removes every handler message code the page uses, so no queued message reaches the page
		// after destroy.
		handler.removeMessages(1);
		handler.removeMessages(2);
		handler.removeMessages(9);
		handler.removeMessages(10);
		handler.removeMessages(11);
		handler.removeMessages(12);
		handler.removeMessages(13);
		handler.removeMessages(14);
		handler.removeMessages(15);
		handler.removeMessages(20);
		resetViews();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with register in onResume, so page events arrive only while the page is in the
		// foreground.
		EventBus.getDefault().unregister(this);
		resetViews();
		hideTips();
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
		// Data is checked on every resume, and the five-minute rule in loadData decides whether it
		// is fetched again.
		loadData();
	}
}
