/*
 * Shows four cards for walking, early check-in, quiz and contact calls, each opening its own
 * activity and showing a one-line status. refreshViews builds those lines from shared preferences,
 * RiceDataManager step data and ChatTaskStats counts. onCreate primes RiceDataManager,
 * onCreateView binds views through index arrays and refreshes, and later refreshes come from
 * onResume and from MoveDataEvent posts. EventBus registration happens in onCreateView and
 * onResume and is dropped in onStop.
 */
package com.dalmetia.ricedonate.main.page;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DateUtils;
import com.dalmetia.ricedonate.app.BaseFragment;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.fetchrice.move.MoveDataEvent;
import com.dalmetia.ricedonate.fetchrice.move.RiceDataManager;
import com.dalmetia.ricedonate.fetchrice.page.MoveEntryActivity;
import com.dalmetia.ricedonate.fetchrice.page.MoveGoalActivity;
import com.dalmetia.ricedonate.fetchrice.page.RiceKnowActivity;
import com.dalmetia.ricedonate.fetchrice.ricecard.RiceCardPage;
import com.dalmetia.ricedonate.fetchrice.ricechat.RiceChatPage;
import com.dalmetia.ricedonate.fetchrice.ricechat.data.ChatTaskStats;

import java.util.Calendar;

import de.greenrobot.event.EventBus;

public class FetchRicePage2 extends BaseFragment implements View.OnClickListener {
	  /**
	   * Set only after onCreateView has bound every TextView, so onResume never runs refreshViews
	   * against unbound views.
	   */
	  private boolean pageReady = false;
	  private View rootView;
	  private RelativeLayout moveCard;
	  private RelativeLayout riceCard;
	  private RelativeLayout riceKnowCard;
	  private RelativeLayout riceChatCard;
	  private TextView stepText;
	  private TextView checkInText;
	  private TextView contactText;
	  private TextView quizText;
	  private TextView continueDaysText;

	  public FetchRicePage2()
	  {
	    int[] cardBgUpIds = {R.id.rl_bg_up1, R.id.rl_bg_up2, R.id.rl_bg_up3, R.id.rl_bg_up4};
	  }

	  /**
	   * Last check-in time from the rice_card preferences; 0 when none is stored, which
	   * refreshViews reads as never checked in.
	   */
	  private static Long getLastCardTime()
	  {
	    return Long.valueOf(DonateApplication.getInstance().getSharedPreferences("rice_card", 0).getLong("last_card_time", 0L));
	  }

	  /**
	   * Defaults to true when move_first_entry is unset, so a fresh install sends the walking card
	   * to MoveGoalActivity.
	   */
	  static boolean isFirstEntry()
	  {
	    return DonateApplication.getInstance().getSharedPreferences("rice_donate", 0).getBoolean("move_first_entry", true);
	  }

	  /**
	   * EventBus calls this on the main thread for each posted MoveDataEvent, so new step data
	   * redraws the cards; it needs the registration made in onCreateView or onResume.
	   */
	  public void onEventMainThread(MoveDataEvent paramMoveDataEvent)
	  {
	    refreshViews();
	  }

	  private void refreshViews()
	  {
	    // Same flag as isFirstEntry; until it is cleared no step count is shown.
	    if (DonateApplication.getInstance().getSharedPreferences("rice_donate", 0).getBoolean("move_first_entry", true))
	      this.stepText.setText("进入设置每天步行目标");
	    else
	    {
	      int curr = RiceDataManager.getInstance().getStepData().getSteps();
	      // Integer percent of the goal, truncated: 6000 steps of an 8000 goal gives 75. The goal
	      // must be nonzero here or the division throws ArithmeticException.
	      int percent = 100 * curr / RiceDataManager.getInstance().getStepData().getGoal();
	      // An update stamped today shows the plain count; otherwise the reached-goal text appears
	      // only when percent is 100 or more.
	      if (DateUtils.isToday(RiceDataManager.getInstance().getStepData().getLastUpdateTime()))
	        this.stepText.setText("今天走了" + curr + "步");
	      else if (percent >= 100)
	        this.stepText.setText(curr + "步，可进入获米");
	      else
	        this.stepText.setText("今天走了" + curr + "步");
	    }

	    // Stored 0 means no check-in yet; a check-in today shows the done text; before hour 5
	    // (field 11 is HOUR_OF_DAY) a good-night reminder; any later hour a wake-up prompt.
	    if (getLastCardTime().longValue() == 0L)
	      this.checkInText.setText("早起打卡赚米");
	    else if (DateUtils.isToday(getLastCardTime().longValue()))
	      this.checkInText.setText("已打卡，今天加油哦！");
	    else if (Calendar.getInstance().get(11) < 5)
	      this.checkInText.setText("晚安，记得早起打卡哈！");
	    else
	      this.checkInText.setText("快起床打卡啦");

	    // With no primary or secondary contacts the card asks for setup; otherwise it shows calls
	    // left this week, e.g. 3 fills %1$d with 3.
	    if (ChatTaskStats.getPrimaryContactCount(getActivity()) + ChatTaskStats.getSecondaryContactCount(getActivity()) == 0)
	      this.contactText.setText("进入设置联系人");
	    else
	    {
	      int i = ChatTaskStats.getRemainingCallCount(getActivity());
	      if (i == 0)
	        this.contactText.setText("本周任务都完成啦");
	      else
	      {
	        Integer _chatRecords = Integer.valueOf(i);
	        String _curr = String.format("这周还要给%1$d个人打电话", new Object[] {_chatRecords});
	        this.contactText.setText(_curr);
	      }
	    }

	    Application _apps = DonateApplication.getInstance();
	    getActivity();
	    // A last_ans_time of today means the quiz was answered; ans_yes_no then picks the right or
	    // wrong text, and a missing flag counts as wrong.
	    if (DateUtils.isToday(Long.valueOf(_apps.getSharedPreferences("rice_know", 0).getLong("last_ans_time", 0L)).longValue()))
	    {
	      FragmentActivity _tempActivity = getActivity();
	      getActivity();
	      if (_tempActivity.getSharedPreferences("rice_know", 0).getBoolean("ans_yes_no", false))
	        this.quizText.setText("恭喜，今天答对了！");
	      else
	        this.quizText.setText("可惜答错了，明天加油！");
	    }
	    else
	      this.quizText.setText("今日还没答题呢");

	    // Streak length from rice_card, 0 when never stored.
	    this.continueDaysText.setText("连续" + DonateApplication.getInstance().getSharedPreferences("rice_card", 0).getInt("continue_days", 0) + "天");
	  }

	  @Override
	public final void onPageRefresh() {
	}

	@Override
	public void onClick(View paramView)
	{
	    // Routes by card id to the same activities the per-card listeners in onCreateView open.
	    switch (paramView.getId())
	    {
	    case R.id.rl_card1:
	      startActivity(isFirstEntry() ? new Intent(getActivity(), MoveGoalActivity.class)
	          : new Intent(getActivity(), MoveEntryActivity.class));
	      break;
	    case R.id.rl_card2:
	      startActivity(new Intent(getActivity(), RiceCardPage.class));
	      break;
	    case R.id.rl_card3:
	      startActivity(new Intent(getActivity(), RiceKnowActivity.class));
	      break;
	    case R.id.rl_card4:
	      startActivity(new Intent(getActivity(), RiceChatPage.class));
	      break;
	    default:
	      break;
	    }
	}

	@Override
	public void onCreate(Bundle paramBundle)
	{
	    super.onCreate(paramBundle);
	    // Loads step data before any view exists, so the first refreshViews in onCreateView can
	    // read it.
	    RiceDataManager.getInstance().init(getActivity());
	    RiceDataManager.getInstance().refresh();
	}

	  @Override
	public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
	{
	    this.rootView = paramLayoutInflater.inflate(R.layout.page_fetchrice2, paramViewGroup, false);
	    DonateApplication.getInstance().getSharedPreferences("customed_ver", 0).getInt("cv" + DateUtils.getDateString(), 0);
	    // Each slot goes through cardIndexes; with the identity order {0,1,2,3}, cardIndexes[1] is
	    // 1 and makes rl_card2 the check-in card.
	    this.moveCard = ((RelativeLayout)this.rootView.findViewById(cardIds[cardIndexes[0]]));
	    this.riceCard = ((RelativeLayout)this.rootView.findViewById(cardIds[cardIndexes[1]]));
	    this.riceKnowCard = ((RelativeLayout)this.rootView.findViewById(cardIds[cardIndexes[2]]));
	    this.riceChatCard = ((RelativeLayout)this.rootView.findViewById(cardIds[cardIndexes[3]]));
	    this.moveCard.setOnClickListener(new View.OnClickListener()
	    {
		      @Override
		      public void onClick(View paramView)
		      {
		    	  Intent localIntent;
		    	  // Goal setup until move_first_entry is cleared, the step entry screen
		    	  // afterwards.
		    	  if (FetchRicePage2.isFirstEntry())
		    		  localIntent = new Intent(FetchRicePage2.this.getActivity(), MoveGoalActivity.class);
		    	  else
		    		  localIntent = new Intent(FetchRicePage2.this.getActivity(), MoveEntryActivity.class);
		    	  FetchRicePage2.this.startActivity(localIntent);
		      }
	    });
	    this.riceCard.setOnClickListener(new View.OnClickListener()
	    	{
			      @Override
			      public void onClick(View paramView)
			      {
			    	  Intent localIntent = new Intent(FetchRicePage2.this.getActivity(), RiceCardPage.class);
			    	  FetchRicePage2.this.startActivity(localIntent);
			      }
	    });
	    this.riceKnowCard.setOnClickListener(new View.OnClickListener()
    	{
		      @Override
		      public void onClick(View paramView)
		      {
		    	  Intent localIntent = new Intent(FetchRicePage2.this.getActivity(), RiceKnowActivity.class);
		    	  FetchRicePage2.this.startActivity(localIntent);
		      }
    });
	    this.riceChatCard.setOnClickListener(new View.OnClickListener()
    	{
		      @Override
		      public void onClick(View paramView)
		      {
		    	  Intent localIntent = new Intent(FetchRicePage2.this.getActivity(), RiceChatPage.class);
		    	  FetchRicePage2.this.startActivity(localIntent);
		      }
    });
	    this.stepText = ((TextView)this.rootView.findViewById(cardTextIds[cardIndexes[0]]));
	    this.checkInText = ((TextView)this.rootView.findViewById(cardTextIds[cardIndexes[1]]));
	    this.quizText = ((TextView)this.rootView.findViewById(cardTextIds[cardIndexes[2]]));
	    this.contactText = ((TextView)this.rootView.findViewById(cardTextIds[cardIndexes[3]]));
	    // The streak count sits in the check-in card's content view, the only content view left
	    // visible below; 8 is View.GONE and 0 is View.VISIBLE.
	    this.continueDaysText = ((TextView)this.rootView.findViewById(cardContentIds[cardIndexes[1]]));
	    this.rootView.findViewById(cardContentIds[cardIndexes[0]]).setVisibility(8);
	    
	      this.rootView.findViewById(cardContentIds[cardIndexes[1]]).setVisibility(0);
	      this.rootView.findViewById(cardContentIds[cardIndexes[2]]).setVisibility(8);
	      this.rootView.findViewById(cardContentIds[cardIndexes[3]]).setVisibility(8);

	      // Writes the four titles in slot order through cardIndexes, so reordering that array
	      // moves titles along with their cards.
	      int i = 0;
	      while (true)
	      {
	        int window = 4;
	        if (i >= window)
	          break;
	         ((TextView)this.rootView.findViewById(cardNameIds[cardIndexes[i]])).setText(i == 0 ? "米有氧" : i == 1 ? "米早起" : i == 2 ? "米知" : "米聊聊");
	        i += 1;
	      }
	      // Marked ready only once all views are bound, then refreshed once and registered so
	      // later MoveDataEvent posts reach onEventMainThread.
	      this.pageReady = true;
	      refreshViews();
	      EventBus.getDefault().register(this);
	      return this.rootView;
	    }

	  @Override
	public void onDestroyView()
	  {
	    super.onDestroyView();
	    this.rootView = null;
	  }

	  	@Override
		public void onResume() {
			if (this.pageReady) {
				refreshViews();
			}
			// onCreateView already registers, so the check stops a resume right after view
			// creation from registering twice; after onStop it registers again.
			if (!EventBus.getDefault().isRegistered(this)) {
				EventBus.getDefault().register(this);
			}
			super.onResume();
		}

	  @Override
	public void onStop()
	  {
	    // Stops event delivery while hidden; onResume registers again.
	    EventBus.getDefault().unregister(this);
	    super.onStop();
	  }

	  @Override
	public void onViewCreated(View paramView, Bundle paramBundle)
	  {
	    super.onViewCreated(paramView, paramBundle);
	    this.rootView.findViewById(R.id.rl_fetchroot);
	  }
	  
	  /**
	   * Field initializers run before onCreateView reads these arrays; each has four entries, so
	   * cardIndexes values must stay within 0 to 3.
	   */
	  private int[] cardIndexes = {0, 1, 2, 3};
	  private int[] cardIds = {R.id.rl_card1, R.id.rl_card2, R.id.rl_card3, R.id.rl_card4};
	  private int[] cardTextIds = {R.id.tv_card1, R.id.tv_card2, R.id.tv_card3, R.id.tv_card4};
	  private int[] cardContentIds = {R.id.tv_con1, R.id.tv_con2, R.id.tv_con3, R.id.tv_con4};
	  private int[] cardNameIds = {R.id.tv_card_name1, R.id.tv_card_name2, R.id.tv_card_name3, R.id.tv_card_name4};
	}
