/*
 * Runs the rice-earning screen: four task tiles (move, card, know, chat), the user's rice total, a
 * partner panel and a swiping promotion banner in a ViewPager. onCreate restores a cached
 * RicePageState, wires the views, builds the banner from DonateCache and sends a status request
 * whose callback and the handler feed new data back through refreshStatus and showOperateBanner.
 * refreshStatus reads per-task preferences and compares the incoming state with the field status,
 * so number animations and fades run only on change. Timed work (number steps, banner paging and
 * clicks) goes through messages on the shared handler. EventBus registration lasts from onCreate
 * or onResume to onStop.
 */
package com.dalmetia.ricedonate.main.page2;

import de.greenrobot.event.EventBus;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DateUtils;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.refresh.DataRefresher;
import com.dalmetia.ricedonate.fetchrice.data.MoveDataEvent;
import com.dalmetia.ricedonate.fetchrice.data.RiceDataManager;
import com.dalmetia.ricedonate.fetchrice.model.FetchRiceCache;
import com.dalmetia.ricedonate.fetchrice.page.MoveEntryActivity;
import com.dalmetia.ricedonate.fetchrice.page.MoveGoalActivity;
import com.dalmetia.ricedonate.fetchrice.page.RiceKnowActivity;
import com.dalmetia.ricedonate.fetchrice.partner.InvitePartnerActivity;
import com.dalmetia.ricedonate.fetchrice.partner.RicePartnerActivity;
import com.dalmetia.ricedonate.fetchrice.ricecard.RiceCardPage;
import com.dalmetia.ricedonate.fetchrice.ricechat.RiceChatPage;
import com.dalmetia.ricedonate.fetchrice.ricechat.data.ChatTaskStats;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.login.RegisterActivity;
import com.dalmetia.ricedonate.framework.net.RequestManager;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageEvent;
import com.dalmetia.ricedonate.program.operate.OperateManager;
import com.dalmetia.ricedonate.program.adapter.OperateAdapter;
import com.dalmetia.ricedonate.program.model.DonateCache;
import com.dalmetia.ricedonate.program.model.OperateItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class FetchRicePage4 extends MBaseActivity implements View.OnClickListener {
	
	private RelativeLayout moveLayout;
	private RelativeLayout cardLayout;
	private RelativeLayout knowLayout;
	private RelativeLayout chatLayout;
	private TextView moveText;
	private TextView cardText;
	private TextView knowText;
	private TextView chatText;
	private int grayColor, orangeColor, yellowColor;
	private View inviteLayout;
	private TextView myRiceText;
	private View getRiceLayout, inviteFriendLayout;
	private TextView addText, getRiceText, partnerText;
	private ImageView addIcon;
	/**
	 * Set true in onCreate; while true, each onResume sends a new status request.
	 */
	private boolean shouldRefresh = false;
	private View protectMoveView, protectCardView;
	/**
	 * The last applied page state; refreshStatus compares it with the incoming state, so it must
	 * still hold the old values while refreshStatus runs.
	 */
	RicePageState status = new RicePageState();
	
	// Banner
	private View banner;
	RelativeLayout operateLayout;
	ViewPager pager;
	private OperateManager operateManager;
	private PageChangeListener pageChangeListener;
	/**
	 * One indicator per real banner item, rebuilt by createDots; index 0 starts as the active dot.
	 */
	ImageView[] dots; 
	private LinearLayout pageGuideLayout;
	/**
	 * Shared message queue for the number animation (what 14), banner paging (13) and banner
	 * clicks (12); it is built with this activity passed in twice.
	 */
	Handler handler = new PageHandler2(this, this);
	LoadingDialog loadingDialog;
	/**
	 * Compared in onResume against the clock to decide whether to request banner items again after
	 * 20 seconds.
	 */
	long lastResumeTime = 0;
	/**
	 * Pager index of the first real banner page; 1 because page 0 holds a copy of the last item.
	 */
	private int currentPage = 0;
	/**
	 * Total time in milliseconds of animateNumber, split into ten equal steps of 60 ms.
	 */
	private static int animDuration = 600;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_fetchrice3);
        
        // The data manager must be initialised with this context before refreshData and before
        // refreshStatus reads its move data.
        RiceDataManager.getInstance().init(this);
        RiceDataManager.getInstance().refreshData();
        
		SharedPreferences sharedPreferences = DonateApplication.getInstance().getSharedPreferences("customed_ver", 
				Context.MODE_PRIVATE);
		
		sharedPreferences.getInt("cv" + DateUtils.getVersionName(), 0);
        
		grayColor = this.getResources().getColor(R.color.gray4);
		this.getResources().getColor(R.color.blue2);
		orangeColor = this.getResources().getColor(R.color.orange1);
		yellowColor = this.getResources().getColor(R.color.yellow1);
		
		// The saved state, or a fresh default when nothing loads, gives the tiles values to show
		// before the server replies.
		status = RicePageState.load(this);
		if (status == null)
			status = new RicePageState();

	    TextView title = (TextView) this.findViewById(R.id.title);
	    title.setText("赚取大米");
		
        moveLayout = (RelativeLayout) this.findViewById(R.id.rl_move);
        cardLayout = (RelativeLayout) this.findViewById(R.id.rl_card);
        knowLayout = (RelativeLayout) this.findViewById(R.id.rl_know);
        chatLayout = (RelativeLayout) this.findViewById(R.id.rl_chat);
        moveLayout.setOnClickListener(this);
        cardLayout.setOnClickListener(this);
        knowLayout.setOnClickListener(this);
        chatLayout.setOnClickListener(this);
        
        moveText = (TextView) this.findViewById(R.id.tv_move);
        cardText = (TextView) this.findViewById(R.id.tv_card);
        knowText = (TextView) this.findViewById(R.id.tv_know);
        chatText = (TextView) this.findViewById(R.id.tv_chat);
        
        shouldRefresh = true;

        myRiceText = (TextView) this.findViewById(R.id.tv_my_rice);
        
        inviteLayout = this.findViewById(R.id.rl_invite);
        inviteLayout.setOnClickListener(this);
        
        inviteFriendLayout = this.findViewById(R.id.rl_invite_friend);
        inviteFriendLayout.setOnClickListener(this);
        
        getRiceLayout = this.findViewById(R.id.ll_get_rice);
        getRiceLayout.setOnClickListener(this);
        
		addIcon = (ImageView) this.findViewById(R.id.iv_add);
		addText = (TextView) this.findViewById(R.id.tv_add);
		getRiceText = (TextView) this.findViewById(R.id.tv_get_rice);
		partnerText = (TextView) this.findViewById(R.id.tv_ricepartner);
		
		this.findViewById(R.id.rl_get_rice).setOnClickListener(this);
        
        protectMoveView = this.findViewById(R.id.ll_protect_move);
        protectCardView = this.findViewById(R.id.ll_protect_card);
        
        // The field and the argument are the same object here, so numbers are set at once and
        // protect views switch without a fade.
        this.refreshStatus(status);
        this.refreshRedDot3();
        
        findViewById(R.id.rl_btn_1).setOnClickListener(this);
        ImageView btnFetchRice = (ImageView)findViewById(R.id.btn_2);
        btnFetchRice.setImageResource(R.drawable.bottom_bar_fetchrice_click);
        TextView tvFetchRice = (TextView)findViewById(R.id.tv_2);
        tvFetchRice.setTextColor(getResources().getColor(R.color.orange1));
        findViewById(R.id.rl_btn_3).setOnClickListener(this);
        findViewById(R.id.rl_btn_4).setOnClickListener(this);
        
        banner = this.findViewById(R.id.banner);
        operateLayout = (RelativeLayout) banner.findViewById(R.id.rl_operate);
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		ViewGroup.LayoutParams lp = operateLayout.getLayoutParams();
		// The banner is 40% as tall as the screen is wide, e.g. a 1080 px wide screen gives 432
		// px.
		lp.height = (int)(dm.widthPixels * 0.4f);
		operateLayout.setLayoutParams(lp);
		pager = (ViewPager) banner.findViewById(R.id.vp_operate);
		
		operateLayout.findViewById(R.id.iv_operate_close).setOnClickListener(this);
		operateLayout.setVisibility(View.GONE);
		pageGuideLayout = (LinearLayout) operateLayout.findViewById(R.id.ll_pageguide);

        // 设置banner
		operateManager = new OperateManager(handler);
		operateManager.requestOperates();
		// Cached banner items are shown at once; with an empty cache the page waits for the
		// request's reply.
		if (DonateCache.operateList.size() == 0)
			operateManager.requestOperates();
		else
			showOperateBanner(DonateCache.operateList);
		
		// Runs only if showOperateBanner made the banner visible from the cache: it moves one page
		// on and schedules message 13 in 3 seconds.
		if (handler != null && pager != null && operateLayout.getVisibility() == View.VISIBLE) {
			int index = pager.getCurrentItem() + 1;
			pager.setCurrentItem(index, true);
			handler.sendEmptyMessageDelayed(13, 3000); 
		}

		// With more than one page, jumps without animation to page 1, the first real item after
		// the leading copy.
		if (pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() > 1) {
			currentPage = 1;
			pager.setCurrentItem(currentPage, false);
			pager.getAdapter().notifyDataSetChanged();
		}
        
		DateUtils.fetchRiceEntered = true;
		FetchRiceCache.pageCreated = true;
		
        // Shows the loading dialog and asks the server for the current page state.
        this.requestStatus();
        
        // 注册订阅者
        EventBus.getDefault().register(this);
    }
    
    /**
	 * 创建运营图标
	 */
	private View createOperateView(final OperateItem item) {
		// Returns null when the item has no image URL, and callers skip null, so such items get no
		// page; a click posts message 12 with the item attached.
		View operateView = getLayoutInflater().inflate(R.layout.operate_view, operateLayout, false);
		AsyncImageView avOperate = (AsyncImageView) operateView.findViewById(R.id.av_operate);
		
		if (!TextUtils.isEmpty(item.imageUrl)) {
			avOperate.setImageUrl(item.imageUrl);
			
			operateView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					handler.obtainMessage(12, 0, 0, item).sendToTarget();
				}
			});
		} else
			operateView = null;
		
		return operateView;
	}

	/**
     * 刷新获取大米告知红点
     */
    private void refreshRedDot3() {
	    DataRefresher dr = DataRefresher.getInstance();
	    boolean pass = dr.hasNewMessage(); 
	    // INVISIBLE rather than GONE keeps the dot's space in the layout, so nothing shifts when
	    // it toggles.
	    if (pass) {
	    	findViewById(R.id.red_dot3).setVisibility(View.VISIBLE);
	    } else {
	    	findViewById(R.id.red_dot3).setVisibility(View.INVISIBLE);
	    }
    }
	
    /**
	 * 创建点点图标
	 * 
	 * @param number
	 *            点点个数
	 */
	private void createDots(int number) {
		// Always empties the indicator row first; with 0 or 1 pages it hides the row because there
		// is nothing to page between.
		dots = new ImageView[number];
		
        // 布局参数
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
        params.setMargins(ToastHelper.dip2px(this, 4.0f), 0, ToastHelper.dip2px(this, 4.0f), 0); 

        pageGuideLayout.removeAllViews();
		if (number == 0 || number == 1) {
			pageGuideLayout.setVisibility(View.GONE);
		} else {
			pageGuideLayout.setVisibility(View.VISIBLE);
			for (int i = 0; i < number; i++) { 
				ImageView imageview = new ImageView(this); 
				if (i == 0) {
		            imageview.setBackgroundResource(R.drawable.ic_indirect_act);
				} else {
					imageview.setBackgroundResource(R.drawable.ic_indirect_empty);
				}
				dots[i] = imageview; 
				dots[i].setLayoutParams(params);// 设置间隔和大小 
				pageGuideLayout.addView(dots[i]);// 添加
			} 
		}
	} 	    
    
	/**
	 * Queues nine messages at 60 ms steps whose arg1 is the value to show (arg2 the target, obj
	 * the view), then a final one at 600 ms with the exact target. The step uses integer division,
	 * e.g. 50 to 80 gives step 3 and values 53, 56 … 77, then 80; 0 to 7 gives step 0, so the view
	 * shows 0 until the final 7. Equal values set the text at once.
	 */
	private void animateNumber(int oldVaue, int newValue, TextView tv) {
		if (oldVaue != newValue) {
			int step = (newValue - oldVaue) / 10;
			for (int i = 0; i < 9; ++i) {
				handler.sendMessageDelayed(handler.obtainMessage(14, (i + 1) * step + oldVaue, newValue, tv), 
						(animDuration / 10) * (i + 1));
			}
			handler.sendMessageDelayed(handler.obtainMessage(14, newValue, newValue, tv), 
					animDuration);
		} else {
			tv.setText(new StringBuilder().append(oldVaue).toString());
		}
	}

    // Switches between view1 (state 0) and view2 (state non-zero), fading when the state changed
    private static void crossFade(View view1, View view2, int visibility1, int visibility2) {
    	// View.VISIBLE is 0, so a state equal to VISIBLE shows view1 and any other shows view2.
    	// Equal states switch instantly; on a change both views stay VISIBLE while the outgoing
    	// one fades to transparent over 200 ms and keeps that look through setFillAfter.
    	View vT, vS;
    	if (visibility1 == visibility2)
    	{
    		if (visibility2 != View.VISIBLE)
    		{
    			vT = view1;
    			vS = view2;
    		} else {
    			vT = view2;
    			vS = view1;
    		}
    		vT.setVisibility(View.GONE);
    		vS.setVisibility(View.VISIBLE);
    	} else {
    		if (visibility2 != View.VISIBLE)
    		{
    			vT = view1;
    			vS = view2;
    		} else {
    			vT = view2;
    			vS = view1;
    		}
    		vT.setVisibility(View.VISIBLE); 
    		vS.setVisibility(View.VISIBLE);
	    	
	    	AlphaAnimation aaOld = new AlphaAnimation(1.0f, 0.0f);
	    	aaOld.setDuration(200);
	    	aaOld.setFillAfter(true);
	
	    	AlphaAnimation aaNew = new AlphaAnimation(0.0f, 1.0f);
	    	aaNew.setDuration(200);
	    	
	    	vT.startAnimation(aaOld);
	    	vS.startAnimation(aaNew);
    	}
    }

    /**
     * Static bridge that lets code outside this class apply a new state through the private
     * refreshStatus.
     */
    static void access$2700(FetchRicePage4 page, RicePageState state) {
        page.refreshStatus(state);
    }

    /**
     * Static bridge that lets code outside this class rebuild the banner through the private
     * showOperateBanner.
     */
    static void access$2800(FetchRicePage4 page, List list) {
        page.showOperateBanner(list);
    }
    
    /**
     * Each tile's text and colour come from its own preferences plus the given state. Orange marks
     * an action to take, yellow a task done today, gray a pending one. The field status is read
     * for old values, and this method leaves it unchanged.
     */
    private void refreshStatus(RicePageState status) {
    	String dayTxt = "";
    	// The move streak shows only beyond one day; the card streak below shows from one day.
    	if (status.moveDays > 1)
    		dayTxt = " · " + status.moveDays + " 天";

    	// 走路赚大米
    	SharedPreferences mPreferences = DonateApplication.getInstance().getSharedPreferences(
                "rice_donate", Context.MODE_PRIVATE);
		// The flag defaults to true, so until something stores false the tile asks the user to set
		// a daily goal, and onClick opens the goal screen.
		if (mPreferences.getBoolean("move_first_entry", true))
		{
			moveText.setText("设置每日目标");
			moveText.setTextColor(orangeColor);
		} else {
	        int steps = RiceDataManager.getInstance().getMoveData().getSteps();
	        // Percent of the daily goal, e.g. 6500 steps of 8000 gives 81, a gray tile; a reward
	        // already taken today wins over reaching 100.
	        int percent = steps * 100 / RiceDataManager.getInstance().getMoveData().getGoal();
	    	if (DateUtils.isToday(RiceDataManager.getInstance().getMoveData().getLastRewardTime()))
	    	{
    			moveText.setText(steps + " 步" + dayTxt);
    			moveText.setTextColor(yellowColor);
	    	} else if (percent >= 100) {
    			moveText.setText(steps + " 步，可领米");
    			moveText.setTextColor(orangeColor);
	    	} else {
	    		moveText.setText(steps + " 步" + dayTxt);
    			moveText.setTextColor(grayColor);
	    	}
		}
		// Fades only when the protected state changes between the stored and the new state.
		crossFade(moveText, protectMoveView, this.status.moveProtected, status.moveProtected);
		
    	// 签到领大米
    	if (status.cardDays > 0)
    		dayTxt = " · " + status.cardDays + " 天";
    	else
    		dayTxt = "";
		
		SharedPreferences sharedPreferences = DonateApplication.getInstance().getSharedPreferences("rice_card", Context.MODE_PRIVATE);
		Long lastUps = Long.valueOf(sharedPreferences.getLong("last_card_time", 0L));
		if (DateUtils.isToday(lastUps.longValue()))
		{
			cardText.setText("已打卡" + dayTxt);
			cardText.setTextColor(yellowColor);
		} else {
			cardText.setText("今天未打卡" + dayTxt);
			cardText.setTextColor(grayColor);
		}
		crossFade(cardText, protectCardView, this.status.cardProtected, status.cardProtected);
		
    	// 支援电话费
		if (ChatTaskStats.getDoneCount(this) + ChatTaskStats.getTodoCount(this) == 0)
		{
			chatText.setText("添加我的联系人");			
			chatText.setTextColor(orangeColor);
		} else {
			int left = ChatTaskStats.getRemainingCount(this);
			if (left == 0)
			{
				chatText.setText("打完全部电话");			
				chatText.setTextColor(yellowColor);
			} else {
				String formatStr = "还需联系 %1$d 人";
				// Fills the remaining count into the text, e.g. 3 people left.
				String str = String.format(formatStr, left);
				chatText.setText(str);			
				chatText.setTextColor(grayColor);				
			}
		}
		
		// 答题
		SharedPreferences setting = DonateApplication.getInstance().getSharedPreferences("rice_know", Context.MODE_PRIVATE);
		long lastAnsTime = setting.getLong("last_ans_time", 0L);
		// The answer result is shown only if the last answer was given today; otherwise the tile
		// invites a new answer.
		if (DateUtils.isToday(lastAnsTime))
		{
			SharedPreferences data = getSharedPreferences("rice_know", Context.MODE_PRIVATE);
			if (data.getBoolean("ans_yes_no", false))
			{
				this.knowText.setText("今天答对啦");
				this.knowText.setTextColor(yellowColor);
			} else {
				this.knowText.setText("好可惜答错了");
				this.knowText.setTextColor(yellowColor);
			}
		} else {
			knowText.setText("快来答题");			
			knowText.setTextColor(grayColor);
		}		

		// 我的大米
		animateNumber(this.status.myRice, status.myRice ,myRiceText);
		// Reaching 100 rice stores a preference flag for the donate guide; it is never cleared
		// here.
		if (status.myRice >= 100)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			pref.edit().putBoolean("should_show_guide_donate", true).commit();
		}

		// With no partners the invite panel replaces the rice-collect panel.
		if (status.partnerCount == 0)
		{
			inviteFriendLayout.setVisibility(View.VISIBLE);
			getRiceLayout.setVisibility(View.GONE);
		} else {
			inviteFriendLayout.setVisibility(View.GONE);
			getRiceLayout.setVisibility(View.VISIBLE);
			
			// Zero partner rice shows a gray, inactive collect button; any amount animates the
			// number and turns the panel orange.
			if (status.partnerRice == 0)
			{
				addText.setText("0");
				addText.setTextColor(grayColor);
				addIcon.setImageResource(R.drawable.rice_partner_add_rice);
				partnerText.setTextColor(grayColor);
				getRiceText.setTextColor(grayColor);
				getRiceText.setBackground(getResources().getDrawable(R.drawable.round_button_side_gray5_1dp));
			} else {
				this.animateNumber(this.status.partnerRice, status.partnerRice, addText);
				addText.setTextColor(orangeColor);
				addIcon.setImageResource(R.drawable.rice_partner_add_rice_ok);
				partnerText.setTextColor(orangeColor);
				getRiceText.setTextColor(orangeColor);
				getRiceText.setBackground(getResources().getDrawable(R.drawable.round_button_side_orange1_1dp));
			}
		}
	}
	
	/**
	 * An INVISIBLE pager skips the rebuild entirely. With two or more items the pages wrap: a copy
	 * of the last item goes first and of the first item last, e.g. items a, b, c give pages c, a,
	 * b, c, a, so paging past either end can land on a copy.
	 */
	private void showOperateBanner(List<OperateItem> operateItems) {
		if (pager.getVisibility() == View.INVISIBLE)
			return;

		List<View> views = new ArrayList<View>();
		
		if (operateItems.size() == 1) {
			View vv = createOperateView(operateItems.get(0));
			if (vv != null) views.add(vv);// 新加推广图标
		} else if (operateItems.size() > 0) {
			// 加入最后一个
			View vv = createOperateView(operateItems.get(operateItems.size() - 1));
			if (vv != null) views.add(vv);// 新加推广图标
			// 添加原始图标
			for (int i = 0; i < operateItems.size(); ++i) {
				vv = createOperateView(operateItems.get(i));
				if (vv != null) views.add(vv);// 新加推广图标
			}
			// 加入第一个
			vv = createOperateView(operateItems.get(0));
			if (vv != null) views.add(vv);// 新加推广图标
		}
		
		// 刷新banner

		if (views.size() > 0) {
			if (pageChangeListener == null) {
				pageChangeListener = new PageChangeListener(this, (byte) 0);
			}
			
			pager.setAdapter(new OperateAdapter(views));
			pager.setOnPageChangeListener(pageChangeListener);
			
			operateLayout.setVisibility(View.VISIBLE);
			this.banner.setVisibility(View.VISIBLE);
			pager.getAdapter().notifyDataSetChanged();
			// Dots are counted from the item list, not the page list, so the two wrap copies get
			// no dot.
			if (views.size() > 1) {
				// 创建点点
				createDots(operateItems.size());

				currentPage = 1;
				// 跳到中间
				pager.setCurrentItem(currentPage, true);
				
				// Starts auto paging: message 13 fires on the handler after 3 seconds.
				handler.sendEmptyMessageDelayed(13, 3000);
			} else {
				pageGuideLayout.setVisibility(View.GONE);
			}
		} else {
			operateLayout.setVisibility(View.GONE);
			this.banner.setVisibility(View.GONE);
			pageGuideLayout.setVisibility(View.GONE);
		}
	}
    
    /**
     * 刷新更新告知红点
     */
    private void refreshRedDot4() {
    	if (UpdateChecker.hasNewVersion()){
    		findViewById(R.id.red_dot4).setVisibility(View.VISIBLE);
    	}else{
    		findViewById(R.id.red_dot4).setVisibility(View.INVISIBLE);
    	}
    }    
    
    /**
     * The dialog is created lazily and reused; access$3200 dismisses it and drops it so the next
     * call builds a new one.
     */
    private void requestStatus() {
    	
    	if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(this);
		}
		loadingDialog.show();
		
        Map<String, String> params = new HashMap<String, String>();
        // Request type 59 carries only the user id; StatusCallback receives the reply for this
        // activity.
        params.put("uid", AccountManager.getInstance().getUid());
        RequestManager.getInstance().request(59, params, new StatusCallback(this));
    }

    /**
     * Called from outside the class to close the loading dialog; it does nothing when no dialog is
     * open.
     */
    static void access$3200(FetchRicePage4 page) {
        if (page.loadingDialog != null) {
            page.loadingDialog.dismiss();
            page.loadingDialog = null;
        }
    }

    /**
     * EventBus calls this on the main thread; it redraws the tiles with the current state so new
     * move data shows.
     */
    public void onEventMainThread(MoveDataEvent event)
    {
    	this.refreshStatus(status);
    }
    
    /**
     * A pulled message can change the unread flag that refreshRedDot3 shows.
     */
    public void onEventMainThread(PullMessageEvent event)
    {
        refreshRedDot3();
    }
    
	/**
	 * 按钮处理
	 */
	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
			 
		 case R.id.rl_btn_1: // 导航按钮1
		 case R.id.rl_btn_2: // 导航按钮2
		 case R.id.rl_btn_3: // 导航按钮3
		 case R.id.rl_btn_4: // 导航按钮4
			 // Bottom bar taps are handed to FetchRiceCache.navigate with the tapped id.
			 FetchRiceCache.navigate(this, v.getId());
			 break;
			 
		 case R.id.rl_move:
			{  
				SharedPreferences mPreferences = DonateApplication.getInstance().getSharedPreferences(
		                "rice_donate", Context.MODE_PRIVATE);
				
				// Same first-entry flag as refreshStatus: the goal screen until it is false, then
				// the move entry screen.
				if (mPreferences.getBoolean("move_first_entry", true))
			        startActivity(new Intent(this, MoveGoalActivity.class));
			    else 
					startActivity(new Intent(this, MoveEntryActivity.class));
			}
			 break;

		 case R.id.rl_card:
		     startActivity(new Intent(this, RiceCardPage.class));
			 break;
			 
		 case R.id.rl_know:
			 startActivity(new Intent(this, RiceKnowActivity.class));
			break;
			
		 case R.id.rl_chat:
		     startActivity(new Intent(this, RiceChatPage.class));
			 break;
			 
		 case R.id.rl_get_rice:
		     startActivity(new Intent(this, RicePartnerActivity.class));
			 break;
			 
		 case R.id.rl_invite_friend:
			 // Guests must register before they can invite partners.
			 Intent intent = AccountManager.getInstance().isGuest() ? new Intent(this, RegisterActivity.class) : 
				 new Intent(this, InvitePartnerActivity.class);
			 startActivity(intent);
			 break;
		 }
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
        // Clears the shared FetchRiceCache state once the page is destroyed.
        FetchRiceCache.reset();
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;
        
    	// Back needs two presses within 3 seconds: e.g. a press at 0 ms shows a toast, one at 2000
    	// ms exits; one at 4000 ms only shows the toast again.
    	if ((keyCode == KeyEvent.KEYCODE_BACK)
                && (event.getAction() == KeyEvent.ACTION_DOWN)) {
			long now = System.currentTimeMillis();
			if(now - lastBackTime > 3000){
				ToastHelper.showToast(this.getApplicationContext(), R.string.back_exit_toast);
				lastBackTime = now;
			}else{
	    		FetchRiceCache.exit(this);
			}
        	// Back is always consumed, so the default back handling never runs.
        	res = true;
        } else {
        	res = super.onKeyDown(keyCode, event);
        }
        return res;
    }
    
	@Override
    public void onResume() {
    	// Pending actions run first, before the page refreshes itself.
    	if (FetchRiceCache.hasPendingAction)
    		FetchRiceCache.runPendingAction(this);
    	
        // onStop unregisters, so returning to the page must register again; registering twice
        // would make EventBus throw.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        
        this.refreshRedDot4();
        this.refreshRedDot3();
    	
    	// Banner items are requested again only when more than 20 seconds separate now from
    	// lastResumeTime.
    	if (System.currentTimeMillis() - lastResumeTime > 20 * 1000) {
    		// 20s更新一次
    		operateManager.requestOperates();
    	}
        
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// Records that the rice page has been seen, for the guide flag read elsewhere.
		pref.edit().putBoolean("has_show_guide_rice", true).commit();
        
    	if (shouldRefresh)
    	{
    		this.requestStatus();
    	}
    	
    	super.onResume();
    }
    
    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long lastBackTime = 0;
    
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Turns off the switch animation when the running page receives a new intent, then
		// refreshes both red dots.
		overridePendingTransition(0, 0);
		this.refreshRedDot3();
		this.refreshRedDot4();
	}       
    
    @Override
    public void onStop() {
		// Stops event delivery while the page is hidden; onResume registers again.
		EventBus.getDefault().unregister(this);
    	super.onStop();
    }
    
}
