/*
 * Shows one donation program's web page in a WebView, with a title bar for back, share, comments
 * and favorites, and a bottom bar for rating the program with one to five stars. The program and
 * its share data are read from DonateCache, and onCreate closes the screen if either is missing.
 * The field donateState holds where the bottom bar is: 1 shows the rate button, 2 shows the open
 * star panel, 3 shows a submitted score as small stars, and 4 keeps the bar hidden. onClick and
 * onBackPressed move between these states. Network calls go through RequestManager, which hands
 * the results to callback objects that receive this activity.
 */
package com.dalmetia.ricedonate.program.web;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.common.DateUtils;
import com.dalmetia.ricedonate.util.ToastUtil;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.message.page.MessageActivity;
import com.dalmetia.ricedonate.program.comment.CommentPage;
import com.dalmetia.ricedonate.program.model.DonateCache;
import com.dalmetia.ricedonate.program.model.Program;
import com.dalmetia.ricedonate.program.model.ProgramEvent;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.program.model.ShareUtil;
import com.torletor.demo.frame.SocialShareHelper;

import de.greenrobot.event.EventBus;

import java.util.HashMap;

public class ProgramDetailWebPage extends MBaseActivity implements View.OnClickListener{
	Program program;
	ImageView favButton;
	ImageView commentButton;
	private TextView donateText;
	private ImageView donateIcon;
	private LinearLayout donateLayout;
	/**
	 * Bottom bar state: 0 at start, 1 for the rate button, 2 for the open star panel, 3 for a
	 * score already given, 4 for a user who has not donated to a program that can be rated.
	 */
	private int donateState = 0;
	/**
	 * Stars the user has picked, from 1 to 5; 0 means none yet, and submitting is refused while it
	 * is 0.
	 */
	int userScore = 0;
	Handler handler = null;
	public WebView webView = null;
	String url = "";
	private String pageType = "";
	ProgressBar progressBar = null;
	/**
	 * Large stars the user taps to score; index i is star i+1, and setScore colors them.
	 */
	private ImageView[] starImages = new ImageView[5];
	private ImageView[] smallStarImages = new ImageView[5];
	/**
	 * Checked by onBackPressed: while it is true, back closes the page instead of going back in
	 * the WebView history.
	 */
	boolean loadFailed;
	private boolean hasComment = true;
	private boolean hasFav = true;
	private SocialShareHelper shareHelper;
	private ShareInfo shareInfo;
	private LoadingDialog loadingDialog;
	/**
	 * Time the donor-list request was sent, passed to its callback together with the request.
	 */
	long requestTime;
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// While the star panel is open, back only closes it and returns to the rate button
			// without leaving the page.
			if (donateState == 2) {
				donateState = 1;
				showScoreButton();
				return;
			}
			if (webView.canGoBack()) {
				webView.goBack();
			} else {
				// If the main page is not running, MessageActivity is started before finishing so
				// the user still has a screen to return to.
				if (!DateUtils.mainPageAlive) {
					Intent messageIntent = new Intent(ProgramDetailWebPage.this,MessageActivity.class);
					messageIntent.putExtra("jump_page_tag", 0);
					startActivity(messageIntent);
				}
				finish();
			}
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			break;
		case R.id.iv_star1:
			setScore(1);
			break;
		case R.id.iv_star2:
			setScore(2);
			break;
		case R.id.iv_star3:
			setScore(3);
			break;
		case R.id.iv_star4:
			setScore(4);
			break;
		case R.id.iv_star5:
			setScore(5);
			break;
		case R.id.ll_donate:
			// Tapping the bottom bar does something different in each state: state 0 loads donors,
			// state 1 opens the star panel, state 2 submits the score. States 3 and 4 do nothing.
			switch (donateState) {
			case 0:
			{   
		    	// The loading dialog gets a cancel listener tied to this activity, and the request
		    	// time is recorded just below.
		    	showLoading(new LoadingCancelListener(this));
				requestTime = System.currentTimeMillis();
		    	HashMap<String, String> p;
				p = new HashMap<String, String>();
				p.put("uid", AccountManager.getInstance().getUid());
				p.put("start", "0");
				p.put("limit", "6");
				p.put("project_id", String.valueOf(program.id));
				// Asks for the first page of donors, starting at 0 with at most 6 entries, for
				// this program.
				RequestManager.getInstance().request(4, p, new DonorListCallback(this, requestTime));
				break;
			}
			case 1:
			    // Moves from state 1 to state 2: shows the submit text, hides the icon, and scales
			    // the star panel up from its center.
			    donateState = 2;
			    donateText.setText("点击提交");
				donateText.setVisibility(View.VISIBLE);
				donateIcon.setVisibility(View.GONE);
			    findViewById(R.id.rl_score).setVisibility(View.VISIBLE);
			    ScaleAnimation animation =new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			    animation.setDuration(300);
			    // setFillAfter keeps the panel at full size once the 300 ms animation ends.
			    animation.setFillAfter(true);
		    	findViewById(R.id.rl_score).setAnimation(animation);
		    	animation.start();
				break;
			case 2:
				// A score of 0 means no star was tapped, so the user sees a toast and nothing is
				// sent.
				if (userScore == 0){
					ToastHelper.show(this, "最低分1分，请打分后提交", false);
			    	return;
				}
				HashMap<String, String> param;
				param = new HashMap<String, String>();
				param.put("project_id", String.valueOf(this.program.id));
				param.put("uid", AccountManager.getInstance().getUid());
				param.put("score", String.valueOf(userScore));
				RequestManager.getInstance().request(13, param, new ScoreCallback(this));
				break;
			default:
				break;
			}
			break;
		case R.id.iv_share_btn:
			ShareUtil.share(shareHelper, shareInfo, this);
			break;
		case R.id.iv_comment_btn:
			long currentTime = System.currentTimeMillis();
			// Saves the time of this visit in a preference file named after the program id;
			// getLastCommentTime reads the same key.
			SharedPreferences need_display = getSharedPreferences(
					"last_comment_time_" + program.id, MODE_PRIVATE);
			Editor editor = need_display.edit();
			editor.putLong("last_comment_time", currentTime);
			editor.commit();
			// Puts the comment icon back to its normal image once the comments have been opened.
			commentButton.setImageResource(R.drawable.ic_top_bar_message_normal);
			
			Intent intent = new Intent(this,CommentPage.class);
			intent.putExtra("id_intent_key", program.id);
			startActivity(intent);
			break;
		case R.id.iv_fav_btn:
			 // Passes no cancel listener. dismissLoading drops the dialog each time, so a new
			 // dialog created here has no listener from before.
			 showLoading(null);
			 if (!program.isFav){
			    toggleFavorite(true);
			 } else {
			    toggleFavorite(false); 
			 }
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// The handler is made before anything else; onDestroy later removes its queued messages.
		handler = new DetailHandler(this,this);
		setContentView(R.layout.program_detail_web_page);
		Intent intent = getIntent();
		url = intent.getStringExtra("url_key");
		// A default address is used when no URL is passed, so the empty check below only catches
		// an empty string.
		if (url==null)
			url="http://www.charity-app.example";
		intent.getIntExtra("web_id", 0);
		pageType = intent.getStringExtra("page_type");
		if (pageType==null)
			pageType="";
		
		userScore = intent.getIntExtra("user_score", 0);
		
		/*
		 * 数据不完整，跳转进入不能显示
		 */
		if (TextUtils.isEmpty(url)) {
			ToastHelper.show(this, "抱歉，数据错误", false);
			finish();
			return;
		}
		// This screen cannot work without a program in DonateCache, so it closes with a toast.
		if (DonateCache.currentProgram == null){
			ToastHelper.show(this, "抱歉，详情数据获取失败", false);
			finish();
			return;
		}
		program = DonateCache.currentProgram;
		// A user who has not donated (extra 0 or absent) to a program that can be rated gets state
		// 4, which hides the bottom bar below.
		if (intent.getIntExtra("user_is_donate", 0) == 0 && program.scoreEnabled)
			donateState = 4;
		if (DonateCache.currentShareInfo != null)
			shareInfo = DonateCache.currentShareInfo;
		else{
			ToastHelper.show(this, "抱歉，详情分享数据获取失败", false);
			finish();
			return;
		}
		
		hasComment = intent.getBooleanExtra("has_comment", true);
		hasFav = intent.getBooleanExtra("has_fav", true);
	
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.iv_share_btn).setOnClickListener(this);
		donateLayout = (LinearLayout)findViewById(R.id.ll_donate);
	    donateLayout.setOnClickListener(this);
		donateText = (TextView)findViewById(R.id.tv_donate);
		donateIcon = (ImageView)findViewById(R.id.iv_donate);
		
		commentButton = (ImageView) findViewById(R.id.iv_comment_btn);
		commentButton.setOnClickListener(this);
		if (!hasComment)
			commentButton.setVisibility(View.GONE);
		favButton = (ImageView) findViewById(R.id.iv_fav_btn);
		favButton.setOnClickListener(this);
		if (program.isFav)
			favButton.setImageResource(R.drawable.ic_top_bar_fav_special);
		else
			favButton.setImageResource(R.drawable.ic_top_bar_fav_normal);

		if (!hasFav)
			favButton.setVisibility(View.GONE);
		findViewById(R.id.btn_back);
		TextView title = (TextView) findViewById(R.id.title);
		title.setText(pageType);
		
		starImages[0] = ((ImageView)findViewById(R.id.iv_star1));
		starImages[1] = ((ImageView)findViewById(R.id.iv_star2));
		starImages[2] = ((ImageView)findViewById(R.id.iv_star3));
		starImages[3] = ((ImageView)findViewById(R.id.iv_star4));
		starImages[4] = ((ImageView)findViewById(R.id.iv_star5));
		for (int i = 0; i < 5; i++){
			starImages[i].setOnClickListener(this);
		}
		
		smallStarImages[0] = ((ImageView)findViewById(R.id.iv_small_star1));
		smallStarImages[1] = ((ImageView)findViewById(R.id.iv_small_star2));
		smallStarImages[2] = ((ImageView)findViewById(R.id.iv_small_star3));
		smallStarImages[3] = ((ImageView)findViewById(R.id.iv_small_star4));
		smallStarImages[4] = ((ImageView)findViewById(R.id.iv_small_star5));
		// The bar shows only for a program that can be rated, on the feedback-report page, outside
		// state 4. There, a passed score of 0 shows the rate button, and a score such as 4 shows
		// four yellow small stars.
		if (program.scoreEnabled){
			if (pageType.equals("反馈报告") && donateState != 4){
			  if (userScore == 0)
				showScoreButton();
			  else
				showSmallStars(userScore);
			} else {
			  donateLayout.setVisibility(View.GONE);
			}
		} else {
			donateLayout.setVisibility(View.GONE);
		}

		// The feedback-report page hides comments and favorites, whatever the has_comment and
		// has_fav extras say.
		if (pageType.equals("反馈报告")){
			commentButton.setVisibility(View.GONE);
			favButton.setVisibility(View.GONE);
		}
		progressBar = (ProgressBar) findViewById(R.id.pbar_webloading);
		webView = (WebView) findViewById(R.id.webview);
		// Pages load without the cache and with JavaScript turned on.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocusFromTouch();
		webView.requestFocus();
		webView.setWebChromeClient(new ProgressChromeClient(this));
		webView.setWebViewClient(new PageWebViewClient(this));
		// Tapping the failure view runs the same load again.
		findViewById(R.id.ll_webload_fail).setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					loadWebPage();
				}
			});
		loadWebPage();
		
		shareHelper = new SocialShareHelper();
		shareHelper.init(this);
		
		 // Registers for ProgramEvent delivery to onEventMainThread; onDestroy unregisters.
		 EventBus.getDefault().register(this);
	} 
	
	/**
	 * Clears the chosen score, shows the rate button with the reward amount from preferences
	 * (empty if not stored), and sets state 1.
	 */
	private void showScoreButton(){
        userScore = 0;
        findViewById(R.id.rl_score).setVisibility(View.GONE);
		donateLayout.setVisibility(View.VISIBLE);
		SharedPreferences p = DonateApplication.getInstance().getSharedPreferences("rice_donate_pref", 0);
		String rice = p.getString("project_score_rice", "");
		donateText.setText("我要打分(+" + rice + ")");
		donateText.setVisibility(View.VISIBLE);
		donateIcon.setVisibility(View.VISIBLE);
		donateState = 1;
		hideScoreView();
	}
	
	/**
	 * Shows a submitted score in state 3. With s=3, stars 0 to 2 turn yellow and stars 3 and 4
	 * stay white.
	 */
	private void showSmallStars(int s){
		donateState = 3;
		findViewById(R.id.rl_score).setVisibility(View.GONE);
		
		findViewById(R.id.ll_small_star).setVisibility(View.VISIBLE);
		donateLayout.setBackgroundColor(Color.parseColor("#cc000000"));
		donateText.setVisibility(View.GONE);
		donateIcon.setVisibility(View.GONE);
		for (int i = 0; i < 5; i++){
		  if (i < s)
			smallStarImages[i].setImageResource(R.drawable.star_small_yellow);
		  else
			smallStarImages[i].setImageResource(R.drawable.star_small_white);
		}
		hideScoreView();
	}
	
	/**
	 * Reuses the current dialog if there is one, and keeps its old cancel listener when l is null.
	 */
	private void showLoading(DialogInterface.OnCancelListener l) {
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(this);
		}
		if (l != null) {
			loadingDialog.setOnCancelListener(l);
		}
		loadingDialog.show();
	}
	
	private void toggleFavorite(boolean isAcc){
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("project_id", String.valueOf(program.id));
		p.put("uid", AccountManager.getInstance().getUid());
		// A new favorite uses request 9 and removing one uses request 10; FavoriteCallback is told
		// which was sent.
		int requestType = isAcc ? 9 : 10;
		RequestManager.getInstance().request(requestType, p, new FavoriteCallback(this, isAcc));
	}
	
	/**
	 * Hides the star panel and runs a shrinking animation toward its center.
	 */
	private void hideScoreView(){
		findViewById(R.id.rl_score).setVisibility(View.GONE);
		ScaleAnimation  animation =new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
		animation.setFillAfter(true);
		findViewById(R.id.rl_score).setAnimation(animation);
		animation.start();
	}
	
	/**
	 * With score 2, stars 0 and 1 turn yellow and stars 2 to 4 turn white.
	 */
	private void setScore(int score){
		userScore = score;
		for (int i = 0; i < 5; i++){
		  if (i < score)
			starImages[i].setImageResource(R.drawable.star_yellow);
		  else
			starImages[i].setImageResource(R.drawable.star_white);
		}
	}
	
	// Time of the user's last visit to this project's comments
	long getLastCommentTime(int programId) {
		// Returns 0 when this program's comments have never been opened.
		return getSharedPreferences("last_comment_time_" + programId, 0).getLong("last_comment_time", 0L);
	}
	
	/**
	 * Runs UiUpdateTask on the UI thread and ignores any exception thrown while posting it.
	 */
	void postUiUpdate() {
		try {
			runOnUiThread(new UiUpdateTask(this));
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sets the field to null so the next showLoading creates a new dialog.
	 */
	final void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
	
	/**
	 * The load is posted, so the lines below run first: they make the WebView visible, set
	 * progress to 0 and hide the failure view, and then the posted task sets progress to 10 and
	 * loads.
	 */
	final void loadWebPage(){
		webView.post(new Runnable() {
			public void run() {
				progressBar.setProgress(10);
				webView.loadUrl(url);
			}
		});
		//refresh
		webView.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		findViewById(R.id.ll_webload_fail).setVisibility(View.GONE);
	}
	
	/**
	 * EventBus calls this on the main thread for each posted ProgramEvent and shows its message
	 * after the page title.
	 */
	public void onEventMainThread(ProgramEvent event)
	{
		ToastUtil.showToast(this, pageType + ":" + event.message);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes activity results to the share helper so share flows started from here can finish.
		if (shareHelper != null) {
			shareHelper.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// Same as the title-bar back button: an open star panel is closed before anything else.
		if (donateState == 2) {
			donateState = 1;
			showScoreButton();
			return;
		}
		// Goes back in the WebView only if the last load did not fail, the view is showing, and it
		// has history; otherwise the activity closes with the slide animation.
		if (webView != null && !loadFailed && 
			webView.getVisibility() == View.VISIBLE && webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears messages 4 to 7 from the handler before dropping it, so none are handled after
		// destroy.
		handler.removeMessages(4);
		handler.removeMessages(5);
		handler.removeMessages(6);
		handler.removeMessages(7);
		handler = null;
		dismissLoading();
		if (shareHelper != null) {
			shareHelper.release();
		}
		EventBus.getDefault().unregister(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCoder, KeyEvent event) {
		// The back key is routed through onBackPressed so the star panel and WebView history are
		// handled first.
		if (keyCoder == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCoder, event);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Requests this program's details on every resume, including the first one after onCreate,
		// and ProgramDetailCallback handles the reply.
		HashMap<String, String> p = new HashMap<String, String>();
		p.put("project_id", String.valueOf(program.id));
		RequestManager.getInstance().request(160, p, new ProgramDetailCallback(this));
	}
}
