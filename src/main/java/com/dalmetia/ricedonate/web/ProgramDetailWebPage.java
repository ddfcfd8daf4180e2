/*
 * Shows a project's detail page in a WebView and, for finished projects on the 反馈报告 page, runs a
 * small star-rating flow whose step is tracked in the int field state. onCreate reads the URL,
 * page type and flags from the intent and takes the project and share data from ProgramState,
 * finishing at once if any of them is missing. Network calls made through ApiClient never touch
 * views themselves; their callbacks post numbered messages to MessageHandler, which updates the UI
 * and ProgramState on the handler's thread. The back button and the Back key first unwind the
 * rating step, then WebView history, then the activity, and onResume refreshes the unread-comment
 * marker each time the page is shown.
 */
package com.dalmetia.ricedonate.web;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.main.page.DynamicActivity;
import com.dalmetia.ricedonate.program.comment2.CommentPage2;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ProjectDetail;
import com.dalmetia.ricedonate.program.model.ProjectItem;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.share.helper.SocialShare;
import com.dalmetia.ricedonate.config.ConfigStore;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.message.pullmsg.PullAlarmScheduler;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

public class ProgramDetailWebPage extends MBaseActivity implements OnClickListener {

	/**
	 * Holds the same object as ProgramState.currentDetail, since Java assigns the reference;
	 * favorite and lastUpdated are written through it, so other holders of that object see those
	 * changes.
	 */
	private ProjectDetail program;
	private ShareInfo shareInfo;
	
	//当前的评分状态
	private int state = 0;
	/**
	 * Score picked in the star picker, with 0 meaning none picked yet; submitScoreIfValid refuses
	 * 0, and a nonzero "user_score" extra makes initViews show the read-only small stars instead
	 * of the prompt.
	 */
	private int userScore = 0;
	
	/**
	 * Set in onCreate and nulled in onDestroy; every network callback checks it for null, so
	 * replies that arrive after destruction post nothing.
	 */
	private Handler handler = null;
	
	public WebView webView = null;
	private String url = "";
	private String pageType = "";
	//Web加载进度条
	private ProgressBar progressBar = null;
	/**
	 * Star i in either row is lit when i < score; starViews are the tappable picker and
	 * smallStarViews the read-only row shown after scoring.
	 */
	private ImageView[] starViews = new ImageView[5];
	private ImageView[] smallStarViews = new ImageView[5];
	//项目捐款文字
	private TextView donateText;
	private ImageView donateIcon;
	private LinearLayout donateLayout;
	private ImageView commentButton;
	/**
	 * hasComment and hasFav default to true when the extra is absent; on the 反馈报告 page initViews
	 * hides both buttons regardless of these flags.
	 */
	private boolean hasComment = true;
	private ImageView favButton;
	private boolean hasFav = true;
	
	/**
	 * Stamp of the most recent loadComments call; each callback compares its captured start time
	 * against it, and cancelling the loading dialog sets it to 0 so the pending reply is dropped.
	 */
	private long requestTime;
	/**
	 * Set by DetailWebViewClient on a load error or auth request and cleared when the posted load
	 * runs; while set, onBackPressed skips WebView history.
	 */
	private boolean pageError;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Created before any view work so every later request already has a target for its
		// messages.
		handler = new MessageHandler(this);
			
		setContentView(R.layout.program_detail_web_page);
		
		Intent intent = getIntent();
		url = intent.getStringExtra("url_key");
		// A missing extra falls back to a fixed address, so the TextUtils.isEmpty check below only
		// catches an extra that is present but empty.
		if(url == null) {
			url = "http://www.charity-app.example";
		}
		
		pageType = intent.getStringExtra("page_type");
		if(pageType == null) {
			pageType = "";
		}
		
		userScore = intent.getIntExtra("user_score", 0);
		
		if (TextUtils.isEmpty(url)) {
			ToastUtil.showMessage("抱歉，数据错误");
			finish();
			return;
		}
		
		// The caller must put the detail into ProgramState before starting this activity; without
		// it nothing on the page can be built, so the activity finishes.
		if(ProgramState.currentDetail == null) {
			ToastUtil.showMessage("抱歉，详情数据获取失败");
			finish();
			return;
		} else {
			program = ProgramState.currentDetail;
		}
		
		// finishByUser is true when "user_is_donate" is 0 or absent; combined with a finished
		// project it sets state 4, which keeps the rating bar hidden in initViews and makes bar
		// taps do nothing.
		boolean finishByUser = (intent.getIntExtra("user_is_donate", 0) == 0);
		if(finishByUser && program.finished) {
			state = 4;
		}
		
		
		if(ProgramState.currentShare == null) {
			ToastUtil.showMessage("抱歉，详情分享数据获取失败");
			finish();
			return;
		} else {
			shareInfo = ProgramState.currentShare;
		}
		
		// Both flags must be read before initViews, which applies them to the buttons.
		hasComment = intent.getBooleanExtra("has_comment", true);
		hasFav = intent.getBooleanExtra("has_fav", true);
		
		// initViews must run first because loadPage uses webView and progressBar, which are bound
		// there.
		initViews();
		
		loadPage();
	}
	
	/**
	 * Keeps the parent RiceDonateUrlClient behaviour and additionally flags the page as failed and
	 * swaps the WebView for the retry panel on a load error or an HTTP auth request.
	 */
	final class DetailWebViewClient extends RiceDonateUrlClient
	{
		public DetailWebViewClient(Activity context) {
			super(context);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) 
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			pageError = true;
			showLoadError();
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view,
				HttpAuthHandler handler, String host, String realm) 
		{
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
			pageError = true;
			showLoadError();
		}
	}

	/**
	 * Mirrors load progress in progressBar, raising values under 20 to 20 so the bar is visibly
	 * started: 5 shows as 20, 60 stays 60, and 100 hides the bar.
	 */
	final class ProgressChromeClient extends WebChromeClient
	{
        @Override
        public void onProgressChanged(WebView view, int newProgress)
        {
            super.onProgressChanged(view, newProgress);
            if(newProgress < 100)
            {
                progressBar.setVisibility(View.VISIBLE);
                if(newProgress < 20) {
                	newProgress = 20;
                }
                progressBar.setProgress(newProgress);
            }
            else
            {
                progressBar.setVisibility(View.GONE);
                Log.i("trace", "DetailWebChromeClient load ok!");
            }
        }
	}
	
	/**
	 * Binds views and click handlers, chooses the bottom bar from project status, page type and
	 * userScore, and configures the WebView; it relies on program, pageType, state, hasComment and
	 * hasFav already being set by onCreate.
	 */
	private void initViews() {
		
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.iv_share_btn).setOnClickListener(this);
		
		donateLayout = (LinearLayout)findViewById(R.id.ll_donate);
		donateLayout.setOnClickListener(this);
		donateText = (TextView)findViewById(R.id.tv_donate);
		donateIcon = (ImageView)findViewById(R.id.iv_donate);
		
		commentButton = (ImageView) findViewById(R.id.iv_comment_btn);
		commentButton.setOnClickListener(this);
		
		if(!hasComment) {
			commentButton.setVisibility(View.GONE);
		}
		
		favButton = (ImageView) findViewById(R.id.iv_fav_btn);
		favButton.setOnClickListener(this);
		
		// The icon starts from program.favorite; cases 16 and 17 of MessageHandler keep it in step
		// after each favorite request.
		if(program.favorite) {
			favButton.setImageResource(R.drawable.ic_top_bar_fav_special);
		} else {
			favButton.setImageResource(R.drawable.ic_top_bar_fav_normal);
		}
		
		if(!hasFav) {
			favButton.setVisibility(View.GONE);
		}
		
		TextView pageTitle = (TextView) findViewById(R.id.title);
		pageTitle.setText(pageType);
		
		
		this.starViews[0] = (ImageView)findViewById(R.id.iv_star1);
		this.starViews[1] = (ImageView)findViewById(R.id.iv_star2);
		this.starViews[2] = (ImageView)findViewById(R.id.iv_star3);
		this.starViews[3] = (ImageView)findViewById(R.id.iv_star4);
		this.starViews[4] = (ImageView)findViewById(R.id.iv_star5);
		
		for(int i = 0; i < 5; i++) {
			starViews[i].setOnClickListener(this);
		}
		
		this.smallStarViews[0] = (ImageView) findViewById(R.id.iv_small_star1);
		this.smallStarViews[1] = (ImageView) findViewById(R.id.iv_small_star2);
		this.smallStarViews[2] = (ImageView) findViewById(R.id.iv_small_star3);
		this.smallStarViews[3] = (ImageView) findViewById(R.id.iv_small_star4);
		this.smallStarViews[4] = (ImageView) findViewById(R.id.iv_small_star5);
		
		// Only a finished project on the 反馈报告 page with state other than 4 keeps the bar:
		// userScore 0 gives the scoring prompt (state 1), any other score gives the small stars
		// (state 3); every other combination hides the bar.
		if(program.finished) {
			
			if(pageType.equals("反馈报告") && this.state != 4) {
				if(userScore == 0) {
					showScorePrompt();
				} else {
					showSmallStars(userScore);
				}
			} else {
				donateLayout.setVisibility(View.GONE);
			}
		} else {
			donateLayout.setVisibility(View.GONE);
		}
		
		// Runs after the hasComment and hasFav checks, so the report page hides both buttons even
		// when the extras asked for them.
		if(pageType.equals("反馈报告")) {
			commentButton.setVisibility(View.GONE);
			favButton.setVisibility(View.GONE);
		}
		
		progressBar = (ProgressBar) findViewById(R.id.pbar_webloading);

		this.webView = (WebView)findViewById(R.id.webview);
		// Pages are fetched fresh on each load rather than served from the WebView cache, and
		// JavaScript is enabled for the page content.
		this.webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		this.webView.setFocusable(true);
		this.webView.setFocusableInTouchMode(true);
		this.webView.requestFocusFromTouch();
		this.webView.requestFocus();
		
		this.webView.setWebChromeClient(new ProgressChromeClient());
		this.webView.setWebViewClient(new DetailWebViewClient(this));
		
		// Tapping the failure panel retries through loadPage, which also hides the panel and shows
		// the WebView again.
		findViewById(R.id.ll_webload_fail).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadPage();
			}
		});
	}
	
	/**
	 * Requests the first six comment-summary items of the project (start 0, limit 6) with request
	 * code 4; success posts message 1 carrying the parsed summary, while network failure, a
	 * nonzero "error" or a parse exception posts 2, which dismisses the loading dialog and shows a
	 * toast.
	 */
	private void loadComments() {
		requestTime = System.currentTimeMillis();
		// Captured as a final local so the anonymous callbacks can compare it with the field
		// later; a newer call or a cancel changes requestTime and turns this older reply into a
		// no-op.
		final long startTime = requestTime;
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("start", "0");
		params.put("limit", "6");
		params.put("project_id", String.valueOf(program.projectId));
		
		ApiClient.getInstance().sendRequest(
				4, 
				params, 
				new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						if(startTime == requestTime) {
							if(handler != null) {
								Message msg = handler.obtainMessage(2);
								msg.sendToTarget();
							}
							Log.i("trace", "Track 33333 Fail");
						}
					}
					
					@Override
					public void onSuccess(int statusCode,Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						
						if(startTime == requestTime) {
					        try {
					            int error = response.getInt("error");
					            if(error == 0) {
					                JSONObject data = response.getJSONObject("data");
					                if(handler != null) {
					                	Message msg = handler.obtainMessage(1);
					                	msg.obj = ProjectItem.DonateSummary.parse(data);
					                	msg.sendToTarget();
					                }
					                Log.i("trace", "Track Share Success data:"+response);
					            } else {
					                if(handler != null) {
					                	Message msg = handler.obtainMessage(2);
					                	msg.sendToTarget();
					                }
					                Log.i("trace", "Track 11111 Fail");
					            }
					        } catch (Exception e) {
					        	DebugLog.logError(e.getMessage());
					        	if(handler != null) {
			                		Message msg = handler.obtainMessage(2);
			                		msg.sendToTarget();
			                	}
					        	Log.i("trace", "Track 22222 Fail");
					        }
						}
					}
				});
	}
	
	/**
	 * Asks request 1401 for the server's latest comment time of this project; success with data
	 * posts 144 carrying it, and every other outcome posts 145, which MessageHandler leaves to its
	 * default branch.
	 */
	private void loadLastCommentTime() {
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("project_id", String.valueOf(program.projectId));
		
		ApiClient.getInstance().sendRequest(
				1401, 
				params, 
				new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						if(handler != null) {
							Message msg = handler.obtainMessage(145);
		                	msg.sendToTarget();
		                }
					}
					
					@Override
					public void onSuccess(int statusCode,Header[] headers, JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						
				        try {
				            int error = response.getInt("error");
				            if(error == 0) {
				                JSONObject data = response.getJSONObject("data");
				                if(data != null) {
				                	if(handler != null) {
					                	Message msg = handler.obtainMessage(144);
					                	// The long is boxed into a Long for msg.obj, and case 144
					                	// unboxes it with a cast.
					                	msg.obj = data.getLong("last_comment_time");
					                	msg.sendToTarget();
					                }
				                } else {
				                	if(handler != null) {
					                	Message msg = handler.obtainMessage(145);
					                	msg.sendToTarget();
					                }
				                }
				            } else {
				                if(handler != null) {
				                	Message msg = handler.obtainMessage(145);
				                	msg.sendToTarget();
				                }
				            }
				        } catch (Exception e) {
				        	DebugLog.logError(e.getMessage());
				        	if(handler != null) {
			                	Message msg = handler.obtainMessage(145);
			                	msg.sendToTarget();
			                }
				        }
					}
				});
	}
	
	/**
	 * Sends the current userScore with the project id and uid as request 15; success with data
	 * posts 142 carrying the rice reward in arg1, and every other outcome, including a parse
	 * exception, posts 143.
	 */
	private void submitScore() {
		final HashMap<String,String> map = new HashMap<String,String>();
		map.put("project_id", String.valueOf(program.projectId));
		map.put("uid", AccountManager.getInstance().getUid());
		map.put("score",String.valueOf(userScore));
		
		ApiClient.getInstance().sendRequest(
				15, 
				map, 
				new JsonResponseHandler() {
					@Override
					public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
						super.onFailure(statusCode, headers, throwable, errorResponse);
						if(handler != null) {
							Message msg = handler
									.obtainMessage(143);
							msg.sendToTarget();
						}
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,JSONObject response) {
						super.onSuccess(statusCode, headers, response);
						try {
							int error = response.getInt("error");
							if (error == 0) {
								JSONObject data = response.getJSONObject("data");
				                if(data != null) {
				                	if(handler != null) {
					                	Message msg = handler.obtainMessage(142);
					                	msg.arg1 = data.getInt("rice");
					                	msg.sendToTarget();
					                }
				                } else {
				                	if(handler != null) {
					                    Message msg = handler.obtainMessage(143);
					                    msg.sendToTarget();
				                    }
				                }
							} else {
								if(handler != null) {
				                    Message msg = handler.obtainMessage(143);
				                    msg.sendToTarget();
			                    }
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							if(handler != null) {
			                    Message msg = handler.obtainMessage(143);
			                    msg.sendToTarget();
		                    }
						}
					}
		});
	}
	
	/**
	 * Dispatches a bottom-bar tap by state: 0 shows a cancellable loading dialog and loads the
	 * comment summary, 1 opens the star picker, 2 submits the score, and 3 or 4 do nothing.
	 */
	private void onDonateClicked() {
		switch(state) {
		case 0:
			LoadingDialog.showLoading(this, new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dlg) {
					// Zeroing requestTime makes the pending loadComments callback see a mismatch
					// and discard its result.
					requestTime = 0;
				}
			});
			loadComments();
			
			break;
		case 1:
			showSubmitPrompt();
			break;
		case 2:
			submitScoreIfValid();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Keeps at least one star as the minimum; with userScore 0 only a toast is shown and state
	 * stays 2.
	 */
	private void submitScoreIfValid() {
		if(userScore == 0) {
			ToastUtil.showMessage("最低分1分，请打分后提交");
		} else {
			submitScore();
		}
	}
	
	/**
	 * Only changes local state and star images; e.g. score 3 lights indices 0 to 2 yellow and
	 * leaves 3 and 4 white, and nothing is sent until submit.
	 */
	private void setScore(int score) {
		userScore = score;
		for(int i = 0; i < 5; i++) {
			if(i < score) {
				starViews[i].setImageResource(R.drawable.star_yellow);
			} else {
				starViews[i].setImageResource(R.drawable.star_white);
			}
		}
	}
	
	/**
	 * Each project gets its own preferences file keyed by id, e.g. project 42 uses
	 * "last_comment_time_42"; the stored time is what case 144 compares against the server time,
	 * and lastUpdated on the shared detail is zeroed.
	 */
	private void saveCommentTime(int projectId, long time) {
		SharedPreferences shared = getSharedPreferences("last_comment_time_" + projectId, Context.MODE_PRIVATE);
		shared.edit().putLong("last_comment_time", time).commit();
		
		program.lastUpdated = 0;
	}
	
	/**
	 * Returns 0 when nothing is stored yet, so any positive server time counts as newer and shows
	 * the red marker.
	 */
	private long getLastCommentTime(int projectId) {
		SharedPreferences shared = getSharedPreferences("last_comment_time_" + projectId, Context.MODE_PRIVATE);
		return shared.getLong("last_comment_time", 0);
	}
	
	/**
	 * Final rating step, state 3: hides the picker, shows the small-star row filled up to score,
	 * darkens the bar and hides its text and icon, after which onDonateClicked ignores bar taps.
	 */
	private void showSmallStars(int score) {
		state = 3;
		
		findViewById(R.id.rl_score).setVisibility(View.GONE);
		findViewById(R.id.ll_small_star).setVisibility(View.VISIBLE);
		
		// The colour is black with alpha 0xcc, about 80% opacity.
		donateLayout.setBackgroundColor(Color.parseColor("#cc000000"));
		donateText.setVisibility(View.GONE);
		donateIcon.setVisibility(View.GONE);
		
		for(int i = 0; i < 5; i++) {
			if(i < score) {
				smallStarViews[i].setImageResource(R.drawable.star_small_yellow);
			} else {
				smallStarViews[i].setImageResource(R.drawable.star_small_white);
			}
		}
		hideScoreView();
	}
	
	/**
	 * Returns to state 1, clearing any unsubmitted score, shows the bar with a label that includes
	 * the rice reward read from ConfigStore, and collapses the picker; also used to back out of
	 * state 2.
	 */
	private void showScorePrompt() {
		userScore = 0;
		
		findViewById(R.id.rl_score).setVisibility(View.GONE);
		
		donateLayout.setVisibility(View.VISIBLE);
		
		donateText.setText("我要打分(+" +  ConfigStore.getString4("project_score_rice") + ")");
		donateText.setVisibility(View.VISIBLE);
		donateIcon.setVisibility(View.VISIBLE);
		
		state = 1;
		hideScoreView();
	}
	
	/**
	 * State 2: the label switches to the submit text, the icon hides and the picker expands, so
	 * the next bar tap submits.
	 */
	private void showSubmitPrompt() {
		state = 2;
		
		donateText.setText("点击提交");
		donateText.setVisibility(View.VISIBLE);
		donateIcon.setVisibility(View.GONE);
		showScoreView();
	}
	
	/**
	 * Scales rl_score from nothing to full size around its centre over 300 ms; setFillAfter keeps
	 * the final frame once the animation ends.
	 */
	private void showScoreView() {
		findViewById(R.id.rl_score).setVisibility(View.VISIBLE);
		
		ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
		animation.setFillAfter(true);
		
		this.findViewById(R.id.rl_score).setAnimation(animation);
		animation.start();
	}
	
	/**
	 * Reverse of showScoreView, scaling from full size to nothing around the centre, with the view
	 * already set to GONE.
	 */
	private void hideScoreView() {
		findViewById(R.id.rl_score).setVisibility(View.GONE);
		
		ScaleAnimation animation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
		animation.setFillAfter(true);
		
		this.findViewById(R.id.rl_score).setAnimation(animation);
		animation.start();
	}
	
	/**
	 * Created with the no-argument Handler constructor, so it runs on the Looper of the thread
	 * that ran onCreate; it holds the activity weakly and returns early if it has been collected.
	 * Codes: 2 comment-summary failure, 142 and 143 score success and failure, 144 remote comment
	 * time, 16 and 17 favorite success and failure.
	 */
	private class MessageHandler extends Handler {
		
		private WeakReference<ProgramDetailWebPage> page;
		
		MessageHandler(ProgramDetailWebPage page) {
			this.page = new WeakReference<ProgramDetailWebPage>(page);
		}
		
		@Override
		public void handleMessage(Message msg) {
			ProgramDetailWebPage target = page.get();
			if(target == null) {
				return;
			}
			
			switch (msg.what) {
				case 2:
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage("网页加载失败");
					break;
				case 142:
					LoadingDialog.dismissLoading();
					//评分成功
					
					target.showSmallStars(target.userScore);
					ToastUtil.showToast("评分成功，感谢支持！获得" + msg.arg1 + "粒大米", true);
					
					// The shared project state is reset only after the server has accepted the
					// score.
					ProgramState.reset();
					
					//唤醒长轮询
					PullAlarmScheduler.scheduleBackLongPull(DonateApplication.getInstance().getApplicationContext());
					// Records when the long pull was woken, under "back_long_time" in the
					// "wake_up_silence" preferences.
					SharedPreferences pre = DonateApplication.getInstance().getSharedPreferences("wake_up_silence", Context.MODE_PRIVATE);
					pre.edit().putLong("back_long_time", System.currentTimeMillis()).commit();

					break;
				case 143:
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage("网络连接失败，请重试");
					break;
				case 144:
					// Red marker when the server time is newer than the locally saved one: stored
					// 1000 with server 1500 turns red, while server 1000 or less shows the normal
					// icon.
					long lastCommentTime = target.getLastCommentTime(program.projectId);
					long remoteCommentTime = (Long)msg.obj;
					if(remoteCommentTime > lastCommentTime) {
						//有评论更新
						commentButton.setImageResource(R.drawable.ic_top_bar_message_red);
					} else {
						commentButton.setImageResource(R.drawable.ic_top_bar_message_normal);
					}
					break;
				// arg2 1 means an add succeeded and arg2 0 a removal; an add hands the parsed
				// item, if there is one, to ProgramState.onSelfRecord, and a removal calls
				// ProgramState.markDonated with the project id.
				case 16:
					LoadingDialog.dismissLoading();
					if(msg.arg2==1) {
						ToastUtil.showMessage("收藏成功");
						
						program.favorite = true;
						favButton.setImageResource(R.drawable.ic_top_bar_fav_special);
						
						if(msg.obj != null && msg.obj instanceof com.dalmetia.ricedonate.self.model.ProjectItem) {
							ProgramState.onSelfRecord((com.dalmetia.ricedonate.self.model.ProjectItem)msg.obj);
						}
					} else {
						ToastUtil.showMessage("取消收藏成功");
						
						program.favorite = false;
						favButton.setImageResource(R.drawable.ic_top_bar_fav_normal);
						
						ProgramState.markDonated(program.projectId);
					}
					break;
				// arg1 carries the server error code, or stays 0 after a network failure or parse
				// exception; 2001 and 2003 resync the icon to favorited or not, 1001 and 1006
				// report account or data errors, and any other code picks its text by arg2.
				case 17:
					LoadingDialog.dismissLoading();
					if(msg.arg1 == 2001) {
						ToastUtil.showMessage("此项目已经被收藏过");
						program.favorite = true;
						favButton.setImageResource(R.drawable.ic_top_bar_fav_special);
					} else if(msg.arg1 == 2003) {
						ToastUtil.showMessage("此项目未被收藏过");
						program.favorite = false;
						favButton.setImageResource(R.drawable.ic_top_bar_fav_normal);
					} else if(msg.arg1 == 1001) {
						ToastUtil.showMessage("抱歉，账户状态错误，请重新登录");
					} else if(msg.arg1 == 1006) {
						ToastUtil.showMessage("抱歉，项目数据错误，请退出刷新此页面");
					} else if(msg.arg2 == 1) {
						ToastUtil.showMessage("抱歉，收藏失败");
					} else {
						ToastUtil.showMessage("抱歉，取消收藏失败");
					}
					break;
		
				default:
					break;
			}
		}
	}
	
	/**
	 * When AppUtils.sendEnabled is false it first starts DynamicActivity with jump_page_tag 1;
	 * then it steps back in WebView history if there is any, otherwise finishes, without the
	 * pageError and visibility checks that onBackPressed makes.
	 */
	private void goBackOrFinish() {
		if(!AppUtils.sendEnabled){
			Intent intent = new Intent(this, DynamicActivity.class);
			intent.putExtra("jump_page_tag", 1);
			startActivity(intent);
		}
		if (this.webView.canGoBack()) {
			this.webView.goBack();
		} else {
			finish();
		}
	}

	/**
	 * Posting to the WebView runs the load on its UI thread after the current work; the Thread
	 * object is only used as a Runnable and is never started, and pageError is cleared just before
	 * loading.
	 */
	private void loadPage() {
		webView.post(new Thread() {
			public void run() {
				pageError = false;
				webView.loadUrl(url);				
				String ua = webView.getSettings().getUserAgentString(); 
				webView.getSettings().setUserAgentString(ua + " RiceDonate/" + AppUtils.getAppVersionName());
			}
		});
		
		// These visibility resets run immediately, before the posted load, so a retry from the
		// failure panel brings back the WebView and the progress bar at 0.
		webView.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		progressBar.setVisibility(View.VISIBLE);
		findViewById(R.id.ll_webload_fail).setVisibility(View.GONE);
	}
	
	/**
	 * Wrapped in runOnUiThread so the WebViewClient callbacks can call it from any thread; it
	 * stops loading, hides the WebView and progress bar and shows the retry panel.
	 */
	private void showLoadError() {
		try {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webView.stopLoading();
					webView.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
					findViewById(R.id.ll_webload_fail).setVisibility(View.VISIBLE);
				}
			});
		}
		catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}
	
	/**
	 * Checks in order: state 2 falls back to the scoring prompt; otherwise WebView history is used
	 * when the page loaded, is visible and can go back; otherwise the activity closes with a
	 * slide-out transition.
	 */
	@Override
	public void onBackPressed() {
		if(this.state == 2) {
			state = 1;
			showScorePrompt();
		} else if (this.webView != null && !pageError && this.webView.getVisibility() == View.VISIBLE && this.webView.canGoBack()) {
			this.webView.goBack();
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	/**
	 * The back button repeats the state-2 fallback of onBackPressed before taking its own path
	 * through goBackOrFinish.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			if(this.state == 2) {
				state = 1;
				showScorePrompt();
			} else {
				goBackOrFinish();
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
			break;
		case R.id.iv_share_btn:
			// Shares from program.shareInfo, not from the shareInfo field that onCreate took from
			// ProgramState.currentShare.
			SocialShare.showShareDialog(this.program.shareInfo.toShareBean(), this);
			break;
		case R.id.iv_comment_btn:
			// Opening comments saves now as the last-seen time and clears the red marker before
			// starting CommentPage2 for this project.
			saveCommentTime(program.projectId, System.currentTimeMillis());
			commentButton.setImageResource(R.drawable.ic_top_bar_message_normal);
			Intent intent = new Intent(this, CommentPage2.class);
			intent.putExtra("project_id", program.projectId);
			startActivity(intent);
			break;
		case R.id.iv_star1:
			this.setScore(1);
			break;
		case R.id.iv_star2:
			this.setScore(2);
			break;
		case R.id.iv_star3:
			this.setScore(3);
			break;
		case R.id.iv_star4:
			this.setScore(4);
			break;
		case R.id.iv_star5:
			this.setScore(5);
			break;
		case R.id.iv_fav_btn:
			// The loading dialog shown here is dismissed by case 16 or 17 once the favorite reply
			// arrives.
			LoadingDialog.showLoading(this);
			if(program.favorite) {
				requestFavorite(false);
			} else {
				requestFavorite(true);
			}
			break;
		case R.id.ll_donate:
			onDonateClicked();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Uses request 11 to add and 12 to remove; arg2 carries add (1) or remove (0) through every
	 * reply so MessageHandler can choose its text. Success posts 16, a server error posts 17 with
	 * the code in arg1, and a network failure or parse exception posts 17 with arg1 left 0.
	 */
	private void requestFavorite(final boolean add){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("project_id", String.valueOf(program.projectId));
		params.put("uid", AccountManager.getInstance().getUid());
		
		int uri = 12;
		if(add) {
			uri = 11;
		}

		ApiClient.getInstance().sendRequest(uri, params, new JsonResponseHandler(){
        	@Override
        	public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        		super.onFailure(statusCode, headers, throwable, errorResponse);
        		if(handler != null) {
        			Message msg = handler.obtainMessage(17);
            		if(add) {
            			msg.arg2 = 1;
            		} else {
            			msg.arg2 = 0;
            		}
            		msg.sendToTarget();
        		}
        		Log.i("trace", "Track 33333 Fail");
        	}
        	
        	@Override
        	public void onSuccess(int statusCode,Header[] headers, JSONObject response) {
        		super.onSuccess(statusCode, headers, response);

        		try{
        			int error = response.getInt("error");
        			if(error == 0){
        				if(handler != null) {
        					Message msg = handler.obtainMessage(16);
                    		if(add) {
                    			msg.arg2 = 1;
                    			
                    			// A parse failure still reports success, just without a
                    			// project item for ProgramState.
                    			try {
    	                			JSONObject dataObject = response.getJSONObject("data");
    	                			com.dalmetia.ricedonate.self.model.ProjectItem item = com.dalmetia.ricedonate.self.model.ProjectItem.parse(dataObject);
    	                			msg.obj = item;
                    			} catch(Exception e) {
                    				// 收藏数据解析失败时不附带对象
                    			}
                    		} else {
                    			msg.arg2 = 0;
                    		}
                    		msg.sendToTarget();
        				}
                		Log.i("trace", "Track Share Success data:"+response);
        			}else {
        				if(handler != null) {
        					Message msg = handler.obtainMessage(17);
        					msg.arg1 = error;
                    		if(add) {
                    			msg.arg2 = 1;
                    		} else {
                    			msg.arg2 = 0;
                    		}
                    		msg.sendToTarget();
        				}
                		Log.i("trace", "Track 11111 Fail");
        			}
        		}catch (Exception e) {
        			DebugLog.logError(e.getMessage());
        			if(handler != null) {
        				Message msg = handler.obtainMessage(17);
                		if(add) {
                			msg.arg2 = 1;
                		} else {
                			msg.arg2 = 0;
                		}
                		msg.sendToTarget();
        			}
        			Log.i("trace", "Track 22222 Fail");
        		}
        	}
		});
	}
	
	/**
	 * Routes the hardware Back key through onBackPressed and returns true, so the rating-step and
	 * WebView-history handling apply to it as well.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Clears pending messages and nulls handler so late network callbacks skip posting, and
	 * dismisses any loading dialog still showing.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		HandlerUtils.removeAllMessages(handler);
		handler = null;
		LoadingDialog.dismissLoading();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/**
	 * Reloads the server's last comment time each time the page becomes visible, e.g. after
	 * returning from CommentPage2, so case 144 compares it with the time saved when comments were
	 * opened.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		loadLastCommentTime();
	}
}
