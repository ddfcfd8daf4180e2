/*
 * Shows a donation project's detail screen: when a FlagHolder event arrives it copies the program,
 * expert comments and rice balance out of ProgramState, then fills a scroll of header sections, an
 * expert list with comment-preview footers, and two slide-up panels (donate and sponsor) that
 * share one mask view. Favorite and donate requests go through ApiClient, and their callbacks
 * report back by posting numbered messages to a PageHandler, which updates views and shared state
 * on the main thread. The donate panel keeps its choice in riceInfo.selectedIndex: preset rows,
 * the free-amount input and the give-everything row are told apart by their position relative to
 * riceAdapter.getCount(). The view fields are bound only in initViews, which runs from the event
 * handler, so clicks, onResume and handler messages assume that binding has happened. onDestroy
 * unregisters from EventBus, drops queued messages and nulls the handler so that late network
 * callbacks post nothing.
 */
package com.dalmetia.ricedonate.program.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.ActivityCollector;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.ArrowGuidePopup;
import com.dalmetia.ricedonate.framework.widgets.dialog.DonateGuidePopup;
import com.dalmetia.ricedonate.framework.widgets.dialog.GuideDialog;
import com.dalmetia.ricedonate.framework.widgets.dialog.GuideManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.framework.widgets.imageview.SelfPhotoImageView;
import com.dalmetia.ricedonate.im.chat.ChatPage;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator.NavigationTarget;
import com.dalmetia.ricedonate.institution.page2.FieldProjectActivity;
import com.dalmetia.ricedonate.login.RegisterActivity;
import com.dalmetia.ricedonate.other.rank.RankActivity;
import com.dalmetia.ricedonate.other.rank.RankData;
import com.dalmetia.ricedonate.program.comment2.Comment;
import com.dalmetia.ricedonate.program.comment2.CommentPage2;
import com.dalmetia.ricedonate.program.list.SpacingItemDecoration;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ProjectDetail;
import com.dalmetia.ricedonate.program.model.ProjectSummary;
import com.dalmetia.ricedonate.program.model.RankEntry;
import com.dalmetia.ricedonate.program.model.RiceInfo;
import com.dalmetia.ricedonate.program.model.ScoredComment;
import com.dalmetia.ricedonate.program.model2.ExpertAdapter;
import com.dalmetia.ricedonate.program.model2.PurposeAdapter;
import com.dalmetia.ricedonate.program.model2.ResourceIdTable;
import com.dalmetia.ricedonate.program.model2.RiceAdapter;
import com.dalmetia.ricedonate.program.page.donatefriend.DonateFriendActivity;
import com.dalmetia.ricedonate.program.page.donatefriend.FriendItem;
import com.dalmetia.ricedonate.self.model.ProjectItem;
import com.dalmetia.ricedonate.share.helper.ShareTypeEvent;
import com.dalmetia.ricedonate.share.helper.SocialShare;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 项目详情页
 */
@SuppressWarnings("deprecation")
public class ProgramDetailPage extends MBaseActivity implements OnClickListener {

	/**
	 * Roots of the header includes, looked up once in bindHeadViews; each bind method that
	 * bindHeader calls then searches inside its own root for its child views.
	 */
	private View                           headAvView;
	private View                           recentSituationView;
	private View                           friendView;
	private View                           sponsorView;
	private View                           purposeView;
	private View                           bannerView;
	private View                           donorView;
	private View                           progressView;
	/**
	 * Holds either every expert or only the first two, depending on expertCollapsed;
	 * refreshExperts decides which list it gets.
	 */
	private ExpertAdapter                  expertAdapter;
	private LinearLayout             donateRootLayout;
	/**
	 * Backs the preset rows of the donate list; its getCount() is the pivot of the selection
	 * scheme, where count means the free input and count + 1 means the whole balance.
	 */
	private RiceAdapter                    riceAdapter;
	/**
	 * Taken from ProgramState.summaries in bindRecent; refreshRecent treats null the same as an
	 * empty list.
	 */
	private List<ProjectSummary>           recentList;
	private ListView                       riceListView;
	private View                           riceFootView;
	private View                           riceHeadView;
	/**
	 * Footer field for a typed amount; it is read in onClick only when riceInfo.selectedIndex
	 * equals riceAdapter.getCount().
	 */
	private EditText                       freeRiceInput;
	private View                           donateBottomView;
	private TextView                     donateButton;
	/**
	 * The two slide-up panels; showDialog and hideDialog animate either of them together with
	 * dialogMaskView.
	 */
	private View                           donateDialogView;
	private View                           sponsorDialogView;
	private View                           dialogMaskView;
	private ListView                        expertListView;
	private View                           expertFootView;
	private RecyclerView                       purposeRecyclerView;
	private NavigationTarget               navigationTarget;
	private ScrollView                     scrollView;
	/**
	 * The three one-time guide popups; GuideManager ids 2, 3 and 4 gate whether each one appears.
	 */
	private ArrowGuidePopup            guideDialog;
	private DonateGuidePopup           guideTipDialog;
	private GuideDialog            messageDialog;
	private View                           guideTopView;
	private View                           guideBottomView;
    /**
     * Five expert summary views, indexed in step with summaryIds and the experts list, so
     * bindExpertSummaries relies on there being at most five experts.
     */
    private TextView[] summaryViews = new TextView[5];
    private List<View> views = new ArrayList<View>();

    /**
     * True while only the first two experts are listed; refreshExperts clears it when there are
     * two or fewer, and the "show more" footer clears it for the rest of the page's life.
     */
    private boolean expertCollapsed = true;
	/**
	 * PageHandler created in onEventMainThread; it is null before binding and after onDestroy,
	 * which is why every network callback checks it before posting.
	 */
	private Handler handler = null;
	/**
	 * Set when the donate result page is started; the next onResume hides the donate panel and
	 * mask once and clears it.
	 */
	private boolean returnedFromResult = false;
    private List<Comment> comments = null;
    private ProjectDetail program = null;
	private List<ScoredComment> experts = null;
	private RiceInfo riceInfo = null;

	private int selectedIndex = -1;
	/**
	 * True from the end of the guide fade-in until the first scroll touch; while true, onClick
	 * ignores every click.
	 */
	private boolean guideShown = false;
	private int []  summaryIds = {
			R.id.tv_heikeji1, R.id.tv_heikeji2, R.id.tv_heikeji3, R.id.tv_heikeji4, R.id.tv_heikeji5
		};
	/**
	 * Counts how many posted summary measurements have run; checkExpertsReady refreshes the expert
	 * list once it reaches experts.size().
	 */
	private int summaryDoneCount = 0;
	/**
	 * While true and more than three summaries exist, only three rows show with a "more" link;
	 * that link sets it false so the next refresh shows them all.
	 */
	private boolean recentExpanded = true;
	/**
	 * One holder per recent-situation row id in ResourceIdTable; fillRecentSituation recreates all
	 * ten on every call.
	 */
	private RecentItemHolder [] recentItems = new RecentItemHolder[10];
	/**
	 * Kept by showKeyboard, hideKeyboard and the global-layout listener; message 138 reads it to
	 * decide whether a tap only closes the keyboard.
	 */
	private boolean keyboardVisible = false;
	private int [] rlItemIds = {
			R.id.rl_item1,
			R.id.rl_item2,
			R.id.rl_item3,
			R.id.rl_item4,
			R.id.rl_item5,
	};
	private int [] avatarIds = {
			R.id.av_image1,
			R.id.av_image2,
			R.id.av_image3,
			R.id.av_image4,
			R.id.av_image5
	};
	private int [] contentIds = {
			R.id.tv_content1,
			R.id.tv_content2,
			R.id.tv_content3,
			R.id.tv_content4,
			R.id.tv_content5
	};
	private int [] timeIds = {
			R.id.tv_time1,
			R.id.tv_time2,
			R.id.tv_time3,
			R.id.tv_time4,
			R.id.tv_time5
	};
	private int [] nameIds = {
			R.id.tv_name1,
			R.id.tv_name2,
			R.id.tv_name3,
			R.id.tv_name4,
			R.id.tv_name5
	};
	private int [] vIconIds = {
			R.id.iv_v1,
			R.id.iv_v2,
			R.id.iv_v3,
			R.id.iv_v4,
			R.id.iv_v5
	};
	private int [] lineIds = {
			R.id.tv_line1,
			R.id.tv_line2,
			R.id.tv_line3,
			R.id.tv_line4,
			R.id.tv_line5
	};
	private EmptySlot [] slots = new EmptySlot[5];
    /**
     * Blocks a second donate request while one is in flight; messages 139 and 140 clear it.
     */
    private boolean donating = false;

    // 初始化评论
	private void addCommentPreviews() {
        // The count shown comes from program.handpickCount, not from how many previews follow, so
        // it can exceed three.
        TextView commentNumber = (TextView) expertFootView.findViewById(R.id.tv_comment_number);
        commentNumber.setText(program.handpickCount+"条");
        // Adds at most three preview rows, appended as ListView footers after the expert footer
        // and before the "read all" footer that initComments adds next; an empty list adds none.
        for (int i = 0; i < 3; i++) {
            if (i >= comments.size()) {
                break;
            }

            View item = getLayoutInflater().inflate(
                    R.layout.listitem_comment2, null);
            CommentViewHolder holder = new CommentViewHolder();
            holder.root = item.findViewById(R.id.root);
            holder.avatar = (AsyncImageView) item.findViewById(R.id.av_image);
            holder.content = (TextView) item.findViewById(R.id.tv_content);
            holder.time = (TextView) item.findViewById(R.id.tv_time);
            holder.name = (TextView) item.findViewById(R.id.tv_name);
            holder.vIcon = (ImageView) item.findViewById(R.id.iv_v);
            holder.replyLayout = item.findViewById(R.id.rl_reply);
            holder.reply1 = (TextView) item.findViewById(R.id.tv_reply_1);
            holder.reply2 = (TextView) item.findViewById(R.id.tv_reply_2);
            holder.moreLayout = item.findViewById(R.id.rl_more);
            holder.moreText = (TextView) item.findViewById(R.id.tv_more);

            Comment comment = comments.get(i);
            holder.avatar.setImageUrl(comment.avatar);
            holder.content.setText(comment.content);

            // comment.time is in seconds; the 1000L factor makes the product a long millisecond
            // value.
            long ts = comment.time * 1000L;
            if (AppUtils.isToday(ts)) {
                // Worked example for a comment from today: 10 minutes ago gives "刚刚" (just now),
                // 45 minutes gives "45分钟前", and 150 minutes gives 150 / 60 = 2, shown as "2小时".
                long min = ((System.currentTimeMillis() - ts) / 1000) / 60;
                if (min < 30) {
                    holder.time.setText("刚刚");
                } else if (min < 60) {
                    holder.time.setText(min + "分钟前");
                } else {
                    holder.time.setText(min / 60 + "小时");
                }
            } else if (AppUtils.isInSecondDay(ts, System.currentTimeMillis())) {
                holder.time.setText("昨天");
            } else {
                SimpleDateFormat sd = new SimpleDateFormat("MM-dd",
                        Locale.getDefault());
                holder.time.setText(sd.format(ts));
            }

            holder.name.setText(comment.nickname);
            // userType 3 gets an orange name and every other type gray; the badge below is chosen
            // from the same field separately.
            if (comment.userType == 3) {
                holder.name.setTextColor(getResources()
                        .getColor(R.color.orange2));
            } else {
                holder.name.setTextColor(getResources().getColor(R.color.gray3));
            }
            // Type 1 shows one badge drawable, types 21 and 22 the small V badge, and type 0 or
            // any other value hides the badge.
            switch (comment.userType) {
                case 0:
                    holder.vIcon.setVisibility(View.GONE);
                    break;
                case 1:
                    holder.vIcon.setImageResource(R.drawable.ic_ricegroup_3);
                    holder.vIcon.setVisibility(View.VISIBLE);
                    break;
                case 21:
                case 22:
                    holder.vIcon.setImageResource(R.drawable.ic_v_small);
                    holder.vIcon.setVisibility(View.VISIBLE);
                    break;
                default:
                    holder.vIcon.setVisibility(View.GONE);
            }
            // Only reply lists of size 0, 1 and 2 are handled here; the reply strip shows the
            // first one or two replies in the gray rounded box.
            if (comment.replyList.size() == 0) {
                holder.replyLayout.setVisibility(View.GONE);
                holder.reply1.setVisibility(View.GONE);
                holder.reply2.setVisibility(View.GONE);
            } else if (comment.replyList.size() == 1) {
                holder.replyLayout.setVisibility(View.VISIBLE);
                holder.replyLayout.setBackgroundResource(R.drawable.round_button_gray7);
                // Padding of 12dp on both sides and 11dp at the bottom, with none on top.
                holder.replyLayout.setPadding(
                        DensityUtil.dipToPx(12.0F), 0,
                        DensityUtil.dipToPx(12.0F), DensityUtil.dipToPx(11.0F));
                holder.reply1.setVisibility(View.VISIBLE);
                holder.reply2.setVisibility(View.GONE);
                holder.reply1.setText(buildReplyText(comment.replyList.get(0)));
                holder.reply1.setMovementMethod(LinkMovementMethod.getInstance());
            } else if (comment.replyList.size() == 2) {
                holder.replyLayout.setVisibility(View.VISIBLE);
                holder.replyLayout.setBackgroundResource(R.drawable.round_button_gray7);
                holder.replyLayout.setPadding(
                        DensityUtil.dipToPx(12.0F), 0,
                        DensityUtil.dipToPx(12.0F), DensityUtil.dipToPx(11.0F));
                holder.reply1.setVisibility(View.VISIBLE);
                holder.reply2.setVisibility(View.VISIBLE);
                holder.reply1.setText(buildReplyText(comment.replyList.get(0)));
                holder.reply2.setText(buildReplyText(comment.replyList.get(1)));
                holder.reply1.setMovementMethod(LinkMovementMethod.getInstance());
                holder.reply2.setMovementMethod(LinkMovementMethod.getInstance());
            }

            // A "more replies" row appears when the server total exceeds the previewed replies,
            // e.g. replyTotal 5 with 2 loaded reads "全部 5 条回复"; it also forces the reply strip
            // visible even when no reply was previewed.
            if (comment.replyTotal > comment.replyList.size()) {
                holder.replyLayout.setVisibility(View.VISIBLE);
                holder.moreLayout.setVisibility(View.VISIBLE);
                holder.moreText.setText("全部 " + comment.replyTotal + " 条回复");
            } else {
                holder.moreLayout.setVisibility(View.GONE);
            }

            holder.root.setBackgroundResource(R.color.white);
            // Hides the divider under the last preview, which is the third row or the last
            // comment: with two comments, row 1 hides it.
            if (i == 2 || i == comments.size() - 1) {
                item.findViewById(R.id.line).setVisibility(View.INVISIBLE);
            } else {
                item.findViewById(R.id.line).setVisibility(View.VISIBLE);
            }

            // Every preview row shares the id R.id.root, so one onClick case opens the full
            // comment page for all of them.
            holder.root.setOnClickListener(this);
            expertListView.addFooterView(item);
        }
    }

	/**
	 * Posts a share-channel statistic for this project, but only when the activity on top of
	 * ActivityCollector has a class name containing "ProgramDetailPage"; the reply is only parsed
	 * for logging and nothing is shown to the user.
	 */
	private void uploadStat(final String s) {

		/** 启动的activity不是该页面时不需要上传 */
		String name = ActivityCollector.getInstance().getActivity().getClass().getName();
		if(name.indexOf("ProgramDetailPage") == -1){
			return;
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
        params.put("s_sc", s);
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("module_id", program.projectId + "");
        params.put("module", "project_detail");

        // Request 1703 carries the channel name as s_sc, the user id, the project id as module_id
        // and the fixed module name.
        ApiClient.getInstance().sendRequest(1703, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Log.i("jdoe", "Track Statistics upload Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    // The error value is read only so that a reply without it is logged through
                    // DebugLog.
                    response.getInt("error");
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                }
            }
        });
	}

	/**
	 * Sends request 11 to favorite or 12 to unfavorite and reports through the handler: message 16
	 * on success and 17 on any failure, with arg2 set to 1 when favoriting and 0 otherwise, which
	 * lets case 17 put the flipped icon back.
	 */
	private void toggleFavorite(final boolean isFavoriting) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("project_id", String.valueOf(program.projectId));
        params.put("uid", AccountManager.getInstance().getUid());
        int request = isFavoriting ? 11 : 12;

        ApiClient.getInstance().sendRequest(request, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                  JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if(handler != null){
                	// A network failure leaves arg1 at 0, so case 17 falls through to the generic
                	// toast chosen by arg2.
                	Message m = handler.obtainMessage(17);
                	if(isFavoriting)
                		m.arg2 = 1;
                	else
                		m.arg2 = 0;
                	m.sendToTarget();
                }
                Log.i("jdoe", "Track 33333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int error = response.getInt("error");

                    if (error == 0) {
                    	if(handler != null){
                    		Message m = handler.obtainMessage(16);
                    		if(isFavoriting){
                    			m.arg2 = 1;
                    			try{
                    				// When favoriting, the returned data is parsed into a
                    				// ProjectItem for m.obj; a parse failure is swallowed so
                    				// success is still reported.
                    				ProjectItem item = ProjectItem.parse(response.getJSONObject("data"));
                    				m.obj = item;
                    			}catch(Exception e){ }
                    		}
                    		else
                    			m.arg2 = 0;
                    		m.sendToTarget();
                    	}
                        Log.i("jdoe", "Track Share Success data:" + response);
                    } else {
                    	if(handler != null){
                    		Message m = handler.obtainMessage(17);
                    		// The server error code travels in arg1, where case 17 maps 2001,
                    		// 2003, 1001 and 1006 to specific messages.
                    		m.arg1 = error;
                    		if(isFavoriting)
                    			m.arg2 = 1;
                    		else
                    			m.arg2 = 0;
                    		m.sendToTarget();
                    	}
                        Log.i("jdoe", "Track 11111 Fail");
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if(handler != null){
                		Message m = handler.obtainMessage(17);
                		if(isFavoriting)
                			m.arg2 = 1;
                		else
                			m.arg2 = 0;
                		m.sendToTarget();
                	}
                    Log.i("jdoe", "Track 22222 Fail");
                }
            }
        });
	}


	/**
	 * Bottom-bar heart; the filled drawable means favorited and the outline drawable means not
	 * favorited.
	 */
	private ImageView favIcon;

	
	/** 初始化UI */
	@SuppressLint("NewApi")
	private void initViews() {
		// Called once program, experts and riceInfo are set; the back button only closes the page
		// when the donate panel is not open.
		findViewById(R.id.btn_back).setOnClickListener(this); // 返回键
		((TextView) findViewById(R.id.title)).setText("项目详情");
        findViewById(R.id.iv_program_rank).setOnClickListener(this);
        donateButton = (TextView) findViewById(R.id.tv_donate);
        donateButton.setOnClickListener(this);

		findViewById(R.id.iv_close).setOnClickListener(this); // 捐赠界面关闭键
		
		expertListView = (ListView) findViewById(R.id.list_expert);
			
		// 已完成项目
		if(program.finished){
			findViewById(R.id.tv_donate_finish).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.tv_donate_finish).setVisibility(View.GONE);
		}	
		
		donateDialogView = findViewById(R.id.rl_donate_dialog);
		
		dialogMaskView = findViewById(R.id.donate_rice_background);

		// Order matters: bindHeadViews must fill the include roots before bindHeader uses them,
		// and initComments needs expertListView found above before it adds footers.
		initBottomBar();
		bindHeadViews();
		bindHeader();
		initComments();

		initDonateDialog();
		
		// The adapter gets the page handler; PageHandler cases 136 and 137 take an expert index in
		// arg1.
		expertAdapter = new ExpertAdapter(this);
		expertAdapter.setHandler(handler);
		// Summary measurements are posted to run after layout, so refreshExperts runs once now
		// with the unmeasured list and again from checkExpertsReady when every measurement is
		// done.
		bindExpertSummaries();
		refreshExperts();
		expertListView.setAdapter(expertAdapter);
		expertAdapter.notifyDataSetChanged();
	}
	
	private void bindExpertSummaries(){
		// Each expert's text goes into the summary view of the same index.
		for(int i = 0; i < experts.size(); ++i)
			setSummaryText(i, experts.get(i).content);
	}
	private void setSummaryText(final int index, String summary){
		// Views are looked up by summaryIds at the same index, so index i pairs experts.get(i)
		// with the i-th id.
		summaryViews[index] = (TextView) findViewById(summaryIds[index]);
		summaryViews[index].setText(summary);
		// getLineCount() is only valid after layout, so the check runs in a Runnable posted to the
		// view; text of three lines marks the expert selected, while seven lines clears it.
		summaryViews[index].post(new Runnable() {

			@Override
			public void run() {
				if(summaryViews[index].getLineCount() <= 5){
					experts.get(index).selected = true;
				} else {
					experts.get(index).selected = false;
				}

				// The counter is shared by all posted runnables; the last one to run triggers the
				// refresh.
				++summaryDoneCount;
				checkExpertsReady();
			}
			
		});
	}
	private void checkExpertsReady(){
		// With an empty experts list nothing is posted, so this check is never reached.
		if(summaryDoneCount >= experts.size())
			refreshExperts();
	}
	
	private void refreshExperts(){
		// Expanded state lists every expert; in collapsed state, two or fewer experts are all
		// listed and the flag is cleared, while more than two list only the first two, e.g. five
		// experts show two rows.
		if(!expertCollapsed){
			expertAdapter.setExperts(experts);
			expertAdapter.notifyDataSetChanged();
		} else {
			int expertNum = experts.size();
			// Zero experts hides the expert header and then continues into the two-or-fewer branch
			// with an empty list.
			if(expertNum == 0)
				findViewById(R.id.rl_expert_head).setVisibility(View.GONE);
			if(expertNum <= 2){
				expertAdapter.setExperts(experts);
				expertAdapter.notifyDataSetChanged();
				expertCollapsed = false;
			} else  {
				expertCollapsed = true;
				List<ScoredComment> displayList = new ArrayList<ScoredComment>();
				for(int i = 0; i < 2; ++i)
					displayList.add(experts.get(i));
				expertAdapter.setExperts(displayList);
				expertAdapter.notifyDataSetChanged();
			}
		}
	}
	/**
	 * Asks for the first 30 ranking entries of the project (request 1201, start 0); on success it
	 * stores the parsed RankData in ProgramState.rankPage and opens RankActivity, which presumably
	 * reads it from there.
	 */
	private void loadRank(int projectID) {
		HashMap<String,String> params = new HashMap<String,String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("project_id", String.valueOf(projectID));
		params.put("start", String.valueOf( 0 ));
		params.put("limit", String.valueOf(30));

	    ApiClient.getInstance().sendRequest(1201, params, new JsonResponseHandler() {
	    	@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				// A failure posts 134, which dismisses the loading dialog and shows a network
				// toast.
				if(handler != null)
					handler.obtainMessage(134).sendToTarget();
				Log.i("jdoe", "Track 33333 Fail");
			}

	      @Override
	      public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
	          super.onSuccess(statusCode, headers, response);
	          // Any success reply dismisses the loading dialog shown by onClick, including replies
	          // with a non-zero error code.
	          LoadingDialog.dismissLoading();

	          try {
	              int error = response.getInt("error");

	              if (error == 0) {
	            	  ProgramState.rankPage = RankData.fromJson(response.getJSONObject("data"));
	            	  startActivity(new Intent(DonateApplication.getInstance(), RankActivity.class));
	                  Log.i("jdoe", "Track Share Success data:" + response);
	              } else {
	                  Log.i("jdoe", "Track 11111 Fail");
	              }
	          } catch (Exception e) {
	              DebugLog.logError(e.getMessage());
	              Log.i("jdoe", "Track 22222 Fail");
	          }
	      }
	    });
	}

	/** 底部栏 */
	private void initBottomBar() {
        // The icon starts from program.favorite; later changes arrive through handler cases 16 and
        // 17.
        favIcon = (ImageView) findViewById(R.id.iv_fav);
        favIcon.setOnClickListener(this);

        if (program.favorite) {
            favIcon.setImageResource(R.drawable.ic_program_fav_heat);
        } else {
            favIcon.setImageResource(R.drawable.ic_program_fav);
        }


        findViewById(R.id.rl_bottom_bar).setOnClickListener(this);
        findViewById(R.id.iv_comment).setOnClickListener(this);
		findViewById(R.id.iv_share).setOnClickListener(this);
		
		// Any status other than 1 grays the donate button and labels it "已结束" (ended); onClick
		// also only opens the donate panel for status 1.
		if(program.projectStatus != 1){
    		TextView donateBtn = (TextView) findViewById(R.id.tv_donate);
    		donateBtn.setBackgroundResource(R.drawable.round_button_gray5);
			donateBtn.setText("已结束");
		}
	}
		
	private void bindHeadViews(){
		// Each include root is looked up once here so that the bind methods can search inside it.
		headAvView = findViewById(R.id.inclue_head_av);
		recentSituationView = findViewById(R.id.inclue_head_recentsituation); //项目动态
		friendView = findViewById(R.id.inclue_head_friend);
		sponsorView = findViewById(R.id.inclue_head_sponsor); //项目发起方
		purposeView = findViewById(R.id.inclue_head_purpose); //筹米用途
		bannerView = findViewById(R.id.inclue_head_banner); //banner
		donorView= findViewById(R.id.inclue_head_donor); //捐助方
		progressView = findViewById(R.id.inclue_head_progress); //筹米进度
	}

	private void bindHeader() {
		// Replaces comments with the program's featured list, so addCommentPreviews shows
		// program.handpickComments.
		comments = program.handpickComments;
		// bindRecent and bindFriends both set tv_av_line, so the friends result wins: the line
		// ends up visible only when there are no recent entries and no friends.
		bindHeadAv();
		bindRecent();
		bindFriends();
		bindSponsor();
		bindPurpose();
		bindBanner();
		bindDonor();
		bindProgress();
	}	
	
	private void bindHeadAv(){
		((AsyncImageView) headAvView.findViewById(R.id.av_image))
							.setImageUrl(program.detailImgUrl);
		((TextView) headAvView.findViewById(R.id.tv_title))
							       .setText(program.title);
		// Statuses 3 and 4 hide the tag whatever operationTag says; otherwise tag 1 shows a red
		// "热门" (hot) label, tag 3 a yellow "活动" (event) label, and any other value hides it.
		if(program.projectStatus == 3 || program.projectStatus == 4){
			headAvView.findViewById(R.id.tv_detail_type).setVisibility(View.GONE);
			headAvView.findViewById(R.id.iv_detail_type).setVisibility(View.GONE);
		} else switch(program.operationTag){
			case 1:
				headAvView.findViewById(R.id.tv_detail_type).setVisibility(View.VISIBLE);
				headAvView.findViewById(R.id.iv_detail_type).setVisibility(View.VISIBLE);
				((TextView) headAvView.findViewById(R.id.tv_detail_type)).setText("热门");
				((TextView) headAvView.findViewById(R.id.tv_detail_type)).setTextColor(getResources().getColor(R.color.red1));
				((ImageView) headAvView.findViewById(R.id.iv_detail_type)).setImageResource(R.drawable.ic_detail_hot);
				break;
			case 3:
				headAvView.findViewById(R.id.tv_detail_type).setVisibility(View.VISIBLE);
				headAvView.findViewById(R.id.iv_detail_type).setVisibility(View.VISIBLE);
				((TextView) headAvView.findViewById(R.id.tv_detail_type)).setText("活动");
				((TextView) headAvView.findViewById(R.id.tv_detail_type)).setTextColor(getResources().getColor(R.color.yellow1));
				((ImageView) headAvView.findViewById(R.id.iv_detail_type)).setImageResource(R.drawable.ic_detail_activity);
				break;
			default:
				headAvView.findViewById(R.id.tv_detail_type).setVisibility(View.GONE);
				headAvView.findViewById(R.id.iv_detail_type).setVisibility(View.GONE);
		}

		// Builds "A · B · site" and records each field's span range; start is read before the
		// separator is added, so with "Edu" and "Health" the ranges are 0–3 and 3–12, and the
		// second range covers " · Health".
		String text = "";
		for(int i = 0; i < program.fieldsDesc.size(); ++i){
			program.fieldsDesc.get(i).start = text.length();
			if(text.length() != 0)
				text = text + " · ";
			text = text + program.fieldsDesc.get(i).fieldTitle;
			program.fieldsDesc.get(i).end = text.length();
		}
		// The site tag is appended after the fields but gets no span, so it is not clickable.
		if(!TextUtils.isEmpty(program.siteTagName)){
			if(text.length() != 0)
				text = text + " · ";
			text = text + program.siteTagName;
		}
		// Each field range becomes a ClickableSpan that opens FieldProjectActivity with that
		// field's id and title, drawn gray and without underline.
		SpannableString styledText = new SpannableString(text);
		for(int i = 0; i < program.fieldsDesc.size(); ++i){
			final int position = i;
			styledText.setSpan(new ClickableSpan(){

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(ProgramDetailPage.this, FieldProjectActivity.class);
					intent.putExtra("field_uid",program.fieldsDesc.get(position).fieldId+"");
					intent.putExtra("title",program.fieldsDesc.get(position).fieldTitle+"");
					startActivity(intent);
				}

				@Override
				public void updateDrawState(TextPaint ds) {
					super.updateDrawState(ds);
					ds.setColor(getResources().getColor(R.color.gray4));
					ds.setUnderlineText(false);
				}
				
			}, program.fieldsDesc.get(i).start, program.fieldsDesc.get(i).end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		TextView fieldsView = (TextView) headAvView.findViewById(R.id.tv_donor);
		fieldsView.setText(styledText);
		((TextView) headAvView.findViewById(R.id.tv_donor)).setMovementMethod(LinkMovementMethod.getInstance());
		
		scrollView = (ScrollView) findViewById(R.id.sv);
		// While the guide shows, a down touch hides it; on up or cancel it is hidden again, the
		// donate tip is offered, and the flag is cleared. hideGuide leaves guideShown alone, which
		// is why the second check still sees true.
		scrollView.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						if(guideShown)
							hideGuide();
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
						if(guideShown)
							hideGuide();
						if(guideShown){
							showGuideTip();
							guideShown = false;
						}
						break;
				}
				// Returning false lets the ScrollView keep scrolling normally.
				return false;
			}
			
		});
		
		// Runs after the header is bound, so the arrow popup can anchor to the cover image.
		showGuide();
	} 
	
	private void showGuide(){
		// Guide 2 appears once, as GuideManager allows; guideShown turns true only when the 300 ms
		// fade ends, so clicks during the fade still work.
		if(GuideManager.tryShow(2)){
			
			guideTopView = findViewById(R.id.tv_guide_bg_top);
			guideBottomView = findViewById(R.id.tv_guide_bg_bottom);
			
			AlphaAnimation aa = new AlphaAnimation(0,1);
			aa.setDuration(300);
			aa.setAnimationListener(new AnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					guideShown = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationStart(Animation animation) {}
			});
			// The same AlphaAnimation instance drives both backing views, so they fade in
			// together.
			guideTopView.startAnimation(aa);
			guideTopView.setVisibility(View.VISIBLE);
			guideBottomView.startAnimation(aa);
			guideBottomView.setVisibility(View.VISIBLE);
			
			guideDialog = new ArrowGuidePopup(this);
			// The arrow popup is anchored below the cover image.
			guideDialog.showBelow(headAvView.findViewById(R.id.av_image));
		}
	}

	private void hideGuide(){
		// Fades both backing views out with fillAfter so they stay transparent without changing
		// visibility, then marks guide 2 finished; it needs the views and popup that showGuide
		// set.
		AlphaAnimation a = new AlphaAnimation(1.0f, 0.0f);
		a.setFillAfter(true);
		a.setDuration(300);
		guideTopView.startAnimation(a);
		guideBottomView.startAnimation(a);
		GuideManager.setFinished(2);
		
		guideDialog.dismiss();
	}
	
	private void showGuideTip(){
		// Tip 3 appears once; tapping it marks it finished and calls the donate button's click
		// handler, which by then runs because guideShown was cleared right after the tip was
		// shown.
		if(GuideManager.tryShow(3)){
			guideTipDialog = new DonateGuidePopup(this, new OnClickListener(){
				@Override
				public void onClick(View v) {
					GuideManager.setFinished(3);
					guideTipDialog.dismiss();
					donateButton.callOnClick();
				}
			});
			guideTipDialog.showAt(expertListView);
		}
	}
	private void showDonateHint(){
		// Hint 4 is anchored at the bottom bar and asks the user to pick an amount and confirm.
		if(GuideManager.tryShow(4)){
			messageDialog = new GuideDialog(this, "选择你想捐赠的米数，点击确认捐米，该项目将离顺利执行更进一步！");
			messageDialog.showAt(findViewById(R.id.rl_bottom_bar));
		}
	}
	private void dismissDonateHint(){
		// Marks hint 4 finished only when a hint was created during this page's life.
		if(messageDialog != null){
			GuideManager.setFinished(4);
			messageDialog.dismiss();
		}
	}
		
	
	/** 哪些好友在捐 */
	private void bindFriends(){
		// Friend data comes from ProgramState; a total of zero hides the whole section, while the
		// label shows the total and the avatars come from the list, which may be shorter.
		int total = ProgramState.donateFriendTotal;
		if(total == 0){
			findViewById(R.id.root_friend).setVisibility(View.GONE);
		}else{
			headAvView.findViewById(R.id.tv_av_line).setVisibility(View.INVISIBLE);
			List<FriendItem> friends = ProgramState.donateFriends;
			int[] resIds = {R.id.rl_friend_head1,R.id.rl_friend_head2,R.id.rl_friend_head3,
					R.id.rl_friend_head4,R.id.rl_friend_head5};
			int[] headIds = {R.id.iv_friend_head1,R.id.iv_friend_head2,R.id.iv_friend_head3,
					R.id.iv_friend_head4,R.id.iv_friend_head5};
			findViewById(R.id.root_friend).setOnClickListener(this);
			((TextView) friendView.findViewById(R.id.tv_friend_num))
							.setText(total+" 个好友也在捐");
			int count = friends.size();
			// One friend shows no rank badges, two show the first two badges, and three to five
			// show three; other sizes leave the badges as inflated.
			switch(count){
			case 1:
				friendView.findViewById(R.id.iv_rank1).setVisibility(View.GONE);
				friendView.findViewById(R.id.iv_rank2).setVisibility(View.GONE);
				friendView.findViewById(R.id.iv_rank3).setVisibility(View.GONE);
				break;
			case 2:
				friendView.findViewById(R.id.iv_rank1).setVisibility(View.VISIBLE);
				friendView.findViewById(R.id.iv_rank2).setVisibility(View.VISIBLE);
				friendView.findViewById(R.id.iv_rank3).setVisibility(View.GONE);
				break;
			case 3:case 4:case 5:
				friendView.findViewById(R.id.iv_rank1).setVisibility(View.VISIBLE);
				friendView.findViewById(R.id.iv_rank2).setVisibility(View.VISIBLE);
				friendView.findViewById(R.id.iv_rank3).setVisibility(View.VISIBLE);
				break;
			}	
			
			// Slots past the list size are hidden, e.g. three friends hide slots 3 and 4.
			for(int i=0;i<5;++i){
				if(i<count){
					((SelfPhotoImageView)friendView.findViewById(headIds[i]))
								.setImageUrl(friends.get(i)
								.avatarUrl);
				}
				else 
					friendView.findViewById(resIds[i]).setVisibility(View.GONE);
			}
			// With friends showing, the recent-situation block is given a white background.
			findViewById(R.id.rl_recentsituation).setBackgroundResource(R.color.white);
		}
	}
	/** 项目发起方 */
	private void bindSponsor(){
		// "Read more" opens the sponsor panel, then posts 141 so the handler loads readmoreUrl
		// into its web view after the click returns.
		setTextOf((TextView) sponsorView.findViewById(R.id.tv_sponsor),
				program.summary);
		sponsorDialogView = findViewById(R.id.rl_sponsor_dialog);
		bindSponsorDialog();
		((TextView) sponsorView.findViewById(R.id.read_more))
						.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showDialog(sponsorDialogView);
				handler.sendMessage(handler.obtainMessage(141));
			}
		});
	}
	private void bindSponsorDialog(){
		// Both buttons route to onClick, which closes the panel or opens the share dialog.
		sponsorDialogView.findViewById(R.id.iv_sponsor_dialog_close)
													.setOnClickListener(this);
		sponsorDialogView.findViewById(R.id.iv_sponsor_dialog_share)
													.setOnClickListener(this);
	}
	/** 筹米用途 */
	private void bindPurpose(){
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		purposeRecyclerView = (RecyclerView)purposeView.findViewById(R.id.rv_purpose);
		// Horizontal list with 8dp spacing, given the item count through SpacingItemDecoration.
		LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity,LinearLayoutManager.HORIZONTAL,false);
		purposeRecyclerView.setLayoutManager(mLayoutManager);
		int padding = DensityUtil.dipToPx(8.0F);
		purposeRecyclerView.addItemDecoration(new SpacingItemDecoration(padding,program.purposes.size()));

		PurposeAdapter adapter = new PurposeAdapter(activity);
		adapter.setProject(program);
		purposeRecyclerView.setAdapter(adapter);

		RelativeLayout.LayoutParams rLParams = (RelativeLayout.LayoutParams) purposeRecyclerView.getLayoutParams();
		// Width is 96dp per purpose plus 24dp, e.g. three purposes give 312dp; an empty list gives
		// 24dp and then hides the whole section.
		rLParams.width = program.purposes.size()*DensityUtil.dipToPx(96.0F)+DensityUtil.dipToPx(24.0F);
		purposeRecyclerView.setLayoutParams(rLParams);

		if(program.purposes.size()==0)
			purposeView.findViewById(R.id.rl_purpose).setVisibility(View.GONE);
	}

	/** banner */
	private void bindBanner(){
		// An empty cover URL hides the banner row; the click listener is still attached below.
		// coverImageUrl is expected to be non-null here.
		if(!program.activity.coverImageUrl.equals("")){
			((RoundImageView)bannerView.findViewById(R.id.av_banner))
						.setImageUrl(program.activity.coverImageUrl);
		}else{
			bannerView.findViewById(R.id.rl_banner).setVisibility(View.GONE);
		}
		((RoundImageView)bannerView.findViewById(R.id.av_banner))
			.setOnClickListener(new View.OnClickListener() {
				
			@Override
			public void onClick(View v) {
				// Opens the activity web page with its share data, "活动" as the back label, comment
				// and close buttons enabled, and the banner id.
				Intent intent = new Intent(ProgramDetailPage.this,BannerWebViewActivity.class);
				intent.putExtra("web_url", program.activity.clickUrl);
				intent.putExtra("share_title", program.activity.shareTitle);
				intent.putExtra("share_summary", program.activity.shareSummary);
				intent.putExtra("share_img_url", program.activity.shareImageUrl);
				intent.putExtra("share_url", program.activity.shareUrl); 
				intent.putExtra("jump_back_name", "活动");
				intent.putExtra("has_comment", true);
				intent.putExtra("has_close", true);
				intent.putExtra("banner_id", program.activity.id);
				startActivity(intent);
			}
		});
	
	}

	/**
	 * Fills donor and recipient blocks and routes their avatars and "more" links to onClick; the
	 * initiator block appears only when hasInitiate is set.
	 */
	private void bindDonor(){
		((TextView)donorView.findViewById(R.id.tv_donor_title))
						.setText(program.donorTitle);
		((RoundImageView)donorView.findViewById(R.id.av_donor))
						.setImageUrl(program.donorAvatar);
		((TextView)donorView.findViewById(R.id.tv_donor_summary))
						.setText(program.donorSummary);
		donorView.findViewById(R.id.tv_donor_more).setOnClickListener(this);
		donorView.findViewById(R.id.av_donor).setOnClickListener(this);
		((TextView)donorView.findViewById(R.id.tv_recipient_title))
						.setText(program.recipientTitle);
		((RoundImageView) donorView.findViewById(R.id.av_recipient))
								.setImageUrl(program.recipientAvatar);
		((TextView)donorView.findViewById(R.id.tv_recipient_summary))
						.setText(program.recipientSummary);
		
		donorView.findViewById(R.id.iv_recipient_message).setOnClickListener(this);
		
		// Lights one star per whole point of recipientScore.
		bindStars();
		((TextView)donorView.findViewById(R.id.tv_point))
						.setText(program.recipientScore + "");
		// A project count of zero hides the "已完成 N 个项目" (N projects completed) line.
		if(program.recipientProjectNum==0)
			((TextView) donorView.findViewById(R.id.program_number)).setVisibility(View.GONE);
		else 
			((TextView) donorView.findViewById(R.id.program_number)).setText("已完成"+program.recipientProjectNum+"个项目");
		donorView.findViewById(R.id.tv_recipient_more).setOnClickListener(this);
		donorView.findViewById(R.id.av_recipient).setOnClickListener(this);
		
		if(program.hasInitiate){
			donorView.findViewById(R.id.rl_init).setVisibility(View.VISIBLE);
			((TextView)donorView.findViewById(R.id.tv_init_title))
						   .setText(program.initiateTitle);
			((RoundImageView)donorView.findViewById(R.id.av_init))
						   .setImageUrl(program.initiateAvatar);
			((TextView)donorView.findViewById(R.id.tv_init_summary))
						   .setText(program.initiateSummary);
			donorView.findViewById(R.id.av_init).setOnClickListener(this);
			donorView.findViewById(R.id.tv_init_more).setOnClickListener(this);
		} else {
			// Without an initiator, the recipient link is relabelled "发起&执行方详情" (initiator and
			// executor details).
			donorView.findViewById(R.id.rl_init).setVisibility(View.GONE);
			((TextView)donorView.findViewById(R.id.tv_recipient_more))
						   .setText("发起&执行方详情");
		}
	}
	/** 筹米进度 */
	private void bindProgress(){
		// The foreground bar width is (screen width − 32dp) × progress / 100, but at least 6dp; at
		// 1080 px and density 3, 50% gives 492 px and 1% gives 9 px, raised to 18 px.
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		int _npword = (int)((dm.widthPixels - dm.density*32) * program.progress / 100);
		if(_npword < (int)(dm.density*6))
			_npword = (int)(dm.density*6);
		LayoutParams params = ((TextView)progressView.findViewById(R.id.tv_progress_fg_bar)).
		                                         getLayoutParams();//取控件textView当前的布局参数
		params.width = _npword;
		
		((TextView)progressView.findViewById(R.id.tv_progress_fg_bar)).
														  setLayoutParams(params);
		
		// A progress of 0 hides the foreground bar despite the 6dp minimum width.
		if(program.progress == 0)
			((TextView)progressView.findViewById(R.id.tv_progress_fg_bar))
														.setVisibility(View.INVISIBLE);
		else 
			((TextView)progressView.findViewById(R.id.tv_progress_fg_bar))
															.setVisibility(View.VISIBLE);
		
		((TextView)progressView.findViewById(R.id.tv_progress_number))
							  .setText(program.progress+"%");
		((TextView)progressView.findViewById(R.id.tv_progress_number)).
												setTextColor(getResources().getColor(R.color.orange1));
		((TextView)progressView.findViewById(R.id.tv_progress_bg_bar))
		        .setBackgroundResource(R.drawable.program_pgbar_bg_ok);
		((TextView)progressView.findViewById(R.id.tv_progress_fg_bar))
		        .setBackgroundResource(R.drawable.program_pgbar_fg_ok);
		((TextView)progressView.findViewById(R.id.tv_progress_title))
								  .setText("筹米进度");
		((TextView)progressView.findViewById(R.id.tv_rice_num))
									   .setText(formatCount(program.riceTotal));
		((TextView)progressView.findViewById(R.id.tv_people_num))
									   .setText(program.joinMemberNum+"");
		
		// Under a day the remaining time is shown in hours plus one, e.g. 7200 s gives "3h" and 0
		// s gives "1h"; otherwise it is shown in days plus one, e.g. 172800 s gives "3", with a
		// matching label.
		if(program.deadlineSeconds<86400){
			((TextView)progressView.findViewById(R.id.tv_deadline_time))
										   .setText(program.deadlineSeconds/3600+1+"h");
			((TextView)progressView.findViewById(R.id.tv_shengyushijian))
				        .setText("剩余时间");
		}else{
			((TextView)progressView.findViewById(R.id.tv_deadline_time))
										   .setText(program.deadlineSeconds/86400+1+"");
			((TextView)progressView.findViewById(R.id.tv_shengyushijian))
					.setText("剩余天数");
		}

		// Only status 1 shows the countdown; statuses 0, 2, 3 and 4 set it to "0" and hide it and
		// its label.
		switch (program.projectStatus) {
			case 1:
				((TextView)progressView.findViewById(R.id.tv_deadline_time)).setVisibility(View.VISIBLE);
				((TextView)progressView.findViewById(R.id.tv_shengyushijian)).setVisibility(View.VISIBLE);
				break;
			case 0:case 2:case 3:case 4:
				((TextView)progressView.findViewById(R.id.tv_deadline_time)).setText("0");
				((TextView)progressView.findViewById(R.id.tv_deadline_time)).setVisibility(View.INVISIBLE);
				((TextView)progressView.findViewById(R.id.tv_shengyushijian)).setVisibility(View.GONE);
				break;
		}

		// Status 4 shows the failure label and repaints both bars and the percentage in failure
		// colors; statuses 0, 2 and 3 show the success label.
		switch(program.projectStatus) {
			case 1:
				progressView.findViewById(R.id.tv_program_fail).setVisibility(View.GONE);
				progressView.findViewById(R.id.tv_program_ok).setVisibility(View.GONE);
				break;
			case 4:
				progressView.findViewById(R.id.tv_program_fail).setVisibility(View.VISIBLE);
				progressView.findViewById(R.id.tv_program_ok).setVisibility(View.GONE);
				((TextView) progressView.findViewById(R.id.tv_progress_fg_bar))
						.setBackgroundResource(R.drawable.program_pgbar_fg_fail);
				((TextView) progressView.findViewById(R.id.tv_progress_bg_bar))
						.setBackgroundResource(R.drawable.program_pgbar_bg_fail);
				((TextView) progressView.findViewById(R.id.tv_progress_number)).
						setTextColor(getResources().getColor(R.color.gray4));
				break;
			case 0:case 2:case 3:
				progressView.findViewById(R.id.tv_program_fail).setVisibility(View.GONE);
				progressView.findViewById(R.id.tv_program_ok).setVisibility(View.VISIBLE);
				break;
		}

		if (program.ended) {
			((TextView)progressView.findViewById(R.id.tv_deadline_time)).setTextColor(
					getResources().getColor(R.color.orange1));
		} else {
			((TextView)progressView.findViewById(R.id.tv_deadline_time)).setTextColor(
					getResources().getColor(R.color.gray2));
		}

		// An empty executeTitle hides both follow-up lines; the title is expected to be non-null.
		if(program.executeTitle.equals("")){
			((TextView)progressView.findViewById(R.id.tv_program_after_finish1)).setVisibility(View.GONE);
			((TextView)progressView.findViewById(R.id.tv_program_after_finish2)).setVisibility(View.GONE);
		}else{
			((TextView)progressView.findViewById(R.id.tv_program_after_finish1)).setVisibility(View.VISIBLE);
			((TextView)progressView.findViewById(R.id.tv_program_after_finish2)).setVisibility(View.VISIBLE);
			((TextView)progressView.findViewById(R.id.tv_program_after_finish1)).setText(program.executeTitle);
			((TextView)progressView.findViewById(R.id.tv_program_after_finish2)).setText(program.executeContent);
		}
	}
	
	private void bindRecent(){
		// The section stays hidden until refreshRecent finds entries.
		recentSituationView.setVisibility(View.GONE);
		recentList = ProgramState.summaries;
		refreshRecent();
	}
	
	private void refreshRecent(){
		headAvView.findViewById(R.id.tv_av_line).setVisibility(View.INVISIBLE);
		// Resets the avatar divider to invisible; it becomes visible again only when there is
		// nothing to show.
		int avaliable = recentList == null ? 0 : recentList.size();
		int count = 3; //部分显示的条目数

		if(avaliable == 0){
			headAvView.findViewById(R.id.tv_av_line).setVisibility(View.VISIBLE);
			recentSituationView.findViewById(R.id.rl_recentsituation).setVisibility(View.GONE);
			Log.e("err", "none");
			return;
		} else {
			recentSituationView.setVisibility(View.VISIBLE);
			recentSituationView.findViewById(R.id.rl_recentsituation).setVisibility(View.VISIBLE);
		}
		// More than three entries while still collapsed shows three rows plus "more"; otherwise
		// all rows show, e.g. seven entries show three rows and then seven after the click.
		if(avaliable > 3 && recentExpanded){
			recentSituationView.findViewById(R.id.tv_more).setVisibility(View.VISIBLE);
		} else {
			count = avaliable; //已经展开
			recentSituationView.findViewById(R.id.tv_more).setVisibility(View.GONE);
		}
		fillRecentSituation(count);
		// The listener is set again on every refresh; a click is ignored while the donate panel is
		// open.
		findViewById(R.id.tv_more).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				if(donateDialogView.getVisibility() != View.VISIBLE){
					recentExpanded = false;
					refreshRecent();
				}
		}});
	}
	
	private void fillRecentSituation(final int count){
		// Only ten row ids exist, so at most ten entries appear; rows at or past count are hidden.
		for(int i = 0; i < 10; ++i){
			recentItems[i] = new RecentItemHolder();
			recentItems[i].itemView = 
				recentSituationView.findViewById(ResourceIdTable.firstIds[i]);

			if(i < count){
				recentItems[i].itemView.setVisibility(View.VISIBLE);
				recentItems[i].avatar = 
					(RoundImageView) recentSituationView.findViewById(ResourceIdTable.secondIds[i]);
				recentItems[i].avatar.setImageUrl(recentList.get(i).coverImg);

				recentItems[i].content = 
					((TextView) recentSituationView.findViewById(ResourceIdTable.sixthIds[i]));
				recentItems[i].content.setText(recentList.get(i).title);

				// 设置项目动态时间--月、日
				Calendar calendar = Calendar.getInstance();
				// showTime is in seconds; Calendar months start at 0, so 1 is added and both parts
				// are padded, e.g. March 7 gives "03/07" with the year in its own view.
				calendar.setTimeInMillis(recentList.get(i).showTime * 1000L);
				String m = (calendar.get(Calendar.MONTH) + 1) + "";
				if(m.length() < 2)
					m = "0" + m;
				String d = calendar.get(Calendar.DATE) + "";
				if(d.length() < 2)
					d = "0" + d;
				recentItems[i].date = (TextView) recentSituationView.findViewById(ResourceIdTable.fourthIds[i]);
				recentItems[i].date.setText(m+"/"+d);

				// 设置项目动态时间－－年
				recentItems[i].year =(TextView) recentSituationView.findViewById(ResourceIdTable.fifthIds[i]);
				recentItems[i].year.setText(calendar.get(Calendar.YEAR)+"");

				// A row click posts 132 with its index; the handler opens that entry's web page.
				final int position = i;
				recentSituationView.findViewById(ResourceIdTable.seventhIds[i])
						.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						Message msg = handler.obtainMessage(132);
						msg.arg1 = position;
						msg.sendToTarget();
					}
				});
			} else {
				recentItems[i].itemView.setVisibility(View.GONE);
			}
		}		
	}

	// 数字转文字
	private String formatCount(int count){
		// Values above 1000 are divided with integer truncation: 1500 gives "1k", 1000 stays
		// "1000" and 999 stays "999".
		return count > 1000 ? count/1000 + "k" : "" + count; 
	}
	/** 隐藏动画 */
	private void hideDialog(final View v){
		// Slides the panel down by the full screen height over 200 ms while fading the mask, and
		// sets both to GONE when the slide ends; it also reloads readmoreUrl into the sponsor web
		// view on every close.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics(); 
		wm.getDefaultDisplay().getMetrics(dm);
		AlphaAnimation aa = new AlphaAnimation(1.0f, 0);
		aa.setDuration(200);

		TranslateAnimation ta = new TranslateAnimation(0, 0, 0, dm.heightPixels);
		ta.setDuration(200);
		ta.setInterpolator(new AccelerateInterpolator());
		ta.setAnimationListener(new AnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				v.setVisibility(View.GONE);
				dialogMaskView.setVisibility(View.GONE);
			}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override public void onAnimationStart(Animation animation) {}});
		v.startAnimation(ta);
		dialogMaskView.startAnimation(aa);
		WebView wv = (WebView) sponsorDialogView.findViewById(R.id.wv_sponsor);
		wv.loadUrl(program.readmoreUrl);
	}
	/** 显示动画 */
	private void showDialog(View v){

		// Both views are made visible before animating; the panel rises from one screen height
		// below to its place over 300 ms while the mask fades in.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm); 
		//初始化遮照层
		dialogMaskView.setVisibility(View.VISIBLE);
		v.setVisibility(View.VISIBLE);
		AlphaAnimation aa = new AlphaAnimation(0,1);
		aa.setDuration(300);
		TranslateAnimation ta = new TranslateAnimation(0, 0, dm.heightPixels, 0);
		ta.setDuration(300);
		ta.setInterpolator(new AccelerateInterpolator());
		v.startAnimation(ta);
		dialogMaskView.startAnimation(aa);
	}
	
	private void setTextOf(final TextView view, final String text){
		view.setText(text);
	}
	
	
	// 捐赠的米数
	private void donateRice(final int riceNum) {
        // The donating flag drops repeat taps until message 139 or 140 arrives; the loading dialog
        // stays up until then.
        if(donating)
            return;
        donating = true;
        LoadingDialog.showLoading(this);
        String uid = AccountManager.getInstance().getUid();
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("uid", uid);
        params.put("project_id", String.valueOf(program.projectId));
        params.put("rice", "" + riceNum);
        params.put("from_module", "1");
        params.put("stats", "1");
        // Request 106 sends the user id, project id, amount, and the fixed values "1" for
        // from_module and stats.
        ApiClient.getInstance().sendRequest(106, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (handler != null)
                	handler.obtainMessage(140).sendToTarget();
                Log.i("jdoe", "Track 33333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int error = response.getInt("error");

                    if (error == 0) {
                    	if(handler != null){
                    		Message m = handler.obtainMessage(139);
                    		// The parsed rank is stored in ProgramState.currentRank only when a
                    		// handler exists; case 139 opens the result page only when that value
                    		// is set.
                    		RankEntry old = ProgramState.currentRank;
                    		ProgramState.currentRank = RankEntry.parse(response.getJSONObject("data"));
                    		m.arg1 = riceNum;
                    		m.obj = ProgramState.currentRank;
                    		m.sendToTarget();
                    	}
                        Log.i("jdoe", "Track Share Success data:" + response);
                    } else {
                    	if(handler != null){
                    		// A server error code goes to ErrorHandler in case 140; network and
                    		// parse failures post 140 with arg1 left at 0.
                    		Message m = handler.obtainMessage(140);
                    		m.arg1 = error;
                    		m.sendToTarget();
                    	}
                        Log.i("jdoe", "Track 11111 Fail");
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if(handler != null)
                    	handler.obtainMessage(140).sendToTarget();
                    Log.i("jdoe", "Track 22222 Fail");
                }
            }
        });
	}

	private void bindStars(){
		int[] rankIds = {R.id.iv_star1, R.id.iv_star2, R.id.iv_star3, 
				R.id.iv_star4, R.id.iv_star5};
		// Loops while i + 1 ≤ score, so a score of 3 lights stars 0 to 2; only five ids exist, so
		// the score is expected to be at most 5.
		for (int i = 0; i+1 <= program.recipientScore; i++) {
			((ImageView) donorView.findViewById(rankIds[i]))
			       .setImageResource(R.drawable.program_star);
		}
	}

	private void initDonateDialog() {
		// Header and footer are inflated without a parent; both show the remaining balance, which
		// case 139 later lowers.
		riceHeadView = getLayoutInflater().inflate(R.layout.donate_rice_head, null);
		riceFootView = getLayoutInflater().inflate(R.layout.donate_rice_foot, null);
		((TextView) riceHeadView.findViewById(R.id.tv_my_rice)).
										setText("我的米数："+riceInfo.riceRemain);
		((TextView) riceFootView.findViewById(R.id.tv_number_all)).setText(""+riceInfo.riceRemain);
		riceListView = (ListView) donateDialogView.findViewById(R.id.lv_donate_rice);
		
		// "All" posts 138 with count + 1, and the free-amount row posts count; with four presets
		// these are 5 and 4.
		riceFootView.findViewById(R.id.rl_donate_rice_choice_all).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Message msg = handler.obtainMessage(138);
				msg.arg1 = riceAdapter.getCount()+1;
				msg.sendToTarget();
			}
		});
		
		riceFootView.findViewById(R.id.rl_donate_rice_choice_free).setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				Message msg = handler.obtainMessage(138);
				msg.arg1 = riceAdapter.getCount();
				msg.sendToTarget();
			}
		});
		
		freeRiceInput = (EditText) riceFootView.findViewById(R.id.et_number_free);
        freeRiceInput.setOnFocusChangeListener(new OnFocusChangeListener(){

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			    // Focusing the input selects the free-amount row unless it is already selected.
			    if(hasFocus && riceInfo.selectedIndex != riceAdapter.getCount()){
			    	Message msg = handler.obtainMessage(138);
                    msg.arg1 = riceAdapter.getCount();
                    msg.sendToTarget();
			    }
			}
        	
        });

        // The user activity note shows in the footer when non-empty; otherwise the row is
        // INVISIBLE and keeps its space.
        if(riceInfo.userActivity.equals("")){
        	riceFootView.findViewById(R.id.rl_huodong).setVisibility(View.INVISIBLE);
        } else {
        	riceFootView.findViewById(R.id.rl_huodong).setVisibility(View.VISIBLE);
            ((TextView)riceFootView.findViewById(R.id.tv_huodong2)).setText(riceInfo.userActivity);
        }
		
		// Header and footer are added before setAdapter, which older ListView versions require.
		riceListView.addHeaderView(riceHeadView);
		riceListView.addFooterView(riceFootView);

        // An existing selection hides the "nothing selected" placeholder from the start.
        if (riceInfo.selectedIndex != -1) {
            donateDialogView.findViewById(R.id.tv_no_donate).setVisibility(View.GONE);
        }

        donateBottomView = donateDialogView.findViewById(R.id.rl_donate_bottom);
        donateRootLayout = (LinearLayout) findViewById(R.id.donate_root);
        // 根布局高度明显变小视为软键盘已弹出
        donateRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = donateRootLayout.getRootView().getHeight()  - donateRootLayout.getHeight();
                if(heightDiff > 300){
                    keyboardVisible = true;
                    donateBottomView.setVisibility(View.GONE);
                    riceFootView.findViewById(R.id.rl_huodong).setVisibility(View.GONE);
                }else{
                    keyboardVisible = false;
                    new Handler().postDelayed(new Runnable() {
						public void run() {
                            donateBottomView.setVisibility(View.VISIBLE);
						}
					}, 50);

                    if(riceInfo.userActivity.equals("")){
                        riceFootView.findViewById(R.id.rl_huodong).setVisibility(View.INVISIBLE);
                    } else {
                        riceFootView.findViewById(R.id.rl_huodong).setVisibility(View.VISIBLE);
                    }
                    riceFootView.findViewById(R.id.rl_donate_rice_choice_all).setVisibility(View.VISIBLE);
                }
            }
        });

		findViewById(R.id.tv_donate_ok).setOnClickListener(this);
		// The adapter gets the page handler; selections reach PageHandler as message 138.
		riceAdapter = new RiceAdapter(this, handler);
		riceAdapter.setInfo(riceInfo);
		riceListView.setAdapter(riceAdapter);
	}

	private void showKeyboard(){
		InputMethodManager keyboard = (InputMethodManager)getSystemService(
			    Context.INPUT_METHOD_SERVICE);
		// keyboardVisible is set at once rather than waiting for the layout listener to see the
		// keyboard.
		keyboard.showSoftInput(freeRiceInput, InputMethodManager.SHOW_FORCED);
		keyboardVisible = true;
	}
	private void hideKeyboard(){
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the input's window token, so freeRiceInput must already be bound.
		keyboard.hideSoftInputFromWindow(freeRiceInput.getWindowToken(),0);
		keyboardVisible = false;
	}
	private void initComments() {
		// Footers go in this order: expert "show more" row, up to three comment previews, then
		// "read all".
		expertFootView = getLayoutInflater().inflate(R.layout.program_detail_page_foot_comment, null);
		expertListView.addFooterView(expertFootView);
		final View expertMoreView = expertFootView.findViewById(R.id.rl_expert_more);
		expertMoreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Expanding is one-way: the flag is cleared, the full list shown and the row
				// hidden.
				expertCollapsed = false;
				refreshExperts();
				expertMoreView.setVisibility(View.GONE);
			}
		});
		if (!expertCollapsed) {
			expertMoreView.setVisibility(View.GONE);
		}
		
		// The label reads experts.size() − 2, e.g. five experts give "展开更多3条" (show 3 more).
		if(experts.size() == 0)
			expertFootView.findViewById(R.id.rl_expert_more).setVisibility(View.GONE);
		((TextView)expertFootView.findViewById(R.id.tv_show_more_expert)).
			setText("展开更多" + (experts.size() - 2) + "条");

		addCommentPreviews();
		final View commentFootView = getLayoutInflater().inflate(
            R.layout.program_detail_page_foot_comment2, null);
        expertListView.addFooterView(commentFootView);
        commentFootView.findViewById(R.id.ll_comment_read_all)
            .setOnClickListener(this);

	}
	@Override
	public void onClick(View v) {
		// While the guide is showing, every click is ignored.
		if(guideShown)
			return;
	    Intent intent;
		switch (v.getId()) {
		case R.id.btn_back:
			if(donateDialogView.getVisibility() != View.VISIBLE){
			    hideKeyboard();
                finish();
            }
			break;
		// The icon flips first and the request asks for the opposite of program.favorite; the
		// field itself changes only in handler cases 16 and 17.
		case R.id.iv_fav:
            if (program.favorite) {
                favIcon.setImageResource(R.drawable.ic_program_fav);
            } else {
                favIcon.setImageResource(R.drawable.ic_program_fav_heat);
            }
            toggleFavorite(!program.favorite);
			break;
		case R.id.iv_program_rank:
			// Rank loading opens only while the donate panel is closed, and loadRank's callbacks
			// dismiss the loading dialog.
			if(donateDialogView.getVisibility() != View.VISIBLE){
                LoadingDialog.showLoading(this);
                loadRank(program.projectId);
			}
			break;
		case R.id.tv_donate:
			// Special users get a prompt asking them to register or log in, whose positive button
			// opens RegisterActivity without animation, instead of the donate panel.
			if (AccountManager.getInstance().isSpecialUser()) {
				DialogInterface.OnClickListener loginListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity, RegisterActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(intent);
					}
				};

				new RiceAlertDialog.Builder(this)
						.setIconRes(R.drawable.dialog_dialog_register)
						.setTitle("需要注册或登录")
						.setMessage("有了正式身份之后才能捐米哦")
						.setNegativeButton("取消", null)
						.setPositiveButton("注册或登录", loginListener)
						.create().show();
				break;
			}
			// The panel opens only for status 1 and only if it is not already visible, and the
			// first-time hint is shown with it.
			if (program.projectStatus == 1) {
				if(donateDialogView.getVisibility() != View.VISIBLE){
                    showDialog(donateDialogView);
                    showDonateHint();
				}
			}
			break;
		case R.id.iv_close:
            dismissDonateHint();
			hideDialog(donateDialogView);
			break;
        case R.id.iv_share:
        case R.id.iv_sponsor_dialog_share:
        	// Both share buttons share the project's share info.
        	SocialShare.showShareDialog(program.shareInfo.toShareBean(), this);
            break;
		case R.id.iv_sponsor_dialog_close:
			hideDialog(sponsorDialogView);
			break;
		case R.id.root_friend:
			intent = new Intent(this, DonateFriendActivity.class);
			intent.putExtra("project_id", program.projectId);
			startActivity(intent);
			break;
		case R.id.tv_donate_ok:
            // A preset index takes that row's riceNum, the free index parses the typed text, and
            // count + 1 takes the whole balance; with no selection (−1) the tap does nothing.
            int riceAmount = 0;
            if (riceInfo.selectedIndex != -1) {
                if (riceInfo.selectedIndex < riceAdapter.getCount()) {
                    riceAmount = riceInfo.riceList.get(riceInfo.selectedIndex).riceNum;
                }
                if (riceInfo.selectedIndex == riceAdapter.getCount()
                        && !(freeRiceInput.getEditableText().toString().equals(""))) {
                    try {
                        riceAmount = Integer.valueOf(freeRiceInput.getEditableText().toString());
                    } catch (NumberFormatException e) {
                        // Only digits can be typed, so this is an amount beyond int: more than any balance.
                        riceAmount = Integer.MAX_VALUE;
                    }
                }
                if (riceInfo.selectedIndex == riceAdapter.getCount() + 1) {
                    riceAmount = riceInfo.riceRemain;
                }
				// With 500 remaining, 800 typed shows the "米粒不足" (not enough rice) dialog; an
				// empty free input keeps 0 and shows "米粒数必须大于0" (amount must be above 0).
				if (riceAmount > riceInfo.riceRemain) {
					new RiceAlertDialog.Builder(this)
                    		.setTitle("米粒不足")
                    		.setMessage("去多赚取大米吧！")
                    		.setIconRes(R.drawable.dialog_no_rice)
                    		.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                            @Override
                    		public void onClick(DialogInterface dialog, int which) {
	                    		dialog.dismiss();
	                    	}
				    }).create().show();
                } else if (riceAmount <= 0) {
					new RiceAlertDialog.Builder(this)
					.setTitle("捐米失败")
					.setMessage("米粒数必须大于0")
					.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
						   dialog.dismiss();
					    }
					}).create().show();
                    
				} else {
                  	donateRice(riceAmount);
				}
			}
			break;
		case R.id.iv_recipient_message:	
			// Opens a chat with the recipient, keyed by recipient uid and title.
			intent = new Intent(this, ChatPage.class);
			intent.putExtra("target_uid_intent_key", program.recipientUid);
			intent.putExtra("target_name_intent_key", program.recipientTitle);
			startActivity(intent);		
			break;
		case R.id.tv_donor_more:
			// Donor target: no uid, the donor's group and intro URL.
			navigationTarget = new NavigationTarget(program.donorType, program.donorGroup,
					program.donorId, null, program.donorIntroUrl, program.donorTitle);
			InstitutionNavigator.getInstance().navigateByTarget(activity ,navigationTarget);
			break;
		case R.id.tv_init_more:
            // Initiator target: carries both id and uid plus the detail URL.
            navigationTarget = new NavigationTarget(program.initiateType, program.initiateGroup,
                    program.initiateId, program.initiateUid, program.initiateDetailUrl, program.initiateTitle);
            InstitutionNavigator.getInstance().navigateByTarget(activity, navigationTarget );
            break;
        case R.id.tv_recipient_more:
            // Recipient target: group −1 and no URL.
            navigationTarget = new NavigationTarget(program.recipientType, -1,
                    program.recipientId, program.recipientUid, null, program.recipientTitle);
            InstitutionNavigator.getInstance().navigateByTarget(activity ,navigationTarget);
            break;
		// Comment previews, the "read all" footer and the comment icon all open CommentPage2 for
		// this project.
		case R.id.root:
        case R.id.ll_comment_read_all:
        case R.id.iv_comment:
        {
            intent = new Intent(this, CommentPage2.class);
            intent.putExtra("project_id", program.projectId);
            startActivity(intent);
            break;
        }
		default:
			break;
		}
	}
	
	private class EmptySlot{}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with EventBus before starting the loader so that its result finds a
		// subscriber; a missing projectId extra loads project 0.
		setContentView(R.layout.program_detail_page2);
		EventBus.getDefault().register(this);

		int projectId = getIntent().getIntExtra("projectId", 0);
		ProgramDetailLoader loader = ProgramDetailLoader.getInstance();
		loader.loadAll(activity, projectId);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Queued messages are removed and the handler nulled so that late network callbacks, which
		// check for null, post nothing.
		HandlerUtils.removeAllMessages(handler);
		handler = null;
		LoadingDialog.dismissLoading();
	}
    /**
     * Entry point once the loader posts its result. When the flag is enabled, every field the page
     * reads (comments, program, experts, riceInfo) is taken from ProgramState before any view is
     * built. When it is not enabled, the page closes without building anything. A page already
     * bound ignores the flags of detail pages opened after it.
     */
    public void onEventMainThread(FlagHolder flag) {
        if (program != null) {
            return;
        }
        if(flag.enabled){
        	comments = ProgramState.comment2Items;
			program = ProgramState.currentDetail;
			experts = ProgramState.comments;
			riceInfo = ProgramState.riceInfo;
			// The handler is created before initViews because adapters and listeners built there
			// capture it.
			handler = new PageHandler(this);

			// An exception while building views is only logged, leaving the page partly bound.
			try{
				initViews();
			} catch(Exception e){
				DebugLog.logError(e.getMessage());
			}
        }else{
           finish();
		}
    }

	public void onEventMainThread(ShareTypeEvent event) {
		// A stat is sent only when SocialShare reports a share type other than −1, using the
		// current channel name.
		if(SocialShare.getShareType() != -1){
			uploadStat(SocialShare.getCurrentChannelName());
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the sponsor panel first, then the donate panel, and finishes only when
		// neither is open; the key is consumed in each case.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (sponsorDialogView != null && 
							sponsorDialogView.getVisibility() == View.VISIBLE) {
				hideDialog(sponsorDialogView);
				// The mask is hidden at once rather than after hideDialog's slide ends.
				dialogMaskView.setVisibility(View.GONE);
			} else if (donateDialogView != null						
					&& donateDialogView.getVisibility() == View.VISIBLE) {
				// 捐米界面显示
                dismissDonateHint();
				hideDialog(donateDialogView);
				dialogMaskView.setVisibility(View.GONE);
			} else {
				LoadingDialog.dismissLoading();
				finish();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		// After the donate result page, the panel and mask are hidden without animation.
		if(returnedFromResult){
            dismissDonateHint();
			donateDialogView.setVisibility(View.GONE);
			dialogMaskView.setVisibility(View.GONE); // 半透明遮罩
			returnedFromResult = false;
		}
	}
	
	/**
	 * Holds the page weakly; the cases read the outer page's fields and views directly.
	 */
	private class PageHandler extends Handler {
		private WeakReference<ProgramDetailPage> pageRef;
		PageHandler(ProgramDetailPage page) {
			pageRef = new WeakReference<ProgramDetailPage>(page);
		}
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {

			// Messages are dropped once the page has been collected.
			ProgramDetailPage page = pageRef.get();
			if (page != null) {
				switch (msg.what) {
				case 141:
					WebView wv = (WebView)sponsorDialogView.findViewById(R.id.wv_sponsor);
					wv.loadUrl(program.readmoreUrl);
					WebSettings set = ((WebView) sponsorDialogView.findViewById(R.id.wv_sponsor)).getSettings();
					// The web view's user agent gets an app tag with the version name appended,
					// and JavaScript is enabled.
					set.setUserAgentString(set.getUserAgentString() + " RiceDonate/" + AppUtils.getAppVersionName());
					set.setJavaScriptEnabled(true);
					break;
				// Successful donation. The local balance is reduced by the donated amount from
				// arg1. For example, 500 remaining and 120 donated leaves 380 in both the header
				// and the "all" footer. ProgramState.reset() runs before addDonateCount.
				case 139:
					donating = false;
					LoadingDialog.dismissLoading();
					ProgramState.reset(); // 数据改变
					// Stores true under "is_show_guide_message" in the default preferences after
					// each successful donation.
					PreferenceManager.getDefaultSharedPreferences(ProgramDetailPage.this)
										.edit().putBoolean("is_show_guide_message", true).commit();

					riceInfo.riceRemain -= msg.arg1;
					((TextView)riceHeadView.findViewById(R.id.tv_my_rice)).setText("我的米数："+riceInfo.riceRemain);
					((TextView)riceFootView.findViewById(R.id.tv_number_all)).setText(""+riceInfo.riceRemain);
					ProgramState.addDonateCount(program.projectId, msg.arg1);
					if(ProgramState.currentRank != null){
						Intent intent = new Intent(ProgramDetailPage.this, DonateResultPage.class);
						intent.putExtra("intent_key_program_id", program.projectId);
						startActivity(intent);
						// Marks the return so onResume closes the donate panel and mask.
						returnedFromResult = true;
					}
					break;
				case 140:
					donating = false;
					LoadingDialog.dismissLoading();
					// arg1 is the server error code, or 0 for network and parse failures.
					ErrorHandler.handle(page, msg.arg1);
					break;
				case 132:{
					int position = msg.arg1;
					ProjectSummary item = recentList.get(position);
					Intent intent = new Intent(page,BannerWebViewActivity.class);
					intent.putExtra("share_title", item.share.title);
					intent.putExtra("share_summary", item.share.summary);
					intent.putExtra("share_img_url",item.share.imgUrl);
					intent.putExtra("share_url",item.share.url);
					intent.putExtra("has_comment", true);
					intent.putExtra("web_url", item.readmoreUrl);
					intent.putExtra("dynamic_id",recentList.get(position).projectId);
					intent.putExtra("forward_module",recentList.get(position).type);
					// Types 20, 21 and 28 set the page title to project updates, execution
					// feedback and execution plan; other types pass no page_type.
					if(recentList.get(position).type ==20)
						intent.putExtra("page_type","项目动态");
					else if(recentList.get(position).type==21)
						intent.putExtra("page_type","执行反馈");
					else if(recentList.get(position).type==28)
						intent.putExtra("page_type","执行计划");
					startActivity(intent);
					break;
				}
				
				case 136:{
					// Marks one expert selected and refreshes the list; case 137 clears the mark
					// without a refresh.
					int index = msg.arg1;
					ScoredComment item = experts.get(index);
					item.selected = true;
					refreshExperts();
					expertAdapter.notifyDataSetChanged();
				}
					break;

				case 137:
					experts.get(msg.arg1).selected = false;
					break;
					
				case 138:{
				    // With the keyboard open, a tap on anything but the free row only closes the
				    // keyboard and keeps the old selection; the next tap applies it.
				    if(keyboardVisible && msg.arg1 != riceAdapter.getCount()){
				        hideKeyboard();
                    } else {
                        riceInfo.selectedIndex = msg.arg1;
                        riceAdapter.setInfo(riceInfo);
                        riceAdapter.notifyDataSetChanged();
                        // The free row turns orange, takes focus and opens the keyboard; any other
                        // choice grays it, clears focus and hides the keyboard.
                        if(riceInfo.selectedIndex == riceAdapter.getCount()){
                        	((ImageView)riceFootView.findViewById(R.id.iv_donate_rice_choice_free)).setImageResource(R.drawable.ic_donate_round_red);
                        	((TextView)donateDialogView.findViewById(R.id.tv_number)).setTextColor(getResources().getColor(R.color.orange1));
                        	((TextView)riceFootView.findViewById(R.id.limi_free)).setTextColor(getResources().getColor(R.color.orange1));
                        	freeRiceInput.setTextColor(getResources().getColor(R.color.orange1));
                            freeRiceInput.requestFocus();
                            showKeyboard();
                        }else{
                        	((ImageView)riceFootView.findViewById(R.id.iv_donate_rice_choice_free)).setImageResource(R.drawable.ic_donate_round);
                        	((TextView)riceFootView.findViewById(R.id.limi_free)).setTextColor(getResources().getColor(R.color.gray2));
                        	freeRiceInput.setTextColor(getResources().getColor(R.color.gray2));
                            freeRiceInput.clearFocus();
                            hideKeyboard();
                        }
                        // The "all" row is highlighted only at index count + 1.
                        if(riceInfo.selectedIndex == riceAdapter.getCount()+1){
                        	((ImageView)riceFootView.findViewById(R.id.iv_donate_rice_choice_all)).setImageResource(R.drawable.ic_donate_round_red);
                        	((TextView)riceFootView.findViewById(R.id.tv_number_all)).setTextColor(getResources().getColor(R.color.orange1));
                        	((TextView)riceFootView.findViewById(R.id.limi_all)).setTextColor(getResources().getColor(R.color.orange1));
                        }else{
                        	((ImageView)riceFootView.findViewById(R.id.iv_donate_rice_choice_all)).setImageResource(R.drawable.ic_donate_round);
                        	((TextView)riceFootView.findViewById(R.id.tv_number_all)).setTextColor(getResources().getColor(R.color.gray2));
                        	((TextView)riceFootView.findViewById(R.id.limi_all)).setTextColor(getResources().getColor(R.color.gray2));
                        	
                        }
                        if(riceInfo.selectedIndex != -1){
                        	donateDialogView.findViewById(R.id.tv_no_donate).setVisibility(View.GONE);
                        }
                    }
					break;
				}
					
				case 134:
				    LoadingDialog.dismissLoading();
					ToastUtil.showMessage( "网络连接失败，请检查网络");
					break;
				case 15:
					LoadingDialog.dismissLoading();
					ToastUtil.showMessage("用户数据获取错误");
					break;
				case 14:{
					LoadingDialog.dismissLoading();
					// Opens the user's main page with the profile stored in DataCache; for the
					// user's own profile it sets is_myself and keeps the profile in
					// ProgramState.mainPagePanel.
					if(msg.obj != null && msg.obj instanceof UserProfile){
						UserProfile user = (UserProfile) msg.obj;
						Intent intent = new Intent(page, UserMainActivity.class );
						intent.putExtra("intent_key_datacache_id", DataCache.getInstance().save(msg.obj));
						if(user.oneself){
							intent.putExtra("is_myself", true);
							ProgramState.mainPagePanel = user;
						}
						startActivity(intent);
						page.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
					break;
				}
					
				case 16:
					LoadingDialog.dismissLoading();
					// arg2 gives the confirmed direction, which is stored on program and mirrored
					// into ProgramState.
					if(msg.arg2 == 1){
						ProgramDetailPage.this.program.favorite = true;
						favIcon.setImageResource(R.drawable.ic_program_fav_heat);
					} else {
						ProgramDetailPage.this.program.favorite = false;
						favIcon.setImageResource(R.drawable.ic_program_fav);
					}
					ProgramState.updateFavorite(ProgramDetailPage.this.program.projectId, ProgramDetailPage.this.program.favorite);
					break;
				case 17:
					LoadingDialog.dismissLoading();
					// 2001 means already favorited and 2003 not favorited, so both set the state
					// to match; other failures undo the flipped icon by direction.
					if (msg.arg1 == 2001) {
                        ToastUtil.showMessage("此项目已经被收藏过");
                        ProgramDetailPage.this.program.favorite = true;
                        favIcon.setImageResource(R.drawable.ic_program_fav_heat);
                    } else if (msg.arg1 == 2003) {
                        ToastUtil.showMessage("此项目未被收藏过");
                        ProgramDetailPage.this.program.favorite = false;
						favIcon.setImageResource(R.drawable.ic_program_fav);
                    } else if (msg.arg1 == 1001) {
                        ToastUtil.showMessage("抱歉，账户状态错误，请重新登录");
                    }  else if (msg.arg1 == 1006) {
                        ToastUtil.showMessage("抱歉，项目数据错误，请退出刷新此页面");
                    } else if(msg.arg2 == 1){
						ToastUtil.showMessage("抱歉，收藏失败");
						favIcon.setImageResource(R.drawable.ic_program_fav);
					} else {
						ToastUtil.showMessage("抱歉，取消收藏失败");
						favIcon.setImageResource(R.drawable.ic_program_fav_heat);
					}
					break;
				}

			}

		}
	}


	private SpannableStringBuilder buildReplyText(Comment item) {
		// Builds "nick回复@other: content" with nick orange, "回复" gray, "@other" orange and the
		// content gray; for "Ann" replying to "Bo" with "hi" the offsets are 3, 5, 8 and 12.
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		ssb.append(item.nickname);
		int first = ssb.length();
		if (item.hasReplyUser) {
			ssb.append("回复");
		}
		int second = ssb.length();
		if (item.hasReplyUser) {
			ssb.append("@" + item.replyUserNickname);
		}
		int third = ssb.length();
		ssb.append(": " + item.content);
		int fourth = ssb.length();

		// Empty pieces get no span: without a reply user the first three offsets match, so only
		// the nick and content spans are set.
		if (first != 0) {
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange1)),
                    0, first, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
		if (first != second) {
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray3)),
                    first, second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
		if (second != third) {
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange1)),
                    second, third, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
		if (third != fourth) {
            ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.gray3)),
                    third, fourth, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return ssb;
	}

    /**
     * View references for one recent-situation row, refilled on each fillRecentSituation call.
     */
    private class RecentItemHolder {
		public View itemView;
		public RoundImageView avatar;
		public TextView content;
		public TextView date;
		public TextView year;
	}

    /**
     * References for one inflated comment-preview row, used while addCommentPreviews fills it and
     * not kept afterwards.
     */
    private class CommentViewHolder {
        public View root;
        public AsyncImageView avatar;
        public TextView content;
        public TextView time;
        public TextView name;
        public ImageView vIcon;
        public View replyLayout;
        public TextView reply1;
        public TextView reply2;
        public View moreLayout;
        public TextView moreText;
    }
	
}
